/*
 * Serialises RtmpResponseMessage objects for a MINA demultiplexing encoder. outputHeader writes
 * the status line, header lines, an optional length line and the closing blank line into a buffer.
 * encode sends plain sessions as a list of blocks, the header buffer followed by the body buffers,
 * carried as the extra object of a one-byte buffer. SSL sessions go through encodeExpand instead,
 * which copies header and body into one contiguous buffer.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.util.CharsetUtil;

public class RtmpResponseEncoder implements MessageEncoder
{
	/**
	 * Message types this encoder handles: only RtmpResponseMessage, in a read-only set.
	 */
	private static final Set messageTypes;
	/**
	 * CR LF line terminator.
	 */
	private static final byte[] crlf = { 13, 10 }; 
	
	static
	{
		Set _types = new HashSet();
		_types.add(RtmpResponseMessage.class);
		messageTypes = Collections.unmodifiableSet(_types);
	}
	
	/**
	 * @return zero if the header is not sent, otherwise the buffer position
	 */
	public static int outputHeader(RtmpResponseMessage pMessage, ByteBuffer pBuffer)
	{
		// Without a buffer a fresh 1024-byte auto-expanding one is used, and the caller gets back
		// only its final position.
		if (pBuffer == null)
		{
			pBuffer = ByteBuffer.allocate(1024);
			pBuffer.setAutoExpand(true);
		}
		
		// Returns 0 before writing anything when the message disables headers.
		if (!pMessage.isSendHeader())
			return 0;

		try
		{
			CharsetEncoder _encoder = CharsetUtil.getDefaultCharset().newEncoder();
			// Status line: protocol string, code and reason phrase separated by spaces, then CRLF.
			pBuffer.putString(pMessage.getProtocolStr() + " ", _encoder);
			pBuffer.putString(String.valueOf(pMessage.getResponseCode()), _encoder);
			String _resp = HTTPUtils.statusCodeToStr(pMessage.getResponseCode());
			pBuffer.putString(" " + _resp, _encoder);
			pBuffer.put(crlf);
			
			// Each map entry is written as key, a fixed separator, value and CRLF, in the map's
			// iteration order.
			Iterator _itr = pMessage.getHeaders().entrySet().iterator();
			while(_itr.hasNext())
			{
				Map.Entry _entry = (Map.Entry)_itr.next();
	
				pBuffer.putString((String)_entry.getKey(), _encoder);
				pBuffer.putString(Base64.endsWith("", -14- -6), _encoder);
				pBuffer.putString((String)_entry.getValue(), _encoder);
				pBuffer.put(crlf);
			}
			
			boolean _forcedLength = false;
			long _contentLength = 0;
			if (pMessage.isSendBody())
				_contentLength = pMessage.getBodyLength();
			
			// A forced length of zero or more replaces the body length, even when the body is not
			// sent.
			long _forcedContentLength = pMessage.getForcedContentLength();
			if (_forcedContentLength >= 0)
			{
				_forcedLength = true;
				_contentLength = _forcedContentLength;
			}
			
			// An unforced length is always written, 0 for an empty or unsent body, but a forced
			// one only when positive: forcing 0 drops the line entirely.
			if ((!_forcedLength && _contentLength >= 0) || (_forcedLength && _contentLength > 0))
			{
				pBuffer.putString(Base64.endsWith("", 7*19), _encoder);
				pBuffer.putString(String.valueOf(_contentLength),_encoder);
				pBuffer.put(crlf);
			}
			
			// Blank line that ends the header block.
			pBuffer.put(crlf);
		}
		catch (Exception ex)
		{
			// Errors are printed and the position reached so far is still returned.
			ex.printStackTrace();
		}
		
		return pBuffer.position();
	}

	/**
	 * Used for SSL stream encoding
	 */
	public void encodeExpand(IoSession pSession, Object pMessage, ProtocolEncoderOutput pOut) throws Exception
	{
		RtmpResponseMessage _message = (RtmpResponseMessage)pMessage;
		
		// Capacity starts at the body size plus 1024 bytes of header room and grows as needed.
		ByteBuffer _buffer = ByteBuffer.allocate(_message.getContentLength() + 1024);
		_buffer.setAutoExpand(true);
		
		try
		{
			// header
			outputHeader(_message, _buffer);

			// body
			int _position = 0;
			// Body buffers are copied one after another directly behind the header.
			if (_message.isSendBody())
			{
				Iterator<ByteBuffer> _itr = _message.getBodyList().iterator();
				while(_itr.hasNext())
				{
					ByteBuffer _b = _itr.next();
					int _l = _buffer.limit() - _buffer.position(); 
					_buffer.put( _b );
					_position += _l;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		// Flip so the bytes written, from start to last position, are what goes out.
		_buffer.flip();
		pOut.write(_buffer);
	}
	
	public void encode(IoSession pSession, Object pMessage, ProtocolEncoderOutput pOut) throws Exception
	{
		// Session info is read from a session attribute under a fixed key; if it is absent, isSSL
		// throws a NullPointerException.
		RtmpSessionInfo _sessionInfo = (RtmpSessionInfo)pSession.getAttribute(Base64.endsWith("", 53+71));
		if (_sessionInfo.isSSL())
		{
			encodeExpand(pSession, pMessage, pOut);
			return;
		}
		
		try
		{
			// init message
			RtmpResponseMessage _message = (RtmpResponseMessage)pMessage;
			
			ByteBuffer _buffer = ByteBuffer.allocate(1024);
			_buffer.setAutoExpand(true);
			
			// header
			outputHeader(_message, _buffer);

			// Total length is body bytes plus header bytes, so a 1000-byte body behind a 150-byte
			// header gives 1150.
			int _contentLength = _message.getContentLength() + _buffer.position();
			_buffer.flip();
			
			// body
			List<ByteBuffer> _blocks = _message.getBodyList();
			// Without body sending, the list returned by getBodyList is emptied, leaving at most
			// the header block.
			if (!_message.isSendBody())
				_blocks.clear();
			
			// The header buffer is inserted at index 0 so it precedes every body block.
			if (_message.isSendHeader())
				_blocks.add(0, _buffer);

			
			// encode
			ByteBuffer _tmpBuffer = ByteBuffer.allocate(1, false);
			// The payload travels in the extra object as the block list and total length; the
			// buffer itself holds a single zero byte, flipped for reading.
			_tmpBuffer.setExtra(new FastMinaMessage(_blocks, _contentLength));
			_tmpBuffer.put((byte)0);
			_tmpBuffer.flip();

			pOut.write(_tmpBuffer);
		}
		catch (Exception ex)
		{
			 ex.printStackTrace();
		}
	}
	
	public Set getMessageTypes()
	{
		return messageTypes;
	}
}

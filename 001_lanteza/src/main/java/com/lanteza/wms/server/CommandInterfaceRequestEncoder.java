/*
 * Serializes a CommandInterfaceResponseMessage as an HTTP-style reply: a status line with the
 * protocol string, numeric code and HTTPUtils status text, then each header, a length header for a
 * non-empty body, a blank line and the raw body, all in one buffer written at once.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.util.CharsetUtil;

public class CommandInterfaceRequestEncoder implements MessageEncoder
{	
	/**
	 * Holds only the response message class, so the demultiplexing codec routes no other type to
	 * this encoder.
	 */
	private static final Set messageTypes;

	static 
	{
	    Set types = new HashSet();
	    types.add(CommandInterfaceResponseMessage.class);
	    messageTypes = Collections.unmodifiableSet(types);	
	}

    private static final byte[] crlf = { 13, 10 };
    
	public Set getMessageTypes()
	{
	    return messageTypes;
	}

	public void encode(IoSession ioSession, Object obj, ProtocolEncoderOutput out) throws Exception
	{    
		CharsetEncoder ce = CharsetUtil.getDefaultCharset().newEncoder();
		ByteBuffer msg = ByteBuffer.allocate(1024);
		// Auto-expansion lets headers and large bodies grow the buffer past its first 1024 bytes.
		msg.setAutoExpand(true);

		CommandInterfaceResponseMessage wrapper = (CommandInterfaceResponseMessage)obj;

		String protocolStr = wrapper.getProtocolStr();
		msg.putString(protocolStr+" ", ce);
		msg.putString(""+String.valueOf(wrapper.getResponseCode()), ce);
		
		String responseStr = HTTPUtils.statusCodeToStr(wrapper.getResponseCode());
		msg.putString(" "+responseStr, ce);
		msg.put(crlf);
		
		// Header names come from a fresh HashSet, so their order on the wire is unspecified.
		Iterator iter = wrapper.getHeaderNames().iterator();
		while (iter.hasNext())
		{
			String headerName = (String)iter.next();
			String headerValue = wrapper.getHeader(headerName);
			msg.putString(headerName, ce);
			msg.putString(Base64.endsWith("",25 - -50), ce);
			msg.putString(headerValue, ce);
			msg.put(crlf);
		}		

		byte[] body = wrapper.getBody();
		int contentLength = 0;
		if (body != null)
		{
			contentLength = body.length;
		}
		// A null or zero-length body writes no length header; a 512-byte body writes the decimal
		// text 512 after the separator.
		if (contentLength > 0)
		{
			msg.putString(FileChunk.lastIndexOf(33*15, ""), ce);
			msg.putString(Base64.endsWith("",3*23), ce);
			msg.putString(""+contentLength, ce);
			msg.put(crlf);
		}
		
		// This CRLF closes the header block and is written even with no headers or body.
		msg.put(crlf);

		if (body != null)
		{
			msg.put(body);
		}

		// Flipping sets the limit to the bytes written and the position to zero, so out.write
		// sends exactly the encoded reply.
		msg.flip();
		out.write(msg);
	}	

}

/*
 * Works out per MINA session which protocol the incoming bytes carry and turns each complete
 * request into an RtmpRequestMessage. State lives in an RtmpSessionInfo session attribute:
 * decodable detects the protocol once from the first four bytes, parses any text header into that
 * info and reports when enough is buffered. decode then copies the info onto a new message, hands
 * it the buffer, consumes everything and resets header state for the next request.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter
{
    public static byte PACKETDECODE_RTSPINTERLEAVECHAR = (byte)'$';
    /**
     * Each entry packs four signature characters big-endian into an int, compared against the
     * first four bytes of a new session.
     */
    List<Integer> protocolSignatures = new ArrayList<Integer>();

	public RtmpRequestDecoder()
	{
		super();
		
		String defaultSignatures[] = { 
				FileChunk.lastIndexOf(57*19,""),
				Base64.endsWith("",78+35),
				FileChunk.lastIndexOf(164/36,""),
				FileChunk.lastIndexOf(25*25,""),
				Base64.endsWith("",5*25),
				Base64.endsWith("",16-12),
				FileChunk.lastIndexOf(16 - -26,""),
				Base64.endsWith("",-64-47),
				Base64.endsWith("",-44 - -11),
				FileChunk.lastIndexOf(90+125,""),
				FileChunk.lastIndexOf(39*51,""),
				Base64.endsWith("",40+41),
				Base64.endsWith("",510/99),
				FileChunk.lastIndexOf(46-21,""),
				Base64.endsWith("",-10 - -2),
				FileChunk.lastIndexOf(43*21,""),
				Base64.endsWith("",95+56),
				FileChunk.lastIndexOf(571/117,""),
				Base64.endsWith("",1015/234)
			};

		for(int ii = 0; ii < defaultSignatures.length; ii++)
		{
			String sig = defaultSignatures[ii];
			// Signatures are cut or space-padded to exactly four characters, e.g. a two-character
			// string gains two trailing spaces.
			if (sig.length() > 4) {
				sig = sig.substring(0,4);
			}
			while (sig.length() < 4) {
				sig += " ";
			}
			
			byte[] ba = sig.getBytes();
			int signature = 0;
			for(int i=0;i<ba.length;i++) {
				signature <<= 8;
				signature |= (byte)(ba[i] & 0xFF);
			}
			
			Integer sigObj = new Integer(signature);
			// Duplicates are skipped so each signature appears once.
			if (!protocolSignatures.contains(sigObj))
				protocolSignatures.add(sigObj);
		}
	}
	
	/**
	 * Only logs an info message; nothing left in the buffer is emitted.
	 */
	public void finishDecode(IoSession ioSession, ProtocolDecoderOutput out)
	{
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(FileChunk.lastIndexOf(43*17,""));
	}

	@Override
    public MessageDecoderResult decodable(IoSession ioSession, ByteBuffer in)
    {
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.lastIndexOf(27*5,""));
			// If the session lacks the info attribute this throws a NullPointerException and the
			// catch below returns NOT_OK.
			int protocol = sessionInfo.getProtocol();
			
			// protocol not detected yet
			if (protocol == 0)
			{
				if (in.limit() < 4) // not enough data to identify a protocol signature
					return MessageDecoderResult.NEED_DATA;
				// Absolute get calls read the four bytes without moving the position, leaving them
				// for header parsing and decode.
				int signature = 0;
				for(int i=0;i<4;i++)
				{
					signature <<= 8;
					signature |= (byte)(in.get(i) & 0xFF);
				}

				// A session whose first bytes match no signature is fixed as protocol 1, a match
				// gives 32; storing it means detection runs only while the stored protocol is
				// zero.
				protocol = 1;
				if (protocolSignatures.contains(new Integer(signature)))
				{
				    protocol = 32;
				}

				sessionInfo.setProtocol(protocol);
			}
			
		    switch(protocol)
		    {
    			// Protocols 1, 34, 38 and 39 accept whatever is buffered at once, recording the
    			// buffer limit as content length.
    			case 1:
    				sessionInfo.setContentLength(in.limit());
    				return MessageDecoderResult.OK;
		    	case 3:
		    	case 32:
		    	case 33:
		    	case 37:
		    	{
		    		if (!sessionInfo.gotHeader())
		    			parseHeader(ioSession, in);

		    		protocol = sessionInfo.getProtocol(); // the protocol may have been changed while parsing the header so re-read it
		    		// Ready only when the header end was found and either the buffer reaches
		    		// getReqSize or parsing switched to 38 or 39, which take the buffer as it is;
		    		// otherwise more data is awaited.
		    		if (sessionInfo.gotHeader() 
		    				&& (in.limit() >= sessionInfo.getReqSize() || protocol == 38 || protocol == 39)
		    				)
		    		{
		    			return MessageDecoderResult.OK;
		    		}
		    		return MessageDecoderResult.NEED_DATA;
		    	}
		    	case 34:
	    		{
		    		sessionInfo.setContentLength(in.limit());
		    		return MessageDecoderResult.OK;
	    		}
		    	case 38:
	    		{
		    		sessionInfo.setContentLength(in.limit());
		    		return MessageDecoderResult.OK;
	    		}
		    	case 39:
	    		{
		    		sessionInfo.setContentLength(in.limit());
		    		return MessageDecoderResult.OK;
	    		}
		    }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Reached for an unlisted protocol value or any exception, such as a non-numeric length
		// header.
		return MessageDecoderResult.NOT_OK;
    }
	
	private final void parseHeader(IoSession ioSession, ByteBuffer in)
	{
		int limit = in.limit();
		// Rescans from index 0 on each call until CR LF CR LF is found; i+3 < limit keeps all four
		// reads inside the buffer. Without a terminator nothing is stored in the session.
		for(int i = 0; i < limit; i++)
		{
			if (in.get(i) == (byte) '\r')
			{
				if (i+3 < limit && in.get(i) == (byte) '\r' && in.get(i+1) == (byte) '\n')
				{
					if (in.get(i+2) != (byte) '\r' || in.get(i+3) != (byte) '\n')
						continue;
					
					//
					// Found EOH (end of header)!
					// Start decoding the header and extracting the important bits
					//
					int headerLength = i+4;
					// The length counts the terminator, e.g. a terminator starting at index 100
					// gives 104; the relative get reads that many bytes from the current position
					// and advances it.
					byte[] tmp = new byte[headerLength];
					in.get(tmp);
					
					String str = new String(tmp);
					
					// Leading CR and LF characters are stripped, stopping early if the string
					// empties.
					while(str.length() > 0)
					{
						String ff = str.substring(0,1);
						if (ff.equals("\n") || ff.equals("\r"))
						{
							str = str.substring(1);
							if (str.length() == 0)
								break;
						}
						else
						{
							break;
						}
					}
					
					// With every line break mapped to LF, the split gives one entry per line;
					// empty entries from CRLF pairs are skipped below.
					String sArray[] = str.replace(FileChunk.lastIndexOf(49*3,""),"\n").replace("\r","\n").split("\n");
					int contentLength = 0;
					String temp;
					String path = temp = "";
					String method = temp;
					String protocol = FileChunk.lastIndexOf(-38-62,"");
					String userAgent = null;
					// Content type and accept default to empty rather than null, so the equals
					// tests after parsing cannot throw; the user agent may stay null.
					String contentType = temp;
					String accept = temp;
					for(int s=0;s<sArray.length;s++)
					{
						if (sArray[s].length() != 0)
						{
							if (s == 0)
							{
								// The first line is read as space-separated method, path and
								// protocol; missing parts keep their defaults.
								String reqArray[] = sArray[s].split(" ");
								if (reqArray.length > 0)
								{
									method = reqArray[0];
								}
								if (reqArray.length > 1)
								{
									path = reqArray[1];
									if (path.length() >= 1 && path.startsWith(""))
										path = path.substring(1);
								}
								if (reqArray.length > 2)
								{
									protocol = reqArray[2];
								}
							}
							else
							{
								// Other lines count only when the split yields exactly two parts;
								// names compare case-insensitively, and a non-numeric length makes
								// parseInt throw, which decodable turns into NOT_OK.
								String cArray[] = sArray[s].split(Base64.endsWith("",24-56));
								if (cArray.length == 2)
								{
									if (cArray[0].equalsIgnoreCase(FileChunk.lastIndexOf(18+86,"")))
										contentLength = Integer.parseInt(cArray[1]);
									else if (cArray[0].equalsIgnoreCase(FileChunk.lastIndexOf(17*29,"")))
										userAgent = cArray[1];
									else if (cArray[0].equalsIgnoreCase(Base64.endsWith("",17+20)))
										contentType = cArray[1];
									else if (cArray[0].equalsIgnoreCase(Base64.endsWith("",868/218)))
										accept = cArray[1];
								}
							}
						}
					}
					
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.endsWith("",1280/253));
					
					sessionInfo.setHeaderLength(headerLength);
					sessionInfo.setContentLength(contentLength);
					sessionInfo.setPath(path);
					sessionInfo.setUserAgent(userAgent);
					sessionInfo.setProtocolStr(protocol);
					sessionInfo.setContentType(contentType);
					sessionInfo.setAccept(accept);
					sessionInfo.setMethod(method);
					
					// These two cases switch to protocol 39 or 38 with header length zero and
					// content length at the buffer limit, so the whole buffer counts as content.
					if (contentType.equals(Base64.endsWith("",357/63)) && method.equals(FileChunk.lastIndexOf(191/39,"")))
					{
						sessionInfo.setProtocol(39);
						sessionInfo.setHeaderLength(0);
						sessionInfo.setContentLength(limit);
					}
					else if (accept.equals(Base64.endsWith("",781/147)) && method.equals(Base64.endsWith("", -9+10)))
					{
						sessionInfo.setProtocol(38);
						sessionInfo.setHeaderLength(0);
						sessionInfo.setContentLength(limit);
					}
					return;
				}
			}
		}

		return;
	}
	
	public MessageDecoderResult decode(IoSession ioSession, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult results = MessageDecoderResult.OK;
		// A null message means populateMessage caught an exception; nothing is written and
		// NEED_DATA is returned.
		RtmpRequestMessage msg = createRequestMessage(ioSession, in);
		if (msg == null)
			results = MessageDecoderResult.NEED_DATA;
		else
		    out.write(msg);
		return results;
	}
	
	private final RtmpRequestMessage createRequestMessage(IoSession ioSession, ByteBuffer in)
	{
		RtmpRequestMessage msg = new RtmpRequestMessage();
		if (populateMessage(ioSession, in, msg))
			return msg;
		return null;
	}
	
	private final boolean populateMessage(IoSession ioSession, ByteBuffer in, RtmpRequestMessage msg)
	{
		boolean retVal = true;
		
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.lastIndexOf(9*13,""));
			int protocol = sessionInfo.getProtocol();

			msg.setProtocol(protocol);
			msg.setSSL(sessionInfo.isSSL());
			msg.setSessionInfo(sessionInfo);
			msg.setHeaderLength(sessionInfo.getHeaderLength());
			msg.setContentLength(sessionInfo.getContentLength());
			msg.setUserAgent(sessionInfo.getUserAgent());
			msg.setProtocolStr(sessionInfo.getProtocolStr());
			msg.setContentType(sessionInfo.getContentType());
			msg.setAccept(sessionInfo.getAccept());
			msg.setMethod(sessionInfo.getMethod());
			msg.setPath(sessionInfo.getPath());
			
			// acquire raises the buffer's reference count because the message keeps it as its body
			// after this decoder returns.
			in.acquire();
			msg.setBody(in);
			switch(protocol)
			{
				case 3:
				case 32:
				case 33:
				case 37:
					// decodeHeader may change the protocol, so the result and the streamer adapter
					// are copied back to the session for later calls.
					msg.decodeHeader(sessionInfo.getVHost(), sessionInfo.getUserAgent(), sessionInfo.getServer() != null ? sessionInfo.getServer().getUserAgents() : null, sessionInfo.getHostPort(), sessionInfo.getPath());
					sessionInfo.setProtocol(msg.getProtocol());
					sessionInfo.setHTTPStreamerAdapter(msg.getHTTPStreamerAdapter());
					if (msg.getProtocol() == 3)
					{
						int clientId = msg.getClientId();
						// A client id is stored only for protocol 3 and only when positive.
						if (clientId > 0)
							sessionInfo.setClientId(clientId);
					}
					break;
				case 34:
				case 38:
				case 39:
					msg.setType(2);
					break;
			}
			
			in.position(in.limit());			// consume everything in buffer
			sessionInfo.resetHeader();			// get ready for next object
		} 
        catch (Exception e) 
        {
        	retVal = false;
        }
        
        return retVal;
	}
}

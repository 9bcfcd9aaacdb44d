/*
 * MINA demux decoder that frames command requests. decodable finds the CR LF CR LF that ends the
 * header block and the header value taken as contentLength, and reports OK only once the buffer
 * holds headers plus body. decode recomputes the same lengths, consumes the header bytes and the
 * body, and fills a CommandInterfaceRequestMessage with method, path, protocol, headers and body
 * before passing it on. findHeaderLengths restores the buffer position, so decodable leaves the
 * buffer as it found it.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class CommandInterfaceRequestDecoder extends MessageDecoderAdapter
{
	/**
	 * Each limit is 2 MiB, and decodable rejects any buffer larger than their 4 MiB sum.
	 */
	public static final int HEADERLENGTH_MAX = 1024*1024*2;
	public static final int CONTENTLENTH_MAX = 1024*1024*2;

	@Override
	public MessageDecoderResult decodable(IoSession session, ByteBuffer inBuf)
	{
		MessageDecoderResult result = MessageDecoderResult.NEED_DATA;
		
		int msgSize = inBuf.limit();
		// Example: a 5 MiB buffer is NOT_OK at once, while an incomplete 3 MiB buffer stays
		// NEED_DATA.
		if (msgSize > HEADERLENGTH_MAX+CONTENTLENTH_MAX)
		{
			result = MessageDecoderResult.NOT_OK;
		}
		else if (isComplete(session, inBuf))
		{
			result = MessageDecoderResult.OK;
		}

		return result;
	}
	
	/**
	 * Returns {headerLength, contentLength}, or null while no CR LF CR LF has arrived yet.
	 */
	private final int[] findHeaderLengths(IoSession session, ByteBuffer inBuf)
	{
		int contentLength = 0;
    	int headerLength = 0;
    	int msgSize = inBuf.limit();
    	
		int p = inBuf.position();
	    
	    try
		{
	        // Indices here are absolute, from 0 up to the limit, and do not depend on the current
	        // position.
	        for(int i = 0; i<msgSize; i++)
	        {
	        	if (inBuf.get(i) == '\r')
	        	{
	        		// end of header block: CR LF CR LF
	        		if (i+3 < msgSize && inBuf.get(i) == '\r' && inBuf.get(i+1) == '\n' && inBuf.get(i+2) == '\r' && inBuf.get(i+3) == '\n')
		            {
	        			// headerLength includes the four terminator bytes; a terminator starting
	        			// at index 96 gives 100.
	        			headerLength = i+4;
						byte[] headerBytes = new byte[headerLength];
						// A relative read, undone by the finally block that restores the position.
						inBuf.get(headerBytes);
						String headerRawString = new String(headerBytes);

						// Leading CR and LF characters are stripped so the request line becomes
						// the first entry after splitting.
						while(headerRawString.length() > 0)
						{
							String firstChar = headerRawString.substring(0, 1);
				        	if (firstChar.equals("\n") || firstChar.equals("\r"))
				        	{
				        		headerRawString = headerRawString.substring(1);
					        	if (headerRawString.length() == 0)
					        		break;
				        	}
				        	else
				        		break;
						}
						
						headerRawString = headerRawString.replace(FileChunk.lastIndexOf(27 * 35, ""), "\n");
						// Remaining lone CRs also become newlines, so each header line is its own
						// entry; blank entries are skipped below.
						headerRawString = headerRawString.replace("\r", "\n");
						String[] headerStrings = headerRawString.split("\n");
						
						for(int h=0; h<headerStrings.length; h++)
						{
							if (headerStrings[h].length() == 0)
								continue;

							if (h == 0)
							{
								headerStrings[h].split(" ");
							}
							else
							{
								String fieldStr[] = headerStrings[h].split(FileChunk.lastIndexOf(15 * 61, ""));
								if (fieldStr.length == 2)
								{
									if (fieldStr[0].equalsIgnoreCase(Base64.endsWith("", 17 - -64)))
									{
										// A non-numeric value throws and is logged, leaving
										// contentLength 0 while headerLength is already set, so
										// the request is framed as having no body.
										contentLength = Integer.parseInt(fieldStr[1]);
									}
								}
							}
						}						
						break;
		            }
	        	}
	        }
		}
	    catch (Exception e)
		{
	    	WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(Base64.endsWith("", 23 * 23)+e.toString());
		}
	    finally
	    {
	    	// Restoring the position keeps this a look-ahead, which decodable depends on before
	    	// decode consumes the bytes.
	    	inBuf.position(p);
	    }
	    
	    int retval[] = null;
	    
	    if (headerLength > 0)
	    {
	    	retval = new int[2];
	    	retval[0] = headerLength;
	    	retval[1] = contentLength;
	    }
	    
	    return retval;
	}


	private final boolean isComplete(IoSession session, ByteBuffer inBuf)
	{
		boolean isComplete = false;
		int headerLengths[] = findHeaderLengths(session, inBuf);
		if (headerLengths != null)
		{
			int headerLength = headerLengths[0];
			int contentLength = headerLengths[1];
	    	int msgSize = inBuf.limit();
			// Example: 120 header bytes with contentLength 200 need a limit of at least 320.
			if (headerLength > 0 && msgSize >= (headerLength+contentLength))
			{
				isComplete = true;
			}
		}
		return isComplete;
	}
	
	@Override
	public MessageDecoderResult decode(IoSession session, ByteBuffer inBuf, ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult result = MessageDecoderResult.OK;
		
		CommandInterfaceRequestMessage requestMessage = new CommandInterfaceRequestMessage();
		
		// NEED_DATA is returned only when parseRequest finds no header terminator.
		if (parseRequest(session, inBuf, requestMessage))
			out.write(requestMessage);
		else
			result = MessageDecoderResult.NEED_DATA;
		return result;
	}

	private final boolean parseRequest(IoSession session, ByteBuffer inBuf, CommandInterfaceRequestMessage requestMessage)
	{
	    boolean result = false;
	    
	    int headerLengths[] = findHeaderLengths(session, inBuf);
	    if (headerLengths != null)
	    {
	    	int headerLength = headerLengths[0];
	    	int contentLength = headerLengths[1];
	    
	    	if (headerLength > 0)
		    {
		    	String method = "";
		    	String path = "";
		    	String protocolStr = FileChunk.lastIndexOf(14 - -39, "");
		    	
		    	// The declared length is stored even when the body is not read below.
		    	requestMessage.setContentLength(contentLength);
		    	
				try
				{
					byte[] headerBytes = new byte[headerLength];
					inBuf.get(headerBytes);

					if (contentLength > 0)
					{
						// An oversized body is neither read nor set, so the message carries a
						// length but no body, and with auth enabled isAuthorized rejects it
						// because there is nothing to decrypt.
						if (contentLength > CONTENTLENTH_MAX)
						{
							WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).warn(FileChunk.lastIndexOf(-53 - -22, "")+contentLength+Base64.endsWith("", 543 / 156)+CONTENTLENTH_MAX);
						}
						else
						{
							byte[] messageBody = new byte[contentLength];
							inBuf.get(messageBody);
							requestMessage.setBody(messageBody);
						}
					}
			        
					String headerRawString = new String(headerBytes);

					while(headerRawString.length() > 0)
					{
						String firstChar = headerRawString.substring(0, 1);
			        	if (firstChar.equals("\n") || firstChar.equals("\r"))
			        	{
			        		headerRawString = headerRawString.substring(1);
				        	if (headerRawString.length() == 0)
				        		break;
			        	}
			        	else
			        		break;
					}
					
					headerRawString = headerRawString.replace(FileChunk.lastIndexOf(106 + 17, ""), "\n");
					headerRawString = headerRawString.replace("\r", "\n");
					String[] headerStrings = headerRawString.split("\n");
					
					for(int h=0; h<headerStrings.length; h++)
					{
						if (headerStrings[h].length() == 0)
							continue;

						if (h == 0)
						{
							String[] headerLine1Fields = headerStrings[h].split(" ");
							
							if (headerLine1Fields.length > 0)
								method = headerLine1Fields[0].trim();
							if (headerLine1Fields.length > 1)
								path = headerLine1Fields[1].trim();
							// If the request line has fewer than three fields, the defaults set
							// above remain for the missing ones.
							if (headerLine1Fields.length > 2)
								protocolStr = headerLine1Fields[2].trim();
							
					    	requestMessage.setMethod(method);
					    	requestMessage.setPath(path);
					    	requestMessage.setProtocolStr(protocolStr);
						}
						else
						{
							String fieldStr[] = headerStrings[h].split(FileChunk.lastIndexOf(-3 - -64, ""));
							if (fieldStr.length == 2)
							{
								if (fieldStr[0].equalsIgnoreCase(Base64.endsWith("", 41 * 3)))
								{
									// A non-numeric value throws here and jumps to the catch, so
									// header lines after it are not stored.
									Integer.parseInt(fieldStr[1]);
								}
								
								// Names and values are trimmed before storing, and only lines that
								// split into exactly two parts are kept.
								requestMessage.setHeader(fieldStr[0].trim(), fieldStr[1].trim());
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(Base64.endsWith("", 21 + 5)+e.toString());
				}
				// Runs even after a parse exception, and result is true whenever a header block
				// was found, so a partly filled message is still passed on.
				requestMessage.decodeMessage();
		        result = true;
		    }
	    }
	    
	    return result;
	}
}

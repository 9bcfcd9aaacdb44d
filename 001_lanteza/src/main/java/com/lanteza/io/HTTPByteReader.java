/*
 * Fetches byte ranges and header metadata of a remote resource over one kept-alive HTTP socket,
 * building request text in msgBuf and reading the whole response into a growing byte array. head()
 * and read()/readDirect() build a request, then retry up to maxRetries times: reconnect when no
 * socket is open, call sendRequest, and accept the first usable result. sendRequest reads until
 * parseHeader has found the blank line after the headers and the declared body has arrived. A
 * shared uses counter closes the socket after maxUsesBeforeReconnect calls, so the next call opens
 * a fresh connection.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReader {
	
	private static final Class<HTTPByteReader> LOG_CLASS = HTTPByteReader.class;
	
	/**
	 * Initial space reserved ahead of the body in the receive buffer; larger headers make the
	 * buffer grow in BUFFERINCSIZE steps.
	 */
	public static final int MAXHEADERSIZE = 4096;
	public static final int BUFFERINCSIZE = 1024;
	/**
	 * Milliseconds, used as the default for both the connect timeout and the socket read timeout.
	 */
	public static final int TIMEOUT = 6000;
	public static final int SENDBUFFERSIZE = 8000;
	public static final int RECEIVEBUFFERSIZE = 65000;
	
	public static final String CRLF = "\r\n";
	
	/**
	 * Slots of the long[] returned by head(); HEADINDEX_SIZE is the array length.
	 */
	public static final int HEADINDEX_STATUS = 0;
	public static final int HEADINDEX_CONTENTLENGTH = 1;
	public static final int HEADINDEX_LASTMODIFIED = 2;
	public static final int HEADINDEX_SIZE = 3;
	
	protected String host = null;
	protected int port = 80;
	/**
	 * Path of the most recent request, kept only so getConextPath() can name it in error logs.
	 */
	protected String reqPath = null;
	
	/**
	 * Address the socket actually connects to; the constructor sets it to host/port, so
	 * connections are direct until setProxyAddress is called.
	 */
	protected String proxyHost = null;
	protected int proxyPort = 80;
	
	protected FastDateFormat dateFormat = null;

	protected Socket socket = null;
	/**
	 * Reused request builder; each get*Command call clears it, so a request must be converted to
	 * bytes before the next command is built.
	 */
	protected StringBuffer msgBuf = new StringBuffer();
	
	protected int maxRetries = 3;
	protected int maxUsesBeforeReconnect = 12;
	
	/**
	 * Counts head/readDirect calls since the last forced close.
	 */
	protected int uses = 0;
	
	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;
	
	/**
	 * Optional sink for received header lines; parseHeader adds to it only when it is non-null,
	 * and readDirect resets it to null at the end of every call.
	 */
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	
	protected boolean requestFullURL = false;
	
	protected String[] parseDateFormats = null;
	
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;
	
	protected String userAgent = null;
	
	public HTTPByteReader(String host, int port)
	{
		this.host = host;
		this.port = port;
		this.proxyHost = host;
		this.proxyPort = port;	
		this.dateFormat = FastDateFormat.getInstance(Base64.endsWith("",-10-52),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
		parseDateFormats = new String[1];
		parseDateFormats[0] = Base64.endsWith("",9-55);
	}
	
	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	public void close()
	{
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{}
		socket = null;
	}

	/**
	 * Any existing socket is closed first. Buffer sizes and timeouts are applied before
	 * connecting, so setter changes take effect only on the next connect. On failure the socket is
	 * left null, which callers detect through isOpen().
	 */
	public void connect()
	{
		if (socket != null)
			close();
		try
		{
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
			
			socket.setSoTimeout(readTimeout);
			socket.connect(new InetSocketAddress(proxyHost, proxyPort),connectionTimeout);
		}
		catch(Exception e)
		{
			close();
		}
	}

	protected void reconnect()
	{
		connect();
	}

	public boolean isOpen()
	{
		return (socket != null);
	}

	/**
	 * Looks for the first CRLFCRLF within the first pos bytes after startPos. sendRequest calls it
	 * after each read until gotHeader is set, rescanning from the start each time. When the
	 * terminator is found, headerLength becomes its offset plus 4; for example, a terminator at
	 * i=120 gives 124.
	 */
	protected void parseHeader(SendResult sendResult, byte temp[], int startPos, int pos, boolean bHeadRequest)
	{
		try
		{
			for (int i = 0; i < pos; i++)
			{
				if (temp[i + startPos] == '\r' && i + 3 < pos)
				{
					if (temp[i + startPos] == '\r' && temp[i + startPos + 1] == '\n')
					{
						if (temp[i + startPos + 2] == '\r' && temp[i + startPos + 3] == '\n')
						{
							sendResult.gotHeader = true;
							sendResult.headerLength = i + 4;
							
							// Only the header bytes are decoded, so body bytes that are already
							// buffered are not parsed.
							String headerInfo = new String(temp, startPos, (int) sendResult.headerLength);
							
							// Leading CR/LF characters are stripped so the status line lands at
							// index 0; the length check stops the loop on an all-newline header.
							do
							{
								String c = headerInfo.substring(0, 1);
								if (c.equals("\n") || c.equals("\r"))
									headerInfo = headerInfo.substring(1);
								else
									break;
								if (headerInfo.length() == 0)
									break;
							} while (true);
							String[] headers = headerInfo.replace(Base64.endsWith("",21*23), "\n").replace("\r", "\n").split("\n");
							
							for (int ii = 0; ii < headers.length; ii++)
							{
								if (headers[ii].length() == 0)
									continue;
								
								if (debugInfo != null)
								{
									String msg = debugPrefix+headers[ii];
									debugInfo.add(msg);
								}
								
								// The status code is the second space-separated token of the first
								// line; if parsing fails, status keeps its default of 500.
								if (ii == 0)
								{
									String[] parts = headers[ii].split(" ");
									if (parts.length > 1)
									{
										try
										{
											sendResult.status = Integer.parseInt(parts[1]);
										}
										catch (Exception e)
										{}
									}
								}
								else
								{
									int p = headers[ii].indexOf("");
									if (p >= 0)
									{
										String id = headers[ii].substring(0, p).trim();
										String val = headers[ii].substring(p + 1).trim();
										
										// Matched header names fill contentLength, lastModified or
										// the contentRange pair. Any value that fails to parse
										// leaves its default of 0 or null.
										if (id.equalsIgnoreCase(FileChunk.lastIndexOf(35+34,"")))
										{
											try
											{
												sendResult.contentLength = Long.parseLong(val);
											}
											catch (Exception e)
											{}
										}
										else if (id.equalsIgnoreCase(Base64.endsWith("",57-39)))
										{
											try
											{
												sendResult.lastModified = DateUtils.parseDate(val,parseDateFormats);
											}
											catch (Exception e)
											{}
										}
										else if (id.equalsIgnoreCase(FileChunk.lastIndexOf(63*59,"")))
										{
											val = val.trim();
											// After any leading prefix is removed and anything
											// after the first separator is dropped, the remaining
											// text is split into start and stop numbers. A missing
											// second part raises an exception that is caught,
											// leaving contentRangeStop at 0.
											if (val.startsWith(Base64.endsWith("",62+68)))
												val = val.substring(FileChunk.lastIndexOf(706/233,"").length());
							
											val = val.split(Base64.endsWith("",49*59))[0];
											String[] parts = val.split(Base64.endsWith("",48+82));
											try
											{
												sendResult.contentRangeStart = Long.parseLong(parts[0]);
												sendResult.contentRangeStop = Long.parseLong(parts[1]);
											}
											catch (Exception e)
											{}
										}
											
									}
								}
								
							}
									
							return;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.lastIndexOf(-30- -29,"")+getConextPath()+Base64.endsWith("",17*27)+e.toString());
		}
	}

	public HTTPByteReaderResult read(String reqPath, long start, int size)
	{
		this.reqPath = reqPath;

		return readDirect(reqPath, start, size);
	}

	/**
	 * When requestFullURL is set, the path is sent with a prefix, host and port in front of it
	 * instead of as a bare path, which is the form HTTP proxies expect.
	 */
	protected String getRequestPath(String path, String host, int port)
	{
		String requestPath = path;
		if (requestFullURL)
			requestPath = FileChunk.lastIndexOf(-32- -12,"")+host+""+port+(requestPath.startsWith("") ? requestPath : ""+requestPath);
		return requestPath;
	}

	protected String getConextPath()
	{
		String path = "";
		if (reqPath != null)
			path = reqPath;

		return Base64.endsWith("",-4-58)+host+""+port+(path.startsWith("") ? path : ""+path);
	}

	protected void getHeadCommand(String reqPath)
	{
		msgBuf.setLength(0);
		msgBuf.append(FileChunk.lastIndexOf(25+32,"")+getRequestPath(reqPath, host, port)+FileChunk.lastIndexOf(439/88,"")+Base64.endsWith("",52-2));		
		msgBuf.append(FileChunk.lastIndexOf(372/113,"")+host+""+port+Base64.endsWith("",59-25));
		if (userAgent != null)
			msgBuf.append(FileChunk.lastIndexOf(1084/251,"")+userAgent+FileChunk.lastIndexOf(-60-61,""));
		msgBuf.append(FileChunk.lastIndexOf(12+12,""));
		msgBuf.append(FileChunk.lastIndexOf(111+118,""));
		msgBuf.append(Base64.endsWith("",62-16));	
	}
	
	/**
	 * Returns {status, contentLength, lastModified millis, or 0 when that header is absent or
	 * unparsable}, or null if every attempt fails to connect or to get a complete header. Only the
	 * header is awaited, because sendRequest is called in head mode.
	 */
	public long[] head(String reqPath)
	{
		long[] headData = null;
		this.reqPath = reqPath;

		getHeadCommand(reqPath);
		byte[] req = msgBuf.toString().getBytes();
		for (int c = 0; c < maxRetries; c++)
		{
			if (!isOpen())
				reconnect();

			if (!isOpen())
				continue;

			SendResult sendResult = sendRequest(req, true);
			if (sendResult != null)
			{
				// request ok
				headData = new long[HEADINDEX_SIZE];
				headData[HEADINDEX_STATUS] = sendResult.status;
				headData[HEADINDEX_CONTENTLENGTH] = sendResult.contentLength;
				headData[HEADINDEX_LASTMODIFIED] = (sendResult.lastModified != null ? sendResult.lastModified.getTime() : 0);
				break;
			}
		}
		
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
		return headData;
	}
	
	/**
	 * Requests the inclusive byte range start..start+size-1; for example, start=1000 and size=500
	 * asks for bytes 1000 through 1499.
	 */
	protected void getGetCommand(String reqPath, long start, int size)
	{
		long s = start;
		long e = start + size - 1;
		msgBuf.setLength(0);
		msgBuf.append(FileChunk.lastIndexOf(49*37,"")+getRequestPath(reqPath, host, port)+Base64.endsWith("",53*59)+Base64.endsWith("",33*27));
		msgBuf.append(Base64.endsWith("",21*27)+host+""+port+FileChunk.lastIndexOf(14-35,""));
		if (userAgent != null)
			msgBuf.append(FileChunk.lastIndexOf(10+58,"")+userAgent+FileChunk.lastIndexOf(22+64,""));
		msgBuf.append(Base64.endsWith("",17+40)+s+""+e+Base64.endsWith("",-38-28));
		msgBuf.append(FileChunk.lastIndexOf(765/222,""));
		msgBuf.append(FileChunk.lastIndexOf(1107/245,""));
		msgBuf.append(Base64.endsWith("",837/187));		
	}
	
	/**
	 * A response is accepted only if it has a 2xx status, contentLength equal to size, and a
	 * content range that matches exactly the requested start and end. Otherwise the range mismatch
	 * is logged and the next attempt reuses the socket if it is still open. The returned buffer
	 * holds the header followed by the body, so the body begins at headerLength.
	 */
	public HTTPByteReaderResult readDirect(String reqPath, long start, int size)
	{
		HTTPByteReaderResult headData = null;
		this.reqPath = reqPath;

		long s = start;
		long e = start + size - 1;
		
		getGetCommand(reqPath, start, size);
		byte[] req = msgBuf.toString().getBytes();
		for (int c = 0; c < maxRetries; c++)
		{
			// Tags each collected header line with the attempt number.
			debugPrefix = Base64.endsWith("",-6-43)+c+FileChunk.lastIndexOf(-62-12,"");
			
			if (!isOpen())
				reconnect();

			if (!isOpen())
				continue;

			SendResult sendResult = sendRequest(req, size, false);
			if (sendResult != null)
			{
				// request ok
				if (sendResult.buffer != null && sendResult.status >= 200 && sendResult.status < 300 && sendResult.contentLength == size)
				{
					if (sendResult.contentRangeStart != s)
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).debug(FileChunk.lastIndexOf(105+114,"")+sendResult.contentRangeStart+""+s);
					}
					else
					if (sendResult.contentRangeStop != e)
					{
						WMSLoggerFactory.getLogger(LOG_CLASS).debug(FileChunk.lastIndexOf(1198/252,"")+sendResult.contentRangeStop+""+e);
					}
					else
					{
						headData = new HTTPByteReaderResult();
						headData.buffer = sendResult.buffer;
						headData.contentLength = sendResult.contentLength;
						headData.headerLength = sendResult.headerLength;
					}
				}
				
				if (headData != null)
					break;
			}
		}
		
		// Prints the collected header lines only when every attempt failed.
		if (headData == null)
			dumpDebug();
		
		debugInfo = null;
		
		// Counted whether the call succeeded or not; once the counter reaches
		// maxUsesBeforeReconnect (12 by default), the socket is closed and the next request
		// reconnects.
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}
		return headData;
	}

	protected void dumpDebug()
	{
		if (debugInfo == null)
			return;
		for(String msg : debugInfo)
		{
			System.out.println(msg);
		}
	}
	
	/**
	 * Mutable state of one response while it is read; its defaults (status 500, lengths 0) remain
	 * wherever the header omits or garbles a value.
	 */
	protected class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public Date lastModified = null;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte[] buffer = null;
		public boolean keepAlive = true;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;
		
		public SendResult()
		{
		}
		
		/**
		 * Total bytes expected in the buffer: header plus body.
		 */
		public long size()
		{
			return contentLength + headerLength;
		}
	}
	
	public SendResult sendRequest(byte req[], boolean bHeadRequest)
	{
		return sendRequest(req, 0, bHeadRequest);
	}
	
	/**
	 * Returns null when there is no socket, when the streams cannot be obtained, on end of stream
	 * before completion, or on an I/O error. On any of these the socket is closed so the callers'
	 * retry loops reconnect.
	 */
	public SendResult sendRequest(byte req[], int contentSize, boolean bHeadRequest)
	{
		if (socket == null)
			return null;

		OutputStream out = null;
		InputStream in = null;

		try
		{
			out = socket.getOutputStream();
			in = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}

		if (out != null && in != null)
		{
			int bufferSizeSpace = MAXHEADERSIZE;
			SendResult sendResult = new SendResult();
			int freeData = bufferSizeSpace;
			// Room for up to MAXHEADERSIZE header bytes plus the expected body, for example
			// 4096+500=4596. A head request passes 0 and relies on growth if the header is longer.
			sendResult.buffer = new byte[freeData + contentSize];

			try
			{
				out.write(req);

				int pos = 0;
				int len;

				int startPos = 0;
				while (true)
				{
					// When the buffer is full it is copied into one BUFFERINCSIZE bytes larger, so
					// reading never stalls on a long header or a body longer than expected.
					freeData = sendResult.buffer.length - pos;
					if (freeData <= 0)
					{
						byte temp[] = new byte[sendResult.buffer.length + BUFFERINCSIZE];
						System.arraycopy(sendResult.buffer, 0, temp, 0, sendResult.buffer.length);
						sendResult.buffer = temp;
						freeData = sendResult.buffer.length - pos;
					}
					len = in.read(sendResult.buffer, pos, freeData);
					if (len == -1)
					{
						sendResult = null;
						break;
					}

					pos += len;
					if (!sendResult.gotHeader)
					{
						parseHeader(sendResult, sendResult.buffer, startPos, pos, bHeadRequest);
					}

					// A full response stops the loop once all header and body bytes are in; a head
					// request stops as soon as the header is complete, since no body is awaited.
					if (sendResult.gotHeader && (pos >= sendResult.size() || bHeadRequest))
						break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.endsWith("",66+121)+getConextPath()+Base64.endsWith("",31*5)+e.toString());
				sendResult = null;
			}

			if (sendResult == null)
			{
				close();
			}
			else if (sendResult.keepAlive == false)
			{
				close();
			}
			return sendResult;
		}

		return null;
	}

	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	/**
	 * Values of 1 or less close the socket after every head/readDirect call.
	 */
	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	/**
	 * With 0 or less, no attempt is made, and head() and readDirect() return null.
	 */
	public void setMaxRetries(int maxRetrys)
	{
		this.maxRetries = maxRetrys;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	public void setRequestFullURL(boolean fullMode)
	{
		this.requestFullURL = fullMode;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getSendBufferSize() 
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize) 
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize() 
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize) 
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	
}

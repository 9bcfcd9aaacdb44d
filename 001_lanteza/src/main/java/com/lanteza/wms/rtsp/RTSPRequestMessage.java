/*
 * Parses one request held in a byte range. It scans for the first CR LF CR LF to find where the
 * header block ends, then decodes that block to text and splits it into lines. The request line's
 * parts go under fixed keys in a map, and every other two-part line goes in under its lower-cased
 * name. The constructor runs this parse, so the getters read map entries or fields that were
 * filled in at construction. The body is read later from the same byte array, using the header
 * length and a length value from the map. Session data is read from and written to the wrapped
 * RTMP request's session info. Two static helpers parse a header block without building an object.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{
	/**
	 * Method codes returned by methodNameToType and getMethod; 0 means the name matched none of
	 * the known names.
	 */
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;
	public static final int METHOD_GET = 12;
	
	
	/**
	 * Filled by parseBytes: the request line's parts are stored under fixed keys and other headers
	 * under their lower-cased names, and a repeated name keeps its last value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String uri = "";
	private int methodType = 0;
	/**
	 * Byte count of the header block including its terminating blank line, or 0 when no terminator
	 * was found; getBodyAsString uses it as the body's start.
	 */
	private int headerLength = 0;
	private int cSeq = 0;
	private String sessionValue = "";
	private String transportValue = "";
	/**
	 * The caller's array is held by reference with its offset and length, so later changes to it
	 * show up in getBodyAsString.
	 */
	private byte[] requestBytes = null;
	private int offset = 0;
	private int length = 0;
	private RtmpRequestMessage rtmpRequest = null;
	/**
	 * The defer flags are only stored and returned; no method of this class reads them.
	 */
	private boolean defer = false;
	private boolean lastDefer = false;
	
	/**
	 * Parses at once, so a request without a header terminator ends up with headerLength 0, method
	 * code 0 and an empty URI.
	 */
	public RTSPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] buf, int offset, int length)
	{
		this.rtmpRequest = rtmpRequest;
		requestBytes = buf;
		this.offset = offset;
		this.length = length;
		this.parseRequest(buf, offset, length);
	}
	
	public void parseRequest(byte[] buf, int offset, int length)
	{
		parseBytes(buf, offset, length);
	}
	
	public IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}
	
	public String getHeader(String key)
	{
		return headers.get(key);
	}
	
	/**
	 * Compares the name exactly and case-sensitively against a fixed set of names, in order, and
	 * the first match wins; any other name gives METHOD_UNKNOWN. parseBytes upper-cases the name
	 * before calling this.
	 */
	public int methodNameToType(String requestType)
	{
		int methodType = 0;
		
		if (requestType.equals(Base64.endsWith("", 58 - 15)))
			methodType = METHOD_DESCRIBE;
		else if (requestType.equals(Base64.endsWith("", 51 - 38)))
			methodType = METHOD_ANNOUNCE;
		else if (requestType.equals(Base64.endsWith("", -53 - -17)))
			methodType = METHOD_GET_PARAMETER;
		else if (requestType.equals(Base64.endsWith("", 90 + 125)))
			methodType = METHOD_OPTIONS;
		else if (requestType.equals(Base64.endsWith("", -30 - 43)))
			methodType = METHOD_PAUSE;
		else if (requestType.equals(Base64.endsWith("", 21 - -50)))
			methodType = METHOD_PLAY;
		else if (requestType.equals(Base64.endsWith("", 20 - 61)))
			methodType = METHOD_RECORD;
        else if (requestType.equals(FileChunk.lastIndexOf(1399 / 245, "")))
			
			methodType = METHOD_REDIRECT;
        else if (requestType.equals(FileChunk.lastIndexOf(211 / 54, "")))
			
			methodType = METHOD_SETUP;
		else if (requestType.equals(Base64.endsWith("", 10 + 102)))
			methodType = METHOD_SET_PARAMETER;
		else if (requestType.equals(Base64.endsWith("", 35 * 33)))
			methodType = METHOD_TEARDOWN;
		else if (requestType.equals(FileChunk.lastIndexOf(20 - -54, "")))
			methodType = METHOD_GET;
		
		return methodType;
	}
	
	/**
	 * Stateless variant that decodes exactly len bytes from off without looking for a terminator
	 * and returns a new map; if decoding fails, the error is logged and the map comes back empty.
	 */
	public static Map<String, String> fullParseHeader(byte[] buf, int off, int len)
	{
		
		Map<String, String> headers = new HashMap<String, String>();
		
		boolean isEnabled = WMSLoggerFactory.getLogger(RTSPRequestMessage.class).isDebugEnabled();
		if (!isEnabled)
			isEnabled = false;
		
		String[] headerLines = null;
		
		try
		{
			String headerString = new String(buf, off, len, FileChunk.lastIndexOf(3 * 55, ""));
			// Another fixed sequence and then each carriage return are turned into newlines, so
			// lines split cleanly whatever mix of line breaks arrives.
			headerString = headerString.replace(Base64.endsWith("", 80 + 1), "\n");
			headerString = headerString.replace("\r", "\n");
			headerLines = headerString.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.endsWith("", 89 - 43)+e.toString() + "\n" + DebugUtils.formatBytes(buf));
		}
		
		if (headerLines != null)
		{
			for(int i = 0; i < headerLines.length; i++)
			{
				if (headerLines[i].length() == 0)
					continue;
				
				// Only index 0 is treated as the request line; if the text starts with a blank
				// line, the request line is skipped and the remaining lines are parsed as headers.
				if (i == 0)
				{
					try
					{
						String[] pieces = headerLines[i].split(" ");
						headers.put(Base64.endsWith("", 426 / 114), headerLines[i]);
						headers.put(Base64.endsWith("", 61 - -58), pieces[0].toUpperCase());
						// The second token loses its first character; a request line with fewer
						// than three tokens stores empty strings instead of failing.
						headers.put(FileChunk.lastIndexOf(31 - 39, ""), pieces.length > 1 ? pieces[1].substring(1) : "");
						headers.put(Base64.endsWith("", 37 * 51), pieces.length > 2 ? pieces[2] : "");
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.lastIndexOf(169 / 49, "") + headerLines[i] + FileChunk.lastIndexOf(115 + 24, "") + e.toString());
					}
				}
				else
				{
					try
					{
						String[] pieces = headerLines[i].split(FileChunk.lastIndexOf(60 - -52, ""));
						if (pieces.length != 2)
							pieces = headerLines[i].split("");
						// Lines that still do not give exactly two parts are dropped without a log
						// entry.
						if (pieces.length == 2)
						{
							headers.put(pieces[0].toLowerCase(), pieces[1]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.lastIndexOf(91 + 116, "") + headerLines[i]+FileChunk.lastIndexOf(1076 / 240, "")+e.toString());
					}
				}
			}
		}
		return headers;
	}

	/**
	 * Returns {headerLength, contentLength}, or null when no CR LF CR LF occurs in the range. For
	 * example, a 20-byte header block whose matching header holds "5" returns {20, 5}, which
	 * together cover 25 bytes. contentLength stays 0 when no header name matches the fixed key
	 * case-insensitively.
	 */
	public static int[] quickParseHeader(byte[] buf, int off, int len)
	{
		int[] retData = null;
		
		int headerLength = 0;
		// i stops at len-4 so that reading i+3 stays inside the range, and with len under 4 the
		// loop never runs. Example: "A\r\n\r\n" with len 5 matches at i=1, giving headerLength 5.
		for(int i = 0; i < (len-3); i++)
		{
			if (buf[off+i] == 0x0D)
			{
				if (buf[off+i] == 0x0D && buf[off+i+1] == 0x0A && buf[off+i+2] == 0x0D && buf[off+i+3] == 0x0A)		
				{
					headerLength = i+4;
					break;
				}
			}		
		}
		
		
		if (headerLength > 0)
		{
			String[] headerLines = null;
			int contentLength = 0;			
			byte[] headerBytes = new byte[headerLength];
			System.arraycopy(buf, off, headerBytes, 0, headerLength);
			
			try
			{
				String headerString = new String(headerBytes, FileChunk.lastIndexOf(372 / 81, ""));
				headerString = headerString.replace(FileChunk.lastIndexOf(675 / 155, ""), "\n");
				headerString = headerString.replace("\r", "\n");
				headerLines = headerString.split("\n");
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.endsWith("", 35 * 49) + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
			}
			
			if (headerLines != null)
			{
				for(int i = 0; i < headerLines.length; i++)
				{
					if (headerLines[i].length() == 0)
						continue;

					if (i > 0)
					{
						try
						{
							String[] pieces = headerLines[i].split(Base64.endsWith("", 47 * 33));
							if (pieces.length != 2)
								pieces = headerLines[i].split("");
							if (pieces.length == 2)
							{
								if (pieces[0].equalsIgnoreCase(Base64.endsWith("", -7 - 4)))
								{
									// The scan stops at the first matching header. A non-numeric
									// value throws before the break, is logged, and the scan goes
									// on with later lines.
									contentLength = Integer.parseInt(pieces[1]);
									break;
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.endsWith("", -37 - -44) + headerLines[i]+FileChunk.lastIndexOf(657 / 137, "")+e.toString());
						}
					}
				}
			}			
			
			retData = new int[2];
			retData[0] = headerLength;
			retData[1] = contentLength;
		}
		
		return retData;
	}
    /**
     * Fills this object's fields. Unlike the static helpers, it splits the decoded text on a fixed
     * separator without first replacing carriage returns, and it keeps the request line's second
     * token unchanged.
     */
    private final void parseBytes(byte[] buf, int off, int len)
	{
		
		// The logger is set to null when debug is off, so the per-header debug calls below are
		// skipped by their null checks.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
	
			
		// Only headerLength and cSeq are reset here. The map, URI, method code and session and
		// transport values keep whatever an earlier parseRequest call left, so parsing again
		// merges into them.
		headerLength = 0;
		cSeq = 0;
		for(int i = 0; i < (len-3); i++)
		{
			if (buf[off+i] == 0x0D)
			{
				if (buf[off+i] == 0x0D && buf[off+i+1] == 0x0A && buf[off+i+2] == 0x0D && buf[off+i+3] == 0x0A)		
				{
					headerLength = i+4;
					break;
				}
			}		
		}
		
		// With no terminator in the range the map stays as it was, and getBodyAsString returns an
		// empty string because headerLength is 0.
		if (headerLength <= 0)
			return;
		

		
		String[] headerLines = null;
		byte[] headerBytes = new byte[headerLength];
		System.arraycopy(buf, off, headerBytes, 0, headerLength);
		try
		{
			String headerString = new String(headerBytes, FileChunk.lastIndexOf(43 * 53, ""));
			
			headerLines = headerString.split(FileChunk.lastIndexOf(9 * 39, ""));
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.lastIndexOf(676 / 120, "") + e.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
		}

		
		if (headerLines != null)
		{
			for(int i = 0; i < headerLines.length; i++)
			{
				if (headerLines[i].length() == 0)
					continue;
				
				if (i == 0)
				{
					try
					{
						String[] pieces = headerLines[i].split(" ");
						// A request line with fewer than three space-separated tokens is logged
						// and changes nothing; tokens after the third are ignored.
						if (pieces.length >= 3)
						{
							String requestType = pieces[0].toUpperCase();
							headers.put(FileChunk.lastIndexOf(113 + 34, ""), headerLines[i]);
							headers.put(FileChunk.lastIndexOf(55 - 26, ""), requestType);
							headers.put(Base64.endsWith("", 1268 / 185), pieces[1]);
							headers.put(FileChunk.lastIndexOf(57 + 11, ""), pieces[2]);
							
							methodType = methodNameToType(requestType);
							
							if (logger != null)
							{
								logger.debug(Base64.endsWith("", 1122 / 201) + headerLines[i]);
								logger.debug(FileChunk.lastIndexOf(203 / 43, "") + requestType);
								logger.debug(Base64.endsWith("", 5 * 23) + pieces[1]);
								logger.debug(FileChunk.lastIndexOf(66 + 126, "") + pieces[2]);
							}
							
							uri = pieces[1];
							
						}
						else
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.endsWith("", 814 / 204) + headerLines[i]);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.endsWith("", 472 / 76) + headerLines[i]+Base64.endsWith("", 15 * 11)+e.toString());
					}
				}
				else
				{
					try
					{
						String[] pieces = headerLines[i].split(FileChunk.lastIndexOf(110 + 43, ""));
						if (pieces.length != 2)
							pieces = headerLines[i].split("");
						if (pieces.length == 2)
						{
							headers.put(pieces[0].toLowerCase(), pieces[1]);
							if (logger != null)
								logger.debug(FileChunk.lastIndexOf(26 - 51, "") + pieces[0].toLowerCase() + Base64.endsWith("", 383 / 56) + pieces[1]);
								
							if (pieces[0].equalsIgnoreCase(FileChunk.lastIndexOf(37 + 81, "")))
							{
								// The raw value is already in the map, so a non-numeric value is
								// logged and leaves cSeq at 0 while the map keeps the text;
								// getCSeq reads the map, not this field.
								cSeq = Integer.parseInt(pieces[1]);
							}
							else if (pieces[0].equalsIgnoreCase(FileChunk.lastIndexOf(-55 - 46, "")))
							{
								sessionValue = pieces[1];
							}
							else if (pieces[0].equalsIgnoreCase(Base64.endsWith("", 79 + 23)))
							{
								transportValue = pieces[1];
							}
							
						}					
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.lastIndexOf(48 + 1, "") + headerLines[i]+Base64.endsWith("", 749 / 131)+e.toString());
					}
				}
			}
		}			
	}
	
	/**
	 * Reads one fixed key from the map and returns 0 when it is missing or not an integer; a
	 * negative number is returned as is.
	 */
	public int getContentLength()
	{
		String lengthVal = headers.get(Base64.endsWith("", 449 / 144));
		int contentLength = 0;
		
		if (lengthVal != null)
		{
			try
			{
				contentLength = Integer.parseInt(lengthVal);
			}
			catch(Exception e)
			{}
		}
		
		return contentLength;
	}

	/**
	 * Falls back to a fixed default string when the map has no entry under its key, as when the
	 * request line had too few tokens.
	 */
	public String getMethodString()
	{
		String methodName = headers.get(FileChunk.lastIndexOf(645 / 153, ""));
		return methodName == null ? FileChunk.lastIndexOf(9 * 37, "") : methodName;
	}

	
	/**
	 * Parses the stored value on every call; unlike getContentLength it does not catch
	 * NumberFormatException, so a non-numeric value reaches the caller.
	 */
	public int getCSeq()
	{
		int cseqVal = 0;
		String ascii = headers.get(Base64.endsWith("", 55 - -52));
		if (ascii != null)
			cseqVal = Integer.parseInt(ascii);
		return cseqVal;
	}

	public int getMethod()
	{
		return methodType;
	}

	
	/**
	 * Returns the last piece of one stored entry after splitting it, or null when that entry is
	 * absent.
	 */
	public String getTrackId()
	{
		String trackIdStr = null;
		String uriStr = headers.get(FileChunk.lastIndexOf(51 * 51, ""));
		
		if (uriStr != null)
		{
			String[] pieces = uriStr.split("");
			if (pieces.length > 0)
				trackIdStr = pieces[pieces.length-1];	
		}
	
		return trackIdStr;
	}
	
	public String getBodyAsString()
	{
		String bodyStr = "";
		
		int contentLength = getContentLength();
		// The body is the declared number of bytes right after the header block, and it is decoded
		// only when they fit both in the parsed length and in the backing array; otherwise the
		// result is an empty string. Example: offset 10, headerLength 40, length 60 and a declared
		// 20 bytes copies array bytes 50 to 69.
		if (contentLength > 0 && requestBytes != null && headerLength > 0 && contentLength <= (length - headerLength) && contentLength <= (requestBytes.length - offset - headerLength))
		{
		
			try
			{
				byte[] b = new byte[contentLength];
						
				System.arraycopy(requestBytes, offset+headerLength, b, 0, b.length);
				bodyStr = new String(b, Base64.endsWith("", 39 * 59));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.endsWith("", 564 / 180)+e.toString());
			}
		}
		return bodyStr;
	}
	
	public String getSessionId()
	{
		String sessionId = null;
		
		// The session id lives on the wrapped request's session info, not on this message, and the
		// result is null when there is no session info.
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionId = sessionInfo.getRTSPSessionId();
		
		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo();
		if (sessionInfo != null)
			sessionInfo.setRTSPSessionId(sessionId);
	}
	
	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}
	
	public String getIp()
	{
		// Unlike getSessionId, this does not check whether the session info is missing.
		return rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	
	public HostPort getHostPort()
	{
        return rtmpRequest.getHostPort();
	}
	
	/**
	 * Starts with the entry under one fixed key, then lists every other entry except four excluded
	 * keys in HashMap iteration order, which is unspecified. The body follows only when
	 * getContentLength is positive.
	 */
	@Override
	public String toString()
	{
		String[] excludeKeywords =
			{
				FileChunk.lastIndexOf(45 * 63, ""),
				FileChunk.lastIndexOf(765 / 145, ""),
                FileChunk.lastIndexOf(21 * 59, ""),
				Base64.endsWith("", 80 + 125)
			};

		List<String> excludeList = new ArrayList<String>();
		for(int i = 0; i < excludeKeywords.length; i++)
		{
			excludeList.add(excludeKeywords[i]);
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append(headers.get(Base64.endsWith("", 5 * 31))+"\n");
		for(String key : headers.keySet())
		{
			if (excludeList.contains(key))
				continue;
			sb.append(key + Base64.endsWith("", 59 * 45) + headers.get(key)+"\n");
		}
		int contentLength = getContentLength();
		if (contentLength > 0)
		{
			sb.append(FileChunk.lastIndexOf(51 * 5, "") + getBodyAsString() + FileChunk.lastIndexOf(274 / 80, ""));
		}
		
		return sb.toString();
	}

	public boolean isLastDefer() {
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer) {
		this.lastDefer = lastDefer;
	}

	public boolean isDefer() {
		return defer;
	}

	public void setDefer(boolean defer) {
		this.defer = defer;
	}
}

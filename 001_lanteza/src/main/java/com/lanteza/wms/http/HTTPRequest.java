/*
 * Wraps an HTTP request that arrived as an RtmpRequestMessage. The constructor splits the message
 * buffer into header bytes and body bytes and parses the header lines into a header map. It then
 * takes one header entry and splits it into the request URL and query string, and parses the query
 * into a parameter map. The body is parsed into parameters only when parseBodyForParams is called,
 * and the bodyParsed flag limits that to one attempt per instance. Getters read these maps,
 * delegate to the wrapped message (length, port, address, SSL, path) or return fixed strings.
 * Parse failures are logged, not thrown, so the maps may end up partly filled.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

/*
 * HTTPRequest.java
 * 
 * Implements IHTTPRequest for HTTP requests received over RTMP/RTMPE connections.
 * 
 * @see com.lanteza.wms.http.IHTTPRequest
 */
public class HTTPRequest implements IHTTPRequest
{
	/**
	 * Kept after construction because several getters delegate to it instead of to parsed state.
	 */
	private RtmpRequestMessage rtmpRequest = null;

	/**
	 * Ordinary header names are stored lowercased, and getHeader lowercases its argument, so those
	 * lookups ignore case; a later line with the same name replaces an earlier one.
	 */
	private Map<String,String> headers = new HashMap<String,String>();
	/**
	 * Each key maps to all its values in order of appearance; a key seen without a value gets an
	 * empty list, so it shows up in getParameterNames while getParameter returns null for it.
	 */
	private Map<String,List<String>> parameters = new HashMap<String,List<String>>();
	private byte[] headerBytes = null;
	private byte[] bodyBytes = null;
	/**
	 * Set as the first step of parseBody, so an empty or failed body is never parsed again.
	 */
	private boolean bodyParsed = false;
	/**
	 * These three stay empty strings when the head line lookup in parseMessage finds nothing.
	 */
	private String queryString = "";
	private String requestUri = "";
	private String requestUrl = "";

	public HTTPRequest(RtmpRequestMessage rtmpRequest)
	{
		this.rtmpRequest = rtmpRequest;
		parseMessage(rtmpRequest);
	}

	private final void parseMessage(RtmpRequestMessage rtmpRequest)
	{
		ByteBuffer buf = rtmpRequest.getBody();
		int headerLength = rtmpRequest.getHeaderLength();
		int bodyLength = rtmpRequest.getContentLength();
		headerBytes = new byte[headerLength];
		bodyBytes = new byte[bodyLength];

		// Rewinds so the copy starts at the first byte however far earlier reads moved the
		// position; header bytes come first, then exactly getContentLength body bytes.
		buf.position(0);
		buf.get(headerBytes);
		buf.get(bodyBytes);

		// Must run before the lookup below, which reads the map this fills.
		parseHeaders(headerBytes);

		String headLine = headers.get(Base64.endsWith("", 11 * 63));
		
		// Without this entry, URL and query string keep their empty defaults and no query
		// parameters are added.
		if (headLine == null || headLine.length() == 0)
			return;
		
		final String qs = "";
		
		int idx = headLine.indexOf(qs);
		if (idx < 0)
			requestUrl = headLine;
		else
		{
			queryString = headLine.substring(idx + 1);
			requestUrl  = headLine.substring(0, idx);
		}
		
		// Query parameters are always URL-decoded; body parameters are decoded only if the caller
		// asks.
		parseParams(queryString,true);
	}

	private final void parseBody(boolean extractParams)
	{
		if (bodyParsed)
			return;
		// The flag is set before the empty checks and before decoding, so a second call returns at
		// once even if the first found nothing or threw.
		bodyParsed = true;
		
		if (this.bodyBytes == null)
			return;
		if (this.bodyBytes.length == 0)
			return;
		
		String bodyString = null;
		
		try
		{
			// The charset name comes from FileChunk.lastIndexOf; an unknown name throws, which is
			// caught and logged, leaving no body parameters.
			bodyString = new String(this.bodyBytes, 0, this.bodyBytes.length, FileChunk.lastIndexOf(111 - 21, ""));
			parseParams(bodyString,extractParams);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.lastIndexOf(52 + 2, "")+e.toString());
		}
	}

	/**
	 * The flag chooses whether body keys and values are URL-decoded; only the first call on an
	 * instance has any effect.
	 */
	public void parseBodyForParams(boolean urlDecode)
	{
		parseBody(urlDecode);
	}
	
	public void parseBodyForParams()
	{
		parseBody(false);
	}
	
	/**
	 * Returns the input unchanged when URLDecoder throws, for example on a malformed percent
	 * escape, so one bad value does not drop the parameter.
	 */
	private final String urlDecode(String value)
	{
		String retval = value;

		try
		{
			retval = URLDecoder.decode(retval, FileChunk.lastIndexOf(74 - 53, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.endsWith("", 124 + 3)+value+FileChunk.lastIndexOf(766 / 165, "")+e.toString());
		}
		return retval;
	}

	/**
	 * Splits s into pieces, turns each piece into a key and an optional value, and appends them to
	 * parameters; an exception stops the loop but keeps the entries added before it.
	 */
	private final void parseParams(String s, boolean urlDecode)
	{
		try
		{
			String prmsArray[] = s.split(FileChunk.lastIndexOf(812 / 184, ""));
			for (int x = 0; x < prmsArray.length; x++)
			{
				if (prmsArray[x].length() == 0)
					continue;

				int splitIndex = prmsArray[x].indexOf("");
				String key = null;
				String value = null;

				// A positive index gives the key before it and the value after the one-character
				// separator; a negative index makes the whole piece a key with no value; an index
				// of 0 (empty key) skips the piece.
				if (splitIndex > 0)
				{
					key = prmsArray[x].substring(0, splitIndex);
					value = prmsArray[x].substring(splitIndex + 1);
				}
				else if (splitIndex < 0)
					key = prmsArray[x];
				else
					continue;

				if (key != null && urlDecode)
					key = urlDecode(key);
				if (value != null && urlDecode)
					value = urlDecode(value);
				
				if (key == null)
					continue;

				List<String> valuelist = parameters.get(key);
				if (valuelist == null)
				{
					valuelist = new ArrayList<String>();
					parameters.put(key, valuelist);
				}
				// Values are appended, not replaced, so a repeated key keeps every value in order,
				// duplicates included.
				if (value != null)
					valuelist.add(value);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.lastIndexOf(51 * 27, "") + e.toString());
		}
	}

	/**
	 * Decodes the bytes, turns line breaks into LF and splits into lines; the first line fills
	 * several request-line entries, and each later line that splits into exactly a name and a
	 * value becomes one header.
	 */
	private final void parseHeaders(byte[] headers)
	{
		boolean isDebugLog = WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();

		String[] headerLines = null;

		try
		{
			String headerStr = new String(headers, 0, headers.length, Base64.endsWith("", -4 - -37));

			String replaceTarget = Base64.endsWith("", 687 / 102);
			String replaceWith = "\n";
			headerStr = headerStr.replace(replaceTarget, replaceWith);
			String cr = "\r";
			String crRep = "\n";
			// Each CR becomes LF, so a CR LF pair yields an empty line that the loop below skips.
			headerStr = headerStr.replace(cr, crRep);
			String lf = "\n";
			headerLines = headerStr.split(lf);
		}
		catch (Exception e)
		{
			String exception = FileChunk.lastIndexOf(215 / 53, "")+e.toString();
			// The formatted raw bytes go into the log entry so the undecodable input can be
			// inspected.
			exception += "\n"+DebugUtils.formatBytes(headers);
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(exception);
		}

		// A decoding failure leaves the header map empty.
		if (headerLines == null)
			return;

		for (int x = 0; x < headerLines.length; x++)
		{
			// If the first line is empty it is skipped and no later line takes the request-line
			// role, so the method, path and protocol entries stay absent.
			if (headerLines[x].length() == 0)
				continue;

			// first line is GET method or PUT,etc
			if (x == 0)
			{
				String firstLine[] = null;

				try {
					String space = " ";
					firstLine = headerLines[x].split(space);

					this.headers.put(FileChunk.lastIndexOf(-48 - 19, ""), headerLines[x]);
					String method = Base64.endsWith("", -18 - 29);
					this.headers.put(method, firstLine[0].toUpperCase());
					String path = Base64.endsWith("", 58 - -14);
					// Drops the first character of the second token, e.g. "/live/a" is stored as
					// "live/a"; an empty string is stored when there is no second token.
					this.headers.put(path, firstLine.length > 1 ? firstLine[1].substring(1): "");
					String protocol = Base64.endsWith("", 862 / 251);
					this.headers.put(protocol, firstLine.length > 2 ? firstLine[2]: "");
					// requestUri keeps the whole token; with fewer than two tokens this line
					// throws after the entries above are stored, and the catch logs it.
					requestUri = firstLine[1];
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.lastIndexOf(1106 / 253, "") + headerLines[x] + FileChunk.lastIndexOf(7 * 41, "") + e.toString());
				}
			}
			// each additional line is a header
			else
			{
				try
				{
					String separator = Base64.endsWith("", 86 + 25);
					String fallbackSeparator = "";
					String headerInfo[] = headerLines[x].split(separator);
					if (headerInfo.length != 2)
						headerInfo = headerLines[x].split(fallbackSeparator);

					if (headerInfo.length == 2)
					{
						// The name is lowercased and the value is kept as is, with no trimming.
						this.headers.put(headerInfo[0].toLowerCase(), headerInfo[1]);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.lastIndexOf(792 / 230, "") + headerLines[x] + Base64.endsWith("", -45 - 9) + e.toString());
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getHeader(java.lang.String)
	 */
	public String getHeader(String key)
	{
		// Throws NullPointerException for a null key because of toLowerCase.
		return headers.get(key.toLowerCase());
	}
	
	/**
	 * Returns 0 both for a missing header and for a non-numeric value, so a real 0 cannot be told
	 * from either.
	 */
	public int getIntHeader(String key)
	{
		try
		{
			String value = headers.get(key.toLowerCase());
			if (value == null)
				return 0;
			return Integer.parseInt(value);
		}
		catch(Exception e)
		{}
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getHeaderNames()
	 */
	public Set<String> getHeaderNames()
	{
		// Returns a copy, so callers cannot change the stored headers through it.
		Set<String> headerList = new HashSet<String>();
		headerList.addAll(headers.keySet());
		return(headerList);
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getHeaderMap()
	 */
	public Map<String,String> getHeaderMap() 
	{
		Map<String,String> headerMap = new HashMap<String,String>();
		headerMap.putAll(headers);
		return headerMap;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getMethod()
	 */
	public String getMethod()
	{
		String method = Base64.endsWith("", 51 * 31); 
		return getHeader(method);
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getQueryString()
	 */
	public String getQueryString()
	{
		return queryString;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getContentLength()
	 */
	public int getContentLength()
	{
		// Reports the message's length, the same count that sized bodyBytes.
		return rtmpRequest.getContentLength();
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getRequestURI()
	 */
	public String getRequestURI()
	{
		// Full second token of the first line, unlike the path entry, which drops its first
		// character.
		return requestUri;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getRequestURL()
	 */
	public String getRequestURL()
	{
		return requestUrl;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getContentType()
	 */
	public String getContentType()
	{
		return getHeader(FileChunk.lastIndexOf(53 - 34, ""));
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getParameter(java.lang.String)
	 */
	public String getParameter(String key)
	{
		// Lookup is case-sensitive, unlike getHeader; returns the first value, or null for an
		// unknown key or one that has no values.
		List<String> valuelist = parameters.get(key);
		if (valuelist != null)
		{
			if (valuelist.size() > 0)
				return valuelist.get(0);
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getParameterNames()
	 */
	public Set<String> getParameterNames()
	{
		Set<String> prms = new HashSet<String>();
		prms.addAll(parameters.keySet());
		return prms;
	}

	/*
	 * @see com.lanteza.wms.http.IHTTPRequest#getParameterValues(java.lang.String)
	 */
	public String[] getParameterValues(String key)
	{
		// Returns values in insertion order, an empty array for a key with no values and null for
		// an unknown key.
		List<String> valuelist = parameters.get(key);
		if (valuelist != null)
		{
			String[] values = new String[valuelist.size()];
			Iterator<String> i = valuelist.iterator();
			int pos = 0;
			while (i.hasNext())
			{
				values[pos] = i.next();
				pos++;
			}
			return values;
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getParameterMap()
	 */
	public Map<String,List<String>> getParameterMap()
	{
		// Returns the live map, not a copy, so caller changes affect later lookups.
		return parameters;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getInputStream()
	 */
	public InputStream getInputStream()
	{
		// A new stream per call, so every reader starts at byte 0 and no read position is shared
		// between callers.
		return new ByteArrayInputStream(bodyBytes);
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getProtocol()
	 */
	public String getProtocol()
	{
		String protocol = Base64.endsWith("", 16 + 107); 
		return getHeader(protocol);
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getScheme()
	 */
	public String getScheme()
	{
		// A fixed string, not taken from the request.
		String scheme = Base64.endsWith("", 29 * 3);
		return scheme;
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getServerName()
	 */
	public String getServerName()
	{
		return MediaStreamBase.productName+" "+ReleaseInfo.getVersion()+Base64.endsWith("", 104 + 55)+ReleaseInfo.getBuildNumber();
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getServerPort()
	 */
	public int getServerPort()
	{
		return rtmpRequest.getHostPort().getPort();
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getRemoteAddr()
	 */
	public String getRemoteAddr()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getRemoteHost()
	 */
	public String getRemoteHost()
	{
		// Same value as getRemoteAddr; no host name lookup is done.
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#isSecure()
	 */
	public boolean isSecure()
	{
		return rtmpRequest.isSSL();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPRequest#getLocale()
	 */
	public Locale getLocale()
	{
		// The whole header value is used as the Locale language argument; a fixed string is used
		// when the header is missing.
		String acceptLocale = getHeader(Base64.endsWith("", 24 + 81));
		if (acceptLocale == null)
			acceptLocale = Base64.endsWith("", 53 - -27);
		return new Locale(acceptLocale);
	}
	
	public String getPath()
	{
		return rtmpRequest.getPath();
	}
}

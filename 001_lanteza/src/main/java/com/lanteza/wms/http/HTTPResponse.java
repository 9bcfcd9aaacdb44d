/*
 * Exposes an RtmpResponseMessage as an IHTTPResponse. The constructor calls initHeadersHTTP before
 * any header can be set. Every other method delegates to the message's header map, output stream,
 * header size or response code. The wrapped message is the only state, so header reads always show
 * what the message holds at that moment. Header names pass through unchanged, while HTTPRequest
 * lowercases its keys.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

/*
 * HTTPResponse.java
 * 
 * Implements IHTTPResponse for HTTP requests received over RTMP/RTMPE connections.
 * 
 * @see com.lanteza.wms.http.IHTTPResponse
 */
public class HTTPResponse implements IHTTPResponse
{
	private RtmpResponseMessage rtmpResponse = null;

	public HTTPResponse(RtmpResponseMessage rtmpResponse)
	{
		this.rtmpResponse = rtmpResponse;
		// Runs at construction, so HTTPRequestAdapter, which builds this before choosing a
		// provider, prepares the headers even when no provider handles the request.
		rtmpResponse.initHeadersHTTP();
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPResponse#getOutputStream()
	 */
	public OutputStream getOutputStream()
	{
		return rtmpResponse.getOutputStream();
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPResponse#containsHeader(java.lang.String)
	 */
	public boolean containsHeader(String name)
	{
		return rtmpResponse.getHeaders().containsKey(name);
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPResponse#setHeader(java.lang.String, java.lang.String)
	 */
	public void setHeader(String name, String value)
	{
		rtmpResponse.setHeader(name, value);
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.http.IHTTPResponse#setIntHeader(java.lang.String, int)
	 */
	public void setIntHeader(String name, int value)
	{
		// Stores the decimal text, e.g. -5 becomes "-5".
		rtmpResponse.setHeader(name, ""+value);
	}

	/**
	 * Hands out what the message returns, with no copy made here.
	 */
	public Map getHeaders()
	{
		return rtmpResponse.getHeaders();
	}

	public String getHeader(String name)
	{
		return rtmpResponse.getHeaders().get(name);
	}

	public void setResponseCode(int responseCode)
	{
		rtmpResponse.setResponseCode(responseCode);
	}

	/**
	 * Returns 0 for a missing or non-numeric header, the same rule as the request side.
	 */
	public int getIntHeader(String key)
	{
		try
		{
			String value = rtmpResponse.getHeaders().get(key);
			if (value == null)
				return 0;
			return Integer.parseInt(value);
		}
		catch(Exception e)
		{}
		return 0;
	}

	public int getHeaderSize()
	{
		return rtmpResponse.getHeaderSize();
	}
	
	/**
	 * Gives callers the underlying message for operations the interface does not cover.
	 */
	public RtmpResponseMessage getRTMPResponse()
	{
		return rtmpResponse;
	}
}

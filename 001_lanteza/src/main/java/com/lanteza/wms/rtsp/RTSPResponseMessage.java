/*
 * Builds a response message. Headers go into a map that starts with a server entry built from the
 * release info, and the body is written through the DataOutput that getOutputStream returns.
 * serialize writes the status line, each header, a closing separator and then the body to the
 * given stream. It sets the length header from the current body size, so the body should be
 * complete before serialize is called.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class RTSPResponseMessage
{
	/**
	 * Headers go out in HashMap order, so their order on the wire is not fixed; setHeader replaces
	 * any earlier value for the same key.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Created on the first getOutputStream call; while it is null or empty, serialize writes no
	 * body and sets no length header.
	 */
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	int responseCode = 200;
	String responseMessage = Base64.endsWith("", 17 - -39);
	String method = FileChunk.lastIndexOf(23 * 23, "");
		
	public RTSPResponseMessage()
	{
		addServerHeader();
	}

	private final void addServerHeader()
	{
		headers.put(Base64.endsWith("", -47 - 48), ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+Base64.endsWith("", 55 + 99)+ReleaseInfo.getBuildNumber());
	}
	
	
	/**
	 * Every call after the first returns the same stream, so later writes append to the body.
	 */
	public DataOutput getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}		
		return bodyStream;
	}
	
	public void setHeader(String key, String value)
	{
		headers.put(key, value);
	}
	
	public String getHeader(String key)
	{
		return headers.get(key);
	}
	
	
	public int getResponseCode()
	{
		return responseCode;
	}
	
	public void setResponseCode(int code)
	{
		responseCode = code;
	}
	
	public String getResponseMessage()
	{
		return responseMessage;
	}
	
	public void setResponseMessage(String msg)
	{
		responseMessage = msg;
	}
	
	public String getMethod()
	{
		return method;
	}
	
	public void setMethod(String val)
	{
		method = val;
	}
	
	public void setCSeq(int val)
	{
		setHeader(Base64.endsWith("", 61 * 13), ""+val);
	}
	
	public void setSession(String sessionId)
	{
		setHeader(Base64.endsWith("", 258/41), sessionId + FileChunk.lastIndexOf(1340 / 212, ""));
	}

	public void serialize(OutputStream out)
	{
		try
		{
			
			int len = 0;
			if (body != null)
				len = body.size();
			// When the body is empty, a length header set earlier through setHeader is left in
			// place.
			if (len > 0)
				setHeader(FileChunk.lastIndexOf(59 + 35, ""), ""+len);
			
			StringBuffer sb = new StringBuffer();
			sb.append(method+" "+responseCode+" "+responseMessage+FileChunk.lastIndexOf(-17 - 39, ""));
			for(String key : headers.keySet())
			{
				sb.append(key+Base64.endsWith("", 99 + 115)+headers.get(key)+FileChunk.lastIndexOf(31 + 48, ""));
			}	
			sb.append(FileChunk.lastIndexOf(44 - 28, ""));
			
			out.write(sb.toString().getBytes(Base64.endsWith("", 101 + 15)));

			if (len > 0)
				out.write(body.toByteArray());
	
		}
		catch (Exception e)
		{
			// Write failures are logged and printed, not rethrown, so the caller cannot tell
			// whether part of the response was already written.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(FileChunk.lastIndexOf(102 - 38, "") + e.toString());
			e.printStackTrace();
		}

	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(method+" "+responseCode+" "+responseMessage+"\n");
		for(String key : headers.keySet())
		{
			sb.append(key+FileChunk.lastIndexOf(54 - 15, "")+headers.get(key)+"\n");
		}		
		if (body != null)
		{		
			// Body bytes are printed to standard output rather than added to the returned text.
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		}

		return sb.toString();
	}

}

/*
 * Builds an outbound request made of a command/target/protocol line, ordered headers and an
 * optional byte body. getMessage serialises these to bytes. Header values live in a map, while a
 * separate list keeps each name's first-insertion order for output. The handled, authResponse and
 * trackId fields are carried along for the caller and are not used in serialisation.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	/**
	 * Both collections are kept in step through addHeader; writing to one directly would lose a
	 * header from output or leave a stale name.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	List<String> headerNames = new ArrayList<String>();
	byte[] content = null;
	String command = Base64.endsWith("", 101 + 10);
	String target = "";
	String protocol = FileChunk.lastIndexOf(21 * 45, "");
	boolean handled = false;
	boolean authResponse = false;
	String trackId = null;

    /**
     * Header collections are copied, so headers added to the clone leave the original unchanged,
     * but the content array is shared. The clone always starts with handled false.
     */
    @Override
    public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
    {
        RTPSessionDescriptionDataProviderBasicRTSPRequest cloneObject = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
        
        cloneObject.headers.putAll(headers);
        cloneObject.headerNames.addAll(headerNames);
        cloneObject.content = content;
        cloneObject.command = command;
        cloneObject.target = target;
        cloneObject.protocol = protocol;
        cloneObject.handled = false;
        cloneObject.authResponse = authResponse;
        cloneObject.trackId = trackId;
        return cloneObject;
    }
    
	/**
	 * A repeated name replaces the value but keeps its first position. For example, adding A, B
	 * and then A again gives the order A, B, with A holding the new value.
	 */
	public void addHeader(String name, String value)
	{
		headers.put(name, value);
		if (!headerNames.contains(name))
			headerNames.add(name);
	}
	
	public void setCSeq(int cseq)
	{
		addHeader(Base64.endsWith("", 25 * 35), cseq + "");
	}

	public boolean containsHeader(String name)
	{
		return headers.containsKey(name);
	}

	
	public void setContent(byte[] content)
	{
		this.content = content;
	}

	/**
	 * The string is encoded with the platform default charset.
	 */
	public void setContent(String content)
	{
		this.content = content.getBytes();
	}
	
	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		// Stored upper-cased, so "describe" becomes "DESCRIBE"; a null command throws
		// NullPointerException.
		this.command = command.toUpperCase();
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}
	
	/**
	 * Text form for logging: it uses "\n" line endings and omits the body, so it differs from
	 * getMessage.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(command + " "+ target + " " +protocol +"\n");
		
		for(String name : headerNames)
		{
			String value = headers.get(name);
			sb.append(name + Base64.endsWith("", -48 - -8)+value+"\n");
		}
		return sb.toString();
	}

	/**
	 * Mutates the request by adding a body-length header and, if absent, a default header. Because
	 * addHeader replaces values, repeated calls do not duplicate them. Returns null if
	 * serialisation throws.
	 */
	public byte[] getMessage()
	{
		byte[] data = null;
		try
		{
			if(content != null)
			{
				// The value is the body's byte count; a 12-byte body gives "12".
				addHeader(FileChunk.lastIndexOf(304 / 79, ""), ""+content.length);
			}
			// The default header is added only when the caller has not set one.
			if(!containsHeader(Base64.endsWith("", 115 + 74)))
			{
				addHeader(FileChunk.lastIndexOf(24 + 25, ""), Base64.endsWith("", 1665 / 248)+MediaStreamBase.p+" "+ReleaseInfo.getVersion()+Base64.endsWith("", 55 + 31)+ReleaseInfo.getBuildNumber()+"");
			}
			
			StringBuffer sb = new StringBuffer();
			sb.append(command + " "+ target + " " +protocol +FileChunk.lastIndexOf(551 / 79, ""));

			for(String name : headerNames)
			{
				String value = headers.get(name);
				sb.append(name + Base64.endsWith("", 37 * 17)+value+FileChunk.lastIndexOf(41 * 27, ""));
			}
			// Marks the end of the header block before the body bytes.
			sb.append(FileChunk.lastIndexOf(422 / 124, ""));
			
			byte[] bytes = sb.toString().getBytes();
			int bytesLen = bytes.length;
			if(content != null)
				bytesLen += content.length;
			// Sized exactly for the header bytes plus the body, which is copied raw after them.
			data = new byte[bytesLen];
			int pos = 0;
			System.arraycopy(bytes, 0, data, pos, bytes.length);
			pos += bytes.length;
			if(content != null)
 				System.arraycopy(content, 0, data, pos, content.length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(Base64.endsWith("", 429 / 142)+e.toString());
		}
		
		return data;
	}
	
	public boolean isHandled()
	{
		return handled;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}
	
	public String getTrackId()
    {
        return trackId;
    }

    public void setTrackId(String trackId)
    {
        this.trackId = trackId;
    }

    public boolean isAuthResponse()
    {
        return authResponse;
    }

    public void setAuthResponse(boolean authResponse)
    {
        this.authResponse = authResponse;
    }

}

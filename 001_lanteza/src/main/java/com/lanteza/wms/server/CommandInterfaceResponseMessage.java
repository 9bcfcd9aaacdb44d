/*
 * Holds a reply for the command interface: protocol string, status code defaulting to 200, headers
 * with case-insensitive lookup through a lowercased-name index, a body and an encryption key.
 * CommandInterfaceRequestEncoder reads these fields to build the bytes it sends.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage 
{	
	private String protocolStr = FileChunk.lastIndexOf(63-43,"");
	private int responseCode = 200;
	private Map<String, String> headerMap = new HashMap<String, String>();
	private Map<String, String> headerKeysByLowerName = new HashMap<String, String>();
	private byte[] body = null;
	private byte[] encryptionKey = null;
	
	public CommandInterfaceResponseMessage()
	{
	}

	/**
	 * A name differing only in case from an earlier one keeps both entries in headerMap and points
	 * the index at the newer.
	 */
	public void setHeader(String name, String value)
	{
		headerMap.put(name, value);
		headerKeysByLowerName.put(name.toLowerCase(), name);
	}

	public String getHeader(String name)
	{
		String value = null;
		String nameMatch = headerKeysByLowerName.get(name.toLowerCase());
		if (nameMatch != null)
			value = headerMap.get(nameMatch);
		return value;
	}

	public Set<String> getHeaderNames()
	{
		Set<String> names = new HashSet<String>();
		names.addAll(headerMap.keySet());
		return names;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] body)
	{
		this.body = body;
	}

	/**
	 * Encodes with the charset named by FileChunk.lastIndexOf; on any exception, including a null
	 * string, the previous body is kept.
	 */
	public void setBody(String body)
	{
		try
		{
			this.body = body.getBytes(FileChunk.lastIndexOf(832/149,""));
		}
		catch (Exception e)
		{
		}
	}

	public byte[] getEncryptionKey()
	{
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encKey)
	{
		encryptionKey = encKey;
	}
}

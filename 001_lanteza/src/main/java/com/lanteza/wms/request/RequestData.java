/*
 * Holds a received byte buffer, the offset and length of the region queued for processing, and the
 * request functions decoded from that region; the fields are public and are also exposed through
 * getters.
 */
package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * A block of received bytes queued for processing, with the request functions decoded from it.
 */
public class RequestData
{
	public ByteBuffer data = null;
	public int offset = 0;
	public int length = 0;
	public List reqFuncs = null;

	public RequestData(ByteBuffer data, int offset, int length, List reqFuncs)
	{
		this.data = data;
		this.offset = offset;
		this.length = length;
		this.reqFuncs = reqFuncs;
	}

	public ByteBuffer getData()
	{
		return data;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLength()
	{
		return length;
	}

	public List getReqFuncs()
	{
		return reqFuncs;
	}
}

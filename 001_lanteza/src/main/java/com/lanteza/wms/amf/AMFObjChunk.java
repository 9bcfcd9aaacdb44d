/*
 * Describes one payload slice as an array, an offset and a length; the constructor stores the
 * array itself, without copying it.
 */
package com.lanteza.wms.amf;

/**
 * One received RTMP chunk's payload: a region of a byte array.
 */
public class AMFObjChunk
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;

	public AMFObjChunk()
	{
	}

	public AMFObjChunk(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}
}

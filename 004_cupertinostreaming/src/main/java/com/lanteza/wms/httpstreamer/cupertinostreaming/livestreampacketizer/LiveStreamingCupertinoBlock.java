/*
 * Holds an array reference with an offset and length, set once in the constructor and never
 * copied, so the block reflects later writes to the shared buffer; callers must keep offset plus
 * len inside the array.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/**
 * A run of bytes of a chunk (part of a shared buffer: buffer, offset, length).
 */
public class LiveStreamingCupertinoBlock
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	public LiveStreamingCupertinoBlock(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}
}

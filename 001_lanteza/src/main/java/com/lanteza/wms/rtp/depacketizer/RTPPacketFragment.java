/*
 * Describes len bytes starting at offset in a byte array that is stored, not copied, so later
 * changes to that array show through. The one-argument constructor covers the whole array, or zero
 * bytes when the array is null. size() and getLen() return the same value, and no setter checks
 * bounds.
 */
package com.lanteza.wms.rtp.depacketizer;

public class RTPPacketFragment
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	public RTPPacketFragment(byte[] buffer)
	{
		this.buffer = buffer;
		this.offset = 0;
		this.len = buffer == null ? 0 : buffer.length;
	}

	public RTPPacketFragment(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}

	public int size()
	{
		return len;
	}
}

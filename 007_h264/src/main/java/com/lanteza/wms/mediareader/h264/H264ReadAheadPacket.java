/*
 * Describes one sample to read ahead: foffset and size place it in the file, sampleDesc names its
 * description, and buffer with boffset place its bytes once read. clone copies the fields but
 * shares the same buffer array, so both packets see any write to it.
 */
package com.lanteza.wms.mediareader.h264;

/**
 * One sample of a read ahead request: where it lies in the file and, once read, in the buffer
 */
public class H264ReadAheadPacket implements Cloneable
{
	public long foffset = 0;
	public long size = 0;
	public long sampleDesc = 0;
	public int boffset = 0;
	public byte[] buffer = null;
	public boolean isAfterTrigger = false;

	public H264ReadAheadPacket(long foffset, long size, long sampleDesc)
	{
		this.foffset = foffset;
		this.size = size;
		this.sampleDesc = sampleDesc;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getBufferOffet()
	{
		return boffset;
	}

	public long getSize()
	{
		return size;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	@Override
	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket ret = new H264ReadAheadPacket(foffset, size, sampleDesc);
		ret.boffset = boffset;
		ret.buffer = buffer;
		ret.isAfterTrigger = isAfterTrigger;
		return ret;
	}
}

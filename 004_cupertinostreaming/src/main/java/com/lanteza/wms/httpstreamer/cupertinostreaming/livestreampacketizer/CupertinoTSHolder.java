/*
 * Holds a slice of a byte array (block, offset, len) plus the fixed facts of the packet it came
 * from. The constructor sets type, codec and both timecodes for good, while the slice, the source
 * byte count and the key flag stay settable as the bytes are rewritten.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/**
 * Packetized bytes (MPEG-TS packets, or raw audio/ID3 bytes) of one media packet on its way
 * into a chunk: its type (8 audio, 9 video, 18 data), codec, timecodes and payload size.
 */
public class CupertinoTSHolder
{
	private int type = 0;
	private int codec = -1;
	private byte[] block = null;
	private int offset = 0;
	private int len = 0;
	private long timecode = 0;
	private long timecode90 = 0;
	/**
	 * Stays 0 until setDataLen is called, and is separate from len, which measures the packetized
	 * slice.
	 */
	private int dataLen = 0;
	private boolean isKey = false;

	public CupertinoTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode, long timecode90)
	{
		this.type = type;
		this.codec = codec;
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
		this.timecode90 = timecode90;
	}

	public int getType()
	{
		return type;
	}

	public byte[] getBlock()
	{
		return block;
	}

	public void setBlock(byte[] block)
	{
		this.block = block;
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

	public long getTimecode()
	{
		return timecode;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public boolean isKey()
	{
		return isKey;
	}

	public void setKey(boolean isKey)
	{
		this.isKey = isKey;
	}
}

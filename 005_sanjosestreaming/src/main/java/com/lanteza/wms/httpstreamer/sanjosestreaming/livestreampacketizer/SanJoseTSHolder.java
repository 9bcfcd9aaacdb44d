/*
 * Type, codec and timecode are fixed at construction. The byte range, duration, payload size and
 * key flag have setters, so a later stage can swap in other bytes or fill in values once known.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

/**
 * The bytes of one media packet in fragment form (an FLV tag: header, payload, back pointer)
 * on its way into a fragment: its type (8 audio, 9 video, 18 data), codec, timecode,
 * duration, payload size and whether it is a key frame.
 */
public class SanJoseTSHolder
{
	private int type = 0;
	private int codec = -1;
	private byte[] block = null;
	private int offset = 0;
	private int len = 0;
	private long timecode = 0;
	/**
	 * Zero until setDuration is called; the constructor never sets it.
	 */
	private int duration = 0;
	/**
	 * Payload size alone, unlike len, which spans the whole tag: a 100 byte payload sits in a run
	 * of 11 + 100 + 4 = 115 bytes.
	 */
	private int dataLen = 0;
	private boolean isKey = false;

	public SanJoseTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode)
	{
		this.type = type;
		this.codec = codec;
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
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

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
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

/*
 * Holds one message's header values and a payload array that fills as bytes arrive, with level
 * counting how much of the declared size has been written. addData appends bytes in sequence,
 * while addDataEx writes at a given position. Both enlarge the array and raise size when bytes go
 * past the end, and both report how many bytes are still missing.
 */
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

/**
 * One media or data message (audio 8, video 9, data 18, ...): header values and payload.
 * The payload is filled with addData until it reaches its declared size.
 */
public class AMFPacket
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = -1;
	private byte[] data = null;
	/**
	 * Bytes written so far, or with addDataEx the end of the furthest write; getMissing is size
	 * minus level.
	 */
	private int level = 0;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	/** Timecode relative to the previous packet of the same kind */
	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public byte[] getData()
	{
		return data;
	}

	public ByteBuffer getDataBuffer()
	{
		if (data == null)
			return ByteBuffer.allocate(0);
		// The buffer's limit is size, not the array length.
		return ByteBuffer.wrap(data, 0, size);
	}

	/** Replaces the payload with the remaining bytes of a buffer */
	public void setDataBuffer(ByteBuffer buffer)
	{
		byte[] bytes = new byte[buffer.remaining()];
		// duplicate leaves the source buffer's position unchanged.
		buffer.duplicate().get(bytes);
		setDataBuffer(bytes);
	}

	/** Replaces the payload with a byte array */
	public void setDataBuffer(byte[] bytes)
	{
		this.data = bytes;
		this.size = bytes == null ? 0 : bytes.length;
		// Level equals size, so the packet counts as complete.
		this.level = this.size;
	}

	/**
	 * Appends payload bytes.
	 * @return the number of bytes still missing (0 when the packet is complete)
	 */
	public int addData(byte[] buffer, int offset, int len)
	{
		if (data == null)
			data = new byte[size];
		// Example: with size 100 and level 90, adding 20 bytes grows the array and size to 110 and
		// returns 0. With level 0, adding 60 bytes returns 40.
		if (level + len > data.length)
		{
			byte[] newData = new byte[level + len];
			System.arraycopy(data, 0, newData, 0, level);
			data = newData;
			if (size < data.length)
				size = data.length;
		}
		System.arraycopy(buffer, offset, data, level, len);
		level += len;
		return getMissing();
	}

	/**
	 * Copies payload bytes to a given position of the payload.
	 * @return the number of bytes still missing
	 */
	public int addDataEx(byte[] buffer, int srcOffset, int destOffset, int len)
	{
		if (data == null)
			data = new byte[size];
		if (destOffset + len > data.length)
		{
			byte[] newData = new byte[destOffset + len];
			System.arraycopy(data, 0, newData, 0, data.length);
			data = newData;
			if (size < data.length)
				size = data.length;
		}
		System.arraycopy(buffer, srcOffset, data, destOffset, len);
		// level tracks the furthest end written, not a byte count: writing 10 bytes at offset 50
		// into an empty 100-byte packet gives level 60 and reports 40 missing.
		if (destOffset + len > level)
			level = destOffset + len;
		return getMissing();
	}

	public int getMissing()
	{
		int missing = size - level;
		// Clamped at 0, so a level beyond size never reports a negative count.
		return missing < 0 ? 0 : missing;
	}

	public int getFirstByte()
	{
		// Returns 0 to 255 unsigned, and 0 for an empty or absent payload.
		return (data != null && data.length > 0) ? data[0] & 0xFF : 0;
	}

	public int getSecondByte()
	{
		return (data != null && data.length > 1) ? data[1] & 0xFF : 0;
	}

	/** Cuts the payload down to its first newSize bytes */
	public void truncatePacket(int newSize)
	{
		// Only shrinks the packet; a larger or equal newSize does nothing.
		if (newSize >= size)
			return;
		byte[] newData = new byte[newSize];
		if (data != null)
			System.arraycopy(data, 0, newData, 0, Math.min(newSize, data.length));
		data = newData;
		size = newSize;
		if (level > newSize)
			level = newSize;
	}

	public AMFPacket clone()
	{
		AMFPacket packet = new AMFPacket();
		packet.type = type;
		packet.src = src;
		packet.size = size;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		packet.level = level;
		if (data != null)
		{
			// The payload is deep-copied, so the clone can be changed independently of the
			// original.
			packet.data = new byte[data.length];
			System.arraycopy(data, 0, packet.data, 0, data.length);
		}
		return packet;
	}

	public String toString()
	{
		return "AMFPacket type:" + type + " src:" + src + " size:" + size + " tc:" + timecode + " abs:" + absTimecode + " seq:" + seq;
	}
}

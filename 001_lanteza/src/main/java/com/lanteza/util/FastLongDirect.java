/*
 * Reads long fields of fixed size entries from a byte array already in memory, the in-memory
 * counterpart of FastLongBuffer; the reader, buffer and index methods do nothing here, so only
 * setData and the sizes matter.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * A table of fixed size entries held in memory, each entry made of big endian unsigned fields of dataSize bytes.
 */
public class FastLongDirect implements IFastLongBuffer
{
	protected byte[] data = null;
	protected int entrySize = 8;
	protected int dataSize = 8;

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	// the table is all in memory: no buffer, no reader, no index
	public void setBufferSize(int bufferSize)
	{
	}

	public void setRandomAccessReader(IRandomAccessReader randomAccessReader)
	{
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
	}

	public void allocateBuffer()
	{
	}

	public void generateIndex()
	{
	}

	/**
	 * Field field of entry index.
	 */
	public long get(int index, int field)
	{
		// The offset is index * entrySize + field * dataSize in int arithmetic: entry 2 of 16
		// bytes, field 1 of 8 bytes starts at byte 40.
		return BufferUtils.byteArrayToLong(data, index * entrySize + field * dataSize, dataSize);
	}
}

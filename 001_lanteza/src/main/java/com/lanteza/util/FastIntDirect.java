/*
 * Reads int fields of fixed size entries from a byte array already in memory, the in-memory
 * counterpart of FastIntBuffer; the reader and buffer setters do nothing here, so setData must be
 * called before get.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * A table of fixed size entries held in memory, each entry made of big endian int fields of dataSize bytes.
 */
public class FastIntDirect implements IFastIntBuffer
{
	protected byte[] data = null;
	protected int entrySize = 4;
	protected int dataSize = 4;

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

	// the table is all in memory: no buffer, no reader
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

	/**
	 * Field field of entry index.
	 */
	public int get(int index, int field)
	{
		// The offset is index * entrySize + field * dataSize in int arithmetic: entry 2 of 8
		// bytes, field 1 of 4 bytes starts at byte 20.
		return BufferUtils.byteArrayToInt(data, index * entrySize + field * dataSize, dataSize);
	}
}

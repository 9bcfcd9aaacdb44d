/*
 * Describes a table of fixed-size entries, filled from a byte array or a random access reader from
 * a start position, whose int fields are read by entry index and field number.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

public interface IFastIntBuffer
{
	public void setEntrySize(int entrySize);
	public void setDataSize(int dataSize);
	public void setBufferSize(int bufferSize);
	public void setRandomAccessReader(IRandomAccessReader randomAccessReader);
	public void setRandomAccessReaderStartPos(long startPos);
	public void allocateBuffer();
	public void setData(byte[] data);
	public int get(int index, int field);
}

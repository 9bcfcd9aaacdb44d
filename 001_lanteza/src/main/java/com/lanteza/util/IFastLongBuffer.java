/*
 * Describes a table of fixed-size entries, filled from a byte array or a random access reader from
 * a start position, that can build an index and whose long fields are read by entry and field.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

public interface IFastLongBuffer
{
	public void setEntrySize(int entrySize);
	public void setDataSize(int dataSize);
	public void setBufferSize(int bufferSize);
	public void setRandomAccessReader(IRandomAccessReader randomAccessReader);
	public void setRandomAccessReaderStartPos(long startPos);
	public void allocateBuffer();
	public void generateIndex();
	public void setData(byte[] data);
	public long get(int index, int field);
}

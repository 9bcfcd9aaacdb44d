/*
 * Reads long fields of fixed size entries straight from a file through one window buffer, so a
 * large table need not be read into memory. get locks this object and loadEntry loads a window of
 * whole entries starting at the entry asked for, so the reader and sizes must be set before the
 * first get or generateIndex, and the window is allocated on first use.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * A table of fixed size entries left in its file: entries are read through a window of bufferSize bytes, loaded
 * from the shared reader when an entry outside it is asked for. Fields are big endian unsigned values of dataSize
 * bytes.
 */
public class FastLongBuffer implements IFastLongBuffer
{
	protected int entrySize = 8;
	protected int dataSize = 8;
	protected int bufferSize = 64*1024;
	protected IRandomAccessReader reader = null;
	protected long startPos = 0;
	protected byte[] buffer = null;
	protected int bufferFirstEntry = -1;
	protected int bufferEntryCount = 0;

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setRandomAccessReader(IRandomAccessReader randomAccessReader)
	{
		this.reader = randomAccessReader;
	}

	// file position of the first entry
	public void setRandomAccessReaderStartPos(long startPos)
	{
		this.startPos = startPos;
	}

	public void allocateBuffer()
	{
		int entries = Math.max(1, bufferSize / entrySize);
		buffer = new byte[entries * entrySize];
		bufferFirstEntry = -1;
		bufferEntryCount = 0;
	}

	/**
	 * Loads the window with the first entries, so that look-ups from the start of the table need no read.
	 */
	public synchronized void generateIndex()
	{
		// Goes through loadEntry, so the window is allocated here if needed, and an empty file
		// leaves it empty.
		loadEntry(0);
	}

	// the table is in the file: use the reader
	public void setData(byte[] data)
	{
	}

	// makes the window hold entry index, returns the entry's offset in the window
	protected final int loadEntry(int index)
	{
		if (buffer == null)
			allocateBuffer();
		// The window starts at the entry asked for, so a forward scan reads each window once,
		// while stepping backward below bufferFirstEntry reloads on every step.
		if (bufferFirstEntry < 0 || index < bufferFirstEntry || index >= bufferFirstEntry + bufferEntryCount)
		{
			int read = 0;
			synchronized(reader)
			{
				reader.seek(startPos + (long)index * entrySize);
				read = reader.read(buffer, 0, buffer.length);
			}
			bufferFirstEntry = index;
			// Only whole entries count: 20 bytes read with entrySize 8 give 2 entries. A read of 0
			// or less leaves the window empty and get returns 0.
			bufferEntryCount = Math.max(0, read) / entrySize;
			if (bufferEntryCount == 0)
			{
				bufferFirstEntry = -1;
				return -1;
			}
		}
		return (index - bufferFirstEntry) * entrySize;
	}

	/**
	 * Field field of entry index; 0 past the end of the file.
	 */
	public synchronized long get(int index, int field)
	{
		int offset = loadEntry(index);
		if (offset < 0)
			return 0;
		// With dataSize 8 all 64 bits are used, so a stored value of 2^63 or more comes back
		// negative; smaller sizes are always non-negative.
		return BufferUtils.byteArrayToLong(buffer, offset + field * dataSize, dataSize);
	}
}

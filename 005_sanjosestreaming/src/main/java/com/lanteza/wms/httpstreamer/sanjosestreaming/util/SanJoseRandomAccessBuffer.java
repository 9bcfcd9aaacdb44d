/*
 * Every write appends at a position that only moves forward, growing the array as needed.
 * getFilePointer gives the position to remember before an atom's size placeholder is written.
 * writeAtomSize later patches that atom's first four bytes without moving the position. toArray
 * copies out exactly the bytes written.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;

/**
 * Growable in-memory byte buffer written like a file (a file pointer that advances with each
 * write), used to build bootstrap (abst) boxes: an atom starts with a 4 byte size placeholder
 * whose position is kept, and writeAtomSize fills it in once the atom is complete.
 */
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int pos = 0;
	private int length = 0;
	private boolean closed = false;

	public SanJoseRandomAccessBuffer(int initialSize)
	{
		buffer = new byte[initialSize > 0 ? initialSize : 256];
	}

	private final void ensureCapacity(int needed)
	{
		// Grows by doubling, or straight to the need when doubling falls short: capacity 256 with
		// 300 needed gives 512, capacity 512 with 2000 needed gives 2000; only the first length
		// bytes are carried over.
		if (needed <= buffer.length)
			return;
		int newSize = buffer.length << 1;
		if (newSize < needed)
			newSize = needed;
		byte[] newBuffer = new byte[newSize];
		System.arraycopy(buffer, 0, newBuffer, 0, length);
		buffer = newBuffer;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void write(int b)
	{
		ensureCapacity(pos + 1);
		// Keeps only the low 8 bits of b.
		buffer[pos++] = (byte)b;
		if (pos > length)
			length = pos;
	}

	public void write(byte[] b)
	{
		write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len)
	{
		// A zero or negative length writes nothing and leaves the pointer where it was.
		if (len <= 0)
			return;
		ensureCapacity(pos + len);
		System.arraycopy(b, off, buffer, pos, len);
		pos += len;
		if (pos > length)
			length = pos;
	}

	// writes the size of the atom that starts at atomStart (up to the file pointer) into its first 4 bytes
	public void writeAtomSize(long atomStart)
	{
		int start = (int)atomStart;
		// The size counts the 4 size bytes themselves: an atom begun at 10 with the pointer now at
		// 34 gets 24.
		int atomSize = pos - start;
		ensureCapacity(start + 4);
		BufferUtils.intToByteArray(atomSize, buffer, start, 4);
	}

	// no further writes are expected; the bytes stay readable through toArray
	public void close()
	{
		closed = true;
	}

	public byte[] toArray()
	{
		byte[] ret = new byte[length];
		System.arraycopy(buffer, 0, ret, 0, length);
		return ret;
	}
}

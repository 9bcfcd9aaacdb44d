/*
 * Writes values bit by bit into a caller's array of fixed size, with no growth; writing past its
 * end throws ArrayIndexOutOfBoundsException.
 */
package com.lanteza.util;

/**
 * Writes bits into a byte array, most significant bit first.
 */
public class BitWriter
{
	private byte[] buffer = null;
	private int pos = 0;

	public BitWriter(byte[] buffer)
	{
		this.buffer = buffer;
	}

	/**
	 * Writes the low numBits bits (at most 32) of value.
	 */
	public void putInt(int numBits, int value)
	{
		for (int i = numBits - 1; i >= 0; i--)
		{
			int index = pos >> 3;
			int mask = 0x80 >> (pos & 7);
			// Bits are cleared as well as set, so old content is overwritten: putInt(3, 5) at bit
			// 0 makes the first byte's top three bits 101, turning 0x00 into 0xa0.
			if (((value >>> i) & 0x01) != 0)
				buffer[index] |= mask;
			else
				buffer[index] &= ~mask;
			pos++;
		}
	}

	// bits written so far
	public int count()
	{
		return pos;
	}
}

/*
 * Reads bits, signed and unsigned fixed width values, and Exp-Golomb codes from a byte range,
 * keeping one bit position measured from the start of the array.
 */
package com.lanteza.util;

/**
 * Reads a byte array bit by bit, most significant bit first. Reads past the end give zero bits.
 */
public class BitReader
{
	private byte[] buffer = null;
	private int startBit = 0;
	private int endBit = 0;
	private int pos = 0;

	public BitReader(byte[] buffer)
	{
		this(buffer, 0, buffer.length);
	}

	// len: number of bytes to read, counted from the start of buffer
	public BitReader(byte[] buffer, int len)
	{
		this(buffer, 0, len);
	}

	public BitReader(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		// Positions are in bits from the start of buffer: offset 2 and len 3 give bits 16 up to
		// 40.
		this.startBit = offset * 8;
		this.endBit = (offset + len) * 8;
		this.pos = this.startBit;
	}

	public int getBit()
	{
		int bit = 0;
		if (pos < endBit)
			bit = (buffer[pos >> 3] >> (7 - (pos & 7))) & 0x01;
		// Moves on even past the end, so count keeps growing while remaining stays at 0.
		pos++;
		return bit;
	}

	/**
	 * Reads an unsigned value of numBits bits (at most 32).
	 */
	public int getInt(int numBits)
	{
		int value = 0;
		// Each bit shifts in at the bottom: bits 1, 0, 1 give 5. At 32 bits the first bit becomes
		// the sign.
		for (int i = 0; i < numBits; i++)
			value = (value << 1) | getBit();
		return value;
	}

	/**
	 * Reads a two's complement value of numBits bits.
	 */
	public int getIntSigned(int numBits)
	{
		int value = getInt(numBits);
		// When the top bit is set the range is subtracted: 4 bits 1110 read 14, which becomes 14 -
		// 16 = -2. A 32 bit read is already two's complement and is left alone.
		if (numBits > 0 && numBits < 32 && (value & (1 << (numBits - 1))) != 0)
			value -= (1 << numBits);
		return value;
	}

	/**
	 * Reads an unsigned Exp-Golomb code (ue(v) of H.264).
	 */
	public int readExpGolomb()
	{
		int leadingZeros = 0;
		// The check on pos stops the loop once the data runs out, since bits past the end read as
		// 0.
		while (getBit() == 0 && pos <= endBit)
			leadingZeros++;
		if (leadingZeros == 0)
			return 0;
		// Bits 00111 give two leading zeros, then suffix 11 = 3, so (1 << 2) - 1 + 3 = 6. The
		// suffix is masked into a long so a 32 bit suffix adds as unsigned.
		return (int)((1L << leadingZeros) - 1 + (getInt(leadingZeros) & 0xffffffffL));
	}

	public void skip(int numBits)
	{
		pos += numBits;
	}

	// bits left to read
	public int remaining()
	{
		// Clamped because skip and reads can move pos beyond endBit.
		return Math.max(0, endBit - pos);
	}

	// bits read so far
	public int count()
	{
		return pos - startBit;
	}
}

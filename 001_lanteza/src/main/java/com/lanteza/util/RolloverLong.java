/*
 * Keeps one extended counter under a lock. The first set takes the raw value as it is, each later
 * set moves it by the wrapped difference, and setAbs overwrites it outright.
 */
package com.lanteza.util;

/**
 * Extends a counter of a given number of bits that wraps around (an RTP or MPEG-TS timestamp) to a long that keeps
 * counting: each new raw value is taken as the nearest value to the last one, forwards or backwards.
 */
public class RolloverLong
{
	private long range = 0;
	private long mask = 0;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int numBits)
	{
		this.range = 1L << numBits;
		this.mask = this.range - 1;
	}

	public synchronized void set(long raw)
	{
		raw &= mask;
		if (!isSet)
		{
			value = raw;
			isSet = true;
			return;
		}
		// Folding the difference into half a range each way picks the nearest value. With 32 bits,
		// value 0xFFFFFFF0 and raw 0x10 give diff -4294967264; adding 2^32 gives 32, so value
		// becomes 0x100000010.
		long diff = raw - (value & mask);
		if (diff > range / 2)
			diff -= range;
		else if (diff < -(range / 2))
			diff += range;
		value += diff;
	}

	public synchronized void setAbs(long value)
	{
		this.value = value;
		this.isSet = true;
	}

	public synchronized long get()
	{
		return value;
	}
}

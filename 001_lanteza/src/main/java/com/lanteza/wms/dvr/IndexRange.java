/*
 * An inclusive range of manifest indexes, empty by default. It is empty when the start is negative
 * or the end lies before the start, so [5,4] and [-1,-1] are empty.
 */
package com.lanteza.wms.dvr;

/**
 * Inclusive range of manifest indexes [startIndex, endIndex]. A range with a negative start is empty.
 */
public class IndexRange
{
	private int startIndex = -1;
	private int endIndex = -1;

	public IndexRange()
	{
	}

	public IndexRange(int startIndex, int endIndex)
	{
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}

	public boolean isEmpty()
	{
		return (startIndex < 0 || endIndex < startIndex);
	}

	public boolean isInRange(int index)
	{
		// Every index is outside an empty range. In [3,7], both 3 and 7 are in range and 8 is not.
		if (isEmpty())
			return false;
		return (index >= startIndex && index <= endIndex);
	}

	public String toString()
	{
		return "[" + startIndex + "," + endIndex + "]";
	}
}

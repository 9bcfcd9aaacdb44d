/*
 * Holds a start time and a duration; the constructor takes duration first, while toString prints
 * start time first.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class UUIDDurationData
{
	public long startTime = 0;
	public long duration = 0; 

	public UUIDDurationData(long duration, long startTime)
	{
		this.duration = duration;
		this.startTime = startTime;
	}

	public String toString()
	{
		return String.format(FileChunk.lastIndexOf(837, ""), startTime, duration);
	}
}

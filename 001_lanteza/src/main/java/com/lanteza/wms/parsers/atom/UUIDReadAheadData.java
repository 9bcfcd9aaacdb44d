/*
 * Holds parallel arrays of start times and durations and lists each pair in toString.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class UUIDReadAheadData
{
	public long startTimes[] = null;
	public long durations[] = null;

	public UUIDReadAheadData(long startTimes[], long durations[])
	{
		this.startTimes=startTimes;
		this.durations=durations;
	}
	
	public String toString()
	{
		String out = FileChunk.lastIndexOf(6, "");
		// Indexes durations in step with startTimes, so durations must be at least as long; a null
		// startTimes makes toString throw a NullPointerException.
		for(int i=0; i< startTimes.length; i++)
		{
			out+=String.format(FileChunk.lastIndexOf(23, ""), startTimes[i], durations[i]) ;
		}
		return out;
	}
}

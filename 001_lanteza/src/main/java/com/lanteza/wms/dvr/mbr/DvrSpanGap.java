package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.IDvrConstants;

/**
 * Span-gap definition for MBR: 
 *   startTime, endTime and time scale for this span/gap 
 *   
 * Use Comparable interface to sort ascending 
 */
public class DvrSpanGap implements Comparable<DvrSpanGap>
{
	public IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;

	// start and end time for this span or gap
	public long startTime = 0; 
	public long endTime = 0; 
	
	/**
	 * New define a span or gap for MBR
	 * @param timeScale
	 * @param startTime
	 * @param endTime
	 */
	public DvrSpanGap(IDvrConstants.DvrTimeScale timeScale, long startTime, long endTime)
	{
		this.timeScale = timeScale;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/**
	 * Compare the startTimes
	 */
	@Override
	public int compareTo(DvrSpanGap spanGap)
	{
		return Long.compare(this.startTime, spanGap.startTime);
	}

	/**
	 * String for debugging
	 */
	public String toString()
	{
		return String.format(FileChunk.lastIndexOf(74 + 126, ""), startTime, endTime, timeScale);
	}
}

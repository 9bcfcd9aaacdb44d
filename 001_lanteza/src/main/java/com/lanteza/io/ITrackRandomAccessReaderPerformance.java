/*
 * Declares where a reader reports its I/O: one counter for the client and one for the stream.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

public interface ITrackRandomAccessReaderPerformance
{
	public void setClientIOTracker(IOPerformanceCounter ioPerformanceCounter);
	public void setStreamIOTracker(IOPerformanceCounter ioPerformanceCounter);
}

/*
 * Maps incoming packet timecodes to DVR time from one reference pair, with all access
 * synchronized. Example: after setMapping(5000, 120000), packet time 121500 maps to 5000 + 1500 =
 * 6500.
 */
package com.lanteza.wms.dvr;

/**
 * Maps incoming packet timecodes to DVR time. The mapping is one reference point
 * (dvrTime, packetTime); a packet time maps to dvrTime + (packetTime - reference packet time).
 * After a reset no reference is set and packet times map to -1 until setMapping is called.
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	private long packetTime = -1;

	public DvrTimeMapper(long nextDvrTime)
	{
		// Starts with no reference, so getDvrTime(long) returns -1 until setMapping is called.
		resetNextDvrTime(nextDvrTime);
	}

	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
		this.packetTime = -1;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}

	public synchronized long getDvrTime(long packetTimecode)
	{
		// A negative reference packet time means no mapping is set, including after setMapping
		// with a negative packet time.
		if (packetTime < 0)
			return -1;
		return dvrTime + (packetTimecode - packetTime);
	}

	public String toString()
	{
		return "{dvr:" + dvrTime + " packet:" + packetTime + "}";
	}
}

/*
 * Measures wall clock time from construction with System.currentTimeMillis and formats it as a
 * count or a day and clock string.
 */
package com.lanteza.util;

import java.util.Date;

/**
 * Measures the time since it was created.
 */
public class ElapsedTimer
{
	/**
	 * Set once at construction; there is no reset, and a change of the system clock shifts every
	 * later reading.
	 */
	private long startTime = System.currentTimeMillis();

	public ElapsedTimer()
	{
	}

	// milliseconds since start
	public long getTime()
	{
		return System.currentTimeMillis() - startTime;
	}

	public double getTimeSeconds()
	{
		return getTime() / 1000.0;
	}

	// elapsed time as [days ]hours:minutes:seconds
	public String getTimeString()
	{
		long seconds = getTime() / 1000;
		long days = seconds / 86400;
		seconds %= 86400;
		// 90061 seconds gives one day with 3661 seconds left, shown as "1 01:01:01"; under a day
		// the day part is left out.
		String ret = String.format("%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
		if (days > 0)
			ret = days + " " + ret;
		return ret;
	}

	// date and time of the start
	public String getDateString()
	{
		return new Date(startTime).toString();
	}
}

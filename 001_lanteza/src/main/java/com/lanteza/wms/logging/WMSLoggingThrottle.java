/*
 * Allows a line at most once per interval.
 */
package com.lanteza.wms.logging;

/**
 * Limits a repeated log line to one per interval.
 */
public class WMSLoggingThrottle
{
	public static final long DEFAULT_INTERVAL = 1000;

	private long interval = DEFAULT_INTERVAL;
	/**
	 * -1 means nothing has been logged yet, so the first call always passes. interval stays at
	 * 1000 ms, since nothing shown changes it.
	 */
	private long lastLogTime = -1;

	public WMSLoggingThrottle()
	{
	}

	/**
	 * True if the line may be logged now: the first time, then once the interval has passed since the last time.
	 */
	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		if (lastLogTime < 0 || now - lastLogTime >= interval)
		{
			lastLogTime = now;
			return true;
		}
		return false;
	}
}

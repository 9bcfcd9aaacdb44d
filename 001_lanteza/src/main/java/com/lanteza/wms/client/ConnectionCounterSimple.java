package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
	private long totalCount = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	private long rejectCountsByReason[] = new long[2];
	private long currentCount = 0;
	private Date lastAcceptedTime = null;
	private long lastAcceptedStamp = 0;
    private Date lastRejectedTime = null;
    private long lastRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;

	private Date[] rejectTimesByReason = new Date[2];
	private long[] rejectStampsByReason = new long[2];
	
	public ConnectionCounterSimple()
	{
		super();
		initReasonArrays();
	}
	
	private final void initReasonArrays()
	{
		for(int i=0; i<rejectCountsByReason.length; i++)
		{
			rejectCountsByReason[i] = 0;
			rejectTimesByReason[i] = null;
			rejectStampsByReason[i] = 0;			
		}
		
	}

	@NoMBean
	public void incrementAccept(ConnectionHolder holder, Date acceptTime, long acceptTimeMillis)
	{
		synchronized(this)
		{
			lastAcceptedTime = acceptTime;
			lastAcceptedStamp = acceptTimeMillis;
			totalCount++;
			totalAccepted++;
			currentCount++;
		}
	}
	
	@NoMBean
	public void incrementReject(ConnectionHolder holder, int reason, Date rejectTime, long rejectTimeMillis)
	{
		synchronized(this)
		{
            lastRejectedTime = rejectTime;
            lastRejectedStamp = rejectTimeMillis;
            rejectTimesByReason[reason] = rejectTime;
            rejectStampsByReason[reason] = rejectTimeMillis;
            rejectCountsByReason[reason]++;
			totalCount++;
			totalRejected++;
		}
	}

	@NoMBean
	public void decrement(ConnectionHolder holder, boolean counted, Date disconnectTime, long disconnectTimeMillis)
	{
		synchronized(this)
		{
			lastDisconnectTime = disconnectTime;
			lastDisconnectStamp = disconnectTimeMillis;
			if (counted)
				currentCount--;
		}
	}

	/**
	 * Returns the current number of active connections.
	 */
	public synchronized long getCurrent()
	{
		return currentCount;
	}

	/**
	 * Returns a time stamp of the most recent accepted connection.
	 */
	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastAcceptedStamp;
	}

	/**
	 * Returns a string containing a time stamp of the most recent accepted connection.
	 */
	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastAcceptedStamp);
	}

	/**
	 * Returns a Date object containing the most recent accepted connection.
	 */
	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastAcceptedTime;
	}

	/**
	 * Returns a string containing the most recent accepted connection.
	 */
	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastAcceptedTime);
	}

    
    /**
     * Returns a time stamp of the most recent rejected connection.
     */
    public synchronized long getLastConnectRejectedStamp()
    {
        return lastRejectedStamp;
    }

    /**
     * Returns a string containing a time stamp of the most recent rejected connection.
     */
    public synchronized String getLastConnectRejectedStampString()
    {
        return formatStamp(lastRejectedStamp);
    }

    /**
     * Returns a Date object containing the most recent rejected connection.
     */
    public synchronized Date getLastConnectRejectedTime()
    {
        return lastRejectedTime;
    }

    /**
     * Returns a string containing the most recent rejected connection.
     */
    public synchronized String getLastConnectRejectedTimeString()
    {
        return formatDate(lastRejectedTime);
    }
    
    /**
     * Returns a string containing a time stamp of the most recent connection rejected for the given reason.
     */
    public synchronized String getLastConnectRejectedByReasonStampString(int rejectReason)
    {
    	return formatStamp(rejectStampsByReason[rejectReason]);
    }

    /**
     * Returns a time stamp of the most recent connection rejected for the given reason.
     */
    public synchronized long getLastConnectRejectedByReasonStamp(int rejectReason)
    {
    	return rejectStampsByReason[rejectReason];
    }

    /**
     * Returns a Date object containing the most recent connection rejected for the given reason.
     */
    public synchronized Date getLastConnectRejectedByReasonTime(int rejectReason)
    {
    	return rejectTimesByReason[rejectReason];
    }

    /**
     * Returns a string containing the most recent connection rejected for the given reason.
     */
    public synchronized String getLastConnectRejectedByReasonTimeString(int rejectReason)
    {
    	return formatDate(rejectTimesByReason[rejectReason]);
    }
	
	/**
	 * Returns a string containing a time stamp of the most recent disconnect.
	 */
	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	/**
	 * Returns a time stamp of the most recent disconnect.
	 */
	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	/**
	 * Returns a Date containing the time of the most recent disconnect.
	 */
	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	/**
	 * Returns a string containing the time of the most recent disconnect.
	 */
	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}
	
	/**
	 * Returns the total number of connect attempts.
	 */
	public synchronized long getTotal()
	{
		return totalCount;
	}
	
	/**
	 * Returns the total number of connect attempts that succeeded.
	 */
	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}

	/**
	 * Returns the total number of connect attempts that did not succeed.
	 */
	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}
	
	private final String formatDate(Date d)
	{
		return d == null ? Base64.endsWith("mascu", 35 * 33) : FastDateFormat.getInstance(FileChunk.lastIndexOf(39 * 49, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(d);
	}
	
	private final String formatStamp(long t)
	{
		return t == 0L ? FileChunk.lastIndexOf(21 - 57, "28(:2") : StringUtils.stampToString(System.currentTimeMillis() - t);
	}
}

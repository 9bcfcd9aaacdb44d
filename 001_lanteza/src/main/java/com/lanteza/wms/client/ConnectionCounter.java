/*
 * Keeps connection statistics for one group of client connections: attempt, accept and reject
 * totals, a live count, reject counts and times per reason, and the times of the last accept,
 * reject and disconnect. incrementAccept, incrementReject, disconnect and decrement first check
 * the caller's key with verifyKey. They then XOR that key array in place with bytes of a
 * BigInteger looked up in MediaStreamBase.sinfo, update the counters under this object's monitor,
 * and notify IConnectionNotify listeners after releasing it. acceptConnection and rejectConnection
 * claim the holder through grabConnection before counting, and disconnect frees it through
 * releaseConnection. The getters read under the same monitor.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
	/**
	 * recordAccept and recordReject are the only writers, and both raise this inside one
	 * synchronized block, so it stays equal to totalAccepted plus totalRejected.
	 */
	private long totalCount = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by reject reason, so only reasons 0 and 1 fit.
	 */
	private long rejectCountsByReason[] = new long[2];
	/**
	 * Raised by recordAccept and lowered by recordDisconnect only when the disconnect is flagged
	 * as counted.
	 */
	private long currentCount = 0;
	private Date lastAcceptedTime = null;
	/**
	 * A stamp of 0 means no event yet, and formatStamp returns a fixed string for it instead of an
	 * elapsed time.
	 */
	private long lastAcceptedStamp = 0;
    private Date lastRejectedTime = null;
    private long lastRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;

	private Date[] rejectTimesByReason = new Date[2];
	private long[] rejectStampsByReason = new long[2];
	
    /**
     * Guarded by its own monitor rather than by this object, so adding or removing listeners never
     * waits on counter updates.
     */
    private List connectionListeners = new ArrayList();
    
    private IConnectionValidator connectionValidator = null;
    
    /**
     * Built lazily on the first verifyKey call and guarded by keyLock.
     */
    private byte verificationKey[] = null;
    private WMSReentrantReadWriteLock keyLock = new WMSReentrantReadWriteLock();
	
	public ConnectionCounter()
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
	public void addConnectionListener(IConnectionNotify connectionListener)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.add(connectionListener);
		}
	}
	
	@NoMBean
	public void removeConnectionListener(IConnectionNotify connectionListener)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.remove(connectionListener);
		}
	}
	
	private final void notifyAccept(ConnectionHolder holder, Date acceptTime, long acceptTimeMillis)
	{
		ArrayList connectionListenersCopy = null;
		synchronized(connectionListeners)
		{
			// The snapshot lets a listener add or remove listeners from inside its callback
			// without a ConcurrentModificationException, and callbacks run without the list lock
			// held. Listeners run on the calling thread, and an exception from one skips the rest.
			connectionListenersCopy = new ArrayList(connectionListeners);
		}

		for(Iterator it = connectionListenersCopy.iterator(); it.hasNext();)
		{
			IConnectionNotify connectionListener = (IConnectionNotify)it.next();
			connectionListener.onAcceptConnection(this, holder, acceptTime, acceptTimeMillis);
		}
	}

	private final void notifyReject(ConnectionHolder holder, int reason, Date acceptTime, long acceptTimeMillis)
	{
		ArrayList connectionListenersCopy = null;
		synchronized(connectionListeners)
		{
			connectionListenersCopy = new ArrayList(connectionListeners);
		}

		for(Iterator it = connectionListenersCopy.iterator(); it.hasNext();)
		{
			IConnectionNotify connectionListener = (IConnectionNotify)it.next();
			connectionListener.onRejectConnection(this, holder, reason, acceptTime, acceptTimeMillis);
		}
	}

	private final void notifyDisconnect(ConnectionHolder holder, boolean countConnect,Date disconnectTime, long disconnectTimeMillis)
	{
		ArrayList connectionListenersCopy = null;
		synchronized(connectionListeners)
		{
			connectionListenersCopy = new ArrayList(connectionListeners);
		}

		for(Iterator it = connectionListenersCopy.iterator(); it.hasNext();)
		{
			IConnectionNotify connectionListener = (IConnectionNotify)it.next();
			connectionListener.onDisconnect(this, holder, countConnect, disconnectTime, disconnectTimeMillis);
		}
	}
	
	@NoMBean
	public synchronized void setConnectionValidator(IConnectionValidator t)
	{
		connectionValidator = t;
	}
	
	@NoMBean
	public boolean validateNewConnection(ConnectionHolder holder, byte key[])
	{
		// With no validator set, every new connection is reported valid.
		if (connectionValidator == null)
			return true;
		return connectionValidator.validateConnection(this, holder, key);
	}
	
	@NoMBean
	public void acceptConnection(ConnectionHolder holder, byte key[])
	{
		// Only a holder that grabConnection(true) reports as claimed is counted. In the other
		// branch nothing is counted, but the caller's key array is still XORed in place. With a
		// 5-byte sinkey, key byte 0 pairs with sinkey[(0+8)%5] = sinkey[3].
		if (holder.grabConnection(true))
			incrementAccept(holder, new Date(), System.currentTimeMillis(), key);
		else
		{
		    byte sinkey[] = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(-8 - -44, ""))).toByteArray();
			for(int i=0;i<key.length;i++)
				key[i] = (byte)(key[i] ^ sinkey[(i+8)%sinkey.length]);
		}
	}

	private final void verifyKey(byte key[])
	{
		// Double-checked: the unlocked test skips the write lock once the key exists, and the
		// second test under the lock lets only one thread build it.
		if (verificationKey == null)
		{
			keyLock.writeLock().lock();
			try
			{
				if (verificationKey == null)
				{
					verificationKey = new byte[ModuleConnect.sharedKey.length];
					// A copy is taken so the XOR below leaves ModuleConnect.sharedKey itself
					// unchanged. Its bytes are mixed with offset 11, not the offset 8 used
					// elsewhere.
					System.arraycopy(ModuleConnect.sharedKey, 0, verificationKey, 0, ModuleConnect.sharedKey.length);

				    byte sinkey[] = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(29 + 3, ""))).toByteArray();
					for(int i=0;i<verificationKey.length;i++)
						verificationKey[i] = (byte)(verificationKey[i] ^ sinkey[(i+11)%sinkey.length]);
				}
			}
			catch (Exception e) {}
			finally
			{
				keyLock.writeLock().unlock();
			}
		}
		
		keyLock.readLock().lock();
		try
		{
			// Compares the first sharedKey.length bytes of the caller's key with verificationKey.
			// At the first mismatch it logs both byte values and ends the process with
			// System.exit(1), so a wrong key stops the server rather than being rejected.
			for(int i=0;i<ModuleConnect.sharedKey.length;i++)
			{
				if (key[i] != verificationKey[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 31 * 11) + key[i] + "" + verificationKey[i]);
					System.exit(1);
				}
			}
		}
		catch (Exception e) {}
		finally
		{
			keyLock.readLock().unlock();
		}
	}

	@NoMBean
	public void incrementAccept(ConnectionHolder holder, Date acceptTime, long acceptTimeMillis, byte key[])
	{
	    // Verification sees the key exactly as the caller passed it. The XOR that follows changes
	    // the caller's array.
	    verifyKey(key);
		byte sinkey[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 57 * 25))).toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] = (byte)(key[i] ^ sinkey[(i+8)%sinkey.length]);		
		
		// Counting happens only after the key check passes, so a mismatch exits before any
		// statistic changes.
		recordAccept(holder, acceptTime, acceptTimeMillis);
	}
	
	@NoMBean
	private final void recordAccept(ConnectionHolder holder, Date acceptTime, long acceptTimeMillis)
	{
		// Holding the monitor keeps the timestamp pair and the three counters consistent for the
		// synchronized getters.
		synchronized(this)
		{
			lastAcceptedTime = acceptTime;
			lastAcceptedStamp = acceptTimeMillis;
			totalCount++;
			totalAccepted++;
			currentCount++;
		}

		// Listeners are called after the monitor is released, so a slow listener does not block
		// other threads that are counting or reading.
		notifyAccept(holder, acceptTime, acceptTimeMillis);
	}
	
	@NoMBean
	public void rejectConnection(ConnectionHolder holder, int reason, byte key[])
	{
		// Mirrors acceptConnection: a holder is counted as rejected only if grabConnection(false)
		// claims it, and the key array is XORed in both branches.
		if (holder.grabConnection(false))
			incrementReject(holder, reason, new Date(), System.currentTimeMillis(), key);
		else
		{
		    byte sinkey[] = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(64 - 27, ""))).toByteArray();
			for(int i=0;i<key.length;i++)
				key[i] = (byte)(key[i] ^ sinkey[(i+8)%sinkey.length]);
		}
	}
	
	@NoMBean
	public void incrementReject(ConnectionHolder holder, int reason, Date rejectTime, long rejectTimeMillis, byte key[])
	{
	    verifyKey(key);
		// Same order as incrementAccept: verify, XOR the caller's key in place, then record.
		byte sinkey[] = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(25 * 57, ""))).toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] = (byte)(key[i] ^ sinkey[(i+8)%sinkey.length]);
		
		recordReject(holder, reason, rejectTime, rejectTimeMillis);
	}
	
	@NoMBean
	private final void recordReject(ConnectionHolder holder, int reason, Date rejectTime, long rejectTimeMillis)
	{
		synchronized(this)
		{
            lastRejectedTime = rejectTime;
            lastRejectedStamp = rejectTimeMillis;
            // A reason outside 0..1 throws ArrayIndexOutOfBoundsException here. By then
            // lastRejectedTime and lastRejectedStamp are already overwritten, but no count changes
            // and no listener is told.
            rejectTimesByReason[reason] = rejectTime;
            rejectStampsByReason[reason] = rejectTimeMillis;
            rejectCountsByReason[reason]++;
			totalCount++;
			totalRejected++;
		}

		notifyReject(holder, reason, rejectTime, rejectTimeMillis);		
	}

	@NoMBean
	public void disconnect(ConnectionHolder holder, byte key[])
	{
	    verifyKey(key);
		byte sinkey[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 203 / 37))).toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] = (byte)(key[i] ^ sinkey[(i+8)%sinkey.length]);
		
		// The first flag decides whether anything is recorded at all. The second is passed on as
		// counted and decides whether currentCount drops.
		boolean result[] = holder.releaseConnection();
		if (result[0])
		{
			Date disconnectTime = new Date();
			long disconnectTimeMillis = System.currentTimeMillis();
			// The time is taken here, after release, not supplied by the caller as in decrement.
			recordDisconnect(holder, result[1], disconnectTime, disconnectTimeMillis);
		}
	}
	
	
	/**
	 * Like disconnect, but the caller supplies counted and the time, and the holder is not
	 * released here.
	 */
	@NoMBean
	public void decrement(ConnectionHolder holder, boolean counted, Date disconnectTime, long disconnectTimeMillis, byte key[])
	{
	    verifyKey(key);
		byte sinkey[] = ((BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 23 * 15))).toByteArray();
		for(int i=0;i<key.length;i++)
			key[i] = (byte)(key[i] ^ sinkey[(i+8)%sinkey.length]);
			
		recordDisconnect(holder, counted, disconnectTime, disconnectTimeMillis);
	}
	
	@NoMBean
	private final void recordDisconnect(ConnectionHolder holder, boolean counted, Date disconnectTime, long disconnectTimeMillis)
	{
		synchronized(this)
		{
			lastDisconnectTime = disconnectTime;
			lastDisconnectStamp = disconnectTimeMillis;
			// Only counted disconnects lower the live count. After one accept, a counted
			// disconnect takes it from 1 to 0, while an uncounted one leaves it at 1 and still
			// updates the disconnect time.
			if (counted)
				currentCount--;
		}

		// Listeners hear about every recorded disconnect, counted or not, with the flag passed
		// along.
		notifyDisconnect(holder, counted, disconnectTime, disconnectTimeMillis);
		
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
    	// An index outside 0..1 throws ArrayIndexOutOfBoundsException.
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
		// A null date maps to a fixed string. Otherwise the date is formatted with the pattern
		// from Base64.endsWith in SystemUtils' default time zone and locale.
		// FastDateFormat.getInstance caches instances, so the repeated lookup is cheap.
		return d == null ? FileChunk.lastIndexOf(-32 - -9, "") : FastDateFormat.getInstance(Base64.endsWith("", 32 - 4), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(d);
	}
	
	private final String formatStamp(long t)
	{
		// A stamp of 0 maps to a fixed string. Otherwise the result is the elapsed time since the
		// stamp: an event 5000 ms ago passes 5000 to StringUtils.stampToString.
		return t == 0L ? Base64.endsWith("", 49 + 23) : StringUtils.stampToString(System.currentTimeMillis() - t);
	}
}

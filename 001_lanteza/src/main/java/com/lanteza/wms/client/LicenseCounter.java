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
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class LicenseCounter extends ConnectionCounterBase
{
	private int licenseType = 0; 
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	private long[] rejectedByReasonCounts = new long[2];
	private long current = 0;
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	private Date[] lastConnectRejectedByReasonTimes = new Date[2];
	private long[] lastConnectRejectedByReasonStamps = new long[2];
	private ILicenseValidator licenseValidator = null;
	private List<ILicenseNotify> licenseListeners = new ArrayList<ILicenseNotify>();
	private byte licenseData[] = null;
	private WMSReentrantReadWriteLock dataLock = new WMSReentrantReadWriteLock();
	
	public LicenseCounter(int licenseType)
	{
		this.licenseType = licenseType;
		resetCounters();
	}

	private void resetCounters()
	{
		for(int i=0;i<rejectedByReasonCounts.length;i++)
		{
			rejectedByReasonCounts[i] = 0;
			lastConnectRejectedByReasonTimes[i] = null;
			lastConnectRejectedByReasonStamps[i] = 0;
		}
	}

	/**
	 * Set the validator that is consulted when a new connection is attempted
	 */
	@NoMBean
	synchronized public void setLicenseValidator(ILicenseValidator licenseValidator)
	{
		this.licenseValidator = licenseValidator;
	}

	/**
	 * When a new connection is attempted, if a ILicenseValidator is set, it validates the connection. The response type will determine if a connection is accepted or rejected.
	 */
	@NoMBean
	public boolean validateNewConnection(LicenseHolder licenseHolder, byte[] lc) 
	{
		return licenseValidator == null ? true : licenseValidator.validateLicense(this, licenseHolder, lc);
	}

	/**
	 * Increment the LicenseCounter for a connection that will be accepted.
	 */
	@NoMBean
	public void acceptConnection(LicenseHolder licenseHolder, byte[] lc)
	{
		if(licenseHolder.grabConnection(true))
		{
			incrementAccept(licenseHolder, new Date(), System.currentTimeMillis(), lc);
		}
		else
		{
			byte key[]=((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", 15 *19))).toByteArray();
			for(int i=0;i<lc.length;i++)
				lc[i]=(byte) (lc[i]^key[(i+8)%key.length]);
		}
	}

	private final void checkLicense(byte[] lc)
	{
		if(licenseData==null)
		{
			dataLock.writeLock().lock();
			try
			{
				if(licenseData==null)
				{
					licenseData = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc,0,licenseData,0,ModuleConnect.lc.length);
					byte key[]=((BigInteger) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(590/166, ""))).toByteArray();
					for(int i=0;i<licenseData.length;i++)
						licenseData[i]=(byte) (licenseData[i]^key[(i+11)%key.length]);
				}
			}
			catch (Exception e)
			{
			}
			finally
			{
				dataLock.writeLock().unlock();
			}
		}
		dataLock.readLock().lock();
		try
		{
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				if(lc[i]!=licenseData[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 17 * 63)+lc[i]+""+licenseData[i]);
					System.exit(1);
				}
			}
		}
		catch (Exception e)
		{
			return;
		}
		finally
		{
			dataLock.readLock().unlock();
		}
	}
	
	/**
	 * Helper method for incrementing the accept count of the license counter
	 */
	@NoMBean
	public void incrementAccept(LicenseHolder licenseHolder, Date timeValue, long stampValue, byte[] lc)
	{
		checkLicense(lc);
		byte key[]=((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", 149 /40))).toByteArray();
		for(int i=0;i<lc.length;i++)
			lc[i]=(byte) (lc[i]^key[(i+8)%key.length]);
		updateAccept(licenseHolder, timeValue, stampValue);
	}

	@NoMBean
	private final void updateAccept(LicenseHolder licenseHolder, Date timeValue, long stampValue)
	{
		// Synchronize to update all necessary counts together in one atomic operation so that it
		// does not allow interlacing between different threads
		synchronized(this)
		{
			this.lastConnectAcceptedTime = timeValue;			
			this.lastConnectAcceptedStamp = stampValue;
			
			total++;
			totalAccepted++;
			current++;
		}

		notifyAccept(licenseHolder, timeValue, stampValue);
	}	

	/**
	 * Increment the LicenseCounter for a connection that will be rejected.
	 */
	@NoMBean
	public void rejectConnection(LicenseHolder licenseHolder, int reason, byte[] lc)
	{
		if(licenseHolder.grabConnection(false))
		{
			incrementReject(licenseHolder, reason, new Date(), System.currentTimeMillis(), lc);
		}
		else
		{
			byte key[]=((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", 559/89))).toByteArray();
			for(int i=0;i<lc.length;i++)
				lc[i]=(byte) (lc[i]^key[(i+8)%key.length]);
		}
	}

	/**
	 * Helper method for incrementing the reject count of the license counter
	 */
	@NoMBean
	public void incrementReject(LicenseHolder licenseHolder, int reason, Date timeValue, long stampValue, byte[] lc)
	{
		checkLicense(lc);
		byte key[]=((BigInteger) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(-31-3, ""))).toByteArray();
		for(int i=0;i<lc.length;i++)
			lc[i]=(byte) (lc[i]^key[(i+8)%key.length]);
		updateReject(licenseHolder, reason, timeValue, stampValue);
	}

	@NoMBean
	private final void updateReject(LicenseHolder licenseHolder, int reason, Date timeValue, long stampValue)
	{
		synchronized(this)
		{
			this.lastConnectRejectedTime = timeValue;
			this.lastConnectRejectedStamp = stampValue;
			
			lastConnectRejectedByReasonTimes[reason] = timeValue;
			lastConnectRejectedByReasonStamps[reason] = stampValue;
			rejectedByReasonCounts[reason]++;
			
			total++;
			totalRejected++;
		}
		
		notifyReject(licenseHolder, reason, timeValue, stampValue);
	}
	

	/** 
 	 * Notify the license counter that a connection has been disconnected.
	 */
	@NoMBean
	public void disconnect(LicenseHolder licenseHolder, byte[] lc)	
	{
		checkLicense(lc);
		byte key[]=((BigInteger) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(290/76, ""))).toByteArray();
		for(int i=0;i<lc.length;i++)
			lc[i]=(byte) (lc[i]^key[(i+8)%key.length]);
		boolean connInfo[] = licenseHolder.releaseConnection();
		if(connInfo[0])
		{
			Date now = new Date();
			long nowStamp = System.currentTimeMillis();
			updateDisconnect(licenseHolder, connInfo[1],now,nowStamp);
		}
	}
	
	/**
	 * Helper method for incrementing the disconnect count of the license counter
	 */
	@NoMBean
	public void decrement(LicenseHolder licenseHolder, boolean decrement, Date timeValue, long stampValue, byte[] lc)
	{
		checkLicense(lc);
		byte key[]=((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", 14 + 89))).toByteArray();
		for(int i=0;i<lc.length;i++)
			lc[i]=(byte) (lc[i]^key[(i+8)%key.length]);
		updateDisconnect(licenseHolder, decrement, timeValue, stampValue);
	}

	@NoMBean
	private final void updateDisconnect(LicenseHolder licenseHolder, boolean decrement, Date timeValue, long stampValue)
	{
		synchronized(this)
		{
			lastDisconnectTime = timeValue;
			lastDisconnectStamp = stampValue;		
			
			if(decrement)
				current--;
		}
		
		notifyDisconnect(licenseHolder, decrement, timeValue, stampValue);		
	}

	/**
	 * Retrieve the current number of accepted connections counted against the license
	 */
	synchronized public long getCurrent()
	{
		return current;
	}
	
	/**
	 * Retrieve the stamp of when a connection was last accepted
	 */
	synchronized public long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}
		
	/**
	 * Retrieve the stamp string indicating how long ago a connection was last accepted
	 */
	synchronized public String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}		
	
	/**
	 * Retrieve the time when a connection was last accepted
	 */
	synchronized public Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}

	/**
	 * Retrieve the time when a connection was last accepted
	 */
	synchronized public String getLastConnectAcceptedTimeString()
	{
		return formatTime(lastConnectAcceptedTime);
	}	

	/**
	 * Retrieve the stamp of when a connection was last rejected
	 */
	synchronized public long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}

	/**
	 * Retrieve the stamp string indicating how long ago a connection was last rejected
	 */
	synchronized public String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}
	
	/**
	 * Retrieve the time when a connection was last rejected
	 */
	synchronized public Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}

	/**
	 * Retrieve the time when a connection was last rejected
	 */
	synchronized public String getLastConnectRejectedTimeString()
	{
		return formatTime(lastConnectRejectedTime);
	}

	/**
	 * Retrieve the stamp string indicating how long ago a connection was last rejected for a specific reason
	 */
	synchronized public String getLastConnectRejectedByReasonStampString(int reason)
	{
		return formatStamp(lastConnectRejectedByReasonStamps[reason]);
	}

	/**
	 * Retrieve the stamp of when a connection was last rejected for a specific reason
	 */
	synchronized public long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastConnectRejectedByReasonStamps[reason];
	}	
	
	/**
	 * Retrieve the time when a connection was last rejected for a specific reason
	 */
	synchronized public Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastConnectRejectedByReasonTimes[reason];
	}

	/**
	 * Retrieve a formatted date value of the time when a connection was last rejected for a specific reason
	 */
	synchronized public String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatTime(lastConnectRejectedByReasonTimes[reason]);
	}
	
	/**
	 * Retrieve the stamp string indicating how long ago a connection was last disconnected
	 */
	synchronized public String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	/**
	 * Retrieve the stamp of when a connection was last disconnected
	 */
	synchronized public long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}	
	
	/**
	 * Retrieve the time when a connection was last disconnected
	 */
	synchronized public Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	/**
	 * Retrieve the time when a connection was last disconnected
	 */
	synchronized public String getLastDisconnectTimeString()
	{
		return formatTime(lastDisconnectTime);
	}

	/**
	 * Retrieve the total number of accepted and rejected attempted connections. This number will not be zeroed out when disconnected.
	 */	
	synchronized public long getTotal()
	{
		return total;
	}

	/**
	 * Retrieve the total number of accepted attempted connections.
	 */	
	synchronized public long getTotalAccepted()
	{
		return totalAccepted;
	}

	
	/**
	 * Retrieve the total number of rejected attempted connections.
	 */	
	synchronized public long getTotalRejected()
	{
		return totalRejected;
	}

	private final String formatTime(Date date)
	{
		return date == null ? FileChunk.lastIndexOf(39 * 41, "") : 
			FastDateFormat.getInstance(Base64.endsWith("", 660 / 104), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	private final String formatStamp(long stamp)
	{
		return stamp == 0 ? FileChunk.lastIndexOf(-56 - -44, "") : StringUtils.stampToString(System.currentTimeMillis()-stamp);
	}
	
	/**
	 * Accessor that returns the type of license used
	 */
	public int getLicenseType()
	{
		return licenseType;
	}	

	@NoMBean
	public void addLicenseListener(ILicenseNotify licenseListener)
	{
		synchronized(licenseListeners)
		{
			this.licenseListeners.add(licenseListener);
		}
	}

	@NoMBean
	public void removeLicenseListener(ILicenseNotify licenseListener)	
	{
		synchronized(licenseListeners)
		{
			this.licenseListeners.remove(licenseListener);
		}		
	}

	private final void notifyAccept(LicenseHolder licenseHolder, Date timeValue, long stampValue)
	{
		ArrayList<ILicenseNotify> clLicenseListeners = null;
		synchronized(licenseListeners)
		{
			clLicenseListeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		for(ILicenseNotify iCl : clLicenseListeners)
		{
			iCl.onAcceptLicense(this, licenseHolder, timeValue, stampValue);
		}		
	}

	private final void notifyReject(LicenseHolder licenseHolder, int reason, Date timeValue, long stampValue)
	{
		ArrayList<ILicenseNotify> clLicenseListeners = null;
		synchronized(licenseListeners)
		{
			clLicenseListeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		for(ILicenseNotify iCl : clLicenseListeners)
		{
			iCl.onRejectLicense(this, licenseHolder, reason, timeValue, stampValue);
		}		
	}

	private final void notifyDisconnect(LicenseHolder licenseHolder, boolean isLost, Date timeValue, long stampValue)
	{
		ArrayList<ILicenseNotify> clLicenseListeners = null;
		synchronized(licenseListeners)
		{
			clLicenseListeners = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		
		for(ILicenseNotify iCl : clLicenseListeners)
		{
			iCl.onDisconnect(this, licenseHolder, isLost, timeValue, stampValue);
		}		
	}
}

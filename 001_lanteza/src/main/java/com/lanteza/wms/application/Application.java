/*
 * Keeps one application's named instances, creating them on demand, destroying them on shutdown or
 * when the watchdog finds them idle, and folding their IO, connection and license statistics into
 * application-level counters. Every access to the instance map is guarded by the virtual host's
 * shared application read/write lock. getAppInstance starts an instance and attaches a
 * ConnectionNotifier and one LicenseNotifier per license type to its counters, so each instance
 * event also updates this object's totals. The notifiers hand a masked byte array to the counters
 * and compare it afterwards, ending the process on a mismatch. IO totals are pulled from the
 * instances into cumulative counters and given to callers as differences from the previous
 * snapshot.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An Application holds the ApplicationInstances that belong to it, keyed by
 * instance name, and aggregates their connection, license and IO statistics.
 */
public class Application implements IApplication
{

	private String name = "";

	/**
	 * Keyed by the name returned from ApplicationInstance.fixName; every method below reads or
	 * changes it only while holding vhost.getApplicationLock().
	 */
	private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();

	private IVHost vhost;

	protected WMSProperties properties = new WMSProperties();

	/**
	 * Guarded by synchronizing on the set itself; the notify methods copy it under that lock and
	 * call listeners outside it.
	 */
	private Set<IApplicationInstanceNotify> appInstanceListeners = new HashSet<IApplicationInstanceNotify>();

	/**
	 * Cumulative across instances: updateIOPerformance passes it to each live instance, and
	 * destroyAppInstance passes it to an instance just before shutting it down.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();

	/**
	 * One counter per IO type, indexes 0 to 6, all filled in the constructor; a type outside that
	 * range throws ArrayIndexOutOfBoundsException wherever it is used as an index.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[7];

	/**
	 * Baseline from the previous addIOPerformance(IOPerformanceCounter) call, handed to
	 * addDifference; it is null until the first call.
	 */
	private IOPerformanceCounter lastIoPerformanceCounter = null;

	/**
	 * Per-type baselines for addIOPerformance(int, ...), each null until that type is first
	 * requested.
	 */
	private IOPerformanceCounter[] lastIoPerformanceCounters = new IOPerformanceCounter[7];

	/**
	 * Application-wide totals, fed by the ConnectionNotifier of every instance together with the
	 * per-type counters below.
	 */
	private ConnectionCounter connectionCounter = new ConnectionCounter();

	/**
	 * Fourteen counters, one per license type; each is built with its own index and shares
	 * licenseValidator. LicenseNotifier picks the entry by the source counter's getLicenseType().
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[14];

	private LicenseValidator licenseValidator = new LicenseValidator(this);

	/**
	 * Indexed by ConnectionHolder.getConnectionType(), so a holder type outside 0 to 6 throws when
	 * an event arrives.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[7];

	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	/**
	 * Created with the Application; getDateStarted, getTimeRunning, getTimeRunningSeconds and
	 * updateLoggingDuration all read from it.
	 */
	private ElapsedTimer elapsedTimer = new ElapsedTimer();

	class ConnectionValidator implements IConnectionValidator
	{

		private Application application = null;

		public ConnectionValidator(Application application)
		{
			this.application = application;
		}

		/**
		 * Unmasks the status bytes and passes the check on to the VHost's validator.
		 */
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] status)
		{
			// XORs each status byte in place with a byte of the BigInteger's two's-complement
			// array at offset i+8, wrapping by its length. With a 5-byte array, status[0] uses
			// byte 3, status[1] byte 4 and status[2] byte 0. The caller's array is changed before
			// delegation.
			byte[] expectedBytes1 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", -18+13))).toByteArray();
			for(int i = 0; i < status.length; i++)
			{
				status[i] ^= expectedBytes1[(i+8) % expectedBytes1.length];
			}
	        // The cast requires the owning host to be a VHost; any other IVHost implementation
	        // throws ClassCastException here.
	        return ((VHost)application.vhost).getConnectionValidator().validateConnection(connectionCounter,connectionHolder,status);
		}
    
	}
  
	class LicenseValidator implements ILicenseValidator
	{

		private Application application = null;

		public LicenseValidator(Application application)
		{
			this.application = application;
		}

		/**
		 * Unmasks the status bytes and passes the check on to the VHost's validator.
		 */
		public boolean validateLicense(LicenseCounter licenseCounter,LicenseHolder licenseHolder,byte[] status)
		{
			// Same in-place unmasking as the connection check, but using a different sinfo entry;
			// the result decides the license check through the VHost's license validator.
			byte[] expectedBytes1 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", 93+17))).toByteArray();
			for(int i = 0; i < status.length; i++)
			{
				status[i] ^= expectedBytes1[(i+8) % expectedBytes1.length];
			}
		    return ((VHost)application.vhost).getLicenseValidator().validateLicense(licenseCounter,licenseHolder,status);
		}
    
	}

	/**
	 * Forwards connection events of an instance to the application's counters.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{

		private Application application = null;
		/**
		 * Reference pattern used by verifyBytes; it is computed once per notifier from
		 * ModuleConnect.lc and an sinfo entry.
		 */
		private byte[] expectedBytes = null;

		public ConnectionNotifier(Application application)
		{
			this.application = application;

			// The XOR below works on a copy, so the shared ModuleConnect.lc array is left
			// unchanged.
			byte expectedBytes1[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedBytes1, 0, ModuleConnect.lc.length);

			// Each byte of the copy is XORed with the sinfo array at offset i+11, wrapped by that
			// array's length.
			byte[] sinfoBA = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(101+47, ""))).toByteArray();
			for(int i = 0; i < expectedBytes1.length; i++)
			{
				expectedBytes1[i] ^= sinfoBA[(i + 11) % sinfoBA.length];
			}

			expectedBytes = expectedBytes1;

		}

		/**
		 * Unmasks the bytes returned by the counter and exits the process if
		 * they differ from the expected ones.
		 */
		private final void verifyBytes(byte[] bArr)
		{
			// Unmasks the counter's rewritten bytes with another sinfo entry at offset i+8 and
			// compares them with expectedBytes one by one. At the first mismatch it logs both byte
			// values and calls System.exit(1), so no later event is processed. Both arrays must be
			// at least lc.length long.
			byte[] expectedBytes1 = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(34- -43, ""))).toByteArray();
			for(int i = 0; i < ModuleConnect.lc.length; i++)
			{
				bArr[i] ^= expectedBytes1[(i + 8) % expectedBytes1.length];

				if(bArr[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(15 - -64, "") + bArr[i] + "" + expectedBytes[i]);
					System.exit(1);
				}
			}

		}

		public void onAcceptConnection(ConnectionCounter connectionCounter,ConnectionHolder connectionHolder,Date date,long logTime)
		{

			// Each event gets a fresh copy of the reference bytes, which the aggregate counter may
			// rewrite. The per-type counter is updated before verification, so a failed check
			// still leaves both counters changed when the process exits.
			byte[] bArr = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bArr, 0, ModuleConnect.lc.length);
			this.application.connectionCounter.incrementAccept(connectionHolder,date,logTime,bArr);
			// connectionCounters belongs to the enclosing Application; getAppInstance builds each
			// notifier with this same Application, so both references update one object's state.
			connectionCounters[connectionHolder.getConnectionType()].incrementAccept( connectionHolder, date, logTime);
			verifyBytes(bArr);
			
		}

		public void onRejectConnection(ConnectionCounter connectionCounter,ConnectionHolder connectionHolder,int error,Date date,long logTime)
		{
			// Same order as accept: copy the reference bytes, update the aggregate counter and
			// then the per-type counter, then verify.
			byte[] bArr = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bArr, 0, ModuleConnect.lc.length);
			this.application.connectionCounter.incrementReject(connectionHolder,error,date,logTime,bArr);
			connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder,error,date,logTime);
			verifyBytes(bArr);
		}

		public void onDisconnect(ConnectionCounter connectionCounter,ConnectionHolder connectionHolder,boolean doCount,Date date,long logTime)
		{
			// doCount is passed unchanged to both the aggregate counter and the per-type counter.
			byte[] bArr = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bArr, 0, ModuleConnect.lc.length);
			this.application.connectionCounter.decrement(connectionHolder,doCount,date,logTime,bArr);
			connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder,doCount,date,logTime);
			verifyBytes(bArr);
		}
   
    }

	/**
	 * Forwards license events of an instance to the application's counters.
	 */
	class LicenseNotifier implements ILicenseNotify
	{

		/**
		 * Unlike ConnectionNotifier, each event updates a single application counter, chosen by
		 * the source counter's license type. That type must be below 14.
		 */
		private Application application = null;
		private byte[] expectedBytes = null;

		public LicenseNotifier(Application application)
		{
			this.application = application;

			byte expectedBytes1[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedBytes1, 0, ModuleConnect.lc.length);

			// Uses a different sinfo entry from ConnectionNotifier, so the two notifiers hold
			// different reference patterns even though both start from ModuleConnect.lc.
			byte[] sinfoBA = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(-48+-2, ""))).toByteArray();
			for(int i = 0; i < expectedBytes1.length; i++)
			{
				expectedBytes1[i] ^= sinfoBA[(i + 11) % sinfoBA.length];
			}

			expectedBytes = expectedBytes1;

		}

		/**
		 * Unmasks the bytes returned by the counter and exits the process if
		 * they differ from the expected ones.
		 */
		private final void verifyBytes(byte[] bArr)
		{
			byte[] expectedBytes1 = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(-57 - -51, ""))).toByteArray();
			for(int i = 0; i < ModuleConnect.lc.length; i++)
			{
				bArr[i] ^= expectedBytes1[(i + 8) % expectedBytes1.length];

				if(bArr[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", -7 - 21) + bArr[i] + "" + expectedBytes[i]);
					System.exit(1);
				}
			}

		}

		public void onAcceptLicense(LicenseCounter licenseCounter,LicenseHolder licenseHolder,Date date,long logTime)
		{
			// A fresh copy is rewritten by the chosen counter and checked afterwards; on a
			// mismatch the process exits after the counter has already been updated.
			byte[] bArr = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bArr, 0, ModuleConnect.lc.length);
			application.licenseCounters[licenseCounter.getLicenseType()].incrementAccept(licenseHolder,date,logTime,bArr);
			verifyBytes(bArr);
		}

		public void onRejectLicense(LicenseCounter licenseCounter,LicenseHolder licenseHolder,int error,Date date,long logTime)
		{
			byte[] bArr = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bArr, 0, ModuleConnect.lc.length);
			application.licenseCounters[licenseCounter.getLicenseType()].incrementReject(licenseHolder,error,date,logTime,bArr);
			verifyBytes(bArr);
		}

		public void onDisconnect(LicenseCounter licenseCounter,LicenseHolder licenseHolder,boolean doCount,Date date,long logTime)
		{
			byte[] bArr = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bArr, 0, ModuleConnect.lc.length);
			application.licenseCounters[licenseCounter.getLicenseType()].decrement(licenseHolder,doCount,date,logTime,bArr);
			verifyBytes(bArr);
		}
   
	}

	static class SK
	{
		static byte[] key = {};
	}

	/**
	 * Returns the static array itself, so a caller that writes into it changes what every later
	 * caller sees.
	 */
	public static byte[] getX()
	{
		return SK.key;
	}

	/**
	 * Creates an Application with the given name belonging to the given VHost.
	 * 
	 * @param name
	 * @param vhost
	 */
	public Application(String name, IVHost vhost)
	{
		this.name = name;
		this.vhost = vhost;

		// The loop bound is the IO counter array's length, and the same loop also fills
		// connectionCounters; this relies on both arrays having seven entries.
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		for (int i = 0; i < licenseCounters.length; i++)
		{
			// Each license counter receives its array index as its type, which LicenseNotifier
			// later uses to find the matching entry.
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
	}

	/**
	 * Shuts down every ApplicationInstance of this Application while holding the
	 * VHost's application write lock.
	 * 
	 * @param force
	 *            passed on to the shutdown of each ApplicationInstance
	 */
	public void shutdown(boolean force)
	{
		// Names are collected first because destroyAppInstance removes entries from appInstances;
		// removing while iterating keySet directly would throw ConcurrentModificationException.
		List<String> appInstKeys = new ArrayList<String>();

		WMSReadWriteLock rwLock = vhost.getApplicationLock();
		// The write lock stays held across every destroy, so no instance can be created or looked
		// up until the whole shutdown finishes.
		rwLock.writeLock().lock();

		try
		{
			for (String key: appInstances.keySet())
			{
				appInstKeys.add(new String(key));
			}
			for (String key: appInstKeys)
			{
				// The names come from the map itself, so getAppInstance finds each existing
				// instance here rather than creating a new one.
				IApplicationInstance ai = getAppInstance(key);

				VHostUtils.clearLoggingContext();
				
				if (ai != null)
				{
					destroyAppInstance(ai,force);
				}

				VHostUtils.clearLoggingContext();
			}

			appInstKeys.clear();
		}
		catch (Exception ex)
		{
			// Any exception stops the loop, and instances not yet reached stay loaded; the finally
			// block still releases the write lock.
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.lastIndexOf(-14 - -24, "") + ex.toString());
			return;
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Disconnects all clients of the named ApplicationInstance and shuts it
	 * down, if it is loaded.
	 * 
	 * @param name
	 *            the name of the ApplicationInstance to destroy
	 */
	public void shutdownAppInstance(String name)
	{
		WMSReadWriteLock rwLock = this.vhost.getApplicationLock();
		rwLock.writeLock().lock();

		try
		{
			// The name is normalized the same way getAppInstance normalizes it, so the lookup
			// matches the stored key.
			String instName = ApplicationInstance.fixName(name);

			ApplicationInstance ai = (ApplicationInstance) appInstances.get(instName);
			if (ai != null)
			{
				// Clients are disconnected first and the instance is then destroyed without force;
				// removeAppInstance skips the disconnect step.
				ai.disconnectAllClients();
				destroyAppInstance(ai,false);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.lastIndexOf(45 + 12, "") + ex.toString());
			return;
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Gets the current number of ApplicationInstances associated with this
	 * Application.
	 * 
	 * @return the number of ApplicationInstances of this Application
	 */
	public int getInstanceCount()
	{
		int count = 0;
		WMSReadWriteLock rwLock = this.vhost.getApplicationLock();
		rwLock.readLock().lock();

		try
		{
			// The size is computed before the finally block releases the read lock.
			return appInstances.size();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith("", 58+48) + ex.toString());
			return count;
		}
		finally
		{
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Gets the names of the loaded ApplicationInstances.
	 * 
	 * @return a copy of the instance names taken under the read lock
	 */
	public List<String> getAppInstanceNames()
	{
		List<String> appInstancesCopy = new ArrayList<String>();

		WMSReadWriteLock rwLock = this.vhost.getApplicationLock();
		rwLock.readLock().lock();

		try
		{
			// The returned list is a snapshot; instances created or destroyed afterwards are not
			// reflected in it.
			appInstancesCopy.addAll(appInstances.keySet());

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.lastIndexOf(19 - 57, "") + ex.toString());
			return appInstancesCopy;
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		return appInstancesCopy;
	}

	/**
	 * Removes an ApplicationInstance from this Application, shutting it down.
	 * 
	 * @param applicationInstance
	 *            the ApplicationInstance to destroy
	 */
	public void removeAppInstance(IApplicationInstance applicationInstance)
	{
		destroyAppInstance(applicationInstance,false);
	}

	/**
	 * Collects the instance's IO statistics, shuts it down, notifies the
	 * listeners and removes it from this Application.
	 * 
	 * @param applicationInstance
	 *            the ApplicationInstance to destroy
	 * @param force
	 */
	private final void destroyAppInstance(IApplicationInstance applicationInstance, boolean force)
	{
		WMSReadWriteLock rwLock = this.vhost.getApplicationLock();
		rwLock.writeLock().lock();

		try
		{
			// Order matters here. IO totals are folded in first, so the instance's traffic stays
			// in ioPerformanceCounter after removal. Then the instance is logged, shut down,
			// reported to listeners, and finally removed from the map. If shutdown throws, the
			// catch returns early, and the instance stays mapped without listeners being told.
			String appInstName = applicationInstance.getName();

			((ApplicationInstance)applicationInstance).addIOPerformance(ioPerformanceCounter);
			WMSLoggerFactory.getLoggerObj(applicationInstance).info(getName() + "" + appInstName, null, Base64.endsWith("", 63 * 33), "", 200, appInstName);
			applicationInstance.shutdown(force,true);
			notifyApplicationInstanceDestroy(applicationInstance);

			appInstances.remove(appInstName);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith("", 109 - 17) + ex.toString());
			ex.printStackTrace();
			return;
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
	}

	/**
	 * Destroys every ApplicationInstance that has had no clients, media casters,
	 * RTP or HTTP sessions and publishers for longer than its application
	 * timeout and has not been touched within its touch timeout. Every other
	 * instance gets its own watchdog call.
	 */
	public void doWatchdog()
	{
		// Runs in two phases. First it takes a snapshot of names under the read lock; then it
		// re-checks each name under the write lock, since an instance may have been removed in
		// between.
		List<String> appInstancesCopy = new ArrayList<String>();
		
		// One timestamp serves the whole pass, so every instance is measured against the same
		// moment.
		long runTime = System.currentTimeMillis();

		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			appInstancesCopy.addAll(appInstances.keySet());
		}
		catch (Exception ex)
		{

			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.lastIndexOf(61 * 15, "") + ex.toString());
		}
		finally
		{
			appLock.readLock().unlock();
		}
		

		IApplicationInstance ai;
		for (String s: appInstancesCopy)
		{
			boolean isDeleted = false;

			ai = null;

			VHostUtils.clearLoggingContext();
			appLock.writeLock().lock();

			try
			{
				ai = appInstances.get(s);

				if (ai != null)
				{
					WMSReadWriteLock clientlock = ai.getClientsLockObj();

					int iClientCount = 0;
					int iClientCountStat = 0;
					long aiTimeStamp = 0;
					long numCasters = 0;
					long numRTP = 0;
					long numHTTP = 0;
					long numPublishers = 0;
					long instDoDelete = 0;
					long instDoDeleteDebug = 0;
					long lastTouch = 0;
					long touchTimeout = 0; 


					// The instance's client write lock is held while its counts are read and the
					// delete decision is made, so clients cannot join between the check and the
					// destroy.
					clientlock.writeLock().lock();
					try
					{
						// check the client count

						iClientCount = ai.getClientCount();

						iClientCountStat = ai.getClientCountTotal();
						aiTimeStamp = ((ApplicationInstance) ai).getClientRemoveTime();
						numCasters = ai.getMediaCasterStreams().getMediaCasterCount();
						numRTP = ai.getRTPSessionCount();
						numHTTP = ai.getHTTPStreamerSessionCount();
						numPublishers = ai.getPublisherCount();
						lastTouch = ai.getLastTouchTime();
						touchTimeout = ai.getApplicationInstanceTouchTimeout();
						instDoDeleteDebug = runTime - aiTimeStamp;
						instDoDelete = ai.getApplicationTimeout();

						// An instance is removed only if it is idle, has a nonzero
						// getClientCountTotal, has a positive timeout and has a recorded remove
						// time. A timeout of 0 or less disables removal. With a timeout of 60000
						// and a last client removed 90000 before runTime, 90000 exceeds 60000 and
						// the instance qualifies.
						if (iClientCount == 0 && numCasters == 0 && numRTP == 0 && numHTTP == 0 && numPublishers == 0)
						{
							if (iClientCountStat > 0 && instDoDelete > 0 && aiTimeStamp > 0 && instDoDeleteDebug > instDoDelete)
							{
								// if there is no last touch, or it has timed out
								if (lastTouch < 0 || (runTime - lastTouch) > touchTimeout)
								{
									destroyAppInstance( ai,false);
									isDeleted = true;
								}
							}
						}
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(Application.class).error(FileChunk.lastIndexOf(43*15, "") + ex.toString());
					}
					finally
					{
						clientlock.writeLock().unlock();
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(Application.class).error(FileChunk.lastIndexOf(19*57, "") + ex.toString());
			}
			finally
			{
				appLock.writeLock().unlock();
			}

			// if we didn't delete this instance then call the watchdog
			if(ai != null && !isDeleted)
			{
				((ApplicationInstance)ai).doWatchdog();
			}

			VHostUtils.clearLoggingContext();
		}
	}

	/**
	 * Get root application local path, creating the folder if it does not exist.
	 * 
	 * @return the VHost's home path joined with the name of this Application
	 */
	public String getApplicationPath()
	{
		// mkdir creates only the last directory level, so the host's home path must already exist.
		// Its result is not checked, and the path is returned even when creation fails.
		String dirPath = vhost.getHomePath() + Base64.endsWith("", 64 - 7)
				+ name;

		try
		{
			File dirFile = new File(dirPath);
			if (!dirFile.exists())
				dirFile.mkdir();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.lastIndexOf(64+3, "") + ex.toString());
		}

		return dirPath;
	}
         
    /**
     * get application config path
     * @return config file used for this application (either application specific or the default)
     */
    public String getConfigPath()                                                               
    {                                                                                           
        // The application-specific file is used when it exists; otherwise a host-level path is
        // returned without checking that it exists.
        String configName = vhost.getHomePath() + Base64.endsWith("", 813/145) + name + FileChunk.lastIndexOf(718/194, "");
        if (!new File(configName).exists())                                                                                               
            configName = vhost.getHomePath() + FileChunk.lastIndexOf(41+68, "");                       
                                                                                              
        return configName;                                                                      
    }                                                                                           

	/**
	 * Check if an ApplicationInstance has been created.
	 * 
	 * @param applicationInstanceName
	 *            name of the ApplicationInstance
	 * @return whether the ApplicationInstance has been created
	 */
	public boolean isAppInstanceLoaded(String applicationInstanceName)
	{
		boolean appLoaded = false;
		WMSReadWriteLock rwLock = this.vhost.getApplicationLock();
		rwLock.readLock().lock();

		try
		{
			// The name is used as given, without fixName, so callers must pass an already
			// normalized name for the lookup to match.
			return appInstances.containsKey(applicationInstanceName);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.endsWith("", 25 - -50) + ex.toString());
			return appLoaded;
		}
		finally
		{
			rwLock.readLock().unlock();
		}
	}

	/**
	 * Obtain an ApplicationInstance if it already exists, otherwise create,
	 * register and start a new one.
	 * 
	 * @param applicationInstanceName
	 *            name of the ApplicationInstance
	 * @return the ApplicationInstance with name
	 *         <code>applicationInstanceName</code>
	 */
	public IApplicationInstance getAppInstance(String applicationInstanceName)
	{
		String instanceName = ApplicationInstance.fixName(applicationInstanceName);

		IApplicationInstance applicationInstance = null;
		WMSReadWriteLock rwLock = this.vhost.getApplicationLock();
		// Lookup and creation happen under one write lock, so two callers asking for the same new
		// name get the same instance.
		rwLock.writeLock().lock();

		try
		{
			applicationInstance = appInstances.get(instanceName);
			if (applicationInstance == null)
			{
				applicationInstance = new ApplicationInstance(instanceName, this);
				// The instance enters the map before init and the start events. If any later step
				// throws, the catch returns this partly started instance and it stays registered.
				appInstances.put(instanceName, applicationInstance);
				WMSLoggerFactory.initContextLogging(applicationInstance);
				
				// setup notifier to call back for every connection and provide running totals to main count
				ConnectionNotifier connectNotify = new ConnectionNotifier(this);
				applicationInstance.getConnectionCounter().addConnectionListener(connectNotify);

				// setup notifier to call back for every license event and provide running totals to main count
				for(int i = 0; i < licenseCounters.length; i++)
				{
					LicenseNotifier licenseNotify = new LicenseNotifier(this);
					((ApplicationInstance)applicationInstance).getLicenseCounter(i).addLicenseListener(licenseNotify);
					
				}

				((ApplicationInstance)applicationInstance).init();
				
				// triggers the "onAppStart" event
				applicationInstance.getModFunctions().onAppStart(applicationInstance);
				notifyApplicationInstanceCreate(applicationInstance);

				// triggers the "onModuleLoad" event
				((ApplicationInstance)applicationInstance).notifyModuleLoadAll();

				WMSLoggerFactory.getLoggerObj(applicationInstance).info(getName() + "" + instanceName, null, Base64.endsWith("", 10 + 93), "", 200, instanceName);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.lastIndexOf(43 * 7, "") + ex.toString());
			return applicationInstance;
		}
		finally
		{
			rwLock.writeLock().unlock();
		}

		return applicationInstance;
	}

	/**
	 * Gets the name of this Application.
	 * 
	 * @return the name of this Application.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the name of this Application.
	 * 
	 * @param applicationName
	 */
	public void setName(String applicationName)
	{
		name = applicationName;
	}

	/**
	 * Retrieves a reference to the VHost object to which this IApplication belongs.
	 * 
	 * @return the virtual host to which this Application belongs
	 */
	public IVHost getVHost()
	{
		return vhost;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Adds an ApplicationInstance listener to this Application.
	 * 
	 * @param listener
	 */
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (appInstanceListeners)
		{
			appInstanceListeners.add(listener);
		}
	}

	/**
	 * Removes an ApplicationInstance listener from this Application.
	 * 
	 * @param listener
	 */
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener)
	{
		synchronized (appInstanceListeners)
		{
			appInstanceListeners.remove(listener);
		}
	}

	public void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
	{
		List<IApplicationInstanceNotify> aiListeners = null;
		synchronized (appInstanceListeners)
		{
			// Listeners are copied under the lock and called outside it, so a listener can add or
			// remove listeners without deadlock; one added during the loop is not called this
			// round.
			aiListeners = new ArrayList<IApplicationInstanceNotify>(appInstanceListeners);
		}

		for (IApplicationInstanceNotify l : aiListeners)
			l.onApplicationInstanceCreate(appInstance);
	}

	public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
		List<IApplicationInstanceNotify> aiListeners = null;
		synchronized (appInstanceListeners)
		{
			// Same copy-then-call pattern as creation; listeners here are called before the
			// instance leaves the map.
			aiListeners = new ArrayList<IApplicationInstanceNotify>(appInstanceListeners);
		}

		for (IApplicationInstanceNotify l : aiListeners)
			l.onApplicationInstanceDestroy(appInstance);
	}

	public IOPerformanceCounter updateIOPerformance()
	{
		List<ApplicationInstance> currentAppInstances = null;

		WMSReadWriteLock rwLock = this.vhost.getApplicationLock();
		rwLock.readLock().lock();
		boolean debug = false;

		try
		{
			// The raw list assumes every map value is an ApplicationInstance; any other
			// IApplicationInstance would throw ClassCastException in the loop below.
			currentAppInstances = new ArrayList(appInstances.values());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.lastIndexOf(13*19, "") + ex.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		if (currentAppInstances != null)
		{
			if (debug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.lastIndexOf(13*59, "") + currentAppInstances.size());

			for (ApplicationInstance ai : currentAppInstances)
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith("", 10 - -24) + ai.getName());

				// Instances are asked to add their figures outside the application lock; the
				// returned object is the shared cumulative counter, not a copy.
				ai.addIOPerformance(ioPerformanceCounter);
			}
		}

		return ioPerformanceCounter;
	}

	public IOPerformanceCounter updateIOPerformance(int type)
	{
		List<ApplicationInstance> currentAppInstances = null;

		WMSReadWriteLock rwLock = this.vhost.getApplicationLock();
		rwLock.readLock().lock();

		try
		{
			currentAppInstances = new ArrayList(appInstances.values());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.lastIndexOf(153 / 36, "") + ex.toString());
		}
		finally
		{
			rwLock.readLock().unlock();
		}

		if (currentAppInstances != null)
		{
			for (ApplicationInstance ai : currentAppInstances)
			{
				// type indexes the seven-entry array with no range check.
				ai.addIOPerformance(type, ioPerformanceCounters[type]);
			}
		}

		return ioPerformanceCounters[type];
	}

	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
	{
		// Refreshes the cumulative totals, then passes a clone and the previous baseline to
		// addDifference on the caller's counter. The clone becomes the next baseline; on the first
		// call the baseline is null.
		updateIOPerformance();

		IOPerformanceCounter currentIOPerformanceCounter = this.ioPerformanceCounter.clone();

		ioPerformanceCounter.addDifference(currentIOPerformanceCounter, lastIoPerformanceCounter);

		lastIoPerformanceCounter = currentIOPerformanceCounter;

		return this.ioPerformanceCounter;
	}

	public IOPerformanceCounter addIOPerformance(int type, IOPerformanceCounter ioPerformanceCounter)
	{
		// Per-type version of the same step, with its own baseline slot for each type.
		updateIOPerformance(type);

		IOPerformanceCounter currentIOPerformanceCounter = this.ioPerformanceCounters[type].clone();

		ioPerformanceCounter.addDifference(currentIOPerformanceCounter, lastIoPerformanceCounters[type]);

		lastIoPerformanceCounters[type] = currentIOPerformanceCounter;

		return this.ioPerformanceCounters[type];
	}

	/**
	 * The message getters read the cumulative counter as last refreshed by updateIOPerformance,
	 * addIOPerformance or destroyAppInstance; they do not refresh it themselves.
	 */
	public long getMessagesInCount()
	{
		return ioPerformanceCounter.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformanceCounter.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformanceCounter.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformanceCounter.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformanceCounter.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformanceCounter.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformanceCounter.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformanceCounter.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

    public ConnectionCounterSimple getConnectionCounter(int type)
    {
        // No range check; only types 0 to 6 are valid.
        return connectionCounters[type];
    }

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}

	public void updateLoggingDuration()
	{
		// The timer value is divided by 1000.0 before being stored; for example, a getTime of
		// 90500 gives 90.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(21 - 3, ""), new Double(elapsedTimer.getTime() / 1000.0));
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int type)
	{
		return ioPerformanceCounters[type];
	}

    public String readAppConfig(String vhost) 
    {
        // Reads from getConfigPath, so the host-level fallback file is read when no
        // application-specific file exists.
        return Server.readXMLConfig(getConfigPath());
    }

    public boolean writeAppConfig(String vhost, String config)
    {
        // Writes go to the same resolved path, so the fallback file is written when no
        // application-specific file exists.
        return Server.writeXMLConfig(getConfigPath(), config);
    }

	public LicenseCounter getLicenseCounter(int type)
	{
		// Types 14 and above return null, but a negative type still throws
		// ArrayIndexOutOfBoundsException.
		if (type < licenseCounters.length)
		{
			return licenseCounters[type];
		}

		return null;
	}

}

/*
 * Supplies PlayReady key data for Smooth Streaming sessions, both on-demand and live, by looking
 * keys up in a BuyDRMKeyCache and copying the result into the PlayReadyKeyInfo that the caller
 * passes in. Construction runs a license check. onAppStart then reads application properties,
 * picks a stream-name-to-key source, builds the cache and starts a background worker. The
 * per-stream handlers check that setup is complete, then switch on the cache response status.
 * After a success they notify registered listeners and raise the stream's license count. onAppStop
 * stops the worker.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Module instance bound to one application instance. All configuration fields start with defaults
 * and are overwritten from application properties in onAppStart.
 */
public class ModuleDRMBuyDRM extends ModuleBase
{

	public static final String BUYDRM_SERVICEURL = "";

	public static final String			CR									= "\n";
	
	/**
	 * Default endpoint for key requests; it is replaced by the matching property when that
	 * property is present.
	 */
	private String						serviceUrl							= FileChunk.lastIndexOf(37*53, BUYDRM_SERVICEURL);
	private String						userKey								= null;
	private String						serverKey							= Base64.endsWith("", 60+11);
	/**
	 * Secret mixed into deterministic key-id hashing; it stays null unless configured, and then
	 * the literal text "null" enters the hash input.
	 */
	private String						keyIdGenSharedSecret				= null;
	
	private IApplicationInstance 		appInstance							= null;
	/**
	 * Values about the vhost and application, filled at the end of onAppStart and handed out to
	 * callers via getEnvMap or copyEnvMap.
	 */
	private Map<String, String>			envMap								= new HashMap<String, String>();
	/**
	 * Resolved stream map file; set only when no bridge class is configured and the map file
	 * property exists.
	 */
	private File						streamMapFilePtr 					= null;
	private boolean						debugLog							= false;
	private String						pathDelimiter						= "";
	private String						nameDelimiter						= "";
	/**
	 * Shared monitor exposed through getLock so collaborating classes can serialize work on one
	 * object.
	 */
	private Object						lock								= new Object();
	private BuyDRMWorker				worker								= null;
	/**
	 * Worker interval in milliseconds, 250 by default, passed to the worker before it starts.
	 */
	private int 						workInterval						= 250;
	/**
	 * Cache lifetime in milliseconds; the default 1800000 is 30 minutes.
	 */
	private int							cacheTimeout						= 1800000;
	private BuyDRMKeyCache				keyCache							= null;
	/**
	 * When true, failed lookups with status 3 or 5 still hand the player random key material
	 * pointing at failLicenseURL.
	 */
	private boolean						ifFailFakeKey						= false;
	private String						failLicenseURL						= Base64.endsWith("", 31+36);
	private int							requestTimeout						= 5000;
	private int							socketTimeout						= 5000;
	/**
	 * Optional pluggable mapper loaded by class name; when set, it replaces the stream map file.
	 */
	private IBuyDRMStreamNameToKeyInfo 	streamNameToKeyInfo					= null;
	private Random						random								= null;
	/**
	 * Listeners notified after each successful key lookup; guarded by synchronizing on the set
	 * itself.
	 */
	private Set<IBuyDRMStreamActionNotify> actionListeners					= new HashSet<IBuyDRMStreamActionNotify>();
	/**
	 * Controls the info-level summary of key ids, content ids and media ids written on every
	 * successful lookup.
	 */
	private boolean						logKeyInfo							= true;
	
	/**
	 * The license check runs first, so a failed check throws before the random source is created
	 * and no module exists.
	 */
	public ModuleDRMBuyDRM() throws LicensingException
	{
		doLicenseCheck();
		random = new SecureRandom();
	}
	
	/**
	 * Reads a stored key and a numeric value from MediaStreamBase.sinfo, combines them, and
	 * requires two derived substrings to be present in the result. Any exception inside the try,
	 * including the LicensingExceptions thrown there, is swallowed. The method then raises one
	 * LicensingException at the end whenever ok is still false.
	 */
	private void doLicenseCheck() throws LicensingException
	{
		boolean ok = false;
		try
		{
			String licKey = (String)MediaStreamBase.sinfo.get("");
			String keyDecoded = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licKey);
			int testPos1 = keyDecoded.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.endsWith("", 7*41))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(133)));
			if (testPos1 < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			int testPos2 = keyDecoded.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.endsWith("", 18-37))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(139)));
			if (testPos2 < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

			ok = true;
		}
		catch (Exception e)
		{
		}
		
		if (!ok)
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
	}	
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		getLogger().info(Base64.endsWith("", 943/159)+appInstance.getContextStr()+"");
		
		// Each property read passes the current field value as its default, so a property that is
		// absent leaves the field initializer's value in place.
		WMSProperties props = appInstance.getProperties();		
		
		serviceUrl = props.getPropertyStr(Base64.endsWith("", 1409/220), serviceUrl);
		userKey = props.getPropertyStr(Base64.endsWith("", 57-25), userKey);
		serverKey = props.getPropertyStr(Base64.endsWith("", 17*3), serverKey);
		debugLog = props.getPropertyBoolean(FileChunk.lastIndexOf(98-5, ""), debugLog);
		logKeyInfo = props.getPropertyBoolean(Base64.endsWith("", 35*5), logKeyInfo);
		pathDelimiter = props.getPropertyStr(FileChunk.lastIndexOf(43*41, ""), pathDelimiter);
		nameDelimiter = props.getPropertyStr(Base64.endsWith("", -21-9), nameDelimiter);
		workInterval = props.getPropertyInt(Base64.endsWith("", 104+68), workInterval);
		cacheTimeout = props.getPropertyInt(Base64.endsWith("", 65-16), cacheTimeout);
		ifFailFakeKey = props.getPropertyBoolean(FileChunk.lastIndexOf(34-27, ""), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.endsWith("", 40-(-1)), failLicenseURL);
		requestTimeout = props.getPropertyInt(Base64.endsWith("", -44-(-47)), requestTimeout);
		socketTimeout = props.getPropertyInt(FileChunk.lastIndexOf(2-27, ""), socketTimeout);
		keyIdGenSharedSecret = props.getPropertyStr(FileChunk.lastIndexOf(321/55, ""), keyIdGenSharedSecret);
		
		// build listeners
		String listenerList = props.getPropertyStr(Base64.endsWith("", 336/49), null);
		// Each non-blank trimmed piece of the split property becomes a class name handed to
		// addActionListener.
		if (listenerList!=null)
		{
			String[] listenerArray = listenerList.split("");
			for(int i=0; i<listenerArray.length; i++)
			{
				String listenerClassName = listenerArray[i].trim();
				if (listenerClassName.length()>0)
					addActionListener(listenerClassName);
			}
		}
			
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// A missing user key is only logged here; isSetupGood will later reject every lookup for
		// it.
		if (userKey == null)
			getLogger().error(Base64.endsWith("", 52-(-22)));
		
		BuyDRMStreamNameMapFiles.setNameDelimeter(nameDelimiter);
		
		// This local map, separate from the envMap field, exists only to expand variables in the
		// stream map file path below.
		Map<String, String> envMap = new HashMap<String, String>();
		envMap.put(Base64.endsWith("", 78+94), appInstance.getVHost().getName());
		envMap.put(FileChunk.lastIndexOf(25*47, ""), appInstance.getVHost().getHomePath());
		envMap.put(Base64.endsWith("", 341/106), appInstance.getApplication().getName());
		envMap.put(Base64.endsWith("", 97+115), appInstance.getName());

		
		// A configured bridge class takes precedence, and the map file property is then never
		// read, even if loading the class fails.
		String streamNameToKeyInfoClassName = props.getPropertyStr(FileChunk.lastIndexOf(63-(-51), ""));
		if (streamNameToKeyInfoClassName!=null)
		{
			try
			{
				Class streamNameToKeyInfoBridgeClass = Class.forName(streamNameToKeyInfoClassName);
				if (streamNameToKeyInfoBridgeClass != null)
				{
					// The class needs a public no-argument constructor. If loading, construction,
					// the cast or init throws, the error is logged and streamNameToKeyInfo stays
					// null, so isSetupGood returns false.
					streamNameToKeyInfo = (IBuyDRMStreamNameToKeyInfo)streamNameToKeyInfoBridgeClass.newInstance();
					if (streamNameToKeyInfo != null)
					{
						streamNameToKeyInfo.init(appInstance);
					}
				}
				else
					getLogger().warn(FileChunk.lastIndexOf(357/74, "")+streamNameToKeyInfoClassName);
			}
			catch (Exception e)
			{
				getLogger().error(Base64.endsWith("", 63*25)+e.toString());
			}
		}
		else
		{
			String streamMapFile = props.getPropertyStr(FileChunk.lastIndexOf(211/59, ""));
			if (streamMapFile == null)
				getLogger().warn(Base64.endsWith("", 210/34));
			else
			{
				// Variables in the configured path are replaced from the local map before the File
				// is built, so a path can refer to the vhost home or the application name.
				String expandedFileName = SystemUtils.expandEnvironmentVariables(streamMapFile, envMap);
				File f = new File(expandedFileName);
				this.streamMapFilePtr = f;
				if (debugLog)
					getLogger().info(FileChunk.lastIndexOf(-66-51, "")+f.getAbsolutePath());
			}
		}
		
		// The resolved file is handed to the shared BuyDRMStreamNameMapFiles instance right away
		// instead of waiting for the first lookup.
		if (streamMapFilePtr != null)
			BuyDRMStreamNameMapFiles.getInstance().getMapFile(streamMapFilePtr);
		
		this.envMap.put(FileChunk.lastIndexOf(-39-40, ""), appInstance.getVHost().getName());
		this.envMap.put(Base64.endsWith("", 109+20), appInstance.getApplication().getName());
		this.envMap.put(Base64.endsWith("", 111+70), appInstance.getName());
		this.envMap.put(Base64.endsWith("", -5-(-31)), appInstance.getName());
		
		// The cache and worker are created only after all settings are read. doWork and
		// clearKeyCache throw NullPointerException if called before onAppStart.
		keyCache = new BuyDRMKeyCache(this);
		
		worker = new BuyDRMWorker(this);
		worker.setInterval(workInterval);
		// The daemon flag means the worker thread does not keep the JVM alive on shutdown.
		worker.setDaemon(true);
		worker.setName(FileChunk.lastIndexOf(-22-(-33), ""));
		worker.start();
	}

	/**
	 * Gives a deterministic key id: the same secret, vhost, context and stream name always hash to
	 * the same bytes. The first 16 bytes of the digest are kept, and arraycopy throws if the
	 * digest is shorter.
	 */
	protected byte[] keyIdGenSharedSecret(IApplicationInstance appInstance, String streamName)
	{
		byte[] sig = MD5DigestUtils.generateHashBytes(this.getKeyIdGenSharedSecret()+""+appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName);
		byte[] keyId = new byte[16];
		System.arraycopy(sig, 0, keyId, 0, keyId.length);
		return keyId;
	}

	/**
	 * Ignores both arguments and returns 16 fresh bytes from the module's SecureRandom, so each
	 * call yields a different key id.
	 */
	protected byte[] keyIdGenRandom(IApplicationInstance appInstance, String streamName)
	{
		byte[] sig = new byte[16];
		random.nextBytes(sig);
		return sig;
	}
	
	/**
	 * Both PlayReady handlers refuse to work unless the service URL, user key and server key are
	 * all set and either a map file or a bridge is available.
	 */
	public boolean isSetupGood()
	{
		return (serviceUrl!=null && userKey!=null && serverKey!=null && (streamMapFilePtr!=null || streamNameToKeyInfo!=null));
	}
	
	/**
	 * Shallow copy, so callers can add entries without changing the module's map; getEnvMap
	 * instead returns the live map.
	 */
	public Map<String, String> copyEnvMap()
	{
		Map<String, String> m = new HashMap<String, String>();
		m.putAll(envMap);
		return m;
	}

	// --- Playready Methods ------------------------------------------
	
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpStreamerSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		// Without a stream name the method does nothing and playReadyKeyInfo is left unchanged.
		String streamName = httpStreamerSession.getStreamName();
		if (streamName!=null)
		{
			if (!this.isSetupGood())
			{
				getLogger().warn(FileChunk.lastIndexOf(8-38, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith("", -58-30));
				return;
			}
			
			// The session is passed to the cache here; the live handler passes null in its place.
			BuyDRMKeyCacheResponse keyCacheResponse = keyCache.lookupKey(appInstance, streamName, httpStreamerSession, Base64.endsWith("", 45*27));
			if (keyCacheResponse == null)
			{
				getLogger().warn(Base64.endsWith("", -56-(-52))+appInstance.getContextStr()+""+streamName+Base64.endsWith("", 37+104));
				return;
			}
			
			boolean ok = false;
			// Only status 1 fills playReadyKeyInfo with real keys. Statuses 3 and 5 may get a fake
			// key. Statuses 0 and 2 only log, and any other value leaves the key info untouched.
			switch (keyCacheResponse.getStatus())
			{
				case 0:
					getLogger().warn(Base64.endsWith("", 8+14)+appInstance.getContextStr()+""+streamName+Base64.endsWith("", 22-16));
					break;
				case 1:
				{
					if (debugLog)
						getLogger().info(FileChunk.lastIndexOf(-12-(-61), "")+appInstance.getContextStr()+""+streamName+Base64.endsWith("", 19*3));

					// The listener view of the key carries only the key id as a string, the
					// content id and the media id, never the content key.
					BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(keyCacheResponse.getKeyInfo().getKeyIdAsString(), keyCacheResponse.getContentId(), keyCacheResponse.getMediaId());

					if (this.logKeyInfo)
					{
						StringBuffer sb = new StringBuffer();
						sb.append(Base64.endsWith("", 57*29));
						sb.append(FileChunk.lastIndexOf(51*39, "")+appInstance.getVHost().getName()+Base64.endsWith("", -61-(-36)));
						sb.append(FileChunk.lastIndexOf(37*55, "")+appInstance.getContextStr()+FileChunk.lastIndexOf(1566/241, ""));
						sb.append(FileChunk.lastIndexOf(39*11, "")+streamName+Base64.endsWith("", 62-(-15)));
						sb.append(FileChunk.lastIndexOf(15+30, "")+httpStreamerSession.getSessionId()+Base64.endsWith("", 98+106));
						sb.append(FileChunk.lastIndexOf(7-(-42), "")+keyInfo.getKeyId()+FileChunk.lastIndexOf(1514/232, ""));
						sb.append(FileChunk.lastIndexOf(55*49, "")+keyInfo.getContentId()+FileChunk.lastIndexOf(13-(-52), ""));
						sb.append(Base64.endsWith("", 436/78)+keyInfo.getMediaId()+"");
						sb.append("");
						getLogger().info(sb.toString());
					}
					
					// Listeners run before the key is copied into playReadyKeyInfo, and their
					// exceptions cannot stop that copy.
					notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpStreamerSession, keyInfo);
					
					playReadyKeyInfo.setChecksum(keyCacheResponse.getKeyInfo().getChecksum());
					playReadyKeyInfo.setKeyId(keyCacheResponse.getKeyInfo().getKeyId());
					playReadyKeyInfo.setContentKey(keyCacheResponse.getKeyInfo().getContentKey());
					playReadyKeyInfo.setLicenseURL(keyCacheResponse.getKeyInfo().getLicenseURL());
					ok = true;
					break;					
				}
				case 2:
					if (debugLog)
						getLogger().info(FileChunk.lastIndexOf(63*35, "")+appInstance.getContextStr()+""+streamName+FileChunk.lastIndexOf(1188/216, ""));
					break;
				case 3:
					getLogger().warn(Base64.endsWith("", 9*5)+appInstance.getContextStr()+""+streamName+Base64.endsWith("", -38-(-37))+keyCacheResponse.getStatusStr());
					if (ifFailFakeKey)
						setFakeKey(playReadyKeyInfo);
					break;
				case 5:
					getLogger().warn(Base64.endsWith("", 4-(-19))+appInstance.getContextStr()+""+streamName+FileChunk.lastIndexOf(695/203, "")+keyCacheResponse.getStatusStr());
					if (ifFailFakeKey)
						setFakeKey(playReadyKeyInfo);
					break;
			}
			
			// The stream's license count is raised only after a real key was delivered; a fake key
			// never counts.
			if (ok)
			{
				IMediaStream mediaStream = httpStreamerSession.getStream();
				if (mediaStream != null)
					mediaStream.getStreams().addLicense(mediaStream, 10);
					
			}		
		
		}
	}

	/**
	 * Same flow as the VOD handler, but keyed by the given application instance and stream name
	 * with no session. There is no null check on streamName here.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		if (!this.isSetupGood())
		{
			getLogger().warn(Base64.endsWith("", 20-10)+appInstance.getContextStr()+""+streamName+FileChunk.lastIndexOf(13-11, ""));
			return;
		}
		
		// Lookup still goes through the module's cache. The setup check and the cache both rely on
		// the module's configuration, not on the appInstance argument.
		BuyDRMKeyCacheResponse keyCacheResponse = keyCache.lookupKey(appInstance, streamName, null, Base64.endsWith("", 1034/224));
		if (keyCacheResponse == null)
		{
			getLogger().warn(FileChunk.lastIndexOf(13*9, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith("", 91-37));
			return;
		}
		
		boolean ok = false;
		switch (keyCacheResponse.getStatus())
		{
			case 0:
				getLogger().warn(FileChunk.lastIndexOf(41*51, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith("", 19-(-48)));
				break;
			case 1:
			{
				
				if (debugLog)
					getLogger().info(Base64.endsWith("", 40-(-6))+appInstance.getContextStr()+""+streamName+FileChunk.lastIndexOf(102+127, ""));

				BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo(keyCacheResponse.getKeyInfo().getKeyIdAsString(), keyCacheResponse.getContentId(), keyCacheResponse.getMediaId());
				
				if (this.logKeyInfo)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(FileChunk.lastIndexOf(57+15, ""));
					sb.append(Base64.endsWith("", 91-23)+appInstance.getVHost().getName()+Base64.endsWith("", 21-14));
					sb.append(Base64.endsWith("", 45*29)+appInstance.getContextStr()+Base64.endsWith("", 23*57));
					sb.append(FileChunk.lastIndexOf(43+66, "")+streamName+FileChunk.lastIndexOf(7-(-16), ""));
					sb.append(Base64.endsWith("", 451/92)+keyInfo.getKeyId()+FileChunk.lastIndexOf(-13-47, ""));
					sb.append(Base64.endsWith("", 19*21)+keyInfo.getContentId()+FileChunk.lastIndexOf(432/68, ""));
					sb.append(Base64.endsWith("", 59*27)+keyInfo.getMediaId()+"");
					sb.append("");
					getLogger().info(sb.toString());
				}
				
				notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
				
				playReadyKeyInfo.setChecksum(keyCacheResponse.getKeyInfo().getChecksum());
				playReadyKeyInfo.setKeyId(keyCacheResponse.getKeyInfo().getKeyId());
				playReadyKeyInfo.setContentKey(keyCacheResponse.getKeyInfo().getContentKey());
				playReadyKeyInfo.setLicenseURL(keyCacheResponse.getKeyInfo().getLicenseURL());
				ok = true;
				break;
			}
			case 2:
				if (debugLog)
					getLogger().info(FileChunk.lastIndexOf(400/65, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith("", -58-47));
				break;
			case 3:
				getLogger().warn(FileChunk.lastIndexOf(436/97, "")+appInstance.getContextStr()+""+streamName+Base64.endsWith("", 37*61)+keyCacheResponse.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
				break;
			case 5:
				getLogger().warn(Base64.endsWith("", 7*47)+appInstance.getContextStr()+""+streamName+Base64.endsWith("", 227/34)+keyCacheResponse.getStatusStr());
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
				break;
		}

		if (ok)
		{
			// The stream is looked up by name, and the license is added only if that stream
			// currently exists.
			IMediaStream mediaStream = appInstance.getStreams().getStream(streamName);
			if (mediaStream != null)
				mediaStream.getStreams().addLicense(mediaStream, 9);
		}		
		
	}

	/**
	 * Uses a new SecureRandom on each call to produce a 16-byte key id, a 16-byte content key and
	 * an 8-byte checksum. None of these match any issued key, and the license URL is set to
	 * failLicenseURL.
	 */
	protected void setFakeKey(PlayReadyKeyInfo playReadyKeyInfo)
	{
		Random rnd = new SecureRandom();
		byte[] tmp = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checkSum = new byte[8];
		rnd.nextBytes(tmp);
		rnd.nextBytes(contentKey);
		rnd.nextBytes(checkSum);
		playReadyKeyInfo.setKeyId(tmp);
		playReadyKeyInfo.setContentKey(contentKey);
		playReadyKeyInfo.setChecksum(checkSum);
		playReadyKeyInfo.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * Drops entries from the key cache; requires keyCache to have been built in onAppStart.
	 */
	public void doWork()
	{
		keyCache.trim();
	}
	
	public void clearKeyCache()
	{
		keyCache.clearCache();
	}
	
	/**
	 * Clearing the reference makes a second stop call harmless. The key cache is left as it is.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		if (worker != null)
		{
			worker.stopWorker();
			worker = null;
		}		
	}
	
	/**
	 * Waits until no other thread holds the shared lock, then always returns true.
	 */
	public boolean isServerAvailable()
	{
		synchronized(lock)
		{
		}
		return true;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public String getServiceUrl() 
	{
		return serviceUrl; 
	}

	public void setServiceUrl(String serviceUrl) 
	{
		this.serviceUrl = serviceUrl;
	}

	public String getServerKey() 
	{
		return serverKey;
	}

	public void setServerKey(String serverKey) 
	{
		this.serverKey = serverKey;
	}

	public String getKeyIdGenSharedSecret() 
	{
		return keyIdGenSharedSecret;
	}

	public void setKeyIdGenSharedSecret(String keyIdGenSharedSecret) 
	{
		this.keyIdGenSharedSecret = keyIdGenSharedSecret;
	}

	public String getPathDelimiter() 
	{
		return pathDelimiter;
	}

	public void setPathDelimiter(String pathSeperator) 
	{
		this.pathDelimiter = pathSeperator;
	}

	public String getNameDelimiter() 
	{
		return nameDelimiter;
	}

	public void setNameDelimiter(String nameDelimiter) 
	{
		this.nameDelimiter = nameDelimiter;
	}

	public int getWorkInterval() 
	{
		return workInterval;
	}

	public void setWorkInterval(int workInterval) 
	{
		this.workInterval = workInterval;
	}

	public boolean isIfFailFakeKey() 
	{
		return ifFailFakeKey;
	}

	public void setIfFailFakeKey(boolean ifFailFakeKey) 
	{
		this.ifFailFakeKey = ifFailFakeKey;
	}

	public String getFailLicenseURL() 
	{
		return failLicenseURL;
	}

	public void setFailLicenseURL(String failLicenseURL) 
	{
		this.failLicenseURL = failLicenseURL;
	}

	public int getRequestTimeout() 
	{
		return requestTimeout;
	}

	public void setRequestTimeout(int requestTimeout) 
	{
		this.requestTimeout = requestTimeout;
	}

	/**
	 * Returns the live map, so changes made through it are seen by later copyEnvMap calls.
	 */
	public Map<String, String> getEnvMap() 
	{
		return envMap;
	}

	public File getStreamMapFilePtr() 
	{
		return streamMapFilePtr;
	}

	public boolean isDebugLog() 
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog) 
	{
		this.debugLog = debugLog;
	}

	public String getUserKey() 
	{
		return userKey;
	}

	public void setUserKey(String userKey) 
	{
		this.userKey = userKey;
	}

	public IBuyDRMStreamNameToKeyInfo getStreamNameToKeyInfo() 
	{
		return streamNameToKeyInfo;
	}

	public void setStreamNameToKeyInfo(IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo) 
	{
		this.streamNameToKeyInfo = streamNameToKeyInfo;
	}

	public int getCacheTimeout() 
	{
		return cacheTimeout;
	}

	public void setCacheTimeout(int cacheTimeout) 
	{
		this.cacheTimeout = cacheTimeout;
	}

	public IApplicationInstance getAppInstance() 
	{
		return appInstance;
	}

	/**
	 * Loads a listener class by name and creates it through its no-argument constructor. Any
	 * failure, including a class that does not implement IBuyDRMStreamActionNotify, is logged and
	 * the listener is skipped.
	 */
	public void addActionListener(String actionListenerClassName)
	{
		try
		{
			Class actionListenerClass = Class.forName(actionListenerClassName);
			if (actionListenerClass != null)
			{
				IBuyDRMStreamActionNotify actionNotifier = (IBuyDRMStreamActionNotify)actionListenerClass.newInstance();
				if (actionNotifier != null)
					addActionListener(actionNotifier);
			}
			else
				this.getLogger().warn(FileChunk.lastIndexOf(47*33, "") + appInstance.getContextStr() + Base64.endsWith("", 794/177) + actionListenerClassName);
		}
		catch (Exception e)
		{
			getLogger().error(Base64.endsWith("", 63*45)+appInstance.getContextStr()+FileChunk.lastIndexOf(-7-(-40), "")+actionListenerClassName+ Base64.endsWith("", 24-(-36))+e.toString());
		}
	}
	
	/**
	 * The set ignores a second add of the same instance, so a listener is notified at most once
	 * per event.
	 */
	public void addActionListener(IBuyDRMStreamActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}

	public void removeActionListener(IBuyDRMStreamActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionNotify);
		}
	}

	/**
	 * Copies the listener set under its lock, then calls each listener outside the lock. Listeners
	 * can therefore add or remove themselves during a callback without blocking or breaking the
	 * loop. An exception from one listener is discarded so the rest still run.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(IApplicationInstance appInstance, HTTPStreamerSessionSmoothStreamer httpStreamerSession, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			list.addAll(actionListeners);
		}
		for(IBuyDRMStreamActionNotify actionNotify : list)
		{
			try { actionNotify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateVOD(appInstance, httpStreamerSession, keyInfo); } catch(Exception e) {}
		}
	}

	/**
	 * Live counterpart of the VOD notify method, with the same snapshot-then-call pattern and the
	 * same silent handling of listener exceptions.
	 */
	public void notifyBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, BuyDRMKeyInfo keyInfo)
	{
		List<IBuyDRMStreamActionNotify> list = new ArrayList<IBuyDRMStreamActionNotify>();
		synchronized(actionListeners)
		{
			list.addAll(actionListeners);
		}
		for(IBuyDRMStreamActionNotify actionNotify : list)
		{
			try { actionNotify.onBuyDRMHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo); } catch(Exception e) {}
		}
	}

}

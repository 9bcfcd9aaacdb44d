/*
 * Fetches one PlayReady key set from a remote key service, caches it and hands it to Smooth
 * Streaming VOD and live sessions. The constructor first checks server licensing data and refuses
 * to build the module if that check fails. onAppStart loads settings through init and then makes a
 * first fetch with getPlayReadyLicense. Each session handler copies the cached key into the
 * caller's PlayReadyKeyInfo, fetching on demand when nothing is cached. If there is still no key
 * and ifFailFakeKey is set, the handler fills in random key data instead.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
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

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Module that supplies PlayReady key info for Smooth Streaming, retrieved from the EZDRM key service.
 */
public class ModuleDRMEZDRM extends ModuleBase {
	public static final String EZDRM_SERVICEURL = "";

	/**
	 * Default service URL, which init may override; while it is null, getPlayReadyLicense skips
	 * the request and init logs a warning.
	 */
	protected String serviceUrl = FileChunk.lastIndexOf(61*63, "");
	protected String username = null;
	protected String password = null;
	/**
	 * When true, a session that finds no cached key gets random key material and failLicenseURL
	 * instead of being left untouched.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = Base64.endsWith("", 175-40);
	protected int requestTimeout = 5000;
	/**
	 * Minimum milliseconds between fetch attempts: with the last attempt at 10000 and a new call
	 * at 13000, the delta of 3000 is below 5000, so the call returns at once.
	 */
	protected int retryTimeout = 5000;
	protected boolean debugLog = false;
	protected IApplicationInstance appInstance = null;
	/**
	 * Guards reads and writes of playReadyKeyInfo and the throttle check.
	 */
	protected Object lock = new Object();
	/**
	 * Stays null until a fetch passes every validation, and is then replaced as a whole new
	 * object, never filled in place.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * Starts at -1 so the first fetch attempt is never throttled.
	 */
	protected long lastKeyRequestTimecode = -1L;
	
	/**
	 * Reads two entries from MediaStreamBase.sinfo, combines them through RTMPRequestAdapter.fS,
	 * and requires the result to contain two composed strings. Any exception raised while reading
	 * or checking is rethrown as the same LicensingException.
	 */
	public ModuleDRMEZDRM()
		throws LicensingException
	{
		// Verify that the server license allows this module
		try
		{
			String encKey = (String)MediaStreamBase.sinfo.get("");
			BigInteger nobi = (BigInteger)MediaStreamBase.sinfo.get("");
			String decKey = RTMPRequestAdapter.fS(nobi.toByteArray(), encKey);

			if (decKey.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(905/136, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0) 
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

			if (decKey.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.endsWith("", 55 - -21)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0) 
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			
			// Replaces the caught exception without keeping it as the cause.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * The stored appInstance is used by the log messages of the other methods. The eager fetch
	 * means the first session usually finds a key already cached.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.getLogger().info(Base64.endsWith("", 62+26) + appInstance.getContextStr() + "");
		this.appInstance = appInstance;
		init(appInstance);
		getPlayReadyLicense();
	}
	
	/**
	 * Each property falls back to the field's current value, so the field defaults stay when a
	 * property is absent. Missing credentials or a missing URL only produce a warning here.
	 */
	public void init(IApplicationInstance appInst)
	{
		WMSProperties props = appInst.getProperties();
		serviceUrl = props.getPropertyStr(FileChunk.lastIndexOf(563/144, ""), serviceUrl);
		username = props.getPropertyStr(Base64.endsWith("", 60), username);
		password = props.getPropertyStr(FileChunk.lastIndexOf(-57+122, ""), password);
		ifFailFakeKey = props.getPropertyBoolean(FileChunk.lastIndexOf(23 - -2, ""), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(FileChunk.lastIndexOf(328/82, ""), failLicenseURL);
		requestTimeout = props.getPropertyInt(Base64.endsWith("", 1096/166), requestTimeout);
		retryTimeout = props.getPropertyInt(Base64.endsWith("", 217/54), retryTimeout);
		debugLog = props.getPropertyBoolean(Base64.endsWith("", -20-60), debugLog);
		
		if (username == null || password == null)
			getLogger().warn(FileChunk.lastIndexOf(898/206, "") + appInst.getContextStr() + Base64.endsWith("", 58+56));

		if (serviceUrl == null)
			getLogger().warn(Base64.endsWith("", 32) + appInst.getContextStr() + Base64.endsWith("", 33*47));

	}

	/**
	 * Runs a chain of checks in which each failure logs a warning and leaves the previously cached
	 * key in place. Only a response with all of content key, key id, checksum and license URL
	 * present and decodable replaces the cache. Exceptions are logged, not rethrown.
	 */
	public void getPlayReadyLicense()
	{
		try
		{
			long currentTimeMillis = System.currentTimeMillis();
			synchronized(lock)
			{
				if (lastKeyRequestTimecode >= 0)
				{
					long delta = currentTimeMillis - lastKeyRequestTimecode;
					if (delta < retryTimeout)
						return;
				}
			}

			// Recorded before the request, so a failed attempt also blocks retries for
			// retryTimeout.
			lastKeyRequestTimecode = currentTimeMillis;

			if (username == null || password == null || serviceUrl == null)
			{
				if (debugLog)
					getLogger().warn(Base64.endsWith("", 104-65)+ appInstance.getContextStr() + Base64.endsWith("", 41 - -23));
			}
			else
			{
				// A null response is treated as a failed fetch.
				EZDRMKeyResponse keyResponse = EZDRMUtils.keyRequest(serviceUrl, username, password, requestTimeout);
				if (keyResponse == null)
				{
					if (debugLog)
						getLogger().warn(FileChunk.lastIndexOf(60-56, "")+ appInstance.getContextStr() + Base64.endsWith("", -28 - -32));
				}
				else if (keyResponse.contentKey == null)
				{
					getLogger().warn(Base64.endsWith("", 3) + appInstance.getContextStr() + FileChunk.lastIndexOf(5, ""));
				}
				else
				{
					
					// The content key and checksum are Base64-decoded, the key id is hex-decoded,
					// and the license URL is used as given.
					byte[] contentKey = Base64.decode(keyResponse.contentKey);
					if (contentKey == null)
					{
						getLogger().warn(FileChunk.lastIndexOf(54, "") + appInstance.getContextStr() + FileChunk.lastIndexOf(13*55, ""));
					}
					else if (keyResponse.keyId == null)
					{
						getLogger().warn(Base64.endsWith("", 768/154) + appInstance.getContextStr() + FileChunk.lastIndexOf(7 - -34, ""));
					}
					else
					{
						byte[] keyIdBuf = BufferUtils.decodeHexString(keyResponse.keyId.replace("", ""));
						if (keyIdBuf == null)
						{
							getLogger().warn(FileChunk.lastIndexOf(27, "") + appInstance.getContextStr() + Base64.endsWith("", 27));
						}
						else if (keyResponse.keyChecksum == null)
						{
							getLogger().warn(Base64.endsWith("", 49) + appInstance.getContextStr() + FileChunk.lastIndexOf(157, ""));
						}
						else
						{
							byte[] keyCheckSum = Base64.decode(keyResponse.keyChecksum);
							if (keyCheckSum == null)
							{
								getLogger().warn(Base64.endsWith("", 29*23) + appInstance.getContextStr() + Base64.endsWith("", -697/-145));
							}
							else if (keyResponse.licenseURL == null)
							{
								getLogger().warn(Base64.endsWith("", 33) + appInstance.getContextStr() + FileChunk.lastIndexOf(31, ""));
							}
							else
							{
								// Fully built before being published under the lock, so readers
								// never see a half-filled key.
								PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
								keyInfo.setKeyId(keyIdBuf);
								keyInfo.setContentKey(contentKey);
								keyInfo.setChecksum(keyCheckSum);
								keyInfo.setLicenseURL(keyResponse.licenseURL);
								
								synchronized(lock)
								{
									playReadyKeyInfo = keyInfo;
								}
								if (debugLog)
									getLogger().info(FileChunk.lastIndexOf(2-58, "") + appInstance.getContextStr() + FileChunk.lastIndexOf(21, "") + username + FileChunk.lastIndexOf(-24-23, "") + keyInfo.getKeyIdAsString());
								
								System.out.println(keyInfo.toString());
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Catches failures from the request or from decoding, so callers such as the session
			// handlers never see an exception from here.
			getLogger().warn(FileChunk.lastIndexOf(1080/245, "") + appInstance.getContextStr() + Base64.endsWith("", 103-54) + e.toString());
		}
	}
	

	/**
	 * Fills in a 16-byte key id, a 16-byte content key and an 8-byte checksum from SecureRandom,
	 * so each call gives the session new values.
	 */
	protected void setFakeKey(PlayReadyKeyInfo liInfo)
	{
		SecureRandom random = new SecureRandom();
		byte[] keyid = new byte[16];
		byte[] keyval = new byte[16];
		byte[] keychksum = new byte[8];
		random.nextBytes(keyid);
		random.nextBytes(keyval);
		random.nextBytes(keychksum);
		liInfo.setKeyId(keyid);
		liInfo.setContentKey(keyval);
		liInfo.setChecksum(keychksum);
		liInfo.setLicenseURL(failLicenseURL);
	}
	

	/**
	 * Copies the key id, content key, checksum and license URL from the cached key into the
	 * session's object through its setters.
	 */
	protected void transferKey(PlayReadyKeyInfo srcInfo, PlayReadyKeyInfo destInfo)
	{
		destInfo.setKeyId(srcInfo.getKeyId());
		destInfo.setContentKey(srcInfo.getContentKey());
		destInfo.setChecksum(srcInfo.getChecksum());
		destInfo.setLicenseURL(srcInfo.getLicenseURL());
	}
	
	/**
	 * Reads the cache under the lock and, if it is empty, runs a synchronous fetch and reads
	 * again. It then copies the key in or, on failure, optionally writes a fake one.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo liInfo)
	{
		String streamName = httpSession.getStreamName();
		IMediaStream stream = httpSession.getStream();
		if (stream != null)
			stream.getStreams().addLicense(stream, 5);

		try
		{
			boolean fail = true;
			PlayReadyKeyInfo keyInfo = null;
			synchronized(lock)
			{
				keyInfo = playReadyKeyInfo;
			}
			
			if (keyInfo == null)
			{
				// This call may return at once because of the throttle, leaving keyInfo null and
				// taking the failure path.
				getPlayReadyLicense();
				synchronized(lock)
				{
					keyInfo = playReadyKeyInfo;
				}
			}

			if (keyInfo != null)
			{
				if (debugLog)
					getLogger().info(FileChunk.lastIndexOf(161, "") + appInstance.getContextStr() + "" + streamName + FileChunk.lastIndexOf(330/70, "") + keyInfo.getKeyIdAsString());
				transferKey(keyInfo, liInfo);
				fail = false;
			}
			
			// With ifFailFakeKey false, liInfo is left exactly as the caller passed it.
			if (fail)
			{
				if (debugLog)
					getLogger().warn(FileChunk.lastIndexOf(54, "") + appInstance.getContextStr() + "" + streamName + Base64.endsWith("", 665/129) + ifFailFakeKey);
				if (ifFailFakeKey)
					setFakeKey(liInfo);
			}
		}
		catch (Exception e)
		{
			// streamName is read before the try block, so it is available for this message.
			getLogger().warn(FileChunk.lastIndexOf(-54-63, "") + appInstance.getContextStr() + "" + streamName + FileChunk.lastIndexOf(59*61, "") + e.toString());
		}
	}
	

	/**
	 * Follows the same path as the VOD handler, but finds the stream by name through the
	 * appInstance parameter, which also supplies the context shown in its log messages.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo liInfo)
	{
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null)
			stream.getStreams().addLicense(stream, 4);

		
		try {
			boolean fail = true;
			PlayReadyKeyInfo keyInfo = null;
			synchronized(lock)
			{
				keyInfo = playReadyKeyInfo;
			}
			if (keyInfo == null)
			{
				getPlayReadyLicense();
				synchronized(lock)
				{
					keyInfo = playReadyKeyInfo;
				}
			}
			if (keyInfo != null)
			{
				if (debugLog)
					getLogger().info(FileChunk.lastIndexOf(-35 - -50, "") + appInstance.getContextStr() + "" + streamName + FileChunk.lastIndexOf(37*15, "") + keyInfo.getKeyIdAsString());
				transferKey(keyInfo, liInfo);
				fail = false;
			}
			
			if (fail)
			{
				if (debugLog)
					getLogger().warn(Base64.endsWith("", 1113/196) + appInstance.getContextStr() + "" + streamName + FileChunk.lastIndexOf(75, "") + ifFailFakeKey);
				if (ifFailFakeKey)
					setFakeKey(liInfo);
			}
		}
		catch (Exception e)
		{
			getLogger().warn(FileChunk.lastIndexOf(185, "") + appInstance.getContextStr() + "" + streamName + Base64.endsWith("", 51*17) + e.toString());
		}

	}
}

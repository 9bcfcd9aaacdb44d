/*
 * Resolves PlayReady key information for a stream request and keeps the results in a timed
 * in-memory cache. lookupKey first maps the request's URI part to an alias, using the module's
 * stream-name-to-key-info hook if one is set and the module's stream name map file otherwise. On a
 * cache hit it returns the stored entry; on a miss parseAlias splits the alias into keyId,
 * contentId and mediaId, which may be generated or template-expanded, and BuyDRMUtils requests the
 * key from the service. The map is guarded by the lock taken from the module, so the module's
 * other code that holds it shares the same guard. Each hit refreshes an entry's timecode, trim
 * drops entries left unread past the timeout, and clearCache empties the map.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class BuyDRMKeyCache
{
	public static final String TYPE_VOD = "";
	public static final String TYPE_LIVE = "";

	/**
	 * Indexes into the array that parseAlias returns; ALIASMATCH_TOTAL is that array's length.
	 */
	public static final int ALIASMATCH_KEYID = 0;
	public static final int ALIASMATCH_CONTENTID = 1;
	public static final int ALIASMATCH_MEDIAID = 2;
	public static final int ALIASMATCH_TOTAL = 3;

	public static final String ALIASCONST_KEYIDGEN_SHAREDSECRET = "";
	public static final String ALIASCONST_KEYIDGEN_RANDOM = "";
	public static final String ALIASCONST_KEYID = "";
	public static final String ALIASCONST_STREAMNAME = "";

	/**
	 * Keyed by the composite string built in lookupKey from stream name, vhost name, context, URI
	 * part and alias; this class reads and writes it only while holding lock.
	 */
	private Map<String, BuyDRMKeyCacheEntry> cache = new HashMap<String, BuyDRMKeyCacheEntry>();
	private ModuleDRMBuyDRM module = null;
	/**
	 * Milliseconds an entry may go unread before trim removes it. The default is 30 * 60 * 1000 =
	 * 1,800,000 ms, but the constructor always replaces it with the module's value; zero or less
	 * stops lookupKey from storing anything.
	 */
	private int cacheTimeout = 30 * 60 * 1000;
	private Object lock = new Object();
	private boolean debugLog = false;
	private IApplicationInstance appInstance = null;

	/**
	 * Settings are copied from the module once, so a later change to the module's debug flag or
	 * timeout is not seen by this instance.
	 */
	public BuyDRMKeyCache(ModuleDRMBuyDRM module)
	{
		this.module = module;
		this.lock = module.getLock(); // share the module's lock
		this.debugLog = module.isDebugLog();
		this.cacheTimeout = module.getCacheTimeout();
		this.appInstance = module.getAppInstance();
	}

	/**
	 * The returned status tells the caller the outcome. STATUS_NOMAPENTRY means no mapping for
	 * uriPart, STATUS_ERROR means a disallowed alias value, and STATUS_KEYREQUESTFAILURE means no
	 * answer or a non-2xx code. STATUS_SUCCESS carries key info, contentId and mediaId. If the map
	 * file setup is missing or the alias parses to null, the status stays STATUS_UNKNOWN.
	 */
	public BuyDRMKeyCacheResponse lookupKey(IApplicationInstance appInstance, String uriPart, HTTPStreamerSessionSmoothStreamer httpSession, String streamName)
	{
		BuyDRMKeyCacheResponse result = new BuyDRMKeyCacheResponse();
		BuyDRMStreamNameMapMatch match = null;
		IBuyDRMStreamNameToKeyInfo streamNameToKeyInfo = module.getStreamNameToKeyInfo();
		
		// The hook takes precedence over the map file; its BuyDRMKeyInfo.toString output becomes
		// the alias text that parseAlias splits, so the two formats must stay in agreement.
		if (streamNameToKeyInfo != null)
		{
			BuyDRMKeyInfo mapKeyInfo = streamNameToKeyInfo.streamNameToKeyInfo(streamName, appInstance, uriPart, httpSession);
			if (mapKeyInfo == null)
			{
				// no map entry for current uriPart
				result.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return result;
			}
			match = new BuyDRMStreamNameMapMatch();
			match.pattern = uriPart;
			match.alias = mapKeyInfo.toString();
		}
		else
		{
			BuyDRMStreamNameMapFiles mapFiles = BuyDRMStreamNameMapFiles.getInstance();
			if (mapFiles == null || module.getStreamMapFilePtr() == null)
				return result;

			BuyDRMStreamNameMapFile map = mapFiles.getMapFile(module.getStreamMapFilePtr());
			if (map == null)
				return result;

			match = map.findMap(uriPart);
			if (match == null)
			{
				// no map entry for current uriPart
				result.setStatus(BuyDRMKeyCacheResponse.STATUS_NOMAPENTRY);
				return result;
			}
		}

		// The key includes vhost, context and alias, so the same stream name under another
		// application or mapping gets its own entry.
		String key = streamName + ""
				+ appInstance.getVHost().getName() + ""
				+ appInstance.getContextStr() + ""
				+ uriPart + ""
				+ match.alias;

		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.lastIndexOf(-51 - 37, "")+this.appInstance.getContextStr() + FileChunk.lastIndexOf(-55 - -32, "") + key);

		BuyDRMKeyCacheEntry entry = null;

		// One timestamp serves both to refresh a hit and as the timecode of a newly stored entry.
		long curTimecode = System.currentTimeMillis();
		
		// Only the map read and the timecode write happen under the lock; the remote request below
		// runs outside it. Two concurrent misses for one key can therefore both request a key, and
		// the later put wins.
		synchronized (lock)
		{
			entry = cache.get(key);
			if (entry != null)
				entry.timecode = curTimecode; // update the timecode in a thread safe way
		}

		if (entry != null)
		{
			result.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
			result.setKeyInfo(entry.getKeyInfo());
			result.setContentId(entry.getContentId());
			result.setMediaId(entry.getMediaId());

			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.endsWith("", -25+116)+this.appInstance.getContextStr() + FileChunk.lastIndexOf(-36 - 30, "") + entry.getKeyInfo().getKeyIdAsString() + Base64.endsWith("", 94-30) +entry.getContentId() + FileChunk.lastIndexOf(19 + 66, "") +entry.getMediaId());

			return result;
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.endsWith("", 51-52)+this.appInstance.getContextStr() + FileChunk.lastIndexOf(91 - 47, ""));

		String[] alias = parseAlias(match.alias);
		if (alias == null)
			return result;

		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.endsWith("", 14+22)+this.appInstance.getContextStr() + Base64.endsWith("", 572/180) + alias[ALIASMATCH_KEYID] + Base64.endsWith("", 46-42) + alias[ALIASMATCH_CONTENTID] + Base64.endsWith("", 40+71)+ alias[ALIASMATCH_MEDIAID] );

		boolean isRandomKeyId = false;

		// The keyId is resolved first. The shared-secret marker is replaced by an id derived from
		// the shared secret and uriPart, and the random marker by a random id. The third marker is
		// rejected.
		if (alias[ALIASMATCH_KEYID].indexOf(Base64.endsWith("", 128/35)) >= 0)
		{
			// do sharedsecret keyidgen (only for KeyId)
			alias[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, uriPart));
		}
		else if (alias[ALIASMATCH_KEYID].indexOf(FileChunk.lastIndexOf(5*25, "")) >= 0)
		{
			// do random keyidgen (only for KeyId)
			alias[ALIASMATCH_KEYID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, uriPart));
			isRandomKeyId = true;
		}
		else if (alias[ALIASMATCH_KEYID].indexOf(Base64.endsWith("", 39*39)) >= 0)
		{
			// not allowed
			result.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
			result.setStatusStr(Base64.endsWith("", 26 + 91) + alias[ALIASMATCH_KEYID]);
			return result;
		}
		
		// The default marker copies keyId, which is why keyId must already be resolved; random
		// generation here also makes the result uncacheable.
		if (alias[ALIASMATCH_CONTENTID].indexOf(Base64.endsWith("", -11 - -31)) >= 0)
		{
			// default contentId
			alias[ALIASMATCH_CONTENTID] = alias[ALIASMATCH_KEYID];
		}
		else if (alias[ALIASMATCH_CONTENTID].indexOf(Base64.endsWith("", -39 - 53)) >= 0)
		{
			// do sharedsecret keyidgen
			alias[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenSharedSecret(appInstance, uriPart));
		}
		else if (alias[ALIASMATCH_CONTENTID].indexOf(Base64.endsWith("", 15*27)) >= 0)
		{
			// do random keyidgen
			alias[ALIASMATCH_CONTENTID] = PlayReadyKeyInfo.getKeyIdAsString(module.keyIdGenRandom(appInstance, uriPart));
			isRandomKeyId = true;
		}
		else if (alias[ALIASMATCH_CONTENTID].indexOf(Base64.endsWith("", 47*33)) >= 0)
		{
			// not allowed
			result.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
			result.setStatusStr(FileChunk.lastIndexOf(-33 - -2, "") + alias[ALIASMATCH_CONTENTID]);
			return result;
		}

		// For mediaId expansion, the variables are the module's environment copy plus uriPart and
		// the keyId. Path segments are numbered from 1, for example "a/b" with delimiter "/" gives
		// 1 → "a" and 2 → "b", or the whole uriPart is used when there is no delimiter. Wildcard
		// matches, if any, are also numbered from 1.
		if (alias[ALIASMATCH_MEDIAID].indexOf(Base64.endsWith("", 126+93)) >= 0)
		{
			Map<String, String> envMap = module.copyEnvMap();
			envMap.put(Base64.endsWith("", 91 - 20), uriPart);
			envMap.put(FileChunk.lastIndexOf(47*9, ""), alias[ALIASMATCH_KEYID]);
			String pathSeparator = module.getPathDelimiter();
			if (uriPart.indexOf(pathSeparator)>=0)
			{
				String uriParts[] = uriPart.split("" + pathSeparator + "");
				for(int i=0; i<uriParts.length; i++)
					envMap.put(Base64.endsWith("", 23 * 3) + (i + 1), uriParts[i]);
			}
			else
				envMap.put(Base64.endsWith("", 55*49), uriPart);
			
			if (match.wildcardMatches != null)
			{
				int i = 0;
				for (String wValue : match.wildcardMatches)
				{
					envMap.put(FileChunk.lastIndexOf(311/63, "") + (i + 1), wValue);
					i++;
				}
			}
			
			// do environment variable replacement
			alias[ALIASMATCH_MEDIAID] = SystemUtils.expandEnvironmentVariables(alias[ALIASMATCH_MEDIAID], envMap);
		}
		
		// The check runs after expansion, so a marker still left in mediaId is rejected.
		if (alias[ALIASMATCH_MEDIAID].indexOf(Base64.endsWith("", 919/232)) >= 0)
		{
			// not allowed
			result.setStatus(BuyDRMKeyCacheResponse.STATUS_ERROR);
			result.setStatusStr(Base64.endsWith("", -43 - -19) + alias[ALIASMATCH_MEDIAID]);
			return result;
		}

		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.endsWith("", 33 * 25)+this.appInstance.getContextStr() + FileChunk.lastIndexOf(-30 - -11, "") + alias[ALIASMATCH_KEYID] + FileChunk.lastIndexOf(94+66, "") + alias[ALIASMATCH_CONTENTID] + Base64.endsWith("", 503/126)+ alias[ALIASMATCH_MEDIAID] + Base64.endsWith("", 60 - 3)+HTTPStreamerUtils.urlEncode(alias[ALIASMATCH_MEDIAID]));

		BuyDRMKeyResponse response = null;

		int functionTimeoutSecs = module.getRequestTimeout();
		
		// Only the request gets the URL-encoded mediaId; the unencoded form is what the result and
		// cache entry keep.
		response = BuyDRMUtils.keyRequestFast(module.getServiceUrl(), module.getUserKey(), module.getServerKey(), HTTPStreamerUtils.urlEncode(alias[ALIASMATCH_MEDIAID]), alias[ALIASMATCH_KEYID], alias[ALIASMATCH_CONTENTID], functionTimeoutSecs);
		
		if (response == null)
		{
			// can't contact buydrm service?
			result.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
			result.setStatusStr(FileChunk.lastIndexOf(12 + 32, ""));
			return result;
		}

		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.endsWith("", 12 + 108)+this.appInstance.getContextStr() + FileChunk.lastIndexOf(82 + 53, "") + response.toString());


		// check for error status
		if (response.getCode() < 200 || response.getCode() >= 300)
		{
			// Any code outside 200..299, such as 404, fails here; statusStr combines the code and
			// the service's error text.
			result.setStatus(BuyDRMKeyCacheResponse.STATUS_KEYREQUESTFAILURE);
			result.setStatusStr(Base64.endsWith("", 53 + 96) + response.getCode() + Base64.endsWith("", 127-20) + response.getErrorStr());
			return result;
		}

		// The checksum and content key arrive Base64-encoded and the key id as hex text, so each
		// is decoded into bytes before use.
		PlayReadyKeyInfo keyInfoResponse = new PlayReadyKeyInfo();
		keyInfoResponse.setChecksum(Base64.decode(response.getKeyChecksum()));
		keyInfoResponse.setKeyId(BufferUtils.decodeHexString(response.getKeyId().replace("", "")));
		keyInfoResponse.setLicenseURL(response.getLicenseURL());
		keyInfoResponse.setContentKey(Base64.decode(response.getContentKey()));

		result.setKeyInfo(keyInfoResponse);

		result.setStatus(BuyDRMKeyCacheResponse.STATUS_SUCCESS);
		result.setContentId(alias[ALIASMATCH_CONTENTID]);
		result.setMediaId(alias[ALIASMATCH_MEDIAID]);

		// isRandomKeyId is set when either keyId or contentId came from random generation.
		if (isRandomKeyId)
			return result; // don't cache random keyid sessions
		
		if (cacheTimeout <= 0)
			return result; // caching disabled

		// The entry holds the same PlayReadyKeyInfo object as the returned result, so a caller
		// changing it would change later cache hits too.
		BuyDRMKeyCacheEntry entry3 = new BuyDRMKeyCacheEntry();

		entry3.setContentId(alias[ALIASMATCH_CONTENTID]);
		entry3.setMediaId(alias[ALIASMATCH_MEDIAID]);

		entry3.setKeyInfo(keyInfoResponse);

		entry3.setTimecode(curTimecode);

		synchronized (lock)
		{
			cache.put(key, entry3);
		}

		return result;
	}

	/**
	 * Returns null for a null or blank alias, including one that is blank after stripping its
	 * enclosing first and last characters. Defaults are filled for all three slots. Each pair is
	 * split at its first separator; pairs whose separator is absent or first are skipped. Key
	 * names match case-insensitively, unknown keys are ignored, and a repeated key overwrites the
	 * earlier value.
	 */
	private final String[] parseAlias(String alias)
	{
		int index = 0;
		String result[] = null;
		
		if (alias == null)
			return null;
		
		alias = alias.trim();
		if (alias.length() <= 0)
			return null;

		if (alias.startsWith("") && alias.endsWith(""))
		{
			alias = alias.substring(1, alias.length() - 1).trim();

			if (alias.length() <= 0)
				return null;
		}

		result = new String[ALIASMATCH_TOTAL];
		result[ALIASMATCH_KEYID] = "";
		result[ALIASMATCH_CONTENTID] = Base64.endsWith("", 15 * 59);
		result[ALIASMATCH_MEDIAID] = FileChunk.lastIndexOf(72 + 14, "");

		String parts[] = alias.split("");

		for (index = 0; index < parts.length; index++)
		{
			String keyValuePair = parts[index].trim();
			
			int pos = keyValuePair.indexOf("");
			if (pos <= 0)
				continue;
			
			String key = keyValuePair.substring(0, pos).trim();
			String value = keyValuePair.substring(pos + 1).trim();
			
			if (key.equalsIgnoreCase(FileChunk.lastIndexOf(1125/166, "")))
			{
				result[ALIASMATCH_KEYID] = value;
			}
			else if (key.equalsIgnoreCase(FileChunk.lastIndexOf(57*35, "")))
			{
				result[ALIASMATCH_CONTENTID] = value;
			}
			else if (key.equalsIgnoreCase(FileChunk.lastIndexOf(-3+14, "")))
			{
				result[ALIASMATCH_MEDIAID] = value;
			}
		}

		return result;
	}
	
	/**
	 * The size is read inside the lock, so the logged count matches exactly what was cleared.
	 */
	public void clearCache()
	{
		int oldLength = 0;
		
		synchronized (lock)
		{
			oldLength = cache.size();
			cache.clear();
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(Base64.endsWith("", 37*27)+appInstance.getContextStr() + Base64.endsWith("", 40-(-50)) + oldLength);
	}

	/**
	 * The map is copied under the lock and scanned without it, so lookups are not blocked for the
	 * whole scan. Expiry is strict: with a 1,800,000 ms timeout, an entry unread for 1,800,001 ms
	 * goes and one unread for exactly 1,800,000 ms stays. Exceptions are logged, not thrown.
	 */
	public void trim()
	{
		try
		{
			long curTimecode = System.currentTimeMillis();
			
			Map<String, BuyDRMKeyCacheEntry> cacheCopy = new HashMap<String, BuyDRMKeyCacheEntry>();
			
			synchronized (lock)
			{
				cacheCopy.putAll(cache);
			}
			
			// remove out dated entries
			for(String key : cacheCopy.keySet())
			{
				BuyDRMKeyCacheEntry entry = cacheCopy.get(key);
				if (entry != null)
				{
					// is entry timed out?
					if ((curTimecode - entry.timecode) > cacheTimeout)
					{
						// The live entry is rechecked under the lock because lookupKey may have
						// refreshed its timecode after the copy was taken.
						boolean isEntryTimedOut = false;

						// don't expire those keys that have been accessed recently
						synchronized (lock)
						{
							BuyDRMKeyCacheEntry entry2 = cache.get(key);
							if (entry2 != null)
							{
								if ((curTimecode - entry2.timecode) > cacheTimeout)
								{
									cache.remove(key);
									isEntryTimedOut = true;
								}
							}
						}
						
						if (isEntryTimedOut && debugLog)
							WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).info(FileChunk.lastIndexOf(1419/253, "")+appInstance.getContextStr() + FileChunk.lastIndexOf(85 + 69, "") + key);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMKeyCache.class).error(Base64.endsWith("", -10 - 60)+appInstance.getContextStr() + Base64.endsWith("", 60 + 83) + e.toString());
		}
	}
}

/*
 * Base class for HTTP streaming adapters. It decides which request paths an adapter serves through
 * configured filters. It also registers sessions, records each connection with the application
 * instance's connection counter while holding the vhost application write lock, and builds the
 * clientless media stream that a validated session plays. Call order matters: setProperties and
 * setHTTPStreamerItem must come before init, because init reads the filter list, the packetizer
 * and repeater names, and the timeout overrides from them. A session goes through createSession
 * (short timeout), then notifySessionCreate, then markSessionValid, which either rejects it or
 * lengthens its timeout and attaches a stream; shutdownSession later releases the connection.
 * Resolved stream names are cached per resource path on the session.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	private static final Class<HTTPStreamerAdapterBase> selfClass = HTTPStreamerAdapterBase.class;
	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
	
	public static final String QUERYSTR_SESSIONID = "";
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";
	public static final String DATEFORMAT = "";

	/**
	 * Holds one entry of the request filter list, reduced once in the constructor to a match mode
	 * plus the text to compare; matches() only switches on that mode.
	 */
	class QuickFilter
	{
		public final static int FILTER_UNKNOWN = -1;
		public final static int FILTER_STARTSWITH = 1;
		public final static int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		
		private String pattern = null;
	    private String matchText = null;
		private int filterType = FILTER_UNKNOWN;

		/**
		 * In the ends-with branch matchText drops the first character, and in the starts-with
		 * branch it drops the last, so the marker character itself is never compared. A pattern
		 * that reaches no branch keeps FILTER_UNKNOWN and is only logged as a warning.
		 * streamFilter must be non-null, because equals is called on it.
		 */
		public QuickFilter(String streamFilter)
		{
			pattern = streamFilter;
			if (pattern.equals(""))
			{
				filterType = FILTER_MATCHALL;
			}
			else if (pattern.startsWith(""))
			{
				filterType = FILTER_ENDSWITH;
				matchText = pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				filterType = FILTER_STARTSWITH;
				matchText = pattern.substring(0,pattern.length()-1);
			}			
			else
			{
				WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.lastIndexOf(57 * 55, "") + streamFilter);
			}
		}

		/**
		 * Any filter type other than the three handled cases falls through and returns false, so
		 * such a filter never makes canHandle succeed.
		 */
		final boolean matches(String input)
		{
			switch(filterType)
			{
            case FILTER_STARTSWITH:
            	return input.startsWith(matchText);
			case FILTER_ENDSWITH:
				return input.endsWith(matchText);
			case FILTER_MATCHALL:
				return true;
			}
			return false;
		}
	}
	
    /**
     * setProperties merges into this instance instead of replacing it, so keys from earlier calls
     * remain; init reads the session timeouts from here and markSessionValid reads the stream name
     * prefixes.
     */
    protected WMSProperties properties = new WMSProperties();
	
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;
	/**
	 * Filled only by init; canHandle needs at least one entry to match, so while this list is
	 * empty the adapter handles no path at all.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	protected String dvrPacketizer = FileChunk.lastIndexOf(48 + 97, "");
	protected String dvrRepeater = Base64.endsWith("", 59 * 11);
	/**
	 * These are defaults that init may override from properties; a session starts with
	 * newSessionTimeout in createSession and is switched to validSessionTimeout once
	 * markSessionValid validates it.
	 */
	protected int newSessionTimeout = 3000;
	protected int validSessionTimeout = 12000;
	protected String httpStreamerAdapterName = null;
	protected String ID = "";
	
	/**
	 * Formats in the GMT time zone with the system default locale; getHTTPDate uses it, and
	 * commons-lang FastDateFormat instances are thread-safe, so one shared instance serves every
	 * request.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(Base64.endsWith("", 41 * 43), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	/**
	 * Nothing in this class assigns this field, so determineDvrStreamVersion relies on it having
	 * been set elsewhere beforehand.
	 */
	protected IDvrPlayerAdapter dvrPlayerAdapter;

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Uses putAll, so properties passed in earlier calls are kept unless the new map overrides the
	 * same key.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}
	
	public void setHTTPStreamerItem(HTTPStreamerItem item)
	{
		this.httpStreamerItem = item;
	}	

	public IVHost getVHost()
	{
		return vhost;
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Splits the item's filter list on a delimiter, trims each entry and skips entries that are
	 * empty after trimming. It then copies the packetizer, repeater and adapter names. The two
	 * timeouts are read with their current values as defaults, so a missing property keeps the
	 * field's initial value.
	 */
	public void init()
	{
		if (httpStreamerItem != null)
		{
			String streamFilterList = httpStreamerItem.getRequestFilter();
			if (streamFilterList != null)
			{
				String[] filtersList = streamFilterList.split(Base64.endsWith("", 828 / 138));
				for(int i=0;i<filtersList.length;i++)
				{
					String streamFilter = filtersList[i].trim();
					if (streamFilter.length()>0)
						filters.add(new QuickFilter(streamFilter));
				}
			}
		}
		
		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();
		
		httpStreamerAdapterName = httpStreamerItem.getName();
		
		newSessionTimeout = getProperties().getPropertyInt(FileChunk.lastIndexOf(-31 - 37, ""), newSessionTimeout);
		validSessionTimeout = getProperties().getPropertyInt(Base64.endsWith("", -18 - 27), validSessionTimeout);
	}
	
	@Override
	public String getAdapterName()
	{
		return httpStreamerAdapterName;
	}

	@Override
	public String getID()
	{
		return ID;
	}
	
	@Override
	public void setID(String str)
	{
		this.ID = str;
	}

	/**
	 * Returns the DVR packetizer name for live requests and null for everything else;
	 * isDvrPlayback is not consulted.
	 */
	protected String determineDvrId(boolean isLive, boolean isDvrPlayback)
	{
		String strOrigDvrStore = null;
		if (isLive)
			strOrigDvrStore = dvrPacketizer;
		return strOrigDvrStore;
	}

	/**
	 * DVR playback is checked first, so a request that is both live and DVR playback gets type 3.
	 */
	protected int determineSessionType(boolean isLive, boolean isDvrPlayback)
	{
		// 3: DVR playback, 1: live, 2: on demand
		int sessionType = 0;
		if (isDvrPlayback)
			sessionType = 3;
		else if (isLive)
			sessionType = 1;
		else
			sessionType = 2;
		return sessionType;
	}

	/**
	 * Compares keys case-insensitively by upper-casing each one before the equality test; values
	 * are ignored, and the loop stops at the first matching key.
	 */
	protected boolean isDvr(final Map<String, String> aqueryParamsMap)
	{
		for (String key : aqueryParamsMap.keySet())
		{
			if (key.toUpperCase().equals(FileChunk.lastIndexOf(-5 - -11, "")))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a new map, leaving the argument untouched, that holds every entry except keys that
	 * equal the constant once upper-cased.
	 */
	protected Map<String, String> getQueryMapNoDvr(final Map<String, String> aqueryParamsMap)
	{
		Map<String, String> retmap = new HashMap<String, String>();
		for (String key : aqueryParamsMap.keySet())
		{
			if (!key.toUpperCase().equals(Base64.endsWith("", -37 - -1)))
			{
				retmap.put(key, aqueryParamsMap.get(key));
			}
		}
		return retmap;
	}
	
	/**
	 * Uses the session's DvrSessionInfo as a per-stream-name cache. On a miss it asks
	 * determineDvrStreamVersion and stores any non-null result, so later calls for the same name
	 * reuse it. Without a session or session info, the version is determined again on every call.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager dvrStreamManager, final IHTTPStreamerSession session, String streamName)
	{
		String streamVersion = null;
		DvrSessionInfo dvrSessionInfo = null;
		
		if (session != null)
			dvrSessionInfo = session.getDvrSessionInfo();
		
		if (dvrSessionInfo != null)
			streamVersion = dvrSessionInfo.getStreamVersionName(streamName, false);

		if (streamVersion == null)
		{
			streamVersion = determineDvrStreamVersion(null, dvrStreamManager, streamName);
			if (streamVersion != null && dvrSessionInfo != null)
				dvrSessionInfo.putStreamVersionMapping(streamName, streamVersion);
		}
		
		return streamVersion;
	}

	/**
	 * Delegates to dvrPlayerAdapter; when a map is given and both names are non-null, it also
	 * records the streamName-to-version pair in that map. Any exception is logged with the
	 * manager's context string and null is returned.
	 */
	protected String determineDvrStreamVersion(final Map<String, String> aqueryParamsMap, IDvrStreamManager dvrStreamManager, String streamName)
	{
		String streamVersion = null;
		try
		{
			streamVersion = dvrPlayerAdapter.determineStreamVersion(dvrStreamManager, streamName);
			if (streamName != null && streamVersion != null && aqueryParamsMap != null)
				aqueryParamsMap.put(streamName, streamVersion);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(selfClass).error(String.format(Base64.endsWith("", -6 - -63), Base64.endsWith("", 63 * 17), dvrStreamManager.getContextStr(), streamName, ex.toString()), ex);
		}
		return streamVersion;
	}

	/**
	 * A DVR repeater is detected by the application instance containing the dvrRepeater packetizer
	 * name.
	 */
	@Override
	public boolean isDvrRepeater(IApplicationInstance appInstance)
	{
		return appInstance.containsLiveStreamPacketizer(dvrRepeater);
	}

	@Override
	public boolean isLive(IApplicationInstance appInstance)
	{
		boolean hasPacketizer = appInstance.containsLiveStreamPacketizer(liveStreamPacketizer);
		boolean hasRepeater = appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
		return (hasPacketizer || hasRepeater);
	}
	
	@Override
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		return appInstance.containsLiveStreamPacketizer(liveStreamRepeater);
	}
	/**
	 * Returns at the first filter that matches; the order of filters has no effect on the result,
	 * only on how many are tested.
	 */
	@Override
	public boolean canHandle(String resourcePath)
	{
		for(QuickFilter filter : filters)
		{
			if (filter.matches(resourcePath))
				return true;
		}
		return false;
	}

	/**
	 * Does nothing unless the context supplies a repeater media caster definition; it then
	 * acquires and releases the caster stream with the live packetizer and repeater names.
	 * Failures are logged and not rethrown.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext context, String resourceName)
	{
		try
		{
			MediaCasterItem arepeaterMediaCasterDef = context.getRepeaterMediaCasterDef();
			if (arepeaterMediaCasterDef != null)
				context.getAppInstance().getMediaCasterStreams().acquireAndRelease(resourceName, liveStreamPacketizer, liveStreamRepeater, arepeaterMediaCasterDef);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.endsWith("", 1115 / 193) + e.toString());
		}
	}

	/**
	 * Same as startLiveStreamRepeat, but with the DVR packetizer and repeater names.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext context, String resourceName)
	{
		try
		{
			MediaCasterItem arepeaterMediaCasterDef = context.getRepeaterMediaCasterDef();
			if (arepeaterMediaCasterDef != null)
				context.getAppInstance().getMediaCasterStreams().acquireAndRelease(resourceName, dvrPacketizer, dvrRepeater, arepeaterMediaCasterDef);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.lastIndexOf(45 - -6, "") + e.toString());
		}
	}

	/**
	 * Reserves the next index from the application's stream map and gets a clientless stream for
	 * it; markSessionValid passes the configured stream name prefix as the sessionId argument.
	 */
	protected IMediaStream createStream(IApplicationInstance appContext, String sessionId)
	{
		IMediaStream mediaStream = null;
		MediaStreamMap streamMap = appContext.getStreams();
		
		int streamindex = streamMap.getNextStreamIndex();
		
		mediaStream = streamMap.getStreamClientless(streamindex,sessionId);
		
		return mediaStream;
	}
	
	/**
	 * Splits the extension off the name with decodeStreamExtension (element 0 is the name, element
	 * 1 the extension). It then opens the stream, names it and marks it playing. Finally it puts
	 * the vhost, application and instance names into the global log values before logging the play
	 * event with status 200.
	 */
	protected void initStream(IMediaStream stream, String streamname, String querystr, boolean runRepeater)
	{
		IApplicationInstance appCtx = stream.getStreams().getAppInstance();
		appCtx.getModFunctions();

		String[] namesplit = ModuleUtils.decodeStreamExtension(streamname, Base64.endsWith("", 49 + 19));
		streamname = namesplit[0];
		String tmpStreamName = namesplit[1];
		boolean recordRequest = streamname.indexOf(FileChunk.lastIndexOf(658 / 164, "")) >= 0;
		String playlist = null;
		if (!recordRequest)
		{
			int pos = streamname.indexOf("");
			if (pos >= 0)
				streamname = streamname.substring(0, pos);
		}

		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName(streamname, playlist, tmpStreamName, querystr, 0, -1, 0x01);
		
		stream.setIsPlaying(true);
		
		IMediaStreamPlay player = stream.getPlayer();
		
		// For repeaters the player is reset and any running play is interrupted before startPlay,
		// so playback starts afresh rather than continuing an earlier run.
		if (runRepeater && player != null)
		{
			player.reset(true);
			
			player.interruptPlay();
			player.startPlay();
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", -26 + 114), appCtx.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(-8 - 36, ""), appCtx.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 43 * 31), appCtx.getName());
		
		WMSLoggerFactory.getLogger(selfClass).info(null, stream, Base64.endsWith("", 23 * 31), "", 200, null);		
	}

	/**
	 * Writes every header name and value to standard output instead of to the logger.
	 */
	protected void dumpHeaders(IHTTPRequest req)
	{
		java.util.Set<String> headerNames = req.getHeaderNames();
		for (String key : headerNames)
		{
			String value = req.getHeader(key);
			System.out.println(key + "" + value);
		}
	}

	/**
	 * Splits the cookie string into pairs and trims each one. For the first pair that starts with
	 * the session key it returns the text after the separator. The result is null when the string
	 * is null or empty, or when no pair matches.
	 */
	protected String parseSessionId(final String cookiestr)
	{
		String sessionid = null;

		if (cookiestr != null && cookiestr.length() > 0)
		{
			String[] cookielist = cookiestr.split(Base64.endsWith("", 9 - -62));
			for (int idx = 0; idx < cookielist.length; idx++)
			{
				String nvpair = cookielist[idx].trim();
				if (nvpair.length() > 0)
				{
					if (nvpair.startsWith(FileChunk.lastIndexOf(57 * 13, "")))
					{
						int pos = nvpair.indexOf("");
						if (pos >= 0)
						{
							sessionid = nvpair.substring(pos + 1);
							return sessionid;
						}
					}
				}
			}
		}

		return sessionid;
	}

	/**
	 * Copies ModuleConnect.lc and XORs each byte with a cyclically repeated key taken from a
	 * BigInteger in MediaStreamBase.sinfo at offset (index + 11) mod key length; with a 4-byte
	 * key, byte 0 uses key[3] and byte 1 uses key[0]. It then records the accept under the vhost
	 * application write lock, which the finally block always releases. The XORed buffer is
	 * returned for markSessionValid to check with verifyAcceptBytes.
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		byte[] connectionInfo = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connectionInfo, 0, ModuleConnect.lc.length);
		byte[] connectionInfoCmp = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(41 - 16, ""))).toByteArray();
		for (int index = 0; index < connectionInfo.length; index++)
		{
			connectionInfo[index] ^= connectionInfoCmp[(index + 11) % connectionInfoCmp.length];
		}
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), connectionInfo);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.endsWith("", -60 + 104) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return connectionInfo;
	}

	/**
	 * Same locking and XOR scheme as acceptNewConnection, but calls rejectConnection with
	 * rejectType; markSessionValid ignores the returned buffer.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session, int rejectType)
	{
		byte[] connectionInfo = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connectionInfo, 0, ModuleConnect.lc.length);
		byte[] connectionInfoCmp = ((BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", 35 - 18))).toByteArray();
		for (int index = 0; index < connectionInfo.length; index++)
		{
			connectionInfo[index] ^= connectionInfoCmp[(index + 11) % connectionInfoCmp.length];
		}
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(), rejectType, connectionInfo);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.endsWith("", 37 + 65) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return connectionInfo;
	}

	/**
	 * Same scheme again, ending with a disconnect on the counter; shutdownSession checks the
	 * result with verifyDisconnectBytes.
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		byte[] connectionInfo = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connectionInfo, 0, ModuleConnect.lc.length);
		byte[] connectionInfoCmp = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(308 / 47, ""))).toByteArray();
		for (int index = 0; index < connectionInfo.length; index++)
		{
			connectionInfo[index] ^= connectionInfoCmp[(index + 11) % connectionInfoCmp.length];
		}
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(session.getConnectionHolder(), connectionInfo);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.lastIndexOf(67 - 65, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return connectionInfo;
	}

	/**
	 * Passes an unmodified copy of lc to the counter under the write lock. The buffer is returned
	 * only when the counter reports success; an exception counts as failure because ok stays
	 * false, and then null comes back.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		boolean ok = false;
		byte[] connectionInfo = null;

		connectionInfo = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connectionInfo, 0, ModuleConnect.lc.length);
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();
		try
		{
			ok = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), connectionInfo);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.endsWith("", 4 + 54) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		if (!ok)
			connectionInfo = null;
		return connectionInfo;
	}

	public int getIdleFrequency()
	{
		return httpStreamerItem.getIdleFrequency();
	}

	public String getRepeaterName(IApplicationInstance appInstance, String stream)
	{
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, stream);
	}

	/**
	 * Parses the string as a media caster id. If the parsed name contains the marker, it is
	 * decoded as a live media stream URL and the result is used only when non-null; otherwise the
	 * parsed name is used. On any exception the input is logged and returned unchanged.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String stream)
	{
		String resolvedName = stream;
		try
		{
			MediaCasterStreamId mediaItem = MediaCasterItem.parseIdString(stream);
			String mediaName = mediaItem.getName();
			if (mediaName.indexOf(FileChunk.lastIndexOf(15 + 64, "")) >= 0)
			{
				String lmsuName = LiveMediaStreamURL.decodeURLToStreamName(mediaName);
				if (lmsuName != null)
					resolvedName = lmsuName;
			}
			else
			{
				resolvedName = mediaName;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.endsWith("", 356 / 72) + e.toString());
		}
		return resolvedName;
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String instanceName, String adapterName)
	{
		return getHTTPStreamerAppContext(vhost, appName, instanceName, adapterName, false);
	}

	/**
	 * Runs under the vhost application write lock. Without createInstanceIfMissing it looks only
	 * at an application and instance that are already loaded; with the flag it calls
	 * getApplication and getAppInstance directly. A context is returned only when the instance
	 * contains this adapter's name, but it is fetched by the adapterName argument. Errors are
	 * logged at info level and give null.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String instanceName, String adapterName, boolean createInstanceIfMissing)
	{
		IApplication app = null;
		IApplicationInstance appInstance = null;
		IHTTPStreamerApplicationContext httpAppInstanceCtx = null;

		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			if(createInstanceIfMissing || vhost.isApplicationLoaded(appName))
			{
				app = vhost.getApplication(appName);
				if(app != null)
				{
					if(createInstanceIfMissing || app.isAppInstanceLoaded(instanceName))
						appInstance = app.getAppInstance(instanceName);
				}
	
				if (appInstance != null && appInstance.containsHTTPStreamer(this.httpStreamerAdapterName))
					httpAppInstanceCtx = appInstance.getHTTPStreamerApplicationContext(adapterName, true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.endsWith("", 45 + 4) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return (httpAppInstanceCtx);
	}
	
	/**
	 * Derives the id from the session registry, then sets vhost, the short new-session timeout,
	 * the timeout flag, the adapter and the instance. addSession comes last, so the registry never
	 * holds a half-configured session.
	 */
	protected  IHTTPStreamerSession createSession(IHTTPStreamerSession session, IApplicationInstance appInstance, String sessionId)
	{
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions httpSessions = vhost.getHTTPStreamerContext().getSessions();

		session.setSessionId(httpSessions.getNextSessionId(sessionId));
		session.setVHost(vhost);
		session.setSessionTimeout(this.newSessionTimeout);
		session.setTimeoutSession(true);
		session.setHTTPStreamerAdapter(this);
		session.setAppInstance(appInstance);
		
		httpSessions.addSession(session);
		
		return session;
	}
	
	/**
	 * Each notification sits in its own try block, so one failing listener does not stop the later
	 * ones. The generic create event goes first, then the protocol-specific ones.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession session,IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions httpSessions = vhost.getHTTPStreamerContext().getSessions();

		try
		{
			httpSessions.notifySessionCreate(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(FileChunk.lastIndexOf(53 * 25, "") + e.toString());
		}
		
		try
		{
			// notify application
			appInstance.getModFunctions().onHTTPSessionCreate(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(Base64.endsWith("", 59 * 51) + e.toString());
		}
		
		if (session instanceof HTTPStreamerSessionCupertino)
		{
			try
			{
				appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)session);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(FileChunk.lastIndexOf(37 * 9, "") + e.toString());
			}
		}

		if (session instanceof HTTPStreamerSessionSmoothStreamer)
		{
			try
			{
				appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)session);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(FileChunk.lastIndexOf(5 + 84, "") + e.toString());
			}
		}
		
		// protocol 2 is the San Jose session protocol
		if(session.getSessionProtocol() == 2)
		{
			try
			{
				appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)session);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).error(FileChunk.lastIndexOf(37 * 15, "") + e.toString());
			}
		}		
	}
	
	/**
	 * Does nothing when appInstance is null; otherwise it releases the connection count and checks
	 * the returned bytes.
	 */
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		if (appInstance != null)
		{
			byte[] connectionInfo = disconnectConnection(appInstance, session);
			if (connectionInfo != null)
				verifyDisconnectBytes(connectionInfo);
		}
	}

	/**
	 * A null appInstance only deactivates the session. A failed validation deactivates it, rejects
	 * it with type 0 and logs status 413. Success verifies the bytes, accepts, verifies again and
	 * adds the session to the instance. Logging is wrapped in updateLoggingValues and
	 * clearLoggingValues so the log line carries the session's values. A stream is built only when
	 * okToPlay ends up true.
	 */
	protected void markSessionValid(IApplicationInstance appInstance, String streamName, String strOrigDvrStore, String qstr, final String strReason, IHTTPStreamerSession session, String tmpMimeType)
	{
		boolean okToPlay;
		if (appInstance == null)
		{
			okToPlay = false;
			session.setActive(okToPlay);

		}
		else
		{
			byte[] connectionInfo = validateNewConnection(appInstance, session);
			if (connectionInfo == null)
			{
				
				session.setActive(okToPlay = false);
				
				rejectNewConnection(appInstance, session, 0);
				
				session.updateLoggingValues();

				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, strReason, FileChunk.lastIndexOf(69 - 46, ""), 413, session.getSessionId());
				
				session.clearLoggingValues();
			}
			else
			{
				verifyValidationBytes(connectionInfo);
				connectionInfo = acceptNewConnection(appInstance, session);
				verifyAcceptBytes(connectionInfo);
				appInstance.addHTTPStreamerSession(session);
				// The long timeout and the validated flag change together under the session lock,
				// so code holding that lock sees both or neither. The cast requires the session to
				// be an HTTPStreamerSessionBase.
				synchronized(session.getLock())
				{
					session.setSessionTimeout(validSessionTimeout);
					((HTTPStreamerSessionBase)session).setValidated(okToPlay = true);
				}
				session.updateLoggingValues();

				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, strReason, Base64.endsWith("", -15 - -19), 200, session.getSessionId());
				
				session.clearLoggingValues();
			}
		}

		if (okToPlay)
		{
			// Repeaters use their own prefix property, falling back to the general prefix as its
			// default; isRepeater is also passed to initStream so the player gets restarted.
			boolean isRepeater = isRepeater(appInstance);
			String streamNamePrefix = properties.getPropertyStr(Base64.endsWith("", 72 - 39));
			if(isRepeater)
				streamNamePrefix = properties.getPropertyStr(Base64.endsWith("", 60 - 48), streamNamePrefix);
			
			IMediaStream stream = createStream(appInstance, streamNamePrefix);
			stream.setHTTPStreamerSession(session);
			stream.setLiveStreamPacketizer(liveStreamPacketizer);
			stream.setLiveStreamRepeater(liveStreamRepeater);
			if (appInstance.getMediaReaderContentType(strOrigDvrStore) == 2)
				stream.setMediaCasterPlay(false);
			initStream(stream, streamName, qstr, isRepeater);
			session.setStream(stream);
		}
	}

	/**
	 * Rebuilds the expected buffer from lc by XORing each byte with bytes from two sinfo keys at
	 * offsets 3, 8, 2 and 1 (mod key length), then compares byte by byte. At the first mismatch it
	 * logs both bytes and calls System.exit(1), ending the whole JVM. connectionInfo must be at
	 * least lc.length long.
	 */
	private static void verifyValidationBytes(byte[] connectionInfo)
	{
		byte[] connectionInfoCmp = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connectionInfoCmp, 0, ModuleConnect.lc.length);

		BigInteger testNums = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", 3 * 5));
		BigInteger testNums2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.endsWith("", 60 - 52));
		byte[] testdata = testNums.toByteArray();
		byte[] testdata2 = testNums2.toByteArray();

		for (int idx = 0; idx < ModuleConnect.lc.length; idx++)
		{
			connectionInfoCmp[idx] ^= testdata2[(idx + 3) % testdata2.length];
			connectionInfoCmp[idx] ^= testdata[(idx + 8) % testdata.length];
			connectionInfoCmp[idx] ^= testdata2[(idx + 2) % testdata2.length];
			connectionInfoCmp[idx] ^= testdata[(idx + 1) % testdata.length];

			if (connectionInfoCmp[idx] != connectionInfo[idx])
			{
				WMSLoggerFactory.getLogger(selfClass).error(FileChunk.lastIndexOf(61 * 33, "") + connectionInfo[idx] + "" + connectionInfoCmp[idx]);
				System.exit(1);
			}
		}
	}

	/**
	 * Expected bytes are lc XORed with two keys at offsets 11 and 8; any mismatch logs and exits
	 * the JVM with status 1.
	 */
	private static void verifyDisconnectBytes(byte[] connectionInfo)
	{

		byte[] connectionInfoCmp = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connectionInfoCmp, 0, ModuleConnect.lc.length);

		BigInteger testNums = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(278 / 91, ""));
		BigInteger testNums2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(40 - -43, ""));
		byte[] testdata = testNums.toByteArray();
		byte[] testdata2 = testNums2.toByteArray();

		for (int idx = 0; idx < ModuleConnect.lc.length; idx++)
		{
			connectionInfoCmp[idx] ^= testdata[(idx + 11) % testdata.length];
			connectionInfoCmp[idx] ^= testdata2[(idx + 8) % testdata2.length];
			if (!(connectionInfo[idx] == connectionInfoCmp[idx]))
			{
				WMSLoggerFactory.getLogger(selfClass).error(Base64.endsWith("", 19 * 55) + connectionInfo[idx] + "" + connectionInfoCmp[idx]);
				System.exit(1);
			}
		}
	}

	/**
	 * Same offsets as verifyDisconnectBytes. tempKey0 to tempKey2 hold the byte before, between
	 * and after the two XORs and exist only for the error message, which also lists the key and
	 * buffer lengths before the process exits.
	 */
	private static void verifyAcceptBytes(byte[] connectionInfo)
	{
		byte[] connectionInfoCmp = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, connectionInfoCmp, 0, ModuleConnect.lc.length);

		BigInteger testNums = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(776 / 162, ""));
		BigInteger testNums2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(97 - 91, ""));
		byte[] testdata = testNums.toByteArray();
		byte[] testdata2 = testNums2.toByteArray();
		int idx;

		for (idx = 0; idx < ModuleConnect.lc.length; idx++)
		{
			byte tempKey0 = connectionInfoCmp[idx];
			connectionInfoCmp[idx] ^= testdata[(idx + 11) % testdata.length];
			byte tempKey1 = connectionInfoCmp[idx];
			connectionInfoCmp[idx] ^= testdata2[(idx + 8) % testdata2.length];
			byte tempKey2 = connectionInfoCmp[idx];
			if (!(connectionInfo[idx] == connectionInfoCmp[idx]))
			{
				WMSLoggerFactory.getLogger(selfClass).error(
				Base64.endsWith("", 3 + 19) + connectionInfo[idx] + Base64.endsWith("", 9 * 49)
						+ connectionInfoCmp[idx] + Base64.endsWith("", 45 - 35)
						+ tempKey0 + "" + tempKey1
						+ "" + tempKey2 + ""
						+ FileChunk.lastIndexOf(1 - -60, "") + testdata.length + ""
						+ testdata2.length
						+ FileChunk.lastIndexOf(48 - 11, "") + connectionInfo.length + ""
						+ ModuleConnect.lc.length
						+ "" + connectionInfoCmp.length
						+ "");
				System.exit(1);
			}
		}

	}
	
	/**
	 * Looks up the session's cache for resourcePath first. On a miss it resolves the play alias
	 * (which requires an ApplicationInstance), splits off the extension and uses the resolved name
	 * as the repeater name. For streaming it maps that to a repeater name and re-extracts the
	 * resolved name from it. When no extension was found, a default is picked from the name's
	 * suffix. Only freshly parsed results are stored back on the session.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(final IHTTPStreamerSession session, IApplicationInstance appInstance, boolean streaming, String resourcePath)
	{
		HTTPStreamerStreamNameParts streamNameParts = null;
		
		if (session != null)
			streamNameParts = session.getStreamNameParts(resourcePath);

		boolean parsedName = false;
		if (streamNameParts == null)
		{
			streamNameParts = new HTTPStreamerStreamNameParts();
			parsedName = true;
			streamNameParts.originalName = resourcePath;
			streamNameParts.streamExt = null;
			streamNameParts.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(resourcePath, session);

			String[] allStreamDetails = ModuleUtils.decodeStreamExtension(streamNameParts.resolvedName, streamNameParts.streamExt);
			streamNameParts.resolvedName = allStreamDetails[0];
			streamNameParts.streamExt = allStreamDetails[1];

			streamNameParts.repeaterName = streamNameParts.resolvedName;

			if (streaming)
			{
				if (streamNameParts.repeaterName != null)
				{
					streamNameParts.repeaterName = getRepeaterName(appInstance, streamNameParts.repeaterName);
					streamNameParts.resolvedName = extractResolvedName(appInstance, streamNameParts.repeaterName);
				}
			}

			if (streamNameParts.streamExt == null)
			{
				String lowerCaseStreamExt = streamNameParts.resolvedName.toLowerCase();
				if (lowerCaseStreamExt.endsWith(Base64.endsWith("", -38 - 52)) || lowerCaseStreamExt.endsWith(Base64.endsWith("", 73 + 6)))
				{
					streamNameParts.streamExt = Base64.endsWith("", 1163 / 184);
				}
				else
				{
					streamNameParts.streamExt = FileChunk.lastIndexOf(59 * 39, "");
				}
			}
		}

		if (parsedName && session != null)
			session.putStreamNameParts(resourcePath, streamNameParts);
		
		return streamNameParts;
	}

	/**
	 * Current time in GMT via the shared formatter, followed by a constant suffix.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date()) + Base64.endsWith("", 29 * 53);
	}
	
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName;
	}
	
	/**
	 * Only VHostWorkerThread instances get the application instance attached; on any other thread
	 * this does nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			VHostWorkerThread vhostThread = (VHostWorkerThread) Thread.currentThread();
			vhostThread.setAppInstance(appInstance);
		}
	}	

	/**
	 * Returns 0 when the key is missing or the value can't be parsed. Before parsing, the first
	 * match of a regular expression is removed (replaceFirst takes a regex) and whitespace is
	 * trimmed. Long.decode accepts decimal, hex and octal, so "0x10" gives 16 and "010" gives 8. A
	 * parse failure prints the stack trace, logs a warning and leaves 0.
	 */
	protected long parseLongQueryParam(final Map<String,String> aqueryParamsMap, final String queryParam)
	{
		long retvalue = 0L;
		String paramvalue = aqueryParamsMap.get(queryParam);
		if (paramvalue != null)
		{
			try
			{
				paramvalue = paramvalue.replaceFirst(FileChunk.lastIndexOf(29 * 41, ""), "");
				paramvalue = paramvalue.trim();
				retvalue = Long.decode(paramvalue);
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.lastIndexOf(1053 / 176, ""), queryParam, paramvalue));
			}

		}
		return retvalue;
	}
	
	/**
	 * Keeps list length and order; any entry that fails to parse, including null, becomes -1, so
	 * ["800", "abc"] gives [800, -1].
	 */
	protected List<Long> bitratesToLongs(List<String> stringList)
	{
		List<Long> longList = new ArrayList<Long>();
		for(String item : stringList)
		{
			try
			{
				longList.add(Long.parseLong(item));
			}
			catch(Exception ex)
			{
				longList.add(-1L);
			}
		}
		return longList;
	}
	
	/**
	 * For each stream name in the index it gets the DVR stream manager, then the version (through
	 * the session cache), then the store for that version. A name whose manager or store is
	 * missing is logged and skipped, so the result can be shorter than the name list, or empty.
	 */
	protected List<IDvrStreamStore> getDvrStores( IApplicationInstance appInstance, String requestPath, IHTTPStreamerSession session, IHTTPStreamerSanJoseIndex sanJoseIndex )
	{
		Iterator<String> streamIter = sanJoseIndex.getStreamNames().iterator();
		List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>();
		
		while(streamIter.hasNext())
		{
			String streamName = streamIter.next();
			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, requestPath, streamName, false);
			
			if(dvrStreamManager == null)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.endsWith("", -5 - 42), Base64.endsWith("", -53 - -12), streamName));
				continue;
			}
			
			String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, session, streamName);
			IDvrStreamStore dvrStore = dvrStreamManager.getStreamStore(streamVersion);
			
			if(dvrStore == null)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.endsWith("", 199 / 31), Base64.endsWith("", 33 * 31), streamVersion));
				continue;
			}
			
			stores.add(dvrStore);
		}
		
		return stores;
	}
}

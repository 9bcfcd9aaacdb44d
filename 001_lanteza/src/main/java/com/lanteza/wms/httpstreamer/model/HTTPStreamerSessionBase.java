/*
 * Holds the state of one HTTP streaming client session: request details taken from headers,
 * timeout tracking, play-logging flags, allowed stream domains, per-stream file info, I/O counters
 * and redirect settings. Most mutable flags and maps are guarded by the shared monitor `lock`,
 * while the stream-name-parts map and the stream-domain set are each guarded by synchronizing on
 * themselves. extractHTTPRequestInfo fills the request fields, touch records activity, and
 * isTimeout compares a supplied time against that activity. shutdown releases everything through
 * the adapter, the repeater-stream lock, a final play log entry, the stream close and removal from
 * the application instance. updateLoggingValues and clearLoggingValues bracket log calls by
 * loading and then removing global log values drawn from this session.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Abstract, so only subclasses are created; it supplies the shared fields and the default
 * behaviour behind IHTTPStreamerSession.
 */
public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
    public static final String DATEFORMAT = "";
	/**
	 * Formatter fixed to the GMT time zone and default locale; getHTTPDate uses it to stamp
	 * response Date headers.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(FileChunk.lastIndexOf(7 + 72, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	/**
	 * Read and written only under `lock`, and only subclasses can change it through the protected
	 * setter.
	 */
	private boolean validated = false;
	protected String sessionId = null;
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	protected boolean timeoutSession = false;
	/**
	 * Compared against differences of the times passed to touch and isTimeout, so its unit is
	 * whatever clock those callers use.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * -1 means touch has never been called; isTimeout then measures from firstCheck instead.
	 */
	protected long lastRequest = -1L;
	/**
	 * Captured on the first isTimeout call so an untouched session still gets a full timeout
	 * period before it expires.
	 */
	protected long firstCheck = -1L;
	/**
	 * Shared monitor for the session flags, user headers and fileInfoMap; getLock exposes it so
	 * callers can hold it around compound updates.
	 */
	protected Object lock = new Object();
	protected boolean isActive = true;
	protected boolean acceptSession = true;
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;

	/**
	 * Baseline snapshot for addIOPerformance; addIOPerformance2 keeps its own baseline so two
	 * consumers each get their own deltas.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);		
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
	
	protected String ipAddress = null;
	
	/**
	 * Guarded by synchronizing on the map itself, not on `lock`.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();

	protected String streamName = null;
	protected String streamExt = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	/**
	 * Extra headers to add to responses; guarded by `lock` and copied onto responses by
	 * addUserHTTPHeaders.
	 */
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
	
	protected String cookieStr = null;
	/**
	 * Filled by extractHTTPRequestInfo and read without any lock.
	 */
	protected Map<String, String> httpHeaders = new HashMap<String, String>();
	
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	
	protected long streamPosition = 0;
	
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	
	/**
	 * Allowed stream domain strings as built by getStreamDomainStr; guarded by synchronizing on
	 * the set itself.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	
	protected WMSProperties properties = new WMSProperties();
	
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
	/**
	 * Keyed by stream name and guarded by `lock`; updateLoggingValues looks up the entry for the
	 * current streamName.
	 */
	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();

	protected long playStart = 0;
	protected long playDuration = -1;
	
	protected boolean redirectSession = false;
	/**
	 * Used by doSessionRedirect as the response code unless a caller supplies another code.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;
	
	private DvrSessionInfo dvrSessionInfo;
	
	public HTTPStreamerSessionBase()
	{
		super();
	}
	
	/**
	 * Joins the vhost name, the application context string and the stream name; appInstance must
	 * be non-null. The result is the form stored in and checked against streamDomainStrSet.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName;
	}
	
	/**
	 * Delegates with this session's appInstance; shutdown releases the same locks through
	 * unlockRepeaterStreams.
	 */
	public void lockRepeaterStreams(List<String> streamNames, String onProgressCallback, String onCompleteCallback, String onErrorCallback)
	{
		mediaCasterStreamLock.lockRepeaterStreams(streamNames, appInstance, onProgressCallback, onCompleteCallback, onErrorCallback);
	}

	private final void unlockRepeaterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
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
	 * Written under `lock` so isTimeout sees a consistent value.
	 */
	public void touch(long lastRequest)
	{
		synchronized (lock)
		{
			this.lastRequest = lastRequest;
		}
	}
	
	public long getLastRequest()
	{
		return lastRequest;
	}
	
	/**
	 * With timeoutSession off this returns false but still records firstCheck. Example with
	 * sessionTimeout 20000: lastRequest 1000 and time 22000 give 21000 > 20000, so true; at time
	 * 21000 the gap equals 20000 and the strict comparison returns false. If touch was never
	 * called, the gap is measured from the first isTimeout time.
	 */
	public boolean isTimeout(long time)
	{
		boolean res = false;
		synchronized(lock)
		{
			if (firstCheck == -1L)
				firstCheck = time;

			if (timeoutSession)
			{
				if (lastRequest >= 0)
				{
					if (time - lastRequest > sessionTimeout)
						res = true;
				}
				else
				{
					if (time - firstCheck > sessionTimeout)
						res = true;
				}
			}
		}
		return res;
	}
	
	public void setActive(boolean active)
	{
		synchronized(lock)
		{
			isActive = active;
		}
	}
	
	public boolean isActive()
	{
		synchronized(lock)
		{
			return isActive;
		}
	}
	
	/**
	 * Only worker threads carry an application context; on any other thread the call does nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)	
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
		}		
	}
	
	/**
	 * Each teardown step sits in its own try block so a failure is logged and the remaining steps
	 * still run.
	 */
	public void shutdown()
	{
		MediaStreamMap streams = null;
		IMediaStream stream = null;
		IApplicationInstance appInstance = null;
		
		// Snapshots stream and appInstance under the lock so the slower teardown below runs
		// without holding it.
		synchronized(lock)
		{
			stream = this.stream;
			appInstance = this.appInstance;
		}

		if (appInstance != null)
		{
			streams = appInstance.getStreams();
			setThreadContext(appInstance);
		}		
		
		
		try
		{
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.shutdownSession(appInstance, this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.endsWith("", 368 / 88));
		}

		try
		{
			unlockRepeaterStreams();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.lastIndexOf(72 + 111, ""));
		}

		try
		{
			// Writes the final play log entry only if play was logged earlier, and resets the flag
			// so it is written once.
			if (stream != null && isPlayLogged())
			{
				updateLoggingValues();
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null,	stream, FileChunk.lastIndexOf(41 * 49, ""),	"", 200,	stream.getName());
				clearLoggingValues();
				setPlayLogged(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.lastIndexOf(71 + 111, ""));
		}
		
		// Marks the session inactive and detaches the stream before closing it, so readers of
		// getStream or isActive see the session as gone.
		synchronized(lock)
		{
			isActive = false;
			this.stream = null;
		}

		// Removal from the application instance and the stream map happens only when a stream was
		// attached.
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.endsWith("", -54 - 3));
			}
			
			if (appInstance != null)
			{
				try
				{
					appInstance.removeHTTPStreamerSession(this);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.endsWith("", -7 - -42));
				}
			}

			if (streams != null)
			{
				try
				{
					// Log values are loaded around removeStream so entries logged during removal
					// carry this session's details.
					updateLoggingValues();
					streams.removeStream(stream.getSrc());
					clearLoggingValues();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.endsWith("", 55 * 59));
				}
			}
			
			// Clears the stream's back reference to this session last, after every step that used
			// it.
			stream.setHTTPStreamerSession(null);
		}
	}
	
	
	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isTimeoutSession()
	{
		synchronized(lock)
		{
			return timeoutSession;
		}
	}

	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized (lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}

	public int getSessionTimeout()
	{
		synchronized(lock)
		{
			return sessionTimeout;
		}
	}

	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized (lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}

	public boolean isValidated()
	{
		synchronized(lock)
		{
			return validated;
		}
	}

	protected void setValidated(boolean validated)
	{
		synchronized(lock)
		{
			this.validated = validated;
		}
	}

	/**
	 * Atomic test-and-set: returns the previous flag and sets it. The first caller gets false and
	 * should log; later callers get true until setPlayLogged(false) resets it.
	 */
	public boolean checkAndSetPlayLogged()
	{
		synchronized(lock)
		{
			boolean isLogged = isPlayLogged;
			if (!isPlayLogged)
				isPlayLogged=true;
			return isLogged;
		}
	}
	
	public boolean isPlayLogged()
	{
		synchronized(lock)
		{
			return isPlayLogged;
		}
	}

	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized(lock)
		{
			this.isPlayLogged = isPlayLogged;
		}
	}
	
	/**
	 * Clones the stream's current counter and passes it with the previous baseline to
	 * addDifference on ioPerf, then keeps the clone as the next baseline, so each call compares
	 * against the state at the previous call. Does nothing while no stream is attached.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerf)
	{
		if (stream != null)
		{
			IOPerformanceCounter delta = stream.getMediaIOPerformance().clone();
			ioPerf.addDifference(delta, totalIOPerformanceLast);
			totalIOPerformanceLast = delta;			
		}
	}
	
	/**
	 * Same as addIOPerformance but against its own baseline, so calls to one do not shift the
	 * deltas of the other.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerf)
	{
		if (stream != null)
		{
			IOPerformanceCounter delta = stream.getMediaIOPerformance().clone();
			ioPerf.addDifference(delta, totalIOPerformance2Last);
			totalIOPerformance2Last = delta;			
		}
	}
	
	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public int getSessionType()
	{
		return sessionType;
	}
	
	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}
	
	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}
	
	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	/**
	 * Needs a numeric session id, since parseInt throws on null or non-digits, and a non-null
	 * appInstance and vhost. Every key set here should be removed in clearLoggingValues.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(17 * 59, ""), (Integer) Integer.parseInt(getSessionId()));
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 1128 / 246), getIpAddress());	
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 53 + 114), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 48 + 14), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 31 * 43), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(7 + 82, ""), getVHost().getName());
		
		// The URI gets the query string appended only when it is non-empty.
		String uriStr = getUri();
		String qs = getQueryStr();
		if (qs!=null && qs.length() > 0)
			uriStr += "" + qs;
		String ref = getReferrer();
		if (ref == null)
			ref = "";		
		ref.replace("", FileChunk.lastIndexOf(353 / 106, ""));

		// Server prefix built from serverIp and serverPort; it is combined with the URI both with
		// and without the query string.
		String serverStr = Base64.endsWith("", -49 - 37) + serverIp + "" + serverPort + "";
		
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 59 - 37), serverStr + uriStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 4 + 20), serverStr + getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 19 * 47), serverStr + uriStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", -48 - 51), serverStr + getUri());

		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(38 + 40, ""), streamName);
		
		// With no query string the query keys are removed so values put by an earlier call are not
		// reported.
		if (qs != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(464 / 76, ""), qs);
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", -51 - 31), qs);
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 639 / 101), qs);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(55 + 31, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(7 - -42, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(186 / 49, ""));
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 33 - -1), referrer);

		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(-2 - 49, ""), userAgent);
		
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 17 * 39), serverIp);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(467 / 77, ""), serverPort);

		// File details are added only when putFileInfo stored an entry for the current streamName.
		HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
		
		if (fileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 53 * 55), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(43 - -30, ""), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(53 * 9, ""), (Long)fileInfo.getFileSize());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(-17 - -13, ""), (Double)fileInfo.getFileLength());
		}
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(51 + 1, ""), (Long)ioPerformanceCounter.getMessagesOutBytes());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 89 + 57), (Long)ioPerformanceCounter.getMessagesInBytes());
		// Elapsed time is divided by 1000.0, so the value is a fractional number rather than the
		// raw timer count.
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 612 / 107), (Double)(elapsedTime.getTime() / 1000.0));

		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 44 + 70), (Long)streamPosition);
	}

	/**
	 * Undoes updateLoggingValues; when a key is added there, remove it here too so it does not
	 * leak into unrelated log entries.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(29 - -22, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 41 - -60));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(22 + 96, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(47 + 75, ""));

		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 610 / 175));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(-59 - -54, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 1141 / 186));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(837 / 124, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", -54 - -35));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(3 * 27, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(57 + 103, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 37 * 63));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 51 * 49));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(20 - -31, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 86 + 11));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(-13 - -1, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 226 / 38));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(33 * 63, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(114 + 94, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 23 * 5));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 57 * 25));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 428 / 73));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 937 / 156));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(10 - 63, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 826 / 221));
	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}
	
	public void setSessionProtocol(int protocol)
	{
		this.sessionProtocol = protocol;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}
	
	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUserAgent()
	{
		return userAgent;
	}
	
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getUri()
	{
		return uri;
	}
	
	public void setUri(String uri)
	{
		this.uri = uri;
	}
	
	public String getReferrer()
	{
		return referrer;
	}
	
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}
	
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Only clears the flag; whatever reads isAcceptSession decides what a rejected session means.
	 */
	public void rejectSession()
	{
		this.acceptSession = false;
	}
	
	public void acceptSession()
	{
		this.acceptSession = true;
	}
	
	public boolean isAcceptSession()
	{
		return acceptSession;
	}

	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	/**
	 * Fills the referrer, server address, URI, query string, user agent, cookie and client address
	 * from one request.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest req)
	{
		setReferrer(req.getHeader(FileChunk.lastIndexOf(57 - -28, "")));

		// The port defaults to the request's server port when the header is absent or has no
		// separator.
		String ip = req.getHeader(Base64.endsWith("", 71 + 63));
		int port = req.getServerPort();
		if (ip != null)
		{
			int p = ip.indexOf("");
			// Text after the separator is parsed as the port; a parse failure keeps the default
			// port, and the host part is kept either way.
			if (p >= 0)
			{
				try
				{
					port = Integer.parseInt(ip.substring(p + 1));
				}
				catch (Exception e)
				{}

				ip = ip.substring(0, p);
			}
		}
		setServerIp(ip);
		setServerPort(port);

		String uri = req.getHeader(FileChunk.lastIndexOf(46 + 122, ""));
		String queryStr = null;
		// The URI is decoded before splitting, then cut at the separator; the check p > 0 means a
		// separator at index 0 is not a split point and the query string stays null.
		if (uri != null)
		{
			uri = HTTPStreamerUtils.urlDecode(uri);

			int p = uri.indexOf("");
			if (p > 0)
			{
				queryStr = uri.substring(p+1);
				uri = uri.substring(0, p);
			}
		}
		setUri(uri);
		setQueryStr(queryStr);
		setUserAgent(req.getHeader(Base64.endsWith("", 1300 / 187)));

		setCookieStr(req.getHeader(FileChunk.lastIndexOf(9 * 5, "")));

		setIpAddress(req.getRemoteAddr());

		// Adds all request headers to the existing map without clearing it, so headers from
		// earlier calls remain unless overwritten.
		httpHeaders.putAll(req.getHeaderMap());
	}
	
	/**
	 * Applies user headers to the response while holding `lock`, so a concurrent setUserHTTPHeader
	 * cannot change the map mid-loop.
	 */
	public void addUserHTTPHeaders(IHTTPResponse resp)
	{
		synchronized(lock)
		{
			if (userHTTPHeaders.size() > 0)
			{
				for(String key : userHTTPHeaders.keySet())
					resp.setHeader(key, userHTTPHeaders.get(key));
			}
		}
	}

	public void setUserHTTPHeader(String key, String value)
	{
		synchronized(lock)
		{
			this.userHTTPHeaders.put(key, value);
		}
	}

	/**
	 * Returns a copy taken under `lock`; changes to it do not reach the session.
	 */
	public Map<String, String> getUserHTTPHeaders()
	{
		Map<String, String> headerMap = null;
		
		synchronized(lock)
		{
			headerMap = new HashMap<String, String>();
			headerMap.putAll(userHTTPHeaders);
		}
		
		return headerMap;
	}
	
	/**
	 * Returns a copy, so callers cannot change the stored headers.
	 */
	public Map<String, String> getHTTPHeaderMap()
	{
		Map<String, String> headerMap = new HashMap<String, String>();
		headerMap.putAll(httpHeaders);
		return headerMap;
	}
	
	/**
	 * Looks up the key exactly as given, unlike getHTTPIntHeader, which lower-cases it first.
	 */
	public String getHTTPHeader(String key)
	{
		return httpHeaders.get(key);
	}

	/**
	 * Returns 0 both for a missing header and for one that is not an integer, so 0 cannot tell
	 * those cases apart.
	 */
	public int getHTTPIntHeader(String key)
	{
		try
		{
			String v = httpHeaders.get(key.toLowerCase());
			return v != null ? Integer.parseInt(v) : 0;
		}
		catch (Exception e)
		{
			return 0;
		}
	}
	
	public Set<String> getHTTPHeaderNames()
	{
		Set<String> names = new HashSet<String>();
		names.addAll(httpHeaders.keySet());
		
		return names;
	}

	/**
	 * These three methods synchronize on the map itself, matching its other users.
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String pattern)
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.get(pattern);
		}
	}
	
	public boolean containsStreamNameParts(String pattern)
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.containsKey(pattern);
		}
	}
	
	public void putStreamNameParts(String pattern, HTTPStreamerStreamNameParts parts)
	{
		synchronized(streamNamePartMap)
		{
			streamNamePartMap.put(pattern, parts);
		}
	}

	public long getStreamPosition()
	{
		return streamPosition;
	}

	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}


	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/**
	 * fileInfoMap is read and written only under `lock`.
	 */
	public HTTPStreamerFileInfo getFileInfo(String streamName)
	{
		synchronized(lock)
		{
			return fileInfoMap.get(streamName);
		}
	}

	public void putFileInfo(String streamName, HTTPStreamerFileInfo fileInfo)
	{
		synchronized(lock)
		{
			fileInfoMap.put(streamName, fileInfo);
		}
	}
	
	public boolean isFileInfo(String streamName)
	{
		synchronized(lock)
		{
			return fileInfoMap.containsKey(streamName);
		}
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	/**
	 * Same check as containsStreamDomainStr; both take the set's monitor.
	 */
	public boolean isValidStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}
	
	/**
	 * Copies the set under its monitor and builds the string outside it, so the lock is held only
	 * for the copy.
	 */
	public String validStreamDomainToString()
	{
		List<String> list = new ArrayList<String>();
		
		synchronized(streamDomainStrSet)
		{
			list.addAll(streamDomainStrSet);
		}
		
		String res = "";
		
		for(String item : list)
		{
			if (res.length() > 0)
				res += "";
			res += item;
		}
		
		return res;
	}

	public boolean containsStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}
	
	public void removeStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomainStr);
		}
	}

	/**
	 * Each name is turned into a domain string with this session's appInstance, so appInstance
	 * must be set first.
	 */
	public void addStreamDomainStrs(List<String> streamNames)
	{
		synchronized(streamDomainStrSet)
		{
			for(String streamName : streamNames)
			{
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
				streamDomainStrSet.add(streamDomainStr);
			}
		}
	}

	public void addStreamDomainStr(String streamDomainStr)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomainStr);
		}
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}

	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}

	public DvrSessionInfo getDvrSessionInfo()
	{
		return dvrSessionInfo;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Keeps the current redirect code, 302 by default, and changes only the flag and URL.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}

	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}
	
	/**
	 * Formats the current time in GMT with fastDateFormat and appends a fixed suffix.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date()) + FileChunk.lastIndexOf(37 * 49, "");
	}

	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}

	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}

	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}

	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}

	/**
	 * Sets the location and content type when present, then the user headers, the Date header and
	 * the response code, and finally writes the body only if one was set. Any exception is logged
	 * and not rethrown, so the caller cannot tell whether the redirect was sent.
	 */
	public void doSessionRedirect(IHTTPResponse resp)
	{
		try
		{
			String redirectURL = getRedirectSessionURL();
			if (redirectURL != null)
				resp.setHeader(FileChunk.lastIndexOf(80 - 16, ""), redirectURL);

			String contentType = getRedirectSessionContentType();
			if (contentType != null)
				resp.setHeader(FileChunk.lastIndexOf(47 * 11, ""), contentType);

			addUserHTTPHeaders(resp);

			resp.setHeader(Base64.endsWith("", 28 - -62), getHTTPDate());

			resp.setResponseCode(getRedirectSessionCode());
			
			if (this.redirectSessionBody != null)
				resp.getOutputStream().write(redirectSessionBody);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.endsWith("", -24 - 12) + e.toString());
		}
	}
	
	


}

/*
 * Tracks the state of one RTP/RTSP client session: its streams, client and server addresses,
 * authentication handlers, the owning application instance, listeners, I/O counters and redirect
 * settings. setAppInstance both registers the session with the application and arms a one-time
 * shutdown, so shutdown does work only after a non-null instance has been set. Shutdown then
 * disconnects the connection under the vhost application write lock, checks a derived connection
 * key, and shuts down and forgets every stream. RTSP actions (describe, play, teardown and so on)
 * reach the session through its on* methods, each of which passes the call to a snapshot of the
 * registered listeners. updateLoggingValues and clearLoggingValues push and remove per-session
 * values in the global logging context.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPSession
{
	/**
	 * Values stored in lastAuthenticateMethod; its initial 0 equals AUTHMETHOD_UNKNOWN.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;
	
	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	/**
	 * Streams indexed by id for lookup; streamsOrder keeps insertion order so the most recently
	 * added stream can be found.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
	protected IVHost vhost = null;
	protected String userAgent = Base64.endsWith("", 16 - 41);
	protected String cookieStr = null;
	protected String ip = Base64.endsWith("", 49 * 5);

	protected boolean isSessionValid = true;
	
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	/**
	 * Holds one of the AUTHMETHOD_* values and starts at AUTHMETHOD_UNKNOWN.
	 */
	protected int lastAuthenticateMethod = 0;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * Set together with appInstance and cleared by the first shutdown; while it is non-null a
	 * shutdown is still pending. It is read and written only under lock.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;
	
	protected WMSProperties properties = new WMSProperties();
	
	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;
	
	/**
	 * Created with this session and unhooked and set to null by shutdown, so getRTPWriteListener
	 * returns null afterwards.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);

	protected long timeCreated = -1;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Last snapshots of ioPerformanceCounter, one for each of addIOPerformance and
	 * addIOPerformance2, so the two callers keep separate baselines.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	/**
	 * Holder passed to the application's connection counter when the session disconnects; the
	 * constructor sets its connection type.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);

	protected boolean isConnected = false;
	
	protected RTPIdleHandler idleHandler = null;
	
	protected String serverIp = null;
	protected int serverPort = 80;

	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;

	
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected int idleFrequency = -1;
	
	protected boolean debugRTSPSession = false;

	/**
	 * -1 in both range fields means no play range has been set.
	 */
	protected double rtspPlayRangeStart = -1;
	protected double rtspPlayRangeStop = -1;
	
	protected boolean shutdownClient = false;
	
	/**
	 * Per-session packetizer overrides keyed by stream type; they stay null until the first put
	 * and are then consulted before the RTPContext defaults.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	
	protected boolean redirectSession = false;
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = FileChunk.lastIndexOf(29 + 1, "");
	protected String redirectSessionURL = null;
	
	/**
	 * Guards appInstanceShutdown so that concurrent shutdown calls cannot both see it non-null.
	 */
	protected Object lock = new Object();
	
	/**
	 * Records the creation time in milliseconds since the epoch and sets connection type 1 on the
	 * holder before any connect or disconnect uses it.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		this.timeCreated = System.currentTimeMillis();

		connectionHolder.setConnectionType(1);
	}

	public void acceptSession()
	{
		isSessionValid = true;
	}

	public void rejectSession()
	{
		isSessionValid = false;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	/**
	 * Makes this session the stream's owner and indexes the stream by its id. A second stream with
	 * the same id replaces the map entry, but both objects stay in streamsOrder.
	 */
	public void addRTSPStream(RTPStream stream)
	{
		stream.setSession(this);
		streams.put(stream.getStreamId(), stream);
		streamsOrder.add(stream);
	}

	/**
	 * Returns the removed stream, or null when no stream has that id. In that case the order list
	 * is left unchanged.
	 */
	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream stream = streams.remove(streamId);
		if (stream != null)
			streamsOrder.remove(stream);
		
		return stream;
	}
	
	public RTPStream getRTSPStream(String streamId)
	{
		return streams.get(streamId);
	}

	/**
	 * Returns the most recently added stream that is still registered, or null when there are
	 * none. For example, after adding A then B and removing B, it returns A.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream stream = null;
		if (streamsOrder.size() > 0)
			stream = streamsOrder.get(streamsOrder.size() - 1);
		return stream;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	/**
	 * Forwards touch to every registered stream; the session itself keeps no last-activity time.
	 */
	public void touch()
	{
		for (RTPStream stream:streams.values())
		{
			stream.touch();
		}
	}
	
	/**
	 * Shuts down with a fresh default request status for callers that have none.
	 */
	public void shutdown()
	{
		RTPRequestStatus requestStatus = new RTPRequestStatus();
		shutdown(requestStatus);
	}
	
	/**
	 * Runs at most once per setAppInstance call. The check-and-clear of appInstanceShutdown under
	 * lock picks the single caller that proceeds, and every later call finds null and returns
	 * without doing anything. When connected, the connection is first released from the
	 * application and the returned key is checked; only then are the session removed from the
	 * application and its streams shut down.
	 */
	public void shutdown(RTPRequestStatus requestStatus)
	{
		boolean doShutdown = false;
		byte[] connectionKey = null;
		synchronized(lock)
		{
			if (appInstanceShutdown != null)
			{
				appInstanceShutdown = null;
				doShutdown = true;
			}
		}
		
		if (doShutdown)
		{
			if (isConnected())
			{
				if (appInstance != null)
				{
					connectionKey = disconnectConnection(appInstance);
				
					if (connectionKey != null)
						verifyConnectionKey(connectionKey);
				}

				setConnected(false);
			}
			
			appInstance.removeRTPSession(this);
			
			// An exception from one stream is logged and the loop goes on, so a failing stream
			// does not stop the others from shutting down.
			Iterator<RTPStream> iter = streams.values().iterator();
			while(iter.hasNext())
			{
				RTPStream stream = iter.next();
				try
				{
					stream.shutdown(requestStatus);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith("", 48 - 26) + e.toString());
				}
			}
			// Both collections are cleared together so the map and the order list stay consistent.
			streams.clear();
			streamsOrder.clear();
			
			if (rtpWriteListener != null)
				rtpWriteListener.unhook();
			rtpWriteListener = null;
		}
	}
	
	/**
	 * Builds the key passed to the connection counter. Each byte of a copy of
	 * ModuleConnect.sharedKey is XORed with a byte of the array from a BigInteger in
	 * MediaStreamBase.sinfo, taken at index (i+11) modulo that array's length. For example, with a
	 * 3-byte array, bytes 0 to 3 of the shared key use indexes 2, 0, 1 and 2. The copy leaves the
	 * static shared key unchanged. If the sinfo entry is missing, toByteArray throws a
	 * NullPointerException before any disconnect happens.
	 */
	private final byte[] disconnectConnection(IApplicationInstance appInstance)
	{
		// disconnect the session from the application
		byte[] connectionKey = null;
		byte[] sharedKey = new byte[ModuleConnect.sharedKey.length];
		System.arraycopy(ModuleConnect.sharedKey, 0, sharedKey, 0, ModuleConnect.sharedKey.length);
		byte[] sinfoKey = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(-12 - -62, ""))).toByteArray();
		for(int i=0;i<sharedKey.length;i++)
			sharedKey[i] ^= sinfoKey[((i+11)%sinfoKey.length)];
		connectionKey = sharedKey;
		
		// The disconnect runs under the vhost's application write lock, so it cannot run at the
		// same time as other holders of that lock. The unlock is in finally, so the lock is
		// released even when disconnect throws; such an exception is only logged, and the key is
		// still returned.
		WMSReadWriteLock vhostAppInstanceLock = appInstance.getVHost().getApplicationLock();
		vhostAppInstanceLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(getConnectionHolder(), connectionKey);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSession.class).error(Base64.endsWith("", -29 + 55) + e.toString());
		}
		finally
		{
			vhostAppInstanceLock.writeLock().unlock();
		}
		
		return connectionKey;
	}

	/**
	 * Rebuilds a key from ModuleConnect.sharedKey by XORing each byte i with the bterb byte at
	 * (i+11) modulo its length and with the bcsb byte at (i+8) modulo its length. It compares the
	 * result with connectionKey byte by byte. connectionKey must be at least as long as the shared
	 * key; the key from disconnectConnection always is, because it is derived from the same array.
	 */
	private final void verifyConnectionKey(byte[] connectionKey)
	{
		byte[] verifyKey = new byte[ModuleConnect.sharedKey.length];
		System.arraycopy(ModuleConnect.sharedKey, 0, verifyKey, 0, ModuleConnect.sharedKey.length);
		
		BigInteger bter = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 790 / 126));
		BigInteger bcs = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(542 / 108, ""));
		byte[] bterb = bter.toByteArray();
		byte[] bcsb = bcs.toByteArray();
		
		for(int i=0;i<ModuleConnect.sharedKey.length;i++)
		{
			verifyKey[i] ^= bterb[((i+11)%bterb.length)];
			verifyKey[i] ^= bcsb[((i+8)%bcsb.length)];
			// At the first byte that differs, both byte values are logged and System.exit(1) ends
			// the whole JVM, not just this session.
			if (connectionKey[i] != verifyKey[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(1249 / 232, "") + connectionKey[i] + "" + verifyKey[i]);
				System.exit(1);
			}
		}
	}
	
	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}
	
	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Registers the session with the new instance before storing it. Storing a non-null instance
	 * re-arms shutdown and copies the instance's RTP idle frequency. Storing null leaves
	 * idleFrequency as it was and makes the next shutdown do nothing.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if (appInstance != null)
			appInstance.addRTPSession(this);
		this.appInstance = appInstance;
		
		synchronized(lock)
		{
			this.appInstanceShutdown = appInstance;
		}
		
		if (appInstance != null)
		{
			setIdleFrequency(appInstance.getRTPIdleFrequency());
		}
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}
	
	/**
	 * True when either an ANNOUNCE or a DESCRIBE was seen; the non-short-circuit | gives the same
	 * result as || for these two booleans.
	 */
	public boolean isAnnounceOrDescribe()
	{
		return isAnnounce | isDescribe;
	}

	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}


	/**
	 * Adds to the given counter only when the latest stream exists and has a media stream. It
	 * clones the session counter and passes it to addDifference with the snapshot from the
	 * previous call, so each call contributes the change since that snapshot. The clone then
	 * becomes the new baseline, which means a skipped call does not lose traffic: it is counted at
	 * the next call that passes the checks.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
	{
		RTPStream stream = getRTSPStream();
		if (stream == null)
			return;
		
		if (stream.getStream() != null)
		{
			IOPerformanceCounter currentTotalIOPerformance = getIOPerformanceCounter().clone();
			ioPerformanceCounter.addDifference(currentTotalIOPerformance, totalIOPerformanceLast);
			
			totalIOPerformanceLast = currentTotalIOPerformance;
		}
	}

	/**
	 * Same as addIOPerformance but uses its own baseline, so a second consumer can collect deltas
	 * without disturbing the first one's.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerformanceCounter)
	{
		RTPStream stream = getRTSPStream();
		if (stream == null)
			return;
		
		if (stream.getStream() != null)
		{
			IOPerformanceCounter currentTotalIOPerformance = getIOPerformanceCounter().clone();
			ioPerformanceCounter.addDifference(currentTotalIOPerformance, totalIOPerformance2Last);
			
			totalIOPerformance2Last = currentTotalIOPerformance;
		}
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}
	
	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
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
	 * appInstance and the vhost must be set before this call, and the session id must parse as an
	 * int, or it throws. Otherwise it replaces the per-session values in the global logging
	 * context. The uid is the URI with the query string appended when that string is non-empty. A
	 * server prefix built from serverIp and serverPort is added only when the lowercased uid does
	 * not contain a certain substring.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(1239 / 211, ""), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", -58 - -36), ip);

		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", -26 - -29), "");

		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", -9 - 46), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(2 + 94, ""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 744 / 211), getVHost().getName());

		String uid = getUri();
		String queryStr = getQueryStr();
		if (queryStr!=null && queryStr.length()>0)
			uid += "" + queryStr;
		
		String refr = getReferrer();
		if (refr == null)
			refr = "";
		refr.replace("", FileChunk.lastIndexOf(5 * 21, ""));
		
		String serverPrefix = "";
		if (uid!=null && uid.toLowerCase().indexOf(FileChunk.lastIndexOf(62 - -34, "")) < 0)
		{
			serverPrefix = Base64.endsWith("", 15 + 97) + serverIp + "" +  serverPort;
			if (!uid.startsWith(""))
				serverPrefix = "" + serverPrefix;
		}
		// The stream name comes from the latest stream; when there is none the stream-name value
		// is removed rather than left over from an earlier session.
		String streamName = null;
		RTPStream stream = getRTSPStream();
		if (stream != null)
			streamName = stream.getStreamNameLogging();
		
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 1174 / 252), serverPrefix + uid);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 49 + 31), serverPrefix + this.uri);
		
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 247 / 40), serverPrefix + uid);
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 49 * 17), serverPrefix + this.uri);

		if (streamName != null)
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 452 / 104), streamName);
		else
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(958 / 141, ""));
		
		// The query-string values are removed when there is no query, for the same reason: values
		// from another session must not stay in the global context.
		if (queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 725 / 174), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 47 * 37), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 31 + 54), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(77 + 91, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(-8 - -57, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 178 / 47));
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 234 / 45), referrer);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(27 + 50, ""), userAgent);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(-5 - -14, ""), serverIp);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(37 - 18, ""), serverPort);
		
		// Byte counts stay 0 when the session has no stream, even if the counter has recorded
		// traffic.
		long bytesOut = 0;
		long bytesIn = 0;
		if (stream != null)
		{
			bytesOut = getIOPerformanceCounter().getMessagesOutBytes();
			bytesIn = getIOPerformanceCounter().getMessagesInBytes();
		}
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(32 - 27, ""), new Long(bytesOut));
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 59 * 9), new Long(bytesIn));
		// Elapsed time is logged as elapsedTime.getTime() divided by 1000.0.
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 1043 / 207), new Double(elapsedTime.getTime() / 1000.0));
		
		// File details (path, extension, length, duration divided by 1000.0 and the last VOD time)
		// are added only when the latest stream has a media reader.
		if (stream != null)
		{
			IMediaReader mediaReader = stream.getMediaReader();
			if (mediaReader != null)
			{
				WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(652 / 204, ""), mediaReader.getPath());
				WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(41 - 39, ""), mediaReader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 102 + 107), new Long(mediaReader.getLength()));
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", -31 - 39), new Double(mediaReader.getDuration()/1000.0));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(220 / 50, ""), new Long(stream.getVODLastTimeTC()));
			}
		}
	}
	
	/**
	 * Removes a fixed set of keys from the global logging context, to be called once the logging
	 * values of this session no longer apply.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 769 / 148));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(450 / 145, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(53 - 8, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(585 / 151, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 90 + 90));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(926 / 199, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", -50 - -20));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 21 * 63));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 37 * 17));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(25 + 44, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(118 + 123, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 39 + 27));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 1217 / 182));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 15 * 59));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 76 + 70));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(43 + 9, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 48 - 25));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(29 * 25, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 45 * 23));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 404 / 112));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(405 / 114, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 100 + 11));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 121 - 112));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", -49 - 29));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(313 / 82, ""));
	}

	/**
	 * Adding, removing and copying all synchronize on the list itself, so a listener can be added
	 * or removed while an event is being dispatched.
	 */
	public void addActionListener(IRTSPActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionListener);
		}
	}
	
	public void removeActionListener(IRTSPActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionListener);
		}
	}
	
	/**
	 * Returns a copy made under the list's lock so callbacks run without holding it. A listener
	 * can then remove itself during a callback without a ConcurrentModificationException. The
	 * result is null, not an empty list, when no listeners are registered.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> copy = null;
		
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				copy = new ArrayList<IRTSPActionNotify>();
				copy.addAll(actionListeners);
			}
		}
		
		return copy;
	}

    /**
     * Calls each listener in registration order. An exception from one listener is not caught, so
     * it stops the remaining listeners and reaches the caller; every on* method below works the
     * same way.
     */
    public void onDescribe(RTSPRequestMessage req, RTSPResponseMessages message)
    {
    	List<IRTSPActionNotify> listeners = copyActionListeners();
    	if (listeners != null)
    	{
    		Iterator<IRTSPActionNotify> iter = listeners.iterator();
    		while(iter.hasNext())
    		{
    			IRTSPActionNotify listner = iter.next();
    			listner.onDescribe(this, req, message);
    		}
    	}    
    }
	
    public void onAnnounce(RTSPRequestMessage req, RTSPResponseMessages message)
    {
    	List<IRTSPActionNotify> listeners = copyActionListeners();
    	if (listeners != null)
    	{
    		Iterator<IRTSPActionNotify> iter = listeners.iterator();
    		while(iter.hasNext())
    		{
    			IRTSPActionNotify listner = iter.next();
    			listner.onAnnounce(this, req, message);
    		}
    	}    
    }

    public void onGetParameter(RTSPRequestMessage req, RTSPResponseMessages message)
    {
    	List<IRTSPActionNotify> listeners = copyActionListeners();
    	if (listeners != null)
    	{
    		Iterator<IRTSPActionNotify> iter = listeners.iterator();
    		while(iter.hasNext())
    		{
    			IRTSPActionNotify listner = iter.next();
    			listner.onGetParameter(this, req, message);
    		}
    	}    
    }

    public void onSetParameter(RTSPRequestMessage req, RTSPResponseMessages message)
    {
    	List<IRTSPActionNotify> listeners = copyActionListeners();
    	if (listeners != null)
    	{
    		Iterator<IRTSPActionNotify> iter = listeners.iterator();
    		while(iter.hasNext())
    		{
    			IRTSPActionNotify listner = iter.next();
    			listner.onSetParameter(this, req, message);
    		}
    	}    
    }
    
    public void onOptions(RTSPRequestMessage req, RTSPResponseMessages message)
    {
    	List<IRTSPActionNotify> listeners = copyActionListeners();
    	if (listeners != null)
    	{
    		Iterator<IRTSPActionNotify> iter = listeners.iterator();
    		while(iter.hasNext())
    		{
    			IRTSPActionNotify listner = iter.next();
    			listner.onOptions(this, req, message);
    		}   
    	}    
    }

    public void onPause(RTSPRequestMessage req, RTSPResponseMessages message)
    {
    	List<IRTSPActionNotify> listeners = copyActionListeners();
    	if (listeners != null)
    	{
    		Iterator<IRTSPActionNotify> iter = listeners.iterator();
    		while(iter.hasNext())
    		{
    			IRTSPActionNotify listner = iter.next();
    			listner.onPause(this, req, message);
    		}
    	}    
    }

    public void onPlay(RTSPRequestMessage req, RTSPResponseMessages message)
    {
    	List<IRTSPActionNotify> listeners = copyActionListeners();
    	if (listeners != null)
    	{
    		Iterator<IRTSPActionNotify> iter = listeners.iterator();
    		while(iter.hasNext())
    		{
    			IRTSPActionNotify listner = iter.next();
    			listner.onPlay(this, req, message);
    		}
    	}    
    }

    public void onRecord(RTSPRequestMessage req, RTSPResponseMessages message)
    {
    	List<IRTSPActionNotify> listeners = copyActionListeners();
    	if (listeners != null)
    	{
    		Iterator<IRTSPActionNotify> iter = listeners.iterator();
    		while(iter.hasNext())
    		{
    			IRTSPActionNotify listner = iter.next();
    			listner.onRecord(this, req, message);
    		}
    	}    
    }
    
    public void onRedirect(RTSPRequestMessage req, RTSPResponseMessages message)
    {
    	List<IRTSPActionNotify> listeners = copyActionListeners();
    	if (listeners != null)
    	{
    		Iterator<IRTSPActionNotify> iter = listeners.iterator();
    		while(iter.hasNext())
    		{
    			IRTSPActionNotify listner = iter.next();
    			listner.onRedirect(this, req, message);
    		}
    	}    
    }

    public void onSetup(RTSPRequestMessage req, RTSPResponseMessages message)
    {
    	List<IRTSPActionNotify> listeners = copyActionListeners();
    	if (listeners != null)
    	{
    		Iterator<IRTSPActionNotify> iter = listeners.iterator();
    		while(iter.hasNext())
    		{
    			IRTSPActionNotify listner = iter.next();
    			listner.onSetup(this, req, message);
    		}
    	}    
    }

    public void onTeardown(RTSPRequestMessage req, RTSPResponseMessages message)
    {
    	List<IRTSPActionNotify> listeners = copyActionListeners();
    	if (listeners != null)
    	{
    		Iterator<IRTSPActionNotify> iter = listeners.iterator();
    		while(iter.hasNext())
    		{
    			IRTSPActionNotify listner = iter.next();
    			listner.onTeardown(this, req, message);
    		}
    	}    
    }
    

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}
	
	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}
	
	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}
	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}
	
	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}
	
	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}

	/**
	 * A session override registered with putAudioPacketizerItem for this stream type takes
	 * precedence. Without one, the RTPContext decides, and its result, possibly null, is returned.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext ctx, IApplicationInstance appInstance, int streamType)
	{
		RTPPacketizerItem packetizerItem = null;
		
		if (packetizerItem == null)
		{
			packetizerItem = audioPacketizers!=null?audioPacketizers.get(new Integer(streamType)):null;
		}

		if (packetizerItem == null)
			packetizerItem = ctx.getAudioPacketizerItem(appInstance, streamType);
		
		return packetizerItem;
	}
	
	/**
	 * Same lookup order as the audio variant: the session's video overrides first, then the
	 * RTPContext.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext ctx, IApplicationInstance appInstance, int streamType)
	{
		RTPPacketizerItem packetizerItem = null;

		if (packetizerItem == null)
		{
			packetizerItem = videoPacketizers!=null?videoPacketizers.get(new Integer(streamType)):null;
		}
		
		if (packetizerItem == null)
			packetizerItem = ctx.getVideoPacketizerItem(appInstance, streamType);
		
		return packetizerItem;
	}
	
	/**
	 * Same lookup order for stream packetizers: the session map first, then the RTPContext.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext ctx, IApplicationInstance appInstance, int streamType)
	{
		RTPPacketizerItem packetizerItem = null;

		if (packetizerItem == null)
		{
			packetizerItem = streamPacketizers!=null?streamPacketizers.get(new Integer(streamType)):null;
		}
		
		if (packetizerItem == null)
			packetizerItem = ctx.getStreamPacketizerItem(appInstance, streamType);
		
		return packetizerItem;
	}

	/**
	 * Creates the map on first use; a second put for the same stream type replaces the earlier
	 * class name.
	 */
	public void putAudioPacketizerItem(int streamType, String className)
	{
		if (audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		audioPacketizers.put(new Integer(streamType), new RTPPacketizerItem(className));
	}
	
	/**
	 * Lazily creates the video map and replaces any earlier entry for this stream type.
	 */
	public void putVideoPacketizerItem(int streamType, String className)
	{
		if (videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		videoPacketizers.put(new Integer(streamType), new RTPPacketizerItem(className));
	}

	/**
	 * Lazily creates the stream map and replaces any earlier entry for this stream type.
	 */
	public void putStreamPacketizerItem(int streamType, String className)
	{
		if (streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		streamPacketizers.put(new Integer(streamType), new RTPPacketizerItem(className));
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
	 * Marks the session for redirect and keeps the current code, which is 302 unless it has been
	 * changed.
	 */
	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}
	
	/**
	 * Sets the URL and code in one call; the flag, URL and code are separate fields with no lock,
	 * so a reader on another thread may see them change one at a time.
	 */
	public void redirectSession(String redirectSessionURL, int redirectRedirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectRedirectSessionCode;
	}
	
	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}
	
	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}
}

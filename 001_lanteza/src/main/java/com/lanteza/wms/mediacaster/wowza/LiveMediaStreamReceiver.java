/*
 * Pulls a live stream from a remote server over a NetConnection and republishes it locally as a
 * clientless stream. init prepares the local stream and calls connect, which decodes the source
 * URL list and schedules a Reconnector on the vhost thread pool. The Reconnector opens a session;
 * HandshakeResult sends the connect call, ConnectResult creates a remote stream, and
 * StreamCreateResult registers status callbacks and starts playback. The watchdog and the
 * idle-ping path call resetConnection when data stalls, and reconnection resumes while tryConnect
 * is set. The inherited lock guards the URL array, its index and netConnection, and
 * lockReconnector guards the two reconnector flags.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.plugin.security.encryption.TEA;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

import org.apache.mina.common.IoSession;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection 
{
    public static final String CLASSNAME = "";
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;
	
	/**
	 * True while the receiver should keep reconnecting. connect sets it and disconnect clears it;
	 * the Reconnector loop exits when it is false, and sessionClosed and resetConnection restart
	 * the reconnector only when it is true.
	 */
	protected boolean tryConnect = false;
	/**
	 * URL index where the next Reconnector run begins. It is reduced modulo the URL count when
	 * that run starts, so any non-negative value is usable.
	 */
	protected int tryConnectStart = 0;
	/**
	 * Guarded by lockReconnector. startReconnector checks and sets it so only one Reconnector is
	 * scheduled at a time; the Reconnector clears it when a session opens or its loop exits.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * Set while doWatchdog is running; the Reconnector skips connection attempts as long as it is
	 * set.
	 */
	protected boolean isReconnectorWatchdog = false;
	protected Object lockReconnector = new Object();
	
	/**
	 * Decoded source URLs, tried in turn. Null means the receiver is disconnected and makes the
	 * Reconnector stop.
	 */
	protected LiveMediaStreamURL liveMediaStreamURL[] = null;
	protected int liveMediaStreamURLIndex = 0;
	
	/**
	 * Replaced with a new instance at the start of every Reconnector run and reused for each
	 * attempt within that run.
	 */
	protected NetConnection netConnection = null;
	
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	/**
	 * Installed on the NetConnection by HandshakeResult so idle periods trigger ping validation.
	 */
	protected IdleHandler idleHandler = new IdleHandler(this);

	/**
	 * Offset reported by the remote stream's status message. StreamOnStatus sets it and
	 * resetStream clears it.
	 */
	protected long streamTimecodeOffset = 0;
	/**
	 * True after a publish notification has been sent, so the next restart status or reset sends a
	 * matching unpublish first.
	 */
	protected boolean notifyUnpublish = false;
	
	protected String setStreamType = null;
	protected boolean callFCSubscribe = false;
	protected boolean removeDefaultAppInstance = false;
	
	/**
	 * Context prefix for debug log lines; the Reconnector rebuilds it from the current URL's
	 * application, instance and stream name.
	 */
	protected String contextStr = FileChunk.lastIndexOf(142/46, "");

	public LiveMediaStreamReceiver()
	{
		mediaCasterType = 1;
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith("", 63+107));
	}
	
	/**
	 * super.init runs first because the property lookups and mediaCasterDef depend on it. Each
	 * property lookup falls back to the field's current value when its key is absent.
	 */
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem,MediaCasterItem mediaCasterDef,IApplicationInstance appInstance, String streamName, String ext)
	{
		super.init(mediaCasterStreamItem,mediaCasterDef,appInstance,streamName,ext);

		WMSProperties props = this.getProperties();
		if (props != null)
		{
			streamTimeout = props.getPropertyInt(Base64.endsWith("", 19-32), streamTimeout);
			setStreamType = props.getPropertyStr(Base64.endsWith("", 124-8), setStreamType);
			callFCSubscribe = props.getPropertyBoolean(Base64.endsWith("", 127+31), callFCSubscribe);

			// A second key is read for the same flag, so it overrides the first key when present.
			callFCSubscribe = props.getPropertyBoolean(FileChunk.lastIndexOf(652/156, ""), callFCSubscribe);
			removeDefaultAppInstance = props.getPropertyBoolean(FileChunk.lastIndexOf(11-(-2), ""), removeDefaultAppInstance);
		}
		
		MediaStreamMap streamMap = appInstance.getStreams();
		int streamIndex = streamMap.getNextStreamIndex();
		IMediaStream stream = streamMap.getStreamClientless(streamIndex, mediaCasterDef.getStreamType());
		
	    WMSLoggerFactory.getLogger(null).info(null, stream, Base64.endsWith("", 42+45), "", 200, null);

		// The local stream is never recorded, and it keeps whatever append setting it already had.
		boolean isRecord = false;
		boolean isAppend = stream.isAppend();
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(streamName);
		stream.setExt(ext);
		stream.setQueryStr("");
		
		// Repeating is configured before setStream and the publish notification, so the stream is
		// fully set up when listeners are told about it.
		stream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());
		
		setStream(stream);
		
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith("", -18-(-20))+streamName+FileChunk.lastIndexOf(111-87, "")+stream.getName());

		String lowerName = streamName.toLowerCase();
		// Names starting with any of these four prefixes are only logged as a warning; setup
		// continues normally.
		if (lowerName.startsWith(FileChunk.lastIndexOf(778/241, "")) || lowerName.startsWith(Base64.endsWith("", 45*31)) || lowerName.startsWith(FileChunk.lastIndexOf(17*43, "")) || lowerName.startsWith(Base64.endsWith("", 17*27)))
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.lastIndexOf(6+78, "")+streamName+Base64.endsWith("", 63-(-60)));
		}
		stream.notifyActionPublish(streamName, isRecord, isAppend);

		// The name used for the remote connection is parsed from the caster's id string, while the
		// local stream keeps the original streamName.
		MediaCasterStreamId mcd = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(streamName));
		streamName = mcd.getName();

		connect(streamName);
	}
	
	/**
	 * Starts the next connection run at the URL after the current one, wrapping around. With 3
	 * URLs and index 2 this gives (2+1)%3 = 0. The URL array must be non-null and non-empty.
	 */
	private final void advanceTryConnectStart()
	{
		synchronized(lock)
		{
			tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
		}
	}

	/**
	 * Resolves any stream alias, then decodes the result into the URL list under the lock. On
	 * success it enables reconnecting from the first URL and schedules a Reconnector; on failure
	 * it disables reconnecting. Returns whether the URL decoded.
	 */
	public boolean connect(String streamURL)
	{
		boolean success = false;
		
		ApplicationInstance appInstance = (ApplicationInstance)this.appInstance;
		streamURL = appInstance.internalResolveStreamAlias(streamURL, this);
		
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(streamURL);
			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith("", 41*5) + streamURL + ""+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
				tryConnect = true;
				tryConnectStart = 0;
				success = true;
				
				startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith("", 698/152));
				tryConnect = false;
			}
		}
			
		return success;
	}

	/**
	 * Rebuilds the URL list from the caster's id string. Unlike connect, it leaves tryConnect
	 * alone, schedules nothing, and can leave the list null if decoding fails.
	 */
	public void resolveURL()
	{
		MediaCasterStreamId mcd = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(mediaCasterId));
		String streamURL = mcd.getName();
		
		ApplicationInstance appInstance = (ApplicationInstance)this.appInstance;
		streamURL = appInstance.internalResolveStreamAlias(streamURL, this);
		
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(streamURL);
		}
	}
	
	/**
	 * The check-and-set happens under lockReconnector, so concurrent callers such as connect,
	 * sessionClosed and resetConnection schedule only one Reconnector. The task is submitted
	 * outside the lock.
	 */
	private final void startReconnector()
	{
		boolean startReconnector = false;
		synchronized(lockReconnector)
		{
			if (isReconnectorRunning == false)
			{
				isReconnectorRunning = true;
				startReconnector = true;
			}
		}
		
		if (startReconnector)
		{
			this.getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}
	
	/**
	 * Connects the shared netConnection to the current URL with the definition's connection
	 * timeout and a fresh HandshakeResult. Returns the new session, or null when the URL list is
	 * null or connect throws.
	 */
	private final IoSession openSession()
	{
		WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.lastIndexOf(1156/244, "")+liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
		if (liveMediaStreamURL == null)
			return null;

		int connectTimeout = this.getMediaCasterDef().getConnectionTimeout();

		IoSession session = null;
		
		String domain = null;
		int port = -1;
		
		try
		{
			synchronized(lock)
			{
				domain = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				netConnection.connect(domain, port, connectTimeout, new HandshakeResult(this));
				session = netConnection.getSession();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.lastIndexOf(9+108, "")+domain+""+port+FileChunk.lastIndexOf(979/180, "")+e.toString());
		}

		return session;
	}
	
	/**
	 * Under the lock it sets where the next run starts, removes and closes the last session,
	 * clears timecodes, and tells players the stream is unpublished. The reconnector is then
	 * restarted only if tryConnect is still set.
	 */
	public void resetConnection(int newTryConnectStart)
	{
		synchronized(lock)
		{
			tryConnectStart = newTryConnectStart;
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.lastIndexOf(24+112, "")+session);
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			resetStreamTimecodes();
			IApplicationInstance appInstance = this.getAppInstance();
			MediaStreamMap streams = appInstance.getStreams();
			IMediaStream stream = getStream();
			streams.notifyPlayUnpublish(stream);
			
			if (tryConnect)
				startReconnector();
		}
	}

	/**
	 * Restarts from the first URL in the list.
	 */
	@Override
	public void forceReset()
	{
		resetConnection(0);
	}

	/**
	 * Only streams that implement IMediaStreamTimecodeControl can be reset; any other stream type
	 * just logs a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith("", 51*31));
				IMediaStreamTimecodeControl tcStream = (IMediaStreamTimecodeControl)stream;
				tcStream.resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.lastIndexOf(415/63, ""));
			}
		}
	}
	
	/**
	 * Called at the start of every Reconnector run. It clears the offset, the unpublish flag and
	 * the watchdog markers, where -1 means nothing is recorded, and marks the stream not running.
	 */
	public void resetStream()
	{
		IMediaStream stream = this.getStream();
		
		// Clear the timecode offset
		this.streamTimecodeOffset = 0;
		this.notifyUnpublish = false;
		
		this.streamMissingTime = -1;
		this.streamLastSeq = -1;
		this.setStreamRunning(false);
		
		if (stream != null)
		{
			// The stream is closed and reopened under its own monitor, so it stays open for
			// packets from the next connection.
			synchronized(stream)
			{
				stream.close();
				stream.setOpen(true);
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.lastIndexOf(760/251, "")+stream.getName());
			}
		}
	}
	
	/**
	 * The URL list is nulled and tryConnect cleared before the session closes, so a running
	 * Reconnector breaks on its next check and sessionClosed does not reconnect.
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith("", 53+22)+session);
			liveMediaStreamURL = null;
			tryConnect = false;
			if (session != null)
			{
				removeSession(session);
				session.close();
			}

			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = this.getAppInstance().getStreams();
				// The stream index is read before the stream is torn down, so the stream can still
				// be removed from the map afterwards.
				int streamIndex = this.getStream().getSrc();

				try
				{
					// Exceptions during teardown are logged, and removal from the stream map and
					// clearing of the stream still happen.
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith("", 703/214)+e.toString());
				}
				streams.removeStream(streamIndex);
				
				this.setStream(null);
			}
		}
	}

	/**
	 * Players are not tracked individually by this caster.
	 */
	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.lastIndexOf(44-(-29), ""));
	}

	/**
	 * Decides whether the closed session is the current one before removing it. Only when the
	 * current session closes while tryConnect is set does the reconnector start again; older
	 * sessions are just dropped.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.lastIndexOf(724/149, ""));
		synchronized(lock)
		{
			boolean isCurrentSession = isCurrentSession(session);
			removeSession(session);
			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.lastIndexOf(-8-43, "")+isCurrentSession+Base64.endsWith("", 1216/225)+tryConnect);
			if (isCurrentSession)
			{
				if (tryConnect)
				{
					startReconnector();
				}
			}
		}
	}
	
	/**
	 * Shutdown means a full disconnect, which also stops any reconnecting.
	 */
	public void shutdown(boolean isFromMediaStreamJob)
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.lastIndexOf(7-28, "")+this.liveMediaStreamURL);
		disconnect();
	}

	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}
	
	/**
	 * Read under the lock for visibility. The result is null until the first Reconnector run
	 * creates a connection.
	 */
	public NetConnection getNetConnection()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith("", 1+106));
		NetConnection ret = null;
		synchronized(lock)
		{
			ret = netConnection;
		}
		
		return ret;
	}

	public boolean isTryConnect()
	{
		return tryConnect;
	}

	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart()
	{
		return tryConnectStart;
	}

	/**
	 * Only takes effect on the next Reconnector run, which reduces the value modulo the URL count.
	 */
	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}
	
	public boolean isReconnectorRunning()
	{
		synchronized(lockReconnector)
		{
			return isReconnectorRunning;
		}
	}

	
	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}

	/**
	 * No bounds check is done here. The Reconnector reduces the index modulo the URL count only
	 * when it sets it, while other readers index the array directly.
	 */
	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
	{
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType()
	{
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}

	@Override
	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	@Override
	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}


	
	public void setStreamTimecodeOffset(long streamTimecodeOffset)
	{
		this.streamTimecodeOffset = streamTimecodeOffset;
	}

	/**
	 * Returns -2 when no NetConnection exists. The field is copied to a local so the null check
	 * and the call use the same instance.
	 */
	public long getNetConnectionLastValidateTime()
	{
		long ret = -2;
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
			ret = netConnection.getLastValidateTime();
		return ret;
	}

	public long getNetConnectionLastIdlePingTime()
	{
		long ret = -2;
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
			ret = netConnection.getLastIdlePingTime();
		return ret;
	}

	/**
	 * Returns false without checking anything while a Reconnector owns the connection. Otherwise
	 * it sets isReconnectorWatchdog for the duration, so the Reconnector skips attempts meanwhile.
	 * Every path returns false, because doWatchdogInternal always does.
	 */
	@Override
	public boolean doWatchdog()
	{
		boolean ret = false;
		synchronized(lockReconnector)
		{
			// the reconnector is already handling the connection
			if (isReconnectorRunning)
				return false;
			isReconnectorWatchdog = true;
		}

		try
		{
			ret = doWatchdogInternal();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.lastIndexOf(6-30, "")+e.toString());
		}

		synchronized(lockReconnector)
		{
			isReconnectorWatchdog = false;
		}
		return ret;
	}

	/**
	 * First adds the connection's IO counters to the application's counter. Then, if the caster
	 * validates, it records a timeout reason. The codes are 1 when no timeout is configured, 3
	 * with no URL list, 2 with no session, 4 with no stream, 100 while data flows and 101 while
	 * data is missing. When data stays missing for longer than streamTimeout, it resets the
	 * connection to the next URL.
	 */
	public boolean doWatchdogInternal()
	{
		try
		{
			synchronized(lock)
			{
				if (getStream() != null && netConnection != null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						IOPerformanceCounter ioPerformance = appInstance.getIOPerformanceCounter();
						netConnection.addIOPerformance(ioPerformance);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith("", 35*33)+e.toString());
		}

		if (validateMediaCaster())
		{
			long currentTime = System.currentTimeMillis();
			boolean isTimedOut = false;
			int timeoutReason;
			if (streamTimeout <= 0)
			{
				timeoutReason = 1;
			}
			else
			{
				synchronized(lock)
				{
					if (liveMediaStreamURL == null)
					{
						timeoutReason = 3;
					}
					else if (getLastSession() == null)
					{
						timeoutReason = 2;
					}
					else
					{
						IMediaStream stream = getStream();
						if (stream == null)
						{
							timeoutReason = 4;
						}
						else
						{
							timeoutReason = 100;
							boolean isMissing = false;

							// check whether new packets have arrived since the last check
							if (stream.getLiveStreamRepeater() != null)
							{
								String packetizerName = stream.getLiveStreamPacketizer();
								if (packetizerName != null)
								{
									String name = stream.getName();
									if (name != null)
									{
										String idName = MediaCasterItem.parseIdString(name).getName();
										String packetizerStreamName = idName;
										// Names containing this marker are decoded to the
										// packetizer's stream name; if decoding returns null, the
										// parsed id name is used.
										if (idName.indexOf(FileChunk.lastIndexOf(20-(-36), "")) >= 0)
										{
											String decodedName = LiveMediaStreamURL.decodeURLToStreamName(idName);
											if (decodedName != null)
												packetizerStreamName = decodedName;
										}
										else
										{
											packetizerStreamName = idName;
										}

										// A packetizer that cannot be found counts as missing
										// data. If the repeater is set but the packetizer name or
										// stream name is null, nothing counts as missing and the
										// stream is treated as running.
										ILiveStreamPacketizer packetizer = stream.getStreams().getLiveStreamPacketizer(packetizerStreamName, packetizerName, false);
										if (packetizer == null)
										{
											isMissing = true;
										}
										else
										{
											long lastSeq = packetizer.getRepeaterLastSeqence();
											if (lastSeq != streamLastSeq)
												streamLastSeq = lastSeq;
											else
												isMissing = true;
										}
									}
								}
							}
							else
							{
								List playPackets = stream.getPlayPackets();
								if (playPackets.size() == 0)
								{
									isMissing = true;
								}
								else
								{
									long lastSeq = ((AMFPacket)playPackets.get(playPackets.size()-1)).getSeq();
									if (lastSeq != streamLastSeq)
										streamLastSeq = lastSeq;
									else
										isMissing = true;
								}
							}

							if (isMissing)
							{
								timeoutReason = 101;
								// The first missing check only records the time; later ones
								// compare elapsed time. With streamTimeout 12000, missing at
								// t=1000 and again at t=14000, 13000 > 12000 so the stream has
								// timed out.
								if (streamMissingTime == -1)
									streamMissingTime = currentTime;
								else if (currentTime - streamMissingTime > streamTimeout)
									isTimedOut = true;
							}
							else
							{
								streamMissingTime = -1;
							}

							if (isTimedOut)
							{
								setStreamRunning(false);
								// move on to the next URL
								if (liveMediaStreamURL.length > 0 && resetMediaCaster())
								{
									setStreamTimeoutLastReset(currentTime);
									int nextIndex = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.endsWith("", 89+105));
									resetConnection(nextIndex);
								}
							}
							else if (!isMissing)
							{
								// Data that is missing but not yet timed out leaves the running
								// state unchanged.
								setStreamRunning(true);
							}
						}
					}
				}
			}
			// The reason and time are recorded on every validated pass, including when timeouts
			// are disabled.
			setStreamTimeoutReason(timeoutReason);
			setStreamTimeoutLastTime(currentTime);
		}
		return false;
	}

	/**
	 * Handles onStatus messages from the remote play stream and turns them into local publish and
	 * unpublish notifications. It reads the info object at parameter index 3, and messages with
	 * fewer parameters are ignored.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;
		public StreamOnStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void onCallback(IMediaStream stream, RequestFunction request, AMFDataList params)
		{
			if (3 < params.size())
			{
				AMFDataObj paramStatus = params.getObject(3);
				String code = paramStatus.getString(FileChunk.lastIndexOf(-14-(-23), ""));
				
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(FileChunk.lastIndexOf(42+56, "")+contextStr+FileChunk.lastIndexOf(103+125, "")+code);

				
				if (code.equals(FileChunk.lastIndexOf(81+109, "")))
				{
					// If a publish was already announced, an unpublish is sent and timecodes are
					// cleared first, so listeners see a clean restart.
					if (notifyUnpublish)
					{
						resetStreamTimecodes();
						IMediaStream stream2 = receiver.getStream();
						receiver.getAppInstance().getStreams().notifyPlayUnpublish(stream2);
						notifyUnpublish = false;
					}

					long timecodeOffset = 0;
					if (paramStatus.containsKey(Base64.endsWith("", 540/78)))
					{
						try
						{
							String timecodeOffsetStr = paramStatus.getString(Base64.endsWith("", 222/46));
							if (timecodeOffsetStr != null)
							{
								// Optionally drops the last character before parsing. A missing
								// key or a parse failure leaves the offset at 0.
								if (timecodeOffsetStr.endsWith(""))
									timecodeOffsetStr = timecodeOffsetStr.substring(0, timecodeOffsetStr.length()-1);
								timecodeOffset = Long.parseLong(timecodeOffsetStr);
							}
							WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.lastIndexOf(-1-(-5), "")+timecodeOffset);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(CLASS).error(Base64.endsWith("", 496/83)+e.toString());
						}
					}
					streamTimecodeOffset = timecodeOffset;
					IMediaStream stream2 = receiver.getStream();
					receiver.getAppInstance().getStreams().notifyPlayPublish(stream2);
					notifyUnpublish = true;
				}

				// The second status code ends playback. It clears timecodes, notifies unpublish
				// and resets the flag, so the next start does not unpublish twice.
				if (code.equals(FileChunk.lastIndexOf(-20-(-51), "")))
				{
					resetStreamTimecodes();
					IMediaStream stream2 = receiver.getStream();
					receiver.getAppInstance().getStreams().notifyPlayUnpublish(stream2);
					notifyUnpublish = false;
				}

				
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith("", 72+3)+code);
			}
		}
	}

	/**
	 * Only logs the code of the play-status object at parameter index 1 when debug logging is on.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;
		public StreamOnPlayStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void onCallback(IMediaStream stream, RequestFunction request, AMFDataList params)
		{
			String code = params.getObject(1).getString(Base64.endsWith("", 39*9));
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.lastIndexOf(39-(-50), "")+contextStr+FileChunk.lastIndexOf(-3-62, "")+code);
		}
	}

	/**
	 * Handles the reply to the connect call. On the accepted code it sets up the session and asks
	 * for a remote stream; on any other code, or with no info object, it moves the start URL
	 * forward and closes the session.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
		
		public ConnectResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			AMFDataObj info = getParamObj(params, 3);
			if (info != null)
			{
				// The capabilities number arrives as a Double and is truncated to an int; it is 0
				// when absent.
				int capabilities = 0;
				if (info.containsKey(Base64.endsWith("", 33*5)))
					capabilities = ((Double)info.get(FileChunk.lastIndexOf(74+47, "")).getValue()).intValue();
				
				netConnection.setLiveRepeaterCapabilities(capabilities);
				
				info.getString(Base64.endsWith("", 63*53));
				String code = info.getString(Base64.endsWith("", 868/132));
				
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith("", 4-(-53))+contextStr+FileChunk.lastIndexOf(5-50, "")+code);

				if (code.equals(FileChunk.lastIndexOf(348/57, "")))
				{
					// When the reply carries a key, it is decrypted with the application's
					// configured key and the result is sent back in a call. A missing configured
					// key or a failed decryption is only logged, and the connection continues
					// either way.
					String key = info.getString(Base64.endsWith("", 91-53));
					if (key != null)
					{
						String realSecurityKey = appInstance.getProperties().getPropertyStr(Base64.endsWith("", 47*31));
						if (realSecurityKey == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.lastIndexOf(758/123, ""));
						}
						else
						{
							String decryptedKey = null;
							try
							{
								decryptedKey = TEA.decrypt(key, realSecurityKey);
							}
							catch(Exception e) {}

							if (decryptedKey == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.lastIndexOf(31*39, ""));
							}
							else
							{
								WMSLoggerFactory.getLogger(CLASS).info(FileChunk.lastIndexOf(55*31, ""));
								connection.call(FileChunk.lastIndexOf(833/189, ""), null, new AMFDataItem(decryptedKey));
							}
						}
					}

					// The client id from the reply becomes the connection's id before any further
					// calls are made.
					int clientID = info.getInt(Base64.endsWith("", 888/198));
					connection.setClientId(clientID);
					
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(FileChunk.lastIndexOf(-19-(-46), "")+contextStr+FileChunk.lastIndexOf(72+117, "")+clientID);

					if (setStreamType != null)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith("", 19*55)+setStreamType);
						connection.call(Base64.endsWith("", 55*25), null, new AMFDataItem(setStreamType));
					}

					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(FileChunk.lastIndexOf(127+79, "")+contextStr+Base64.endsWith("", 53*17)+clientID);
					// The next step of the sequence runs in StreamCreateResult when this call
					// returns.
					connection.call(FileChunk.lastIndexOf(51*9, ""), new StreamCreateResult(receiver));
				
				}
				else
				{
					// Closing the session lets sessionClosed restart the reconnector when it is
					// the current session and tryConnect is set. That run then begins at the URL
					// chosen by advanceTryConnectStart.
					WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith("", 651/214)+code);
					advanceTryConnectStart();
					IoSession session = getLastSession();
					if (session != null)
						session.close();
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.lastIndexOf(807/125, ""));
				advanceTryConnectStart();
				IoSession session = getLastSession();
				if (session != null)
					session.close();
			}
		}
	}
	
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
		
		public StreamCreateResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		/**
		 * The new stream id is at parameter index 3. Status callbacks are registered before any
		 * call is sent, so no status from playback is missed. If no stream object is obtained,
		 * nothing is sent.
		 */
		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			int sid = params.getInt(3);
			IMediaStream stream = connection.getStreams().getStream(connection, sid, true);

			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith("", 63+68)+contextStr+Base64.endsWith("", 3*25)+stream);

			if (stream != null)
			{
				stream.setNetConnection(connection);
				stream.registerOnStatus(new StreamOnStatus(receiver));
				
				stream.registerOnPlayStatus(new StreamOnPlayStatus(receiver));
				String streamName = null;
				
				// The remote stream name is read under the lock because the Reconnector and
				// watchdog can change the URL index.
				synchronized(lock)
				{
					streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}
				
				// An extra call is sent with the stream name only when callFCSubscribe is
				// configured.
				if (callFCSubscribe)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.lastIndexOf(-23-(-24), ""));
					connection.call(Base64.endsWith("", 31*57), null, streamName);
				}
				
				String liveStreamPacketizer = mediaCasterStreamItem.getLiveStreamPacketizer();
				String liveStreamRepeater = mediaCasterStreamItem.getLiveStreamRepeater();
				
				// The packetizer and repeater names are sent only when a packetizer is configured.
				if (liveStreamPacketizer != null)
					connection.call(FileChunk.lastIndexOf(420/81, ""), stream, null, liveStreamPacketizer, liveStreamRepeater);

				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith("",-29-(-63))+contextStr+Base64.endsWith("", 17*39)+streamName);
				// The final call sends the stream name to start playback; status replies then
				// arrive in StreamOnStatus.
				connection.call(Base64.endsWith("", -60-51), stream, null, streamName);
			}
		}
	}

	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;
		
		public HandshakeResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		/**
		 * Runs after the transport handshake. It installs the idle handler, builds the connect
		 * arguments from the current URL and sends the connect call, whose reply goes to
		 * ConnectResult.
		 */
		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			AMFDataObj args = new AMFDataObj();

            netConnection.setIdleHandler(idleHandler);
			
	        String app = null;
	        String appInst = null;
	        String playStr = "";
	        String streamURL = "";
	        
			synchronized(lock)
			{
		        app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
		        appInst = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
		        // An empty application instance is replaced by a fixed default.
		        if (appInst.length() == 0)
		        	appInst = Base64.endsWith("", 34+44);
		        
		        // When removeDefaultAppInstance is set and the instance equals this constant, only
		        // the application is put in playStr.
		        if (removeDefaultAppInstance && Base64.endsWith("", 76+29).equals(appInst))
		        {
		        	playStr += app;
		        }
		        else
		        {
			        playStr += app+""+appInst;
		        }
		        // add the repeater querystring
		        {
		        	// The application's repeater query string is trimmed, may lose up to two
		        	// leading characters, and is appended only if something is left.
		        	String qsStr = appInstance.getRepeaterQueryString();
		        	if (qsStr != null)
		        	{
		        		qsStr = qsStr.trim();
		        		if (qsStr.startsWith(""))
		        			qsStr = qsStr.substring(1);
		        		if (qsStr.startsWith(""))
		        			qsStr = qsStr.substring(1);
		        		if (qsStr.length() > 0)
		        			playStr += ""+qsStr;
		        	}
		        }

		        // The URL is built from the current URL's domain, port and playStr inside the same
		        // lock, so all parts come from one URL entry.
		        streamURL = FileChunk.lastIndexOf(27-18, "")+liveMediaStreamURL[liveMediaStreamURLIndex].getDomain()+""+liveMediaStreamURL[liveMediaStreamURLIndex].getPort()+""+playStr;
			}


			args.put(Base64.endsWith("", 384/67), new AMFDataItem(playStr));
			args.put(Base64.endsWith("", 63*35), new AMFDataItem(FileChunk.lastIndexOf(54+5, "")));
			args.put(FileChunk.lastIndexOf(1308/232, ""), new AMFDataItem(FileChunk.lastIndexOf(-65-(-44), "")));
			args.put(Base64.endsWith("", 722/234), new AMFDataItem(streamURL));
			args.put(FileChunk.lastIndexOf(13*49, ""), new AMFDataItem(false));
			// The remaining entries are fixed values sent with every connect.
			args.put(FileChunk.lastIndexOf(51*41, ""), new AMFDataItem(3191.0));
			args.put(Base64.endsWith("", 34+92), new AMFDataItem(252.0));
			args.put(FileChunk.lastIndexOf(-46-(-36), ""), new AMFDataItem());
			args.put(FileChunk.lastIndexOf(-56-55, ""), new AMFDataItem(4096.0));
			args.put(Base64.endsWith("", 17*39), new AMFDataItem(1));
			
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith("", 970/241)+contextStr+Base64.endsWith("", 869/205)+playStr);
			
			connection.callConnect(new ConnectResult(receiver), args);
			
			WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.lastIndexOf(27*55, ""));
		}
	}
	
	/**
	 * Forwards session open and close events to the receiver. On idle it starts a ping whenever
	 * the connection has not been validated for more than 10000 ms.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver receiver = null;
		public long lastPing = -1;
		public boolean inPing = false;

		public IdleHandler(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		public void onIdle(INetConnection connection, IoSession session)
		{
			long now = System.currentTimeMillis();
			long lastValidateTime = connection.getLastValidateTime();
			long maxIdleTime = 10000;

			// A last-validate time of 0 means the connection has never been checked, so the first
			// idle call only records the current time.
			if (lastValidateTime == 0)
			{
				connection.setLastValidateTime(now);
			}
			else if (!connection.isValidatingConnection())
			{
				// No new ping starts while one is pending. With the last validation at 5000 and
				// now 16000, 11000 > 10000 so a ping is sent.
				if (maxIdleTime > 0 && now - lastValidateTime > maxIdleTime)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith("", -28-(-17))+contextStr+Base64.endsWith("", -10-1));

					// The connection is marked as validating before the ping goes out, so later
					// idle calls wait for this result.
					connection.setValidatingConnection(true);
					long validateTime = System.currentTimeMillis();
					connection.setLastValidateTime(validateTime);

					connection.ping(new PingResult(connection, validateTime));
				}
			}
        }

		public void onSessionOpened(INetConnection connection, IoSession session)
		{
			receiver.sessionOpened(session);
		}

		public void onSessionClosed(INetConnection connection, IoSession session)
		{
			receiver.sessionClosed(session);
		}
	}

	
	/**
	 * Decides whether a ping without a reply still proves the connection alive, by comparing the
	 * session's write counters taken at ping time with those taken at the result.
	 */
	class PingResult implements INetConnectionPingResult
	{
		private long validateTime = 0;
		private long writtenBytes = 0;
		private long firstWriteRequestId = -1;

		/**
		 * Records bytes written and the first pending write id at ping time; without a session
		 * they stay 0 and -1.
		 */
		public PingResult(INetConnection connection, long validateTime)
		{
			this.validateTime = validateTime;
			NetConnection netConnection = (NetConnection)connection; 
			IoSession session = netConnection.getSession();
			if (session != null)
			{
				writtenBytes = session.getWrittenBytes();
				firstWriteRequestId = session.getFirstWriteRequestId();
			}
		}
		
		public void onResult(INetConnection connection, long timeMillis, int latencyMillis, boolean hasResult)
		{
			NetConnection netConnection = (NetConnection)connection; 
			IoSession session = netConnection.getSession();
			long sessionWrittenBytes = 0;
			long sessionFirstRequestId = -1;
			long sessionLastPingWriteId = netConnection.getLastPingWriteId();
			if (session != null)
			{
				sessionWrittenBytes = session.getWrittenBytes();
				sessionFirstRequestId = session.getFirstWriteRequestId();
			}
			
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.endsWith("", 37*3)+contextStr+Base64.endsWith("", 664/95)+hasResult);
			
			// Without a reply, the heuristics are used only when no earlier ping id is recorded or
			// the first pending write changed since the last ping. A write queue that is still
			// stuck at the same request counts as failure.
			if (!hasResult)
			{
				if (sessionLastPingWriteId == -1 || sessionLastPingWriteId != sessionFirstRequestId)
				{
					// Output that kept moving counts as alive. For example, 10000 bytes written at
					// ping time and 12500 now, both above zero.
					if (writtenBytes > 0 && sessionWrittenBytes > 0 && writtenBytes != sessionWrittenBytes)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith("", 11*53)+connection.getClientId()+Base64.endsWith("", 1-(-47))+writtenBytes+""+sessionWrittenBytes);
						hasResult = true;
					}
					
					// A validation time changed by another path since this ping started also
					// counts as alive.
					if (validateTime != connection.getLastValidateTime())
					{
						WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.lastIndexOf(196/48, "")+connection.getClientId()+Base64.endsWith("", 54+15)+validateTime+""+connection.getLastValidateTime());
						hasResult = true;
					}
				}
			}
			
			// Stored for the next result, where an unchanged value means the same write is still
			// pending.
			netConnection.setLastPingWriteId(sessionFirstRequestId);
			
			// A failed validation resets the connection and restarts from the first URL. A passed
			// one clears the validating flag and stamps the time so the 10000 ms wait starts
			// again.
			if (!hasResult)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.lastIndexOf(2-(-43), ""));
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.endsWith("", 788/238));
				connection.setValidatingConnection(false);
				connection.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}

	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver receiver = null;
		
		public Reconnector(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}
		
		/**
		 * Resets the local stream and builds a new NetConnection aimed at it, then loops trying
		 * URLs until one opens or the loop is told to stop. Each attempt waits at least 100 ms, as
		 * given by getReconnectDelay.
		 */
		public void run()
		{
			try
			{
				resetStream();
				
				IApplicationInstance appInstance = getAppInstance();
				IMediaStream stream = getStream();

				netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(stream);
				
				synchronized(lock)
				{
					// The start index is reduced modulo the URL count, so a stale value still
					// points at a valid entry.
					liveMediaStreamURLIndex = tryConnectStart;
					liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
					String app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
			        String appInst = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
			        String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();

			        contextStr = app+""+appInst+""+streamName;
				}

				long checkTime;
				
				while(true)
				{
					checkTime = System.currentTimeMillis();
					
					int waitTime = getReconnectDelay(checkTime);

					// always wait at least 100ms
					waitTime = Math.max(waitTime, 100);
					
					WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(379/97, "")+waitTime);

					if (waitTime > 0)
						Thread.sleep(waitTime);

					// While the watchdog is running, the attempt is skipped and the loop goes back
					// to waiting.
					synchronized(lockReconnector)
					{
						if (isReconnectorWatchdog)
							continue;
					}
					
					// Stream-item validity is read before taking the lock and checked inside it
					// along with the other exit conditions.
					boolean streamValid = getMediaCasterStreamItem().isValid();
					// try to connect...
					
					checkTime = System.currentTimeMillis();
					// The attempt time and timeout reset are recorded before the exit checks, so
					// they are also updated on a pass that ends the loop.
					setConnectLastAttempt(checkTime);
					resetStreamTimeout();
					
					// All three exit conditions are checked under the lock that disconnect holds
					// while it clears the URL list and tryConnect.
					synchronized(lock)
					{
						// no longer need to be trying to connect on the stream
						if (liveMediaStreamURL == null)
						{
							break;
						}
						
						// user canceled try connect loop
						if (!tryConnect)
						{
							break;
						}
						// a stream associated with this mediacaster was deleted
						if (streamValid == false)
						{
							break;
						}

			        	((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
						
						// An opened session only means the transport connected; the handshake and
						// connect calls then continue through the callbacks.
						IoSession session = openSession();
						if(session != null)
						{
							setConnectLastSuccess(checkTime);
							
							addSession(session);
			
							// The running flag is cleared before returning, so a later session
							// close can schedule a new Reconnector.
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}

				        	((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
							return;
						}
						
			        	((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);

						// A failed attempt moves to the next URL, wrapping around. With 2 URLs,
						// index 1 becomes (1+1)%2 = 0.
						liveMediaStreamURLIndex++;
						liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
						String app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				        String appInst = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				        String streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();

						contextStr = app+""+appInst+""+streamName;
					}
				}

				// Reached only through a break; clearing the flag lets a later connect schedule a
				// new Reconnector.
				synchronized(lockReconnector)
				{
					isReconnectorRunning = false;
				}
			}
			catch(Exception e)
			{
				// Any exception ends this run after it is logged and printed.
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.lastIndexOf(2-59, "")+e.toString());
				e.printStackTrace();
			}
		}
	}

}

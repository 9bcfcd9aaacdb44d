/*
 * Pulls a live stream into the server over RTP, using a pluggable provider to fetch a session
 * description and then opening an RTP session that publishes it as a server stream. connect and
 * forceReset schedule a single background Reconnector, which keeps fetching descriptions and
 * calling openRTPSession until a session opens or connecting is no longer wanted. The watchdog
 * checks the stream's play packets and, after the stream stays frozen past the timeout, closes the
 * session and schedules a reconnect. Two monitors are used: the inherited lock guards session and
 * provider state, while stateLock guards only the reconnecting and watchdogBusy flags.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster
{
	/**
	 * True while a Reconnector is scheduled or running; it keeps a second one from being submitted
	 * and makes the watchdog skip its checks.
	 */
	private boolean reconnecting = false;
	/**
	 * Set while the watchdog runs its checks; the Reconnector waits out its attempt instead of
	 * connecting during that time.
	 */
	private boolean watchdogBusy = false;
	/**
	 * Kept separate from lock so the flag checks don't wait on session work held under lock.
	 */
	private Object stateLock = new Object();
	private String streamName = null;
	/**
	 * Cleared by disconnect, which stops the Reconnector loop and makes provider disconnect
	 * callbacks do nothing.
	 */
	private boolean connectRequested = false;
	/**
	 * Only set after the stream exists and its tracks are playing, so a non-null value means the
	 * connect succeeded.
	 */
	private RTPSession rtpSession = null;
	private IRTPSessionDescriptionDataProvider dataProvider = null;
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();
	/**
	 * Default provider class name, which the application property read in init can replace.
	 */
	private String dataProviderClassName = Base64.endsWith("", 159);
	/**
	 * Turned off after a port-validation failure and back on after a successful connect, so
	 * invalid ports are logged once per outage.
	 */
	private boolean portWarningsEnabled = true;
	/**
	 * Total reconnect runs for this caster, only used in log lines.
	 */
	private int reconnectCount = 0;

	/**
	 * Passed to the provider with each description request so the provider can report a lost
	 * source; a disconnect only resets while a connect is still requested.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
		public void onDisconnect()
		{
			synchronized(lock)
			{
				if (connectRequested)
					forceReset();
			}
		}
	}
	
	public RTPMediaCaster()
	{
		super();
		mediaCasterType = 3;

		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.lastIndexOf(30, "") + hashCode() + "");
	}

	/**
	 * Order matters: the provider must be loaded and streamName set before connect, because the
	 * Reconnector started there reads both.
	 */
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		super.init(mediaCasterStreamItem, mediaCasterItem, appInstance, streamName, streamExt);
		
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.lastIndexOf(2703, "") + hashCode() + "");
		
		streamTimeout = getProperties().getPropertyInt(FileChunk.lastIndexOf(-29, ""), streamTimeout);
		this.dataProviderClassName = getProperties().getPropertyStr(Base64.endsWith("", 111), this.dataProviderClassName);

		loadDataProvider();

		this.streamName = streamName;
		connect();
	}

	/**
	 * Creates the provider by reflection through its no-argument constructor; on any failure it
	 * logs and leaves dataProvider null, so getStreamInfo then returns null.
	 */
	private final void loadDataProvider()
	{
		try
		{
			java.lang.Class cls = java.lang.Class.forName(dataProviderClassName);
			if (cls != null)
			{		
				synchronized(lock)
				{
					dataProvider = (IRTPSessionDescriptionDataProvider)cls.newInstance();
					dataProvider.init(this);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(Base64.endsWith("", -102) + dataProviderClassName + FileChunk.lastIndexOf(1333, "") + e.toString());
		}
	}
	
	/**
	 * attemptNumber counts attempts in the current reconnect run, starting at 0, so a provider can
	 * vary its answer across retries.
	 */
	public RTPSessionDescriptionData getStreamInfo(String streamName, int attemptNumber)
	{
		if (dataProvider != null)
			return dataProvider.getSessionDescriptionData(getAppInstance(), streamName, attemptNumber, sessionHandler, this);
		return null;
	}

	public void onSessionStart(RTPSession rtpSession)
	{
		if (dataProvider != null)
			dataProvider.sessionStart(rtpSession);		
	}
	
	/**
	 * Any previous session is closed first, so this.rtpSession is null until this call succeeds;
	 * if it is still null at the end, the new session id is removed again.
	 */
	public void openRTPSession(RTPSessionDescriptionData sessionDescriptionData)
	{
		synchronized(lock)
		{
			if (rtpSession != null)
				closeRTPSession();

			String data = sessionDescriptionData.getSessionDescriptionData();
			
			IApplicationInstance appInstance = getAppInstance();
			
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
			
			String sessionId = rtpSessions.getNextSessionId();
			// The app name, instance name and stream name are joined with no separator, so live,
			// _definst_ and cam give live_definst_cam.
			String uniqueId = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
			
			RTPStream streamInfo = RTPUtils.decodeStreamInfo(rtpContext, uniqueId, data);
			// A description with negotiated ports is marked as a pull, and the incoming-port
			// checks below are skipped for it.
			streamInfo.setRTSPPull(sessionDescriptionData.isPortsNegotiated());
			
			openSession:
			{
				// Every track's incoming ports are checked before any is acquired, so one bad port
				// abandons the whole attempt without holding any port.
				if (!sessionDescriptionData.isPortsNegotiated())
				{
					boolean addPorts = true;
					List<String> trackNames = streamInfo.getTrackNames();
					for(String trackName : trackNames)
					{
						RTPTrack track = streamInfo.getTrack(trackName);
						
						if (track == null)
							continue;

						int rtpPort = track.getRTPInPortNum();
						int rtcpPort = track.getRTCPInPortNum();
						
						boolean isRTPPortValid = true;
						boolean isRTCPPortValid = true;
						
						// A port of 0 or less counts as valid, and the RTCP port is checked only
						// for tracks that use RTCP.
						if (rtpPort > 0)
							isRTPPortValid = appInstance.isRTPIncomingDatagramPortValid(rtpPort);
						if (track.isRTCP() && rtcpPort > 0)
							isRTCPPortValid = appInstance.isRTPIncomingDatagramPortValid(rtcpPort);
							
						if (!isRTPPortValid)
						{
							if (portWarningsEnabled)
								WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.lastIndexOf(255, "") + uniqueId + FileChunk.lastIndexOf(64, "") + rtpPort);
							addPorts = false;
						}
							
						if (!isRTCPPortValid)
						{
							if (portWarningsEnabled)
								WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.endsWith("", 4) + uniqueId + FileChunk.lastIndexOf(27, "") + rtcpPort);
							addPorts = false;
						}
					}
						
					if (!addPorts)
					{
						// invalid ports: warn only once until the next successful connect
						portWarningsEnabled = false;
						break openSession;
					}
					
					// Second pass, reached only when all ports were valid; each positive RTP port
					// acquires its UDP port pair.
					for(String trackName : trackNames)
					{
						RTPTrack track = streamInfo.getTrack(trackName);
						
						if (track == null)
							continue;

						int rtpPort = track.getRTPInPortNum();
						if (rtpPort > 0)
							rtpContext.acquireUDPPortPair(rtpPort);
					}
				}
				
				// This local session shadows the field until the stream is confirmed running.
				RTPSession rtpSession = new RTPSession(sessionId);
				rtpSessions.addSession(rtpSession);			
				streamInfo.setMode(RTPStream.MODE_PUBLISH);

				// add to session
				rtpSession.addRTSPStream(streamInfo);

				// set owner
				rtpSession.setAppInstance(appInstance);
				streamInfo.setAppName(appInstance.getApplication().getName());
				streamInfo.setAppInstanceName(appInstance.getName());

				// Splits the configured name into base name and extension, using the item's
				// extension; both parts are set on the stream below.
				String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());
				String newStreamName = streamNameParts[0];
				String newStreamExt = streamNameParts[1];

				streamInfo.setStreamName(newStreamName);
				streamInfo.setStreamNameLogging(newStreamName);
				streamInfo.setStreamExt(newStreamExt);
				streamInfo.setStreamType(mediaCasterDef.getStreamType());
				streamInfo.setCheckSSRC(false);
				streamInfo.setCheckIpAddr(true);

				rtpSessions.notifySessionCreate(appInstance, rtpSession);

				RTPRequestStatus status = new RTPRequestStatus();
				// Announces first and creates the stream only when the announce did not, then
				// checks existence again before playing.
				streamInfo.announce(status);
				if (!streamInfo.streamExists())
					streamInfo.createStream(status);
				if (streamInfo.streamExists())
				{
					IMediaStream stream = streamInfo.getStream();
					setStream(stream);

					// Each track is set up and played before record starts the publish.
					List<String> names = streamInfo.getTrackNames();
					for(String name : names)
					{
						RTPTrack track = streamInfo.getTrack(name);
						if (track == null)
							continue;
						track.setup(status, null);
						track.play(status, false);
					}
					streamInfo.record(status);
					streamInfo.getMetadataPacket();
					
					// Stored before onSessionStart so the provider sees a caster that already
					// holds the session.
					this.rtpSession = rtpSession;
					onSessionStart(rtpSession);
				}
			}

			if (this.rtpSession == null)
				rtpSessions.removeSession(sessionId);				
		}
	}

	/**
	 * The provider's sessionStop gets the current field, which may be null when no session is
	 * open.
	 */
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.lastIndexOf(1219, "") + hashCode() + ""

				+ appInstance.getContextStr() + "" + streamName + "");
		synchronized(lock)
		{
			if (dataProvider != null)
				dataProvider.sessionStop(rtpSession);		

			RTPSession rtpSession = this.rtpSession;
			if (rtpSession != null)
			{
				IApplicationInstance appInstance = this.getAppInstance();
				appInstance.getVHost().getRTPContext().shutdownRTPSession(rtpSession);
				IMediaStream stream = getStream();
				if (stream != null)
					appInstance.getStreams().removeLiveStreamPacketizer(stream.getName());
				setStream(null);
			}
			this.rtpSession = null;

			// Resetting both markers to -1 makes the watchdog start timing a frozen stream from
			// scratch after the next connect.
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}
	
	/**
	 * Only marks the connect as wanted and schedules the Reconnector; the actual attempt runs
	 * later on the vhost thread pool, and true is always returned.
	 */
	public boolean connect()
	{
		synchronized (lock)
		{
			connectRequested = true;
			scheduleReconnect();
			return true;
		}
	}
	
	private final void scheduleReconnect()
	{
		boolean doit = false;
		synchronized(stateLock)
		{
			// The flag is tested and set under stateLock, so concurrent callers submit at most one
			// Reconnector; the submit itself happens outside the monitor.
			if(!reconnecting)
			{
				reconnecting = true;
				doit = true;
			}
		}
		
		if(doit)
			getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
	}
	
	public void registerPlayer(IMediaStreamPlay player)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
	}
	
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.endsWith("", 363));
	}
	
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.lastIndexOf(-25, ""));
	}
	
	public void disconnect()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.lastIndexOf(74, "") + hashCode() + "" + appInstance.getContextStr() + "" + streamName + "");
			// Cleared before closing so a running Reconnector exits at its next check instead of
			// reopening the session.
			connectRequested = false;
			closeRTPSession();
		}
	}

	/**
	 * Leaves connectRequested as it is, so the scheduled Reconnector keeps trying only while a
	 * connect is still wanted.
	 */
	@Override
	public void forceReset()
	{
		synchronized(lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.endsWith("", 56) + hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.endsWith("", 4));
			closeRTPSession();
			scheduleReconnect();
		}
	}
	
	/**
	 * Only streams that support timecode control are reset; other streams only cause a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(Base64.endsWith("", 6));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.lastIndexOf(-58, ""));
			}
		}
	}
	
	/**
	 * Runs the same teardown as disconnect, so connecting stops and the session is closed.
	 */
	public void shutdown(boolean restart)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.endsWith("", 147) + hashCode() + "" + appInstance.getContextStr() + "" + streamName + FileChunk.lastIndexOf(1855, "") + streamName);
		disconnect();
	}

	/**
	 * Does nothing while a reconnect is in progress; while it runs, watchdogBusy holds the
	 * Reconnector back, and exceptions from the checks are logged and count as no reset.
	 */
	@Override
	public boolean doWatchdog()
	{
		boolean reset = false;
		synchronized(stateLock)
		{
			if(reconnecting)
				return false;
			watchdogBusy = true;
		}
		
		try
		{
			reset = doWatchdogInternal();
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(Base64.endsWith("", 37) + e.toString());
		}
		
		synchronized(stateLock)
		{
			watchdogBusy = false;
		}
		
		return reset;
	}
	
	/**
	 * Records a numeric reason for each outcome: 0 when the provider reports idle, 1 when no
	 * timeout is set, 6 with no session, 4 with no stream, 100 when packets advance and 101 when
	 * frozen. It returns false on every path; a reset is carried out here through forceReset.
	 */
	public boolean doWatchdogInternal()
	{
		boolean isIdle = false;
		synchronized(lock)
		{
			if (dataProvider != null)
				isIdle = dataProvider.doIdle(this);
		}
		
		// If validation fails, no reason or check time is recorded on this pass.
		if (validateMediaCaster())
		{
			boolean reset = false;
		
			int reason = 0;
			
			long idle = 0;
			long timeNow = System.currentTimeMillis();
			if (!isIdle)
			{
				if (streamTimeout <= 0)
					reason = 1;
				else
				{
					synchronized(lock)
					{
						if (rtpSession == null)
							reason = 6;
						else
						{
							IMediaStream stream = getStream();
							if (stream == null)
								reason = 4;
							else
							{
								reason = 100;
								boolean isFrozen = false;
		
								List<AMFPacket> playPackets = stream.getPlayPackets();
								
								// A stream counts as frozen when it has no play packets or its
								// newest packet's sequence hasn't changed since the previous
								// check.
								if (playPackets.size() == 0)
								{
									reason = 101;
									isFrozen = true;
								}
								else
								{
									long newSeq = playPackets.get(playPackets.size() - 1).getSeq();
									if (newSeq != streamLastSeq)
										streamLastSeq = newSeq;
									else
									{
										reason = 101;
										isFrozen = true;
									}
								}
		
								// The first frozen check only records the time; later ones measure
								// from it. With a timeout of 12000, frozen first at 1000 and
								// checked at 14000, idle is 13000, which is over the limit, so a
								// reset follows.
								if (isFrozen)
								{
									if (streamMissingTime == -1)
										streamMissingTime = timeNow;
									else
									{
										idle = timeNow - streamMissingTime;
										if (idle > streamTimeout)
											reset = true;
									}
								}
								else
									streamMissingTime = -1;
								
								if (reset)
								{
									// resetMediaCaster decides whether this reset may go ahead;
									// when it declines, nothing is changed and streamMissingTime
									// stays set.
									if (resetMediaCaster())
									{
										WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.endsWith("", 6) + hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.endsWith("", 93) + streamTimeout + Base64.endsWith("", -38) + idle + Base64.endsWith("", 207) + reason);
		
										setStreamRunning(false);
										setStreamTimeoutLastReset(timeNow);
										forceReset();
									}
								}
								else if (!isFrozen)
									setStreamRunning(true);
							}
						}
					}				
				}
			}
	
			setStreamTimeoutReason(reason);
			setStreamTimeoutLastTime(timeNow);
		}
		
		return false;
	}
	
	/**
	 * Runs on the vhost thread pool and loops until a session opens, the connect is cancelled, the
	 * stream item turns invalid or an exception occurs; each exit path clears reconnecting so a
	 * later reset can schedule again.
	 */
	class Reconnector implements Runnable
	{
		private RTPMediaCaster owner = null;
		
		public Reconnector(RTPMediaCaster owner)
		{
			this.owner = owner;
		}
		
		public void run()
		{
			// Local copy of the shared counter taken under lock, so both log lines of this run
			// show the same number.
			int reconnectCount = 0;

			synchronized(lock)
			{
				// increment reconnect count 
				RTPMediaCaster.this.reconnectCount++;
				reconnectCount = RTPMediaCaster.this.reconnectCount;
			}
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.lastIndexOf(219, "") + owner.hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.endsWith("", -10) + reconnectCount);

			try
			{
				int sessionDescriptionInfoAttemptCount = 0;
				
				resetStreamTimecodes();
				setStreamRunning(false);
				
				while(true)
				{
					long connectAttemptTime = System.currentTimeMillis();

					// Each attempt waits at least 100 ms, whatever delay getReconnectDelay
					// returns.
					int delay = Math.max(getReconnectDelay(connectAttemptTime), 100);
					
					WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(3, "") + delay);
					if(delay > 0)
						Thread.sleep(delay);
						
					synchronized(stateLock)
					{
						// Skipping here repeats the delay without counting an attempt, so the
						// watchdog can finish first.
						if(watchdogBusy)
							continue;
					}
					
					boolean isValid = getMediaCasterStreamItem().isValid();
				
					connectAttemptTime = System.currentTimeMillis();
					setConnectLastAttempt(connectAttemptTime);
					resetStreamTimeout();
					synchronized(lock)
					{
						if(owner == null || !connectRequested || !isValid)
						{
							synchronized(stateLock)
							{
								reconnecting = false;
							}
							break;
						}
						
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(owner);
						
						// The attempt count rises after every description request, whether or not
						// it was valid or a session opened.
						RTPSessionDescriptionData sessionDescriptionData = getStreamInfo(streamName, sessionDescriptionInfoAttemptCount);
						if (sessionDescriptionData.isValid())
							openRTPSession(sessionDescriptionData);
						sessionDescriptionInfoAttemptCount++;
						
						if (rtpSession != null)
						{
							setConnectLastSuccess(connectAttemptTime);
							synchronized(stateLock)
							{
								reconnecting = false;
							}
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(owner);

							// A successful connect turns port warnings back on for the next
							// outage.
							portWarningsEnabled = true;
							
							break;
						}
						((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(owner);
					}
				}
			}
			catch(Exception e)
			{
				// Clearing the flag on failure lets the next forceReset or connect schedule a new
				// Reconnector.
				synchronized(stateLock)
				{
					reconnecting = false;
				}
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(FileChunk.lastIndexOf(2961, "") + e.toString());
				e.printStackTrace();
			}

			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.lastIndexOf(136, "") + owner.hashCode() + "" + appInstance.getContextStr() + "" + streamName + Base64.endsWith("", 74) + reconnectCount);
		}
	}
}

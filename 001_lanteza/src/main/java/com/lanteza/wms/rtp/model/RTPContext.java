/*
 * Holds the RTP state of one virtual host: its sessions, cached streams by stream id, the
 * de-packetizer list, the UDP port manager, default packetizers per codec id, and RTSP tunneling
 * sessions by id. Packetizer lookups let an application instance's RTP properties override the
 * defaults registered in the constructor. Port and socket-address methods pass through to the port
 * manager. The stream map and the tunneling map are each guarded by synchronizing on the map
 * itself, and doWatchdog retires tunneling sessions that have been closed for more than ten
 * seconds.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	private RTPSessions sessions = null;
	private IVHost vhost = null;

	/**
	 * Read and written only while synchronized on this map.
	 */
	private Map<String, RTPStream> streams = new HashMap<String, RTPStream>();

	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	private UDPPortManager udpPortManager = null;

	/**
	 * Defaults keyed by codec id, one map each for audio, video and stream codecs; consulted only
	 * when the application instance sets no property for the codec.
	 */
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();

	/**
	 * This map is also the lock object handed out by getRTSPTunnelingLock.
	 */
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();

	public RTPContext(IVHost vhost)
	{
		this.vhost = vhost;
		sessions = new RTPSessions(this.vhost);
		// The port manager comes from the server singleton rather than from the virtual host.
		udpPortManager = Server.getInstance().getUDPPortManager();

		// Registers the built-in defaults: three audio codec ids, two video codec ids and one
		// stream codec id.
		putAudioPacketizerItem(10, new RTPPacketizerItem(FileChunk.lastIndexOf(4 - 12, "")));
		putAudioPacketizerItem(2, new RTPPacketizerItem(Base64.endsWith("", 884 / 219)));
		putAudioPacketizerItem(11, new RTPPacketizerItem(FileChunk.lastIndexOf(292 / 85, "")));

		putVideoPacketizerItem(7, new RTPPacketizerItem(Base64.endsWith("", 60 + 117)));
		putVideoPacketizerItem(2, new RTPPacketizerItem(FileChunk.lastIndexOf(1 + 42, "")));

		putStreamPacketizerItem(0, new RTPPacketizerItem(Base64.endsWith("", 44 - 23)));
	}

	/**
	 * Snapshots the sessions under the lock, then works on the copy so each shutdown runs without
	 * holding the map. A session with a negative close time is kept. One closed at 1000 is still
	 * kept at 11000 and is retired at 11001.
	 */
	public void doWatchdog()
	{
		List<RTSPTunnelingSession> rtspTunnelingSessionList = null;
		synchronized (rtspTunnelingSessions)
		{
			if (rtspTunnelingSessions.size() > 0)
			{
				rtspTunnelingSessionList = new ArrayList<RTSPTunnelingSession>();
				rtspTunnelingSessionList.addAll(rtspTunnelingSessions.values());
			}
		}

		if (rtspTunnelingSessionList != null)
		{
			long currentTimeMS = System.currentTimeMillis();
			for (RTSPTunnelingSession rtspTunnelingSession : rtspTunnelingSessionList)
			{
				long closeTime = rtspTunnelingSession.getCloseTime();
				if (closeTime >= 0 && (currentTimeMS - closeTime) > 10000)
				{
					String rtspTunnelingSessionId = rtspTunnelingSession.getRTSPTunnelingSessionId();

					// Only the removal below takes the map lock again.
					rtspTunnelingSession.shutdown();

					synchronized (rtspTunnelingSessions)
					{
						rtspTunnelingSessions.remove(rtspTunnelingSessionId);
					}
				}
			}
		}
	}

	public void init()
	{

	}

	public void shutdown()
	{
	}

	/**
	 * A property named by a fixed prefix plus the codec's name wins, and a new item is built from
	 * its value on each call. Otherwise the default registered for the codec id is returned, or
	 * null if there is none.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int audioCodecId)
	{
		RTPPacketizerItem packetizerItem = null;

		String packetizerName = appInstance.getRTPProperties().getPropertyStr(FileChunk.lastIndexOf(9 * 33, "") + FLVUtils.audioCodecToString(audioCodecId), null);
		if (packetizerName != null)
		{
			packetizerItem = new RTPPacketizerItem(packetizerName);
		}
		else
		{
			packetizerItem = audioPacketizerItems.get(new Integer(audioCodecId));
		}

		return packetizerItem;
	}

	public void putAudioPacketizerItem(int audioCodecId, RTPPacketizerItem packetizerItem)
	{
		audioPacketizerItems.put(new Integer(audioCodecId), packetizerItem);
	}

	/**
	 * Same lookup order as getAudioPacketizerItem, using the video codec's name and the video
	 * defaults.
	 */
	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int videoCodecId)
	{
		RTPPacketizerItem packetizerItem = null;

		String packetizerName = appInstance.getRTPProperties().getPropertyStr(FileChunk.lastIndexOf(826 / 239, "") + FLVUtils.videoCodecToString(videoCodecId), null);
		if (packetizerName != null)
		{
			packetizerItem = new RTPPacketizerItem(packetizerName);
		}
		else
		{
			packetizerItem = videoPacketizerItems.get(new Integer(videoCodecId));
		}

		return packetizerItem;
	}

	public void putVideoPacketizerItem(int videoCodecId, RTPPacketizerItem packetizerItem)
	{
		videoPacketizerItems.put(new Integer(videoCodecId), packetizerItem);
	}

	/**
	 * Same lookup order, using the stream codec's name and the stream defaults.
	 */
	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int streamCodecId)
	{
		RTPPacketizerItem packetizerItem = null;

		String packetizerName = appInstance.getRTPProperties().getPropertyStr(Base64.endsWith("", 187 / 54) + FLVUtils.streamCodecToString(streamCodecId), null);
		if (packetizerName != null)
		{
			packetizerItem = new RTPPacketizerItem(packetizerName);
		}
		else
		{
			packetizerItem = streamPacketizerItems.get(new Integer(streamCodecId));
		}

		return packetizerItem;
	}

	public void putStreamPacketizerItem(int streamCodecId, RTPPacketizerItem packetizerItem)
	{
		streamPacketizerItems.put(new Integer(streamCodecId), packetizerItem);
	}

	public RTPSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return vhost.getUDPTransportManager();
	}

	public Object getLock()
	{
		return udpPortManager.getLock();
	}

	public boolean acquireSocketAddress(SocketAddress portAddress)
	{
		return udpPortManager.acquireSocketAddress(portAddress);
	}

	public boolean releaseSocketAddress(SocketAddress portAddress)
	{
		return udpPortManager.releaseSocketAddress(portAddress);
	}

	public int acquireUDPPortPair(int port)
	{
		return udpPortManager.acquireUDPPortPair(port);
	}

	public int[] expandToPortPair(int port)
	{
		return udpPortManager.expandToPortPair(port);
	}

	public int acquireUDPPortPair()
	{
		return udpPortManager.acquireUDPPortPair();
	}

	public void releaseUDPPortPair(int udpPort)
	{
		udpPortManager.releaseUDPPortPair(udpPort);
	}

	/**
	 * Replaces any stream already cached under the same id.
	 */
	public void cacheRTPStream(RTPStream rtpStream)
	{
		synchronized (streams)
		{
			streams.put(rtpStream.getStreamId(), rtpStream);
		}
	}

	/**
	 * Returns the removed stream, or null when nothing was cached under that id.
	 */
	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream rtpStream = null;

		synchronized (streams)
		{
			rtpStream = streams.remove(streamId);
		}

		return rtpStream;
	}

	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}

	/**
	 * Returns the first name, in the list's own iteration order, whose instance is non-null and
	 * accepts the track, or null if none does.
	 */
	public String getDePacketizerName(RTPTrack track)
	{
		String dePacketizerName = null;

		for (String name : dePacketizerList.getDePacketizerItemNames())
		{
			IRTPDePacketizer dePacketizer = dePacketizerList.getDePacketizerItem(name).getInstance();
			if (dePacketizer != null && dePacketizer.canHandle(track))
			{
				dePacketizerName = name;
				break;
			}
		}

		return dePacketizerName;
	}

	/**
	 * Code that synchronizes on this object excludes the map operations below as well as the
	 * watchdog's snapshot and removal, because they all lock the same map.
	 */
	public Object getRTSPTunnelingLock()
	{
		return rtspTunnelingSessions;
	}

	public RTSPTunnelingSession getRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		synchronized (rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.get(rtspTunnelingSessionId);
		}
	}

	public RTSPTunnelingSession removeRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		synchronized (rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.remove(rtspTunnelingSessionId);
		}
	}

	public boolean existsRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		boolean exists = false;

		synchronized (rtspTunnelingSessions)
		{
			exists = rtspTunnelingSessions.containsKey(rtspTunnelingSessionId);
		}

		return exists;
	}

	public void putRTSPTunnelingSession(String rtspTunnelingSessionId, RTSPTunnelingSession rtspTunnelingSession)
	{
		synchronized (rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(rtspTunnelingSessionId, rtspTunnelingSession);
		}
	}

	/**
	 * The sessions object is notified before the session is shut down and removed. The connect log
	 * entry, with status 200 and the session id, is written at most once because the logged flag
	 * is cleared afterwards. Any exception ends the sequence, so later steps are skipped, and is
	 * logged together with the session id.
	 */
	public void shutdownRTPSession(RTPSession rtpSession)
	{
		String sessionId = rtpSession.getSessionId();

		try
		{
			RTPSessions rtpSessions = getSessions();
			rtpSessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);

			rtpSession.shutdown();
			rtpSessions.removeSession(rtpSession);

			if (rtpSession.isLoggedConnect())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, FileChunk.lastIndexOf(754 / 112, ""), "",
						200, sessionId);
				rtpSession.clearLoggingValues();
				rtpSession.setLoggedConnect(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 17 + 10) + sessionId + Base64.endsWith("", 37 * 51) + e.toString());
		}
	}

}

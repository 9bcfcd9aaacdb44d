/*
 * Holds the state of one RTP/RTSP stream: its tracks, the server-side media stream it feeds or
 * plays from, an optional VOD media reader and a UDP transport, mostly guarded by streamLock.
 * getAppInstance resolves the application instance through the session's virtual host and copies
 * RTP settings into the fields the first time it succeeds. createStream then makes the media
 * stream and, for VOD, opens the reader. describe needs that reader to build SDP text and to
 * create either one combined MPEG-TS track or separate audio and video tracks. play and record
 * both go through startPlayback, idle is called repeatedly to drive playback and detect session
 * timeouts (which needs touch as traffic arrives), and shutdown releases everything in a fixed
 * order.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class RTPStream
{
	/**
	 * Section tags for RTSPExtraLine entries. describe writes stream lines into the session part,
	 * audio lines into the audio media section, and video lines into both the video section and
	 * the single MPEG-TS section.
	 */
	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;

	/**
	 * startPlayback sets the mode from its argument only while it is still MODE_UNKNOWN, so the
	 * first play or record fixes it unless setMode changes it later.
	 */
	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;

	/**
	 * isAVSyncNonSR counts SYSTEMCLOCK and RTPTIMECODE as methods that do not use sender reports.
	 * startPlayback switches to SYSTEMCLOCK on first start when the stream has at most one track.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;
	
	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public static final String STREAMINFO_SESSIONPORIGIN = "";
	public static final String STREAMINFO_SESSIONNAME = "";
	public static final String STREAMINFO_SESSIONINFORMATION = "";
	public static final String STREAMINFO_SESSIONURI = "uri";
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";
	public static final String STREAMINFO_SESSIONTIMING = "";
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";
	public static final String STREAMINFO_SESSIONTIMEZONES = "";
	public static final String STREAMINFO_SESSIONATTRIBUTES = "";
	
	/**
	 * The working tracks, keyed by track id, that describe fills and that play, pause and shutdown
	 * act on. When internalTracks is non-empty, getMetadataPacket uses it in place of these.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
	/**
	 * Maps an RTSP SETUP URL path to the track id it refers to. addTrackId fills it and getTrackId
	 * reads it.
	 */
	private Map<String, String> trackIds = new HashMap<String, String>();
	
	private RTPSession session = null;
	private RTPContext context = null;
	private IMediaStream mediaStream = null;

	private String streamId = null;
	/**
	 * Main monitor for this stream. createStream also hands it to the RTPPlayer, so the player and
	 * this object serialize on the same lock.
	 */
	private Object streamLock = new Object();
	private boolean resyncAudioVideoOnSR = false;

	private Map<String, String> streamInfo = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new HashMap<String, String>();
	/**
	 * Ids of tracks for which checkSendMetadata has already pushed a metadata packet.
	 * resetSentMetadataFlag empties it so metadata is sent again.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>();

	private String streamType = null;
	
	private String host = null;
	private String outHost = null;
	private String appName = Base64.endsWith("", 174 / 34);
	private String appInstanceName = Base64.endsWith("", 92 + 7);
	private String streamName = Base64.endsWith("", 36 + 105);
	private String streamNameLogging = Base64.endsWith("", 376 / 56);
	private String streamExt = FileChunk.lastIndexOf(32 - 54, "");
	private String streamQueryStr = "";

	private String rtspBindIpAddress = null;
	
	private String rtspConnectionIpAddress = FileChunk.lastIndexOf(51 * 21, "");
	private String rtspConnectionAddressType = FileChunk.lastIndexOf(41 * 11, "");

	private String rtspOriginIpAddress = Base64.endsWith("", 176 / 41);
	private String rtspOriginAddressType = Base64.endsWith("", 83 - 18);
	private boolean rtspAlwaysUseSDPPorts = false;
	
	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;
	
	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;
	
	private IUDPTransport udpTransport = null;
	
	/**
	 * Only a default. createStream replaces it with the application instance's setting, and
	 * startPlayback can switch it to SYSTEMCLOCK.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	/**
	 * createStream overwrites this with the application instance's value before the stream is
	 * used.
	 */
	private int maxRTCPWaitTime = 10000; // 10 seconds

	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;
	
	private boolean rtsp = false;
	private boolean rtspPull = false;
	private int mode = MODE_UNKNOWN;
	private String transportMode = null;
	/**
	 * Wall-clock milliseconds taken at construction. getNormalizedNTPTimecode offsets media
	 * timecodes from this base.
	 */
	private long ntpBaseTime = System.currentTimeMillis();
	/**
	 * Timecode passed to the first getNormalizedNTPTimecode call; -1 until that call.
	 */
	private long firstNormalizedTimecode = -1;
	
	/**
	 * Used in this class only as a monitor by lockRepeaterStreams and unlockRepeaterStreams; no
	 * entries are ever added to it here.
	 */
	private List<String> repeaterLock = new ArrayList<String>();
	private List<MediaCasterStreamItem> mediaCasterItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set the first time lockRepeaterStreams runs, so later calls skip acquiring.
	 */
	private boolean repeaterStreamsLocked = false;
	
	/**
	 * Becomes true after getAppInstance has copied the RTP settings. It is checked outside and
	 * again inside streamLock so the copy runs once.
	 */
	private boolean appInstanceLoaded = false;
	
	/**
	 * Milliseconds after which isPublishStreamReady reports a live repeater stream ready whatever
	 * packets it has. Zero or less disables the cutoff.
	 */
	private int publishReadyTimeout = 10000;
	
	private String metadataProviderClassName = null;
	
	/**
	 * forceMPEGTSOut is the configured default. mpegtsOut is the choice describe makes for this
	 * session from its option flag, the RTP destination or that default.
	 */
	private boolean forceMPEGTSOut = false;
	private boolean mpegtsOut = false;
	
	/**
	 * Whether isPublishStreamReady needs an audio frame or a video frame. lockRepeaterStreams can
	 * replace both from media caster settings.
	 */
	private boolean waitForAudio = true;
	private boolean waitForVideo = true;
	
	private String sessionName = null;
	private String sessionDescription = null;
	
	/**
	 * Extra SDP lines that describe appends to the section matching each line's type.
	 */
	private List<RTSPExtraLine> extraLines = new ArrayList<RTSPExtraLine>();
	
	private boolean sendSDESEvents = true;
	/**
	 * Next free interleaved channel number. getAutoAllocateInterleavePorts advances it by two per
	 * call.
	 */
	private int nextInterleavedPort = 0;
	
	private boolean live = false;
	private IMediaReader mediaReader = null;
	/**
	 * When true and the stream is not live, createStream opens a media reader at once. describe,
	 * getRTPInfo and startPlayback need that reader for VOD.
	 */
	private boolean openReaderOnCreate = true;
	
	/**
	 * Milliseconds without a touch after which idle closes the RTSP session. Zero or less turns
	 * the check off; getAppInstance loads the value from the application instance.
	 */
	private int rtspSessionTimeout = 90000;
	private boolean rtpIgnoreProfileLevelId = false;
	
	private int rtspMaxPendingWriteBytes = 0;
	
	/**
	 * touchCount counts touch calls. isTimeout compares it with lastTouchCount to tell whether
	 * anything arrived since the previous check. All three fields change only under timeoutLock.
	 */
	private long touchCount = 0;
	private Object timeoutLock = new Object();
	private long lastTouchCount = -1;
	private long lastTimeoutCheckTime = -1;
	
	/**
	 * Starts true. startPlayback clears it and pause sets it again.
	 */
	private boolean paused = true;
	/**
	 * Set by startPlayback when an already started stream is played again with an explicit start;
	 * read through isResetPlayStream.
	 */
	private boolean resetPlayStream = false;
	/**
	 * Becomes true at the end of the first startPlayback. After that, stream setup is skipped and
	 * later plays on VOD count as seeks.
	 */
	private boolean streamStarted = false;
	
	/**
	 * VOD timecodes in milliseconds. vodStartTimeTC is where startPlayback left the reader,
	 * vodLastTimeTC starts equal to it, and vodPlayLen holds the requested end when it lies within
	 * 2 ms of the file duration, else 0.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;

	/**
	 * When set, describe takes the stream/per-track choice from it, and for multicast also the
	 * hosts, ports and TTL. startPlayback and idle skip their reader and player work while it is
	 * set.
	 */
	private RTPDestination rtpDestination = null;
	
	private String sdpLang = FileChunk.lastIndexOf(779 / 201, "");
	
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;

    /**
     * Only stores the context and id. Application settings are loaded later by getAppInstance,
     * once setSession has supplied a session with a virtual host.
     */
    public RTPStream(RTPContext context, String streamId)
    {
    	this.context = context;
    	this.streamId = streamId;
    }

	public RTPContext getRTPContext()
	{
		return context;
	}

	public Object getStreamLock()
	{
		return streamLock;
	}
	
	/**
	 * Links the track back to this stream and replaces any track already stored under the same id.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = tracks.remove(trackId);
		}
		return track;
	}

	/**
	 * Same as addTrack but stores into internalTracks, which in this class only getMetadataPacket
	 * reads.
	 */
	public void addTrackInternal(RTPTrack track)
	{
		synchronized(streamLock)
		{
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrackInternal(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = internalTracks.remove(trackId);
		}
		return track;
	}

	/**
	 * Empties only the working tracks; internalTracks and the SETUP path map are kept.
	 */
	public void clearTracks()
	{
		synchronized(streamLock)
		{
			tracks.clear();
		}
	}
	
	/**
	 * Bytes are counted only after createStream has made a media stream; before that they are
	 * dropped.
	 */
	public void incrementMediaInBytes(long bytes)
	{
		synchronized(streamLock)
		{
			if (mediaStream != null)
				mediaStream.incrementMediaInBytes(bytes);
		}
	}
	
	/**
	 * Returns the first track whose id is a suffix of trackId or equals it ignoring case, so a
	 * request for "a/b/x" finds a track with id "x". With several matches, HashMap iteration order
	 * decides which one is returned.
	 */
	public RTPTrack sloppyGetTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			for(RTPTrack t : tracks.values())
			{
				if (trackId.endsWith(t.getTrackId()))
				{
					track = t;
				}
				else if (trackId.equalsIgnoreCase(t.getTrackId()))
				{
					track = t;
				}
				
				if (track != null)
					break;
			}
		}
		return track;
	}
	
	public RTPTrack getTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized(streamLock)
		{
			track = tracks.get(trackId);
		}
		return track;
	}

	public void addTrackId(String rtspSetupURLPath, String trackId)
	{
		synchronized(streamLock)
		{
			trackIds.put(rtspSetupURLPath, trackId);
		}
	}

	public String getTrackId(String rtspSetupURLPath)
	{
		String trackId = null;
		synchronized(streamLock)
		{
			trackId = trackIds.get(rtspSetupURLPath);
		}
		return trackId;
	}

	/**
	 * Returns a copy of the track ids, so callers can iterate without holding streamLock.
	 */
	public List<String> getTrackNames()
	{
		List<String> archiveFileDetails = new ArrayList<String>();
		synchronized(streamLock)
		{
			archiveFileDetails.addAll(tracks.keySet());
		}
		return archiveFileDetails;
	}

	public RTPSession getSession()
	{
		return session;
	}

	/**
	 * Until a session is set, getVHost and therefore getAppInstance return null.
	 */
	public void setSession(RTPSession session)
	{
		this.session = session;
	}
	
	public String getStreamId()
	{
		return streamId;
	}

	public IMediaStream getStream()
	{
		IMediaStream stream = null;
		synchronized(streamLock)
		{
			stream = mediaStream;
		}
		return stream;
	}

	/**
	 * Returns the first audio track found. With several audio tracks, the one returned depends on
	 * HashMap order; getVideoTrack and getStreamTrack behave the same way.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack audioTrack = null;
		synchronized(streamLock)
		{
			for(RTPTrack t : tracks.values())
			{
				if (t.isAudio())
				{
					audioTrack = t;
					break;
				}
			}
		}
		return audioTrack;
	}

	public RTPTrack getVideoTrack()
	{
		RTPTrack videoTrack = null;
		synchronized(streamLock)
		{
			for(RTPTrack t : tracks.values())
			{
				if (t.isVideo())
				{
					videoTrack = t;
					break;
				}
			}
		}
		return videoTrack;
	}

	/**
	 * getRTPInfo returns empty info whenever this finds a track.
	 */
	public RTPTrack getStreamTrack()
	{
		RTPTrack streamTrack = null;
		synchronized(streamLock)
		{
			for(RTPTrack t : tracks.values())
			{
				if (t.isStreamTrack())
				{
					streamTrack = t;
					break;
				}
			}
		}
		return streamTrack;
	}

	public void addStreamInfo(String key, String value)
	{
		synchronized(streamLock)
		{
			streamInfo.put(key, value);
		}
		return;
	}
	
	public String getStreamInfo(String key)
	{
		String value = null;
		synchronized(streamLock)
		{
			value = streamInfo.get(key);
		}
		return value;
	}
	
	public void addStreamAttribute(String key, String value)
	{
		synchronized(streamLock)
		{
			streamAttributes.put(key, value);
		}
		return;
	}
	
	/**
	 * Reads the session under streamLock but asks it for the virtual host outside the lock.
	 * Returns null while no session is set.
	 */
	public IVHost getVHost()
	{
		IVHost vhost = null;
		RTPSession session = null;
		synchronized(streamLock)
		{
			session = this.session;
		}

		if (session != null)
			vhost = session.getVHost();
		
		return vhost;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * True only between a successful createStream and shutdown.
	 */
	public boolean streamExists()
	{
		boolean exists = false;
		if (mediaStream != null)
			exists = true;
		return exists;
	}
	
	/**
	 * Streams without a media caster type are ready at once, and so are non-live ones. For a live
	 * repeater stream, the named stream must exist. Once its elapsed time passes
	 * publishReadyTimeout it counts as ready anyway; otherwise the stream itself is asked, and the
	 * wanted audio and video frames must exist. Example: waitForAudio off, waitForVideo on, and
	 * only audio seen gives false until a video NAL unit arrives or the timeout passes.
	 */
	public boolean isPublishStreamReady()
	{
		boolean result = false;
		
		String mediaCasterType = getMediaCasterType();
		if (mediaCasterType == null)
			result = true;
		else
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
			{
				boolean isLive = isLive();

				if (!isLive)
					result = true;
				else
				{
					IMediaStream stream = null;
					IMediaReader mediaReader = null;
					if (isLive)
					{
						stream = appInstance.getStreams().getStream(getStreamName());
						if (stream == null)
							return result;
					}
					else
					{
						mediaReader = getMediaReader();
						if (mediaReader == null)
							return result;
					}

					// wait for stream ready only if we don't time-out
					if (publishReadyTimeout > 0)
					{
						// Elapsed time is in milliseconds. With a publishReadyTimeout of 10000, a
						// stream published 11 s ago is ready even without packets.
						if (stream.getElapsedTime().getTime() > publishReadyTimeout)
						{
							result = true;
							return result;
						}
					}
					
					if (stream.isPublishStreamReady(waitForAudio, waitForVideo))
					{
						AMFPacket[] rc = getLastPacketsByType(stream);
						AMFPacket lastAudioPacket = rc[0];
						AMFPacket lastVideoPacket = rc[1];
						
						boolean hasAudio = lastAudioPacket != null;
						boolean hasVideo = lastVideoPacket != null;
						
						// A flag that is off is satisfied on its own. With both flags on, both an
						// audio frame and a video NAL unit must be found.
						result = (!waitForAudio || hasAudio) && (!waitForVideo || hasVideo);
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Does its work at most once per stream. It acquires a media caster stream item for each id in
	 * streamList under the media caster map's write lock and keeps the items for
	 * unlockRepeaterStreams. Nothing is acquired when there is no media caster type or no matching
	 * definition, though the once-only flag is still set.
	 */
	public void lockRepeaterStreams(List<String> streamList)
	{
		synchronized(repeaterLock)
		{
			if (!repeaterStreamsLocked)
			{
				repeaterStreamsLocked = true;

				String mediaCasterType = getMediaCasterType();
				if (mediaCasterType != null)
				{
					IApplicationInstance appInstance = getAppInstance();
					IVHost vhost = appInstance.getVHost();
					MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
					MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
					// When the definition's boolean property under this key is true, each id is
					// mapped to a media caster name that also becomes this stream's name. With
					// several ids, the last one wins.
					boolean renameStream = mediaCasterDef != null && mediaCasterDef.getProperties().getPropertyBoolean(FileChunk.lastIndexOf(56 + 30, ""), false);

					if (mediaCasterDef == null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(FileChunk.lastIndexOf(-49 - -51, "")+mediaCasterType);
					}
					else
					{																		
						// Each flag is read from the media caster definition first, then from the
						// application's media caster properties, so the application value wins
						// when both are set.
						waitForAudio = mediaCasterDef.getProperties().getPropertyBoolean(Base64.endsWith("", 31 * 57), waitForAudio);
						waitForAudio = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.endsWith("", 12 + 109), waitForAudio);

						waitForVideo = mediaCasterDef.getProperties().getPropertyBoolean(Base64.endsWith("", 20 + 113), waitForVideo);
						waitForVideo = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.endsWith("", 29 + 116), waitForVideo);

						
						WMSReadWriteLock mediaCasterStreamLock = mediaCasterStreamMap.getLock();
						mediaCasterStreamLock.writeLock().lock();
						try
						{
							for(String mediaCasterId : streamList)
							{
								// map the media caster name and use it as the stream name
								if (renameStream)
								{
									mediaCasterId = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, mediaCasterId);
									setStreamName(mediaCasterId);
								}
								
								// Null results are skipped, so mediaCasterItems holds only
								// acquired items.
								MediaCasterStreamItem item = mediaCasterStreamMap.acquire(mediaCasterId, mediaCasterDef);
								if (item != null)
									mediaCasterItems.add(item);
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.lastIndexOf(21 * 49, "")+e.toString());
						}
						finally
						{
							mediaCasterStreamLock.writeLock().unlock();
						}
						
						// Logging happens after the write lock is released, so it does not
						// lengthen the time the map is locked.
						for(String mediaCasterId : streamList)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.lastIndexOf(45 * 49, "")+mediaCasterId);
						}
					}						
				}
			}
		}
	}

	/**
	 * Releases each item acquired by lockRepeaterStreams under the map's write lock, then logs the
	 * released ids outside the lock. Does nothing when locking never happened, no item was
	 * acquired or the application instance can no longer be found.
	 */
	public void unlockRepeaterStreams()
	{
		// release the acquired repeater streams
		synchronized(repeaterLock)
		{
			if (repeaterStreamsLocked)
			{
				if (mediaCasterItems.size() > 0)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						List<String> streamNames = new ArrayList<String>();
						MediaCasterStreamMap mediaCasterStreamMap = appInstance.getMediaCasterStreams();
						WMSReadWriteLock mediaCasterStreamLock = mediaCasterStreamMap.getLock();
						mediaCasterStreamLock.writeLock().lock();
						try
						{
							for (MediaCasterStreamItem item : mediaCasterItems)
							{
								if (item == null)
									continue;
								
								item.release();
								streamNames.add(item.getMediaCasterId());
							}												
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.endsWith("", 60 + 48)+e.toString());
						}
						finally
						{
							mediaCasterStreamLock.writeLock().unlock();
						}
						
						for(String streamName : streamNames)
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.endsWith("", 17 * 19)+streamName);
					}
				}
			}
		}
	}
	
	/**
	 * Looks up the stream type definition (this stream's own type, else the application's) and
	 * reads the media caster id from it. The application's stream properties can override that id.
	 * Null means no media caster, which isPublishStreamReady and lockRepeaterStreams treat as no
	 * repeater.
	 */
	public String getMediaCasterType()
	{
		String mediaCasterType = null;
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			String streamType = getStreamType();
			if (streamType == null)
				streamType = appInstance.getStreamType();

			String mediaCasterId = null;
			
			IVHost vhost = appInstance.getVHost();
			StreamItem streamDef = vhost.getStreamTypes().getStreamDef(streamType);

			if (streamDef != null)
			{
				mediaCasterId = streamDef.getProperties().getPropertyStr(FileChunk.lastIndexOf(19 * 33, ""), mediaCasterId);
				mediaCasterId = appInstance.getStreamProperties().getPropertyStr(FileChunk.lastIndexOf(21 * 35, ""), mediaCasterId);
			}
			
			mediaCasterType = mediaCasterId;
		}
		
		return mediaCasterType;
	}

	/**
	 * Picks a reader by extension, initialises it with the application's storage path and stream
	 * name, and opens the file when open is true. Exceptions are logged, not thrown.
	 */
	private final IMediaReader createMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean open)
	{
		IMediaReader mediaReader = null;
		try
		{
			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{
				String storageDir = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, streamExt, storageDir, streamName);
				if (open)
					mediaReader.open(storageDir, streamName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith("", 41 * 9)+e.toString());
		}

		return mediaReader;
	}

	/**
	 * Creates the clientless server media stream only once; later calls return false because
	 * mediaStream is already set. It copies AV sync settings from the application, links the
	 * stream back to this object, shares streamLock with the RTP player, and for VOD opens the
	 * reader when openReaderOnCreate is on. Returns true only when a new stream was made.
	 */
	public boolean createStream(RTPRequestStatus rtpStatus)
	{
		boolean result = false;

		try
		{
			synchronized(streamLock)
			{
				if (mediaStream == null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						setAVSyncMethod(appInstance.getRTPAVSyncMethod());
						setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());

						MediaStreamMap mediaStreamMap = appInstance.getStreams();
						int streamIndex = mediaStreamMap.getNextStreamIndex();
						
						String streamType = getStreamType();
						if (streamType == null)
							streamType = appInstance.getStreamType();

						// Anything but publish mode replaces the configured stream type with one
						// fixed type.
						if (!isModePublish())
							streamType = FileChunk.lastIndexOf(39 * 3, "");
						
						mediaStream = mediaStreamMap.getStreamClientless(streamIndex,  streamType);
						if (mediaStream != null)
						{
							mediaStream.setRTPStream(this);

							RTPPlayer rtpPlayer = getRTPPlayer();
							// The player locks the same monitor, so its packet delivery cannot
							// interleave with changes made here under streamLock.
							if (rtpPlayer != null)
								rtpPlayer.setLock(streamLock);

							appInstance.getModFunctions();
							
							WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(33 - 17, ""), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", -20 - 30), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(427 / 63, ""), appInstance.getName());

							WMSLoggerFactory.getLogger(null).info(null, mediaStream, FileChunk.lastIndexOf(1258 / 182, ""), "", 200, 
									Base64.endsWith("", 972 / 161)+streamType+Base64.endsWith("", -30 - 18)+streamIndex);
							
							// For VOD the reader is opened here, before describe or play need it;
							// with openReaderOnCreate off the reader stays null.
							if (openReaderOnCreate && !isLive())
								mediaReader = createMediaReader(appInstance, mediaStream, getStreamName(), getStreamExt(), true);
							
							result = true;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith("", 127 + 96)+e.toString());
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Tears down in a fixed order: repeater items, tracks, the VOD reader, the media stream, then
	 * the UDP transport. Each step has its own try block, so a failure is logged and the later
	 * steps still run. The fields are nulled and the tracks cleared at the end, which lets a later
	 * createStream build a fresh stream.
	 */
	public void shutdown(RTPRequestStatus rtpStatus)
	{
		unlockRepeaterStreams();
		
		try
		{
			synchronized(streamLock)
			{
				List<RTPTrack> tracks = new ArrayList<RTPTrack>();
				tracks.addAll(this.tracks.values());

				IMediaReader mediaReader = this.mediaReader;
				IMediaStream mediaStream = this.mediaStream;
				IUDPTransport udpTransport = this.udpTransport;
				IApplicationInstance appInstance = getAppInstance();
				
				// Describes the objects being torn down, and is prefixed to every error logged
				// below.
				String logStr = FileChunk.lastIndexOf(821 / 202, "")+mediaReader+FileChunk.lastIndexOf(828 / 228, "")+mediaStream+Base64.endsWith("", 958 / 144)+udpTransport+FileChunk.lastIndexOf(621 / 192, "")+appInstance+"";

				for(RTPTrack track : tracks)
				{
					try
					{
						track.shutdown(rtpStatus);
					}
					catch(Exception shutdownTrackException)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.lastIndexOf(1104 / 183, "")+logStr+FileChunk.lastIndexOf(420 / 95, "")+shutdownTrackException.toString());
					}
				}
				
				if (mediaReader != null)
				{
					try
					{
						mediaReader.close();
					}
					catch(Exception ee)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith("", 19 * 21)+logStr+Base64.endsWith("", 15 - -58)+ee.toString());
					}
				}
				
				if (mediaStream != null)
				{
					try
					{
						if (appInstance != null)
						{
							WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(55 - -55, ""), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 40 + 126), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(43 + 124, ""), appInstance.getName());
						}

						if (mediaStream.isPlay())
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, FileChunk.lastIndexOf(-63 - -57, ""), "", 200, mediaStream.getName());
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, FileChunk.lastIndexOf(629 / 131, ""), "", 200, mediaStream.getName());
					}
					catch(Exception ee)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith("", 11 * 19)+logStr+Base64.endsWith("", 196 / 41)+ee.toString());
					}
					
					try
					{
						// A publishing stream is closed and then published and stopped, so its
						// publish lifecycle ends and unpublish follows. A playing stream is
						// removed from the application's play stream list instead.
						mediaStream.close();
						if (!mediaStream.isPlay())
						{
							mediaStream.publish();
							mediaStream.stopPublishing();
						}
						else
						{
							if (appInstance != null)
							{
								appInstance.removePlayStreamByName(mediaStream);
							}
						}
						
						if (mediaStream.isPlay())
						{
							// The play-stop notification goes out only once: startPlayback sets
							// the flag, and it is cleared here before notifying.
							if (mediaStream.isSendPlayStopLogEvent())
							{
								mediaStream.setSendPlayStopLogEvent(false);
								mediaStream.notifyActionStop();
							}
						}
						else
							mediaStream.notifyActionUnPublish(mediaStream.getName(), mediaStream.isRecord(), mediaStream.isAppend());
					}
					catch(Exception ee)
					{
						// Uses the cause when present and logs its first stack frame to show where
						// the close failed.
						Throwable eg = ee;
						if (eg.getCause() != null)
							eg = eg.getCause();
						
						String debugLoc = FileChunk.lastIndexOf(24 + 39, "");
						StackTraceElement[] ste = eg.getStackTrace();
						if (ste != null && ste.length > 0)
							debugLoc = ste[0].getClassName()+""+ste[0].getMethodName()+""+ste[0].getFileName()+""+ste[0].getLineNumber()+"";
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith("", 61 * 49)+logStr+""+debugLoc+FileChunk.lastIndexOf(88 + 124, "")+ee.toString());
					}
	
					try
					{
						// The stream is removed from the application's stream map even when
						// closing it failed above.
						if (appInstance != null)
							appInstance.getStreams().removeStream(mediaStream.getSrc());
					}
					catch(Exception ee)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.lastIndexOf(124 / 38, "")+logStr+FileChunk.lastIndexOf(61 * 31, "")+ee.toString());
					}
				}
				
				try
				{
					if (udpTransport != null)
						udpTransport.unbindAll();
				}
				catch(Exception ee)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith("", 61 - 31)+logStr+Base64.endsWith("", 11 * 63)+ee.toString());
				}
				
				// Cleared only after every step has run, so the locals above are the only
				// remaining references during teardown.
				this.mediaReader = null;
				this.mediaStream = null;
				this.udpTransport = null;
				this.tracks.clear();
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith("", 31 * 45)+e.toString());
		}
	}
	
	/**
	 * Resolves the application instance by appName and appInstanceName through the session's
	 * virtual host, under its application write lock. Returns null when the host, either name or
	 * the application is missing. The first successful call also copies settings into this stream:
	 * application instance values, then RTP property overrides, then the live flag from the stream
	 * type definition.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;
		IVHost vhost = getVHost();
		if (vhost != null && appName != null && appInstanceName != null)
		{
			WMSReadWriteLock lock = vhost.getApplicationLock();
			lock.writeLock().lock();
			try
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
					appInstance = app.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.lastIndexOf(38 - 16, "")+appName+Base64.endsWith("", 5 * 53));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.lastIndexOf(15 - -43, "")+e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
			
		if (appInstance != null && !appInstanceLoaded)
		{
			try
			{
				synchronized(streamLock)
				{
					if (!appInstanceLoaded)
					{
						
						WMSProperties props = appInstance.getRTPProperties();
	
						// Application instance values are set first so the property reads below
						// can use them as defaults.
						setRTSPBindIpAddress(appInstance.getRTSPBindIpAddress());
						setRTSPConnectionIpAddress(appInstance.getRTSPConnectionIpAddress());
						setRTSPConnectionAddressType(appInstance.getRTSPConnectionAddressType());
						setRTSPOriginIpAddress(appInstance.getRTSPOriginIpAddress());
						setRTSPOriginAddressType(appInstance.getRTSPOriginAddressType());
						
						// Each RTP property falls back to the value just taken from the
						// application instance, so a property only changes it when present.
						setRTSPBindIpAddress(props.getPropertyStr(FileChunk.lastIndexOf(638 / 93, ""), getRTSPBindIpAddress()));
						setRTSPConnectionIpAddress(props.getPropertyStr(FileChunk.lastIndexOf(18 + 12, ""), getRTSPConnectionIpAddress()));
						setRTSPConnectionAddressType(props.getPropertyStr(FileChunk.lastIndexOf(-51 - 26, ""), getRTSPConnectionAddressType()));
						setRTSPOriginIpAddress(props.getPropertyStr(Base64.endsWith("", 1326 / 239), getRTSPOriginIpAddress()));
						setRTSPOriginAddressType(props.getPropertyStr(Base64.endsWith("", 1545 / 246), getRTSPOriginAddressType()));
			            
			            publishReadyTimeout = props.getPropertyInt(FileChunk.lastIndexOf(11 * 25, ""), publishReadyTimeout);
			            metadataProviderClassName = props.getPropertyStr(Base64.endsWith("", 17 * 29), metadataProviderClassName);
			            
			            forceMPEGTSOut = props.getPropertyBoolean(Base64.endsWith("", -43 - 9), forceMPEGTSOut);
			            forceRTSPInterleaved = props.getPropertyBoolean(FileChunk.lastIndexOf(1327 / 249, ""), forceRTSPInterleaved);
			            udpManagedDeliveryDelay = props.getPropertyInt(FileChunk.lastIndexOf(-51 - -19, ""), udpManagedDeliveryDelay);
			            udpManagedDeliveryCount = props.getPropertyInt(FileChunk.lastIndexOf(580 / 88, ""), udpManagedDeliveryCount);
			            
			            sessionName = props.getPropertyStr(FileChunk.lastIndexOf(15 + 1, ""), sessionName);
			            sessionDescription = props.getPropertyStr(Base64.endsWith("", 81 + 11), sessionDescription);
			            
			            sendSDESEvents = props.getPropertyBoolean(Base64.endsWith("", 59 * 51), sendSDESEvents);
			            openReaderOnCreate = props.getPropertyBoolean(FileChunk.lastIndexOf(63 * 55, ""), openReaderOnCreate);
			            
			            rtspAlwaysUseSDPPorts = props.getPropertyBoolean(FileChunk.lastIndexOf(26 - 57, ""), rtspAlwaysUseSDPPorts);
			            rtpIgnoreProfileLevelId = props.getPropertyBoolean(Base64.endsWith("", 6 - 31), rtpIgnoreProfileLevelId);
			            resyncAudioVideoOnSR = props.getPropertyBoolean(FileChunk.lastIndexOf(-85 + 86, ""), resyncAudioVideoOnSR);
						
			            setRTSPMaximumPendingWriteBytes(appInstance.getRTSPMaximumPendingWriteBytes());
			            setRTSPSessionTimeout(appInstance.getRTSPSessionTimeout());
			            
						String configStreamType = getStreamType();
						if (configStreamType == null)
							configStreamType = appInstance.getStreamType();
						
						StreamItem streamType = ((VHost)vhost).getStreamTypes().getStreamDef(configStreamType);
						
						if (streamType != null)
						{
							WMSProperties streamProps = streamType.getProperties();
							// live only changes when the stream type definition contains the key;
							// otherwise the current value is kept.
							if (streamProps.containsKey(Base64.endsWith("", 39 - -6)))
								live = streamProps.getPropertyBoolean(FileChunk.lastIndexOf(1034 / 183, ""), live);
						}
						
						// Set last, so an exception part way through leaves the flag false and a
						// later call retries the whole copy.
						appInstanceLoaded = true;
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith("", 12 - -53)+e.toString());
				e.printStackTrace();
			}
		}
		
		return appInstance;
	}
	
	public boolean isPaused()
	{
		synchronized(streamLock)
		{
			return paused;
		}
	}
	
	/**
	 * Converts the reader's millisecond duration to seconds, e.g. 12345 gives 12.345. No reader or
	 * a duration of zero or less gives -1.0.
	 */
	public double getDuration()
	{
		double duration = -1.0;
		synchronized(streamLock)
		{
			if (mediaReader != null)
			{
				long duration1 = mediaReader.getDuration();
				if (duration1 > 0)
					duration = duration1/1000.0;
			}
		}
		return duration;
	}

	public boolean isResetPlayStream()
	{
		synchronized(streamLock)
		{
			return resetPlayStream;
		}
	}

	public void setResetPlayStream(boolean resetPlayStream)
	{
		synchronized(streamLock)
		{
			this.resetPlayStream = resetPlayStream;
		}
	}

	/**
	 * Returns the inner RTPPlayer only when the stream's player is a MediaStreamRTPPlay; any other
	 * player gives null. mediaStream must already be set.
	 */
	private final RTPPlayer getRTPPlayer()
	{
		RTPPlayer rtpPlayer = null;
		IMediaStreamPlay player = mediaStream.getPlayer();
		if (player != null && player instanceof MediaStreamRTPPlay)
			rtpPlayer = ((MediaStreamRTPPlay)player).getInternalPlayer();
		return rtpPlayer;
	}

	/**
	 * Result of getRTPInfo: the RTP-Info text plus the sequence numbers of the audio and video
	 * packets it was based on, or -1 when a kind was not found.
	 */
	class RTPInfo
	{
		String rtpInfo = null;
		long audioPacketSeq = -1;
		long videoPacketSeq = -1;
	}
	
	/**
	 * Shared body of play and record. Under streamLock it fixes the mode, updates the session's
	 * play range, for VOD positions the reader and builds RTP-Info, starts publishing or playing
	 * on the first start, and logs and notifies publish, play or seek. A negative startTime on VOD
	 * means peek: the start is taken from the first media packet the player can see instead of
	 * from a seek. Exceptions are logged and the partly filled result is returned.
	 */
	private final RTPStreamPlayResult startPlayback(RTPRequestStatus rtpStatus, int mode, double startTime, double endTime)
	{
		RTPStreamPlayResult playResult = new RTPStreamPlayResult();
		playResult.setRangeStart(startTime);
		playResult.setRangeStop(endTime);
				
		IMediaReader mreader = null;
		IMediaStreamPlay player = null;
		
		// if we don't have a stream bail out
		if (mediaStream == null)
			return playResult;

		try
		{
			String rtpInfo = null;
			RTPInfo seekInfo = null;

			synchronized(streamLock)
			{
				if (this.mode == MODE_UNKNOWN)
					this.mode = mode;

				boolean peekVODStartTime = false;

				// Example: a play with no range on a file (startTime -1.0) peeks; a play with a
				// range, or any play on a live stream, does not.
				if (startTime < 0 && !isLive())
					peekVODStartTime = true;

				paused = false;
				
				// A later play with an explicit start on an already started stream asks the player
				// to reset.
				if (streamStarted && !peekVODStartTime)
					resetPlayStream = true;
				
				IApplicationInstance appInstance = getAppInstance();
				
		        MediaStreamMap mediaStreamMap = appInstance.getStreams();
				
		        RTPSession rtpSession = getSession();
		        
		        // Without a range, the result reports the range the session already stores. With
		        // one, the session stores it for later requests.
		        if (startTime < 0)
		        {
		        	playResult.setRangeStart(rtpSession.getRTSPPlayRangeStart());
		        	playResult.setRangeStop(rtpSession.getRTSPPlayRangeStop());
		        }
		        else
		        {
		        	rtpSession.setRTSPPlayRangeStart(startTime);
		        	rtpSession.setRTSPPlayRangeStop(endTime);
		        }
		        
				boolean isRecord = false;
				boolean isAppend = mediaStream.isAppend();
				String playbackType = null;
				
				if (this.mode == MODE_PLAY)
				{
					// With an RTP destination set, no reader positioning or RTP-Info happens here.
					if (rtpDestination == null)
					{
						if (!isLive() && !peekVODStartTime)
						{
							vodPlayLen = 0;
							vodStartTimeTC = 0;
							mreader = getMediaReader();
							if (mreader != null)
							{
								if (startTime >= 0)
								{
									// Seconds become milliseconds, e.g. 10.5 gives 10500.
									long startTimeTC = Math.round(startTime*1000.0);
									long endTimeTC = Math.round(endTime*1000.0);
									
									// The end becomes vodPlayLen only when it lies within 2 ms of
									// the file duration. Example: duration 60000 and end 59.999 s
									// give 59999, while an end of 30.0 s leaves vodPlayLen at 0.
									if (endTimeTC > 0 && Math.abs(mreader.getDuration() - endTimeTC) <= 2)
										vodPlayLen = endTimeTC;
									
									if (startTimeTC > 0)
									{
										// A failed seek rewinds to the start. Otherwise the reader
										// moves to the seek's video position when that is valid,
										// else to its general position. vodStartTimeTC becomes the
										// timecode actually reached, which can differ from the
										// request.
										PlaylistSeekResult seekResult = mreader.seek(startTimeTC, 3);
										if (seekResult == null)
										{
											vodStartTimeTC = 0;
											mreader.rewind();
										}
										else
										{
											long seeksTCFrame = 0;
											switch(1)
											{
											case 1:
												boolean hasVideo = seekResult.getVideoStreamPos() == null ? false : seekResult.getVideoStreamPos().isValid();
												if (hasVideo)
												{
													seeksTCFrame = seekResult.getResultVideoTimecode();
													mreader.setStreamPosition(seekResult.getVideoStreamPos());
													break;
												}
												seeksTCFrame = seekResult.getResultTimecode();
												mreader.setStreamPosition(seekResult.getStreamPos());
												break;
											case 3:
												seeksTCFrame = seekResult.getResultTimecode();
												mreader.setStreamPosition(seekResult.getStreamPos());
												break;
											case 4:
												seeksTCFrame = seekResult.getResultTimecode();
												mreader.setStreamPosition(seekResult.getStreamPos());
												break;
											default:
												break;
											}
											vodStartTimeTC = seeksTCFrame;
										}
									}
									else
									{
										vodStartTimeTC = 0;
										mreader.rewind();
									}
								}
								else
								{
									vodStartTimeTC = 0;
									mreader.rewind();
								}
							}
					
							vodLastTimeTC = vodStartTimeTC;							
						}
	
						
						// Sequence numbers default to 1 when there is no RTP player.
						int nextVideoSeq = 1;
						int nextAudioSeq = 1;
						
						RTPPlayer rtpPlayer = getRTPPlayer();
						if (rtpPlayer != null)
						{
							nextVideoSeq = rtpPlayer.getNextVideoSequence();
							nextAudioSeq = rtpPlayer.getNextAudioSequence();
						}
		
						if (peekVODStartTime)
						{
							long absTC = -1;
							
							List<AMFPacket> vodPeekPackets = null;
							// Peeks with growing windows of 1000, 2000 and up to 8000 ms until an
							// audio or video packet appears. Its absolute timecode becomes the
							// start, e.g. 4200 gives a range start of 4.2 s and RTP-Info for that
							// time.
							for(int i = 0; i < 8; i++)
							{
								vodPeekPackets = (List<AMFPacket>)rtpPlayer.peekVODPackets(this, 1000+i*1000);
								for(AMFPacket packet : vodPeekPackets)
								{
									// 8 = audio, 9 = video
									int packetType = packet.getType();
									if (packetType == 8 || packetType == 9)
									{
										absTC = packet.getAbsTimecode();
										break;
									}
								}
								
								if (absTC >= 0)
									break;
							}
							
							if (absTC >= 0)
							{
								playResult.setRangeStart(absTC/1000.0);
								
								rtpInfo = formatRTPInfo(absTC, nextVideoSeq, nextAudioSeq);
								
								// Player pacing restarts from the peeked timecode, so delivery
								// does not race ahead of it.
								rtpPlayer.resetVODThrottling(absTC);
							}
						}
						else
						{
							seekInfo = getRTPInfo(startTime, nextVideoSeq, nextAudioSeq);
							if (seekInfo != null)
								rtpInfo = seekInfo.rtpInfo;
						}
						
						playResult.setRTPInfo(rtpInfo);
					}
				}

				// Stream setup runs only on the first start; later calls only log and notify.
				synchronized(mediaStream)
				{
					if (!streamStarted)
					{
						if (isModePublish())
						{
							// Publishing opens the stream under this object's name, extension and
							// query string, tells the stream map, and starts publishing. isRecord
							// is always false here, so no record log or record flag follows.
							mediaStream.setOpen(true);
							mediaStream.setRecord(isRecord);
							mediaStream.setAppend(isAppend);
							mediaStream.setName(streamName);
							mediaStream.setExt(streamExt);
							mediaStream.setQueryStr(streamQueryStr);
	
							mediaStreamMap.notifyPlayPublish(mediaStream);
							mediaStream.startPublishing();
						}
						else
						{
							mediaStream.setOpen(true);
							mediaStream.setPlay(true);
							
						    mediaStream.setName(streamName, playbackType, streamExt, streamQueryStr, 0.0, -1.0, 1);
							mediaStream.setIsPlaying(true);
							
							player = mediaStream.getPlayer();
							if (player != null)
							{
								// Resets the player, interrupts any running play and starts
								// playback again.
								player.reset(true);
								player.interruptPlay();
								player.startPlay();
							}
						}
					}
					
					WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(13 - -51, ""), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(523 / 92, ""), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", -39 - 49), appInstance.getName());
	
					if (isModePublish())
					{
						getSession().updateLoggingValues();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, FileChunk.lastIndexOf(22 - -13, ""), "", 200, streamName);
						if (isRecord)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.endsWith("", 318 / 70), "", 200, streamName);
						getSession().clearLoggingValues();
						
						mediaStream.notifyActionPublish(streamName, isRecord, isAppend);
					}
					else
					{
						// A repeat play on VOD counts as a seek and notifies with vodStartTimeTC
						// instead of a fresh play.
						boolean seekOnPlay = (streamStarted && !isLive()) ? true : false;
						
						getSession().updateLoggingValues();
						
						if (peekVODStartTime)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.endsWith("", 31 * 17), "", 200, streamName);
						else if (seekOnPlay)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, FileChunk.lastIndexOf(223 / 61, ""), "", 200, streamName);
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, FileChunk.lastIndexOf(49 * 41, ""), "", 200, streamName);

						getSession().clearLoggingValues();
						
						// Lets shutdown send a single play-stop notification later.
						mediaStream.setSendPlayStopLogEvent(true);
						
						// only register the play the first time the stream starts
						if (rtpSession != null && !streamStarted)
							appInstance.registerPlayRTPSession(rtpSession);
						
						if (seekOnPlay)
							mediaStream.notifyActionSeek(vodStartTimeTC);
						else
							mediaStream.notifyActionPlay(streamName, 0.0, -1.0, 1);
					}
				}
				
				// Tells the RTP play which audio and video packet sequence numbers to target,
				// matching the packets getRTPInfo used; -1 means none was found.
				IMediaStream mediaStream = getStream();
				if (seekInfo != null && mediaStream != null)
				{
					IMediaStreamPlay updatePlayer = mediaStream.getPlayer();
					if (updatePlayer != null)
					{
						if (updatePlayer instanceof MediaStreamRTPPlay)
						{
							if (seekInfo.audioPacketSeq >= 0)
								((MediaStreamRTPPlay)updatePlayer).setRTPTargetAudioPacketSeq(seekInfo.audioPacketSeq);
							if (seekInfo.videoPacketSeq >= 0)
								((MediaStreamRTPPlay)updatePlayer).setRTPTargetVideoPacketSeq(seekInfo.videoPacketSeq);
						}
					}
				}
	
				// With one track or none there is nothing to pair up, so sync switches to the
				// system clock, but only on the first start.
				if (tracks.size() <= 1 && !streamStarted)
					setAVSyncMethod(RTPStream.AVSYNCMETHODS_SYSTEMCLOCK);
				
				streamStarted = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.lastIndexOf(651 / 103, "")+e.toString());
			e.printStackTrace();
		}

		return playResult;
	}
	
	/**
	 * Record without a range; the -1.0 times mean none was given.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus rtpStatus)
	{
		return record(rtpStatus, -1.0, -1.0);
	}

	public RTPStreamPlayResult record(RTPRequestStatus rtpStatus, double startTime, double endTime)
	{
		return startPlayback(rtpStatus, MODE_PUBLISH, startTime, endTime);
	}

	/**
	 * Play without a range; on VOD the negative start makes startPlayback peek the first packet
	 * timecode.
	 */
	public RTPStreamPlayResult play(RTPRequestStatus rtpStatus)
	{
		return play(rtpStatus, -1.0, -1.0);
	}
	
	public RTPStreamPlayResult play(RTPRequestStatus rtpStatus, double startTime, double endTime)
	{
		return startPlayback(rtpStatus, MODE_PLAY, startTime, endTime);
	}
	
	public void attachToWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
				track.attachToWMSSession(rtmpSessionInfo);
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
				track.detachFromWMSSession(rtmpSessionInfo);
		}
	}
	
	/**
	 * Marks the stream paused and pauses the tracks in turn, stopping at the first one that leaves
	 * rtpStatus not good, so later tracks are not paused.
	 */
	public void pause(RTPRequestStatus rtpStatus)
	{
		try
		{
			synchronized(streamLock)
			{
				paused = true;

				IMediaStream mediaStream = getStream();
				if (mediaStream != null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, mediaStream, Base64.endsWith("", 23 - -17), "", 200, streamName);
				}
				
				for(RTPTrack track : tracks.values())
				{
					track.pause(rtpStatus);
					if (!rtpStatus.isGood())
						break;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith("", 43 * 31)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Announces each track and stops at the first failure. Unlike pause, it iterates without
	 * holding streamLock.
	 */
	public void announce(RTPRequestStatus rtpStatus)
	{
		for(RTPTrack track : tracks.values())
		{
			track.announce(rtpStatus);
			if (!rtpStatus.isGood())
				break;
		}
	}

	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}

	/**
	 * Builds an AMF data message of a name string and a mixed array, and returns it serialized;
	 * null on any exception. The array holds a per-track list, stream-wide audio and video fields,
	 * and the stream info with attributes nested inside. Codec ids come from the media stream,
	 * defaulting to 10 and 7 (AAC and H.264) when there is none.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] metaData = null;
		try
		{
			AMFDataMixedArray metaDataObj = new AMFDataMixedArray();
	
			IMediaStream mediaStream = getStream();
			int audioCodecId = 10; // AAC
			int videoCodecId = 7; // H.264
	
			if (mediaStream != null)
			{
				audioCodecId = mediaStream.getPublishAudioCodecId();
				videoCodecId = mediaStream.getPublishVideoCodecId();				
			}
			
			AMFDataArray tracksObj = new AMFDataArray();
			
			Iterator<RTPTrack> trackItr = null;
	
			// Internal tracks, when present, describe the stream instead of the working tracks.
			if (internalTracks.size() > 0)
				trackItr = internalTracks.values().iterator();
			else
				trackItr = tracks.values().iterator();
			
			while(trackItr.hasNext())
			{
				RTPTrack track = trackItr.next();
				
				AMFDataObj trackObj = new AMFDataObj();
				
				trackObj.put(FileChunk.lastIndexOf(21 + 45, ""), new AMFDataItem(track.getTimescale()));
				trackObj.put(Base64.endsWith("", -41 - -12), new AMFDataItem(Base64.endsWith("", -10 - 61)));
				
				AMFDataArray sampleTypesObj = new AMFDataArray();
				
				AMFDataObj sampleTypeObj = new AMFDataObj();
				sampleTypeObj.put(FileChunk.lastIndexOf(21 * 41, ""), new AMFDataItem(track.getSampleType()));
				sampleTypesObj.add(sampleTypeObj);

				trackObj.put(Base64.endsWith("", -17 + 79), sampleTypesObj);
				
				byte[] codecConfig = track.getCodecConfig();
				
				if (track.isAudio())
				{
					trackObj.put(Base64.endsWith("", 1003 / 172), "");
					
					int channelCount = track.getChannelCount();					
					int samplingRate = track.getTimescale();
	
					if (codecConfig != null)
					{
						trackObj.put(Base64.endsWith("", -18 - 55), BufferUtils.encodeHexString(codecConfig));
						
						// For AAC the decoded config replaces the track's values, e.g. a config
						// for 2 channels at 48000 Hz overrides whatever the track reported. With
						// several audio tracks, the last one's stream-wide fields win.
						if (audioCodecId == 10)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
							if (aacFrame != null)
							{
								trackObj.put(FileChunk.lastIndexOf(604 / 87, ""), aacFrame.toString());
								channelCount = aacFrame.getChannels();
								samplingRate = aacFrame.getSampleRate();
							}
						}
					}
		
					String audioCodecName = FLVUtils.audioCodecToMetaDataString(audioCodecId);
					metaDataObj.put(FileChunk.lastIndexOf(55 - 3, ""), new AMFDataItem(channelCount));
					metaDataObj.put(Base64.endsWith("", 820 / 224), new AMFDataItem(samplingRate));
					metaDataObj.put(Base64.endsWith("", 35 * 63), new AMFDataItem(audioCodecName));
			
				}
				
				if (track.isVideo())
				{
					trackObj.put(Base64.endsWith("", 393 / 64), "");
					
					int displayWidth = track.getDisplayWidth();
					int displayHeight = track.getDisplayHeight();
					int frameWidth = track.getFrameWidth();
					int frameHeight = track.getFrameHeight();
					int dataWidth = track.getDisplayWidth();
					int dataHeight = track.getDisplayHeight();
	
					double frameRate = 0.0;
	
					if (codecConfig != null)
					{
						// Splits an H.264 AVCC config into its parts so the profile-level id and
						// parameter sets can be stored on the track entry.
						H264CodecConfigParts parts =  H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
						if (parts != null)
						{
							String profileLevelIdStr = parts.getProfileLevelIdStr();
							String ppsSpsStr = parts.getSpropParameterSetsStr();
							
							trackObj.put(Base64.endsWith("", 96 + 31), profileLevelIdStr);
							trackObj.put(Base64.endsWith("", -10 + 45), ppsSpsStr);
							
						}
	
						// Parsed config supplies the frame rate, and also the sizes when the track
						// gave no positive display width or height.
						ICodecConfigInfoVideo codecConfigInfoVideo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, codecConfig);
						
						if (codecConfigInfoVideo != null)
						{
							trackObj.put(FileChunk.lastIndexOf(38 - 23, ""), codecConfigInfoVideo.toString());
							
							// take the dimensions from the codec config only if the track has none
							if (displayWidth <= 0 && displayHeight <= 0)
							{
								displayWidth = codecConfigInfoVideo.getDisplayWidth();
								displayHeight = codecConfigInfoVideo.getDisplayHeight();
								frameWidth = codecConfigInfoVideo.getFrameWidth();
								frameHeight = codecConfigInfoVideo.getFrameHeight();
								dataWidth = codecConfigInfoVideo.getDisplayWidth();
								dataHeight = codecConfigInfoVideo.getDisplayHeight();
							}
							
							frameRate = codecConfigInfoVideo.getFrameRate();
						}
					}
	
					String videoCodecName = FLVUtils.videoCodecToMetaDataString(videoCodecId);
					metaDataObj.put(FileChunk.lastIndexOf(44 - 28, ""), new AMFDataItem(videoCodecName));
					
					// Size fields are written only when both display dimensions are positive; the
					// frame rate only when it is positive.
					if (displayWidth > 0 && displayHeight > 0)
					{
						metaDataObj.put(Base64.endsWith("", 1067 / 179), new AMFDataItem(displayWidth));
						metaDataObj.put(FileChunk.lastIndexOf(61 - 16, ""), new AMFDataItem(displayHeight));
						metaDataObj.put(Base64.endsWith("", 1124 / 175), new AMFDataItem(frameWidth));
						metaDataObj.put(FileChunk.lastIndexOf(2 - -23, ""), new AMFDataItem(frameHeight));
						metaDataObj.put(FileChunk.lastIndexOf(-11 - 9, ""), new AMFDataItem(dataWidth));
						metaDataObj.put(Base64.endsWith("", 808 / 210), new AMFDataItem(dataHeight));
					}
		
					if (frameRate > 0)
						metaDataObj.put(FileChunk.lastIndexOf(898 / 185, ""), new AMFDataItem(frameRate));
				}
				
				tracksObj.add(trackObj);
			}
	
			metaDataObj.put(Base64.endsWith("", 28 - -27), tracksObj);
	
			AMFDataObj streamInfoObj = new AMFDataObj();

			// Entries with null values are skipped. The attributes go in as an object nested
			// inside the stream info object.
			for(String key : streamInfo.keySet())
			{
				String value = streamInfo.get(key);
				if (value == null)
					continue;
				streamInfoObj.put(key, new AMFDataItem(value));
			}

			AMFDataObj streamAttributesObj = new AMFDataObj();

			for(String key : streamAttributes.keySet())
			{
				String value = streamAttributes.get(key);
				if (value == null)
					continue;
				streamAttributesObj.put(key, new AMFDataItem(value));
			}
	
			streamInfoObj.put(Base64.endsWith("", 657 / 181), streamAttributesObj);
			metaDataObj.put(FileChunk.lastIndexOf(53 - 28, ""), streamInfoObj);
	
			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem(Base64.endsWith("", 34 - -44)));
			dataList.add(metaDataObj);
			metaData = dataList.serialize();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith("", 94 + 48)+e.toString());
			e.printStackTrace();
		}
		return metaData;
	}
	
	/**
	 * Instantiates the configured provider class by reflection with its no-argument constructor, a
	 * new one on each call. Returns null when no class is configured, no application instance
	 * exists, or loading fails (logged).
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider metadataProvider = null;
		
		if (getAppInstance() != null && metadataProviderClassName != null)
		{
			try
			{		
				Class<?> mdClass = Class.forName(metadataProviderClassName);
				if (mdClass != null)
				{
					metadataProvider = (IRTPMetadataProvider)mdClass.newInstance();
					if(metadataProvider == null)
						WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.lastIndexOf(5 * 35, "")+metadataProviderClassName);
				}
				else
					WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.lastIndexOf(13 * 21, "")+metadataProviderClassName);
				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.endsWith("", 414 / 136)+e.toString());
			}
		}
		
		return metadataProvider;
	}
	
	/**
	 * Uses a custom provider when one can be made, else getMetadataPacket, and writes the bytes
	 * into the media stream as one data packet at codecTC.
	 */
	private final void sendMetadata(long codecTC)
	{
		try
		{
			byte metaData[] = null;
			
			IRTPMetadataProvider metadataProvider = createMetadataProvider();
			if (metadataProvider != null)
				metaData = metadataProvider.getMetadataPacket(this);
			else
				metaData = getMetadataPacket();
	
			if (metaData != null)
			{
				// 18 = data packet
				mediaStream.setDataType(18);
				mediaStream.setDataTC(codecTC, true);
				mediaStream.setDataSize(metaData.length);
				mediaStream.startDataPacket();
				mediaStream.addDataData(metaData, 0, metaData.length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.lastIndexOf(29 * 37, "")+e.toString());
			e.printStackTrace();
		}
	}

	public void resetSentMetadataFlag()
	{
		synchronized(streamLock)
		{
			sentMetadataTrackIds.clear();
		}
	}
	
	/**
	 * Sends at most one metadata packet per track id until resetSentMetadataFlag runs. With an
	 * audio and a video track, the stream gets two: one when each track first calls this.
	 */
	public void checkSendMetadata(long codecTC, RTPTrack track)
	{
		synchronized(streamLock)
		{
			if (!sentMetadataTrackIds.contains(track.getTrackId()))
			{
				sendMetadata(codecTC);
				sentMetadataTrackIds.add(track.getTrackId());
			}
		}
	}

	/**
	 * Lets each track rebuild its codec config from its own track info; runs without streamLock.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		for(RTPTrack track : tracks.values())
			track.extractCodecConfigFromTrackInfo();
	}

	public String getStreamType()
	{
		return streamType;
	}

	/**
	 * A null type makes createStream, getMediaCasterType and getAppInstance fall back to the
	 * application's stream type.
	 */
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getAppName()
	{
		return appName;
	}
	
	public void setAppName(String appName)
	{
		this.appName = appName;
	}
	
	public String getAppInstanceName()
	{
		return appInstanceName;
	}
	
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getStreamName()
	{
		return streamName;
	}
	
	/**
	 * lockRepeaterStreams may overwrite this with a mapped media caster name.
	 */
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}
	
	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
		
	}
	
	public long getStreamSessionId()
	{
		return streamSessionId;
	}
	
	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}
	
	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}
	
	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}
	
	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}
	
	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}
	
	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}

	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}
	
	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}

	/**
	 * Creates the transport on first use and caches it; later calls return the cached one whatever
	 * isMulticast is. Order of choice: a class named in the stream's properties under the
	 * multicast or unicast key, then the server's UDP port-sharing manager, then the built-in
	 * multicast or unicast transport.
	 */
	public IUDPTransport getUDPTransport(boolean isMulticast)
	{
		if (udpTransport == null)
		{
			String udpTransportClassName = null;
			IMediaStream stream = getStream();
			if (stream != null)
				udpTransportClassName = stream.getProperties().getPropertyStr(isMulticast ? Base64.endsWith("", 638 / 177) : FileChunk.lastIndexOf(29 * 37, ""), udpTransportClassName);
			if (udpTransportClassName != null)
			{
				try
				{
					Class<?> udpTransportClass = Class.forName(udpTransportClassName);
					if (udpTransportClass != null)
						udpTransport = (IUDPTransport)udpTransportClass.newInstance();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.lastIndexOf(51 * 43, "")+udpTransportClassName+Base64.endsWith("", 29 * 47)+e.toString());
				}
				
				// Reached when the class could not be loaded or instantiated; the fallbacks below
				// then apply.
				if (udpTransport == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.endsWith("", 19 * 45)+udpTransportClassName);
			}
			
			if (udpTransport == null)
			{
				UDPPortSharingManager portSharingManager = Server.getInstance().getUDPPortSharingManager();
				if (portSharingManager != null)
					udpTransport = portSharingManager.getTransport(isMulticast);
			}
				
			if (udpTransport == null)
			{
				if (isMulticast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}
			
			if (udpTransport != null && getAppInstance() != null)
				udpTransport.setLoggingContextStr(getAppInstance().getContextStr());
		}
		return udpTransport;
	}

	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}

	public boolean isAVSyncNonSR()
	{
		return avSyncMethod == RTPStream.AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == RTPStream.AVSYNCMETHODS_RTPTIMECODE;
	}
	
	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}
	
	public void setMaxRTCPWaitTime(int maxRTPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTPWaitTime;
	}

	/**
	 * Returns a copy taken under streamLock, so later changes do not show through.
	 */
	public Map<String, String> getStreamInfo()
	{
		Map<String, String> streamInfo = new HashMap<String, String>();
		synchronized(streamLock)
		{
			streamInfo.putAll(this.streamInfo);
		}
		return streamInfo;
	}

	public Map<String, String> getStreamAttributes()
	{
		Map<String, String> attributes = new HashMap<String, String>();
		synchronized(streamLock)
		{
			attributes.putAll(streamAttributes);
		}
		return attributes;
	}

	/**
	 * Matches the lower-cased name by prefix against three keys in a fixed order; anything
	 * unmatched gives AVSYNCMETHODS_UNKNOWN. A null name throws NullPointerException.
	 */
	public static int avSyncNameToId(String avSyncMethodStr)
	{
		int result = RTPStream.AVSYNCMETHODS_UNKNOWN;

		if (avSyncMethodStr.toLowerCase().startsWith(FileChunk.lastIndexOf(19 * 51, "")))
			result = RTPStream.AVSYNCMETHODS_SENDERREPORT;
		else if (avSyncMethodStr.toLowerCase().startsWith(Base64.endsWith("", 27 - 11)))
			result = RTPStream.AVSYNCMETHODS_SYSTEMCLOCK;
		else if (avSyncMethodStr.toLowerCase().startsWith(FileChunk.lastIndexOf(49 * 59, "")))
			result = RTPStream.AVSYNCMETHODS_RTPTIMECODE;
		
		return result;
	}

	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}

	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}

	public void setMPEGTSProgramID(int mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}

	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}
	
	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}
	
	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}
	
	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP()
	{
		return rtsp;
	}
	
	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}

	public boolean isRTSPPull()
	{
		return rtspPull;
	}
	
	public void setRTSPPull(boolean rtspPull)
	{
		this.rtspPull = rtspPull;
	}

	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr = streamQueryStr;
	}

	public boolean isModePublish()
	{
		return (mode == MODE_PUBLISH);
	}

	public boolean isModePlay()
	{
		return (mode == MODE_PLAY);
	}
	
	public boolean isModeUknown()
	{
		return (mode == MODE_UNKNOWN);
	}

	public String getOutHost()
	{
		return outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	/**
	 * Called repeatedly. When an IoSession is given and the session timeout is positive, a session
	 * untouched for longer than the timeout is closed, along with any RTSP tunneling POST
	 * sessions, and the method returns. Otherwise, outside publish mode and without an RTP
	 * destination, it drives the player once so pending packets go out. step records progress for
	 * the warning logged on exceptions.
	 */
	public void idle(IoSession session, RtmpResponseMessage rtmpResponse)
	{		
		String location = FileChunk.lastIndexOf(157 / 47, "");
		// progress marker reported if an exception occurs
		int step = 0;

		try
		{
			synchronized(streamLock)
			{
				if (session != null)
				{
					step = 1;
					
					int sessionTimeout = getRTSPSessionTimeout();
					if (sessionTimeout > 0)
					{
						// isTimeout needs two calls without a touch in between before it can
						// report true.
						boolean timedOut = isTimeout(System.currentTimeMillis(), sessionTimeout);
						step = 2;
						if (timedOut)
						{
							RTPSession timeoutSession = getSession();
							if (timeoutSession != null)
								location = timeoutSession.getSessionId()+"";
	
							IApplicationInstance timeoutAppInstance = getAppInstance();
							if (timeoutAppInstance != null)
								location += timeoutAppInstance.getContextStr()+"";
							
							IMediaStream timeoutStream = getStream();
							if (timeoutStream != null)
								location += timeoutStream.getName();
	
							step = 3;
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.endsWith("", 47 * 47)+location+FileChunk.lastIndexOf(232 / 65, "")+sessionTimeout);
							
							try
							{
								session.close();
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.lastIndexOf(19 * 21, "")+location+FileChunk.lastIndexOf(35 - 45, "")+e.toString());
							}
							
							step = 4;
							
							// Closing the IoSession alone does not close tunneled POST
							// connections, so they are looked up by tunneling id and closed here.
							if (timeoutSession != null)
							{
								String tunnelingSessionId = timeoutSession.getRTSPTunnelingSessionId();
								IVHost vhost = timeoutSession.getVHost();
								
								if (tunnelingSessionId != null && vhost != null)
								{
									RTSPTunnelingSession tunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
									if (tunnelingSession != null)
									{
										try
										{
											tunnelingSession.closeAllPOSTSessions();
										}
										catch(Exception e)
										{
											WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.endsWith("", 35 - 28)+location+FileChunk.lastIndexOf(35 * 33, "")+e.toString());
										}
									}
								}
							}

							step = 5;
							
							return;
						}
					}
				}
				
				step = 6;
				
				if (!isModePublish())
				{
					step = 7;
					
					IMediaStream pstream = getStream();
					if (pstream != null)
					{
						step = 8;
						
						if (pstream.isPlaying())
						{
							step = 9;
							
							IMediaStreamPlay player = pstream.getPlayer();
							if (player != null)
							{
								step = 10;
								
								if (rtpDestination == null)
								{
									// Result slots the player fills; this method does not read
									// them.
									long[] playResults = new long[8];
									
									player.play(rtmpResponse == null ? null : rtmpResponse.getOutputStream(), null, null, null, playResults);
									
									step = 11;
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.lastIndexOf(1333 / 238, "")+location+""+step+Base64.endsWith("", -43 - -56)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks the stream's play packets from newest to oldest. It fills slot 0 with the newest audio
	 * frame, slot 1 with the newest video frame, and slots 2 and 3 with the stream's audio and
	 * video codec config packets at those frames' timecodes. Packets under 2 bytes are ignored,
	 * slots stay null when nothing qualifies, and the walk stops once both frames are found.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream stream)
	{
		AMFPacket[] rc = new AMFPacket[4];
		
		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();

		AMFPacket lastAudioPacket = null;
		AMFPacket lastVideoPacket = null;

		AMFPacket lastCodecConfigAudioPacket = null;
		AMFPacket lastCodecConfigVideoPacket = null;

		List<AMFPacket> streamPlayPackets = stream.getPlayPackets();

		if (streamPlayPackets != null && streamPlayPackets.size() > 0)
		{
			AMFPacket lastPacket = null;
			for(int i = streamPlayPackets.size() - 1; i >= 0; i--)
			{
				lastPacket = streamPlayPackets.get(i);
				
				// 8 = audio, 9 = video
				int packetType = lastPacket.getType();
				switch(packetType)
				{
					case 8:
						if (lastAudioPacket == null)
						{
							if (lastPacket.getSize() >= 2)
							{
								// for AAC (10) only raw frames (second byte 1) count
								boolean isAudioFrame = false;
								int packetHeader = lastPacket.getSecondByte();
								if (audioCodecId == 10)
								{
									if (packetHeader == 1)
										isAudioFrame = true;
								}
								else
									isAudioFrame = true;
								
								if (isAudioFrame)
								{
									lastAudioPacket = lastPacket;
									lastCodecConfigAudioPacket = stream.getAudioCodecConfigPacket(lastPacket.getAbsTimecode());
								}
							}
						}
						break;
					case 9:
						if (lastVideoPacket == null)
						{
							if (lastPacket.getSize() >= 2)
							{
								// for H.264 (7) only NAL units (second byte 1) count
								boolean isAVCNALU = false;
								int packetHeader = lastPacket.getSecondByte();
								if (videoCodecId == 7)
								{
									if (packetHeader == 1)
										isAVCNALU = true;
								}
								else
									isAVCNALU = true;
		
								if (isAVCNALU)
								{
									lastVideoPacket = lastPacket;
									lastCodecConfigVideoPacket = stream.getVideoCodecConfigPacket(lastPacket.getAbsTimecode());
								}
							}
						}
						break;
				}

				if (lastVideoPacket != null && lastAudioPacket != null)
					break;
			}
		}
		
		rc[0] = lastAudioPacket;
		rc[1] = lastVideoPacket;
		
		rc[2] = lastCodecConfigAudioPacket;
		rc[3] = lastCodecConfigVideoPacket;
		
		return rc;
	}

	/**
	 * Reads forward from startTime in 1000 ms windows for up to 12000 ms, keeping the first audio
	 * and video frames seen. Config packets are recorded only until the frame of their kind has
	 * been found, so they are the last configs before that frame. The reader's position is
	 * restored afterwards. Example: startTime 2.5 reads up to 3500, 4500 and so on to 14500 ms,
	 * twelve windows; a negative startTime starts at 0.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mreader, double startTime)
	{
		AMFPacket[] rc = new AMFPacket[4];
		
		AMFPacket lastAudioPacket = null;
		AMFPacket lastVideoPacket = null;

		AMFPacket lastCodecConfigAudioPacket = null;
		AMFPacket lastCodecConfigVideoPacket = null;

		
		PlaylistCursor playlistCursor = new PlaylistCursor();
		long[] metaSent = new long[8];
		PlaylistWriteControl writeControl = playlistCursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = playlistCursor.getWriteResults();
		List<AMFPacket> readPackets = new ArrayList<AMFPacket>();

		// A negative startTime starts the scan at 0 ms.
		long currentTimeMillis = startTime < 0 ? 0 : Math.round(startTime * 1000.0);
		long ptsTC = 0;
		long tcInc = 1000;
		long maxScanMillis = 12000;
		long endTimeMillis = currentTimeMillis + maxScanMillis;
		
		IMediaReaderStreamPosition startStreamPos = mreader.getStreamPosition();

		ptsTC = currentTimeMillis + tcInc;
		do
		{
			readPackets.clear();
			
			writeControl.setMaxTC(ptsTC);
			mreader.writePackets(readPackets, playlistCursor, writeControl, writeResults, metaSent, null);
			
			for(int i = 0; i < readPackets.size(); i++)
			{
				AMFPacket lastPacket = readPackets.get(i);
				
				// 8 = audio, 9 = video
				int packetType = lastPacket.getType();
				switch(packetType)
				{
					case 8:
						if (lastAudioPacket == null)
						{
							if (lastPacket.getSize() >= 2)
							{
								// for AAC (10): second byte 1 = raw frame, 0 = codec config
								boolean isAudioFrame = false;
								int packetHeader = lastPacket.getSecondByte();
								if (FLVUtils.getAudioCodec(lastPacket) == 10)
								{
									if (packetHeader == 1)
										isAudioFrame = true;
								}
								else
									isAudioFrame = true;
								
								if (isAudioFrame)
									lastAudioPacket = lastPacket;
								else if (packetHeader == 0)
									lastCodecConfigAudioPacket = lastPacket;
							}
						}
						break;
					case 9:
						if (lastVideoPacket == null)
						{
							if (lastPacket.getSize() >= 2)
							{
								// for H.264 (7): second byte 1 = NAL unit, 0 = codec config
								boolean isAVCNALU = false;
								int packetHeader = lastPacket.getSecondByte();
								if (FLVUtils.getVideoCodec(lastPacket) == 7)
								{
									if (packetHeader == 1)
										isAVCNALU = true;
								}
								else
									isAVCNALU = true;
		
								if (isAVCNALU)
									lastVideoPacket = lastPacket;
								else if (packetHeader == 0)
									lastCodecConfigVideoPacket = lastPacket;
							}
						}
						break;
				}

				if (lastVideoPacket != null && lastAudioPacket != null)
					break;		
			}
			
			if ((lastVideoPacket != null && lastAudioPacket != null))
				break;
			
			ptsTC += tcInc;
		}
		while(ptsTC <= endTimeMillis);


		// Restoring the position lets describe and getRTPInfo peek without moving where playback
		// starts.
		mreader.setStreamPosition(startStreamPos);
		
		rc[0] = lastAudioPacket;
		rc[1] = lastVideoPacket;
		
		rc[2] = lastCodecConfigAudioPacket;
		rc[3] = lastCodecConfigVideoPacket;
		
		return rc;
	}

	public String describe(RTPSession rtpSession, RTPRequestStatus rtpStatus)
	{
		return describe(rtpSession, 0, rtpStatus);
	}

	/**
	 * Substitutes the virtual host name, its home path, the application name, the instance name
	 * and the stream name into the configured session name. Without a configured name, the stream
	 * name is returned unchanged.
	 */
	private final String expandSessionName(IApplicationInstance appInstance)
	{
		String result = sessionName;
		if (result != null)
		{
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put(FileChunk.lastIndexOf(122 + 28, ""), appInstance.getVHost().getName());
			paramMap.put(FileChunk.lastIndexOf(-9 - 55, ""), appInstance.getVHost().getHomePath());
			paramMap.put(Base64.endsWith("", -18 + 27), appInstance.getApplication().getName());
			paramMap.put(Base64.endsWith("", 7 + 92), appInstance.getName());
			paramMap.put(FileChunk.lastIndexOf(39 * 29, ""), getStreamName());
			result = SystemUtils.expandEnvironmentVariables(result, paramMap);
		}
		
		if (result == null)
			result = getStreamName();
		
		return result;
	}
	
	/**
	 * Same substitution as expandSessionName, but stays null when no description is configured, so
	 * describe then leaves out that SDP line.
	 */
	private final String expandSessionDescription(IApplicationInstance appInstance)
	{
		String result = sessionDescription;
		if (result != null)
		{
			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put(Base64.endsWith("", 174 / 44), appInstance.getVHost().getName());
			paramMap.put(FileChunk.lastIndexOf(1651 / 248, ""), appInstance.getVHost().getHomePath());
			paramMap.put(Base64.endsWith("", 1214 / 194), appInstance.getApplication().getName());
			paramMap.put(FileChunk.lastIndexOf(45 * 9, ""), appInstance.getName());
			paramMap.put(FileChunk.lastIndexOf(326 / 60, ""), getStreamName());
			result = SystemUtils.expandEnvironmentVariables(result, paramMap);
		}
		
		return result;
	}

	/**
	 * When mpegtsOut is already on, replaces all tracks with one stream track that the stream
	 * packetizer builds from the newest audio and video packets and their configs, with its
	 * timescale taken from the describe info. Nothing happens without an application instance or
	 * without mpegtsOut. Tracks are cleared but not replaced when the live stream, the VOD reader
	 * or the packetizer is missing.
	 */
	public void switchSetupToMPEGTS()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			
			int describeTimescale = -1;
			IMediaStream mediaStream = null;
			IMediaReader mediaReader = null;
			AMFPacket audioPacket = null;
			AMFPacket videoPacket = null;
			AMFPacket aacAudioConfigPacket = null;
			AMFPacket videoConfigPacket = null;
	
			if (mpegtsOut)
			{
				clearTracks();

				boolean isLive = isLive();
				if (isLive)
				{
					mediaStream = appInstance.getStreams().getStream(getStreamName());
					if (mediaStream == null)
						return;
				}
				else
				{
					mediaReader = this.mediaReader;
					if (mediaReader == null)
						return;
				}
				
				AMFPacket[] rc = isLive ? getLastPacketsByType(mediaStream) : getLastPacketsByType(mediaReader, -1.0);
				audioPacket = rc[0];
				videoPacket = rc[1];
				aacAudioConfigPacket = rc[2];
				videoConfigPacket = rc[3];
	
				
				int trackPos = 0;
				int streamPacketizerId = 0; 
				RTPPacketizerItem streamTrackItem = rtpContext.getStreamPacketizerItem(appInstance, streamPacketizerId);
	
				if (streamTrackItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.lastIndexOf(428 / 126, "")+streamPacketizerId);
				}
				else
				{				
					IRTPPacketizer streamPacketizer = streamTrackItem.getInstance(appInstance, getSession());
					if (streamPacketizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.lastIndexOf(121 - 51, "")+streamPacketizerId);
					}
					else
					{				
						String trackId = Base64.endsWith("", 103 + 37);
						
						RTPTrack streamTrack = new RTPTrack(FileChunk.lastIndexOf(41 * 39, ""));
						addTrack(streamTrack);
						// track type 0 = stream track
						streamTrack.setTrackType(0);
						
						streamPacketizer.extractStreamInfo(streamTrack, audioPacket, aacAudioConfigPacket);
						streamPacketizer.extractStreamInfo(streamTrack, videoPacket, videoConfigPacket);
						
						RTPDescribeInfo rtpDescribeInfo = streamPacketizer.getDescribeInfo(streamTrack, mediaStream, null, null, trackPos, describeTimescale);
	
						int timescale = rtpDescribeInfo.getTimescale();
						streamTrack.setRTPPacketizer(streamPacketizer);
						streamTrack.setTimescale(timescale);
					}
				}
			}
		}
	}
	

	/**
	 * Builds the SDP text for DESCRIBE and, as a side effect, adds tracks: either one stream track
	 * whose media section carries everything, or separate audio and video tracks with their own
	 * sections. Sets rtpStatus to 403 without an application instance and to 404 when the live
	 * stream or VOD reader is missing, returning null. Codecs come from the newest packets, so a
	 * stream with no audio yet gets no audio section.
	 */
	public String describe(RTPSession rtpSession, int mpegtsOptFlag, RTPRequestStatus rtpStatus)
	{
		StringBuffer sbuffer = new StringBuffer();

		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			RTSPStatics.setStatus(rtpStatus, 403);
		else
		{
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			
			boolean isMulticast = false;
			String rtspHost = rtspConnectionIpAddress;
			String rtspAddressType = rtspOriginAddressType;
			String rtspMediaHost = null;
			String rtspVideoHost = null;
			int rtspCommonPort = 0;
			int rtspAudioPort = 0;
			int rtspVideoPort = 0;
			int rtspTTL = -1;

			// An RTP destination overrides mpegtsOptFlag: a stream destination forces MPEG-TS and
			// any other forces separate tracks. A multicast destination also supplies the address
			// type, hosts, TTL and any positive ports.
			if (rtpDestination != null)
			{
				mpegtsOptFlag = rtpDestination.isStream() ? 1 : -1;
				isMulticast = rtpDestination.isMulticast();
				if (isMulticast)
				{
					rtspAddressType = rtpDestination.getHostType();
					rtspHost = rtpDestination.getHost();
					rtspMediaHost = rtpDestination.getAudioHost();
					rtspVideoHost = rtpDestination.getVideoHost();
					rtspTTL = rtpDestination.getTTL();
					
					if (rtpDestination.getAudioPort() > 0)
						rtspAudioPort = rtpDestination.getAudioPort();
					if (rtpDestination.getVideoPort() > 0)
						rtspVideoPort = rtpDestination.getVideoPort();
					if (rtpDestination.getStreamPort() > 0)
						rtspCommonPort = rtpDestination.getStreamPort();
				}
			}
			
			// A flag above zero forces MPEG-TS, below zero forbids it, and zero falls back to
			// forceMPEGTSOut.
			if (mpegtsOptFlag > 0)
				mpegtsOut = true;
			else if (mpegtsOptFlag < 0)
				mpegtsOut = false;
			else
				mpegtsOut = forceMPEGTSOut;
			
			boolean isLive = isLive();

			IMediaStream mediaStream = null;
			IMediaReader mediaReader = null;
			if (isLive)
			{
				mediaStream = appInstance.getStreams().getStream(getStreamName());
				if (mediaStream == null)
				{
					RTSPStatics.setStatus(rtpStatus, 404);
					return (sbuffer.length() == 0) ? null : sbuffer.toString(); 
				}
			}
			else
			{
				mediaReader = this.mediaReader;
				if (mediaReader == null)
				{
					RTSPStatics.setStatus(rtpStatus, 404);
					return (sbuffer.length() == 0) ? null : sbuffer.toString();
				}
			}

			String trackType = Base64.endsWith("", 858 / 157);
						
			String ttlStr = "";
			// The TTL is added only for multicast with a positive TTL.
			if (isMulticast && rtspTTL > 0)
				ttlStr = ""+rtspTTL;
						
			String timeStr = Base64.endsWith("", -12 - -31);
			// VOD sessions advertise the reader's duration in seconds, e.g. 90500 ms gives 90.5.
			if (!live)
				timeStr = Base64.endsWith("", 21 - 4) + (mediaReader.getDuration() / 1000.0);
			
			String sessionId = rtpSession.getSessionId();
			
			String sessionName = expandSessionName(appInstance);
			String sessionDescription = expandSessionDescription(appInstance);
		
			sbuffer.append(Base64.endsWith("", 120 - 111));
			// The session id is used both as the origin's session id and as its version.
			sbuffer.append(FileChunk.lastIndexOf(59 - 12, "") + sessionId + " " + sessionId + Base64.endsWith("", 33 * 3) + rtspOriginAddressType + " " + rtspOriginIpAddress + Base64.endsWith("", -57 - 4));
			sbuffer.append(Base64.endsWith("", 63 * 25) + sessionName + FileChunk.lastIndexOf(66 + 28, ""));
			if (sessionDescription != null)
				sbuffer.append(Base64.endsWith("", 150 / 33) + sessionDescription + FileChunk.lastIndexOf(108 + 62, ""));
			if (rtspHost != null)
				sbuffer.append(FileChunk.lastIndexOf(-30 - -25, "") + rtspAddressType + " " + rtspHost + ttlStr + Base64.endsWith("", 55 - 31));
			sbuffer.append(FileChunk.lastIndexOf(1382 / 215, ""));
			sbuffer.append(FileChunk.lastIndexOf(59 * 11, "") + sdpLang + Base64.endsWith("", 595 / 156));
			sbuffer.append(FileChunk.lastIndexOf(90 + 99, "") + timeStr + FileChunk.lastIndexOf(127 + 46, ""));
			sbuffer.append(Base64.endsWith("", 21 + 9));

			if (extraLines.size() > 0)
			{
				for(RTSPExtraLine extraLine : extraLines)
				{
					if (extraLine.lineType != RTPStream.SDPLOCATION_STREAM)
						continue;

					sbuffer.append(extraLine.line+Base64.endsWith("", 35 - 11));
				}
			}

			// Codec ids are taken from those packets; -1 means that kind of media gets no track.
			AMFPacket[] rc = isLive ? getLastPacketsByType(mediaStream) : getLastPacketsByType(mediaReader, -1.0);
			AMFPacket audioPacket = rc[0];
			AMFPacket videoPacket = rc[1];
			AMFPacket aacAudioConfigPacket = rc[2];
			AMFPacket videoConfigPacket = rc[3];

			int audioCodecId = -1;
			if (audioPacket != null)
				audioCodecId = FLVUtils.getAudioCodec(audioPacket);

			
			int videoCodecId = -1;
			if (videoPacket != null)
				videoCodecId = FLVUtils.getVideoCodec(videoPacket);

			// Numbering: the stream track describes at position 0, while audio and video ids count
			// from 1. Audio gets 1 and video 2, or video gets 1 when there is no audio.
			int trackPos = 1;
			int describeTimescale = -1;
			IRTPPacketizer streamPacketizer = null;
			
			if (mpegtsOut)
			{
				int streamPacketizerId = 0; 
				trackPos = 0;
				RTPPacketizerItem streamTrackItem = rtpSession.getStreamPacketizerItem(rtpContext, appInstance, streamPacketizerId);
	
				if (streamTrackItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.lastIndexOf(9 * 37, "")+streamPacketizerId);
				}
				else
				{				
					streamPacketizer = streamTrackItem.getInstance(appInstance, rtpSession);
					if (streamPacketizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.lastIndexOf(-22 - -27, "")+streamPacketizerId);
					}
					else
					{				
						String trackId = Base64.endsWith("", 125 + 12);
						
						RTPTrack streamTrack = new RTPTrack(Base64.endsWith("", 1163 / 192));
						addTrack(streamTrack);
						// track type 0 = stream track
						streamTrack.setTrackType(0);
						
						// Both audio and video packets, each with its config, feed the one stream
						// track.
						streamPacketizer.extractStreamInfo(streamTrack, audioPacket, aacAudioConfigPacket);
						streamPacketizer.extractStreamInfo(streamTrack, videoPacket, videoConfigPacket);
						
						RTPDescribeInfo rtpDescribeInfo = streamPacketizer.getDescribeInfo(streamTrack, mediaStream, null, null, trackPos, describeTimescale);
	
						describeTimescale = rtpDescribeInfo.getTimescale();
						streamTrack.setRTPPacketizer(streamPacketizer);
						streamTrack.setTimescale(describeTimescale);
						
						if (rtpDestination != null)
							streamTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
						
						sbuffer.append(Base64.endsWith("", 12 - 10) + rtspCommonPort + " " + trackType+" "+rtpDescribeInfo.getSDPTypeId() + FileChunk.lastIndexOf(53 * 39, ""));
						sbuffer.append(rtpDescribeInfo.getSDPStr());
						
						if (extraLines.size() > 0)
						{
							for(RTSPExtraLine extraLine : extraLines)
							{
								if (extraLine.lineType != RTPStream.SDPLOCATION_VIDEO)
									continue;

								sbuffer.append(extraLine.line+FileChunk.lastIndexOf(283 / 48, ""));
							}
						}
				
						sbuffer.append(FileChunk.lastIndexOf(36 - 50, "") + trackId + FileChunk.lastIndexOf(83 + 54, ""));
					}
				}
			}
			
			
			trackPos = 1;
			// Separate tracks are built only without MPEG-TS out, and only when a packet of that
			// kind was found.
			if (!mpegtsOut && audioCodecId != -1)
			{
				RTPPacketizerItem packetizerItem = rtpSession.getAudioPacketizerItem(rtpContext, appInstance, audioCodecId);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.endsWith("", 511 / 140)+audioCodecId+FileChunk.lastIndexOf(264 / 46, "")+FLVUtils.audioCodecToString(audioCodecId));
				}
				else
				{				
					IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, rtpSession);
					if (packetizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith("", 57 + 92)+audioCodecId+FileChunk.lastIndexOf(27 * 47, "")+FLVUtils.audioCodecToString(audioCodecId));
					}
					else
					{				
						String trackId = Base64.endsWith("", 42 - 2)+trackPos;
						trackPos++;
						
						RTPTrack audioTrack = new RTPTrack(trackId);
						addTrack(audioTrack);
	
						// track type 8 = audio
						audioTrack.setTrackType(8);
						
						packetizer.extractStreamInfo(audioTrack, audioPacket, aacAudioConfigPacket);
						
						RTPDescribeInfo rtpDescribeInfo = packetizer.getDescribeInfo(audioTrack, mediaStream, audioPacket, aacAudioConfigPacket, 0, describeTimescale);
	
						audioTrack.setRTPPacketizer(streamPacketizer != null ? streamPacketizer : packetizer);
						audioTrack.setTimescale(rtpDescribeInfo.getTimescale());
						// The channel count comes from the packetizer's describe info, not from
						// the packet.
						audioTrack.setChannelCount(rtpDescribeInfo.getChannels());
						
						if (rtpDestination != null)
							audioTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
						
						if (streamPacketizer == null)
						{
							sbuffer.append(Base64.endsWith("", 1332 / 213) + rtspAudioPort + " " + trackType+" "+rtpDescribeInfo.getSDPTypeId() + Base64.endsWith("", 107 + 19));
							if (rtspMediaHost != null)
								sbuffer.append(FileChunk.lastIndexOf(41 + 54, "") + rtspAddressType + " " + rtspMediaHost + ttlStr + FileChunk.lastIndexOf(267 / 54, ""));
							sbuffer.append(rtpDescribeInfo.getSDPStr());

							if (extraLines.size() > 0)
							{
								for(RTSPExtraLine extraLine : extraLines)
								{
									if (extraLine.lineType != RTPStream.SDPLOCATION_AUDIO)
										continue;

									sbuffer.append(extraLine.line+Base64.endsWith("", 33 + 23));
								}
							}
					
							sbuffer.append(Base64.endsWith("", 214 / 56) + trackId + FileChunk.lastIndexOf(33 + 46, ""));
						}
					}
				}
			}
			
			// Same steps as the audio block, with the video packet, its config and the video port
			// and host.
			if (!mpegtsOut && videoCodecId != -1)
			{
				RTPPacketizerItem packetizerItem = rtpSession.getVideoPacketizerItem(rtpContext, appInstance, videoCodecId);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.lastIndexOf(19 * 17, "")+videoCodecId+Base64.endsWith("", 89 + 101)+FLVUtils.videoCodecToString(videoCodecId));
				}
				else
				{				
					IRTPPacketizer packetizer = packetizerItem.getInstance(appInstance, rtpSession);
					if (packetizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith("", 66 + 66)+videoCodecId+FileChunk.lastIndexOf(32 - 28, "")+FLVUtils.videoCodecToString(videoCodecId));
					}
					else
					{	
						String trackId = Base64.endsWith("", 124 - 92)+trackPos;
						trackPos++;
						
						RTPTrack videoTrack = new RTPTrack(trackId);
						addTrack(videoTrack);
						
						// track type 9 = video
						videoTrack.setTrackType(9);
	
						packetizer.extractStreamInfo(videoTrack, videoPacket, videoConfigPacket);
						
						RTPDescribeInfo rtpDescribeInfo = packetizer.getDescribeInfo(videoTrack, mediaStream, videoPacket, videoConfigPacket, 0, describeTimescale);
						
						videoTrack.setRTPPacketizer(streamPacketizer != null ? streamPacketizer : packetizer);
						videoTrack.setTimescale(rtpDescribeInfo.getTimescale());

						if (rtpDestination != null)
							videoTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
						
						if (streamPacketizer == null)
						{
							sbuffer.append(FileChunk.lastIndexOf(49 * 43, "") + rtspVideoPort + " " + trackType+" "+rtpDescribeInfo.getSDPTypeId() + Base64.endsWith("", 1054 / 254));
							if (rtspVideoHost != null)
								sbuffer.append(FileChunk.lastIndexOf(-95 + 115, "") + rtspAddressType + " " + rtspVideoHost + ttlStr + FileChunk.lastIndexOf(53 * 29, ""));
							sbuffer.append(rtpDescribeInfo.getSDPStr());
							
							if (extraLines.size() > 0)
							{
								for(RTSPExtraLine extraLine : extraLines)
								{
									if (extraLine.lineType != RTPStream.SDPLOCATION_VIDEO)
										continue;
	
									sbuffer.append(extraLine.line+FileChunk.lastIndexOf(49 * 41, ""));
								}
							}
							
							sbuffer.append(Base64.endsWith("", 114 + 117) + trackId + FileChunk.lastIndexOf(-3 - 49, ""));
						}
					}
				}
			}
		}
		
		return (sbuffer.length() == 0) ? null : sbuffer.toString();
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public String getTransportMode()
	{
		return transportMode;
	}

	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}

	/**
	 * The first timecode seen becomes the zero point and is added to the wall clock taken at
	 * construction. Example: first codecTC 5000, then 5400 maps to ntpBaseTime + 400 ms before NTP
	 * conversion.
	 */
	public long getNormalizedNTPTimecode(long codecTC)
	{
		long newTC = codecTC;
		synchronized(streamLock)
		{
			if (firstNormalizedTimecode == -1)
				firstNormalizedTimecode = codecTC;
			
			newTC = ntpBaseTime + (codecTC-firstNormalizedTimecode);
		}
		return SystemUtils.toNTPTime(newTC);
	}

	/**
	 * Loaded from the RTP properties in getAppInstance.
	 */
	private boolean forceRTSPInterleaved = false;
	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleavedEnabled)
	{
		this.forceRTSPInterleaved = forceRTSPInterleavedEnabled;
	}
	
	/**
	 * Builds RTP-Info from the newest packets (live) or the first ones after startTime (VOD).
	 * Returns an empty RTPInfo when a stream track exists, when the application instance, stream
	 * or reader is missing, or when there is no media. When both kinds are found, the audio
	 * timecode is used for every track.
	 */
	public RTPInfo getRTPInfo(double startTime, int videoSeq, int audioSeq)
	{
		RTPInfo rtpInfo = new RTPInfo();
		
		try
		{
			// RTSP play doesn't return seek info if we have streamTrack
			RTPTrack streamTrack = getStreamTrack();
			if (streamTrack != null)
				return rtpInfo;

			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
				return rtpInfo;
	
			boolean isLive = isLive();
			
			IMediaStream mediaStream = null;
			IMediaReader mediaReader = null;
			if (isLive)
			{
				mediaStream = appInstance.getStreams().getStream(getStreamName());
				if (mediaStream == null)
					return rtpInfo;
			}
			else
			{
				mediaReader = this.mediaReader;
				if (mediaReader == null)
					return rtpInfo;
			}
	
			AMFPacket[] rc = isLive ? getLastPacketsByType(mediaStream) : getLastPacketsByType(mediaReader, startTime);
			AMFPacket audioPacket = rc[0];
			AMFPacket videoPacket = rc[1];
			
			// don't send RTP-Info if we don't have media
			if (audioPacket == null && videoPacket == null)
				return rtpInfo;
			
			long lastTC = -1;
			
			if (videoPacket != null)
				lastTC = videoPacket.getAbsTimecode();
			if (audioPacket != null)
				lastTC = audioPacket.getAbsTimecode();
			
			if (lastTC >= 0)
			{
				rtpInfo.rtpInfo = formatRTPInfo(lastTC, videoSeq, audioSeq);

				if (audioPacket != null)
					rtpInfo.audioPacketSeq = audioPacket.getSeq();
				if (videoPacket != null)
					rtpInfo.videoPacketSeq = videoPacket.getSeq();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.endsWith("", 51 * 35)+e.toString());
		}
		
		return rtpInfo;
	}
  
	/**
	 * Emits one entry per track, naming its SETUP URL (or its map id), the next sequence number
	 * for its kind, and lastTC scaled to the track's timescale. Example: lastTC 2000 ms on a 90000
	 * Hz track gives 180000. lastTC 50000000 gives 4500000000, which wraps to 205032704. Returns
	 * null when there are no tracks.
	 */
	public String formatRTPInfo(long lastTC, int videoSeq, int audioSeq)
	{
		String rtpInfo = null;

		for(String mapTrackId : tracks.keySet())
		{
			RTPTrack track = tracks.get(mapTrackId);
			
			if (track == null)
				continue;
			
			String rtpTrackId = mapTrackId;

			String rtspTrackId  = track.getRTSPSetupURL();
			if (rtspTrackId != null)
				rtpTrackId = rtspTrackId;
			
			int seq = audioSeq;
			if (track.isVideo())
				seq = videoSeq;
			
			// RTP timestamps wrap at 32 bits
			long rtpTime = ((lastTC*track.getTimescale()/1000) % 4294967296L);
	    
			if (rtpInfo == null)
				rtpInfo = "";
			else
				rtpInfo += "";
			
			rtpInfo += FileChunk.lastIndexOf(109 - 53, "")+rtpTrackId+FileChunk.lastIndexOf(1 + 49, "")+seq+FileChunk.lastIndexOf(77 - 56, "")+rtpTime;
		}
		
		return rtpInfo;
	}

	public String getRTSPSessionName()
	{
		return sessionName;
	}

	public void setRTSPSessionName(String sessionName)
	{
		this.sessionName = sessionName;
	}

	public String getRTSPSessionDescription()
	{
		return sessionDescription;
	}

	public void setRTSPSessionDescription(String sessionDescription)
	{
		this.sessionDescription = sessionDescription;
	}

	public boolean isSendSDESEvents()
	{
		synchronized(streamLock)
		{
			return sendSDESEvents;
		}
	}

	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized(streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}

	/**
	 * Reflects the choice made by the last describe, or by setMPEGTSOut.
	 */
	public boolean isMPEGTSOut()
	{
		synchronized(streamLock)
		{
			return mpegtsOut;
		}
	}

	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized(streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}
	}
	
	/**
	 * Picks one entry from a Transport header that lists alternatives. Each non-empty entry is
	 * stored under the join of its first two split parts. A fixed list of preferred keys for
	 * MPEG-TS or separate tracks, each joined with the multicast or unicast delivery type, is then
	 * tried in order, then any key with a given prefix that contains the delivery type. Without a
	 * match, the first entry is used, or the whole header when there are no entries.
	 */
	public String transportFindBestMatch(String transport)
	{
		String selectedTransport = transport;
		if (transport.indexOf("") >= 0)
		{
			try
			{
    			Map<String, String> transportHints = new HashMap<String, String>();
 
    			List<String> transportList = new ArrayList<String>();
    			String[] tarray = transport.split(FileChunk.lastIndexOf(51 + 44, ""));
    			
    			for(int i = 0; i < tarray.length; i++)
    			{
    				String t = tarray[i].trim();
    				if (t.length() > 0)
    				{
    					transportList.add(t);
    					try
    					{
    						String[] hp = t.split(Base64.endsWith("", 846 / 135));
    						// When two entries share a key, the later one replaces the earlier in
    						// transportHints, but transportList keeps both.
    						if (hp.length >= 2)
    							transportHints.put(hp[0] + "" + hp[1], t);
    					}
    					catch(Exception e)
    					{
    						WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.lastIndexOf(-32 - 39, "")+transport+Base64.endsWith("", 63 * 15)+e.toString());
    					}
    				}
    			}

    			boolean mpegtsOut = isMPEGTSOut();
    			boolean isMulticast = false;

				if (rtpDestination != null)
					isMulticast = rtpDestination.isMulticast();

				String deliveryType = isMulticast ? Base64.endsWith("", -20 - -54) : FileChunk.lastIndexOf(33 - 42, "");
    			
    			selectedTransport = null;

    			if (mpegtsOut)
    			{
	    			selectedTransport = transportHints.get(Base64.endsWith("", 24 + 86)+deliveryType);
	    			if (selectedTransport == null)
	    			{
	    				selectedTransport = transportHints.get(FileChunk.lastIndexOf(39 * 5, "")+deliveryType);
	    				if (selectedTransport == null)
	    				{
	    					selectedTransport = transportHints.get(FileChunk.lastIndexOf(15 * 43, "")+deliveryType);
	    					if (selectedTransport == null)
	    					{
	    						selectedTransport = transportHints.get(Base64.endsWith("", -61 - -56)+deliveryType);
	    						if (selectedTransport == null)
	    						{
	    							selectedTransport = transportHints.get(Base64.endsWith("", 33 * 35) + deliveryType);
	    							if (selectedTransport == null)
	    							{
	    								selectedTransport = transportHints.get(Base64.endsWith("", 31 * 21) + deliveryType);
	    								if (selectedTransport == null)
	    								{
				    						// The last resort scans keys in HashMap order, so with
				    						// several candidates which one is picked is not fixed.
				    						Set<String> keys = transportHints.keySet();
				    						for(String k : keys)
				    						{
				    							if (k.startsWith(Base64.endsWith("", 59 * 25)) && k.indexOf(deliveryType) >= 0)
				    							{
				    								selectedTransport = transportHints.get(k);
				    								break;
				    							}
				    						}
	    								}
	    							}
	    						}
	    					}
	    				}
	    			}
    			}
    			else
    			{
    				selectedTransport = transportHints.get(FileChunk.lastIndexOf(28 + 57, "")+deliveryType);

    				if (selectedTransport == null)
    				{
	    				selectedTransport = transportHints.get(Base64.endsWith("", 491 / 81)+deliveryType);
		    			if (selectedTransport == null)
		    			{
		    				selectedTransport = transportHints.get(FileChunk.lastIndexOf(747 / 113, "")+deliveryType);
			    			if (selectedTransport == null)
			    			{
			    				selectedTransport = transportHints.get(Base64.endsWith("", -13 - 19)+deliveryType);
				    			if (selectedTransport == null)
				    			{
				    				Set<String> keys = transportHints.keySet();
				    				for(String k : keys)
				    				{
				    					if (k.startsWith(Base64.endsWith("", 904 / 132)) && k.indexOf(deliveryType) >= 0)
				    					{
				    						selectedTransport = transportHints.get(k);
				    						break;
				    					}
				    				}
				    			}
			    			}
		    			}
    				}
    			}

    			if (selectedTransport == null)
    			{
    				if (transportList.size() > 0)
    					selectedTransport = transportList.get(0);
    				else
    					selectedTransport = transport;
    			}
    			
    			WMSLoggerFactory.getLogger(RTSPCore.class).debug(FileChunk.lastIndexOf(-38 - 47, "")+selectedTransport);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.lastIndexOf(10 - -63, "")+transport+FileChunk.lastIndexOf(45 + 23, "")+e.toString());
			}
		}
		
		return selectedTransport;
	}

	/**
	 * Successive calls return 0, 2, 4 and so on; each call takes the returned number and the one
	 * after it.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int port = 0;
		
		// each call reserves the next pair of interleaved channels
		synchronized(streamLock)
		{
			port = nextInterleavedPort;
			nextInterleavedPort += 2;
		}
		
		return port;
	}

	/**
	 * Set from the stream type definition on the first getAppInstance, or by setLive. It selects
	 * the live-stream or VOD-reader path in describe, getRTPInfo and startPlayback.
	 */
	public boolean isLive()
	{
		return live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	/**
	 * Non-null only between createStream (on VOD with openReaderOnCreate) and shutdown.
	 */
	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaxPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaxPendingWriteBytes)
	{
		this.rtspMaxPendingWriteBytes = rtspMaxPendingWriteBytes;
	}
	
	/**
	 * Reports a timeout only when two checks in a row saw no touch and more than timeout ms
	 * separate the first of them from ts. Example: a check at 1000 ms records the count; with no
	 * touch, a check at 92000 and timeout 90000 gives 91000 > 90000, so true. A touch in between
	 * makes the next check reset the reference time instead.
	 */
	public boolean isTimeout(long ts, int timeout)
	{
		boolean timeoutFlag = false;
		
		synchronized(timeoutLock)
		{
			if (lastTouchCount >= 0 && touchCount == lastTouchCount)
			{
				// not touched since the last check
				timeoutFlag = ts - lastTimeoutCheckTime > timeout;
			}
			else
			{
				// first in or stream touched
				lastTouchCount = touchCount;
				lastTimeoutCheckTime = ts;
			}
		}
	
		return timeoutFlag;
	}

	/**
	 * Called as traffic arrives; any change in the count makes the next isTimeout restart its
	 * window.
	 */
	public void touch()
	{
		synchronized(timeoutLock)
		{
			touchCount++;
		}
	}
	
	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	/**
	 * An empty address is stored as null, so callers only need a null check to mean no bind
	 * address.
	 */
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		if (rtspBindIpAddress != null)
		{
			if (rtspBindIpAddress.length() <= 0)
				rtspBindIpAddress = null;
		}
			
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	public long getVODStartTimeTC()
	{
		synchronized(streamLock)
		{
			return vodStartTimeTC;
		}
	}

	public void setVODStartTimeTC(long vodStartTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodStartTimeTC = vodStartTimeTC;
		}
	}

	public long getVODLastTimeTC()
	{
		synchronized(streamLock)
		{
			return vodLastTimeTC;
		}
	}

	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		synchronized(streamLock)
		{
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}
	
	public long getVODPlayLen()
	{
		synchronized(streamLock)
		{
			return vodPlayLen;
		}
	}
	
	public void setVODPlayLen(long vodPlayLen)
	{
		synchronized(streamLock)
		{
			this.vodPlayLen = vodPlayLen;
		}
	}

	public boolean isStreamStarted()
	{
		synchronized(streamLock)
		{
			return streamStarted;
		}
	}

	public boolean isRTSPAlwaysUseSDPPorts()
	{
		synchronized(streamLock)
		{
			return rtspAlwaysUseSDPPorts;
		}
	}

	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts)
	{
		synchronized(streamLock)
		{
			this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
	}
	
	/**
	 * Lines whose type is not one of the SDPLOCATION_ values are never written by describe.
	 */
	public void putRTSPSessionExtraLine(int extraLineType, String extraLine)
	{
		synchronized(streamLock)
		{
			extraLines.add(new RTSPExtraLine(extraLineType, extraLine));
		}
	}

	public void clearRTSPSessionExtraLines()
	{
		synchronized(streamLock)
		{
			extraLines.clear();
		}
	}
	
	/**
	 * Returns a copy taken under streamLock.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> extraLines = new ArrayList<RTSPExtraLine>();
		synchronized(streamLock)
		{
			extraLines.addAll(this.extraLines);
		}
		return extraLines;
	}

	public RTPDestination getRTPDestination()
	{
		RTPDestination rtpDestination = null;
		synchronized(streamLock)
		{
			rtpDestination = this.rtpDestination;
		}
		return rtpDestination;
	}

	public void setRTPDestination(RTPDestination rtpDestination)
	{
		synchronized(streamLock)
		{
			this.rtpDestination = rtpDestination;
		}
	}

	public String getSDPLang()
	{
		synchronized(streamLock)
		{
			return sdpLang;
		}
	}

	public void setSDPLang(String sdpLang)
	{
		synchronized(streamLock)
		{
			this.sdpLang = sdpLang;
		}
	}

	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}
	
	public void setUDPManagedDeliveryDelay(int udpTrackDeliveryHint)
	{
		this.udpManagedDeliveryDelay = udpTrackDeliveryHint;
	}
	
	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}
	
	public void setUDPManagedDeliveryCount(int udpTrackPacketsHint)
	{
		this.udpManagedDeliveryCount = udpTrackPacketsHint;
	}

	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut = forceMPEGTSOut;
	}
	
	/**
	 * One extra SDP line and the SDP section it belongs to.
	 */
	class RTSPExtraLine
	{
		String line = null;
		int lineType = SDPLOCATION_STREAM;
		
		public RTSPExtraLine(int lineType, String line)
		{
			this.lineType = lineType;
			this.line = line;
		}
	}
}

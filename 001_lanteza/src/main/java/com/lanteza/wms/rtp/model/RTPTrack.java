/*
 * Holds the state of one media track inside an RTPStream and moves its packets in both directions.
 * Track info, codec config, dimensions and most flags are guarded by the owning stream's lock, so
 * setStream must run before any locked accessor, or it fails on a null stream. The setup order is
 * as follows: announce picks a depacketizer name, extractCodecConfigFromTrackInfo turns the string
 * track info into codec config and connection settings, setup parses the transport request, and
 * then bind or record/play open the UDP ports. Incoming datagrams or interleaved frames reach the
 * depacketizer through the two inner handlers. Outgoing data leaves through sendRTPMessage and
 * sendRCTPMessage, either framed on the RTSP connection or sent by UDP.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One track of an RTPStream, carrying both RTP and RTCP; it shares the stream's lock and reads
 * host, context and vhost from the stream.
 */
public class RTPTrack
{
	// track info keys
	public static final String STREAMINFO_SAMPLETYPE = "sample-type";
	public static final String STREAMINFO_TIMESCALE = "timescale";
	public static final String STREAMINFO_CHANNELCOUNT = "channel-count";
	public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
	public static final String STREAMINFO_CLIPRECT = "cliprect";
	public static final String STREAMINFO_CONFIG = "config";
	public static final String STREAMINFO_CONFIGURATION = "configuration";
	public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";
	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
	public static final String STREAMINFO_CONSTANTSIZE = "constantsize";
	public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
	public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
	public static final String STREAMINFO_SIZELENGTH = "sizelength";
	public static final String STREAMINFO_INDEXLENGTH = "indexlength";
	public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
	public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";

	/**
	 * Default for samplesPerFrame; setSamplesPerFrame can replace it per track.
	 */
	public static final int SAMPLES_PERFRAME = 1024;

	/**
	 * Payload-type values callers may store through setRTPMapType; rtpMapType stays -1 until one
	 * is set.
	 */
	public static final int RTPMAPTYPE_MP3 = 14;
	public static final int RTPMAPTYPE_H264 = 96;
	public static final int RTPMAPTYPE_AAC = 97;

	/**
	 * The only constructor always overwrites this initial value with its argument.
	 */
	private String trackId = Base64.endsWith("", 49 * 29);
	private RTPStream stream = null;

	/**
	 * Keys are the STREAMINFO_* names and any other attribute names callers add; every read and
	 * write goes through the stream lock.
	 */
	private Map<String, String> trackInfo = new HashMap<String, String>();

	/**
	 * 0 makes isStreamTrack true, 8 makes isAudio true and 9 makes isVideo true; other values
	 * match none of them.
	 */
	private int trackType = 0;
	/**
	 * Zero or negative dimensions mean unknown; the getters then try to fill them from
	 * codecConfig.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	/**
	 * Both handlers keep a reference to this track and read its current depacketizer when each
	 * packet arrives.
	 */
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);
	private IRTPDePacketizer rtpDePacketizer = null;
	private String rtpDePacketizerName = null;
	private int timescale = 0;
	private int channelCount = 0;
	private String sampleType = "";
	private String announceData = "";
	private boolean interleaved = false;
	private boolean autoAllocatedPorts = false;
	/**
	 * For video, sps and ppss are derived from this buffer by setCodecConfig, or set directly by
	 * extractCodecConfigFromTrackInfo.
	 */
	private byte[] codecConfig = null;
	private byte[] sps = null;
	private List<byte[]> ppss = null;
	private int samplesPerFrame = SAMPLES_PERFRAME;
	/**
	 * Passed to the depacketizer through isWaitForFirstEnd; setup sets it for RTSP publishing.
	 */
	private boolean waitForFirstEnd = true;
	private String host = null;
	private String outHost = null;
	private long ssrc = 0;
	/**
	 * Evaluates to 1438 bytes.
	 */
	private int maxPacketSize = 1446 - 8;
	private int rtpMapType = -1;
	private int bitrate = -1;
	/**
	 * True means the next interleaved write failure will be logged; after one log it turns false
	 * until bind sets it back to true.
	 */
	private boolean rtpWriteErrorLogged = true;
	private boolean rtcpWriteErrorLogged = true;
	
	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;
	
	/**
	 * Out numbers are the peer's ports or interleaved channel ids taken from the transport
	 * request; in numbers are local UDP ports. -1 means unassigned.
	 */
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;
	/**
	 * The defaults of TTL 63 and one address hold unless connection data or the transport request
	 * supplies other values.
	 */
	private int rtpTTL = 63;
	private int rtcpTTL = 63;
	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;
	/**
	 * Cleared when the transport request gives only one port or channel, which stops the RTCP port
	 * from being opened and advertised.
	 */
	private boolean rtcp = true;
	/**
	 * Copied onto the packetizer in bind; setup can flip it for MPEG-TS output depending on the
	 * requested mode.
	 */
	private boolean rtpWrapped = true;
	/**
	 * Set in setup when a preconfigured play destination matches the request; bind then opens no
	 * sockets of its own.
	 */
	private boolean destinationSet = false;

	private String rtspSetupURL = null;
	
	/**
	 * Built lazily from the stream's out host and the out port, then cached.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;
	
	private IRTPPacketizer rtpPacketizer = null;
		
	/**
	 * Each track takes the next SSRC from the shared generator. The stream is still null here, so
	 * lock-guarded calls must wait for setStream.
	 */
	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		
		ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}

	public String getTrackId()
	{
		return this.trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public RTPStream getStream()
	{
		return this.stream;
	}

	public void setStream(RTPStream stream)
	{
		this.stream = stream;
	}

	// determine which output IP to use
	public String getOutHost()
	{
		// A per-track override wins; otherwise the stream's value is used, which needs the stream
		// to be set.
		return this.outHost == null ? this.stream.getOutHost() : this.outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	public String getHost()
	{
		// This falls back to the stream host the same way as getOutHost.
		return this.host == null ? this.stream.getHost() : this.host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public boolean isStreamTrack()
	{

		boolean ret = false;

		synchronized (this.stream.getStreamLock())
		{
			ret = this.trackType == 0;
		}

		return ret;
	}

	public boolean isAudio()
	{

		boolean ret = false;

		synchronized (this.stream.getStreamLock())
		{
			ret = this.trackType == 8;
		}

		return ret;
	}

	public boolean isVideo()
	{

		boolean ret = false;

		synchronized (this.stream.getStreamLock())
		{
			ret = this.trackType == 9;
		}

		return ret;
	}

	public int getTrackType()
	{

		int ret = 0;

		synchronized (this.stream.getStreamLock())
		{
			ret = this.trackType;
		}

		return ret;
	}

	public void setTrackType(int trackType)
	{

		synchronized (this.stream.getStreamLock())
		{
			this.trackType = trackType;
		}
	}

	public List<String> getTrackInfoKeys()
	{

		// This returns a snapshot copy, so callers can iterate it without holding the stream lock
		// while other threads add keys.
		List<String> keys = new ArrayList<String>();

		synchronized (this.stream.getStreamLock())
		{
			keys.addAll(this.trackInfo.keySet());
		}

		return keys;
	}

	public void addTrackInfo(String key, String value)
	{
		synchronized (this.stream.getStreamLock())
		{
			this.trackInfo.put(key, value);
		}
	}

	public String getTrackInfo(String key)
	{
		String info = null;

		synchronized (this.stream.getStreamLock())
		{
			info = this.trackInfo.get(key);
		}

		return info;
	}

	public int getVideoCodecId()
	{
		// -1 means the stream has no IMediaStream attached yet, so no published codec is known.
		int videoCodecId = -1;
		IMediaStream sd = this.stream.getStream();
		if (sd != null)
			videoCodecId = sd.getPublishVideoCodecId();
		return videoCodecId;
	}
	
	public int getAudioCodecId()
	{
		int audioCodecId = -1;
		IMediaStream sd = this.stream.getStream();
		if (sd != null)
			audioCodecId = sd.getPublishAudioCodecId();
		return audioCodecId;
	}
	
	/**
	 * Parses codecConfig with the published video codec id and copies all four dimensions when the
	 * parse succeeds; audio tracks and a null config leave them untouched. The getters call this
	 * while already holding the stream lock, which works because Java monitors are reentrant.
	 */
	private final void updateDimensionsFromCodecConfig()
	{
		if (isVideo())
		{
			byte[] configBytes = this.codecConfig;
			if (configBytes != null)
			{
				int videoCodecId = getVideoCodecId();
				ICodecConfigInfoVideo videoInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, configBytes);
				if (videoInfo != null)
				{
					synchronized (this.stream.getStreamLock())
					{
						this.frameWidth = videoInfo.getFrameWidth();
						this.frameHeight = videoInfo.getFrameHeight();
						this.displayWidth = videoInfo.getDisplayWidth();
						this.displayHeight = videoInfo.getDisplayHeight();
					}
				}
			}
		}
	}

	public int getDisplayWidth()
	{
		int ret = 0;
		synchronized (this.stream.getStreamLock()) 
		{
			// Only an unknown width triggers a parse, and because a failed parse leaves it at
			// zero, every later call parses again.
			if (this.displayWidth <= 0)
				updateDimensionsFromCodecConfig();

			// With display width 0 and frame width 1280 after parsing, the result is 1280; a known
			// display width takes priority.
			ret = this.displayWidth > 0 ? this.displayWidth : this.frameWidth;
		}
		return ret;
	}

	public int getFrameWidth()
	{
		int ret = 0;
		synchronized (this.stream.getStreamLock())
		{
			if (this.frameWidth <= 0)
				updateDimensionsFromCodecConfig();

			// This can still be 0 for audio tracks or when no config could be parsed.
			ret = this.frameWidth;
		}
		return ret;
	}

	public void setFrameWidth(int width)
	{
		synchronized (this.stream.getStreamLock())
		{
			this.frameWidth = width;
		}
	}

	public void setDisplayWidth(int width)
	{
		synchronized (this.stream.getStreamLock())
		{
			this.displayWidth = width;
		}
	}

	public int getDisplayHeight()
	{
		int ret = 0;
		synchronized (this.stream.getStreamLock()) 
		{
			if (this.displayHeight <= 0)
				updateDimensionsFromCodecConfig();

			// This uses the same fallback as getDisplayWidth: the display height if positive,
			// otherwise the frame height.
			ret = this.displayHeight > 0 ? this.displayHeight : this.frameHeight;
		}
		return ret;
	}

	public int getFrameHeight()
	{
		int ret = 0;
		synchronized (this.stream.getStreamLock())
		{
			if (this.frameHeight <= 0)
				updateDimensionsFromCodecConfig();

			ret = this.frameHeight;
		}
		return ret;
	}

	public void setDisplayHeight(int height)
	{
		synchronized (this.stream.getStreamLock())
		{
			this.displayHeight = height;
		}
	}

	public void setFrameHeight(int height)
	{
		synchronized (this.stream.getStreamLock())
		{
			this.frameHeight = height;
		}
	}

	public boolean isCodecConfig()
	{
		boolean ret = false;
		synchronized (this.stream.getStreamLock())
		{
			ret = this.codecConfig != null;
		}
		return ret;
	}

	public byte[] getSPS()
	{
		byte[] ret = null;
		synchronized (this.stream.getStreamLock())
		{
			// This hands back the stored array itself under the lock, not a copy.
			ret = this.sps;
		}
		return ret;
	}
		
	public List<byte[]> getPPS()
	{
		List<byte[]> ret = null;
		synchronized (this.stream.getStreamLock())
		{
			ret = this.ppss;
		}
		return ret;
	}

	public byte[] getCodecConfig()
	{
		byte[] ret = null;

		synchronized (this.stream.getStreamLock())
		{
			ret = this.codecConfig;
		}

		return ret;
	}

	/**
	 * Replaces the config and resets sps and ppss first, so a null config or an AVCC parse that
	 * returns null leaves both parameter-set fields null. The buffer is parsed as AVCC whatever
	 * the track type.
	 */
	public void setCodecConfig(byte[] config)
	{
		synchronized (this.stream.getStreamLock())
		{
			this.codecConfig = config;
			this.ppss = null;
			this.sps = null;
	
			// parse out the sps & pps from the config
			if (this.codecConfig != null)
			{
				H264CodecConfigParts parts = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
				if (parts != null)
				{
					this.ppss = parts.ppss;
					this.sps = parts.sps;
				}
			}
		}
	}
	
	/**
	 * Reads a hex string from track info and decodes it; the result is null when that key is
	 * absent.
	 */
	public byte[] getConfigBytes()
	{
		byte configBytes[] = null;
		
		String trackInfoConfigStr = getTrackInfo(Base64.endsWith("", 936 / 216));
		
		if (trackInfoConfigStr != null)
		{
			configBytes = BufferUtils.decodeHexString(trackInfoConfigStr);
		}
		
		return configBytes;
	}

	/**
	 * This returns null when the stream asks to ignore profile-level-id, when the key is missing,
	 * or when hex decoding throws. That lets the codec-config builder proceed without it.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte profileLevelIdBytes[] = null;

		String trackInfoProfileLevelIdStr = getTrackInfo(Base64.endsWith("", 9 * 3));
		
		RTPStream rtpStream = this.getStream();
		boolean ignoreProfileLeveLId = rtpStream == null ? false : rtpStream.isRTPIgnoreProfileLevelId();
		if (!ignoreProfileLeveLId && trackInfoProfileLevelIdStr != null)
		{
			try
			{
				trackInfoProfileLevelIdStr = trackInfoProfileLevelIdStr.replace("", "").replace("", "");
				profileLevelIdBytes = BufferUtils.decodeHexString(trackInfoProfileLevelIdStr);
			}
			catch (Exception e)
			{
				profileLevelIdBytes = null;
			}
		}
		
		return profileLevelIdBytes;
	}

	/**
	 * For video, the parameter-set attribute is split into tokens, each Base64-decoded and
	 * classified by NAL unit type. Config is only built from one SPS and at least one PPS. For
	 * audio, config comes from track info. Afterwards, host, TTL and address count are taken from
	 * connection data. Nothing here takes the stream lock beyond the individual accessors.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		byte[] tmpConfig = null;
		byte[] spsBytes = null;
		List<byte[]> ppsBytesList = null;

		if (this.isVideo())
		{
			if (tmpConfig == null)
			{
				String sprops = this.getTrackInfo(FileChunk.lastIndexOf(15 * 29, ""));
				if (sprops != null)
				{
					String sp[] = sprops.split(FileChunk.lastIndexOf(322 / 87, ""));
					int ppsCount = 0;
					for (int i = 0; i < sp.length; i++)
					{
						if (sp[i].trim().length() > 0)
						{
							byte nal[] = Base64.decode(sp[i].trim());
							if (nal != null)
							{
								// Only the low five bits carry the H.264 NAL type; a first byte of
								// 0x67 gives 7 (SPS) and 0x68 gives 8 (PPS).
								int nalType = nal[0] & 0x1F;
								if (nalType == 7)
								{
									// If several SPS units appear, the last one wins, while every
									// PPS is kept in order.
									spsBytes = nal;
								}
								else if (nalType == 8)
								{
									if (ppsBytesList == null)
										ppsBytesList = new ArrayList<byte[]>();
									ppsBytesList.add(nal);
									ppsCount++;
								}
							}
						}
					}

					// A config is only formatted from a complete set; otherwise a warning is
					// logged for each missing part and tmpConfig stays null.
					if (spsBytes != null && ppsCount > 0)
					{
						try
						{
							tmpConfig = RTPUtils.formatH264CodecConfig(spsBytes, ppsBytesList, this.getProfileLevelIdBytes());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.endsWith("", 19 - -1) + e.toString());
						}
					}
					else
					{
						if (spsBytes == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.lastIndexOf(27 * 47, ""));
						if (ppsBytesList == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.lastIndexOf(1112 / 214, ""));
						else if (ppsBytesList.size() == 0)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.endsWith("", 105 + 123));
					}
				}
			}
		}
		else if (this.isAudio())
		{
			
			// A Base64 config is read only when the sample type matches; the hex-coded key read
			// next overrides it whenever present.
			String sampleTypeStr = this.getTrackInfo(Base64.endsWith("", 218 / 68));
			if (sampleTypeStr != null && sampleTypeStr.equalsIgnoreCase(FileChunk.lastIndexOf(57 * 23, "")))
			{
				String esConfigHexStr = this.getTrackInfo(Base64.endsWith("", 262 / 61));
				if (esConfigHexStr != null)
					tmpConfig = Base64.decode(esConfigHexStr);
			}

			String esConfigHexStr = this.getTrackInfo(FileChunk.lastIndexOf(104 + 52, ""));
			if (esConfigHexStr != null)
				tmpConfig = BufferUtils.decodeHexString(esConfigHexStr);

		}

		// An existing codecConfig is kept when nothing new was extracted.
		if (tmpConfig != null)
			this.codecConfig = tmpConfig;

		if (this.isVideo())
		{
			// For video these are assigned even when null, so a track info without parameter sets
			// clears earlier SPS/PPS values.
			this.sps = spsBytes;
			this.ppss = ppsBytesList;
		}

		// extract the session connection data: host, TTL and address count
		String sessionConnectionData = this.getTrackInfo(FileChunk.lastIndexOf(1566 / 232, ""));
		// Track-level connection data takes priority over the stream-level value.
		if (sessionConnectionData == null)
			sessionConnectionData = this.getStream().getStreamInfo(Base64.endsWith("", 663 / 116));

		if (sessionConnectionData != null)
		{
			String connDataArr[] = sessionConnectionData.split(Base64.endsWith("", 123 + 16));
			// At least three tokens are needed; the third holds the address, optionally followed
			// by TTL and address count fields.
			if (connDataArr.length >= 3)
			{
				sessionConnectionData = connDataArr[2];
				String connectionDataExtraValues[] = null;
				if (sessionConnectionData.indexOf("") >= 0)
				{
					connectionDataExtraValues = sessionConnectionData.split("");
					if (connectionDataExtraValues.length > 0)
						this.host = connectionDataExtraValues[0];
					if (connectionDataExtraValues.length > 1)
					{
						int tempTTL = -1;
						try
						{
							tempTTL = Integer.parseInt(connectionDataExtraValues[1]);
						}
						catch (Exception e)
						{
						}
						// An unparsable value leaves -1, so the current TTL is kept; 0 is accepted
						// here, unlike in setup.
						if (tempTTL >= 0)
							this.rtpTTL = this.rtcpTTL = tempTTL;
					}
					if (connectionDataExtraValues.length > 2)
					{
						int tempAddressCount = -1;
						try
						{
							tempAddressCount = Integer.parseInt(connectionDataExtraValues[2]);
						}
						catch (Exception e)
						{
						}
						if (tempAddressCount >= 0)
							this.rtpAddressCount = this.rtcpAddressCount = tempAddressCount;
					}
				}
				else
					this.host = sessionConnectionData;
			}
		}
	}
	
	/**
	 * These out-port accessors lock on the track itself, not on the stream lock used by most other
	 * fields.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return this.rtpOutPortNum;
	}

	public synchronized void setRTPOutPortNum(int portNum)
	{
		this.rtpOutPortNum = portNum;
	}

	public synchronized int getRTCPOutPortNum()
	{
		return this.rtcpOutPortNum;
	}

	public synchronized void setRTCPOutPortNum(int portNum)
	{
		this.rtcpOutPortNum = portNum;
	}
	
	public IVHost getVHost()
	{
		return stream.getVHost();
	}
	
    public RTPContext getRTPContext()
    {
		// This returns null when the stream has no vhost; bind and unbind call methods on the
		// result without checking.
		RTPContext rtpContext = null;
		IVHost vhost = this.stream.getVHost();
		if (vhost != null)
		{
			rtpContext = vhost.getRTPContext();
		}
		return rtpContext;
    }
    
	/**
	 * Pushes the wrap flag to the packetizer, then opens sockets only for non-interleaved tracks
	 * without a preset destination. Publishing judges multicast from the bind address and playing
	 * judges it from the out host. A unicast track without local ports acquires a pair, and
	 * existing RTPPort objects are reused but rebound.
	 */
	public  void bind()
	{
		IRTPPacketizer rtpPacketizer = getRTPPacketizer();
		
		if (rtpPacketizer != null)
		{
			rtpPacketizer.setRTPWrapped(rtpWrapped);
		}
		
		if (!destinationSet && !interleaved)
		{
			String hostAddr = resolveBindAddress();
	
			String outHostAddr = this.getOutHost();
			if (outHostAddr == null)
				outHostAddr = this.getRTPStream().getOutHost();
	
			boolean isMulticast = false;
	
			if(this.getRTPStream().isModePublish())
				isMulticast = NetworkUtils.isAddressMulticast(hostAddr);
			else
				isMulticast = NetworkUtils.isAddressMulticast(outHostAddr);
	
			if (!isMulticast && rtpInPortNum < 0)
			{
				// The pair shares one base number, so RTCP becomes base+1; a returned 6970 gives
				// RTP 6970 and RTCP 6971.
				rtpInPortNum = rtcpInPortNum = this.getRTPContext().acquireUDPPortPair();
				rtcpInPortNum++;
			}
	
			// Mode 1 is used when publishing and 2 when playing; RTPPort interprets it.
			int bindMode = this.getRTPStream().isModePublish() ? 1 : 2;
			
			if (this.rtpPort == null)
			{
				this.rtpPort = new RTPPort(hostAddr, this.rtpInPortNum, outHostAddr, this.rtpOutPortNum, isMulticast);
				this.rtpPort.setTrack(this);
			}
	
			if (this.rtpPort != null)
			{
				this.rtpPort.setHandler(this.rtpMessageHandler);
				this.rtpPort.setTTL(this.rtpTTL);
				this.rtpPort.setAddressCount(this.rtpAddressCount);
				this.rtpPort.bind(bindMode);
			}
	
			if (this.isRTCP())
			{
				if (this.rtcpPort == null)
				{
					this.rtcpPort = new RTPPort(hostAddr, this.rtcpInPortNum, outHostAddr, this.rtcpOutPortNum, isMulticast);
					this.rtcpPort.setTrack(this);
				}
	
				if (this.rtcpPort != null)
				{
					this.rtcpPort.setHandler(this.rtcpMessageHandler);
					this.rtcpPort.setTTL(this.rtcpTTL);
					this.rtcpPort.setAddressCount(this.rtcpAddressCount);
					this.rtcpPort.bind(bindMode);
				}
			}
		}
		
		// Rearms one-time write-error logging for the new binding.
		this.rtpWriteErrorLogged = true;
		this.rtcpWriteErrorLogged = true;

	}

	/**
	 * Shuts down both sockets, then returns local ports to the context and marks them unassigned
	 * with -1.
	 */
	public void unbind()
	{

		if (this.rtpPort != null)
			this.rtpPort.shutdown();
		this.rtpPort = null;
		if (this.rtcpPort != null)
			this.rtcpPort.shutdown();
		this.rtcpPort = null;

		if (this.rtpInPortNum > 0)
		{
			RTPContext rtpContext = this.getRTPContext();
			// An even RTP port with RTCP on the next number came from one pair, so 6970/6971 is
			// released once. Any other layout, such as 5000/5003, is released as two separate
			// bases.
			if (this.rtpInPortNum % 2 == 0 && this.rtpInPortNum + 1 == this.rtcpInPortNum)
			{
				rtpContext.releaseUDPPortPair(this.rtpInPortNum);
			}
			else
			{
				rtpContext.releaseUDPPortPair(this.rtpInPortNum);
				rtpContext.releaseUDPPortPair(this.rtcpInPortNum);
			}
		}
		this.rtpInPortNum = this.rtcpInPortNum = -1;
	}

	public void shutdown(RTPRequestStatus requestStatus)
	{
		unbind();
		if (this.rtpDePacketizer != null)
			this.rtpDePacketizer.shutdown(this);
		this.rtpDePacketizer = null;
	}

	/**
	 * Multicast addresses, and anything not RTSP, bind to the track or stream host; unicast RTSP
	 * uses the stream's RTSP bind address.
	 */
	private final String resolveBindAddress()
	{
		String hostAddr = null;

		boolean isMulticast = false;
		String hostAddrStr = this.getHost();
		if (hostAddrStr != null && hostAddrStr.length() > 0)
		{
			isMulticast = NetworkUtils.isAddressMulticast(hostAddrStr);
		}

		if (isMulticast || !this.stream.isRTSP())
		{
			hostAddr = this.getHost();
		}
		else
		{
			hostAddr = this.stream.getRTSPBindIpAddress();
		}
		
		return hostAddr;
	}

	public void addPorts()
	{
		// Allocates only when neither port is positive; setup zeroes both to force a new pair.
		if (rtpInPortNum <= 0 && rtcpInPortNum <= 0)
		{
			int portnum = this.getRTPContext().acquireUDPPortPair();
			rtpInPortNum = portnum;
			rtcpInPortNum = portnum + 1;
		}
	}

	public void setRTPInPortNum(int inPortNum)
	{
		this.rtpInPortNum = inPortNum;

	}

	public void setRTCPInPortNum(int inPortNum)
	{
		this.rtcpInPortNum = inPortNum;
	}

	public int getRTPInPortNum()
	{
		return this.rtpInPortNum;
	}

	public int getRTCPInPortNum()
	{
		return this.rtcpInPortNum;
	}
	
	public RTPPort getRTPPort()
	{
		return rtpPort;
	}
	
	public RTPPort getRTCPPort()
	{
		return rtcpPort;
	}

	public void attachToWMSSession(RtmpSessionInfo rsessionInfo)
	{
		// Interleaved frames are dispatched by channel number, so the out numbers parsed in setup
		// double as channel ids here.
		if (this.interleaved)
		{
			rsessionInfo.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
			rsessionInfo.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
		}
	}
	
	public void detachFromWMSSession(RtmpSessionInfo rsessionInfo)
	{
		// This clears the session's interleave handlers.
		rsessionInfo.clearRTPInterleaveHandler();
	}

	public void record(RTPRequestStatus requestStatus, boolean bypassBind)
	{
		// Callers that opened the ports themselves pass bypassBind to avoid rebinding.
		if (!bypassBind)
			this.bind();
	}

	public void play(RTPRequestStatus requestStatus, boolean bypassBind)
	{
		if (!bypassBind)
			this.bind();
	}

	public void pause(RTPRequestStatus requestStatus)
	{
	}

	public int getTimescale()
	{

		int ret = 0;

		synchronized (this.stream.getStreamLock())
		{
			ret = this.timescale;
		}

		return ret;
	}

	public void setTimescale(int timeScale)
	{
		synchronized (this.stream.getStreamLock())
		{
			this.timescale = timeScale;
		}
	}

	public int getChannelCount()
	{
		int ret = 0;
		synchronized (this.stream.getStreamLock())
		{
			ret = this.channelCount;
		}

		return ret;
	}

	public void setChannelCount(int channelCount)
	{
		synchronized (this.stream.getStreamLock())
		{
			this.channelCount = channelCount;
		}
	}

	public String getSampleType()
	{

		String str = null;

		synchronized (this.stream.getStreamLock())
		{
			str = this.sampleType;
		}

		return str;
	}

	public void setSampleType(String sampleType)
	{
		synchronized (this.stream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
	}

	public RTPStream getRTPStream()
	{
		return this.stream;
	}

	public void clearPorts()
	{
		synchronized (this.stream.getStreamLock())
		{
			this.rtpPort = null;
			this.rtcpPort = null;
		}
	}

	/**
	 * Runs in two phases. First it parses the best-matching transport string field by field
	 * without a lock. Then, under the stream lock, a publishing track creates and starts its
	 * depacketizer. A playing track instead settles destination, wrapping and interleaving.
	 * Finally UDP ports are allocated for tracks that are neither interleaved nor destined.
	 */
	public void setup(RTPRequestStatus requestStatus, String transportStr)
	{
		try
		{
			boolean isMulticast = false;
			String mode = null;

			if (transportStr != null)
			{
				String bestTransportStr = this.getRTPStream().transportFindBestMatch(transportStr);
				String transportAr[] = bestTransportStr.split(Base64.endsWith("", 41 * 25));
				for (int t = 0; t < transportAr.length; t++)
				{
					String ts = transportAr[t].trim();
					if (ts.length() > 0)
					{
						// Only a non-empty first field becomes the mode; if the first field is
						// blank, mode stays null and play-mode negotiation is skipped.
						if (t == 0)
							mode = ts;

						// Each prefix below sets one attribute: multicast on or off, client ports,
						// TTL or interleaved channels.
						if (ts.startsWith(FileChunk.lastIndexOf(-10 - 24, "")))
						{
							isMulticast = true;
						}
						else if (ts.startsWith(FileChunk.lastIndexOf(5 - 29, "")))
						{
							isMulticast = false;
						}
						else if (ts.startsWith(Base64.endsWith("", 53 - -52)))
						{
							int equalsPos = ts.indexOf("");
							if (equalsPos >= 0)
								ts = ts.substring(0, equalsPos);
	
							int colonPos = ts.indexOf("");
							if (colonPos < 0)
								colonPos = ts.indexOf("");
							if (colonPos >= 0)
							{
								String portStr = ts.substring(colonPos + 1);
								String portStrAr[] = portStr.split(FileChunk.lastIndexOf(11 - 62, ""));
								// Two numbers such as 5000 and 5001 set both out ports; a single
								// number sets only RTP and switches RTCP off. Parse errors keep
								// the previous values.
								if (portStrAr.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portStrAr[0]);
										rtcpOutPortNum = Integer.parseInt(portStrAr[1]);
									}
									catch (Exception e)
									{
									}
								}
								else if (portStrAr.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portStrAr[0]);
										setRTCP(false);
									}
									catch (Exception e)
									{
									}
								}
							}
	
						}
						else if (ts.startsWith(FileChunk.lastIndexOf(-79 + 107, "")))
						{
							int equalsPos = ts.indexOf("");
							if (equalsPos >= 0)
							{
								String ttlStr = ts.substring(equalsPos + 1);
								int tempTTL = -1;
								try
								{
									tempTTL = Integer.parseInt(ttlStr);
								}
								catch (Exception e)
								{
								}
	
								// Only a positive TTL replaces the current one, and it applies to
								// RTP and RTCP alike.
								if (tempTTL > 0)
									this.rtpTTL = this.rtcpTTL = tempTTL;
							}
						}
						else if (ts.startsWith(FileChunk.lastIndexOf(-22 - -15, "04/9/2:awgg9")))
						{
							// The track counts as interleaved even if no channel numbers follow.
							interleaved = true;
	
							int equalsPos = ts.indexOf("");
							if (equalsPos < 0)
								equalsPos = ts.indexOf("");
							if (equalsPos >= 0)
							{
								String interleavePorts = ts.substring(equalsPos + 1);
								String interleavePortsAr[] = interleavePorts.split(FileChunk.lastIndexOf(60 + 43, ""));
								if (interleavePortsAr.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(interleavePortsAr[0]);
										rtcpOutPortNum = Integer.parseInt(interleavePortsAr[1]);
									}
									catch (Exception e)
									{
									}
								}
								else if (interleavePortsAr.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(interleavePortsAr[0]);
										setRTCP(false);
									}
									catch (Exception e)
									{
									}
								}
							}
	
						}
					}
				}
			}

			RTPContext rtpContext = this.getRTPStream().getRTPContext();

			try
			{
				synchronized (this.stream.getStreamLock()) 
				{
					if (this.getRTPStream().isModePublish())
					{
						// Uses the name resolved earlier by announce; an unknown name gives no
						// depacketizer and only a warning.
						RTPDePacketizerItem dePacketizer = rtpContext.getDePacketizerList().getDePacketizerItem(this.rtpDePacketizerName);
	
						IApplicationInstance appInstance = this.getRTPStream().getAppInstance();
						
						if (this.getRTPStream().isRTSP() || this.getRTPStream().isRTSPPull())
						{
							boolean isMulticast2 = false;

							String hostAddr = this.resolveBindAddress();
							if (hostAddr != null)isMulticast2 = NetworkUtils.isAddressMulticast(hostAddr);
							// Waiting for the first end is enabled only for non-interleaved
							// multicast RTSP input.
							this.setWaitForFirstEnd(!this.isInterleaved() && isMulticast2);
							
						}
						if (dePacketizer != null)
						{
							this.rtpDePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, dePacketizer, appInstance);
						}
						else
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.lastIndexOf(7 * 9, "") + this.getSampleType() + "");
	
						if (this.rtpDePacketizer != null)
							this.rtpDePacketizer.startup(this);
	
					}
					else
					{
						if (mode != null)
						{
							RTPStream rtpStream = this.getRTPStream();
							RTPDestination destination = rtpStream.getRTPDestination();
							if (destination != null)
							{
								// A preconfigured destination is used only when its multicast flag
								// matches the request; otherwise it is removed from the stream so
								// later tracks don't reuse it.
								if (isMulticast == destination.isMulticast())
								{
									destinationSet = true;
									if (destination.isMulticast())
									{
										// This copies the destination TTL onto ports that must
										// already exist at this point.
										this.getRTPPort().setTTL(destination.getTTL());
										this.getRTCPPort().setTTL(destination.getTTL());
									}
								}
								else
								{
									rtpStream.setRTPDestination(null);
								}
	
							}
	
							if (!destinationSet)
							{
								if (rtpStream.isMPEGTSOut())
								{
									// For MPEG-TS output, the mode's prefix decides whether
									// packets are sent with or without the RTP wrapper.
									if (mode.startsWith(Base64.endsWith("", 1371 / 246)))
										rtpWrapped = false;
									else if (mode.startsWith(Base64.endsWith("", 29 * 17)))
										rtpWrapped = true;
								}

								if (mode.endsWith(FileChunk.lastIndexOf(43 * 57, "")))
								{
									if (!interleaved)
									{
										// Channels come from the stream's allocator as n and n+1,
										// and autoAllocatedPorts makes getTransportStr advertise
										// them.
										int interleavePort = getRTPStream().getAutoAllocateInterleavePorts();
										interleaved = true;
										autoAllocatedPorts = true;
										rtpOutPortNum = interleavePort;
										rtcpOutPortNum = interleavePort + 1;
									}
								}
							}
						}
					}
	
					if (!destinationSet && !interleaved)
					{
						String hostAddr = this.getHost();
	
						boolean isMulticast2 = false;
						if (hostAddr != null && hostAddr.length() > 0)
						{
							isMulticast2 = NetworkUtils.isAddressMulticast(hostAddr);
						}
						
						// Unicast RTSP ignores SDP-supplied local ports unless the stream insists
						// on them, forcing addPorts to take a fresh pair.
						if (!isMulticast2 && (this.stream.isRTSP() && !stream.isRTSPAlwaysUseSDPPorts()))
						{
							rtpInPortNum = 0;
							rtcpInPortNum = 0;
						}
	
						this.addPorts();
					}
				}
			}
			catch (Exception e)
			{				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith("", 49 - 18) + e.toString());
			e.printStackTrace();
		}

	}

	public String getAnnounceData()
	{
		return this.announceData;
	}

	public void setAnnounceData(String announceData)
	{
		this.announceData = announceData;
	}

	public IRTPDePacketizer getRTPDePacketizer()
	{
		IRTPDePacketizer depacketizer = null;
		synchronized (this.stream.getStreamLock())
		{
			depacketizer = this.rtpDePacketizer;
		}
		return depacketizer;
	}

	public String getRTPDePacketizerName()
	{
		String name = null;
		synchronized (this.stream.getStreamLock())
		{
			name = this.rtpDePacketizerName;
		}
		return name;
	}

	public void setRTPDePacketizerName(String name)
	{
		this.rtpDePacketizerName = name;
	}

	/**
	 * Resolves the depacketizer name once through the context; if none fits the track, status 461
	 * is recorded on the request.
	 */
	public void announce(RTPRequestStatus requestStatus)
	{
		try
		{
			if (this.rtpDePacketizerName == null)
			{
				RTPContext rtpContext = this.getRTPStream().getRTPContext();			
				this.rtpDePacketizerName = rtpContext.getDePacketizerName(this);	
			}

			if (this.rtpDePacketizerName == null)
				RTSPStatics.setStatus(requestStatus, 461, Base64.endsWith("", 3 * 55));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.lastIndexOf(43 * 17, "") + e.toString());
		}
	}

	/**
	 * Builds the transport reply from the best match plus a suffix. The suffix names the
	 * destination with ports base and base+1 and its TTL, or the auto-allocated channels, or the
	 * connection address with the local UDP ports. Play mode appends the SSRC.
	 */
	public String getTransportStr(String reqTransportStr)
	{
		String bestTransportStr = null;

		RTPStream rtpStream = this.getRTPStream();
		
		bestTransportStr = rtpStream.transportFindBestMatch(reqTransportStr);
		
		String ssrcStr = "";
		
		if(rtpStream.getMode() == RTPStream.MODE_PLAY)
		{
			String rtpssrcStr = Long.toHexString(this.getSSRC());
			while (rtpssrcStr.length() < 8)
				rtpssrcStr = "" + rtpssrcStr;
			// The SSRC is written in upper-case hexadecimal.
			rtpssrcStr =rtpssrcStr.toUpperCase();
			ssrcStr = FileChunk.lastIndexOf(334 / 63, "")+rtpssrcStr;
		}
		if (destinationSet)
		{
			RTPDestination destination = rtpStream.getRTPDestination();
			if (destination != null)
			{
				String inetAddrStr = null;
				int portBase = 0;

				// A stream-type destination shares one host and port for all tracks; otherwise
				// video and audio get their own.
				if (destination.isStream())
				{
					inetAddrStr = destination.getHost();
					portBase = destination.getStreamPort();
				}
				else if (this.isVideo())
				{

					inetAddrStr = destination.getVideoHost();
					portBase = destination.getVideoPort();
				}
				else
				{
					inetAddrStr = destination.getAudioHost();
					portBase = destination.getAudioPort();
				}

				String transportSuffix = "";
				transportSuffix += Base64.endsWith("", 774 / 121) + inetAddrStr + FileChunk.lastIndexOf(59 * 19, "") + portBase + "" + (portBase + 1) + Base64.endsWith("", 13 * 33) + destination.getTTL() + ssrcStr;

				bestTransportStr += transportSuffix;
			}
		}
		else if (autoAllocatedPorts)
		{
			String transportSuffix = "";
			transportSuffix += Base64.endsWith("", 17 * 31) + rtpOutPortNum;
			if (isRTCP())
				transportSuffix += "" + rtcpOutPortNum;
			
			transportSuffix += ssrcStr;

			bestTransportStr += transportSuffix;
		}
		else if (!interleaved)
		{
			String transportSuffix = "";

			String inetAddrStr = this.getStream().getRTSPConnectionIpAddress();
			// A missing connection address, or one equal to the tested value, falls back to the
			// track or stream host.
			if (inetAddrStr == null)
				inetAddrStr = this.getHost();
			else if (inetAddrStr.equals(Base64.endsWith("", 80 - 8)))
				inetAddrStr = this.getHost();

			transportSuffix = FileChunk.lastIndexOf(31 + 112, "") + inetAddrStr + Base64.endsWith("", 57 * 45) + this.getRTPInPortNum();
			if (isRTCP())
				transportSuffix += "" + this.getRTCPInPortNum();
			transportSuffix += ssrcStr;

			bestTransportStr += transportSuffix;
		}

		WMSLoggerFactory.getLogger(RTSPCore.class).debug(FileChunk.lastIndexOf(488 / 122, "") + bestTransportStr);

		return bestTransportStr;
	}
	
	public void setInterleaved(boolean inInterleaved)
	{
		synchronized (this.stream.getStreamLock())
		{
			this.interleaved = inInterleaved;
		}
	}

	public boolean isInterleaved()
	{
		boolean ret = false;
		synchronized (this.stream.getStreamLock())
		{
			ret = this.interleaved;
		}
		return ret;
	}

	public int getSamplesPerFrame()
	{
		return this.samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}

	public void checkSendMetadata(long currentTime)
	{
		// This delegates to the stream, which decides when metadata goes out.
		stream.checkSendMetadata(currentTime, this);
	}

	/**
	 * Receives RTP datagrams or interleaved frames. Under the stream lock it marks the stream
	 * active and hands the packet to the depacketizer, if one exists. It counts bytes outside the
	 * lock, then reacquires the lock to flush any direct messages the depacketizer queued.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{

		private RTPTrack track = null;

		public HandleRTPMessage(RTPTrack track)
		{
			this.track = track;
		}

		public void handleMessage(SocketAddress remoteAddress, byte[] rbuf, int offset, int rlen)
		{
			RTPStream rtpStream = track.getRTPStream();
			Object lock = rtpStream.getStreamLock();
			synchronized (lock)
			{
				rtpStream.touch();
				// Packets arriving before setup created a depacketizer are counted but otherwise
				// dropped.
				if (rtpDePacketizer != null)
					rtpDePacketizer.handleRTPPacket(remoteAddress, track, rbuf, offset, rlen);
			}
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(rlen, 1);
			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream != null)
			{
				mediaStream.getMediaIOPerformance().incrementMessagesIn(rlen, 1);
				// The cast assumes every IMediaStream here is a MediaStream.
				if (((MediaStream)mediaStream).isSendDirectMessages())
				{
					synchronized (lock)
					{
						((MediaStream)mediaStream).processSendDirectMessages();
					}
				}
			}
		}
	}

	/**
	 * This mirrors HandleRTPMessage but routes the packet to the depacketizer's RTCP entry point.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{

		RTPTrack track = null;

		public HandleRTCPMessage(RTPTrack track)
		{
			this.track = track;
		}

		public void handleMessage(SocketAddress remoteAddress, byte[] rbuf, int offset, int rlen)
		{
			RTPStream rtpStream = track.getRTPStream();
			Object lock = rtpStream.getStreamLock();
			synchronized (lock)
			{
				rtpStream.touch();
				if (rtpDePacketizer != null)
					rtpDePacketizer.handleRTCPPacket(remoteAddress, track, rbuf, offset, rlen);
			}
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(rlen, 1);
			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream != null)
			{
				mediaStream.getMediaIOPerformance().incrementMessagesIn(rlen, 1);
				if (((MediaStream)mediaStream).isSendDirectMessages())
				{
					synchronized (lock)
					{
						((MediaStream)mediaStream).processSendDirectMessages();
					}
				}
			}
		}

	}

	public long getSSRC()
	{
		return ssrc;
	}

	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}

	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}
	
	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}

	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}

	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}
	
	public int getRTPMapType()
	{
		return rtpMapType;
	}

	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}
	
	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Uses the stream's out host, not the per-track override. It returns null while the out port
	 * is not positive and checks again on each call. Once built, the address is cached, so later
	 * port changes are not seen.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if (rtpOutAddress == null)
		{
			String outhost = getRTPStream().getOutHost();
			int outport = getRTPOutPortNum();
			if (outport > 0)
				rtpOutAddress = new InetSocketAddress(outhost, outport);
		}
		return rtpOutAddress;
	}
	
	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			String outhost = getRTPStream().getOutHost();
			int outport = getRTCPOutPortNum();
			if (outport > 0)
				rtcpOutAddress = new InetSocketAddress(outhost, outport);
		}
		return rtcpOutAddress;
	}

	/**
	 * Interleaved tracks write a four-byte header and the payload to the RTSP output stream;
	 * others send a UDP datagram from the RTP port. Traffic counters grow in both cases, even when
	 * the write fails or no address exists.
	 */
	public void sendRTPMessage(OutputStream out,  byte[] buf, int offset, int numBytes)
	{
		if (this.interleaved)
		{
			try
			{
				byte frameData[] = new byte[4];
				frameData[0] = 36; // '$' marks an interleaved frame
				// The channel is masked to seven bits, so an out port value of 130 is sent as
				// channel 2.
				frameData[1] = (byte)(rtpOutPortNum & 0x7F);
				BufferUtils.intToByteArray(numBytes, frameData, 2, 2);
				out.write(frameData, 0, frameData.length);
				out.write(buf, offset, numBytes);

			}
			catch (Exception e)
			{
				if (this.rtpWriteErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(FileChunk.lastIndexOf(836 / 138, "") + e.toString());
				// After the first logged failure, later ones stay silent until bind rearms the
				// flag.
				this.rtpWriteErrorLogged = false;
			}
		}
		else
		{
			// send via socket
			InetSocketAddress addr = getRTPOutAddress();
			if (addr != null)
			{
				this.getRTPPort().sendResponse(buf, offset, numBytes, addr);
			}
		}

		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(numBytes, 1);
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(numBytes, 1);
	}
	
	/**
	 * This works like sendRTPMessage over the RTCP channel. It returns header plus payload size
	 * for interleaved writes (100 bytes gives 104) and 0 for UDP sends or failed writes.
	 */
	public int sendRCTPMessage(OutputStream out,  byte[] buf, int offset, int numBytes)
	{
		int msgLen = 0;
		if (this.interleaved)
		{
			try
			{
				byte frameData[] = new byte[4];
				frameData[0] = 36; // '$' marks an interleaved frame
				frameData[1] = (byte)(rtcpOutPortNum & 0x7F);			
				BufferUtils.intToByteArray(numBytes, frameData, 2, 2);
				out.write(frameData, 0, frameData.length);
				out.write(buf, offset, numBytes);
				msgLen += frameData.length + numBytes;
			}
			catch (Exception e)
			{
				if (this.rtcpWriteErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.endsWith("", 970 / 217) + e.toString());	
				this.rtcpWriteErrorLogged = false;
			}
		}
		else
		{		
			InetSocketAddress addr = getRTCPOutAddress();
			if (addr != null)
			{
				this.getRTCPPort().sendResponse(buf, offset, numBytes, addr);
			}
		}

		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(numBytes, 1);
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(numBytes, 1);
		return msgLen;
	}
	
	public IRTPMessageHandler getRTPMessageHandler()
	{
		return this.rtpMessageHandler;
	}
	
	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return this.rtcpMessageHandler;
	}

	public boolean isRTCP()
	{
		return rtcp;
	}

	public void setRTCP(boolean wantRTCP)
	{
		this.rtcp = wantRTCP;
	}
	
	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}
	
	public void setPublishVideoCodecId(int videoCodecId)
	{
		// This does nothing when the stream or its media stream is missing, so the codec id is
		// lost in that case.
		RTPStream rtpStream = this.getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
				stream.setPublishVideoCodecId(videoCodecId);
		}
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		RTPStream rtpStream = this.getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();
			if (stream != null)
				stream.setPublishAudioCodecId(audioCodecId);
		}
	}

	public int getRTPTTL()
	{
		return rtpTTL;
	}

	public void setRTPTTL(int rtpTTL)
	{
		this.rtpTTL = rtpTTL;
	}

	public int getRTCPTTL()
	{
		return rtcpTTL;
	}

	public void setRTCPTTL(int rtcpTTL)
	{
		this.rtcpTTL = rtcpTTL;
	}
	
	public String getRTSPSetupURL()
	{
		return rtspSetupURL;
	}

	public void setRTSPSetupURL(String rtspSetupURL)
	{
		this.rtspSetupURL = rtspSetupURL;
	}
}

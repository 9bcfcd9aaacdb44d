/*
 * Holds the state of one stream within a client connection: its name, play or record role,
 * per-track timecodes and packet sizes, properties, callbacks, listeners and the transcoder and
 * DVR registries. The send methods build status messages as ResponseFunction objects; with no
 * OutputStream they queue them on the client's response list, otherwise they write them to the
 * stream at the client's chunk size and add up the bytes written. Direct messages are serialized
 * at once but only queued, and processSendDirectMessages later feeds them in as whole data packets
 * when no data packet is half received. Listener notifications copy the listener set under its
 * lock and call the listeners outside it. Subclasses supply publish and trim, and may override the
 * many stubs that return null, -1 or true here.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class MediaStream implements IMediaStream
{

	public static final String BASE_STREAM_EXT = "";
	public static final String MP3_STREAM_EXT = "";
	public static final String ID3_STREAM_EXT = "";
	public static final String MP4_STREAM_EXT = "";
	public static final String SMIL_STREAM_EXT = "";
	
	/**
	 * Event codes for sendControlBytes; only these four values pick a packet, and any other value
	 * sends nothing.
	 */
	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;

	public static final String STREAM_DEFAULTNAME = "";

	/**
	 * Stream id within the client; every outgoing message gets it through setSrc, and
	 * getUniqueStreamIdStr appends it to the client id.
	 */
	protected int src = 0;
	protected String name = "";
	protected boolean isVideoBase = false;
	protected boolean isAudioBase = false;
	protected boolean isDataBase = false;
	/**
	 * Declared sizes of the audio, video and data packets now being assembled; addAudioData,
	 * addVideoData and addDataData compare the running byte counts against these.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;
	/**
	 * Last timecode per track; the two-argument setters either replace it or add to it, and
	 * processSendDirectMessages stamps direct messages with the larger of the audio and video
	 * values.
	 */
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;
	protected long baseTC = 0;
	/**
	 * Message type used for the data track; processSendDirectMessages sets 18 for AMF0-encoded
	 * payloads and 15 for AMF3 ones, and 18 is the starting value.
	 */
	protected int dataType = 18; 
	/**
	 * Owning stream map; used for name registration, app instance lookup, cache names and
	 * sendInternal's broadcast, so most methods need it set by init first.
	 */
	protected MediaStreamMap parent = null;
	protected IClient client = null;
	protected INetConnection netConnection = null;
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;
	protected boolean isClustered = false;
	/**
	 * playStart and playLen are taken from setName; the one- and two-argument setName overloads
	 * pass -2.0 and -1.0.
	 */
	protected double playStart = 0.0;
	protected double playLen = -1.0;
	/**
	 * Extension string; setName overwrites it with the uri argument.
	 */
	protected String ext = FileChunk.lastIndexOf(629 / 104, "");
	protected int playTransition = 0;
	/**
	 * Starts true and changes only through setIsPlaying.
	 */
	protected boolean isPlaying = true;
	protected boolean isOpen = false;
	protected int bufferTime = 0;
	/**
	 * Play delegate; setBufferTime, the name methods, close, shutdown, length, size and logging
	 * forward to it only when it is non-null.
	 */
	protected IMediaStreamPlay player = null;
	/**
	 * Filled by init from the given properties and then the app instance's stream properties.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected String streamType = Base64.endsWith("", 22 + 16);
	/**
	 * When null, buildFastPlayObject reports no custom settings; clearFastPlaySettings returns it
	 * to that state.
	 */
	protected FastPlaySettings fastPlaySettings = null;
	/**
	 * receiveAudio, receiveVideo and receiveVideoFPS are read and written only while holding this
	 * object's monitor.
	 */
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;
	
	/**
	 * Raw map from callback name to IMediaStreamCallback; handleCallback casts whatever it finds
	 * to that interface.
	 */
	protected Map callbacks = new HashMap();
	/**
	 * Guarded by synchronizing on the set itself; being a HashSet, adding the same listener twice
	 * keeps one entry.
	 */
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	/**
	 * Bytes received so far for the packet being assembled per track; each goes back to 0 when it
	 * equals the declared size.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;
	protected String queryStr = "";
	/**
	 * Source of the duration value written by updateLoggingDuration.
	 */
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;
	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	protected int headerSize = 0;
	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	
	/**
	 * Pending direct messages, guarded by sendDirectLock; null whenever nothing is pending, which
	 * isSendDirectMessages depends on.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();

	protected boolean isMediaCasterPlay = true;
	protected boolean mergeOnMetadata = true;
	
	protected Object transcoderLock = new Object();
	/**
	 * Created on the first putLiveStreamTranscoder and only touched under transcoderLock.
	 */
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;
	
	protected Object dvrLock = new Object();
	/**
	 * Created on the first putDvrRecorder and only touched under dvrLock.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;
	
	protected boolean isTranscodeResult = false;
	protected long tss = 0;
	
	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	/**
	 * Receives initDvrRepeating's forwarding, separate from player.
	 */
	protected IMediaStreamPlay dvrPlayer = null;

	/**
	 * Hook run at the end of close; empty in this class so subclasses can clear their own state
	 * there.
	 */
	protected void reset()
	{
		
	}
	
	/**
	 * A serialized call waiting in sendDirectMessages until processSendDirectMessages turns it
	 * into a data packet; targetEncoding there selects data type 15 or 18.
	 */
	class SendDirectMessage
	{
		byte[] data = null;
		int targetEncoding = 0;		// 0 = AMF0, 3 = AMF3
		
		public SendDirectMessage(byte[] data, int targetEncoding)
		{
			this.data = data;
			this.targetEncoding = targetEncoding;
		}
	}
	
	/**
	 * Binds the stream to its map and id and builds its properties: the given props are copied in
	 * first, then the app instance's stream properties if an instance exists. The append flag is
	 * then read from the merged properties, with the current isAppend as the default when the key
	 * is missing.
	 */
	public void init(MediaStreamMap streams, int src, WMSProperties props)
	{
		this.parent = streams;
		this.src = src;
		
		WMSProperties.cloneProperties(props, properties);
		IApplicationInstance appInstance = streams.getAppInstance();
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), properties);
		
		isAppend = properties.getPropertyBoolean(Base64.endsWith("", 368 / 56), isAppend);	
	}
	
	public int getBufferTime()
	{
		return bufferTime;
	}

	/**
	 * Stores the new buffer time and passes it to the player, if any, so both stay in step.
	 */
	public void setBufferTime(int bufferTime)
	{
		int oldBufferTime = this.bufferTime;
		this.bufferTime = bufferTime;
		if (this.player != null)
			player.setBufferTime(bufferTime);
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}
	
	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}
	
	public int getAudioSize()
	{
		return audioSize;
	}

	public int getVideoSize()
	{
		return videoSize;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void startAudioPacket()
	{
	}

	public void startVideoPacket()
	{
	}

	public void startDataPacket()
	{
	}
	
	public void setAudioSize(int audioSize)
	{
		this.audioSize = audioSize;
	}

	public void setVideoSize(int videoSize)
	{
		this.videoSize = videoSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}
	
	public int getSrc()
	{
		return src;
	}
	
	public void setSrc(int src)
	{
		this.src = src;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Uses the full setName with no path, empty query, playStart -2.0, playLen -1.0 and transition
	 * 1; the uri comes from a FileChunk constant.
	 */
	public void setName(String name)
	{
		setName(name, null, FileChunk.lastIndexOf(300 / 86, ""), "", -2.0, -1.0, 1);
	}
	
	/**
	 * Same defaults as the one-argument form, but the caller chooses the uri.
	 */
	public void setName(String name, String uri)
	{
		setName(name, null, uri, "", -2.0, -1.0, 1);
	}
	
	/**
	 * Changes only the field, skipping the map registration, ext, play range and player updates
	 * that setName does.
	 */
	public void setJustName(String name)
	{
		this.name = name;
	}
	
    /**
     * Pure forwarders to the player; they do nothing when no player is attached and change none of
     * this object's fields.
     */
    public void switchName(String name, String pathName, String uri, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.switchName(name, pathName, uri, queryStr, playStart, playLen, playTransition);
	}

    public void stopName(String name, String pathName, String uri, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (player != null)
			player.stopName(name, pathName, uri, queryStr, playStart, playLen, playTransition);	
	}
	
	/**
	 * For a stream that is not a play stream, the name is registered in the parent map before the
	 * fields change, so the map sees the new name together with this stream. The uri argument
	 * becomes ext, and the player, if any, gets the same arguments last.
	 */
	public void setName(String name, String pathName, String uri, String queryStr, double playStart, double playLen, int playTransition)
	{
		if (!isPlay)
			parent.setStreamName(this, name);
		
		this.name = name;
		this.ext = uri;
		this.playStart = playStart;
		this.playLen = playLen;
		this.playTransition = playTransition;
		
		this.queryStr = queryStr;
		
		if (player != null)
			player.setName(name, pathName, uri, queryStr, playStart, playLen, playTransition);
	}

	/**
	 * Tear-down order: drop the stream from the app instance's play-by-name lookup, shut the
	 * player down and release it, then clear the name from the map for non-play streams. The name
	 * is still set at that point, so clearStreamName gets the name it was registered under.
	 */
	public void shutdown()
	{
		if (parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if (appInstance != null)
				appInstance.removePlayStreamByName(this);
		}
		
		if (player != null)
			player.shutdown();
		
		player = null;
		
		if (!isPlay)
		{
			parent.clearStreamName(name, this);
		}
	}

	public long getAudioTC()
	{
		return audioTC;
	}

	public void setAudioTC(long audioTC)
	{
		this.audioTC = audioTC;
	}

	/**
	 * isAbsolute true replaces the timecode; false adds to it, e.g. audioTC 1000 with (40, false)
	 * becomes 1040. setDataTC and setVideoTC below follow the same rule.
	 */
	public void setAudioTC(long audioTC, boolean isAbsolute)
	{
		if (isAbsolute)
			this.audioTC = audioTC;
		else
			this.audioTC += audioTC;
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public long getDataTC()
	{
		return dataTC;
	}

	public void setDataTC(long dataTC, boolean isAbsolute)
	{
		if (isAbsolute)
			this.dataTC = dataTC;
		else
			this.dataTC += dataTC;
	}

	public void setDataTC(long dataTC)
	{
		this.dataTC = dataTC;
	}

	public long getVideoTC()
	{
		return videoTC;
	}

	public void setVideoTC(long videoTC, boolean isAbsolute)
	{
		if (isAbsolute)
			this.videoTC = videoTC;
		else
			this.videoTC += videoTC;
	}
	
	public void setVideoTC(long videoTC)
	{
		this.videoTC = videoTC;
	}

	public boolean isRecord()
	{
		return isRecord;
	}

	public void setRecord(boolean isRecord)
	{
		this.isRecord = isRecord;
	}

	public boolean isPlay()
	{
		return isPlay;
	}

	public void setPlay(boolean isPlay)
	{
		this.isPlay = isPlay;
	}
	
	/**
	 * Base streams report idle at once; subclasses may override.
	 */
	public boolean idle() 
	{
		return true; 
	};

	public IClient getClient()
	{
		return client;
	}
	
	/**
	 * Returns -1 when no client is attached.
	 */
	public int getClientId()
	{
		return client==null?-1:client.getClientId();
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public MediaStreamMap getStreams()
	{
		return parent;
	}
	
	public void packetComplete() {}
	
	public int sendPlayReset(String fileId)
	{
		return sendPlayReset(null, fileId);
	}
	
	/**
	 * Builds one status message with a body of four entries ending in the client id, with fileId
	 * joined into one of the strings. With os null it goes onto the client's response list and 0
	 * is returned; otherwise it is written to os with the client's send chunk size and the written
	 * byte count is returned. getClient() is dereferenced first, so a client must be attached.
	 */
	public int sendPlayReset(OutputStream os, String fileId)
	{
		int transmitBytes = 0;
		List<ResponseFunction> respFns = null;
		ResponseFunction respFn = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		respFn = new ResponseFunction(this, getRespAMFDataObj());
		respFn.createDefaultMessage(FileChunk.lastIndexOf(54 + 5, ""), 0);
		respFn.setSrc(src);
		AMFDataObj info = new AMFDataObj();
		info.put(Base64.endsWith("", 639 / 120), new AMFDataItem(FileChunk.lastIndexOf(57 * 47, "")));
		info.put(Base64.endsWith("", 11 * 19), new AMFDataItem(FileChunk.lastIndexOf(-66 - 34, "")));
		info.put(FileChunk.lastIndexOf(41 - -46, ""), new AMFDataItem(FileChunk.lastIndexOf(-49 - 33, "") + fileId + ""));
		info.put(FileChunk.lastIndexOf(45 * 25, ""), new AMFDataItem(clientId));

		respFn.addBody(info);

		if (os == null)
		{
			respFunctions.add(respFn);
		}
		else
		{
			transmitBytes += respFn.write(os, true, ((Client)client).getSendChunkSize());			
		}
		
		return transmitBytes;
	}
	
	public byte[] getBurstStartStop(boolean isStart)
	{
		int i = 31;
		if (isStart)
			i = 32;
		
		byte[] outBuff = new byte[] {};

		return outBuff;
	}
	
	/**
	 * Wraps the packet for the chosen event in a ResponseFunction for this client. An event other
	 * than the four constants leaves pktData null, so nothing is queued or written and 0 is
	 * returned. With os null the packet is queued only when a client exists; with os given, the
	 * count comes from writing at the client's chunk size.
	 */
	public int sendControlBytes(int event, OutputStream os)
	{
		int sendBytes = 0;
		byte[] pktData = null;

		switch (event)
		{
			case SEND_CONTROL0:
				pktData = new byte[] {};
				break;
				
			case SEND_CONTROL1:
				pktData = new byte[] {};
				break;
				
			case SEND_CONTROL3:
				pktData = new byte[] {};
				break;

			case SEND_CONTROL4:
				pktData = new byte[] {};
				break;
		}
		
		if (pktData!=null)
		{
			ResponseFunction respFn = new ResponseFunction(this.getClient());
			respFn.addBytes(pktData);
			
			if (os == null)
			{
				IClient client = this.getClient();
				if (client != null)
					client.getRespFunctions().add(respFn);
			}
			else
			{
				sendBytes += respFn.write(os, ((Client)client).getSendChunkSize());
			}
		}
		
		return sendBytes;
	}

	public int sendStreamNotFound(String fileId)
	{
		return sendStreamNotFound(null, fileId);
	}
	
	/**
	 * Like sendPlayReset but with five entries, including fileId both inside a description string
	 * and as a separate entry, and written with the two-argument write.
	 */
	public int sendStreamNotFound(OutputStream os, String fileId)
	{
		int transmitBytes = 0;
		List<ResponseFunction> respFns = null;
		ResponseFunction respFn = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		respFn = new ResponseFunction(this, getRespAMFDataObj());
		respFn.createDefaultMessage(FileChunk.lastIndexOf(-11 - 28, ""), 0);
		respFn.setSrc(src);
		AMFDataObj info = new AMFDataObj();
		info.put(FileChunk.lastIndexOf(-50 - -39, ""), new AMFDataItem(Base64.endsWith("", 63 - 39)));
		info.put(Base64.endsWith("", 54 + 99), new AMFDataItem(Base64.endsWith("", 45 * 3)));
		info.put(FileChunk.lastIndexOf(3 * 57, ""), new AMFDataItem(FileChunk.lastIndexOf(107 - 39, "") + fileId +  
							FileChunk.lastIndexOf(260 / 58, "")));
		info.put(Base64.endsWith("", 57 * 39), new AMFDataItem(clientId));
		info.put(FileChunk.lastIndexOf(229 / 39, ""), new AMFDataItem(fileId));

		respFn.addBody(info);

		if (os == null)
		{
			respFunctions.add(respFn);
		}
		else
		{
			transmitBytes += respFn.write(os, ((Client)client).getSendChunkSize());			
		}
		
		return transmitBytes;
	}

	public int sendPlayStop(long ts, String fileId)
	{
		return sendPlayStop(null, ts, fileId);
	}
	
	/**
	 * Sends control event 1 first and counts its bytes. A non-negative ts becomes the message
	 * timecode and also sets the flag passed to write, so a negative ts sends the message without
	 * a timecode; e.g. ts 0 is still applied.
	 */
	public int sendPlayStop(OutputStream os, long ts, String fileId)
	{
		int transmitBytes = 0;
		List<ResponseFunction> respFns = null;
		ResponseFunction respFn = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		transmitBytes += sendControlBytes(SEND_CONTROL1, os);
		respFn = new ResponseFunction(this, getRespAMFDataObj());
		respFn.createDefaultMessage(FileChunk.lastIndexOf(63 * 27, ""), 0);
		respFn.setSrc(src);
		if (ts >= 0)
			respFn.setTimecode(ts);
		AMFDataObj info = new AMFDataObj();
		info.put(FileChunk.lastIndexOf(31 * 5, ""), new AMFDataItem(FileChunk.lastIndexOf(79 - 75, "")));
		info.put(Base64.endsWith("", 47 - 25), new AMFDataItem(Base64.endsWith("", 477 / 98)));
		info.put(Base64.endsWith("", 15 * 23), new AMFDataItem(Base64.endsWith("", -1 - 12) + fileId + ""));
		info.put(Base64.endsWith("", 877 / 200), new AMFDataItem(clientId));
		info.put(Base64.endsWith("", 5 * 11), new AMFDataItem(""));
		info.put(FileChunk.lastIndexOf(690 / 117, ""), new AMFDataItem(fileId));

		respFn.addBody(info);

		if (os == null)
		{
			respFunctions.add(respFn);
		}
		else
		{
			transmitBytes += respFn.write(os, ts >= 0, ((Client)client).getSendChunkSize());			
		}
		
		return transmitBytes;
	}
	
    /**
     * Builds the object shared by the play, seek, unpause and switch messages: four fixed entries
     * including the client id, a custom flag, and with fast-play settings also multiplier, skip
     * time and direction. The skip time is startTC plus startTCOffset, e.g. 5000 + 250 gives 5250.
     * Callers may add keys to the returned object before sending it.
     */
    private final AMFDataObj buildFastPlayObject(String fileId)
    {
        double clientId = getClient().getClientId();

    	AMFDataObj fastInfo = new AMFDataObj();
    	fastInfo.put(Base64.endsWith("", 554 / 91), new AMFDataItem(FileChunk.lastIndexOf(67 - 21, "")));
    	fastInfo.put(FileChunk.lastIndexOf(92 - 52, ""), new AMFDataItem(FileChunk.lastIndexOf(46 + 40, "")));
    	fastInfo.put(Base64.endsWith("", 643 / 209), new AMFDataItem(FileChunk.lastIndexOf(742 / 178, "") + fileId + ""));
    	fastInfo.put(FileChunk.lastIndexOf(23 * 33, ""), new AMFDataItem(clientId));

		boolean custom = false;
		double multiplier = 1.0;
		long skipT = 0;
		int dir = 1;
    	if (fastPlaySettings != null)
    	{
    		custom = true;
    		multiplier = fastPlaySettings.getMultiplier();
    		skipT = fastPlaySettings.getStartTC() + fastPlaySettings.getStartTCOffset();
    		dir = fastPlaySettings.getDirection();
    	}

    	fastInfo.put(FileChunk.lastIndexOf(82 - 54, ""), new AMFDataItem(custom));

    	if (custom)
    	{
        	fastInfo.put(Base64.endsWith("", 15 * 15), new AMFDataItem(multiplier));
        	fastInfo.put(Base64.endsWith("", 5 * 25), new AMFDataItem(skipT));
        	fastInfo.put(Base64.endsWith("", 847 / 246), new AMFDataItem(dir));
    	}
    	
    	return fastInfo;
    }
	
	public int sendPlaySeek(long startTS, long len, String fileId)
	{
		return sendPlaySeek(null, startTS, len, fileId, null);
	}
	
	public int sendPlaySeek(OutputStream os, long startTS, long len, String fileId)
	{
		return sendPlaySeek(os, startTS, len, fileId, null);
	}
	
	/**
	 * Order matters here: control events 1, 4 and 0 go first, then either the switch messages from
	 * messageList or a single status message, then the fast-play message, then the access message
	 * when buildAccessStatus returns one. In the status message the timecode comes from len, while
	 * startTS and src go into its description string.
	 */
	public int sendPlaySeek(OutputStream os, long startTS, long len, String fileId, List<Integer> messageList)
	{
		int transmitBytes = 0;
		List<ResponseFunction> respFns = null;
		ResponseFunction respFn = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		transmitBytes += sendControlBytes(SEND_CONTROL1, os);
		transmitBytes += sendControlBytes(SEND_CONTROL4, os);
		transmitBytes += sendControlBytes(SEND_CONTROL0, os);
		
		if (messageList != null)
		{
			sendSwitchMessages(messageList, os, len, startTS);
		}
		else
		{
			
			respFn = new ResponseFunction(this, getRespAMFDataObj());
			respFn.createDefaultMessage(FileChunk.lastIndexOf(719 / 217, ""), 0);
			respFn.setSrc(src);
			respFn.setTimecode(len);
			AMFDataObj info = new AMFDataObj();
			info.put(FileChunk.lastIndexOf(-25 - 56, ""), new AMFDataItem(FileChunk.lastIndexOf(76 + 80, "")));
			info.put(Base64.endsWith("", 462 / 72), new AMFDataItem(Base64.endsWith("", -55 - -51)));
			info.put(FileChunk.lastIndexOf(-42 - 29, ""), new AMFDataItem(Base64.endsWith("", 15 - -1) + startTS + 
							FileChunk.lastIndexOf(47 * 53, "") + src + FileChunk.lastIndexOf(-44 - -28, "")));
			info.put(FileChunk.lastIndexOf(21 * 25, ""), new AMFDataItem(fileId));
			info.put(Base64.endsWith("", 19 * 19), new AMFDataItem(clientId));
			
			respFn.addBody(info);
			
			if (os == null)
			{
				respFunctions.add(respFn);
			}
			else
			{
				transmitBytes += respFn.write(os, true, ((Client)client).getSendChunkSize());			
			}
		}
		
		respFn = new ResponseFunction(this, getRespAMFDataObj());
		respFn.createDefaultMessage(Base64.endsWith("", -33 - -4), 0);
		respFn.setSrc(src);

		respFn.addBody(buildFastPlayObject(fileId));
		
		if (os == null)
		{
			respFunctions.add(respFn);
		}
		else
		{
			transmitBytes += respFn.write(os, ((Client)client).getSendChunkSize());			
		}

		respFn = buildAccessStatus();
		if (respFn!=null)
		{
			if (os == null)
			{
				respFunctions.add(respFn);
			}
			else
			{
				transmitBytes += respFn.write(os, ((Client)client).getSendChunkSize());			
			}
		}
		
		return transmitBytes;
	}

	/**
	 * sendPlayStart(String, long) and sendPlaySwitch(String, long) call the same overload, queue
	 * everything on the client and send no reset.
	 */
	public int sendPlayStart(String fileId, long startTS)
	{
		return sendPlayStart(null, fileId, false, startTS, null);
	}
	
	public int sendPlaySwitch(String fileId, long startTS)
	{
		return sendPlayStart(null, fileId, false, startTS, null);
	}
	
	public int sendPlaySwitch(OutputStream os, String fileId, boolean isReset, long startTS)
	{
		return sendPlayStart(os, fileId, isReset, startTS, null);
	}
	
	public int sendPlayStart(OutputStream os, String fileId, boolean isReset, long startTS)
	{
		return sendPlayStart(os, fileId, isReset, startTS, null);
	}
	
	public int sendPlayStart(OutputStream os, String fileId, boolean isReset, long startTS, List<Integer> messageList)
	{
		return sendPlayStart(os, fileId, isReset, false, startTS, messageList);
	}
	
	/**
	 * The flags pick the control events: isReset sends event 1, a false isStop sends event 4, a
	 * false isReset sends event 0. E.g. isReset false and isStop false sends 4 then 0; isReset
	 * true sends 1 then 4. Switch messages get startTS as both their timecode and switch time,
	 * then the fast-play and access messages follow.
	 */
	public int sendPlayStart(OutputStream os, String fileId, boolean isReset, boolean isStop, long startTS, List<Integer> messageList)
	{
		int transmitBytes = 0;
		List<ResponseFunction> respFns = null;
		ResponseFunction respFn = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		if (isReset)
			transmitBytes += sendControlBytes(SEND_CONTROL1, os);
		if (!isStop)
			transmitBytes += sendControlBytes(SEND_CONTROL4, os);
		if (!isReset)
			transmitBytes += sendControlBytes(SEND_CONTROL0, os);
		
		if (messageList != null)
		{
			sendSwitchMessages(messageList, os, startTS, startTS);
		}
		
		respFn = new ResponseFunction(this, getRespAMFDataObj());
		respFn.createDefaultMessage(FileChunk.lastIndexOf(1074 / 210, ""), 0);
		respFn.setSrc(src);

		respFn.addBody(buildFastPlayObject(fileId));
		
		if (os == null)
		{
			respFunctions.add(respFn);
		}
		else
		{
			transmitBytes += respFn.write(os, ((Client)client).getSendChunkSize());			
		}
		
		respFn = buildAccessStatus();
		if (respFn!=null)
		{
			if (os == null)
			{
				respFunctions.add(respFn);
			}
			else
			{
				transmitBytes += respFn.write(os, ((Client)client).getSendChunkSize());			
			}
		}
		
		return transmitBytes;
	}

	/**
	 * Built only when sendAccessStatus stays true, which with a client means isFlashVersion90115
	 * returned true; otherwise null is returned and callers send nothing. The body is the audio
	 * and video sample-access flags, entries 2 and 3 of getAccess for this stream's name.
	 */
	private final ResponseFunction buildAccessStatus()
	{
		boolean sendAccessStatus = true;

		if (client != null)
			sendAccessStatus = client.isFlashVersion90115();

		ResponseFunction respFn = null;
		if (sendAccessStatus)
		{
			boolean[] access = getAccess(client, name);
			respFn = new ResponseFunction(this, getRespAMFDataObj());

			respFn.createPlayStatusMessage(FileChunk.lastIndexOf(63 * 59, ""));
			respFn.setSrc(src);
			respFn.setType(18); 

			respFn.addBody(new AMFDataItem(access[2]));		// Audio sample access
			respFn.addBody(new AMFDataItem(access[3]));		// Video sample access
		}

		return respFn;
	}
	
	/**
	 * Sends control event 0, a status message stamped with startTS, then the fast-play object with
	 * one extra entry holding clearTS as a string, also stamped with startTS and written with the
	 * flag set, and last the access message.
	 */
	public int sendLivePlayStart(OutputStream os, String fileId, long startTS, long clearTS)
	{
		int transmitBytes = 0;
		List<ResponseFunction> respFns = null;
		ResponseFunction respFn = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		transmitBytes += sendControlBytes(SEND_CONTROL0, os);
		
		respFn = new ResponseFunction(this, getRespAMFDataObj());
		respFn.createDefaultMessage(FileChunk.lastIndexOf(-17 - 13, ""), 0);
		respFn.setSrc(src);
		respFn.setTimecode(startTS);
		AMFDataObj info = new AMFDataObj();
		info.put(Base64.endsWith("", -32 - 35), new AMFDataItem(FileChunk.lastIndexOf(3 * 57, "")));
		info.put(Base64.endsWith("", 110 + 16), new AMFDataItem(FileChunk.lastIndexOf(21 + 84, "")));
		info.put(Base64.endsWith("", -28 - -31), new AMFDataItem(Base64.endsWith("", 1277 / 204) + fileId + ""));
		info.put(FileChunk.lastIndexOf(55 - -42, ""), new AMFDataItem(clientId));

		respFn.addBody(info);
		
		if (os == null)
		{
			respFunctions.add(respFn);
		}
		else
		{
			transmitBytes += respFn.write(os, true, ((Client)client).getSendChunkSize());			
		}

		respFn = new ResponseFunction(this, getRespAMFDataObj());
		respFn.createDefaultMessage(Base64.endsWith("", 53 + 18), 0);
		respFn.setSrc(src);

		AMFDataObj fastInfo = buildFastPlayObject(fileId);
		fastInfo.put(FileChunk.lastIndexOf(109 - 37, ""), new AMFDataItem(clearTS + ""));
		respFn.addBody(fastInfo);
		respFn.setTimecode(startTS);
		
		if (os == null)
		{
			respFunctions.add(respFn);
		}
		else
		{
			transmitBytes += respFn.write(os, true, ((Client)client).getSendChunkSize());			
		}

		respFn = buildAccessStatus();
		if (respFn!=null)
		{
			if (os == null)
			{
				respFunctions.add(respFn);
			}
			else
			{
				transmitBytes += respFn.write(os, ((Client)client).getSendChunkSize());			
			}
		}

		return transmitBytes;
	}
	
	/**
	 * Unlike the other start and switch methods, no control events are sent. A status message with
	 * fileId in two places comes first, then a play-status message of type 18 whose fast-play
	 * object carries one extra fixed entry, both stamped with startTS.
	 */
	public int sendVODPlaySwitch(OutputStream os, String fileId, long startTS)
	{
		int transmitBytes = 0;
		List<ResponseFunction> respFns = null;
		ResponseFunction respFn = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		respFn = new ResponseFunction(this, getRespAMFDataObj());
		respFn.createDefaultMessage(FileChunk.lastIndexOf(35 - -63, ""), 0);
		respFn.setSrc(src);
		respFn.setTimecode(startTS);
		AMFDataObj info = new AMFDataObj();
		info.put(Base64.endsWith("", 43 * 27), new AMFDataItem(Base64.endsWith("", 25 * 45)));
		info.put(FileChunk.lastIndexOf(7 - 36, ""), new AMFDataItem(FileChunk.lastIndexOf(72 - 3, "")));
		info.put(FileChunk.lastIndexOf(34 + 46, ""), new AMFDataItem(FileChunk.lastIndexOf(59 - -7, "") + fileId + ""));
		info.put(Base64.endsWith("", 28 + 65), new AMFDataItem(fileId));
		info.put(FileChunk.lastIndexOf(104 + 65, ""), new AMFDataItem(FileChunk.lastIndexOf(-32 - 50, "")));
		info.put(FileChunk.lastIndexOf(-47 - 3, ""), new AMFDataItem(clientId));
		
		respFn.addBody(info);
		
		if (os == null)
		{
			respFunctions.add(respFn);
		}
		else
		{
			transmitBytes += respFn.write(os, true, ((Client)client).getSendChunkSize());			
		}
		
		respFn = new ResponseFunction(this, getRespAMFDataObj());
		respFn.createPlayStatusMessage(Base64.endsWith("", 35 * 13));
		respFn.setSrc(src);
		
		AMFDataObj fastInfo = buildFastPlayObject(fileId);
		fastInfo.put(FileChunk.lastIndexOf(473 / 89, ""), new AMFDataItem(Base64.endsWith("", 52 + 59)));
		respFn.addBody(fastInfo);
		respFn.setTimecode(startTS);
		respFn.setType(18); 
		
		if (os == null)
		{
			respFunctions.add(respFn);
		}
		else
		{
			transmitBytes += respFn.write(os, true, ((Client)client).getSendChunkSize());			
		}

		respFn = buildAccessStatus();
		if (respFn!=null)
		{
			if (os == null)
			{
				respFunctions.add(respFn);
			}
			else
			{
				transmitBytes += respFn.write(os, ((Client)client).getSendChunkSize());			
			}
		}

		return transmitBytes;
	}

	/**
	 * Same three-message shape as sendVODPlaySwitch, with its own fixed strings, and again no
	 * control events first.
	 */
	public int sendLivePlaySwitch(OutputStream os, String fileId, long startTS)
	{
		int transmitBytes = 0;
		List<ResponseFunction> respFns = null;
		ResponseFunction respFn = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		respFn = new ResponseFunction(this, getRespAMFDataObj());
		respFn.createDefaultMessage(FileChunk.lastIndexOf(1314 / 232, ""), 0);
		respFn.setSrc(src);
		respFn.setTimecode(startTS);
		AMFDataObj info = new AMFDataObj();
		info.put(FileChunk.lastIndexOf(754 / 139, ""), new AMFDataItem(FileChunk.lastIndexOf(966 / 205, "")));
		info.put(FileChunk.lastIndexOf(73 + 35, ""), new AMFDataItem(Base64.endsWith("", 14 + 65)));
		info.put(FileChunk.lastIndexOf(-50 - -24, ""), new AMFDataItem(Base64.endsWith("", 11 * 55) + fileId + ""));
		info.put(Base64.endsWith("", 93 + 14), new AMFDataItem(fileId));
		info.put(Base64.endsWith("", 75 + 85), new AMFDataItem(FileChunk.lastIndexOf(680 / 212, "")));
		info.put(Base64.endsWith("", 89 + 17), new AMFDataItem(clientId));
		
		respFn.addBody(info);
		
		if (os == null)
		{
			respFunctions.add(respFn);
		}
		else
		{
			transmitBytes += respFn.write(os, true, ((Client)client).getSendChunkSize());			
		}
		
		respFn = new ResponseFunction(this, getRespAMFDataObj());
		respFn.createPlayStatusMessage(Base64.endsWith("", 43 * 49));
		respFn.setSrc(src);
		
		AMFDataObj fastInfo = buildFastPlayObject(fileId);
		fastInfo.put(FileChunk.lastIndexOf(-1 - 60, ""), new AMFDataItem(FileChunk.lastIndexOf(62 - -36, "")));
		respFn.addBody(fastInfo);
		respFn.setTimecode(startTS);
		respFn.setType(18); 
		
		if (os == null)
		{
			respFunctions.add(respFn);
		}
		else
		{
			transmitBytes += respFn.write(os, true, ((Client)client).getSendChunkSize());			
		}

		respFn = buildAccessStatus();
		if (respFn!=null)
		{
			if (os == null)
			{
				respFunctions.add(respFn);
			}
			else
			{
				transmitBytes += respFn.write(os, ((Client)client).getSendChunkSize());			
			}
		}

		return transmitBytes;
	}


	/**
	 * Sends control event 0, then a status message whose description embeds the fixed code -1000
	 * and src, then the fast-play message and the access message, the first two stamped with
	 * startTS.
	 */
	public int sendLivePlaySeek(OutputStream os, String fileId, long startTS)
	{
		int transmitBytes = 0;
		List<ResponseFunction> respFns = null;
		ResponseFunction respFn = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		transmitBytes += sendControlBytes(SEND_CONTROL0, os);
		
		respFn = new ResponseFunction(this, getRespAMFDataObj());
		respFn.createDefaultMessage(Base64.endsWith("", 15 * 3), 0);
		respFn.setSrc(src);
		respFn.setTimecode(startTS);
		int code = -1000;
		AMFDataObj info = new AMFDataObj();
		info.put(Base64.endsWith("", 19 * 17), new AMFDataItem(FileChunk.lastIndexOf(-50 - 20, "")));
		info.put(Base64.endsWith("", 15 * 63), new AMFDataItem(Base64.endsWith("", 43 - -39)));
		info.put(Base64.endsWith("", -36 - 14), new AMFDataItem(Base64.endsWith("", -47 - -24) + code + Base64.endsWith("", 29 * 57) + src + FileChunk.lastIndexOf(41 * 9, "")));
		info.put(Base64.endsWith("", 1667 / 252), new AMFDataItem(clientId));

		respFn.addBody(info);
		
		if (os == null)
		{
			respFunctions.add(respFn);
		}
		else
		{
			transmitBytes += respFn.write(os, true, ((Client)client).getSendChunkSize());			
		}
		
		respFn = new ResponseFunction(this, getRespAMFDataObj());
		respFn.createDefaultMessage(Base64.endsWith("", 67 + 113), 0);
		respFn.setSrc(src);
		respFn.setTimecode(startTS);

		AMFDataObj fastInfo = buildFastPlayObject(fileId);
		respFn.addBody(fastInfo);
		
		if (os == null)
		{
			respFunctions.add(respFn);
		}
		else
		{
			transmitBytes += respFn.write(os, true, ((Client)client).getSendChunkSize());			
		}

		respFn = buildAccessStatus();
		if (respFn!=null)
		{
			if (os == null)
			{
				respFunctions.add(respFn);
			}
			else
			{
				transmitBytes += respFn.write(os, ((Client)client).getSendChunkSize());			
			}
		}

		return transmitBytes;
	}

	
	
	public int sendPlayStatus(long ts, int command, double len, double streamPos)
	{
		return sendPlayStatus(null, ts, command, len, streamPos);
	}
	
	/**
	 * Commands 2 and 3 first send control event 1. The command picks one of three strings for the
	 * play-status body, and any other value keeps the default string. len and streamPos go into
	 * the body as given, and the message has type 18 with timecode ts.
	 */
	public int sendPlayStatus(OutputStream os, long ts, int command, double len, double streamPos)
	{
		int transmitBytes = 0;
		List<ResponseFunction> respFns = null;
		ResponseFunction respFn = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		
		if (command==3 || command==2)
			transmitBytes += sendControlBytes(SEND_CONTROL1, os);
		
		respFn = new ResponseFunction(this, getRespAMFDataObj());
		respFn.createPlayStatusMessage(Base64.endsWith("", -40 - 19));
		respFn.setType(18); 
		respFn.setTimecode(ts);
		respFn.setSrc(src);
		String cmd = Base64.endsWith("", 661 / 214);
		switch (command)
		{
			case 1:
				cmd = FileChunk.lastIndexOf(1051 / 239, "");
				break;
				
			case 2:
				cmd = Base64.endsWith("", 53 + 84);
				break;
				
			case 3:
				cmd = FileChunk.lastIndexOf(1146 / 246, "");
				break;
				
			default:
				break;
		}
		AMFDataObj fastInfo = new AMFDataObj();
		fastInfo.put(FileChunk.lastIndexOf(51 * 3, ""), new AMFDataItem(FileChunk.lastIndexOf(605 / 135, "")));
		fastInfo.put(Base64.endsWith("", -41 - 48), new AMFDataItem(cmd));
		fastInfo.put(Base64.endsWith("", 5 * 61), new AMFDataItem(len));
		fastInfo.put(FileChunk.lastIndexOf(41 - 54, ""), new AMFDataItem(streamPos));
		respFn.addBody(fastInfo);
		if (os == null)
		{
			respFunctions.add(respFn);
		}
		else
		{
			transmitBytes += respFn.write(os, true, ((Client)client).getSendChunkSize());			
		}
		
		return transmitBytes;
	}
	
	public int sendPauseNotify(long ts, String fileId)
	{
		return sendPauseNotify(null, ts, fileId);
	}
	
	/**
	 * Sends control event 1 and then one status message with fileId in a description string and as
	 * its own entry, written without the flag used by the timecoded messages.
	 */
	public int sendPauseNotify(OutputStream os, long ts, String fileId)
	{
		int transmitBytes = 0;
		List<ResponseFunction> respFns = null;
		ResponseFunction respFn = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		transmitBytes += sendControlBytes(SEND_CONTROL1, os);
		respFn = new ResponseFunction(this, getRespAMFDataObj());
		respFn.createDefaultMessage(Base64.endsWith("", 21 * 17), 0);
		respFn.setSrc(src);
		AMFDataObj info = new AMFDataObj();
		info.put(Base64.endsWith("", 13 + 71), new AMFDataItem(FileChunk.lastIndexOf(45 * 61, "")));
		info.put(FileChunk.lastIndexOf(17 - 13, ""), new AMFDataItem(FileChunk.lastIndexOf(1069 / 196, "")));
		info.put(Base64.endsWith("", 11 * 23), new AMFDataItem(FileChunk.lastIndexOf(904 / 227, "") + fileId + ""));
		info.put(FileChunk.lastIndexOf(863 / 209, ""), new AMFDataItem(fileId));
		info.put(FileChunk.lastIndexOf(-38 + 80, ""), new AMFDataItem(clientId));

		respFn.addBody(info);
		if (os == null)
		{
			respFunctions.add(respFn);
		}
		else
		{
			transmitBytes += respFn.write(os, ((Client)client).getSendChunkSize());			
		}
		
		return transmitBytes;
	}

	public int sendUnpauseNotify(long ts, String fileId)
	{
		return sendUnpauseNotify(null, ts, fileId, null);
	}
	
	public int sendUnpauseNotify(OutputStream os, long ts, String fileId)
	{
		return sendUnpauseNotify(os, ts, fileId, null);
	}
	
	/**
	 * Sends control events 4 and 0, then either the switch messages, stamped and switched at ts,
	 * or one status message stamped with ts. The fast-play and access messages follow, matching
	 * the tail of sendPlaySeek.
	 */
	public int sendUnpauseNotify(OutputStream os, long ts, String fileId, List<Integer> messageList)
	{
		int transmitBytes = 0;
		List<ResponseFunction> respFns = null;
		ResponseFunction respFn = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		transmitBytes += sendControlBytes(SEND_CONTROL4, os);
		transmitBytes += sendControlBytes(SEND_CONTROL0, os);
		
		if (messageList != null)
		{
			sendSwitchMessages(messageList, os, ts, ts);
		}
		else
		{
			respFn = new ResponseFunction(this, getRespAMFDataObj());
			respFn.createDefaultMessage(Base64.endsWith("", 27 - -27), 0);
			respFn.setSrc(src);
			respFn.setTimecode(ts);
			AMFDataObj info = new AMFDataObj();
			info.put(Base64.endsWith("", 9 * 21), new AMFDataItem(Base64.endsWith("", 7 - -13)));
			info.put(Base64.endsWith("", 59 * 43), new AMFDataItem(FileChunk.lastIndexOf(51 * 29, "")));
			info.put(FileChunk.lastIndexOf(29 - -16, ""), new AMFDataItem(Base64.endsWith("", 26 + 18) + fileId + ""));
			info.put(Base64.endsWith("", 42 + 21), new AMFDataItem(fileId));
			info.put(Base64.endsWith("", 96 + 30), new AMFDataItem(clientId));
	
			respFn.addBody(info);
			if (os == null)
			{
				respFunctions.add(respFn);
			}
			else
			{
				transmitBytes += respFn.write(os, true, ((Client)client).getSendChunkSize());			
			}
		}

		respFn = new ResponseFunction(this, getRespAMFDataObj());
		respFn.createDefaultMessage(Base64.endsWith("", 33 + 93), 0);
		respFn.setSrc(src);

		respFn.addBody(buildFastPlayObject(fileId));
		
		if (os == null)
		{
			respFunctions.add(respFn);
		}
		else
		{
			transmitBytes += respFn.write(os, ((Client)client).getSendChunkSize());			
		}
		
		respFn = buildAccessStatus();
		if (respFn!=null)
		{
			if (os == null)
			{
				respFunctions.add(respFn);
			}
			else
			{
				transmitBytes += respFn.write(os, ((Client)client).getSendChunkSize());			
			}
		}
		
		return transmitBytes;
	}

	/**
	 * Sends one message per list entry in list order: type 1 puts switchTS and src into its
	 * description together with the stream name, type 2 puts the name into its description, and
	 * any other value is skipped. Both are stamped with ts. The byte total covers only messages
	 * written to os.
	 */
	private final int sendSwitchMessages(List<Integer> messageList, OutputStream os, long ts, long switchTS)
	{
		int transmitBytes = 0;
		List<ResponseFunction> respFns = null;
		ResponseFunction respFn = null;
		ResponseFunctions respFunctions = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		for (Integer type : messageList)
		{
			switch(type)
			{
				case 1:
				{
					respFn = new ResponseFunction(this, getRespAMFDataObj());
					respFn.createDefaultMessage(Base64.endsWith("", 70 - 36), 0);
					respFn.setSrc(src);
					respFn.setTimecode(ts);
					AMFDataObj info = new AMFDataObj();
					info.put(FileChunk.lastIndexOf(92 + 63, ""), new AMFDataItem(Base64.endsWith("", 36 + 123)));
					info.put(Base64.endsWith("", 51 - -4), new AMFDataItem(FileChunk.lastIndexOf(1513 / 227, "")));
					info.put(FileChunk.lastIndexOf(64 + 37, ""), new AMFDataItem(FileChunk.lastIndexOf(45 * 55, "") + switchTS + Base64.endsWith("", 576 / 96) + src + FileChunk.lastIndexOf(55 - -62, "")));
					info.put(FileChunk.lastIndexOf(45 - 6, ""), new AMFDataItem(name));
					info.put(FileChunk.lastIndexOf(362 / 96, ""), new AMFDataItem(clientId));
					
					respFn.addBody(info);
					
					if (os == null)
					{
						respFunctions.add(respFn);
					}
					else
					{
						transmitBytes += respFn.write(os, true, ((Client)client).getSendChunkSize());			
					}
					break;
				}
				case 2:
				{
					respFn = new ResponseFunction(this, getRespAMFDataObj());
					respFn.createDefaultMessage(Base64.endsWith("", 51 * 45), 0);
					respFn.setSrc(src);
					respFn.setTimecode(ts);
					AMFDataObj info = new AMFDataObj();
					info.put(FileChunk.lastIndexOf(79 - 59, ""), new AMFDataItem(FileChunk.lastIndexOf(-40 - 25, "")));
					info.put(Base64.endsWith("", 25 + 80), new AMFDataItem(Base64.endsWith("", 116 + 7)));
					info.put(FileChunk.lastIndexOf(99 + 16, ""), new AMFDataItem(Base64.endsWith("", 17 * 25) + name + ""));
					info.put(FileChunk.lastIndexOf(42 - 63, ""), new AMFDataItem(name));
					info.put(FileChunk.lastIndexOf(40 - 32, ""), new AMFDataItem(clientId));
					
					respFn.addBody(info);
					
					if (os == null)
					{
						respFunctions.add(respFn);
					}
					else
					{
						transmitBytes += respFn.write(os, true, ((Client)client).getSendChunkSize());			
					}
					break;
				}
			}
		}
		
		return transmitBytes;
	}
	
	public boolean isAppend()
	{
		return isAppend;
	}
	
	public void setAppend(boolean isAppend)
	{
		this.isAppend = isAppend;
	}

	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}
	
	public IMediaStreamPlay getPlayer()
	{
		return player;
	}
	
	/**
	 * Bytes still expected for the current packet: declared size minus bytes added so far, e.g.
	 * size 300 with 128 added gives 172.
	 */
	public int getAudioMissing()
	{
		return getAudioSize()-audioBytes;
	}
	
	public int getVideoMissing()
	{
		return getVideoSize()-videoBytes;
	}

	public int getDataMissing()
	{
		return getDataSize()-dataBytes;
	}
	
	/**
	 * Adds len to the running count and resets it to 0 only when the count equals the declared
	 * size exactly. E.g. size 300 with chunks 128, 128, 44 gives 128, 256, then 0. The buffer
	 * itself is not stored here; subclasses may override to do so.
	 */
	public void addVideoData(byte[] buff, int offset, int len)
	{
		videoBytes += len;
		if (videoBytes==getVideoSize())
			videoBytes = 0;
	}

	public void addAudioData(byte[] buff, int offset, int len)
	{
		audioBytes += len;
		if (audioBytes==getAudioSize())
			audioBytes = 0;
	}

	public void addDataData(byte[] buff, int offset, int len)
	{
		dataBytes += len;
		if (dataBytes==getDataSize())
			dataBytes = 0;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Stubs for streams that keep no packets or timecode history; subclasses may return real
	 * values.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}
	
	public long getMaxTimecode()
	{
		return -1;
	}
	
	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	/**
	 * AMF3 forms force encoding 3; the plain forms let getTargetEncoding choose from the
	 * parameters. The direct forms queue the message for this stream, while send and sendAMF3
	 * broadcast through the stream map.
	 */
	public void sendDirectAMF3(String methodName, Object... params)
	{
		AMFData[] amfArray = AMFUtils.convertParams(params);
		sendDirectInternal(methodName, amfArray, 3);	// Serialize with AMF3
	}
	
	public void sendDirect(String methodName, Object... params)
	{
		AMFData[] amfArray = AMFUtils.convertParams(params);
		sendDirectInternal(methodName, amfArray);
	}
	
	public void sendDirectAMF3(String methodName)
	{
		sendDirectInternal(methodName, null, 3);
	}
	
	public void sendDirect(String methodName)
	{
		sendDirectInternal(methodName, null);
	}

	public void sendDirectInternal(String methodName, AMFData[] params)
	{
		int targetEncoding = getTargetEncoding(params);
		sendDirectInternal(methodName, params, targetEncoding);
	}
	
	/**
	 * The command list is the method name followed by the parameters in order. For a target
	 * encoding above 0, a single 0x00 byte is passed to serialize with the encoding set on the
	 * context. The bytes are queued with their encoding, and when a client exists its doIdle is
	 * called, which needs the client to be a Client.
	 */
	public void sendDirectInternal(String methodName, AMFData[] params, int targetEncoding)
	{
		AMFDataList cmdObj = new AMFDataList();
		
		cmdObj.add(new AMFDataItem(methodName));
		if (params != null)
		{
			for(int i=0; i<params.length; i++)
			{
				cmdObj.add(params[i]);
			}
		}
		
		byte srcNetConnectionBytes[] = null;
		AMFDataContextSerialize cs = AMFData.createContextSerialize(0);
		if (targetEncoding > 0)
		{
			srcNetConnectionBytes = new byte[1];
			srcNetConnectionBytes[0] = 0x00;
			cs.setTargetEncoding(targetEncoding);
		}
		
		byte[] messageData = cmdObj.serialize(cs, srcNetConnectionBytes);
		
		SendDirectMessage sdm = new SendDirectMessage(messageData, targetEncoding);
				
		addSendDirectMessage(sdm);
		
		IClient client = getClient();
		if (client != null)
			((Client)client).doIdle();
	}
	
	/**
	 * Creates the list on first use, so a null list always means nothing is pending.
	 */
	private final void addSendDirectMessage(SendDirectMessage sdm)
	{
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>(); 
			
			sendDirectMessages.add(sdm);
		}
	}
	
	/**
	 * Reports only whether the list exists; processSendDirectMessages sets it back to null after
	 * draining it.
	 */
	public boolean isSendDirectMessages()
	{
		boolean hasMessages = false;
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages != null)
			{
				hasMessages = true;
			}
		}
		
		return hasMessages;
	}

	/**
	 * Runs only at a packet boundary: it returns early when some bytes of a data packet are in but
	 * not all of it. E.g. size 100 with 40 received gives missing 60, neither 0 nor 100, so it
	 * returns; with 0 received, missing equals the size and it goes on. The queue is copied and
	 * nulled under the lock, so messages added meanwhile wait for the next call.
	 */
	public void processSendDirectMessages()
	{
		int dataBytesMissing = getDataMissing();
		int dataSize = getDataSize();
			
		if (dataBytesMissing != 0 && dataSize != dataBytesMissing)
			return;

		List<SendDirectMessage> sdmList = null;
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages != null)
			{
				sdmList = new ArrayList<SendDirectMessage>();
				sdmList.addAll(sendDirectMessages);
				sendDirectMessages.clear();
				sendDirectMessages = null;
			}
		}
		
		if (sdmList != null)
		{
			// All messages in the batch share the larger track timecode, e.g. audio 4000 and video
			// 4033 give 4033.
			long lastTS = Math.max(getAudioTC(), getVideoTC());
			for (SendDirectMessage sdm : sdmList)
			{
				// Each message is a complete data packet: size set to the payload length, then the
				// whole payload added, so addDataData resets dataBytes to 0 before the next one.
				setDataType(sdm.targetEncoding>0?15:18);
				setDataTC(lastTS, true);
				setDataSize(sdm.data.length);
				
				startDataPacket();
				addDataData(sdm.data, 0, sdm.data.length);
			}
			sdmList.clear();
			sdmList = null;
		}
	}

	public void sendAMF3(String methodName, Object... params)
	{
		AMFData[] amfArray = AMFUtils.convertParams(params);
		sendInternal(methodName, amfArray, 3);	// Serialize with AMF3
	}
	
	public void send(String methodName, Object... params)
	{
		AMFData[] amfArray = AMFUtils.convertParams(params);
		sendInternal(methodName, amfArray);
	}
	
	public void sendAMF3(String methodName)
	{
		sendInternal(methodName, null, 3);
	}
	
	public void send(String methodName)
	{
		sendInternal(methodName, null);
	}
	
	// AMF3 is needed as soon as any parameter is a byte array
	private final int getTargetEncoding(AMFData[] params)
	{
		int targetEncoding = 0;

		if (params != null)
		{
			for(int i=0; i<params.length; i++)
			{
				if (params[i] != null)
				{
					if (params[i] instanceof AMFDataByteArray)
						targetEncoding = 3;
				}
			}
		}
		
		return targetEncoding;
	}

	public void sendInternal(String methodName, AMFData[] params)
	{
		int targetEncoding = getTargetEncoding(params);
		sendInternal(methodName, params, targetEncoding);
	}

	/**
	 * Serializes the same way as sendDirectInternal but hands the bytes straight to the parent
	 * map's broadcasePlayMessage, so it needs parent set and does not touch the direct-message
	 * queue.
	 */
	public void sendInternal(String methodName, AMFData[] params, int targetEncoding)
	{
		MediaStreamMap streams = this.parent;		
		AMFDataList cmdObj = new AMFDataList();
		cmdObj.add(new AMFDataItem(methodName));
		if (params != null)
		{
			for(int i=0; i<params.length; i++)
			{
				cmdObj.add(params[i]);
			}
		}

		byte srcNetConnectionBytes[] = null;
		AMFDataContextSerialize cs = AMFData.createContextSerialize(0);
		if (targetEncoding > 0)
		{
			srcNetConnectionBytes = new byte[1];
			srcNetConnectionBytes[0] = 0x00;
			cs.setTargetEncoding(targetEncoding);
		}
		
		byte[] messageData = cmdObj.serialize(cs, srcNetConnectionBytes);
		streams.broadcasePlayMessage(this, 0, ByteBuffer.wrap(messageData), targetEncoding);
	}
	
	/**
	 * Marks the stream closed before closing the player, and runs reset last.
	 */
	public void close()
	{
		isOpen = false;
			
		if (player != null)
			player.close();
		
		reset();
	}

	public boolean isOpen()
	{
		return isOpen;
	}
	
	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}

	public boolean isReceiveAudio()
	{
		synchronized(this)
		{
			return receiveAudio;
		}
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		synchronized(this)
		{
			this.receiveAudio = receiveAudio;
		}
	}

	public boolean isReceiveVideo()
	{
		synchronized(this)
		{
			return receiveVideo;
		}
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized(this)
		{
			this.receiveVideo = receiveVideo;
		}
	}

	public int getReceiveVideoFPS()
	{
		synchronized(this)
		{
			return receiveVideoFPS;
		}
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		synchronized(this)
		{
			this.receiveVideoFPS = receiveVideoFPS;
		}
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}


	/**
	 * Only a first message element whose type code is 2 is taken as a name and cast to String. A
	 * name with no registered callback is ignored, and the callback receives the whole message
	 * list.
	 */
	public void handleCallback(RequestFunction function)
	{
		AMFDataList list = function.getMessage();
		AMFData callbackName = list.get(0);
		if (callbackName.getType()==2)
		{
			String callbackNameStr = (String)callbackName.getValue();
			IMediaStreamCallback callbackFunction = (IMediaStreamCallback) callbacks.get(callbackNameStr);
			
			if (callbackFunction != null)
			{
				callbackFunction.onCallback(this, function, list);
			}
		}
	}
	
	public void unregisterCallback(String callbackName)
	{
		callbacks.remove(callbackName);
	}
	
	/**
	 * One callback per name: registering again under the same name replaces the earlier one.
	 */
	public void registerCallback(String callbackName, IMediaStreamCallback callbackFunction)
	{
		callbacks.put(callbackName, callbackFunction);
	}
	
	/**
	 * Removal is by key only, so the callback argument plays no part in which entry goes.
	 */
	public void unregisterOnStatus(IMediaStreamCallback callbackFunction)
	{
		unregisterCallback(FileChunk.lastIndexOf(23 - 13, ""));
	}

	
	public void registerOnStatus(IMediaStreamCallback callbackFunction)
	{
		registerCallback(Base64.endsWith("", 37 * 27), callbackFunction);
	}

	public void unregisterOnPlayStatus(IMediaStreamCallback callbackFunction)
	{
		unregisterCallback(FileChunk.lastIndexOf(135 / 37, ""));
	}

	
	public void registerOnPlayStatus(IMediaStreamCallback callbackFunction)
	{
		registerCallback(FileChunk.lastIndexOf(306 / 62, ""), callbackFunction);
	}


	/**
	 * All three overloads add to the same set; the notify methods later test each entry for the
	 * extended interfaces.
	 */
	public void addClientListener(IMediaStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}
	
	public void addClientListener(IMediaStreamActionNotify2 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	public void addClientListener(IMediaStreamActionNotify3 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify2 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify3 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	/**
	 * Listeners are copied under the lock and called outside it, so a listener can add or remove
	 * listeners during the call without a ConcurrentModificationException; the other notify
	 * methods do the same.
	 */
	public void notifyActionPlay(String name, double start, double len, int reset)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null ;
		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify listener : listeners)
		{
			listener.onPlay(this, name, start, len, reset);
		}
	}
	
	public void notifyActionPause(boolean paused, long tc)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null ;
		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify listener : listeners)
		{
			listener.onPause(this, paused, tc);
		}
	}
	
	/**
	 * Only listeners that implement IMediaStreamActionNotify2 get the raw pause event; others are
	 * skipped.
	 */
	public void notifyActionPauseRaw(boolean paused, long tc)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null ;
		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify listener : listeners)
		{
			if (listener instanceof IMediaStreamActionNotify2)
				((IMediaStreamActionNotify2)listener).onPauseRaw(this, paused, tc);
		}
	}

	public void notifyActionSeek(double seconds)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null ;
		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify listener : listeners)
		{
			listener.onSeek(this, seconds);
		}
	}
	
	public void notifyActionPublish(String name, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null ;
		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify listener : listeners)
		{
			listener.onPublish(this, name, isRecord, isAppend);
		}
	}
	
	public void notifyActionUnPublish(String name, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null ;
		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify listener : listeners)
		{
			listener.onUnPublish(this, name, isRecord, isAppend);
		}
	}

	public void notifyActionOnMetaData(AMFPacket dataPacket)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null ;
		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify listener : listeners)
		{
			if (listener instanceof IMediaStreamActionNotify2)
				((IMediaStreamActionNotify2)listener).onMetaData(this, dataPacket);
		}
	}
	
	/**
	 * Codec info reaches only IMediaStreamActionNotify3 listeners, here and in the audio version
	 * below.
	 */
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null ;
		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify listener : listeners)
		{
			if (listener instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3)listener).onCodecInfoVideo(this, videoCodecInfo);
		}
	}
	
	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo)
	{
		ArrayList<IMediaStreamActionNotify> listeners = null ;
		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify listener : listeners)
		{
			if (listener instanceof IMediaStreamActionNotify3)
				((IMediaStreamActionNotify3)listener).onCodecInfoAudio(this, audioCodecInfo);
		}
	}
	
	public void notifyActionStop()
	{
		ArrayList<IMediaStreamActionNotify> listeners = null ;
		synchronized(actionListeners)
		{
			listeners = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for (IMediaStreamActionNotify listener : listeners)
		{
			listener.onStop(this);
		}
	}

	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}
	
	/**
	 * Thin forwards to the shared IOPerformanceCounter; updateLoggingValues later reads its byte
	 * totals.
	 */
	public long incrementMediaOutBytes(long totalNumBytes, long numBytes)
	{
		return mediaIOPerformance.incrementMessagesOut(totalNumBytes, numBytes);
	}
	
	public long incrementMediaLossBytes(long totalNumBytes, long numBytes)
	{
		return mediaIOPerformance.incrementMessagesLoss(totalNumBytes, numBytes);
	}
	
	public long incrementMediaInBytes(long totalNumBytes)
	{
		return mediaIOPerformance.incrementMessagesIn(totalNumBytes);
	}

	public boolean isClustered()
	{
		return isClustered;
	}

	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}

	/**
	 * Joins vhost name, app name, a marker chosen by isPlay, app instance name and stream name
	 * with empty separators, so play and non-play streams of the same name get different keys.
	 */
	public String getCacheName()
	{
		return parent.getVHost().getName()+""+parent.getAppName()+""+(isPlay?Base64.endsWith("", 31 * 3):Base64.endsWith("", 20 + 19))+""+parent.getAppInstanceName()+""+name;
	}

	public void startPublishing()
	{
		
	}

	public void stopPublishing()
	{
		
	}
	
	/**
	 * All four file lookups go through the app instance's stream file mapper, so parent and its
	 * app instance must be set.
	 */
	public File getStreamFileForWrite()
	{
		IApplicationInstance appInstance = parent.getAppInstance();
		return appInstance.getStreamFileMapper().streamToFileForWrite(this);
	}

	public File getStreamFileForWrite(String fileName, String fileFullName, String uri)
	{
		IApplicationInstance appInstance = parent.getAppInstance();
		return appInstance.getStreamFileMapper().streamToFileForWrite(this, fileName, fileFullName, uri);
	}

	public File getStreamFileForRead()
	{
		IApplicationInstance appInstance = parent.getAppInstance();
		return appInstance.getStreamFileMapper().streamToFileForRead(this);
	}

	public File getStreamFileForRead(String fileName, String fileFullName, String uri)
	{
		IApplicationInstance appInstance = parent.getAppInstance();
		return appInstance.getStreamFileMapper().streamToFileForRead(this, fileName, fileFullName, uri);
	}
	
	public abstract void publish();

	public abstract void trim();
	
	/**
	 * Each of these returns null when no client is attached.
	 */
	public AMFObj getRespAMFAudioObj()
	{
		return client!=null?client.getRespAMFAudioObj(this):null;
	}

	public AMFObj getRespAMFVideoObj()
	{
		return client!=null?client.getRespAMFVideoObj(this):null;
	}

	/**
	 * Uses the client's per-stream data object and falls back to getResponseAMFObj(3) when that is
	 * null. Every send method builds its ResponseFunction from this value.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj amfobj = null;

		if (client != null)
		{
			amfobj = client.getRespAMFDataObj(this);
			if (amfobj == null)
				amfobj = client.getResponseAMFObj(3);
		}
		
		return amfobj;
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
	 * Logs the timer value divided by 1000.0, e.g. 12500 gives 12.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 46 + 14), new Double(this.elapsedTime.getTime()/1000.0));
	}

	/**
	 * Removes the same global log keys that updateLoggingValues and updateLoggingDuration may have
	 * set, so values from this stream do not carry over.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(15 * 17, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 33 * 33));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(92 + 51, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", -59 - 28));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(66 + 87, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(-55 - 42, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 57 * 23));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(9 * 15, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 1186 / 246));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 41 * 61));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(114 + 12, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 27 * 29));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(34 - 28, ""));
	}
	
	/**
	 * Puts byte totals, src and name into the global log values. The uri is the client uri, empty
	 * without a client, followed by the stream name when that is non-empty. A non-empty query adds
	 * its keys and is appended to the uri for the last key; an empty one removes those keys. Play
	 * streams then let the player add its own values.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(3 * 51, ""), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(82 - 32, ""), new Long(mediaIOPerformance.getMessagesInBytes()));

		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 21 * 17), getSrc());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(321 / 82, ""), getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 304 / 49), getName());
		
		IClient client = getClient();
		String clientId = getName();
		if (clientId == null)
			clientId = "";
		String serverIP = client==null?"":client.getUri();
		String uri = serverIP + (clientId.length() > 0 ? "" + (getName()) : "");
		
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 25 * 45), uri);
		
		if (queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 676 / 146), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(-50 - -44, ""), queryStr);
			uri += "" + (queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(721 / 163, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(5 - -19, ""));
		}
		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(21 - -38, ""), uri);
		
		if (this.isPlay())
		{
			if (player != null)
				player.updateLoggingValues();
		}
	}

	public String getExt()
	{
		return ext;
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}
	
	/**
	 * Both length and size report 0 unless this is a play stream with a player attached.
	 */
	public double length()
	{
		double len = 0;
		if (this.isPlay && player != null)
			len = player.length();

		return len;
	}

	public long size()
	{
		long len = 0;
		if (this.isPlay && player != null)
			len = player.size();
		
		return len;
	}
	
	/**
	 * Deletes the file the mapper gives for reading, if one exists; an exception is logged with
	 * its text and not rethrown.
	 */
	public void clear()
	{
		File file = getStreamFileForRead();
		if (file != null && file.exists())
		{
			try
			{
				file.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.endsWith("", 10 - -40)+e.toString());
			}
		}		
	}

	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}

	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}
	
    /**
     * Returns four flags: read, write, audio sample access and video sample access, in that order.
     * Each comes from one client string: an empty string allows everything, otherwise it is split
     * on a fixed separator and access is granted if the name starts with any non-blank trimmed
     * entry. E.g. entries "live" and " vod " grant "live/cam1" and "vod/a.mp4" but not "other".
     */
    public boolean[] getAccess(IClient client, String name)
    {
		boolean[] access = new boolean[4];
		
		String read = client.getStreamReadAccess();
		String write = client.getStreamWriteAccess();
		String sampleAccessAudio = client.getStreamAudioSampleAccess();
		String sampleAccessVideo = client.getStreamVideoSampleAccess();
		
	    if (read.equals(""))
	    	access[0] = true;
	    else if (!read.equals(""))
	    {
	    	access[0] = false;
	    	String[] allowed = read.split(Base64.endsWith("", 45 * 43));
	    	for(int i=0; i < allowed.length; i++)
	    	{
	    		String allowedName = allowed[i].trim();     
	    		if (allowedName.length() > 0 && name.startsWith(allowedName))
	    		{
	    			access[0] = true;
	    			break;
	    		}
	    	}
	    }
	    else
	    	access[0] = false;
	     
	    if (write.equals(""))
	    	access[1] = true;
	    else if (!write.equals(""))
	    {
	    	access[1] = false;
	    	String[] allowed = write.split(FileChunk.lastIndexOf(-59 - 55, ""));
	    	for(int i=0; i < allowed.length; i++)
	    	{
	    		String allowedName = allowed[i].trim();     
	    		if (allowedName.length() > 0 && name.startsWith(allowedName))
	    		{
	    			access[1] = true;
	    			break;
	    		}
	    	}
	    }
	    else
	    	access[1] = false;

	    if (sampleAccessAudio.equals(""))
	    	access[2] = true;
	    else if (!sampleAccessAudio.equals(""))
	    {
	    	access[2] = false;
	    	String[] allowed = sampleAccessAudio.split(FileChunk.lastIndexOf(40 + 17, ""));
	    	for(int i=0; i < allowed.length; i++)
	    	{
	    		String allowedName = allowed[i].trim();     
	    		if (allowedName.length() > 0 && name.startsWith(allowedName))
	    		{
	    			access[2] = true;
	    			break;
	    		}
	    	}
	    }
	    else
	    	access[2] = false;

	    // The video flag follows the same empty-or-prefix rule as the three above.
	    if (sampleAccessVideo.equals(""))
	    	access[3] = true;
	    else if (sampleAccessVideo.equals(""))
	    	access[3] = false;
	    else
	    {
	    	access[3] = false;
	    	String[] allowed = sampleAccessVideo.split(Base64.endsWith("", 206 / 66));
	    	for(int i=0; i < allowed.length; i++)
	    	{
	    		String allowedName = allowed[i].trim();     
	    		if (allowedName.length() > 0 && name.startsWith(allowedName))
	    		{
	    			access[3] = true;
	    			break;
	    		}
	    	}
	    }

    	return access;
    }

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}

	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
	
	/**
	 * Codec-config packets are not stored in the base class: the getters return null and the
	 * adders discard the packet.
	 */
	public AMFPacket getAudioCodecConfigPacket(long ts)
	{
		return null;
	}
	
	public void addAudioCodecConfigPacket(long ts, AMFPacket packet)
	{
		
	}

	public AMFPacket getVideoCodecConfigPacket(long ts)
	{
		return null;
	}
	
	public void addVideoCodecConfigPacket(long ts, AMFPacket packet)
	{
		
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}
	
	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;	
	}

	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}
	
	public void flush()
	{
		
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}
	
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String index)
	{
		return null;
	}
	
	/**
	 * Client id followed directly by src, e.g. client 7 and src 1 give "71"; with no client only
	 * src is used.
	 */
	public String getUniqueStreamIdStr()
	{
		if (client != null)
			return client.getClientId()+""+src;
		
		return src+"";		
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/**
	 * Stores both names and passes them to the player, if any, so later players and the current
	 * one agree.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
		
		if (player != null)
			player.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
	}

	/**
	 * The base class tracks no codec ids: getters return -1 and setters ignore their argument.
	 */
	public int getPublishVideoCodecId()
	{
		return -1;
	}

	public void setPublishVideoCodecId(int publishVideoCodecId)
	{
		
	}
	
	public int getPublishAudioCodecId()
	{
		return -1;
	}

	public void setPublishAudioCodecId(int publishAudioCodecId)
	{
		
	}

	/**
	 * Base streams always report ready; subclasses may override.
	 */
	public boolean isPublishStreamReady(boolean isPublishStream, boolean isStreamStatusInfo)
	{
		return true;
	}

	/**
	 * Stream name, prefixed with the app instance's context string when an instance exists; parent
	 * must be set.
	 */
	public String getContextStr()
	{
		String contextStr = getName();
		
		IApplicationInstance appInstance = this.parent.getAppInstance();
		if (appInstance != null)
			contextStr = appInstance.getContextStr() + "" + (contextStr);
		
		return contextStr;
	}

	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}

	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}

	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}

	public String getDvrRecorder()
	{
		return dvrRecorder;
	}

	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}

	public String getDvrRepeater()
	{
		return dvrRepeater;
	}

	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}

	/**
	 * Unlike initLiveStreamRepeating, this forwards to dvrPlayer rather than player.
	 */
	public void initDvrRepeating(String dvrRecorder, String dvrRepeater)
	{
		this.dvrRecorder = dvrRecorder;
		this.dvrRepeater = dvrRepeater;
		
		if (dvrPlayer != null)
			dvrPlayer.initLiveStreamRepeating(dvrRecorder, dvrRepeater);
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}
	
	/**
	 * Returns null both when the map was never created and when the format has no entry;
	 * getLiveStreamDvr does the same lookup.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String recordFormat)
	{
		ILiveStreamDvrRecorder recorder = null;
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				recorder = dvrMap.get(recordFormat);
		}
		
		return recorder;
	}
	
	/**
	 * Callers hold dvrLock, so two threads cannot both create the map.
	 */
	private final void ensureDvrMap()
	{
		if (dvrMap == null)
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
	}

	/**
	 * Returns a copy made under the lock, so callers can iterate it while recorders are being
	 * added or removed; the transcoder version does the same.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String, ILiveStreamDvrRecorder> map = new HashMap<String, ILiveStreamDvrRecorder>();
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				map.putAll(dvrMap);
		}
		
		return map;
	}
	
	public ILiveStreamDvrRecorder getLiveStreamDvr(String transcodeId)
	{
		ILiveStreamDvrRecorder itt = null;
		
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				itt = dvrMap.get(transcodeId);
		}
		return itt;		
	}
	
	/**
	 * Returns the removed recorder, or null when none was stored under that index.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String index)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				dvrRecorder = dvrMap.remove(index);
		}
		
		return dvrRecorder;
	}
	

	/**
	 * Creating the map and inserting in one locked block means the first put cannot be lost to a
	 * concurrent first put.
	 */
	public void putDvrRecorder(String index, ILiveStreamDvrRecorder dvrRecorder)
	{
		synchronized(dvrLock)
		{
			ensureDvrMap();
			dvrMap.put(index, dvrRecorder);
		}
	}
	
	private final void ensureTranscoderMap()
	{
		if (transcoderMap == null)
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
	}

	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String, ILiveStreamTranscoder> map = new HashMap<String, ILiveStreamTranscoder>();
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				map.putAll(transcoderMap);
		}
		
		return map;
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder(String transcodeId)
	{
		ILiveStreamTranscoder itt = null;
		
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				itt = transcoderMap.get(transcodeId);
		}
		return itt;		
	}
	
	/**
	 * Returns the removed transcoder, or null when none was stored under that id.
	 */
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String transcoderId)
	{
		ILiveStreamTranscoder transcoder = null;
		
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				transcoder = transcoderMap.remove(transcoderId);
		}
		
		return transcoder;
	}
	
	/**
	 * The map is created on demand under the same lock as the insert.
	 */
	public void putLiveStreamTranscoder(String transcoderId, ILiveStreamTranscoder transcoder)
	{
		synchronized(transcoderLock)
		{
			ensureTranscoderMap();
			transcoderMap.put(transcoderId, transcoder);
		}
	}
	
	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}

	public long getTss()
	{
		return tss;
	}
	
	public void setTss(long tss)
	{
		this.tss = tss;
	}
}

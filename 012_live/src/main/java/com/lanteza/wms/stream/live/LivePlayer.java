/*
 * Streams packets from a live stream's buffer to one client, pacing them by how far the client's
 * writes lag behind and sending play start, stop and switch status messages along the way. The
 * public play methods route to playKeyFrame, which sends one keyframe when the requested length is
 * zero, or else to playAll. playAll calls playAllInternal for the current stream and, once a
 * pending switch completes, calls it again for the new stream. playAllInternal resumes after
 * lastSeq, chooses a start point, drops frames or audio when the client falls behind, and writes
 * packets through packetOutput, which opens each call's output with burst start bytes. Play state
 * is changed under lock, resetInternal and close return it to its starting values, and switchName
 * hands a pending switch over through an atomic reference.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer
{
	/**
	 * Source for LiveTracker sequence numbers; each new tracker increments it, so a higher
	 * trackerSeq means a later playAllInternal call.
	 */
	protected long trackerSeqSource = 0;
	
	protected IMediaStreamPlay stream = null;
	/**
	 * Scratch buffer handed to StreamUtils.packetOutput; checkWorkBuffer grows it to the client's
	 * send chunk size and never shrinks it.
	 */
	protected byte[] workBuffer = null;
	
	protected boolean		isDebugLog = false;
	/**
	 * Sequence number of the last buffered packet examined, sent or skipped. The next call resumes
	 * at the packet after it, and -1 means start at the oldest buffered packet.
	 */
	protected long 			lastSeq = -1;

	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	/**
	 * Relative timecodes of the last audio, video, data and any packet sent, all measured from
	 * firstPacketTC; -1 until something of that kind is sent.
	 */
	protected long lastTC = -1;
	
	/**
	 * Source timecode that maps to relative time zero, taken from the first packet sent after a
	 * reset. It stays 0 when original timecodes are passed through.
	 */
	protected long firstPacketTC = -1;
	protected boolean 		isEnhancedSeekCapable = false;

	protected boolean 		isBurstCapable = false;

	/**
	 * Startup flags: the first-keyframe block, the one-time capability probe and the first
	 * audio/video codec config packets each run once and are cleared after use; resetInternal sets
	 * them again.
	 */
	protected boolean 		sendFirstKeyFrame = true;
	protected boolean 		checkStreamProperties = true;
	protected boolean		sendFirstVideoFrame = true;
	protected boolean		sendFirstAudioFrame = true;
	/**
	 * sentPlayStart records that the play-start status has gone out. sendPlayStop marks that a
	 * stop must be sent before the next start.
	 */
	protected boolean		sentPlayStart = false;
	protected boolean		sendPlayStop = false;
	protected boolean		sendPlaySwitch = false;
	protected long			lastSendTime = -1;
	/**
	 * While set, video packets are skipped until a keyframe arrives, so the client never receives
	 * frames it cannot decode.
	 */
	protected boolean		waitForKeyFrame = true;
	/**
	 * Estimated lag in timecode units from the last playAllInternal call, exposed by
	 * getLastTimecodeOffset.
	 */
	protected long			lastTCOffset = 0;
	/**
	 * Video frame filter chosen on the previous call; a change is logged. Bit 1 is keyframes, bit
	 * 2 interframes and bit 4 disposable interframes, so 7 passes all three.
	 */
	protected int			lastTCFilter = 7;
	
	/**
	 * Tracker from the most recent call that sent packets; its lastTC is the newest timecode
	 * handed to the writer.
	 */
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * trackerBufferTime is the span that instant-on deliberately queued, and it is subtracted from
	 * lag estimates. trackerStartSeq ignores trackers created before the first keyframe was sent.
	 */
	protected long trackerBufferTime = 0;
	protected long trackerStartSeq = -1;
	
	protected boolean sendStreamNotFound = true;
	
	/**
	 * With waitForBufferFill, the first send is held until the buffer covers the buffer time or
	 * that much wall time passes. With waitForBufferKeyFrame, the wall-time escape is disabled.
	 */
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	protected long waitForBufferFillStarTime = -1;
	
	/**
	 * Upper bound, in timecode units, on how long the initial buffer-fill wait may aim for,
	 * whatever the stream's buffer time is.
	 */
	protected int maximumLiveLatency = 8000;
	
	protected boolean disableLowBandwidthThrottling = false;
	
	/**
	 * Instant-on starts a new player back in the buffer, about the stream's buffer time before the
	 * newest packet, instead of at the live edge.
	 */
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;
	
	/**
	 * Lag thresholds for throttling: beyond the first only disposable frames are dropped, beyond
	 * the second only keyframes pass, and beyond the third no video passes; audio uses its own
	 * threshold.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;
	
	/**
	 * Last seen receive-audio, receive-video and fps settings; a change between calls triggers a
	 * seek status, an empty audio packet or a keyframe wait.
	 */
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;
	
	/**
	 * Values from setName. playLen of 0 selects playKeyFrame, a positive playLen stops play once
	 * the relative timecode reaches it, and -1 imposes no limit.
	 */
	protected double playStart = 0.0;
	protected double playLen = -1.0;
	protected int playTransition = 0;
	
	/**
	 * Once set, both play paths return 0 without sending until resetInternal clears it.
	 */
	protected boolean playlistEnd = false;
	/**
	 * Set when a call finds the buffer empty; afterwards instant-on applies only if
	 * waitForBufferFill is on.
	 */
	protected boolean bufferEmptyOnce = false;
	
	/**
	 * Monitor guarding the play state during playKeyFrame, playAllInternal, close and
	 * resetInternal; setLock lets callers supply a shared monitor.
	 */
	protected Object lock = new Object();
	
	/**
	 * Pending switch installed by switchName and read each call; playAll and resetInternal clear
	 * it.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
	
	/**
	 * When set, firstPacketTC is forced to 0 so packets keep their source timecodes; clients
	 * reporting live-repeater capabilities turn it on.
	 */
	protected boolean sendOriginalTimecodes = false;
	
	/**
	 * packetsSent counts every packet written. startPacketsSent is a snapshot taken at the start
	 * of a call, so equality means nothing has gone out in this call yet.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	
	/**
	 * Passed to StreamUtils.packetOutput. Once enough packets are seen it is recomputed from the
	 * average size of the last eight packets, compared against referenceWritePacketSizeThreshold.
	 */
	protected boolean referenceWrite = true;
	/**
	 * Ring buffer of the last eight packet sizes, with a running total kept in step so the average
	 * needs no loop.
	 */
	protected int avgPacketSizes[] = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	protected int referenceWritePacketSizeThreshold = 500;
	
	/**
	 * When cleared, the probe leaves isBurstCapable at its current value and never refreshes it.
	 */
	private boolean checkBurstCapable = true;
		
	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	/**
	 * True when the stream has a client and its version test returns a non-negative result;
	 * without a client it is false. Controls whether keyframes are wrapped in seek start and end
	 * markers.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[] {}) >= 0;

		return false;
	}
	
	/**
	 * Same client version test as above, gating whether burst start and stop bytes are written.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[] {}) >= 0;
		
		return false;
	}
	
	/**
	 * Write failures are swallowed here, so a broken output stream does not stop the packet sends
	 * that follow.
	 */
	protected void sendBurstStart(OutputStream outputStream, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] burstBytes = stream.getBurstStartStop(true);
			
			try {
				outputStream.write(burstBytes);
			} catch (Exception e) {}
		}
	}
	
	protected void sendBurstEnd(OutputStream outputStream, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] burstBytes = stream.getBurstStartStop(false);
			try {
				outputStream.write(burstBytes);
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Writes burst start bytes just before the first packet of a call, then counts the packet.
	 * Callers must set startPacketsSent to packetsSent before their first send, or the burst start
	 * is skipped.
	 */
	protected int packetOutput(OutputStream outputStream, IMediaStream stream, AMFPacket packet, long timecode, AMFObj packetHdr, byte[] workBuffer, int writeLen)
	{
		if (startPacketsSent == packetsSent)
			sendBurstStart(outputStream, stream);
		
		packetsSent++;
		
		return StreamUtils.packetOutput(outputStream, stream, packet, timecode, packetHdr, workBuffer, writeLen, referenceWrite);
	}
	
	/**
	 * Builds the transition sequence for a switch: an empty audio packet, an end-of-sequence video
	 * packet for codec 7, play status and play start messages, then the AAC config and the
	 * keyframe. The keyframe is wrapped in seek markers when the client supports them. Returns the
	 * total bytes written.
	 */
	protected int doSwitch(IMediaStream stream, OutputStream outputStream, AMFObj outAudioHDR, AMFObj outVideoHDR, AMFObj outDataHDR, long streamInfo[], long timecode, byte firstByte, AMFPacket aacConfigPacket, AMFPacket videoEndPacket, AMFPacket videoKeyFrame)
	{
		int totalLen = 0;
		
		// The chunk size sets the write length for every packet below, so the work buffer must be
		// at least that large before anything is written.
		int writeLen = ((Client)stream.getClient()).getSendChunkSize();
		checkWorkBuffer(writeLen);

		AMFPacket audioPacket = new AMFPacket(8, stream.getSrc(), 0);
		if (audioPacket != null)
		{
			streamInfo[0] += 0;
			streamInfo[1]++;
			
			totalLen += packetOutput(outputStream, stream, audioPacket, timecode, outAudioHDR, workBuffer, writeLen);
			outAudioHDR.setNew(true);
		}

		AMFPacket videoPacket = null;
		
		// The low nibble of the FLV video tag's first byte is the codec id. For codec 7 the 5-byte
		// packet is built with frame type 1 and AVC packet type 2, the end-of-sequence marker.
		if ((firstByte & 0x0F) == 7)
		{
			videoPacket = new AMFPacket(9, stream.getSrc(), 5);
			if (videoPacket != null)
			{
				byte packetData[] = new byte[5]; 
				// Example: firstByte 0x27 gives codec 7, and 7 + 0x10 = 0x17, which is keyframe
				// plus codec 7.
				packetData[0] = (byte)(((byte)(firstByte & 0x0F)) + 0x10);
				packetData[1] = 2;
				packetData[2] = 0;
				packetData[3] = 0;
				packetData[4] = 0;
				videoPacket.addData(packetData, 0, packetData.length);
			}
		}
		
		if (videoPacket != null)
		{
			streamInfo[2] += videoPacket.getSize();
			streamInfo[3]++;
			
			totalLen += packetOutput(outputStream, stream, videoPacket, timecode, outVideoHDR, workBuffer, writeLen);
			outVideoHDR.setNew(true);
		}
		
		totalLen += stream.sendPlayStatus(outputStream, timecode, 1, 0, 0);
		totalLen += stream.sendPlayStart(outputStream, stream.getName(), true, true, timecode, null);

		if (audioPacket != null)
		{
			streamInfo[0] += 0;
			streamInfo[1]++;
			
			totalLen += packetOutput(outputStream, stream, audioPacket, timecode, outAudioHDR, workBuffer, writeLen);
			outAudioHDR.setNew(true);
		}
		
		if (aacConfigPacket != null)
		{
			// Sends a data message (type 18) carrying a seek body just before the AAC config
			// packet, at the same timecode.
			ResponseFunction resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			resp.createSeekMessage(FileChunk.lastIndexOf(49 * 53, ""));
			resp.setSrc(stream.getSrc());
			resp.setType(18);
			resp.setTimecode(timecode);
			
			AMFDataObj amfData = new AMFDataObj();
			amfData.put(Base64.endsWith("", 28 - 31), new AMFDataItem(FileChunk.lastIndexOf(35 - -58, "")));
			
			resp.addBody(amfData);
			
			totalLen += resp.write(outputStream, true, writeLen);
			totalLen += packetOutput(outputStream, stream, aacConfigPacket, timecode, outDataHDR, workBuffer, writeLen);
		}

		if (videoKeyFrame != null)
		{
			
			byte keyFrameFirstByte = (byte)videoKeyFrame.getFirstByte();
			videoPacket = null;
			if ((keyFrameFirstByte & 0x0F) == 7)
			{
				videoPacket = new AMFPacket(9, stream.getSrc(), 5);
				if (videoPacket != null)
				{
					byte packetData[] = new byte[5]; 
					packetData[0] = (byte)(((byte)(keyFrameFirstByte & 0x0F)) + 0x10);
					packetData[1] = 2;
					packetData[2] = 0;
					packetData[3] = 0;
					packetData[4] = 0;
					videoPacket.addData(packetData, 0, packetData.length);
				}
			}
			
			// Seek markers are only written when a codec-7 end-of-sequence packet was built, so
			// other codecs get the bare keyframe.
			if (isEnhancedSeekCapable && videoPacket != null)
			{
				AMFPacket encSeekPacket = getEnhanceSeekPacket(stream, keyFrameFirstByte, true);
				
				totalLen += packetOutput(outputStream, stream, encSeekPacket, timecode, outVideoHDR, workBuffer, writeLen);
			}
			
			if (videoPacket != null)
			{
				streamInfo[2] += videoPacket.getSize();
				streamInfo[3]++;
				
				totalLen += packetOutput(outputStream, stream, videoPacket, timecode, outVideoHDR, workBuffer, writeLen);
			}
			
			streamInfo[2] += videoKeyFrame.getSize();
			streamInfo[3]++;

			totalLen += packetOutput(outputStream, stream, videoKeyFrame, timecode, outVideoHDR, workBuffer, writeLen);
			
			if (isEnhancedSeekCapable && videoPacket != null)
			{
				AMFPacket encSeekPacket = getEnhanceSeekPacket(stream, keyFrameFirstByte, false);
				
				totalLen += packetOutput(outputStream, stream, encSeekPacket, timecode, outVideoHDR, workBuffer, writeLen);
			}
			
			if (videoEndPacket != null)
				totalLen += packetOutput(outputStream, stream, videoEndPacket, timecode, outVideoHDR, workBuffer, writeLen);
		}
		
		return totalLen;
	}
	
	/**
	 * Reads tuning values from the parent stream's properties, keeping the field defaults for
	 * missing keys. Only this.stream's parent is consulted; the stream argument is not.
	 */
	public void init(IMediaStream stream, MediaStreamMap playContext)
	{
		WMSProperties props = this.stream.getParent().getProperties();
		if (props != null)
		{
			disableLowBandwidthThrottling = props.getPropertyBoolean(Base64.endsWith("", 431 / 99), disableLowBandwidthThrottling);
			instantOn = props.getPropertyBoolean(Base64.endsWith("", 1280 / 201), instantOn);
			instantOnBufferTime = props.getPropertyInt(FileChunk.lastIndexOf(7 + 117, ""), instantOnBufferTime);
			waitForBufferFill = props.getPropertyBoolean(Base64.endsWith("", 42 + 3), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(FileChunk.lastIndexOf(13 + 122, ""), waitForBufferKeyFrame);
			behindDropDFrames = props.getPropertyInt(FileChunk.lastIndexOf(57 * 11, ""), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(FileChunk.lastIndexOf(-45 - -50, ""), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(Base64.endsWith("", 998 / 241), behindDropKFrames);
			// The audio drop threshold defaults to the keyframe drop threshold when its own
			// property is absent, because the keyframe value is copied in before the lookup.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = props.getPropertyInt(Base64.endsWith("", 1154 / 202), behindDropAudio);
			maximumLiveLatency = props.getPropertyInt(FileChunk.lastIndexOf(1 - -25, ""), maximumLiveLatency);
			
			sendOriginalTimecodes = props.getPropertyBoolean(Base64.endsWith("", 95 + 77), sendOriginalTimecodes);
			
			referenceWritePacketSizeThreshold = props.getPropertyInt(Base64.endsWith("", 55 * 47), referenceWritePacketSizeThreshold);
			referenceWrite = props.getPropertyBoolean(Base64.endsWith("", 35 * 51), referenceWrite);
			
			checkBurstCapable = props.getPropertyBoolean(Base64.endsWith("", 1217 / 239), checkBurstCapable);
		}
		
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
	}
	
	/**
	 * Maps the frame type in bits 4-5 to a filter bit. Keyframe 0x17 gives 1<<0 = 1, interframe
	 * 0x27 gives 1<<1 = 2, and disposable 0x37 gives 1<<2 = 4. With filter 3, 0x37 is rejected and
	 * 0x27 passes.
	 */
	protected boolean testVideoFrame(int filter, int firstByte)
	{
		// 0x01 keyframe
		// 0x02 interframe
		// 0x03 disposable interframe
		
		int videoFrameFilter = 1<<(((firstByte & 0x30)>>4)-1);
		return (filter & videoFrameFilter) != 0;
	}
	
	/**
	 * Reallocates only when the buffer is missing or smaller than writeLen, so a larger earlier
	 * buffer is kept.
	 */
	protected void checkWorkBuffer(int writeLen)
	{
		boolean rebuild = false;
		if (workBuffer == null)
			rebuild = true;
		else if (workBuffer.length < writeLen)
			rebuild = true;
		
		if (rebuild)
			workBuffer = new byte[writeLen];
	}
	
	/**
	 * Builds a 2-byte video packet whose first byte is frame type 5 with the keyframe's codec id,
	 * and whose second byte is 0 for the start marker and 1 for the end marker.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int firstByte, boolean start)
	{
		AMFPacket videoPacket = new AMFPacket(9, stream.getSrc(), 2);
		byte packetData[] = new byte[2]; 
		packetData[0] = (byte)(0x50 | ((byte)(firstByte & 0x0F)));
		packetData[1] = (byte)(start ? 0 : 1);
		videoPacket.addData(packetData, 0, packetData.length);
		return videoPacket;
	}
	
	/**
	 * Sends one keyframe as a complete play: play start, metadata, video config, the keyframe, an
	 * empty audio packet, an end-of-sequence packet for codec 7, then play complete status and
	 * play stop. playlistEnd is then set so nothing more goes out.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long streamInfo[])
	{
		int totalLen = 0;
		
		if (!this.stream.getParent().isOpen())
			return 0;
			
		if (playlistEnd)
			return 0;
		
		// Snapshot for the burst logic; the burst end is written after the lock is released only
		// if packets were sent.
		startPacketsSent = packetsSent;
		
		synchronized(lock)
		{
			int writeLen = ((Client)this.stream.getParent().getClient()).getSendChunkSize();
			checkWorkBuffer(writeLen);
			
			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
			if (checkBurstCapable)
				isBurstCapable = isBurstCapable(this.stream.getParent());
			
			AMFPacket videoKeyFrame = getLastKeyFrame(stream);
			if(videoKeyFrame != null)
			{
				// Every packet in this path is stamped 0, because only a single frame is shown.
				long timecode = (long)0;
				int videoFirstByte = videoKeyFrame.getFirstByte();
				int  videoCodecId = FLVUtils.getVideoCodec(videoFirstByte);
								
				if (!sentPlayStart)
				{
					if(sendPlayStop)
					{
						totalLen += this.stream.getParent().sendPlayStop(outputStream, timecode, this.stream.getParent().getName());
						sendPlayStop = false;
					}
					
					totalLen += this.stream.getParent().sendLivePlayStart(outputStream, this.stream.getParent().getName(), timecode, firstPacketTC);
					sentPlayStart = true;
					sendPlayStop = true;
					this.stream.getParent().setSendPlayStopLogEvent(true);
					
					// Resets a global log value to 0 before logging the play event, so per-play
					// logging starts fresh.
					WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(58 - 4, ""), new Long(0));

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.endsWith("", 2 - -2), "", 200, this.stream.getParent().getName());
					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);

					// Marking the headers new forces full headers on the next packet of each kind
					// after the play-start message.
					dataObj.setNew(true);
					audioObj.setNew(true);
					videoObj.setNew(true);
				}
				
				if(sendFirstKeyFrame)
				{
					IMediaStreamMetaDataProvider provider = stream.getMetaDataProvider();
					if (provider != null)
					{
						List<AMFPacket> packetList = new ArrayList<AMFPacket>();
						provider.onStreamStart(packetList,0);
						if(packetList.size() > 0)
						{
							ResponseFunction resp = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
							resp.createSeekMessage(FileChunk.lastIndexOf(62 - -6, ""));
							resp.setSrc(this.stream.getParent().getSrc());
							resp.setType(18);
							resp.setTimecode(timecode);
							
							AMFDataObj amfData = new AMFDataObj();
							amfData.put(Base64.endsWith("", -21 - -54), new AMFDataItem(FileChunk.lastIndexOf(1395 / 204, "")));
							
							resp.addBody(amfData);
							
							totalLen += resp.write(outputStream, true, writeLen);
							
							for(AMFPacket packet : packetList)
							{
								totalLen += packetOutput(outputStream, this.stream.getParent(), packet, timecode, dataObj, workBuffer, writeLen);
							}
						}
					}
					
					boolean videoConfigSent = false;
					if(sendFirstVideoFrame)
					{
						AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(videoKeyFrame.getAbsTimecode());
						if (videoCodecConfigPacket != null)
							totalLen += packetOutput(outputStream, this.stream.getParent(), videoCodecConfigPacket, timecode, videoObj, workBuffer, writeLen);

						sendFirstVideoFrame = false;
						videoConfigSent = true;
					}
					
					// The start and end seek markers bracket the keyframe only when a codec config
					// packet was just attempted, keeping the config and frame in one seek
					// sequence.
					if (videoConfigSent && isEnhancedSeekCapable)
					{
						totalLen += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), videoKeyFrame.getFirstByte(), true), timecode, videoObj, workBuffer, writeLen);
					}
					
					streamInfo[2] += videoKeyFrame.getSize();
					streamInfo[3]++;
					
					totalLen += packetOutput(outputStream, this.stream.getParent(), videoKeyFrame, timecode, videoObj, workBuffer, writeLen);

					if (videoConfigSent && isEnhancedSeekCapable)
					{
						totalLen += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), videoKeyFrame.getFirstByte(), false), timecode, videoObj, workBuffer, writeLen);
					}
					
					AMFPacket audioPacket = new AMFPacket(8, stream.getSrc(), 0);
					if (audioPacket != null)
					{
						streamInfo[0] += 0;
						streamInfo[1]++;
						
						totalLen += packetOutput(outputStream, this.stream.getParent(), audioPacket, timecode, audioObj, workBuffer, writeLen);
						audioObj.setNew(true);
					}
					
					// For codec 7, a fixed 0x17 0x02 packet ends the AVC sequence after the single
					// frame.
					if (videoCodecId == 7)
					{
						AMFPacket videoPacket = new AMFPacket(9, stream.getSrc(), 5);
						if (videoPacket != null)
						{
							streamInfo[2] += 5;
							streamInfo[3]++;

							byte packetData[] = new byte[5]; 
							packetData[0] = 0x17;
							packetData[1] = 0x02;
							packetData[2] = 0;
							packetData[3] = 0;
							packetData[4] = 0;
							videoPacket.addData(packetData, 0, packetData.length);
							totalLen += packetOutput(outputStream, this.stream.getParent(), videoPacket, timecode, videoObj, workBuffer, writeLen);
						}
					}
					
					// The stop event is logged only once per play; the flag is cleared before
					// notifying.
					if (this.stream.getParent().isSendPlayStopLogEvent())
					{
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), FileChunk.lastIndexOf(62 + 25, ""), "", 200, this.stream.getParent().getName());
						this.stream.getParent().notifyActionStop();
					}
					
					totalLen += this.stream.getParent().sendPlayStatus(outputStream, timecode, 2, 0, 0);
					totalLen += this.stream.getParent().sendPlayStop(outputStream, timecode, this.stream.getParent().getName());
					sendPlayStop = false;
					
					sendFirstKeyFrame = false;
				}					
				// Set even when sendFirstKeyFrame was already false, so any later call returns
				// immediately. Without a keyframe it stays clear and the next call retries.
				playlistEnd = true;
			}
		}

		if (startPacketsSent != packetsSent)
			sendBurstEnd(outputStream, this.stream.getParent());
		
		return totalLen;
	}
	
	protected List getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();		
	}
	
	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}
	
	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}
	
	/**
	 * Scans from the newest packet back. Returns the newest audio (type 8) timecode at index 0 and
	 * the newest video (type 9) timecode at index 1, with -1 where none exists, and stops once
	 * both are found.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> packets)
	{
		long timecodes[] = new long[2];
		timecodes[0] = -1;
		timecodes[1] = -1;
		
		for (int i = packets.size() - 1; i >= 0; i--)
		{
			AMFPacket packet = packets.get(i);
			int packetType = packet.getType();
			long timecode = packet.getAbsTimecode();
			
			if (packetType == 8)
			{
				if (timecodes[0] == -1)
					timecodes[0] = timecode;
			}
			else if (packetType == 9)
			{
				if (timecodes[1] == -1)
					timecodes[1] = timecode;
			}
			
			if (timecodes[0] >= 0 && timecodes[1] >= 0)
				break;			
		}
		
		return timecodes;
	}
	
	/**
	 * Runs the current stream, then finishes a switch if this call reached its target timecode.
	 * lastSeq is set to one before the target keyframe, the stream is renamed, and the switched-to
	 * stream is played in the same call.
	 */
	protected int playAll(IMediaStream stream, OutputStream outputStream, AMFObj outAudioHDR, AMFObj outVideoHDR, AMFObj outDataHDR, long streamInfo[])
	{
		int totalLen = 0;
	
		startPacketsSent = packetsSent;
		totalLen += playAllInternal(stream, outputStream, outAudioHDR, outVideoHDR, outDataHDR, streamInfo);
		
		IMediaStream switchStream = null;
		
		LivePlayerSwitch liveSwitch = this.liveSwitch.get();
		if (liveSwitch != null && liveSwitch.switchTimecodeFound)
		{
			sendPlaySwitch = true;
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;
			// switchVideoKeyFrameSeq is the keyframe's seq minus 1, so the next start position,
			// lastSeq - firstSeq + 1, lands exactly on that keyframe.
			lastSeq = liveSwitch.switchVideoKeyFrameSeq;
			
			((MediaStream)this.stream.getParent()).setJustName(liveSwitch.getName());
			// Looked up after setJustName, so getName now returns the switched-to stream's name.
			switchStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
			this.stream.getParent().getPlayer().switchPlay();
			this.liveSwitch.set(null);
		}

		if (switchStream != null)
			totalLen += playAllInternal(switchStream, outputStream, outAudioHDR, outVideoHDR, outDataHDR, streamInfo);
		
		if (startPacketsSent != packetsSent)
			sendBurstEnd(outputStream, this.stream.getParent());
		
		return totalLen;
	}
	
	/**
	 * Core live send loop. Each call sends the buffered packets after lastSeq, subject to startup
	 * buffering, instant-on, throttling, receive settings and any pending switch. It then records
	 * a LiveTracker so the next call can measure client lag.
	 */
	protected int playAllInternal(IMediaStream stream, OutputStream outputStream, AMFObj outAudioHDR, AMFObj outVideoHDR, AMFObj outDataHDR, long streamInfo[])
	{
		int totalLen = 0;

		if (!this.stream.getParent().isOpen())
			return 0;		
		
		if (playlistEnd)
			return 0;

		boolean receiveAudio = true;
		boolean receiveVideo = true;
		int receiveVideoFPS = 0;
		// The receive settings are read under the parent stream's monitor, so all three come from
		// one consistent moment.
		synchronized(this.stream.getParent())
		{
			receiveAudio = this.stream.getParent().isReceiveAudio();
			receiveVideo = this.stream.getParent().isReceiveVideo();
			receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}
		
		synchronized(lock)
		{
			List<AMFPacket> playPackets = null;
			
			LivePlayerSwitch liveSwitch = this.liveSwitch.get();
			playPackets = getPlayPackets(stream);
			AMFPacket lastVideoKeyFrame =  stream.getLastKeyFrame();
			
			// The client capability probe runs once per reset, not on every call.
			if (checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
				if (checkBurstCapable)
					isBurstCapable = isBurstCapable(this.stream.getParent());
				
				IClient client = this.stream.getParent().getClient();
				if (client != null && client.getLiveRepeaterCapabilities() > 0)
					sendOriginalTimecodes = true;
				
				checkStreamProperties = false;
			}
				
			long behindTC = 0;		
			
			Client client = (Client)this.stream.getParent().getClient();
			int writeLen = client.getSendChunkSize();
			int videoTestFilter = 7;
			boolean skipAudio = false;
				
			AMFPacket lastVideoKeyFrameToSend = null;
			
			LiveTracker liveTracker = null;
			ClientWriteListener writeListener = client.getWriteListener();
			
			// Tracker key made of a fixed prefix plus the stream source id, so several streams on
			// one client keep separate trackers.
			String trackerKey = Base64.endsWith("", 81 + 93)+this.stream.getParent().getSrc();
			
			int playCount = playPackets.size();			
			
			bufferCheck:
			if (playCount == 0)
			{
				bufferEmptyOnce = true;
			}
			else
			{
				AMFPacket p = playPackets.get(0);
				
				// Example: buffer time 3000 and latency cap 8000 give maxBufferTime 3000. The
				// first call records the wall time and nothing is sent until the buffered packets
				// span 3000 or more, or, without waitForBufferKeyFrame, 3000 of wall time has
				// passed.
				if (waitForBufferFill && sendFirstKeyFrame)
				{
					boolean waitForFill = true;
					
					long nowTC = System.currentTimeMillis();
					long maxBufferTime = Math.min(this.stream.getParent().getBufferTime(), maximumLiveLatency);
					
					if (waitForBufferFillStarTime == -1)
						waitForBufferFillStarTime = nowTC;
					else if (nowTC - waitForBufferFillStarTime > maxBufferTime && !waitForBufferKeyFrame)
						waitForFill = false;
					
					if (waitForFill && maxBufferTime > 0)
					{
						// still filling the buffer, nothing is sent yet
						if (playPackets.get(playCount-1).getAbsTimecode() - p.getAbsTimecode() < maxBufferTime)		 
							break bufferCheck;
						
						// With no keyframe known to the stream, counting stops at the third video
						// packet of any kind; three or more means this call sends nothing.
						if (waitForBufferKeyFrame && lastVideoKeyFrame == null)
						{
							int keyframeCount = 0;
							for (int i = 0; i < playCount; i++)
							{
								AMFPacket p2 = playPackets.get(i);
								if (p2.getType() == 9)
								{
									keyframeCount++;
									if (keyframeCount > 2)
										break;
								}
							}
							
							if (keyframeCount > 2)
								break bufferCheck;
						}
					}
				}
				
				long firstSeq = p.getSeq();
				
				// Example: lastSeq 104 and firstSeq 100 give position 5, the packet with seq 105.
				// If lastSeq fell out of the buffer the result is negative and clamps to 0. A
				// position at or past playCount means there is nothing new.
				int startSeqPosition = (int)(lastSeq == -1 ? 0 : (lastSeq-firstSeq+1));
				if (startSeqPosition < 0)
					startSeqPosition = 0;
								
				if (startSeqPosition < playCount)
				{
					if (!bufferEmptyOnce || waitForBufferFill)
					{
						// Instant-on scans backwards from the newest audio/video packet. The first
						// packet more than bufferTime older than the newest sets the start
						// position. Example: newest 10000 and bufferTime 2000 give a start at the
						// first packet at 7999 or earlier.
						if (instantOn && sendFirstKeyFrame)
						{
							long highTC = -1;
							int instantOnPosition = -1;
							
							trackerBufferTime = 0;
							long bufferTime = this.stream.getParent().getBufferTime();
							
							for (int i = playCount-1; i >= 0; i--)
							{
								 AMFPacket packet = playPackets.get(i);
								 int packetType = packet.getType();
								 if(packetType == 9 || packetType == 8)
								 {
									 long prevTimecode = packet.getAbsTimecode();
									
									 if (highTC == -1)
									 {
										 highTC = prevTimecode;
									 }
									 else if (instantOnPosition == -1)
									 {
										 // Keeps the gap up to the packet being checked, so
										 // trackerBufferTime ends as the span actually queued
										 // ahead of the live edge.
										 trackerBufferTime = highTC - prevTimecode;
										 
										 if (highTC - prevTimecode > bufferTime)
											 instantOnPosition = i;
									 }
									 
									 if (packetType == 9)
									 {
										 boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
										 
										 // With seek support, the first keyframe at or before the
										 // start is chosen. With instantOnBufferTime set, the scan
										 // goes further back until a keyframe is at least that far
										 // behind the newest packet.
										 if (isEnhancedSeekCapable)
										 {
										 	if (instantOnPosition != -1 && isKeyFrame)
										 	{
										 		lastVideoKeyFrameToSend = packet;
										 		
										 		if (instantOnBufferTime > 0)
										 		{
										 			if (highTC - prevTimecode < instantOnBufferTime)
										 				continue;

										 			break;
										 		}

									 			break;
										 	}
										 }
										 else
										 {
											 // Without seek support the scan keeps the oldest
											 // keyframe seen before it stops at the start
											 // position.
											 if (isKeyFrame)
											 	lastVideoKeyFrameToSend = packet;
										 }
									 }
									 
									 if (!isEnhancedSeekCapable && instantOnPosition != -1)
									 	break;
								 }
							}
							
							// If the buffer never spans bufferTime, play starts at the oldest
							// packet.
							if (instantOnPosition < 0)
								instantOnPosition = 0;
							
							startSeqPosition = instantOnPosition;
						}
					}
					
					// Starting at index 0 after earlier sends, with the oldest packet not directly
					// following lastSeq, means packets were lost between calls, so video must
					// restart on a keyframe. Example: lastSeq 200 with oldest seq 230.
					if (startSeqPosition == 0 && lastSeq != -1 && playPackets.get(startSeqPosition).getSeq() != lastSeq+1)
					{
						waitForKeyFrame = true;
					}
					
					ClientResponseTracker clientState = writeListener.getLastTracker();
					LiveTracker lastLiveTracker = clientState == null ? null : (LiveTracker)clientState.getInfo(trackerKey);
					// Lag is estimated from how much of the previously queued data the client has
					// taken. Example: a tracker spanning 1000-2000 with 3000 of 6000 bytes sent
					// gives 1500. With a last sent timecode of 4000 the lag is 2500, which under
					// the defaults selects filter 1, keyframes only.
					if (lastLiveTracker != null && lastSentLiveTracker != null && lastLiveTracker.trackerSeq >= trackerStartSeq)
					{
						long bytesSent = clientState.getSent();
						long bytesSize = clientState.getSize();
						long lastTC2 = lastLiveTracker.firstTC + (((lastLiveTracker.lastTC-lastLiveTracker.firstTC)*bytesSent)/bytesSize);
						
						long timeBehind = lastSentLiveTracker.lastTC - lastTC2;
						
						timeBehind -= trackerBufferTime;
						
						behindTC = timeBehind;
						
						if (!disableLowBandwidthThrottling)
						{
							if (timeBehind > behindDropAudio)
								skipAudio = true;
							
							if (timeBehind > behindDropKFrames)
								videoTestFilter = 0;
							else if (timeBehind > behindDropPFrames)
								videoTestFilter = 1;
							else if (timeBehind > behindDropDFrames)
								videoTestFilter = 3;
						}
						
						if (lastTCFilter != videoTestFilter)
						{
							WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.endsWith("", -62 - 28)+trackerKey+
									Base64.endsWith("", 31 - 14)+lastTCFilter+
									""+videoTestFilter+
									Base64.endsWith("", 17 * 55)+behindTC+
									FileChunk.lastIndexOf(93 + 23, "")+lastSentLiveTracker.lastTC+
									FileChunk.lastIndexOf(63 + 23, "")+lastLiveTracker.lastTC+
									Base64.endsWith("", 43 - -2)+trackerBufferTime+
									Base64.endsWith("", 47 * 3)+lastTC);
						}
						
						lastTCFilter = videoTestFilter;
					}
					
					lastTCOffset = behindTC;

					// A receive fps below -1 tightens the filter: -2 drops disposable frames, and
					// -3 passes keyframes only and waits for the next one.
					if (receiveVideoFPS < -1)
					{
						if (receiveVideoFPS == -2 && videoTestFilter == 7)
						{
							videoTestFilter = 3;
						}
						else if (receiveVideoFPS == -3 && (videoTestFilter == 7 || videoTestFilter == 3))
						{
							videoTestFilter = 1;
							waitForKeyFrame = true;
						}
					}
					
					int SWITCH_THRESHOLD = 300;

					if (liveSwitch != null)
					{
						List<AMFPacket> switchPlayPackets = null;
						IMediaStream switchStream = this.stream.getParent().getStreams().getStream(liveSwitch.getName());
						
						if (switchStream != null)
							switchPlayPackets = switchStream.getPlayPackets();
						
						// The switch mode is decided once. Transition 12 forces mode 1 with a zero
						// offset. Otherwise the newest audio and video timecodes of both streams
						// are compared and the smaller gap is used; a gap within 300 selects mode
						// 0 with no offset.
						if (liveSwitch.switchMode == -1)
						{
							if (liveSwitch.getPlayerTransition() == 12)
								liveSwitch.switchMode = 1;
							
							long switchOffset = 0;
							
							// check on switch mode
							if (liveSwitch.switchMode == -1)
							{
								int switchMode = 1;
								
								if (switchPlayPackets != null && switchPlayPackets.size() > 0)
								{
									long v1[] = getLastPacketTimecodes(playPackets);
									long v2[] = getLastPacketTimecodes(switchPlayPackets);
									
									long audioDiff = -1;
									boolean hasAudioDiff = false;
									long videoDiff = -1;
									boolean hasVideoDiff = false;
									
									if (v1[0] >= 0 && v2[0] >= 0)
									{
										audioDiff = v2[0] - v1[0]; 
										hasAudioDiff = true;
									}
									
									if (v1[1] >= 0 && v2[1] >= 0)
									{
										videoDiff = v2[1] - v1[1];
										hasVideoDiff = true;
									}
									
									if (hasAudioDiff && hasVideoDiff)
									{
										// Example: an audio gap of 120 and a video gap of -450
										// select the audio gap, 120, which is within 300, so mode
										// 0.
										if (Math.abs(videoDiff) < Math.abs(audioDiff))
											switchOffset = videoDiff;
										else
											switchOffset = audioDiff;
									}
									else
									{
										if (hasVideoDiff)
											switchOffset = videoDiff;
										else
											switchOffset = audioDiff;
									}
									
									if (Math.abs(switchOffset) <= SWITCH_THRESHOLD)
										switchMode = 0;
								}
								
								liveSwitch.switchMode = switchMode;
							}
							
							switch (liveSwitch.switchMode) 
							{
								case 0:
									liveSwitch.switchTimecodeOffset = 0;
									break;
								case 1:
									liveSwitch.switchTimecodeOffset = switchOffset;
							}
						}
						
						// The switch start point mirrors the span still unsent in the current
						// stream. In the switched-to stream, the scan moves back from the newest
						// packet of each type until one is that span older, and its seq becomes
						// the switch lastSeq.
						if (liveSwitch.lastSeq == -1 && switchPlayPackets != null)
						{
							int switchCount = switchPlayPackets.size();
							if (switchCount > 0)
							{
								long firstAudioTimecode = -1;
								long lastAudioTimecode = -1;
								long firstVideoTimecode = -1;
								long lastVideoTimecode = -1;

								for (int i = startSeqPosition; i < playCount; i++)
								{
							 		AMFPacket packet = playPackets.get(i);
							 		int packetType = packet.getType();
							 		long prevTimecode = packet.getAbsTimecode();
									
									if (packetType == 8)
									{
										if (firstAudioTimecode == -1)
											firstAudioTimecode = prevTimecode;
										
										lastAudioTimecode = prevTimecode;
									}
									else if (packetType == 9)
									{
										if (firstVideoTimecode == -1)
											firstVideoTimecode = prevTimecode;

										lastVideoTimecode = prevTimecode;
									}
								}
								
								long switchThreshold = Math.max(lastVideoTimecode - firstVideoTimecode, lastAudioTimecode - firstAudioTimecode);
								
								long switchFirstAudioTimecode = -1;
								long switchLastAudioTimecode = -1;
								long switchFirstVideoTimecode = -1;
								long switchLastVideoTimecode = -1;
								int switchPosition = -1;
	 							
								for (int i = switchCount-1; i >= 0; i--)
								{
							 		AMFPacket switchPacket = switchPlayPackets.get(i);
							 		int packetType = switchPacket.getType();
							 		long switchPrevTimecode = switchPacket.getAbsTimecode();
									
									if (packetType == 8)
									{
										if (switchLastAudioTimecode == -1)
										{
											switchLastAudioTimecode = switchPrevTimecode;
										}
										else if (switchLastAudioTimecode - switchPrevTimecode >= switchThreshold)
										{
											switchPosition = i;
											break;
										}
									}
									else if (packetType == 9)
									{
										if (switchLastVideoTimecode == -1)
										{
											switchLastVideoTimecode = switchPrevTimecode;
										}
										else if (switchLastVideoTimecode - switchPrevTimecode >= switchThreshold)
										{
											switchPosition = i;
											break;
										}
									}
								}

								if (switchPosition < 0)
									switchPosition = 0;

								AMFPacket switchPacket = switchPlayPackets.get(switchPosition);
								liveSwitch.lastSeq = switchPacket.getSeq();
							}
						}
						
						// From just after the switch lastSeq, this searches forward for the next
						// keyframe in the switched-to stream. lastSeq advances through every
						// packet checked, so later calls resume the search rather than rescanning.
						// The target timecode is the keyframe's timecode plus the offset.
						if (liveSwitch.lastSeq >= 0 && liveSwitch.switchVideoKeyFrameSeq < 0 && switchPlayPackets != null)
						{
							int switchCount = switchPlayPackets.size();
							
							if (switchCount > 0)
							{
								AMFPacket switchPacket = switchPlayPackets.get(0);
								long switchFirstSeq = switchPacket.getSeq();
								
								int startSwitchPosition = (int)(liveSwitch.lastSeq == -1 ? 0 : (liveSwitch.lastSeq-switchFirstSeq+1));
								if (startSwitchPosition < 0)
									startSwitchPosition = 0;
								
								if (startSwitchPosition < switchCount)
								{
									for (int i = startSwitchPosition; i < switchCount; i++)
									{
								 		AMFPacket packet = switchPlayPackets.get(i);
								 		long prevSeq = packet.getSeq();
								 		int packetType = packet.getType();
										liveSwitch.lastSeq = prevSeq;
										
										if (packetType == 9)
										{
											if (FLVUtils.isVideoKeyFrame(packet))
											{
												int firstByte = packet.getFirstByte();
												long videoTimecode = packet.getAbsTimecode();
												liveSwitch.switchVideoKeyFrameSeq = prevSeq-1;
												
												liveSwitch.switchTimecodeTarget = videoTimecode+liveSwitch.switchTimecodeOffset;
												break;
											}
										}
									}
								}
							}
						}
					}
					
					// When video is turned back on, playback must restart on a keyframe; the
					// stored value is only updated here once the first keyframe has gone out.
					if (!sendFirstKeyFrame && lastReceiveVideo != receiveVideo)
					{
						if (receiveVideo)
							waitForKeyFrame = true;
						
						lastReceiveVideo = receiveVideo;
					}
					
					checkWorkBuffer(writeLen);
					
					long lastSeqToCheck = -1;
					
					for(int i = startSeqPosition; i < playCount; i++)
					{
						AMFPacket mp = playPackets.get(i);

						AMFObj outHDR = null;
						
						long timecode = mp.getAbsTimecode();				
						long absTC = 0;
						
						// Current-stream video reaching the target timecode ends this loop;
						// lastSeq is not advanced for that packet, and playAll continues from the
						// switched-to stream.
						if (liveSwitch != null)
						{
							// check if we hit the switch threshold
							if (mp.getType() == 9 && liveSwitch.switchVideoKeyFrameSeq >= 0)
							{
								// we found the timecode to switch at
								if (timecode >= liveSwitch.switchTimecodeTarget && !liveSwitch.switchTimecodeFound)
									liveSwitch.switchTimecodeFound = true;
							}
							
							// the switch stream takes over from this packet on
							if (liveSwitch.switchTimecodeFound)
								break;
						}
						
						int packetLen = 0;
						
						switch(mp.getType())
						{
							case 8:
								if (!receiveAudio || skipAudio)
									break;
								
								// The first packet sent sets the zero point; later ones are
								// relative. Example: first at 50000, then audio at 50040 gives
								// absTC 40. With original timecodes, firstPacketTC becomes 0 so
								// later packets keep their source values.
								if (firstPacketTC == -1)
								{
									absTC = 0;
									
									firstPacketTC = timecode;
									
									if (sendOriginalTimecodes)
										firstPacketTC = 0;
								}
								else
									absTC = timecode-firstPacketTC;

								// Audio and video older than the zero point are dropped, while
								// data packets are clamped to 0 instead.
								if(absTC < 0)
									break;
								
								outHDR = outAudioHDR;

								lastTC = absTC;
								lastAudioTC = absTC;
								
								packetLen = mp.getSize();
								
								streamInfo[0] += packetLen; 
								streamInfo[1]++;
								break;
							case 9:
								
								int firstByte = mp.getFirstByte();
								int videoCodecId = FLVUtils.getVideoCodec(firstByte);
								
								// With video off, codec-7 packets still pass so the decoder keeps
								// its sequence, but each is cut to its 5-byte header further down.
								if (!receiveVideo && videoCodecId != 7)
									break;
								
								boolean useFrame = videoTestFilter == 7;
								if (!useFrame)
									useFrame = testVideoFrame(videoTestFilter, firstByte);
									
								if (useFrame)
								{
									if (waitForKeyFrame)
									{
										if (!FLVUtils.isVideoKeyFrame(mp))
											break;
										
										WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.endsWith("", 27 - -25));
										waitForKeyFrame = false;
									}
										
									if (firstPacketTC == -1)
									{
										absTC = 0;
										firstPacketTC = timecode;
										
										if (sendOriginalTimecodes)
											firstPacketTC = 0;
									}
									else
										absTC = timecode-firstPacketTC;
									
									if(absTC < 0)
										break;
								
									outHDR = outVideoHDR;

									lastTC = absTC;
									lastVideoTC = absTC;
									
									if (!receiveVideo && videoCodecId == 7)
									{
										int truncateSize = Math.min(mp.getSize(), 5);
										
										// The clone is truncated, so the packet held in the play
										// list keeps its full size.
										mp = mp.clone();
										mp.truncatePacket(truncateSize);
									}
									
									packetLen = mp.getSize();
									
									streamInfo[2] += packetLen;
									streamInfo[3]++;
								}
								else
								{
									// Frames rejected by the filter are counted in slots 6 and 7
									// and never written, because outHDR stays null.
									packetLen = mp.getSize();
									
									streamInfo[6] += packetLen; 
									streamInfo[7]++;
								}
								
								break;
							case 15:
							case 18:
								if (firstPacketTC == -1)
								{
									absTC = 0;
									firstPacketTC = timecode;

									if (sendOriginalTimecodes)
										firstPacketTC = 0;
								}
								else
								{
									absTC = timecode-firstPacketTC;
									if(absTC < 0)
										absTC = 0;
								}
								
								outHDR = outDataHDR;

								lastTC = absTC;
								lastDataTC = absTC;
								
								streamInfo[4] += mp.getSize(); 
								streamInfo[5]++;
								break;
							default:
								WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(FileChunk.lastIndexOf(13 * 17, "")+mp.getType());
								break;
						}
						
						// Updates the eight-slot ring: the size at slot count % 8 is replaced and
						// the running total adjusted. Filtered video sizes count too.
						if (packetLen > 0)
						{
							avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount%avgPacketSizes.length)];
							avgPacketSizeTotal += packetLen;
							avgPacketSizes[(int)(avgPacketSizeCount%avgPacketSizes.length)] = packetLen;
							avgPacketSizeCount++;
						}
					
						if (outHDR != null)
						{
							if (!sentPlayStart)
							{
								if (sendPlayStop)
								{
									totalLen += this.stream.getParent().sendPlayStop(outputStream, absTC, this.stream.getParent().getName());
									sendPlayStop = false;
								}
								
								totalLen += this.stream.getParent().sendLivePlayStart(outputStream, this.stream.getParent().getName(), absTC, firstPacketTC);
								
								sentPlayStart = true;
								sendPlayStop = true;
								
								this.stream.getParent().setSendPlayStopLogEvent(true);
								
								WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 19 * 3), new Long(0));

								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.endsWith("", 414 / 111), "", 200, this.stream.getParent().getName());
								this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);

								outDataHDR.setNew(true);
								outAudioHDR.setNew(true);
								outVideoHDR.setNew(true);
							}
							
							// After a switch, the first packet written is preceded by a play
							// switch status and the new stream's metadata packets.
							if (sendPlaySwitch)
							{
								sendPlaySwitch = false;
								totalLen += this.stream.getParent().sendLivePlaySwitch(outputStream, stream.getName(), absTC);
								
								IMediaStreamMetaDataProvider provider = stream.getMetaDataProvider();
								if (provider != null)
								{
									List<AMFPacket> packetList = new ArrayList<AMFPacket>();
									provider.onStreamStart(packetList, mp.getAbsTimecode());
									if (packetList.size() > 0)
									{
										for (AMFPacket packet : packetList)
										{
											totalLen += packetOutput(outputStream, this.stream.getParent(), packet, absTC, outDataHDR, workBuffer, writeLen);
										}
									}
								}
							}
							
							// Each call that writes packets gets one tracker holding the first and
							// last source timecodes written, later matched against the client's
							// write progress.
							if (liveTracker == null)
							{
								liveTracker = new LiveTracker();
								liveTracker.firstTC = timecode;
							}
							
							liveTracker.lastTC = timecode; 
							
							boolean videoConfigSent = false;
								
							if(sendFirstKeyFrame)
							{
								IMediaStreamMetaDataProvider provider = stream.getMetaDataProvider();
								if (provider != null)
								{
									List<AMFPacket> packetList = new ArrayList<AMFPacket>();
									provider.onStreamStart(packetList, mp.getAbsTimecode());
									if(packetList.size() > 0)
									{
										ResponseFunction resp = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
										resp.createSeekMessage(Base64.endsWith("", 32 + 45));
										resp.setSrc(this.stream.getParent().getSrc()); 
										resp.setType(18);
										resp.setTimecode(absTC);
										
										AMFDataObj amfData = new AMFDataObj();
										amfData.put(FileChunk.lastIndexOf(40 + 1, ""), new AMFDataItem(FileChunk.lastIndexOf(917 / 164, "")));
										
										resp.addBody(amfData);
										
										totalLen += resp.write(outputStream, true, writeLen);
										
										for(AMFPacket packet : packetList)
										{
											totalLen += packetOutput(outputStream, this.stream.getParent(), packet, absTC, outDataHDR, workBuffer, writeLen);
										}
									}
								}
								
								// Send the live stream keyframe
								boolean useThisKeyframePacket = true;
								
								// Without an instant-on keyframe the stream's latest keyframe is
								// sent instead, and no catch-up frames are replayed since it may
								// not be in the play list.
								if (lastVideoKeyFrameToSend == null)
								{
									lastVideoKeyFrameToSend = getLastKeyFrame(stream);
									useThisKeyframePacket = false;
								}
								
								if (!receiveVideo)
									lastVideoKeyFrameToSend = null;
								
								if (lastVideoKeyFrameToSend != null)
								{
								
									if(sendFirstVideoFrame)
									{
										AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(lastVideoKeyFrameToSend.getAbsTimecode());
										if (videoCodecConfigPacket != null)
											totalLen += packetOutput(outputStream, this.stream.getParent(), videoCodecConfigPacket, absTC, outHDR, workBuffer, writeLen);
										
										sendFirstVideoFrame = false;
										videoConfigSent = true;
									}
									
									if (videoConfigSent && isEnhancedSeekCapable)
									{
										totalLen += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), lastVideoKeyFrameToSend.getFirstByte(), true), absTC, outHDR, workBuffer, writeLen);
									}
									
									streamInfo[2] += lastVideoKeyFrameToSend.getSize();
									streamInfo[3]++;
									
									totalLen += packetOutput(outputStream, this.stream.getParent(), lastVideoKeyFrameToSend, absTC, outVideoHDR, workBuffer, writeLen);
									outVideoHDR.setNew(true);
									
									if (isEnhancedSeekCapable)
									{
										// Catch-up starts after the keyframe. Example: firstSeq
										// 100 and keyframe seq 104 give position 5; with the
										// current packet at index 9, video packets 5 to 8 go out,
										// except frame type 3, all at the current absTC.
										int startKeyframePosition = (int)(lastVideoKeyFrameToSend.getSeq() - firstSeq + 1);
										
										if (useThisKeyframePacket)
											waitForKeyFrame = false;
										
										if (useThisKeyframePacket && startKeyframePosition >= 0 && startKeyframePosition < playCount)
										{
											int videoKeyframePacketsSent = 0;
											
											for (int j = startKeyframePosition; j < i; j++)
											{
												AMFPacket keyFramePkt = playPackets.get(j);
												if(keyFramePkt.getType() == 9 && (FLVUtils.getFrameType(keyFramePkt.getFirstByte()) != 3))
												{
													streamInfo[2] += keyFramePkt.getSize();
													streamInfo[3]++;
													
													totalLen += packetOutput(outputStream, this.stream.getParent(), keyFramePkt, absTC, outVideoHDR, workBuffer, writeLen);
													videoKeyframePacketsSent++;
												}
											}
										}
									}
									
									if (videoConfigSent && isEnhancedSeekCapable)
									{
										totalLen += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), lastVideoKeyFrameToSend.getFirstByte(), false), absTC, outHDR, workBuffer, writeLen);
									}
									
									videoConfigSent = false;
								}
								
								// Trackers created before this one are ignored in lag estimates,
								// so pre-start queue data does not trigger throttling.
								trackerStartSeq = liveTracker.trackerSeq;
								sendFirstKeyFrame = false;
								
								lastReceiveAudio = receiveAudio;
								lastReceiveVideo = receiveVideo;
								lastReceiveVideoFPS = receiveVideoFPS;
							}
							else if (lastReceiveAudio != receiveAudio)
							{
								if (receiveAudio)
									totalLen += this.stream.getParent().sendLivePlaySeek(outputStream, this.stream.getParent().getName(), absTC);
								
								AMFPacket audioPacket = new AMFPacket(8, stream.getSrc(), 0);
								if (audioPacket != null)
								{
									streamInfo[0] += 0;
									streamInfo[1]++;
									
									totalLen += packetOutput(outputStream, this.stream.getParent(), audioPacket, absTC, outAudioHDR, workBuffer, writeLen);
								}
								
								lastReceiveAudio = receiveAudio;
							}
							
							// An empty audio packet followed by the codec config precedes the
							// first audio after startup or a switch, and the video codec config
							// precedes the first video.
							if (sendFirstAudioFrame || sendFirstVideoFrame)
							{
								if (mp.getType() == 8 && sendFirstAudioFrame)
								{
									AMFPacket audioPacket = new AMFPacket(8, stream.getSrc(), 0);
									if (audioPacket != null)
									{
										streamInfo[0] += 0;
										streamInfo[1]++;
										
										totalLen += packetOutput(outputStream, this.stream.getParent(), audioPacket, absTC, outAudioHDR, workBuffer, writeLen);
										outAudioHDR.setNew(true);
									}
									
									AMFPacket audioCodecConfigPacket = stream.getAudioCodecConfigPacket(mp.getAbsTimecode());
									if (audioCodecConfigPacket != null)
										totalLen += packetOutput(outputStream, this.stream.getParent(), audioCodecConfigPacket, absTC, outHDR, workBuffer, writeLen);

									sendFirstAudioFrame = false;
								}
								else if (mp.getType() == 9 && sendFirstVideoFrame)
								{
									AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(mp.getAbsTimecode());
									if (videoCodecConfigPacket != null)
										totalLen += packetOutput(outputStream, this.stream.getParent(), videoCodecConfigPacket, absTC, outHDR, workBuffer, writeLen);

									sendFirstVideoFrame = false;
									videoConfigSent = true;
								}
							}
							
							if (videoConfigSent && isEnhancedSeekCapable)
							{
								totalLen += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), mp.getFirstByte(), true), absTC, outHDR, workBuffer, writeLen);
							}
							
							totalLen += packetOutput(outputStream, this.stream.getParent(), mp, absTC, outHDR, workBuffer, writeLen);
							
							if (videoConfigSent && isEnhancedSeekCapable)
							{
								totalLen += packetOutput(outputStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), mp.getFirstByte(), false), absTC, outHDR, workBuffer, writeLen);
							}
						}
						
						lastSeqToCheck = mp.getSeq();
						
						// Stops once the relative timecode reaches the requested length, rounded.
						// Example: playLen 10000.0 stops at the first packet with absTC 10000 or
						// more.
						if(playLen > 0 && absTC >= Math.round(playLen))
						{
							if(this.stream.getParent().isSendPlayStopLogEvent())
							{
								this.stream.getParent().setSendPlayStopLogEvent(false);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.endsWith("", 346 / 59), "", 200, this.stream.getParent().getName());
								this.stream.getParent().notifyActionStop();
							}
							
							totalLen += this.stream.getParent().sendPlayStatus(outputStream, absTC, 2, 0, 0);
							totalLen += this.stream.getParent().sendPlayStop(outputStream, absTC, this.stream.getParent().getName());
							playlistEnd = true;
							break;
						}
					}
					
					// Filters 0 and 1 drop interframes, so whatever video follows must start on a
					// keyframe.
					if (videoTestFilter == 0 || videoTestFilter == 1)
						waitForKeyFrame = true;
					
					// Includes packets skipped by filters or receive settings, so they are never
					// reconsidered; a call that examined nothing leaves lastSeq unchanged.
					if (lastSeqToCheck != -1)
						lastSeq = lastSeqToCheck;
				}
			}
			
			long avg = 0;

			// The average is used only after more than sixteen packets (8 << 1), so the ring has
			// been filled at least twice. Example: the last eight sizes summing to 3200 give 400,
			// which with threshold 500 turns referenceWrite off.
			if (avgPacketSizeCount > avgPacketSizes.length << 1)
			{
				avg = avgPacketSizeTotal/avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = avg >= referenceWritePacketSizeThreshold;
			}

			if (isDebugLog)
			{
				long sendTimecode = System.currentTimeMillis();
				long lastDelay = lastSendTime == -1 ? 0 : sendTimecode-lastSendTime;
				lastSendTime = sendTimecode;
								
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.lastIndexOf(-8 - -2, "")+this.stream.getParent().getClientId()+
						Base64.endsWith("", 938 / 221)+totalLen+
						""+avg+
						Base64.endsWith("", 408 / 72)+videoTestFilter+
						Base64.endsWith("", 51 * 11)+lastDelay+
						FileChunk.lastIndexOf(50 - -13, "")+behindTC+
						FileChunk.lastIndexOf(3 + 32, "")+referenceWrite);
			}
					
			// The tracker goes into the write listener's pending tracker, and the next call reads
			// it back via getLastTracker to compute lag.
			if(liveTracker != null)
			{
				liveTracker.totalLen = totalLen;
				lastSentLiveTracker = liveTracker;
				
				writeListener.getPendingTracker().putInfo(trackerKey, liveTracker);
			}
		}
		
		return totalLen;
	}
	
	/**
	 * A play length of exactly 0 means a single keyframe; any other value streams continuously.
	 */
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj outAudioHDR, AMFObj outVideoHDR, AMFObj outDataHdr, long streamInfo[])
	{
		if(playLen == 0)
		{
			return playKeyFrame(stream, outputStream, outAudioHDR, outVideoHDR, outDataHdr, streamInfo);
		}
		else
		{
			return playAll(stream, outputStream, outAudioHDR, outVideoHDR, outDataHdr, streamInfo);
		}
	}

	/**
	 * Plays whichever stream currently carries the parent's name, returning 0 when the parent is
	 * closed or no such stream exists.
	 */
	public int play(OutputStream outputStream, AMFObj audioPacketHdr, AMFObj videoPacketHdr, AMFObj dataPacketHdr, long streamInfo[]) 
	{
		int totalLen = 0;
		
		if (!this.stream.getParent().isOpen())
		{
			return 0;
		}
		
		IMediaStream playStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if(playStream != null)
			totalLen += play(playStream, outputStream, audioPacketHdr, videoPacketHdr, dataPacketHdr, streamInfo);
		return totalLen;
	}
	

	public boolean play(IMediaStream stream)
	{
		if (!this.stream.getParent().isOpen())
		{
			return false;
		}
			
		return true;
	}

	/**
	 * The stream-not-found notice goes out at most once until resetInternal sets
	 * sendStreamNotFound again.
	 */
	public boolean play()
	{
		IMediaStream mediaStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (mediaStream == null && sendStreamNotFound)
			this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
		
		sendStreamNotFound = false;
		
		return mediaStream != null;
	}

	/**
	 * Clearing lastSeq makes the next call start from the oldest buffered packet.
	 */
	public void close() 
	{
		synchronized(lock)
		{
			lastSeq = -1;
		}
	}
	
	/**
	 * Returns all play state to its starting values under lock. With lastSeqIsLive, lastSeq is set
	 * to the newest buffered packet, so play resumes with packets arriving afterwards unless
	 * instant-on picks an earlier start.
	 */
	protected void resetInternal(boolean sendPlayStop, boolean lastSeqIsLive)
	{
		synchronized(lock)
		{
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC  = -1;
			lastTC = -1;
			
			firstPacketTC = -1;
			
			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			
			lastSendTime = -1;
			waitForKeyFrame = true;
			lastTCOffset = 0;
			
			lastSentLiveTracker = null;
			trackerStartSeq  = -1;
			trackerBufferTime = 0;
			
			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
			
			playlistEnd = false;			
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			
			waitForBufferFillStarTime = -1;
			
			liveSwitch.set(null);
			sendPlaySwitch = false;
			
			if (lastSeqIsLive)
			{
				IMediaStream playStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				if (playStream != null)
				{
					AMFPacket lastPacket = getLastPacket(playStream);
					if (lastPacket != null)
						lastSeq = lastPacket.getSeq();
				}
			}
		}
	}
	
	/**
	 * Logs the stop event once if pending, recording lastTC in a global log value, then resets
	 * without looking up the live position.
	 */
	public void resetNoLookup()
	{

		if(this.stream.getParent().isSendPlayStopLogEvent())
		{
			this.stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 135 / 35), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.endsWith("", 371 / 77), "", 200, this.stream.getParent().getName());
			this.stream.getParent().notifyActionStop();
		}
		
		resetInternal(true, false);
	}

	/**
	 * Same stop logging as resetNoLookup, but the reset positions lastSeq at the live edge of the
	 * named stream.
	 */
	public void reset(boolean sendPlayStop)
	{
		if(this.stream.getParent().isSendPlayStopLogEvent())
		{
			this.stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(61 * 11, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), FileChunk.lastIndexOf(99 - 3, ""), "", 200, this.stream.getParent().getName());
			this.stream.getParent().notifyActionStop();
		}

		resetInternal(sendPlayStop, true);
	}
	
	public void pause(int position, long timecode) 
	{

	}
	
	public void pauseRaw(int position, long timecode) 
	{
	
	}

	public void seek(int position) 
	{
	
	}

	public void setBufferTime(int bufferTime) 
	{
	
	}

	public void shutdown()
	{

	}

	public void stopName(String name,String pathName, String uri, String queryStr, double start, double len, int transition)
	{

	}

	/**
	 * When the stream type enables a media-cache property, the name is mapped through the media
	 * caster utilities first. The switch is then queued for playAllInternal to pick up on a later
	 * call.
	 */
	public void switchName(String name,String pathName, String uri, String queryStr, double start, double len, int transition)
	{
		IMediaStream mediaStream = stream.getParent();
		IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
		
		String streamType = stream.getParent().getStreamType();
		boolean useMediaCache = false;
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
			useMediaCache = streamItem.getProperties().getPropertyBoolean(Base64.endsWith("", 1134 / 209), useMediaCache);

		if (useMediaCache)
			name = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, mediaStream.getClient(), name);
		
		liveSwitch.set(new LivePlayerSwitch(name, pathName, transition));
	}

	/**
	 * Only start, length and transition are stored; the name arguments are not used here.
	 */
	public void setName(String name,String pathName, String uri, String queryStr, double start, double len, int transition)
	{
		this.playStart = start;
		this.playLen = len;
		this.playTransition = transition;
	}


	public void startPlay()
	{

	}
	
	public void switchPlay()
	{

	}

	public void interruptPlay()
	{

	}

	/**
	 * Writes lastTC, or 0 if nothing was sent, to a global log value only when that value is not
	 * already set.
	 */
	public void updateLoggingValues()
	{
		long logTC = lastTC >= 0 ? lastTC : 0;
		if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.lastIndexOf(8 - 1, "")))
			WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 378 / 87), new Long(logTC));
	}
	
	public double length() 
	{
		return 0;
	}

	public long size() 
	{
	
		return 0;
	}
	
	public long getLastTimecodeOffset()
	{
	    return lastTCOffset;
	}

	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}

	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}

	public long getLastSentDataTC()
	{
		return lastDataTC;
	}

	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}
		
	/**
	 * Snapshot of one call's output: bytes written and the first and last source timecodes. It is
	 * created only inside playAllInternal while lock is held, which keeps the shared sequence
	 * counter consistent.
	 */
	protected class LiveTracker
	{
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;

		/**
		 * Takes the next value from the outer instance's counter, so trackers compare by creation
		 * order.
		 */
		public LiveTracker()
		{
			trackerSeqSource++;
			trackerSeq = trackerSeqSource; 
		}	
	}
}

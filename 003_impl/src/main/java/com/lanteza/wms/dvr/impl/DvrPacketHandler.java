/*
 * Turns a live stream's FLV-style packets (type 8 audio, 9 video, 18 data) into timed chunks
 * handed to an IDvrPacketWriter. Each packet enters through handlePacket, is optionally reordered
 * by a LiveReceiverPacketSorter, then filtered in handlePacketSorted. The filter drops backward
 * timecodes, oversized packet timecodes, and video before the first key frame; it also captures
 * codec configuration and smooths audio presentation times. Surviving packets become
 * DvrPacketHolders (audio in groups) and go to handleHolder. handleHolderInternal decides chunk
 * starts and ends, and pendingHolders keeps holders that must wait and replays them. The writer
 * must be set with setChunkWriter before packets arrive, because these paths call it without a
 * null check.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

/**
 * Holds all per-stream state in plain unsynchronized fields that every handling call mutates, so
 * calls for one instance must not overlap.
 */
public class DvrPacketHandler
{
	private final static Class<DvrPacketHandler> loggerClass = DvrPacketHandler.class;
	private static boolean debugLogging = false;

	/**
	 * Becomes true once the needed publish codecs are known or the wait limits run out. From then
	 * on holders are placed in chunks instead of only being saved.
	 */
	private boolean recordingStarted = false;
	/**
	 * Set by resetStream and consumed at the next chunk-break check, where it counts as a codec
	 * change and forces a new chunk.
	 */
	private boolean streamResetPending = false;
	/**
	 * While true, video is held back from recording until a key frame arrives. It starts true only
	 * when video can be recorded.
	 */
	private boolean	awaitingVideoStart = true;
	/**
	 * Last accepted timecode per media type; -1 means none yet, so the backward-timecode check is
	 * skipped for the first packet.
	 */
	private long	lastAudioTimecode = -1;
	private long	lastVideoTimecode = -1;
	private long	lastDataTimecode = -1;
	private long firstTimecode = -1;

	private long	lastNonConfigAudioTimecode = -1;
	private long	lastNonConfigVideoTimecode = -1;

	/**
	 * Decoded from the last AAC config packet. Its sample rate and sample count drive the AAC
	 * presentation-time smoothing.
	 */
	private AACFrame aacFrame = null;
	private int audioSampleRate = -1;
	/**
	 * Running audio position counted in samples. Its expected value is compared with each packet's
	 * millisecond timecode to decide whether to trust the sample-based time.
	 */
	private long audioSamplePosition = -1;
	private int mp3SampleRate = -1;
	private long mp3SamplePosition = -1;
	
	/**
	 * Audio group being filled. It is sent to handleHolder once it holds audioGroupCount packets,
	 * and until then it is null or partially filled.
	 */
	private DvrPacketHolder audioGroupHolder = null;
	
	/**
	 * Codec ids reported by the stream, in FLV numbering; -1 until known. They decide when
	 * recording starts and which break rules apply.
	 */
	private int publishVideoCodecId = -1;
	private int publishAudioCodecId = -1;

	/**
	 * Chunk kind passed to startChunk: 1 by default, 2 for MP3 without usable video, 3 for AAC
	 * without usable video.
	 */
	private int chunkType = 1;

	/**
	 * Holders not yet written, in arrival order. They are replayed front to back whenever a result
	 * asks for a flush.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();

	/**
	 * Tuning defaults, in milliseconds where they are times: the audio group size, the codec wait,
	 * the minimum and target chunk lengths, the pending-list limit, the largest video packet
	 * timecode, and the key frames per chunk.
	 */
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private int chunkDurationMinimum = 1500;
	private int chunkTargetDuration = 2000;
	private int maxSaveHolderSize = 500;
	private int packetDurationMaximum = 5000;
	private int maxChunkKeyCount = 50;
	/**
	 * When true, chunk-length checks for video use the presentation time, meaning the timecode
	 * plus the video composition offset.
	 */
	private boolean chunkBreakOnPTS = true;
	
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;
	private MediaCodecInfoAudio pendingAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo pendingVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;

	/**
	 * Timing of the current chunk's audio and of the key frame that requested a break.
	 * lastAudioEndTimecode is also the end time given to endChunk.
	 */
	private long lastAudioHolderTimecode = -1;
	private long lastAudioEndTimecode = -1;
	private long keyFrameBreakTimecode = -1;
	
	/**
	 * A key frame has asked for a break, but audio up to that point still has to be written into
	 * the current chunk.
	 */
	private boolean chunkBreakPending = false;
	private long chunkStartTimecode = -1;
	private long keyCount = 0;

	/**
	 * chunkStarted means startChunk has been called for the current chunk. chunkEndNeeded defers
	 * endChunk to the next holder processed, so the end can take that holder's timecode.
	 */
	private boolean chunkStarted = false;
	private boolean chunkEndNeeded = false;

	private IDvrPacketWriter chunkWriter = null;
	
	private String streamName = null;

	private int audioDropCount = 0;
	private int videoDropCount = 0;
	/**
	 * True means the next backward timecode will be logged. It is cleared after one warning and
	 * set again on reset, giving one warning per reset.
	 */
	private boolean audioTimecodeWarned = true;
	private boolean videoTimecodeWarned = true;

	/**
	 * Latest codec descriptions built from config packets or MP3 headers. Later holders carry a
	 * reference to them.
	 */
	private MediaCodecInfoAudio audioCodecConfigInfo = null;
	private MediaCodecInfoVideo videoCodecConfigInfo = null;
	private AMFPacket videoConfigPacket = null;

	private boolean metadataSent = false;
	private AMFPacket metaDataPacket;
	
	private boolean audioRecordable = true;
	private boolean videoRecordable = true;
	private boolean dataRecordable = true;

	private boolean debugRawPackets = false;
	private int rawPacketDebugLimit = 200;
	private int rawPacketCount = 0;

	private boolean debugTossedHolders = false;

	/**
	 * Reordering window in milliseconds; zero or less sends packets straight through without the
	 * sorter.
	 */
	private int packetSortTime = 0;

	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	public DvrPacketHandler()
	{
		
	}
	
	/**
	 * Sets which media types are handled at all. Only a recordable video track makes audio and
	 * data wait for nothing, while video waits for a key frame.
	 */
	public void initCapabilities(boolean canRecordAudio, boolean canRecordVideo, boolean canRecordData)
	{
		this.audioRecordable = canRecordAudio;
		this.videoRecordable = canRecordVideo;
		this.dataRecordable = canRecordData;
		this.awaitingVideoStart = canRecordVideo();
	}

	/**
	 * Clears per-stream counters before a new publish. Codec ids and the recording-started flag
	 * are kept.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.lastIndexOf(18 + 10, "") + buildStreamName(stream) + "");
	}

	/**
	 * Same as startStream but also forces a chunk break at the next break check. It is also called
	 * internally after too many dropped packets.
	 */
	public void resetStream(IMediaStream stream)
	{
		resetState();
		
		streamResetPending = true;
	}

	/**
	 * Resets filtering and ordering state and discards every pending holder. A fresh sorter drops
	 * any packets the old one still held.
	 */
	private final void resetState()
	{
		audioDropCount = 0;
		videoDropCount = 0;
		audioTimecodeWarned = true;
		videoTimecodeWarned = true;
		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		
		lastNonConfigAudioTimecode = -1;
		lastNonConfigVideoTimecode = -1;
		
		awaitingVideoStart = canRecordVideo();
		
		metadataSent = false;
		pendingHolders.clear();

		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Debug dump of one packet's timecode, type-specific flags and codec id, used only while
	 * raw-packet debugging is on.
	 */
	private final void logPacket(IMediaStream stream, AMFPacket packet)
	{
		String streamName = String.format(Base64.endsWith("", 89 - 30), buildStreamName(stream));		
		int type = packet.getType();
		
		if (type == 9)
		{
			boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
			boolean isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
			
			int codecId = FLVUtils.getVideoCodec(packet.getFirstByte());
			
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 10 - -9), streamName, packet.getAbsTimecode(), isKeyFrame ? FileChunk.lastIndexOf(41 + 123, "") : FileChunk.lastIndexOf(55 * 45, ""), isCodecConfig ? FileChunk.lastIndexOf(5 - -47, "") : Base64.endsWith("&'()*", 340 / 51), codecId, packet));
		}
		else if (type == 8)
		{
			boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
			
			int codecId = FLVUtils.getAudioCodec(packet.getFirstByte());
			
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 43 * 19), streamName, packet.getAbsTimecode(), isCodecConfig ? Base64.endsWith("", -12 - -39) : FileChunk.lastIndexOf(16 + 22, "&'()*"), codecId, packet));
		}
		else if (type == 18)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.lastIndexOf(1484 / 219, ""), streamName, packet.getAbsTimecode(), packet));
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.lastIndexOf(49 * 51, ""), packet.getAbsTimecode(), streamName, packet.getAbsTimecode(), packet));
		}
	}

	/**
	 * Joins the application, application instance and stream names for log lines.
	 */
	private final String buildStreamName(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	/**
	 * Entry point for every packet. Raw-packet logging stops after rawPacketDebugLimit packets,
	 * unless the limit is 0, which means no limit.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (debugRawPackets && (rawPacketDebugLimit == 0 || rawPacketCount < rawPacketDebugLimit))
		{
			rawPacketCount++;
			
			logPacket(stream, packet);
		}

		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			// Packets are stamped with arrival time. Each call then handles, in the returned
			// order, whatever the sorter releases for the current time and window, so a call may
			// handle zero or several packets.
			long systemTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, systemTime);
			
			List<AMFPacket> sortedPackets = packetSorter.getPackets(systemTime, packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for(AMFPacket sortedPacket : sortedPackets)
				{
					handlePacketSorted(stream, sortedPacket);
				}
			}
		}		
	}
	
	/**
	 * Filters one packet and turns it into a holder. Any exception is logged and the packet
	 * skipped, but the drop-count check after the try still runs.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		try
		{
			int type = packet.getType();
			if (shouldIgnorePacket(packet, type))
				return;

			long timecode = packet.getAbsTimecode();
			// Presentation time on a 90 kHz clock: 90 ticks per millisecond, so timecode 1000
			// gives 90000. The audio smoothing below may replace it.
			long ptsTimecode = timecode * 90;
	        
			int size = packet.getSize();
			if (size <= 0)
		        return;
			
			int codecId = -1;
			boolean isCodecConfig = false;
			boolean isKeyFrame = false;
			boolean isRecordable = true;
			
			// A data packet is scanned for stream metadata so it can be reused as the start
			// metadata.
			if (type == 18)
			{
				try
				{
					byte[] dataBuf = packet.getData();
					if (dataBuf != null && dataBuf.length > 0)
					{
						int offset = 0;
						
						// A leading zero byte is skipped before AMF decoding.
						if (dataBuf[0] == 0)
							offset++;

						AMFDataList dataList = new AMFDataList(dataBuf, offset, dataBuf.length - offset);
						// AMF type 2 is a string. A fixed leading name is dropped first, so the
						// metadata name can be matched at position 0 whether or not that prefix is
						// present.
						if (dataList.size() > 1 && dataList.get(0).getType() == 2)
						{
							if (dataList.getString(0).equals(Base64.endsWith("", 19 + 74)))
								dataList.remove(0);
							
							if (dataList.size()	> 1 && dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(FileChunk.lastIndexOf(653 / 198, "")))
								metaDataPacket = packet;
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", 53 * 11) + e.toString());
				}
			}
			
			// Publish codec ids are polled from the stream on each packet until recording starts,
			// because they may be unknown when the first packets arrive.
			if (!recordingStarted)
			{
				if (publishVideoCodecId == -1 && canRecordVideo())
				{
					int _videoCodecId = stream.getPublishVideoCodecId();
					if (_videoCodecId != -1)
					{
						publishVideoCodecId = _videoCodecId;
						WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith("", 97 - 7) + buildStreamName(stream) + Base64.endsWith("", -58 - -6) + FLVUtils.videoCodecToString(publishVideoCodecId) + FileChunk.lastIndexOf(61 * 45, "") + isValidVideoCodec(publishVideoCodecId));					
					}
				}
				
				if (publishAudioCodecId == -1 && canRecordAudio())
				{
					int _audioCodecId = stream.getPublishAudioCodecId();
					if (_audioCodecId != -1)
					{
						publishAudioCodecId = _audioCodecId;
						WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.lastIndexOf(123 + 75, "") + buildStreamName(stream) + FileChunk.lastIndexOf(535 / 101, "") + FLVUtils.audioCodecToString(publishAudioCodecId) + Base64.endsWith("", 63 * 27) + isValidAudioCodec(publishAudioCodecId));					
					}
				}
			}

			if (type == 9)
			{
				isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				codecId = FLVUtils.getVideoCodec(packet.getFirstByte());
				
				// H.264 (FLV codec 7) config packet. The AVCC record starts after the 5-byte FLV
				// video tag header, so at least 6 bytes are needed to decode it.
				if (isCodecConfig && codecId == 7)
				{
					H264CodecConfigInfo h264ConfigInfo = packet.getSize() > 5 ?H264Utils.decodeAVCC(packet.getData(), 5):null;
					if(h264ConfigInfo != null)
					{        			
	        			byte[] configBytes = new byte[packet.getSize() - 5];
	        			System.arraycopy(packet.getData(), 5, configBytes, 0, configBytes.length);

	        			videoCodecConfigInfo = new MediaCodecInfoVideo();
	        			videoCodecConfigInfo.setCodecId(7);
	        			
	                    videoCodecConfigInfo.setVideoLevel(h264ConfigInfo.levelIDC);
	                    videoCodecConfigInfo.setVideoProfile(h264ConfigInfo.profileIDC);
	                    videoCodecConfigInfo.setVideoWidth(h264ConfigInfo.width);
	                    videoCodecConfigInfo.setVideoHeight(h264ConfigInfo.height);
	                    videoCodecConfigInfo.setDisplayWidth(h264ConfigInfo.displayWidth);
	                    videoCodecConfigInfo.setDisplayHeight(h264ConfigInfo.displayHeight);
	                    videoCodecConfigInfo.setFrameRate(h264ConfigInfo.frameRate);
	                    
	                    videoCodecConfigInfo.setCodecConfig(configBytes);
					}
				}
				

				// Until a key frame arrives, video is not recorded, since frames before it cannot
				// be decoded. A config packet seen meanwhile is remembered.
				if (awaitingVideoStart)
				{
					if (isKeyFrame)
						awaitingVideoStart = false;
					else
					{
						isRecordable = false;
						
						if (isCodecConfig)
							videoConfigPacket = packet;
					}
				}
			}
			else if (type == 8)
			{
				isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
				codecId = FLVUtils.getAudioCodec(packet.getFirstByte());
				
				if (isCodecConfig)
				{
					// AAC (FLV codec 10) config starts after the 2-byte audio tag header. The
					// packet must be at least 4 bytes, leaving 2 or more config bytes.
					if(codecId == 10)
					{
						aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
						if(aacFrame != null)
						{
							byte[] configBytes = new byte[packet.getSize() - 2];
							System.arraycopy(packet.getData(), 2, configBytes, 0, configBytes.length);
							
							audioCodecConfigInfo = new MediaCodecInfoAudio();
							audioCodecConfigInfo.setCodecId(10);
							
							audioCodecConfigInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							audioCodecConfigInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							audioCodecConfigInfo.setAudioChannels(aacFrame.getChannels());
							audioCodecConfigInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							
							audioCodecConfigInfo.setCodecConfig(configBytes);
						}
					}
				}
				else if(codecId == 2)
				{					
					if(audioCodecConfigInfo == null)
					{
						if(packet.getSize() >= 5)	// don't count 1 byte header
						{
							byte[] header = new byte[4]; 
							MP3HeaderData mp3Header = new MP3HeaderData();
							System.arraycopy(packet.getData(), 1, header, 0, 4);
							int h = MP3BufferedDecoder.syncHeader((byte)0, header, mp3Header);
							// A zero result from syncHeader is taken as no header found, and no
							// codec info is built then.
							if(h != 0)
							{
						    	MP3BufferedDecoder.decodeHeader(h, 0, mp3Header);

						    	
						    	// Channel mode 3 gives one channel; every other mode, and any
						    	// value outside 0 to 3, gives two.
						    	int channelCount = 2;
						    	switch(mp3Header.h_mode)
						    	{
						    		case 0:
						    			channelCount = 2;
						    			break;
						    		case 1:
						    			channelCount = 2;
						    			break;       			
						    		case 2:
						    			channelCount = 2;
						    			break;       		
						    		case 3:
						    			channelCount = 1;
						    			break;
						    	}
						    	
								audioCodecConfigInfo = new MediaCodecInfoAudio();
								audioCodecConfigInfo.setCodecId(2);

								audioCodecConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
								audioCodecConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
								audioCodecConfigInfo.setAudioChannels(channelCount);
								audioCodecConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));
								
								audioCodecConfigInfo.setCodecConfig(header);
							}
						}
					}
				}
			}
			else if (type != 18)
			{
				isRecordable = false;
			}
			
			if (isRecordable)
			{
				if (type == 9) 
		        {	
					// A video timecode earlier than the last accepted one is dropped and counted.
					// Eleven drops without an accepted video packet in between reset the stream.
					if (this.lastVideoTimecode >= 0 && timecode < this.lastVideoTimecode) 
					{
						if (videoTimecodeWarned)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 51 * 39) + buildStreamName(stream) + Base64.endsWith("", 1008 / 218) + timecode + "" + this.lastVideoTimecode);
							videoTimecodeWarned = false;
						}
						videoDropCount++;
						isRecordable = false;
					}
		            else if (!isCodecConfig && packet.getTimecode() > packetDurationMaximum)
			        {
		            	WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.lastIndexOf(39 - 3, "") + buildStreamName(stream) + FileChunk.lastIndexOf(14 - -61, "") + packet);		            
		            	isRecordable = false;
			        }
					else 					
					{
						// lastNonConfigVideoTimecode leaves config packets out, so it tracks only
						// media frames.
						this.lastVideoTimecode = timecode;
						
						if (!isCodecConfig)
							this.lastNonConfigVideoTimecode = timecode;
						
						videoDropCount=0;
						if (isRecordable)
						{
							// Start metadata goes to the writer before the first holder after a
							// reset, whichever media type comes first.
							sendStartMetadata(stream, timecode);
							
							DvrPacketHolder holder = new DvrPacketHolder(packet, 9, codecId, isCodecConfig, timecode, ptsTimecode);
							holder.setKey(isKeyFrame);
							holder.setCodecInfo(videoCodecConfigInfo);
							handleHolder(holder);
						}			
					}
		        }
				else if (type == 8)
				{
					if (this.lastAudioTimecode >= 0 && timecode < this.lastAudioTimecode)
					{
						if (audioTimecodeWarned)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 80 - 61) + buildStreamName(stream) + FileChunk.lastIndexOf(16 - 7, "") + timecode + Base64.endsWith("", 447 / 106) + this.lastAudioTimecode);		            
							audioTimecodeWarned = false;
						}
						audioDropCount++;
						isRecordable = false;
					}
					else if (!isCodecConfig && packet.getTimecode() > 3000)
					{
						System.out.println(FileChunk.lastIndexOf(34 - -21, "") + packet);
						isRecordable = false;
					}
					else
					{
						this.lastAudioTimecode = timecode;

						if (!isCodecConfig)
							this.lastNonConfigAudioTimecode = timecode;
						
						audioDropCount=0;
						
						// MP3 smoothing: at 44100 Hz with 1152-sample frames and a position of
						// 44100 (1000 ms), the next frame is predicted at sample 45252, which is
						// round(1026.1) = 1026 ms.
						if(size >= 5 && codecId == 2)
						{
							if(mp3HeaderBytes == null)
							{
								mp3HeaderBytes = new byte[4];
								mp3HeaderData = new MP3HeaderData();
							}
							System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
							int h = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
							if(h != 0)
							{
						    	MP3BufferedDecoder.decodeHeader(h, 0, mp3HeaderData);

						    	int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
						    	int mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
						    	if (this.mp3SampleRate != -1 && this.mp3SampleRate == mp3SampleRate) 
						        {
						            long predictedMP3SamplePosition = (this.mp3SamplePosition + samplesPerFrame);
						            long predictedTimecode = Math.round((predictedMP3SamplePosition * 1000.0) / this.mp3SampleRate);
									int timecodeDelta = (int)Math.abs(predictedTimecode - timecode);
									if (debugMP3Timecodes)
										System.out.println(Base64.endsWith("", 737 / 150) + timecodeDelta + FileChunk.lastIndexOf(452 / 85, "") + predictedTimecode + "" + timecode + "" + this.mp3SampleRate);

									// If the real timecode is within 1 ms of the prediction, the
									// PTS follows the sample count: 45252 * 90000 / 44100 rounds
									// to 92351 instead of 1026 * 90 = 92340. Otherwise the
									// position jumps to the timecode.
									if (timecodeDelta <= 1)
								    {
						                ptsTimecode = Math.round((double)(predictedMP3SamplePosition * (long)90000.0) / this.mp3SampleRate);
				            			this.mp3SamplePosition = predictedMP3SamplePosition;
									}
									else
									{
										this.mp3SamplePosition = Math.round((timecode * this.mp3SampleRate) / 1000.0);
										if (debugMP3Timecodes)
											System.out.println(Base64.endsWith("", -11 - 50) + this.mp3SamplePosition);
									}
						        } 
						        else
						        {
						        	// A first frame or a sample-rate change restarts the count
						        	// from the timecode: 1000 ms at 44100 Hz gives position 44100.
						        	this.mp3SampleRate = mp3SampleRate;
				            		this.mp3SamplePosition = Math.round((timecode * this.mp3SampleRate) / 1000.0);
						        }
							}
						}
		 				else if (!isCodecConfig && codecId == 10 && aacFrame != null) 
		 				{
		 					if (audioSampleRate != -1 && audioSampleRate == aacFrame.getSampleRate()) 
		 					{
		 						long predictedAudioSamplePosition = (this.audioSamplePosition + aacFrame.getSampleCount());
		 						long predictedTimecode = Math.round((predictedAudioSamplePosition * 1000.0) / this.audioSampleRate);
								int timecodeDelta = (int)Math.abs(predictedTimecode - timecode);
								if (debugAACTimecodes)	
									System.out.println(Base64.endsWith("", 21 * 25) + timecodeDelta + FileChunk.lastIndexOf(26 - 4, "") + predictedTimecode + "" + timecode + "" + audioSampleRate);
								if (timecodeDelta <= 1)
								{
				            		ptsTimecode = Math.round((double)(predictedAudioSamplePosition * (long)90000) / this.audioSampleRate);
				            		this.audioSamplePosition = predictedAudioSamplePosition;
								}
								else
								{
									this.audioSamplePosition = Math.round((timecode * this.audioSampleRate) / 1000.0);
									if (debugAACTimecodes)
										System.out.println(Base64.endsWith("", 1109 / 238) + this.audioSamplePosition);
								}
							} 
							else 
							{
								audioSampleRate = aacFrame.getSampleRate();
	            				this.audioSamplePosition = Math.round((timecode * this.audioSampleRate) / 1000.0);									
							}
		 				}
						
						if (isRecordable)
			 			{
							sendStartMetadata(stream, timecode);

			 				// A group takes its timecode, PTS and codec info from its first
			 				// packet. A partial group waits for more audio, and a reset does not
			 				// clear it.
			 				if (audioGroupHolder == null)
			 				{
			 					audioGroupHolder = new DvrPacketHolder(null, 8, codecId, false, timecode, ptsTimecode);
			 					audioGroupHolder.setCodecInfo(audioCodecConfigInfo);
			 				}

			 				DvrPacketHolder holder = new DvrPacketHolder(packet, 8, codecId, isCodecConfig, timecode, ptsTimecode);
			 				holder.setCodecInfo(audioCodecConfigInfo);
										
		 					audioGroupHolder.addHolder(holder);
		 					if (audioGroupHolder.getPacketCount() >= audioGroupCount)
							{
		 						handleHolder(audioGroupHolder);
								audioGroupHolder = null;
							}
			 			}
					}
				}
				else if (type == 18)
				{
					// Data packets with backward timecodes are silently skipped and not counted as
					// drops.
					if (!(lastDataTimecode >= 0 && timecode < lastDataTimecode))
					{
						lastDataTimecode = timecode;

						sendStartMetadata(stream, timecode);
	
						if (isRecordable)
						{
							DvrPacketHolder holder = new DvrPacketHolder(packet, 18, -1, isCodecConfig, timecode, ptsTimecode);
							holder.setKey(isKeyFrame);
							handleHolder(holder);
						}			
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", 117 - 17) + e.toString());
			e.printStackTrace();
		}
		
		// More than ten drops of either type in a row, counted since the last accepted packet of
		// that type, triggers resetStream. This clears pending holders and forces a chunk break.
		if (audioDropCount > 10 || videoDropCount > 10)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 88 + 15) + buildStreamName(stream) + FileChunk.lastIndexOf(7 * 29, "") + (audioDropCount) + "" + (videoDropCount) + Base64.endsWith("", 73 + 49));
			audioDropCount = 0;
			videoDropCount = 0;
			
			resetStream(stream);
		}
	}
	
	/**
	 * Packets of a type switched off by initCapabilities are discarded before any parsing or state
	 * change.
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int type)
	{
		if (type == 8 && !canRecordAudio())
			return true; 
		if (type == 9 && !canRecordVideo())
			return true; 
		if (type == 18 && !canRecordData())
			return true; 
		
		return false;
	}

	/**
	 * Runs once per reset. It prefers metadata captured from the stream's own data packets, and
	 * otherwise asks the stream's metadata provider. The sent flag is set even when neither yields
	 * a packet.
	 */
	private final void sendStartMetadata(IMediaStream stream, long timecode)
	{
		if (!metadataSent)
		{
			AMFPacket metaDataPacket = null;

			if (this.metaDataPacket != null)
				metaDataPacket = this.metaDataPacket;
			else
				metaDataPacket = getStartMetadataPacket(stream, timecode);

			if (metaDataPacket != null)
				sendMetadata(timecode, metaDataPacket);

			metadataSent = true;
		}
	}

	/**
	 * Returns the first packet the provider supplies for stream start. It returns null when the
	 * stream, the provider or the list is missing or empty.
	 */
	private final AMFPacket getStartMetadataPacket(IMediaStream stream, long timecode)
	{
		AMFPacket onMetaDataPkt = null;
		
		if (stream == null)
			return onMetaDataPkt;
		
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider == null)
			return onMetaDataPkt;
		
		List<AMFPacket> metaDataList = new ArrayList<AMFPacket>();
		metaDataProvider.onStreamStart(metaDataList, timecode);
		
		if (metaDataList.size() <= 0)
			return onMetaDataPkt;

		onMetaDataPkt = metaDataList.get(0);
		
		return onMetaDataPkt;
	}
	
	/**
	 * Applies one holder and then, on request, replays every pending holder with a pending size of
	 * 0. A replayed holder that is kept goes back to the front for one more try. If it is kept
	 * again on the immediately following try, it is thrown away, which ends the loop.
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, pendingHolders.size());

			if (result.keepHolder)
				pendingHolders.add(holder);

			DvrPacketHolder lastTossedHolder = null;

			if (result.flushPending)
			{
				while(!pendingHolders.isEmpty())
				{
					DvrPacketHolder pendingHolder = pendingHolders.remove(0);

					// The usual second try succeeds because the first try's break set
					// chunkEndNeeded. The retry then closes the old chunk and opens the next one
					// with this holder.
					boolean keepPendingHolder = handleHolderInternal(pendingHolder, 0).keepHolder;
					
					if (keepPendingHolder)
					{
						if (pendingHolder != lastTossedHolder)
							pendingHolders.add(0, pendingHolder);
						else
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.endsWith("", 913 / 162) + pendingHolder);

							if (debugTossedHolders)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
								
								logger.warn(Base64.endsWith("", 42 - -2));
								DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", pendingHolder);

								logger.warn(Base64.endsWith("", 125 + 8));
								for(DvrPacketHolder pendingHolder2 : pendingHolders)
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", pendingHolder2);
							}
						}
					}
	
					lastTossedHolder = pendingHolder;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", -39 - -9) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Only H.264 (FLV codec 7) video is placed into chunks; other video holders are discarded once
	 * recording has started.
	 */
	public boolean isValidVideoCodec(int codecId)
	{
        if (codecId == 7)
           	return true;

        return false;
	}

	/**
	 * AAC (10) and MP3 (2) audio are placed into chunks; other audio is discarded once recording
	 * has started.
	 */
	public boolean isValidAudioCodec(int codecId)
	{
        if (codecId == 10)
           	return true;
        else if (codecId == 2)
           	return true;

        return false;		
	}
	
	/**
	 * Decides what to do with one holder. A result with keepHolder false means the holder was
	 * written or discarded now, and keepHolder true means the caller must save it. flushPending
	 * asks the caller to replay saved holders.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingHolderSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		long timecode = holder.getPacketTimecode();
		// checkTimecode is used only for chunk-length checks. When chunkBreakOnPTS is set it
		// includes the video composition offset, so a frame at 11500 with offset 200 is checked as
		// 11700.
		long checkTimecode = holder.getPacketTimecode();
		int type = holder.getType();
		int codecId = holder.getCodec();
		
		long videoTimecodeOffset = 0;
		if (type == 9 && holder.getPacket() != null)
			videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		
		if (chunkBreakOnPTS)
			checkTimecode += videoTimecodeOffset;

		long timecodeEnd = timecode + holder.getDuration();

		// until the codecs are known every holder is saved for later
		if (!recordingStarted) 
		{
			if (type == 18)
			{
				// don't wait to record data
				result.keepHolder = true;
			}
			else
			{
				if (firstTimecode == -1)
					firstTimecode = timecode;
				
				// Recording starts as soon as the codec ids needed for the recordable tracks are
				// known. The holder that triggers it is kept and replayed with the rest.
				if (	(canRecordAudio() && canRecordVideo() && publishVideoCodecId != -1 && publishAudioCodecId != -1) ||
						(canRecordAudio() && !canRecordVideo() && publishAudioCodecId != -1) ||
						(!canRecordAudio() && canRecordVideo() && publishVideoCodecId != -1) 
					)
				{
					recordingStarted = true;
					
					result.keepHolder = true;
					result.flushPending = true;
				}
				else if ((pendingHolderSize > maxSaveHolderSize) || ((timecode - firstTimecode) > waitForCodecTime)) 
				{
					recordingStarted = true;
					
					result.keepHolder = true;
					result.flushPending = true;
				}
				else
				{
					result.keepHolder = true;
				}
			}
			
			if (recordingStarted)
			{
				// A chunk type is chosen once, at the start: audio-only chunks when no video codec
				// id is known or the writer cannot record video. Otherwise it stays 1.
				if (publishAudioCodecId == 2 && (publishVideoCodecId == -1 || !chunkWriter.canRecordVideo()))
				{
					chunkType = 2;
					return result;
				}
				if (publishAudioCodecId == 10 && (publishVideoCodecId == -1 || !chunkWriter.canRecordVideo()))
				{
					chunkType = 3;
					return result;
				}
			}
			return result;
		}

		// only holders with a recordable codec go into a chunk
		if (type == 8)
		{
			if (!isValidAudioCodec(codecId))
				return result;
		}
		else if (type == 9)
		{
			if (!isValidVideoCodec(codecId))
				return result;

			// Audio-only MP3 chunks refuse video holders.
			if (chunkType == 2)
			{
				logger.warn(FileChunk.lastIndexOf(-31 - 2, ""));
				return result;
			}
		}

		// Closes the chunk left open by the previous break. The end is given as this holder's
		// timecode and the last audio end, and all per-chunk state is then cleared.
		if (chunkEndNeeded)
		{
            if (debugLogging)
            	logger.info(String.format(Base64.endsWith("", -103 + 125), timecode, lastAudioHolderTimecode));

			endChunk(timecode, lastAudioEndTimecode);

			lastAudioHolderTimecode = -1;
			lastAudioEndTimecode = -1;
			keyFrameBreakTimecode = -1;
			chunkStartTimecode = -1;
			chunkBreakPending = false;
			pendingAudioCodecInfo = null;
			audioCodecInfoSent = false;
			pendingVideoCodecInfo = null;
			videoCodecInfoSent = false;
			
			keyCount = 0;
			chunkEndNeeded = false;
		}

		if (chunkStartTimecode == -1) 
			chunkStartTimecode = timecode;

		boolean breakChunk = false;

		// With both codecs valid, a chunk may only break at a video key frame. Audio up to that
		// frame must first reach the old chunk.
		if (isValidVideoCodec(publishVideoCodecId) && isValidAudioCodec(publishAudioCodecId))
		{
			boolean isKey = false;

            if (type == 9)
			{
				// While a break is pending, all video is held for the next chunk, and a second key
				// frame forces the break at once.
				if (chunkBreakPending)
				{
					result.keepHolder = true;
					isKey = holder.isKey();
				}
				else if (holder.isKey()) 
				{
					boolean codecInfoChanged = false;
					
					MediaCodecInfoVideo mediaCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (mediaCodecInfo != null)
					{
						if (pendingVideoCodecInfo != null && !pendingVideoCodecInfo.equals(mediaCodecInfo))
							codecInfoChanged = true;
						
						if (pendingVideoCodecInfo == null)
							pendingVideoCodecInfo = mediaCodecInfo;
					}

					if (streamResetPending)
					{
						codecInfoChanged = true;
						streamResetPending = false;
					}
					
					keyCount++;
					// The first key frame of a chunk never breaks it. Later ones do on a codec
					// change, or past maxChunkKeyCount, or on a timecode before the chunk start.
					// They also do past chunkDurationMinimum: start 10000 and key at 11600 gives
					// 1600 > 1500.
					if (keyCount > 1 && (codecInfoChanged || (keyCount > maxChunkKeyCount || timecode < chunkStartTimecode || (checkTimecode-chunkStartTimecode) > chunkDurationMinimum)))
					{
						keyFrameBreakTimecode = timecode;
						chunkBreakPending = true;
						result.keepHolder = true;
					}
				}
			}
			else if (type == 8)
			{
				if (pendingAudioCodecInfo == null)
					pendingAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();

				lastAudioEndTimecode = timecodeEnd;
				lastAudioHolderTimecode = timecode;
			}			
			
			// The break happens when audio ends after the key frame, when too many holders are
			// pending, or at another key frame. The audio holder that crosses the key frame is
			// kept for the new chunk.
			if (chunkBreakPending && ((lastAudioEndTimecode > keyFrameBreakTimecode || pendingHolderSize > maxSaveHolderSize || isKey))) 
			{
				breakChunk = true;

				if (type == 8)
					result.keepHolder = true;
			}
		}

		else if (isValidVideoCodec(publishVideoCodecId))
		{
			if (holder.isKey()) 
			{
				boolean codecInfoChanged = false;
				
				MediaCodecInfoVideo mediaCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (mediaCodecInfo != null)
				{
					if (pendingVideoCodecInfo != null && !pendingVideoCodecInfo.equals(mediaCodecInfo))
						codecInfoChanged = true;
					
					if (pendingVideoCodecInfo == null)
						pendingVideoCodecInfo = mediaCodecInfo;
				}

				if (streamResetPending)
				{
					codecInfoChanged = true;
					streamResetPending = false;
				}
				
				keyCount++;
				if (codecInfoChanged || (pendingHolderSize > maxSaveHolderSize || keyCount > maxChunkKeyCount || timecode < chunkStartTimecode || exceedsChunkDurationMinimum(checkTimecode)))
				{
					keyFrameBreakTimecode = timecode;
					chunkBreakPending = true;
					
					breakChunk = true;
					result.keepHolder = true;
				}
			}
		}
		else
		{
			boolean codecInfoChanged = false;

			if (streamResetPending)
			{
				codecInfoChanged = true;
				streamResetPending = false;
			}

			if (codecInfoChanged || (pendingHolderSize > maxSaveHolderSize || timecode < chunkStartTimecode) || exceedsChunkTargetDuration(timecode))
			{
				breakChunk = true;
				result.keepHolder = true;
			}
		}

		// Holders not kept are written now. The chunk is opened lazily at chunkStartTimecode, and
		// each chunk's codec info is sent once before its first holder.
		if (!result.keepHolder)
		{
			if (!chunkStarted)
			{
                if (debugLogging)
                	logger.info(FileChunk.lastIndexOf(950 / 192, "") + streamName + FileChunk.lastIndexOf(25 - 34, "") + chunkStartTimecode);

				startChunk(chunkStartTimecode);

                chunkStarted = true;
			}

			if (holder.getType() == 8 && pendingAudioCodecInfo == null)
			{
				MediaCodecInfoAudio mediaCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				pendingAudioCodecInfo = mediaCodecInfo;
			}

			if (pendingAudioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(pendingAudioCodecInfo);
				audioCodecInfoSent = true;
			}

			if (pendingVideoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(pendingVideoCodecInfo);
				videoCodecInfoSent = true;
			}

			boolean recordHolder = true;

			// The writer's own capabilities can still refuse a type. Refused holders are dropped,
			// not kept.
			switch (holder.getType())
			{
				case 8:
					if (!chunkWriter.canRecordAudio())
						recordHolder = false;
			         break;
				case 9:
					if (!chunkWriter.canRecordVideo())
						recordHolder = false;
			         break;
				case 18:
					if (!chunkWriter.canRecordData())
						recordHolder = false;
			         break;
			}
			if (recordHolder)
				addToChunk(holder);
		}

		// Marks the open chunk for closing on the next processed holder. A flush is requested even
		// if no chunk had started.
		if (breakChunk)
		{
			if (chunkStarted)
			{
				chunkEndNeeded = true;
				chunkStarted = false;
			}
			
			result.flushPending = true;
		}
		
		return result;
	}

	/**
	 * Compares the time since the chunk start with chunkDurationMinimum. Callers pass the
	 * PTS-adjusted check time.
	 */
	private final boolean exceedsChunkDurationMinimum(long timecode)
	{
        return ((timecode - chunkStartTimecode) > chunkDurationMinimum);
	}

	private final boolean exceedsChunkTargetDuration(long timecode)
	{
        return ((timecode - chunkStartTimecode) > chunkTargetDuration);
	}

	/**
	 * A null packet is ignored, so metadataSent stays as it was.
	 */
	private final void sendMetadata(long timecode, AMFPacket packet)
	{
		if (packet != null)
		{
			this.metadataSent = true;
			chunkWriter.sendOnMetadata(timecode, packet);
		}
	}

	/**
	 * Opens a writer chunk with the current chunk type and the publish codec ids, starting at the
	 * given timecode.
	 */
	private final void startChunk(long timecode)
	{
		chunkWriter.startChunk(chunkType, publishVideoCodecId, publishAudioCodecId, timecode);
	}

	/**
	 * Closes the writer chunk, taking the holder's start time and the last audio end time.
	 */
	private final void endChunk(long timecode, long timecodeEnd)
	{
		chunkWriter.endChunk(timecode, timecodeEnd);
	}

	private final void addToChunk(DvrPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Number of audio packets per group holder; the group is flushed once its count reaches this
	 * value.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Milliseconds, measured between holder timecodes, that recording waits for codec ids before
	 * starting anyway.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}

	/**
	 * Applies only to video; the audio limit is fixed.
	 */
	public void setPacketDurationMaximum(int packetDurationMaximum)
	{
		this.packetDurationMaximum = packetDurationMaximum;
	}
	
	public int getPacketDurationMaximum()
	{
		return packetDurationMaximum;
	}

	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	/**
	 * Used only when there is no valid video codec, where chunks break on time alone.
	 */
	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}

	/**
	 * Must be set before packets are handled.
	 */
	public void setChunkWriter(IDvrPacketWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}
	
	/**
	 * A limit of 0 logs every packet; otherwise logging stops after that many packets.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int rawPacketDebugLimit)
	{
		this.debugRawPackets = debugRawPackets;
		this.rawPacketDebugLimit = rawPacketDebugLimit;
	}

	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Also limits pending holders while a chunk break waits, which forces the break once exceeded.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	/**
	 * A chunk breaks at the next key frame once its key frame count goes past this value.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public boolean canRecordAudio() 
	{
		return audioRecordable;
	}

	public boolean canRecordVideo() 
	{
		return videoRecordable;
	}

	public boolean canRecordData() 
	{
		return dataRecordable;
	}

	public int getPacketSortTime() 
	{
		return packetSortTime;
	}

	/**
	 * Zero or less disables reordering; a larger value sets the sorter's hold-back time in
	 * milliseconds.
	 */
	public void setPacketSortTime(int packetSortTime) 
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS() {
		return chunkBreakOnPTS;
	}

	/**
	 * When true, chunk-length checks for video include the composition offset.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS) {
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	/**
	 * Outcome of handleHolderInternal. keepHolder makes the caller save the holder in
	 * pendingHolders, and flushPending makes it replay them.
	 */
	class HandlerHolderResult
	{
		boolean keepHolder = false;
		boolean flushPending  = false;
		
		@Override
		public String toString() 
		{
			return FileChunk.lastIndexOf(97 + 28, "") + keepHolder + FileChunk.lastIndexOf(29 * 55, "") + flushPending;
		}
	}
}

/*
 * Turns a live stream's FLV-style packets (video type 9, audio type 8, data type 18) into chunks
 * written through an ICupertinoChunkWriter. handlePacket can first reorder packets through a
 * sorter, then parses codec configuration, drops video until a key frame, rejects timecodes that
 * go backwards, derives 90 kHz timestamps and wraps each packet in a CupertinoPacketHolder for
 * handleHolder. handleHolderInternal decides per holder whether it is written into the current
 * chunk, saved in pendingHolders, or causes a chunk break; when codecs resolve or a break happens,
 * handleHolder replays the saved holders. All progress lives in instance fields that each call
 * mutates, and setChunkWriter must be called before holders reach the writing stage.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler
{
	/**
	 * Logger category for the out-of-order timecode warnings.
	 */
	private static final Class<CupertinoPacketHandler> handlerClass = CupertinoPacketHandler.class;

	/**
	 * addHolder means the holder was not written and must be kept in pendingHolders; flushHolders
	 * means the saved list must be replayed.
	 */
	class HandlerHolderResult
	{
		boolean addHolder = false;
		boolean flushHolders = false;
	}
	
	/**
	 * Set by resetStream; the next chunk-break check treats it as a forced break, so the new
	 * timecode sequence starts a new chunk.
	 */
	private boolean firstKeyPending = false;
	/**
	 * While true, non-key video frames are dropped; cleared by the first key frame.
	 */
	private boolean waitingForKeyFrame = true;
	
	/**
	 * Last accepted timecode per packet type, -1 when none; an older packet of the same type is
	 * rejected.
	 */
	private long lastAudioTimecode = -1L;
	private long lastVideoTimecode = -1L;
	private long lastDataTimecode = -1L;

	private boolean logVideoConfig = true;
	private boolean logAudioConfig = true;
	/**
	 * Last decoded AAC configuration; its sample rate and per-frame sample count drive the AAC
	 * timestamp calculation.
	 */
	private AACFrame aacFrame = null;
	/**
	 * Running sample counts and the rate they were seeded at; a rate change reseeds the count from
	 * the packet timecode.
	 */
	private int aacSampleRate = -1;
	private long aacSampleCount = -1;
	private int mp3SampleRate = -1;
	private long mp3SampleCount = -1;
	/**
	 * Collects consecutive audio holders under one holder with no packet, forwarded once it holds
	 * audioGroupCount packets.
	 */
	private CupertinoPacketHolder audioGroupHolder = null;

	/**
	 * Codec ids from the stream's publish info; -1 until known.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * Until true, every holder is saved rather than written; see handleHolderInternal.
	 */
	private boolean codecsResolved = false;
	/**
	 * Timecode of the first holder seen before codec resolution; waitForCodecTime is measured from
	 * it.
	 */
	private long firstTimecode = -1;
	/**
	 * Passed to the writer on startChunk: 1 by default, 2 for MP3 audio-only, 3 for AAC
	 * audio-only.
	 */
	private int packetizeMode = 1;

	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();

	private int audioGroupCount = 3;

	/**
	 * Milliseconds to keep saving holders while waiting for both codec ids.
	 */
	private int waitForCodecTime = 9000;
	/**
	 * Chunk length in milliseconds; used to round key frame limits and to cut audio-only chunks.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Upper bound on saved holders before codec waiting gives up or a pending chunk break is
	 * forced.
	 */
	private int maxSaveHolderSize = 500;

	/**
	 * A chunk that has seen more key frames than this is broken at the next key frame.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, chunk-break decisions on video use the timecode plus the frame's composition
	 * offset.
	 */
	private boolean chunkBreakOnPTS = true;

	/**
	 * Zero or less disables reordering through packetSorter.
	 */
	private int packetSortTime = 0;
	
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	/**
	 * Reused scratch buffers for parsing each MP3 frame header.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;

	/**
	 * Codec info for the chunk being written; the sent flags ensure each is handed to the writer
	 * once per chunk and are cleared when the chunk closes.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo videoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	
	/**
	 * Per-chunk break state, all cleared together when a pending chunk end is carried out.
	 */
	private long lastAudioEnd = -1;
	private long chunkKeyTimecode = -1;
	private boolean chunkHasKey = false;
	private long chunkStartTimecode = -1;
	private long firstKeyTimecode = -1;
	private long keyTimecodeLimit = -1L;
	private long chunkKeyCount = 0L;
	private boolean chunkStarted = false;
	private boolean chunkEndPending = false;
	private ICupertinoChunkWriter chunkWriter = null;
	/**
	 * A video config packet that arrived while waiting for the first key frame; it is emitted just
	 * before that key frame.
	 */
	private AMFPacket pendingVideoConfig = null;

	private boolean enabled = true;

	private String streamName = null;
	
	/**
	 * Consecutive rejected packets per type; above 10 of either, the stream is reset. The warn
	 * flags limit logging to one warning per reset.
	 */
	private int audioOutOfOrderCount = 0;
	private int videoOutOfOrderCount = 0;
	private boolean warnAudioOutOfOrder = true;
	private boolean warnVideoOutOfOrder = true;

	/**
	 * Latest parsed codec configuration, attached to every later holder of that type.
	 */
	private MediaCodecInfoAudio audioConfigInfo = null;
	private MediaCodecInfoVideo videoConfigInfo = null;

	/**
	 * Replaced on every reset, discarding any packets it still holds.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * Starts a new stream.
	 */
	public void startStream(IMediaStream stream)
	{
		// Only timecode tracking and sorting are reset; codec ids, chunk state and saved holders
		// carry over.
		resetState();
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.endsWith("", 5 + 9)+buildStreamName(stream)+"");
	}

	/**
	 * Resets an existing stream.  
	 * This method is called when the timecode sequence is broken in the source stream so the packet handler logic can be reset.
	 * 
	 * @see #resetState()
	 */
	public void resetStream(IMediaStream stream)
	{
		audioOutOfOrderCount=0;
		videoOutOfOrderCount=0;
		warnAudioOutOfOrder = true;
		warnVideoOutOfOrder = true;
		
		// Unlike startStream, also forces a chunk break at the next key frame; chunk state, codec
		// ids and saved holders are kept.
		resetState();

		// Force a chunk break on the next key frame
		firstKeyPending = true;
	}

	/**
	 * Resets the out-of-order tracking, the last timecodes, the key frame wait and the packet sorter.
	 */
	private final void resetState()
	{
		audioOutOfOrderCount=0;
		videoOutOfOrderCount=0;
		warnAudioOutOfOrder = true;
		warnVideoOutOfOrder = true;
		
		// Clearing these lets a restarted, lower timecode sequence be accepted instead of counted
		// as out of order.
		lastAudioTimecode = -1L;
		lastVideoTimecode = -1L;
		lastDataTimecode = -1L;

		// Video restarts cleanly at the next key frame.
		waitingForKeyFrame = true;
		
		// Reset packet sorting
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final String buildStreamName(IMediaStream stream)
	{
		// Application name, instance name and stream name concatenated with nothing between them.
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}

	/**
	 * Processes the packet with sorting (if it is enabled) and then calls handlePacketSorted(stream, packet)
	 */
	public void handlePacket(final IMediaStream stream, final AMFPacket packet)
	{
		// Without sorting each packet is handled at once; with it, the sorter releases zero or
		// more packets per call, processed in the order returned.
		if (packetSortTime <= 0)
			handlePacketSorted(stream, packet);
		else
		{
			long currentTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, currentTime);
			
			@SuppressWarnings("unchecked")
			List<AMFPacket> packets = packetSorter.getPackets(currentTime, packetSortTime);
			if (packets.size() > 0)
			{
				for(AMFPacket mediaPacket:packets)
				{
					handlePacketSorted(stream, mediaPacket);
				}
			}
		}
	}

	/**
	 * Processes the packet after it has been sorted (in which case packets may be queued for a short time).
	 */
	public void handlePacketSorted(final IMediaStream stream, final AMFPacket packet)
	{
		// Refreshed on every packet so the codec warnings in handleHolderInternal name the current
		// stream.
		this.streamName = this.buildStreamName(stream);
		this.handlePacket(stream, packet, false);
	}

	/**
	 * Internal method that processes the packet.
	 * It validates the packet, wraps it in a CupertinoPacketHolder and passes it via handleHolder(holder)
	 */
	public void handlePacket(final IMediaStream stream, final AMFPacket packet, boolean flushing)
	{
		// Codec of this packet, read from its first byte; stays -1 for data packets.
		int videoCodec = -1;
		int audioCodec = -1;

		try
		{
			// The later multiplication by 90 treats this as milliseconds on a 90 kHz clock, e.g.
			// 1000 ms becomes 90000 ticks.
			long timecode = packet.getAbsTimecode();
			int type = packet.getType();
			int length = packet.getSize();
			
			if (length <= 0)
			{
				// ignore empty packets
				return;
			}

			boolean isCodecConfig = false;
			boolean isKeyFrame = false;
			boolean hasPacket = true;

			// Codec ids are taken from publish info as soon as it reports them, each logged once
			// with whether it is supported.
			if (!codecsResolved)
			{
				if (videoCodecId == -1)
				{
					int stmVideoCodecId = stream.getPublishVideoCodecId();
					if (stmVideoCodecId != -1)
					{
						videoCodecId = stmVideoCodecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith("", 284 / 61)+this.buildStreamName(stream)+Base64.endsWith("", 961 / 231)+FLVUtils.videoCodecToString(stmVideoCodecId)+FileChunk.lastIndexOf(-39 - -28, "")+this.isValidVideoCodec(stmVideoCodecId));
					}
				}
				if (audioCodecId == -1)
				{
					int stmAudioCodecId = stream.getPublishAudioCodecId();
					if (stmAudioCodecId != -1)
					{
						audioCodecId = stmAudioCodecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.lastIndexOf(58 - -11, "")+this.buildStreamName(stream)+FileChunk.lastIndexOf(171 / 51, "")+FLVUtils.audioCodecToString(stmAudioCodecId)+FileChunk.lastIndexOf(47 * 15, "")+this.isValidAudioCodec(stmAudioCodecId));
					}
				}
			}

			// 9: video, 8: audio, 18: data
			if (type == 9)
			{
				isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());

				if (isCodecConfig)
				{
					// parse info about the AVC configuration packet
					switch(videoCodecId)
					{
					// Only H.264 config is parsed; the AVCC record starts after the 5-byte FLV
					// video tag header, so the packet must be longer than 5 bytes, and the bytes
					// from offset 5 on become the codec config.
					case 7:

						H264CodecConfigInfo h264CodecConfigInfo = (packet.getSize()>5)?H264Utils.decodeAVCC(packet.getData(), 5):null;
						if (h264CodecConfigInfo != null)
						{
							byte [] codecConfig = new byte[packet.getSize()-5]; 
							System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);

							videoConfigInfo = new MediaCodecInfoVideo();
							videoConfigInfo.setCodecId(7);
							videoConfigInfo.setVideoLevel(h264CodecConfigInfo.levelIDC);
							videoConfigInfo.setVideoProfile(h264CodecConfigInfo.profileIDC);
							videoConfigInfo.setVideoWidth(h264CodecConfigInfo.width);
							videoConfigInfo.setVideoHeight(h264CodecConfigInfo.height);
							videoConfigInfo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
							videoConfigInfo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
							videoConfigInfo.setFrameRate(h264CodecConfigInfo.frameRate);
							videoConfigInfo.setCodecConfig(codecConfig);

							if (logVideoConfig)
							{
								String vidProfile = FileChunk.lastIndexOf(14 + 107, "")+
										h264CodecConfigInfo.profileIDC+""+
										h264CodecConfigInfo.levelIDC;
								
								// Selects one of two messages depending on baseline profile (66)
								// at level 30 or below; logVideoConfig limits this to the first
								// config.
								if (h264CodecConfigInfo.profileIDC == 66 && h264CodecConfigInfo.levelIDC <= 30)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.lastIndexOf(-41 - -5, "")+buildStreamName(stream)+FileChunk.lastIndexOf(14 + 72, "")+vidProfile+FileChunk.lastIndexOf(29 * 7, "")+h264CodecConfigInfo.toString());
								else
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith("", 86 + 119)+buildStreamName(stream)+FileChunk.lastIndexOf(-54 - -30, "")+vidProfile+Base64.endsWith("", 772 / 249)+h264CodecConfigInfo.toString());
								
								logVideoConfig = false;
							}
						}
						break;
					default:
						break;
					}
				}

				// Skip video frames until the first key frame arrives
				if (waitingForKeyFrame)
				{
					// The first key frame ends the wait; earlier frames are dropped, but a config
					// packet among them is kept for replay ahead of the key frame.
					if (isKeyFrame)
					{
						waitingForKeyFrame = false;
					}
					else
					{
						hasPacket = false;
						if (isCodecConfig)
							pendingVideoConfig = packet;
					}
				}
			}
			else if (type == 8)
			{
				isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
				audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());

				// 10: AAC
				if (isCodecConfig && audioCodec == 10)
				{
					// The AAC config starts after the FLV audio header byte and AAC packet type
					// byte, so at least 4 bytes are needed; a failed decode leaves aacFrame null,
					// which disables AAC timestamp refinement.
					aacFrame = null;
					if (packet.getSize() >= 4)
						aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);

					if (aacFrame != null)
					{
						byte [] codecConfig = new byte[packet.getSize()-2]; 
						System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);

						audioConfigInfo = new MediaCodecInfoAudio();
						audioConfigInfo.setCodecId(10);
						audioConfigInfo.setAudioObjectType(aacFrame.getProfileObjectType());
						audioConfigInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						audioConfigInfo.setAudioChannels(aacFrame.getChannels());
						audioConfigInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
						audioConfigInfo.setCodecConfig(codecConfig);

						if (logAudioConfig)
						{
							String audProfile = FileChunk.lastIndexOf(7 * 29, "")+aacFrame.getProfileObjectType();
							// Selects between two messages for more than 2 channels or above 48000
							// Hz.
							if (aacFrame.getChannels() > 2 || aacFrame.getSampleRate() > 48000)
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.lastIndexOf(121 / 39, "")+buildStreamName(stream)+FileChunk.lastIndexOf(63 - 15, "")+audProfile+Base64.endsWith("", 897 / 150)+aacFrame.toString());
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith("", 50 + 25)+buildStreamName(stream)+FileChunk.lastIndexOf(56 - -3, "")+audProfile+FileChunk.lastIndexOf(63 * 17, "")+aacFrame.toString());
							logAudioConfig = false;
						}
					}
				}

				// 2: MP3
				if (audioCodec == 2 && audioConfigInfo == null && packet.getSize() >= 5)
				{
					// MP3 has no config packet, so configuration is read from the 4 header bytes
					// after the FLV audio byte of the first frame that syncs, and only while no
					// audio config exists.
					byte[] header = new byte[4];
					MP3HeaderData headerData = new MP3HeaderData();
					System.arraycopy(packet.getData(), 1, header, 0, 4);
					
					int nSize = MP3BufferedDecoder.syncHeader((byte)0, header, headerData);
					if (nSize != 0)
					{
						MP3BufferedDecoder.decodeHeader(nSize, 0, headerData);

						int channels = 2;
		                // Mode 3 in an MPEG audio header is single channel; the other modes are
		                // two-channel variants.
		                switch (headerData.h_mode)
		                {
		                    case 3:
		                        // single channel
		                        channels = 1;
		                        break;

		                    case 0:
		                    case 1:
		                    case 2:
		                        channels = 2;
		                        break;

	                        default:
	                        	break;
		                }
		                
						audioConfigInfo = new MediaCodecInfoAudio();
						audioConfigInfo.setCodecId(2);
						audioConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
		                audioConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
		                audioConfigInfo.setAudioChannels(channels);
		                audioConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));

						if (logAudioConfig)
						{
							String audProfile = audioConfigInfo.toCodecsStr();
			                // Warns when the layer does not map to object type 34, otherwise logs
			                // at info level.
			                if (audioConfigInfo.getAudioObjectType() != 34)
			                {
			                	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.lastIndexOf(515 / 74, "")+buildStreamName(stream)+FileChunk.lastIndexOf(61 + 49, "")+audProfile+Base64.endsWith("", 31 * 25));
			                }
			                else
			                {
			    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.lastIndexOf(39 - 11, "")+buildStreamName(stream)+FileChunk.lastIndexOf(35 * 25, "")+audProfile+Base64.endsWith("", 43 * 31));
			                }
			                
							logAudioConfig = false;
						}
					}
				}
			}
			else if (type == 18)
			{
				// data packets are passed through
			}
			else
			{
				// Other packet types are discarded.
				hasPacket = false;
			}

			if (hasPacket)
			{
				if (type == 9)
				{
					// Equal timecodes are accepted; an older one is dropped and counted toward the
					// reset threshold.
					if (lastVideoTimecode < 0 || timecode >= lastVideoTimecode)
					{
						videoOutOfOrderCount = 0;
						lastVideoTimecode = timecode;
						
						if (hasPacket)
						{
							// Emits the saved config with the key frame's timecode so the writer
							// sees it before the frame itself.
							if (pendingVideoConfig != null)
							{
								CupertinoPacketHolder holder = new CupertinoPacketHolder(pendingVideoConfig, type, videoCodec, true, timecode, timecode*90);
								pendingVideoConfig = null;
								handleHolder(holder);
							}
							
							CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, type, videoCodec, isCodecConfig, timecode, timecode*90);
							holder.setKey(isKeyFrame);
							// The holder carries the current config so a change can be detected at
							// the next chunk break.
							holder.setCodecInfo(videoConfigInfo);
							handleHolder(holder);
						}
					}
					else
					{
						videoOutOfOrderCount++;
						if (warnVideoOutOfOrder)
						{
							warnVideoOutOfOrder = false;
							WMSLoggerFactory.getLogger(handlerClass).warn(FileChunk.lastIndexOf(109 - 32, "")+this.buildStreamName(stream)+FileChunk.lastIndexOf(674 / 160, "")+timecode+""+(lastVideoTimecode));
						}
					}
				}
				else if (type == 8)
				{
					if (lastAudioTimecode < 0 || timecode >= lastAudioTimecode)
					{
						audioOutOfOrderCount = 0;
						lastAudioTimecode = timecode;

						// Default timestamp; MP3 and AAC frames may replace it with a
						// sample-accurate value.
						long transcodeTS = timecode * 90;

						if (length >= 5 && audioCodec == 2)
						{
							// Use decoder to determine sample rate and set TS timecode
							if (mp3HeaderBytes == null)
							{
								mp3HeaderBytes = new byte[4];
								mp3HeaderData = new MP3HeaderData();
							}
							
							System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
							
							int nSize = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
							if (nSize != 0)
							{
								MP3BufferedDecoder.decodeHeader(nSize, 0, mp3HeaderData);
								
								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
								int sampleFreq = MP3BufferedDecoder.frequency(mp3HeaderData);

								// Example at 44100 Hz: a first frame at 1000 ms seeds the count at
								// 44100; the next frame adds 1152 to 45252, giving
								// round(45252000/44100) = 1026 ms, and if the packet says 1026 the
								// timestamp becomes round(45252*90000/44100) = 92351 instead of
								// 92340.
								if (mp3SampleRate == -1 || mp3SampleRate != sampleFreq)
								{
									mp3SampleRate = sampleFreq;
									mp3SampleCount = Math.round((timecode * mp3SampleRate)/1000d);
								}
								else
								{
									mp3SampleCount += samplesPerFrame;
									
									long mp3Timecode = Math.round((double)(mp3SampleCount * 1000)/mp3SampleRate);
									int tcDelta = (int)Math.abs(mp3Timecode-timecode);
									
									if (debugMP3Timecodes)
										System.out.println(FileChunk.lastIndexOf(120 - 90, "")+tcDelta+FileChunk.lastIndexOf(80 + 25, "")+mp3Timecode+""+timecode+""+mp3SampleRate);

									// Within 1 ms the sample-derived timestamp is used; a larger
									// gap reseeds the count from the packet timecode and keeps
									// timecode*90.
									if (tcDelta <= 1)
									{
										transcodeTS = Math.round((double)(mp3SampleCount * 90000) / mp3SampleRate);
									}
									else
									{
										mp3SampleCount = Math.round((timecode * mp3SampleRate)/1000d);
										if (debugMP3Timecodes)
											System.out.println(FileChunk.lastIndexOf(706 / 146, "")+mp3SampleCount);
									}
								}
							}
						}
						else if (!isCodecConfig && audioCodec == 10 && aacFrame != null)
						{
							// Use the sample rate provided in the audio config packet to set the TS timecode
							if (aacSampleRate != -1 && aacSampleRate == aacFrame.getSampleRate())
							{
								// Same scheme as MP3 with the frame size from the config, e.g.
								// 1024 samples at 48000 Hz is 21.33 ms, which millisecond
								// timecodes can only round, while the count gives exactly 1920
								// ticks per frame.
								aacSampleCount += aacFrame.getSampleCount();
								
								long aacTimecode = Math.round((double)(aacSampleCount * 1000)/aacSampleRate);
								int tcDelta = (int)Math.abs(aacTimecode-timecode);
								
								if (debugAACTimecodes)
									System.out.println(Base64.endsWith("", -60 - 46)+tcDelta+FileChunk.lastIndexOf(61 * 33, "")+aacTimecode+""+timecode+""+aacSampleRate);

								if (tcDelta <= 1)
								{
									transcodeTS = Math.round((double)(aacSampleCount * 90000) / aacSampleRate);
								}
								else
								{
									aacSampleCount = Math.round((timecode * aacSampleRate)/1000d);
									if (debugAACTimecodes)
										System.out.println(Base64.endsWith("", -46 - -2)+aacSampleCount);
								}
							}
							else
							{
								// The first AAC frame, or one after a rate change, only seeds the
								// count and keeps timecode*90.
								aacSampleRate = aacFrame.getSampleRate();
								aacSampleCount = Math.round((timecode * aacSampleRate)/1000d);
							}
						}
						
						if (hasPacket)
						{
							CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, type, audioCodec, isCodecConfig, timecode, transcodeTS);
							holder.setCodecInfo(audioConfigInfo);
							
							// The group holder takes the timecode and timestamp of its first audio
							// packet; a partial group stays here until more audio arrives.
							if (audioGroupHolder == null)
							{
								audioGroupHolder = new CupertinoPacketHolder(null, type, audioCodec, false, timecode, transcodeTS);
								audioGroupHolder.setCodecInfo(audioConfigInfo);
							}
							
							audioGroupHolder.addHolder(holder);
							
							if (audioGroupHolder.getPacketCount() >= audioGroupCount)
							{
								handleHolder(audioGroupHolder);
								audioGroupHolder = null;
							}
						}
					}
					else
					{
						audioOutOfOrderCount++;
						if (warnAudioOutOfOrder)
						{
							warnAudioOutOfOrder = false;
							WMSLoggerFactory.getLogger(handlerClass).warn(Base64.endsWith("", -12 - -29)+this.buildStreamName(stream)+FileChunk.lastIndexOf(252 / 75, "")+timecode+""+(lastAudioTimecode));
						}
					}
				}
				else if (type == 18)
				{
					// Data packets with older timecodes are dropped silently and do not count
					// toward a reset.
					if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
					{
						lastDataTimecode = timecode;
						
						if (hasPacket)
						{
							CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, type, -1, isCodecConfig, timecode, timecode*90);
							holder.setKey(isKeyFrame);
							handleHolder(holder);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged; the out-of-order check below still runs.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith("", 5 * 5)+e.toString());
			e.printStackTrace();
		}
		
		// Counts reset on every accepted packet, so this fires after more than 10 consecutive
		// rejected packets of one type and restarts tracking with a forced chunk break.
		if (audioOutOfOrderCount > 10 || videoOutOfOrderCount > 10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(FileChunk.lastIndexOf(349 / 59, "")+this.buildStreamName(stream)+FileChunk.lastIndexOf(892 / 217, "")+audioOutOfOrderCount+""+videoOutOfOrderCount+Base64.endsWith("", 803 / 154));
			audioOutOfOrderCount=0;
			videoOutOfOrderCount=0;
			this.resetStream(stream);
		}
	}

	/**
	 * Calls handleHolderInternal to process the holder and keeps it for later if it has to be saved.
	 * It might be necessary to make multiple passes over saved holders if we had to wait for more information.
	 */
	public void handleHolder(CupertinoPacketHolder holder)
	{
		try
		{	
			// The current saved count feeds the size limits in handleHolderInternal.
			HandlerHolderResult result = handleHolderInternal(holder, false, pendingHolders.size());
			if (result.addHolder)
				this.pendingHolders.add(holder);
			
			if (result.flushHolders)
			{
				// Re-run through saved list of holders while ignoring sizing and new additions
				List<CupertinoPacketHolder> saveHolders = new ArrayList<CupertinoPacketHolder>();
				// Replay passes a count of 0, so the saved-size limit cannot trigger during it;
				// holders that still need saving go into a fresh list, which replaces
				// pendingHolders.
				for(CupertinoPacketHolder chkHolder : pendingHolders)
				{
					result = handleHolderInternal(chkHolder, true, 0);
					if (result.addHolder)
						saveHolders.add(chkHolder);
				}
				
				this.pendingHolders.clear();
				this.pendingHolders = saveHolders;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith("", 1110 / 246)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Only the H.264 video codec (7) is supported.
	 */
	public boolean isValidVideoCodec(int videoCodecId)
	{
		return (videoCodecId == 7);
	}

	/**
	 * Only the AAC (10) and MP3 (2) audio codecs are supported.
	 */
	public boolean isValidAudioCodec(int audioCodecId)
	{
		return (audioCodecId == 10 || audioCodecId == 2);
	}
	
	/**
	 * Processes the internal cupertino packet holder that was created from the AMFPacket.
	 */
	public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder holder, boolean checkTimeout, int pendingHolderCount)
	{
		// Returns with addHolder set when the holder must be saved instead of written, and with
		// flushHolders set when saved holders should be replayed.
		HandlerHolderResult result = new HandlerHolderResult();
		
		long timecode = holder.getTimecode();
		long tcTimecode = holder.getTimecode();
		int type = holder.getType();
		long packetTSOffset = 0;
		
		// Only video holders with a packet have a composition offset; audio group holders have no
		// packet.
		if (type == 9 && holder.getPacket() != null)
			packetTSOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket()); 
		
		if (chunkBreakOnPTS)
			tcTimecode += packetTSOffset;
	
		long duration = holder.getDuration();
		long endTimecode = timecode + duration;
		int codec = holder.getCodec();
		
		// Before resolution every holder is saved and nothing is written. Waiting ends when both
		// ids are known, when more than maxSaveHolderSize are saved, or when timecodes pass
		// waitForCodecTime, e.g. first at 0 ms and a holder at 9001 ms; the holder that ends it is
		// also saved and the flush replays them all through the resolved path.
		if (!codecsResolved)
		{
			boolean add = false;
			
			if (firstTimecode == -1)
				firstTimecode = timecode;
			
			// Check to see if we have both audio and video codecs identified for the stream
			if (videoCodecId != -1 && audioCodecId != -1)
			{
				// We have codec info for both audio and video
				codecsResolved = true;
				add = true;
				result.addHolder = true;
				result.flushHolders=true;
			}
			else if (pendingHolderCount <= this.maxSaveHolderSize && (timecode-firstTimecode) <= this.waitForCodecTime)
			{
				// Need to save holder until codec is resolved
				add = true;
				result.addHolder = true;
			}
			else
			{
				// We have exceeded the number of allowed saved packets or we have waited too long looking for the codec info
				codecsResolved = true;
				add = true;
				result.addHolder = true;
				result.flushHolders = true;
			}
			
			if (add)
			{
				if (codecsResolved)
				{
					// Unsupported codecs are only warned about here; their holders are dropped
					// further down.
					if (videoCodecId != -1 && videoCodecId != 7)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.endsWith("", -40 - -32), FileChunk.lastIndexOf(78 + 75, ""), StringUtils.valueOf(this.streamName), FLVUtils.videoCodecToString(videoCodecId)));
					}

					if (videoCodecId == 7)
					{
						if (audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.endsWith("", 33 + 70), FileChunk.lastIndexOf(29 * 33, ""), StringUtils.valueOf(this.streamName), FLVUtils.videoCodecToString(videoCodecId)+Base64.endsWith("", 6 + 40)+FLVUtils.audioCodecToString(audioCodecId)));
						}
					}
					
					if (audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.endsWith("", 498 / 86), FileChunk.lastIndexOf(-32 - -29, ""), StringUtils.valueOf(this.streamName), FLVUtils.audioCodecToString(audioCodecId)));
					}
					
					// Audio-only MP3 packetizing
					if (audioCodecId == 2 && (videoCodecId == -1 || !this.chunkWriter.isPacketizeVideo()))
					{
						// MP3 with no video, or with a writer that skips video, is packetized as
						// audio only; chunkWriter must already be set here.
						packetizeMode = 2;
						return result;
					}

					// Audio-only AAC packetizing
					if (audioCodecId == 10 && (videoCodecId == -1 || !this.chunkWriter.isPacketizeVideo()))
					{
						packetizeMode = 3;
						return result;
					}
				}
				
				return result;
			}
		}

		// Holders of unsupported codecs are neither written nor saved; in MP3 audio-only mode all
		// video is dropped. Data holders pass.
		if (type == 8)
		{
			if (!isValidAudioCodec(codec))
				return result;
		}
		else if (type == 9)
		{	
			if (!isValidVideoCodec(codec))
				return result;
			
			if (packetizeMode == 2)
				return result;
		}
		
		// A chunk marked for ending is closed at the timecode of the next holder that reaches this
		// point, then per-chunk state is cleared for the next one.
		if (chunkEndPending)
		{
			// Closing a chunk is deferred until the next holder arrives
			endChunk(timecode);
			
			lastAudioEnd=-1;
			chunkKeyTimecode=-1;
			chunkStartTimecode=-1;
			firstKeyTimecode=-1;
			keyTimecodeLimit=-1;
			chunkHasKey=false;
			audioCodecInfo=null;
			audioCodecInfoSent=false;
			videoCodecInfo=null;
			videoCodecInfoSent=false;
			chunkKeyCount=0;
			
			chunkEndPending = false;
		}
				
		if (chunkStartTimecode == -1)
			chunkStartTimecode = timecode;
		
		boolean endSegment = false;
 			
		// With both codecs supported, a qualifying key frame becomes the next chunk's start: it
		// and later video are saved while audio keeps being written until its end reaches the key
		// frame's timecode, so the chunk's audio covers its video.
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean hasKey = false;
			
			if (type==9)
			{
				// Video after the break key frame is saved; a further key frame forces the segment
				// end.
				if (chunkHasKey)
				{
					result.addHolder = true;
					hasKey = holder.isKey();
				}
				else if (holder.isKey())
				{
					boolean videoChange = false;
					
					MediaCodecInfoVideo vci = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (vci != null)
					{
						if (videoCodecInfo != null && !videoCodecInfo.equals(vci))
							videoChange = true;

						if (videoCodecInfo == null)
							videoCodecInfo = vci;
					}
					
					if (firstKeyPending)
					{
						videoChange = true;
						firstKeyPending = false;
					}
					
					chunkKeyCount++;
					
					if (firstKeyTimecode < 0)
					{
						firstKeyTimecode = tcTimecode;
						// Example with a 10000 ms target: a first key at 23400 gives (2+1)*10000 =
						// 30000, so the first key at or past 30000 breaks; the limit is cleared
						// only when the chunk closes.
						keyTimecodeLimit = ((tcTimecode / ((long)chunkDurationTarget))+1) * ((long)chunkDurationTarget);
					}

					// Break on a config change or forced reset, too many key frames, timecodes
					// going backwards, or reaching the duration limit.
					if (videoChange ||
							chunkKeyCount > this.maxChunkKeyCount ||
							timecode < chunkStartTimecode ||
							tcTimecode >= keyTimecodeLimit)
					{
						chunkKeyTimecode = timecode;
						chunkHasKey = true;
						result.addHolder = true;
					}
				}
			}
			else if (type==8)
			{
				// Audio end time is tracked so the segment can close once audio reaches the break
				// key frame.
				if (audioCodecInfo == null)
					audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				lastAudioEnd = endTimecode;
			}
		
			if (chunkHasKey)
			{
				// The audio holder that completes the segment is saved, so it is replayed into the
				// next chunk.
				if (pendingHolderCount > this.maxSaveHolderSize || hasKey || lastAudioEnd >= chunkKeyTimecode)
				{
					endSegment = true;
					
					if (type==8)
						result.addHolder = true;
				}
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			// Video only: the breaking key frame ends the segment at once and is saved for replay
			// into the next chunk.
			if (holder.isKey())
			{
				boolean videoChange = false;
				
				MediaCodecInfoVideo vci = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (vci != null)
				{
					if (videoCodecInfo != null && !videoCodecInfo.equals(vci))
						videoChange = true;

					if (videoCodecInfo == null)
						videoCodecInfo = vci;
				}
				
				if (firstKeyPending)
				{
					videoChange = true;
					firstKeyPending = false;
				}
				
				chunkKeyCount++;
				
				if (firstKeyTimecode < 0)
				{
					firstKeyTimecode = tcTimecode;
					keyTimecodeLimit = ((tcTimecode / ((long)chunkDurationTarget))+1) * ((long)chunkDurationTarget);
				}
				
				if (videoChange ||
					chunkKeyCount > this.maxChunkKeyCount ||
					timecode < chunkStartTimecode ||
					tcTimecode >= keyTimecodeLimit)
				{
					chunkKeyTimecode = timecode;
					chunkHasKey = true;
					endSegment = true;
					result.addHolder = true;
				}
			}
		}
		else
		{
			// Audio-only or other setups cut by duration: e.g. a chunk starting at 0 with a holder
			// ending at 10020 breaks; that holder is written before the chunk is marked for
			// ending.
			boolean audioChange = false;
			
			if (firstKeyPending)
			{
				audioChange = true;
				firstKeyPending = false;
			}

			if (audioChange ||
					pendingHolderCount > this.maxSaveHolderSize ||
					endTimecode < chunkStartTimecode ||
					(endTimecode-chunkStartTimecode) >= chunkDurationTarget)
			{
				endSegment = true;
			}
		}

		// Writing path: the chunk is started lazily at chunkStartTimecode and codec info is sent
		// before the first holder.
		if (!result.addHolder)
		{
			if (!chunkStarted)
			{
				startChunk(chunkStartTimecode);
				chunkStarted = true;
			}

			if (holder.getType() == 8 && audioCodecInfo == null)
				audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();

			if (audioCodecInfo != null && !this.audioCodecInfoSent)
			{
				this.chunkWriter.setCodecInfoAudio(audioCodecInfo);
				this.audioCodecInfoSent = true;
			}

			if (videoCodecInfo != null && !this.videoCodecInfoSent)
			{
				this.chunkWriter.setCodecInfoVideo(videoCodecInfo);
				this.videoCodecInfoSent = true;
			}

			boolean addHolder = true;
			// Holders of any other type are added without a writer check.
			switch(holder.getType())
			{
				case 8:
					addHolder = this.chunkWriter.isPacketizeAudio();
					break;
				case 9:
					addHolder = this.chunkWriter.isPacketizeVideo();
					break;
				case 18:
					addHolder = this.chunkWriter.isPacketizeData();
					break;
			};
	
			if (addHolder)
				this.addToChunk(holder);
		}

		// Ending is deferred to the next holder so the chunk's end timecode is that holder's;
		// flushHolders replays saved holders, the first of which closes this chunk and starts the
		// next.
		if (endSegment)
		{
			if (chunkStarted)
			{
				chunkEndPending=true;
				chunkStarted=false;
			}
			
			result.flushHolders = true;
		}

		return result;
	}

	/**
	 * Attempts to start a chunk.
	 * @see ICupertinoChunkWriter
	 */
	private final void startChunk(long timecode)
	{
		this.chunkWriter.startChunk(packetizeMode, videoCodecId, audioCodecId, timecode);
	}

	/**
	 * Attempts to finish the current chunk.
	 * @see ICupertinoChunkWriter
	 */
	private final void endChunk(long timecode)
	{
		this.chunkWriter.endChunk(timecode);
	}
	
	/**
	 * Adds the packet tracking information to the current chunk.
	 * @see ICupertinoChunkWriter
	 */
	private final void addToChunk(CupertinoPacketHolder holder)
	{
		this.chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return this.audioGroupCount;
	}

	/**
	 * Read on every audio packet, so a change applies to the group being filled.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return this.waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}
	
	public int getChunkDurationTarget()
	{
		return this.chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		// Divides the key frame timecode when video is packetized, so it must be positive.
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return this.chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be set before codecs resolve, since resolution and writing call it without checks.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return this.debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return this.maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxHolderSize)
	{
		// Also bounds how long a pending chunk break may keep holders saved.
		this.maxSaveHolderSize = maxHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return this.debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return this.maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxKeyCount)
	{
		// Counted per chunk and reset when the chunk closes.
		this.maxChunkKeyCount = maxKeyCount;
	}

	public int getPacketSortTime()
	{
		return this.packetSortTime;
	}

	public void setPacketSortTime(int packetSortTime)
	{
		// A positive value routes later packets through the sorter, delaying them by up to this
		// window.
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		// Affects only the key frame duration limit; the chunk start and break timecodes still use
		// the raw timecode.
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
}

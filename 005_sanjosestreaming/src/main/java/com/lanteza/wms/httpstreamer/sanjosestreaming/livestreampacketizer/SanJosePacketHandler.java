/*
 * Turns a live stream's audio, video and data packets into chunked segments and hands them to a
 * chunk writer. handlePacket optionally reorders packets by arrival time, then handlePacketSorted
 * parses codec config, drops frames before the first video key frame or with backward timecodes,
 * and wraps survivors in holders. handleHolder sends each holder through handleHolderInternal,
 * which either writes it into the current chunk or saves it in pendingHolders. When a chunk
 * boundary or the end of startup is reached, the saved holders are replayed through the same
 * logic. A configured writer must be set before packets arrive; all chunk state lives in this one
 * instance.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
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

// Class that packetizes media data into san jose segments
public class SanJosePacketHandler
{

	/**
	 * Set by resetStream; the next key frame (or, without video, the next holder) is treated as a
	 * codec change and forces a chunk break.
	 */
	private boolean codecResetPending = false;
	/**
	 * While true, video frames are dropped until a key frame arrives, so the stream starts on a
	 * decodable picture.
	 */
	private boolean awaitingFirstKey = true;
	/**
	 * The last accepted timecode per media type; -1 means none yet, and a later packet with a
	 * smaller timecode is dropped.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private boolean videoConfigPending = true;
	private boolean audioConfigPending = true;
	/**
	 * The most recent decoded AAC config; non-config AAC frames use its sample rate and sample
	 * count for timecode tracking.
	 */
	private AACFrame aacFrame = null;
	private int audioSampleRate = -1;
	/**
	 * Running AAC position in samples, used to predict each frame's timecode from the sample rate.
	 */
	private long audioTimecodeBase = -1;
	private SanJosePacketHolder pendingHolder = null;
	/**
	 * FLV codec ids learned from the stream during startup; -1 means unknown, and which of them
	 * are known selects the chunking mode.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean startupComplete = false;
	/**
	 * Timecode of the first holder seen before startup completed, used to limit how long holders
	 * are saved while waiting for codec ids.
	 */
	private long firstHolderTimecode = -1;
	private ISanJoseChunkWriter chunkWriter = null;
	/**
	 * Passed to the writer each time a chunk is started.
	 */
	private int chunkNumber = 1;

	/**
	 * Holders saved rather than written, either during startup or after a chunk break was decided;
	 * they are replayed on the next flush.
	 */
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();

	/**
	 * Outcome of one pass through handleHolderInternal: accepted means save the holder for replay,
	 * flushRequired means replay the saved list now.
	 */
	class HandlerHolderResult
	{
		boolean accepted = false;
		boolean flushRequired = false;
	}

	/**
	 * Milliseconds to keep saving holders while one codec id is still unknown.
	 */
	private int waitForCodecTime = 9000;
	/**
	 * Target chunk length in milliseconds; video chunks end at the next multiple of this value
	 * past the chunk's first key frame.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Upper bound on saved holders; exceeding it ends startup or forces a pending chunk break.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * A chunk is split once it has seen more than this many key frames.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, video break decisions use the presentation time (decode timecode plus the
	 * composition offset).
	 */
	private boolean chunkBreakOnPTS = true;
	/**
	 * Sorting window in milliseconds; zero or less passes packets straight through unsorted.
	 */
	private int packetSortTime = 0;
	private boolean debugAACTimecodes = false;

	private long lastAudioEndTimecode = -1;
	/**
	 * Timecode of the key frame that triggered a pending break; audio reaching this point lets the
	 * split happen.
	 */
	private long splitTimecode = -1;
	private boolean chunkBreakPending = false;
	/**
	 * First holder timecode of the current chunk; a key frame earlier than this counts as a
	 * timeline jump and forces a break.
	 */
	private long chunkStartTimecode = -1;
	private long chunkFirstTimecode = -1;
	/**
	 * Exclusive end of the current chunk on the adjusted timeline. Once a key frame reaches it, a
	 * break is triggered.
	 */
	private long chunkEndTimecode = -1;
	private long keyCountInChunk = 0;
	private boolean chunkStarted = false;
	/**
	 * A break was decided but the old chunk is only closed when the next holder arrives, so its
	 * timecode becomes the chunk end.
	 */
	private boolean chunkEndPending = false;

	private int audioHoldersInChunk = 0;
	private int videoHoldersInChunk = 0;
	private int dataHoldersInChunk = 0;

	@SuppressWarnings("unused")
	private boolean readyFlag = true;

	/**
	 * Clears timecode tracking and break counters and starts a fresh sorter, then logs the stream
	 * start.
	 */
	public void startStream(IMediaStream stream)
	{
		resetChunkState();
		
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.lastIndexOf(857 / 160, "") + streamKey(stream) + "");
	}

	/**
	 * Like resetChunkState, but also sets codecResetPending so the next chunk decision starts a
	 * new chunk. It is called after repeated timecode regressions.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioBreakCount = 0;
		videoBreakCount = 0;
		// Re-arms the one-time backward-timecode warnings.
		audioBreakWarned = true;
		videoBreakWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		awaitingFirstKey = true;
		codecResetPending = true;
		
		// A new sorter discards packets buffered in the old one.
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetChunkState()
	{
		audioBreakCount = 0;
		videoBreakCount = 0;
		audioBreakWarned = true;
		videoBreakWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		awaitingFirstKey = true;

		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Builds the stream label used in log lines from the application, instance and stream names.
	 */
	private final String streamKey(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream, packet, false);
	}

	private int audioBreakCount = 0;
	private int videoBreakCount = 0;
	private boolean audioBreakWarned = true;
	private boolean videoBreakWarned = true;
	
	private LiveReceiverPacketSorter packetSorter=new LiveReceiverPacketSorter();

	/**
	 * With sorting on, each packet is stored with the current wall-clock time and the sorter
	 * returns whatever has aged past packetSortTime, possibly several packets or none.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean byPassSorting)
	{
		if(packetSortTime <= 0)
			handlePacketSorted(stream, packet, byPassSorting);
		else
		{
			long packetAddTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, packetAddTime);
			List<AMFPacket> packetList = packetSorter.getPackets(packetAddTime, packetSortTime);
			if(packetList.size() > 0)
			{
				for(AMFPacket sPacket : packetList)
					handlePacketSorted(stream, sPacket, byPassSorting);
			}
		}
	}
	
	private AMFPacket metaDataPacket = null;
	private boolean metaDataWritten = false;
	
	/**
	 * Classifies one packet, records codec config, filters it and wraps it in a holder for
	 * handleHolder. Exceptions are logged and swallowed, and the break counters are checked even
	 * after a failure.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet, boolean byPassSorting)
	{
		try
		{
			long timecode = packet.getAbsTimecode();

			int pktType = packet.getType();
			int size = packet.getSize();

			// Empty packets are ignored entirely, including for break counting.
			if(size <= 0)
				return;

			// Decision 0 drops the packet; any other value lets it through to holder creation.
			int decision = 1; // passthru packet by default

			boolean key = false;
			boolean config = false;
			int videoCodec = -1;
			int audioCodec = -1;

			// Type 18 is an AMF data message; it is decoded to find a metadata packet that is then
			// attached to every later holder.
			if (pktType == 18)
			{
				try
				{
					byte[] data = packet.getData();
					int dataOffset = 0;
					if (data != null && data.length > 0)
					{
						// A leading zero byte is skipped before AMF decoding.
						if (data[0] == 0)
							dataOffset++;

						AMFDataList list = new AMFDataList(data, dataOffset, data.length - dataOffset);
						if (list.size() > 1)
						{
							AMFData amfData0 = list.get(0);
							if (amfData0.getType() == 2)
							{
								// A first string entry with this name is removed so that the
								// metadata name check below looks at the next entry.
								if (list.getString(0).equals(FileChunk.lastIndexOf(48 + 52, "")))
									list.remove(0);
								if (list.size() > 1)
								{
									amfData0 = list.get(0);
									if (amfData0.getType() == 2)
									{
										if (list.getString(0).equalsIgnoreCase(FileChunk.lastIndexOf(124 - 34, "")))
											metaDataPacket = packet;
									}
								}

							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(FileChunk.lastIndexOf(53 * 19, "") + e.toString());
				}
			}
			
			// Without metadata in the stream, the stream's metadata provider is asked for start
			// packets and the first non-null one is used.
			if( metaDataPacket == null)
			{
				IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
				if(metaDataProvider != null)
				{
					List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
					metaDataProvider.onStreamStart(dataPackets, timecode);
					if(dataPackets.size() > 0)
					{
						AMFPacket dataPacket = dataPackets.get(0);
						if(dataPacket != null)
							metaDataPacket = dataPacket;
					}
				}
				
			}
			// Codec ids are taken from the publisher until startup completes, each only once.
			if (!startupComplete)
			{
				if (videoCodecId == -1)
				{
					int stream_videoCodecId = stream.getPublishVideoCodecId();
					if (stream_videoCodecId != -1)
					{
						videoCodecId = stream_videoCodecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.endsWith("", 274 / 65)
								+ streamKey(stream) + Base64.endsWith("", 1044 / 230) + FLVUtils.videoCodecToString(stream_videoCodecId));
					}
				}

				if (audioCodecId == -1)
				{
					int stream_audioCodecId = stream.getPublishAudioCodecId();
					if (stream_audioCodecId != -1)
					{
						audioCodecId = stream_audioCodecId;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.lastIndexOf(-26 - -18, "")
								+ streamKey(stream) + FileChunk.lastIndexOf(-52 - -38, "") + FLVUtils.audioCodecToString(stream_audioCodecId));
					}
				}
			}
			
			// Type 9 is FLV video. A config packet with H.264 (codec id 7) is decoded from offset
			// 5, past the five-byte FLV video tag header, and its remaining bytes become the
			// stored codec config.
			if (pktType == 9)
			{
				config = FLVUtils.isVideoCodecConfig(packet);
				key = FLVUtils.isVideoKeyFrame(packet);
				videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
				
				if (config)
				{
					switch (videoCodecId)
					{
						case 7:
						{
							// Packets of five bytes or less carry no AVC config and are skipped.
							H264CodecConfigInfo codecConfigInfo = size > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
							if (codecConfigInfo != null)
							{
								byte[] config2 = new byte[size - 5];
								System.arraycopy(packet.getData(), 5, config2, 0, config2.length);

								videoCodecInfo = new MediaCodecInfoVideo();
								videoCodecInfo.setCodecId(7);
								videoCodecInfo.setVideoLevel(codecConfigInfo.levelIDC);
								videoCodecInfo.setVideoProfile(codecConfigInfo.profileIDC);
								videoCodecInfo.setVideoWidth(codecConfigInfo.width);
								videoCodecInfo.setVideoHeight(codecConfigInfo.height);
								videoCodecInfo.setDisplayWidth(codecConfigInfo.displayWidth);
								videoCodecInfo.setDisplayHeight(codecConfigInfo.displayHeight);
								videoCodecInfo.setFrameRate(codecConfigInfo.frameRate);
								videoCodecInfo.setCodecConfig(config2);

								if (videoConfigPending)
								{
									videoConfigPending = false;
								}
							}
							break;
						}
					}
				}
				// Only video clears awaitingFirstKey; audio and data are never held back by it.
				if (awaitingFirstKey)
				{
					if (key)
						awaitingFirstKey = false;
					else
						decision = 0;
				}
			}
			else if (pktType == 8)
			{
				// Type 8 is FLV audio; AAC (codec id 10) config starts at offset 2, after the
				// sound-format byte and the packet-type byte.
				config = FLVUtils.isAudioCodecConfig(packet);
				audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
				if (config)
				{
					switch (audioCodec)
					{
						case 10:
						{
							// At least four bytes are required: the two header bytes plus a
							// two-byte audio config.
							aacFrame = size >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
							if (aacFrame != null)
							{
								byte[] config2 = new byte[size - 2];
								System.arraycopy(packet.getData(), 2, config2, 0, config2.length);

								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(10);
								audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
								audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								audioCodecInfo.setAudioChannels(aacFrame.getChannels());
								audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
								audioCodecInfo.setCodecConfig(config2);

								if (audioConfigPending)
								{
									audioConfigPending = false;
								}
							}
							break;
						}
					}
				}
				// MP3 (codec id 2) has no config packet, so the first frame large enough to hold a
				// four-byte header after the format byte is parsed once to build the audio codec
				// info.
				if (audioCodec == 2 && audioCodecInfo == null && size >= 5)
				{
					byte[] mp3Header = new byte[4];
					MP3HeaderData mp3Data = new MP3HeaderData();
					System.arraycopy(packet.getData(), 1, mp3Header, 0, mp3Header.length);
					int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3Header, mp3Data);
					if (header != 0)
					{
						MP3BufferedDecoder.decodeHeader(header, 0, mp3Data);
						
						// Defaults to two channels when the decoded mode is outside 0 to 3.
						int h_mode = 2;

						// header modes 0-2 carry two channels, mode 3 is single channel
						switch (mp3Data.h_mode)
						{
							case 0:
							{
								h_mode = 2;
								break;
							}
							case 1:
							{
								h_mode = 2;
								break;
							}
							case 2:
							{
								h_mode = 2;
								break;
							}
							case 3:
							{
								h_mode = 1;
								break;
							}
						}

						audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(2);
						audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Data.h_layer));
						audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Data));
						audioCodecInfo.setAudioChannels(h_mode);
						audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Data));

						if (audioConfigPending)
						{
							String codecStr = audioCodecInfo.toCodecsStr();
							// Any MP3 object type other than 34 is logged as a warning; the codec
							// info is still used.
							if (audioCodecInfo.getAudioObjectType() != 34)
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.endsWith("", 63 * 13) + streamKey(stream) + Base64.endsWith("", 105 + 15) + codecStr + Base64.endsWith("", 9 - -48));

							audioConfigPending = false;
						}
					}
				}
			}
			else if (pktType != 18)
				decision = 0;

			if (decision != 0)
			{
				if (pktType == 9)
				{
					// A video frame earlier than the last accepted one is dropped and counted;
					// only the first such frame since the last reset is logged.
					if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
					{
						if (videoBreakWarned)
						{
							WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.endsWith("", 881 / 201) + streamKey(stream) + Base64.endsWith("", 502 / 76)
									+ timecode + "" + lastVideoTimecode);
							videoBreakWarned = false;
						}

						videoBreakCount++;
					}
					else
					{
						// Any forward frame clears the consecutive-regression count.
						lastVideoTimecode = timecode;
						videoBreakCount = 0;

						if (decision != 0)
						{
							SanJosePacketHolder holder = new SanJosePacketHolder(packet, 9, videoCodec, config, timecode);
							holder.setKey(key);
							holder.setCodecInfo(videoCodecInfo);
							holder.setMetaDataPacket(metaDataPacket);
							handleHolder(holder);
						}
					}
				}
				else if (pktType == 8)
				{
					if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
					{
						if (audioBreakWarned)
						{
							WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(FileChunk.lastIndexOf(23 * 51, "") + streamKey(stream) + FileChunk.lastIndexOf(708 / 102, "")
									+ timecode + "" + lastAudioTimecode);
							audioBreakWarned = false;
						}

						audioBreakCount++;
					}
					else
					{
						lastAudioTimecode = timecode;
						audioBreakCount = 0;

						// For AAC the expected timecode is tracked in samples. At 44100 Hz with
						// 1024-sample frames, a first frame at 1000 ms sets the base to 44100. The
						// next adds 1024 to give 45124, expected round(45124000 / 44100) = 1023
						// ms. A packet at 1023 ms fits, but one at 1030 ms differs by 7 and resets
						// the base to round(1030 * 44.1) = 45423.
						long basetimecode90Khz = timecode * 90L;
						if (!config && audioCodec == 10 && aacFrame != null)
						{
							if (audioSampleRate != -1 && audioSampleRate == aacFrame.getSampleRate())
							{
								audioTimecodeBase += aacFrame.getSampleCount();

								long expectedtimecode = Math.round((audioTimecodeBase * 1000.0) / audioSampleRate);

								int timecodeDelta = (int) Math.abs(expectedtimecode - timecode);

								if (debugAACTimecodes) System.out.println(FileChunk.lastIndexOf(59 * 21, "") + timecodeDelta + FileChunk.lastIndexOf(45 * 11, "") + expectedtimecode + "" + timecode + "" + audioSampleRate);

								if (timecodeDelta > 1)
								{
									audioTimecodeBase = Math.round((timecode * audioSampleRate) / 1000.0);
									if (debugAACTimecodes) System.out.println(Base64.endsWith("", 24 - 13) + audioTimecodeBase);
								}
								else
									basetimecode90Khz = Math.round(((audioTimecodeBase * 90000.0) / audioSampleRate));
							}
							else
							{
								audioSampleRate = aacFrame.getSampleRate();
								audioTimecodeBase = Math.round((timecode * audioSampleRate) / 1000.0);
							}
						}
						if (decision != 0)
						{
							SanJosePacketHolder holder = new SanJosePacketHolder(packet, 8, audioCodec, config, timecode);
							holder.setCodecInfo(audioCodecInfo);
							holder.setMetaDataPacket(metaDataPacket);
							handleHolder(holder);
						}
					}
				}
				else if (pktType == 18)
				{
					// Data packets with a backward timecode are dropped silently and not counted.
					if (lastDataTimecode >= 0 && timecode < lastDataTimecode)
					{

					}
					else
					{
						lastDataTimecode = timecode;

						if (decision != 0)
						{
							SanJosePacketHolder holder = new SanJosePacketHolder(packet, 18, -1, false, timecode);
							holder.setMetaDataPacket(metaDataPacket);
							handleHolder(holder);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith("", 13 * 39) + e.toString());
			e.printStackTrace();
		}

		// More than ten consecutive backward audio or video frames is taken as a new timeline: the
		// counts are cleared and resetStream forces a fresh chunk on the next break decision.
		if (audioBreakCount > 10 || videoBreakCount > 10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(
					Base64.endsWith("", 23 * 33) + streamKey(stream) + FileChunk.lastIndexOf(706 / 107, "") + audioBreakCount + ""
							+ videoBreakCount + FileChunk.lastIndexOf(-30 - -34, ""));
			audioBreakCount = 0;
			videoBreakCount = 0;
			resetStream(stream);
		}

		return;
	}

	// Passes a holder through the chunking logic and replays the saved holders when a flush is required
	public void handleHolder(SanJosePacketHolder holder)
	{
		try
		{
			// The current number of saved holders is passed in so size limits can force a
			// decision.
			HandlerHolderResult result = handleHolderInternal(holder, false, pendingHolders.size());
			if (result.accepted)
				pendingHolders.add(holder);
			
			// On flush, every saved holder (including this one, if accepted) is replayed with a
			// count of zero. The ones accepted again, for example video after a new pending break,
			// form the new saved list.
			if (result.flushRequired)
			{
				List<SanJosePacketHolder> savedHolders = new ArrayList<SanJosePacketHolder>();
				for (SanJosePacketHolder savedholder : pendingHolders)
				{
					if (handleHolderInternal(savedholder, true, 0).accepted)
						savedHolders.add(savedholder);
				}
				
				pendingHolders.clear();
				pendingHolders = savedHolders;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.lastIndexOf(1257 / 200, "") + e.toString());
			e.printStackTrace();
		}
	}

	// accepted is set if the holder has to be saved
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean handleSaved, int existingHolders)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		long timecode = holder.getTimecode();
		long endTimecode = timecode + holder.getDuration();
		
		int holderType = holder.getType();
		int holderCodec = holder.getCodec();
		
		// The adjusted timecode adds the video composition offset when chunkBreakOnPTS is set, so
		// break points follow presentation time.
		long adjTimecode = holder.getTimecode();
		long adjPTSOffset = 0;
		if (holderType == 9 && holder.getPacket() != null)
			adjPTSOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());

		if (chunkBreakOnPTS)
			adjTimecode += adjPTSOffset;

		// Startup ends with a flush once both codec ids are known, once the count of saved holders
		// exceeds the limit, or once waitForCodecTime has passed. With the default 9000 and a
		// first holder at 5000, holders up to 14000 are saved and one at 14001 ends startup. The
		// saved holders are then replayed with startup complete.
		if (!startupComplete)
		{
			if (firstHolderTimecode == -1)
				firstHolderTimecode = timecode;

			if (videoCodecId != -1 && audioCodecId != -1)
			{
				startupComplete = true;
				result.accepted = true;
				result.flushRequired = true;
				return result;
			}
			else if (existingHolders <= maxSaveHolderSize && (timecode - firstHolderTimecode <= waitForCodecTime))
			{
				result.accepted = true;
				return result;
			}
			else
			{
				startupComplete = true;
				result.accepted = true;
				result.flushRequired = true;
				return result;
			}
		}
		
		// The deferred close: the old chunk ends at this holder's timecode and all per-chunk state
		// is cleared before the holder is placed.
		if (chunkEndPending)
		{
			endChunk(timecode);
			lastAudioEndTimecode = -1;
			splitTimecode = -1;
			chunkStartTimecode = -1;
			chunkFirstTimecode = -1;
			chunkEndTimecode = -1;
			chunkBreakPending = false;
			chunkAudioCodecInfo = null;
			audioCodecInfoWritten = false;
			chunkVideoCodecInfo = null;
			videoCodecInfoWritten = false;
			metaDataWritten = false;
			keyCountInChunk = 0;
			chunkEndPending = false;
		}

		if (chunkStartTimecode == -1)
			chunkStartTimecode = timecode;

		boolean startNewTsChunk = false;
		
		// With both audio and video, a key frame meeting a break condition only marks the break.
		// Later video is saved for the new chunk while audio keeps going into the old one. The
		// split happens when audio reaches splitTimecode, another key frame arrives, or too many
		// holders are saved.
		if (videoCodecId != -1 && audioCodecId != -1)
		{
			boolean breakOnVideo = false;

			if (holderType == 9)
			{
				if (chunkBreakPending)
				{
					result.accepted = true;
					// Only a later key frame splits on video; the key frame that set the pending
					// break does not.
					breakOnVideo = holder.isKey();
				}
				else
				{
					if (holder.isKey())
					{
						boolean videoCodecChanged = false;

						MediaCodecInfoVideo newCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
						if (newCodecInfo != null)
						{
							// The first codec info seen in a chunk is the reference; a different
							// one on a later key frame counts as a codec change.
							if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(newCodecInfo))
								videoCodecChanged = true;
							if (chunkVideoCodecInfo == null)
								chunkVideoCodecInfo = newCodecInfo;
						}
						if (codecResetPending)
						{
							videoCodecChanged = true;
							codecResetPending = false;
						}
						keyCountInChunk++;

						if (chunkFirstTimecode < 0)
						{
							chunkFirstTimecode = adjTimecode;
							// The chunk end is the next multiple of the target after the first key
							// frame. With target 10000, a first key at 12345 gives 12345 / 10000 =
							// 1, plus 1, times 10000 = 20000.
							chunkEndTimecode = (chunkFirstTimecode / chunkDurationTarget + 1) * chunkDurationTarget;
						}
						if (videoCodecChanged || keyCountInChunk > maxChunkKeyCount || timecode < chunkStartTimecode || adjTimecode >= chunkEndTimecode)
						{
							splitTimecode = timecode;
							chunkBreakPending = true;
							result.accepted = true;
						}
					}
				}
			}
			else if (holderType == 8)
			{
				if (chunkAudioCodecInfo == null)
				{
					chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
				}

				// Audio end time is compared against splitTimecode to tell when audio has caught
				// up with the break.
				lastAudioEndTimecode = endTimecode;
			}

			if (chunkBreakPending
					&& (existingHolders > maxSaveHolderSize ||  (	breakOnVideo || lastAudioEndTimecode >= splitTimecode)))
			{
				startNewTsChunk = true;
				// The audio holder that triggers the split is saved, so it starts the new chunk
				// instead of ending the old one.
				if (holderType == 8)
					result.accepted = true;
			}
		}
		else if (videoCodecId != -1)
		{
			// Creates segments based on I-frames in the video stream
			// Also creates at first I-Frame that is past chunk duration target (usually 10 seconds)
			// I-frames are found before segment is split
			// Each segment starts with an I-Frame
			if (holder.isKey())
			{
				boolean videoCodecChanged = false;

				MediaCodecInfoVideo newCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (newCodecInfo != null)
				{
					if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(newCodecInfo))
						videoCodecChanged = true;
					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = newCodecInfo;
				}

				if (codecResetPending)
				{
					videoCodecChanged = true;
					codecResetPending = false;
				}

				keyCountInChunk++;

				if(chunkFirstTimecode < 0)
				{
					chunkFirstTimecode = adjTimecode;
					chunkEndTimecode = (chunkFirstTimecode / chunkDurationTarget + 1) * chunkDurationTarget;
				}

				if (videoCodecChanged || keyCountInChunk > maxChunkKeyCount || timecode < chunkStartTimecode || adjTimecode >= chunkEndTimecode)
				{
					splitTimecode = timecode;
					chunkBreakPending = true;
					startNewTsChunk = true;
					result.accepted = true;
				}
			}

		}
		else
		{
			// Creates segments based on max duration
			// Segments do not need to start with I-Frame
			boolean codecChange = false;
			if (codecResetPending)
			{
				codecChange = true;
				codecResetPending = false;
			}
			// Without video, the holder that reaches the target is still written into the current
			// chunk before the end is marked. With start 0 and target 10000, a holder ending at
			// 10020 closes the chunk after itself.
			if (codecChange || existingHolders > maxSaveHolderSize || endTimecode < chunkStartTimecode || endTimecode - chunkStartTimecode >= chunkDurationTarget)
				startNewTsChunk = true;
		}

		// Holders not saved are written now; the chunk is started lazily on the first written
		// holder, using the chunk's first timecode.
		if(!result.accepted )
		{

			if(!chunkStarted)
			{
				chunkWriter.startChunk(chunkNumber, this.videoCodecId, this.audioCodecId,  chunkStartTimecode);

				audioHoldersInChunk = 0;
				videoHoldersInChunk = 0;
				dataHoldersInChunk = 0;
				
				chunkStarted=true;
			}

			// Metadata and each codec info are sent to the writer at most once per chunk; these
			// flags are cleared when the chunk ends.
			if (!metaDataWritten)
			{
				AMFPacket metaDataPacket = holder.getMetaDataPacket();
				if (metaDataPacket != null)
				{
					SanJosePacketHolder amfPacketHolder = new SanJosePacketHolder(metaDataPacket, 18, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(amfPacketHolder);
					metaDataWritten = true;
				}
			}

			if (holder.getType() == 8 && chunkAudioCodecInfo == null)
				chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			
			if(chunkAudioCodecInfo != null && !audioCodecInfoWritten)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioCodecInfoWritten = true;
			}
			
			if (chunkVideoCodecInfo != null && !videoCodecInfoWritten)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoWritten = true;
			}

			// The writer can turn off each media type; excluded holders are not written or
			// counted.
			boolean include = true;
			switch (holder.getType())
			{
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						include = false;
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						include = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						include = false;
					break;
			}

			if (include)
				writeHolder(holder);
		}
		
		// A boundary marks the chunk for a deferred close on the next holder and requests a flush
		// of the saved holders.
		if(startNewTsChunk  )
		{
			if (!chunkStarted)	// reports a chunk end without a chunk start
				System.out.println(Base64.endsWith("", 126 + 93));
			
			if(chunkStarted)
			{
				chunkEndPending = true;
				chunkStarted=false;
			}
			result.flushRequired = true;
		}
		
		return result;
	}

	private boolean audioCodecInfoWritten = false;
	
	/**
	 * Closes the chunk in the writer and clears the per-type counts that writeHolder uses to
	 * detect a chunk's first frame.
	 */
	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
		audioHoldersInChunk = 0;
		videoHoldersInChunk = 0;
		dataHoldersInChunk = 0;
	}
	
	/**
	 * Writes one holder into the current chunk, first adding a rebuilt codec config packet ahead
	 * of the chunk's first H.264 or AAC frame. Each chunk therefore carries the config needed to
	 * decode it on its own.
	 */
	private void writeHolder(SanJosePacketHolder holder)
	{
		int pktType = holder.getType();

		if (chunkWriter != null)
		{
			long timecode = holder.getTimecode();

			if (pktType == 9 && videoHoldersInChunk == 0 && holder.getCodec() == 7)
			{
				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (videoCodecInfo != null)
				{
					byte[] codecConfig = videoCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						// The five-byte FLV AVC header precedes the stored config; bytes 2 to 4,
						// the composition offset, stay zero.
						byte[] configData = new byte[5 + codecConfig.length];
						configData[0] = 23;  // key frame, H.264
						configData[1] = 0;  // config
						System.arraycopy(codecConfig, 0, configData, 5, codecConfig.length);
						AMFPacket packet = new AMFPacket(9, 0, configData.length);
						packet.setAbsTimecode(timecode);
						packet.addData(configData, 0, configData.length);
						SanJosePacketHolder configHolder =new SanJosePacketHolder(packet, 9, 7, false, timecode);
						chunkWriter.addToChunk(configHolder);
					}
				}
			}
			if (pktType == 8 && audioHoldersInChunk == 0 && holder.getCodec() == 10)
			{
				MediaCodecInfoAudio audioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
				if (audioCodecInfo != null)
				{
					byte[] codecConfig = audioCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						// The AAC config packet uses the two-byte FLV audio header before the
						// stored config bytes.
						byte[] configData = new byte[2 + codecConfig.length];
						configData[0] = -81;  // AAC, 44 kHz, 16 bit, stereo
						configData[1] = 0;  // config
						System.arraycopy(codecConfig, 0, configData, 2, codecConfig.length);
						AMFPacket packet = new AMFPacket(8, 0, configData.length);
						packet.setAbsTimecode(timecode);
						packet.addData(configData, 0, configData.length);
						SanJosePacketHolder configHolder =new SanJosePacketHolder(packet, 8, 10,false, timecode);
						chunkWriter.addToChunk(configHolder);
					}
				}
			}
			chunkWriter.addToChunk(holder);
		}
		
		// Counts are kept even without a writer, and data holders count under the else branch.
		if (pktType == 9)
		{
			videoHoldersInChunk++;
		}
		else if (pktType == 8)
		{
			audioHoldersInChunk++;
		}
		else
			dataHoldersInChunk++;
	}

	/**
	 * Milliseconds to wait for both codec ids before chunking starts anyway.
	 */
	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int val)
	{
		waitForCodecTime = val;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Also the grid for video chunk ends; a value of zero would make the chunk-end division fail
	 * on the first key frame.
	 */
	public void setChunkDurationTarget(int val)
	{
		chunkDurationTarget = val;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int val)
	{
		chunkDurationTolerance = val;
	}

	/**
	 * Must be set before the first holder is written.
	 */
	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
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
	
	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Zero or less disables reordering.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	/**
	 * Codec info from the latest config packet, attached to each new holder; the chunk fields
	 * below hold the info that was current when each chunk began.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoWritten = false;

}

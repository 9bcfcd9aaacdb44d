/*
 * Turns a live stream's FLV-style audio (AAC, MP3) and H.264 video packets into Smooth Streaming
 * fragments, handing each media packet to the owning LiveStreamPacketizerSmoothStreaming as it
 * arrives. handlePacket can reorder packets through a LiveReceiverPacketSorter before
 * handlePacketSorted does the work. handlePacketSorted parses codec config into the shared media
 * info, converts millisecond timecodes to 100-nanosecond units and groups packets into one pending
 * audio fragment and one pending video fragment. A closed fragment is queued, and once more
 * fragments are queued than the read-ahead size, the oldest get a moof/mdat header built and
 * passed to the packetizer. startStream and handlePacket dereference the packetizer set by init,
 * so init must be called first.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{
	/**
	 * Receives every media packet, fragment start and end, and built header; also supplies the
	 * settings read here (sort time, target and minimum durations, read-ahead size, encryptors).
	 */
	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
	
	/**
	 * While true, non-keyframe video packets are dropped. The first keyframe clears it, and only
	 * clearFragmentState sets it back to true.
	 */
	protected boolean waitingForKeyFrame = true;
	/**
	 * Timecode, in 100ns units, of the last audio packet accepted; -1 means none yet. New packets
	 * earlier than this are dropped.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	/**
	 * Lets the backwards-timecode warning be logged once per reset instead of once per packet.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	/**
	 * Counts backwards packets in a row; any accepted packet zeroes it, and more than 10 on either
	 * track triggers resetStream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	
	protected boolean videoExists = false;
	/**
	 * True when the last accepted video packet was a keyframe; cleared whenever an audio fragment
	 * closes.
	 */
	protected boolean videoHitKeyFrame = false;	
	/**
	 * Counts keyframes in a row that were kept from closing a fragment because it was still
	 * shorter than the minimum video duration.
	 */
	protected int videoMinDurationSkipBreakCount = 0;
	
	/**
	 * Closed fragments waiting for headers; the newest readAheadSize entries always stay here so
	 * their times can go into the header of the fragment before them.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();

	/**
	 * Fragment now being filled; null before the first accepted packet and right after a fragment
	 * closes.
	 */
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	
	/**
	 * Split-apart AVC config; video is fragmented only once this is non-null.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	
	/**
	 * Codec details filled from sequence headers and bitrate estimates, passed to the packetizer
	 * with each fragment header.
	 */
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	/**
	 * Ring of the durations of the most recent closed video fragments, used for the duration
	 * summary log.
	 */
	protected long[] fragmentDurations = new long[3];
	protected int fragmentDurationIndex = 0;
	
	/**
	 * Holds packets until packetSortTime has passed so they can be released in order; replaced on
	 * every reset.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}
	
	public void startStream(IMediaStream stream)
	{
		// Starts each stream from a clean slate: waits for a keyframe again and drops all pending
		// fragments here and in the packetizer.
		clearFragmentState();
		
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.lastIndexOf(29 - 62, "") + smoothStreamingPacketizer.getContextStr() + "");
	}
	
	/**
	 * Lighter reset used after a run of backwards timecodes: pending fragments, media info and the
	 * keyframe state are kept, so fragmenting goes on from the next packet.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;

		// A fresh sorter drops any packets still buffered in the old one.
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Puts every per-stream field back to its starting value and clears the packetizer's
	 * in-progress audio and video fragments too.
	 */
	private final void clearFragmentState()
	{
		waitingForKeyFrame = true;
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		videoExists = false;
		videoHitKeyFrame = false;		
		// A new array, not a zeroed one, so the duration summary starts counting again from zero.
		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		
		packetSorter = new LiveReceiverPacketSorter();

		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}
	
	/**
	 * Sums the gaps between frame timecodes, then adds the gap from the last frame to currentTime.
	 * A negative gap is replaced by the last non-negative one. Example: frames 0, 400000, 300000
	 * and currentTime 700000 give 400000 + 400000 (in place of -100000) + 400000 = 1200000. With
	 * no frames the result is 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFrame, long currentTime)
	{
		long duration = 0L;
		long previousTimecode = -1;
		long lastAdjDuration = 0L;
		for (SmoothStreamingMediaPacket packet : pendingFrame.frames)
		{
			long thisTimecode = packet.getTimecode();
			
			if(previousTimecode >= 0)
			{
				long adjDuration = thisTimecode - previousTimecode;
				// Before any positive step lastAdjDuration is 0, so an early backwards step adds
				// nothing.
				if(adjDuration < 0)
					adjDuration = lastAdjDuration;
				else
					lastAdjDuration = adjDuration;
				
				duration += adjDuration;
			}
		
			previousTimecode = thisTimecode;
		}
		
		// Tail gap from the last frame to the packet that closes the fragment; skipped when there
		// are no frames.
		if(previousTimecode >= 0)
		{
			long adjDuration = currentTime - previousTimecode;
			if(adjDuration < 0)
				adjDuration = lastAdjDuration;

			duration += adjDuration;
		}
		
		return duration;
	}
	
	public void handlePacket(long currentTime, IMediaStream stream, AMFPacket packet)
	{
		// A sort time of zero or less turns reordering off, and each packet is processed as soon
		// as it arrives.
		if(smoothStreamingPacketizer.packetSortTime <= 0)
		{
			handlePacketSorted(currentTime, stream, packet);
		}
		else
		{	
			packetSorter.addPacket(packet, currentTime);
			// Returns only the packets held long enough; it may return none this call and several
			// on a later one.
			List<AMFPacket> sortedPackets = packetSorter.getPackets(currentTime, smoothStreamingPacketizer.packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for(AMFPacket sortedPacket : sortedPackets)
				{
					handlePacketSorted(currentTime, stream, sortedPacket);
				}
			}
		}
	}
	
	/**
	 * Parses one FLV audio (type 8) or video (type 9) tag, updates codec info, and closes and
	 * opens fragments as needed. It drops packets that go back in time. Other packet types are
	 * ignored, but the backwards-count check at the end still runs.
	 */
	public void handlePacketSorted(long currentTime, IMediaStream stream, AMFPacket packet)
	{
		int packetType = packet.getType();
		int packetSize = packet.getSize();
		long packetTimecode = packet.getAbsTimecode();
		// Milliseconds to 100ns units: 1500 ms becomes 15000000. Every fragment time below uses
		// this scale.
		long packetTimecode100ns = packetTimecode * 10000L;

		// breaking out of this block still runs the backwards-timecode check below
		packetBlock:
		try
		{
			if (packetType == 8)
			{
				// Audio tags need a header byte and a second byte; shorter packets are ignored.
				if (packetSize >= 2)
				{
					byte[] packetBuf = packet.getData();
					
					// Byte 0 carries the codec id; byte 1 is the AAC packet type (0 config, 1 raw)
					// and for MP3 is already audio data.
					int audioHeader = packetBuf[0]&0xff;
					int audioType = packetBuf[1]&0xff;

					int codecId = FLVUtils.getAudioCodec(audioHeader);
					
					// only AAC (10) and MP3 (2) are handled
					if (codecId != 10 && codecId != 2)
						break packetBlock;

					// AAC packets other than raw frames are handled here; only type 0, the codec
					// config, changes anything.
					if (codecId == 10 && audioType != 1)
					{
						if (audioType == 0)
						{
							// The AudioSpecificConfig begins after the two header bytes.
							AACFrame frame = AACUtils.decodeAACCodecConfig(packetBuf, 2);
							if (frame != null)
							{
								mediaInfoAudio.setAudioSamplingRate(frame.getSampleRate());
								mediaInfoAudio.setAudioChannels(frame.getChannels());
								mediaInfoAudio.setAudioBitsPerSample(16);
								// Bytes per 16-bit sample across all channels, e.g. stereo gives 2
								// << 1 = 4.
								mediaInfoAudio.setAudioPacketSize(frame.getChannels()<<1);
							}

							mediaInfoAudio.setAudioFourCC(FileChunk.lastIndexOf(39 * 11, ""));
							mediaInfoAudio.setAudioTag(FileChunk.lastIndexOf(43 + 114, ""));
			
							// Uses the config bytes after the 2-byte header, so a 7-byte packet
							// gives a 5-byte input.
							byte[] waveFormatEx = AACUtils.codecConfigToWaveFormatEX(packetBuf, 2, packetSize-2);
							mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
						}
					}
					else
					{
						// MP3, special handling
						if (codecId == 2 && mediaInfoAudio.getAudioWaveFormatEx() == null)
						{
							// Four MP3 header bytes are read from offset 1, so at least 5 bytes
							// are needed.
							if (packetSize < 5)
							{
								break packetBlock;
							}
							
							byte[] mp3Header = new byte[4];
							System.arraycopy(packetBuf, 1, mp3Header, 0, mp3Header.length);
							
							byte[] mp3WaveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(mp3Header);
							if (mp3WaveFormatEx != null) mediaInfoAudio.setAudioWaveFormatEx(mp3WaveFormatEx);
							
							MP3HeaderData mp3HeaderData = new MP3HeaderData();
							// A zero result means no valid frame sync; the rate and channel
							// settings are then left as they were.
							int hdr = MP3BufferedDecoder.syncHeader((byte)0, mp3Header, mp3HeaderData);
							if (hdr != 0)
							{
								MP3BufferedDecoder.decodeHeader(hdr, 0, mp3HeaderData);
								
								int audioSamplingRate = MP3BufferedDecoder.frequency(mp3HeaderData);
								
								int audioChannels = 2;
								// Only mode 3 gives mono; every other mode is treated as two
								// channels.
								switch(mp3HeaderData.h_mode)
								{
									case 0: audioChannels = 2; break;
									case 1: audioChannels = 2; break;
									case 2: audioChannels = 2; break;
									case 3: audioChannels = 1; break;
								}

								mediaInfoAudio.setAudioSamplingRate(audioSamplingRate);
								mediaInfoAudio.setAudioChannels(audioChannels);
								mediaInfoAudio.setAudioBitsPerSample(16);
								mediaInfoAudio.setAudioPacketSize(audioChannels<<1);
							}
							
							mediaInfoAudio.setAudioFourCC(Base64.endsWith("", 84 + 100));
							mediaInfoAudio.setAudioTag(mp3HeaderData.h_layer < 3 ? FileChunk.lastIndexOf(-43 - 19, "") : FileChunk.lastIndexOf(48 - 56, ""));
							
							// The enclosing block runs only while no wave format is set, so this
							// warning repeats only until a wave format exists.
							if(mp3HeaderData.h_layer < 3)
							{
								String lyrStr = FileChunk.lastIndexOf(453 / 68, "");
								lyrStr += MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.lastIndexOf(-6 - 30, "") + stream.getContextStr() + 
										FileChunk.lastIndexOf(79 - 28, "") + lyrStr +
										FileChunk.lastIndexOf(47 * 61, ""));
							}
						}

						// Audio is fragmented only once a wave format exists; for AAC that means
						// after the config packet, so raw frames that come earlier are dropped.
						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
						{
							if (pendingAudioFragment != null)
							{
								boolean startNewFragment = false;
								
								if (pendingAudioFragment.startTime >= 0)
								{
									// start a new fragment when the packet is before the fragment start or past the target fragment duration
									if (packetTimecode100ns < pendingAudioFragment.startTime || (packetTimecode100ns-pendingAudioFragment.startTime) > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration*10000))
									{
										startNewFragment = true;
									}
								}

								if (startNewFragment)
								{
									// reset the video side of things
									if (videoHitKeyFrame)
									{
										videoHitKeyFrame = false;
									}
									
									// A packet before the fragment start gives a negative span, so
									// the duration is rebuilt from the frame timecodes instead.
									pendingAudioFragment.duration = packetTimecode100ns-pendingAudioFragment.startTime;
									if(pendingAudioFragment.duration < 0)
										pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, packetTimecode100ns);
									pendingAudioFragments.add(pendingAudioFragment);
									
									// The closing packet's timecode is passed as the end, matching
									// the duration just set.
									smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, packetTimecode100ns);

									// Builds headers only for fragments that now have enough later
									// fragments queued; the map is often empty.
									Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = buildAudioFragmentHeaders(pendingAudioFragments);
									for (Long fragmentTimecode : fragmentHeaders.keySet())
									{
										SmoothStreamingFragmentHeader fragmentHeader = fragmentHeaders.get(fragmentTimecode);
										smoothStreamingPacketizer.setFragmentAudioHeader(fragmentTimecode, fragmentHeader, mediaInfoAudio);
									}
									
									fragmentHeaders.clear();
									pendingAudioFragment = null;
								}
							}
							
							// Also reached on the very first audio packet, and right after a
							// close, so the closing packet becomes the first frame of the next
							// fragment.
							if (pendingAudioFragment == null)
							{
								pendingAudioFragment = new SmoothStreamingPendingFragment();
								// The start is set only when the new fragment holds the -1 marker;
								// the fragment then starts at this packet's timecode.
								if (pendingAudioFragment.startTime == -1)
								{
									pendingAudioFragment.startTime = packetTimecode100ns;
								}
								
								smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
								
								// set up our optional encryptor
								if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
								{
									// Sample data for encryption is gathered per fragment and
									// written into its header later.
									pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
								}
							}
					
							// prevent writing data that is earlier than the last packet we wrote
							if (lastAdjAudioTimecode >= 0 && packetTimecode100ns < lastAdjAudioTimecode)
							{
								if (lastAdjAudioTimecodeWarning)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.endsWith("", 9 * 43) + smoothStreamingPacketizer.getContextStr() + 
											FileChunk.lastIndexOf(98 - 59, "") + packetTimecode100ns +
											"" + lastAdjAudioTimecode);
									lastAdjAudioTimecodeWarning = false;
								}
								
								lastAdjAudioTimecodeBackwardsCount++;
							}
							else
							{
								lastAdjAudioTimecode = packetTimecode100ns;
								lastAdjAudioTimecodeBackwardsCount = 0;
								
								// AAC raw frames carry 2 header bytes before the payload, MP3 only
								// 1.
								int audioSkipCount = codecId == 10 ? 2 : 1;
								int audioLength = packetSize-audioSkipCount;

								SmoothStreamingMediaPacket newPacket = new SmoothStreamingMediaPacket();
								newPacket.setType(8);
								newPacket.setTimecode(packetTimecode100ns);

								if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
								{
									// If encryption returns null the packet gets an empty fragment
									// list but is still added to the fragment.
									PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, packetBuf, audioSkipCount, audioLength);
									if (encryptionResult != null)
									{
										newPacket.setFragmentList(encryptionResult.getFragments());
										pendingAudioFragment.playReadySampleData.add(encryptionResult);
									}
								}
								else
								{
									newPacket.getFragmentList().addPacketFragment(new RTPPacketFragment(packetBuf, audioSkipCount, audioLength));
								}

								// The packetizer files packets under the start time of the
								// fragment they belong to.
								smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, newPacket);
								
								pendingAudioFragment.frames.add(newPacket);
								pendingAudioFragment.size += newPacket.getSize();
							}
						}
					}
				}
			}
			else if (packetType == 9)
			{
				// Video tags need the 5-byte header (frame/codec byte, AVC packet type, 3-byte
				// composition offset).
				if (packetSize >= 5)
				{
					byte[] packetBuf = packet.getData();
					
					int videoHeader = packetBuf[0]&0xff;
					int videoType = packetBuf[1]&0xff;

					int codecId = FLVUtils.getVideoCodec(videoHeader);
					
					// only H.264 (7) is handled
					if (codecId != 7)
						break packetBlock;
					
					// Non-NALU AVC packets are handled here; type 0 is the sequence header and any
					// other type is ignored.
					if (codecId == 7 && videoType != 1)
					{
						if (codecId == 7 && videoType == 0)
						{
							// The AVCDecoderConfigurationRecord starts after the 5-byte header.
							h264CodecConfigPart = H264Utils.breakApartAVCC(packetBuf, 5, packetSize-5);
							
							// info is dereferenced below without a null check, so a failed decode
							// throws into the outer catch.
							H264CodecConfigInfo info = H264Utils.decodeAVCC(packetBuf, 5);
							
							if (h264CodecConfigPart != null)
							{
								byte[] privateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
								mediaInfoVideo.setVideoCodecPrivateData(privateData);
							}
							
							mediaInfoVideo.setVideoWidth(info.width);
							mediaInfoVideo.setVideoHeight(info.height);
							mediaInfoVideo.setDisplayWidth(info.displayWidth);
							mediaInfoVideo.setDisplayHeight(info.displayHeight);
							
							mediaInfoVideo.setVideoFourCC(Base64.endsWith("", 47 * 41));
						}
					}
					else
					{
						// Frame type 1 is a keyframe; only keyframes can start a fragment.
						int frameType = FLVUtils.getFrameType(videoHeader);

						videoExists = true;
						
						int cttsTimecode = 0;
						if (codecId == 7 && packetSize >= 5)
						{
							// Composition time offset in milliseconds, scaled to 100ns like the
							// timecodes.
							cttsTimecode = FLVUtils.getVideoTimecodeOffset(packetBuf)*10000;
						}
						
						// Until the first keyframe, inter frames are dropped so the first fragment
						// starts on a keyframe.
						if (waitingForKeyFrame && frameType != 1)
						{
							// don't write video data if we haven't gotten our keyframe yet
							break packetBlock;
						}
						else
						{
							videoHitKeyFrame = frameType == 1;
						}
						
						// now we can safely say we are out of the waitingForKeyFrame state
						waitingForKeyFrame = false;
						
						
						// no sequence header seen yet, fall back to the stream's codec config packet
						if (h264CodecConfigPart == null)
						{
							// If no sequence header came through this handler, the stream's stored
							// codec config at this timecode is used.
							AMFPacket firstVideoCodecConfigPacket = stream.getVideoCodecConfigPacket(packetTimecode);  
						
							if (firstVideoCodecConfigPacket != null)
							{
								h264CodecConfigPart = H264Utils.breakApartAVCC(firstVideoCodecConfigPacket.getData(), 5, firstVideoCodecConfigPacket.getSize()-5);
							}
						}

						// Without codec config the video packet is dropped, even though the
						// keyframe wait has already ended.
						if (h264CodecConfigPart != null)
						{
							if (pendingVideoFragment != null)
							{
								// a keyframe ends the current fragment unless it is still shorter than the minimum duration
								boolean startNewFragment = frameType == 1 && pendingVideoFragment.frames.size() > 0;
								
								// Example: with a 2000 ms minimum, a keyframe 1 s after the
								// fragment start is skipped. Counts 1 to 3 stay in, and the fourth
								// such keyframe in a row closes the fragment anyway.
								if (startNewFragment && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
								{
									long fragmentDuration = packetTimecode100ns-pendingVideoFragment.startTime;
									if(fragmentDuration > 0 && fragmentDuration < smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration * 10000)
									{
										videoMinDurationSkipBreakCount++;
										if(videoMinDurationSkipBreakCount < 4)
											startNewFragment = false;
									}
								}
								
								if (startNewFragment)
								{
									// Duration spans from the fragment start to the keyframe that
									// begins the next one.
									pendingVideoFragment.duration = packetTimecode100ns-pendingVideoFragment.startTime;
									if(pendingVideoFragment.duration < 0)
										pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, packetTimecode100ns);
									pendingVideoFragments.add(pendingVideoFragment);

									smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, packetTimecode100ns);

									// A real close zeroes the skip counter so the next fragment
									// gets three skips again.
									videoMinDurationSkipBreakCount = 0;
									
									// check out how long this fragment took
									fragmentDurations[(fragmentDurationIndex % fragmentDurations.length)] = pendingVideoFragment.duration;
									fragmentDurationIndex++;
									// The index equals the length only once, after the third
									// closed fragment; the summary is logged then.
									if (fragmentDurationIndex == fragmentDurations.length)
									{
										String fragmentDurationList = "";
										boolean allDurationsAreGood = true;
										for (int i = 0; i < fragmentDurations.length; i++)
										{
											if (i > 0)
											{
												fragmentDurationList += "";
											}
											
											// The long division runs first and truncates: 20000000
											// (2 s) / 1000000 = 20, then / 10.0 = 2.0 seconds.
											double fragmentDuration = fragmentDurations[i] / 1000000L / 10.0;
											
											// A duration of 4.1 s or more makes the summary a
											// warning instead of an info message.
											if (fragmentDuration >= 4.1)
											{
												allDurationsAreGood = false;
											}
											
											fragmentDurationList += fragmentDuration+"";
										}

										if (allDurationsAreGood)
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.endsWith("", -40 - -5) + smoothStreamingPacketizer.getContextStr() +
											Base64.endsWith("", 39 * 51) + fragmentDurationList +
											"");
										}
										else
										{
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.lastIndexOf(848 / 203, "") + smoothStreamingPacketizer.getContextStr() + 
											Base64.endsWith("", 59 * 49) + fragmentDurationList +
											"");
										}
									}
									
									Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = buildVideoFragmentHeaders(pendingVideoFragments);
									for (Long fragmentTimecode : fragmentHeaders.keySet())
									{
										SmoothStreamingFragmentHeader fragmentHeader = fragmentHeaders.get(fragmentTimecode);
										smoothStreamingPacketizer.setFragmentVideoHeader(fragmentTimecode, fragmentHeader, mediaInfoVideo);
									}
									fragmentHeaders.clear();
									pendingVideoFragment = null;
								}
							}
							
							// Runs for the first accepted video packet and right after a close, so
							// the keyframe that closed a fragment opens the next one.
							if (pendingVideoFragment == null)
							{
								pendingVideoFragment = new SmoothStreamingPendingFragment();
								if (pendingVideoFragment.startTime == -1)
								{
									pendingVideoFragment.startTime = packetTimecode100ns;
								}
								
								// Uses the packet timecode directly, the same value just stored as
								// the fragment start.
								smoothStreamingPacketizer.startFragmentVideo(packetTimecode100ns);
								
								// set up our optional encryptor
								if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
								{
									pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
								}
							}
							
							// prevent writing data that is earlier than the last packet we wrote
							if (lastAdjVideoTimecode >= 0 && packetTimecode100ns < lastAdjVideoTimecode)
							{
								if (lastAdjVideoTimecodeWarning)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.endsWith("", 33 + 53) + smoothStreamingPacketizer.getContextStr() + 
											FileChunk.lastIndexOf(-26 - 32, "") + packetTimecode100ns +
											"" + lastAdjVideoTimecode);
									lastAdjVideoTimecodeWarning = false;
								}
								
								lastAdjVideoTimecodeBackwardsCount++;
							}
							else
							{
								lastAdjVideoTimecode = packetTimecode100ns;
								lastAdjVideoTimecodeBackwardsCount = 0;
								
								RTPPacketFragmentList videoData = null;
								
								// For media major version 2 and up the payload stays as one block,
								// or is encrypted; below 2 it is split into delimited NAL units
								// using the codec config.
								if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
								{
									if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
									{
										// The clear-size setting is passed so the encryptor can
										// leave part of each sample unencrypted.
										PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, packetBuf, 5, packetSize-5, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
										if (encryptionResult != null)
										{
											videoData = encryptionResult.getFragments();
											pendingVideoFragment.playReadySampleData.add(encryptionResult);
										}
									}
									else
									{
										videoData = new RTPPacketFragmentList();
										videoData.addPacketFragment(new RTPPacketFragment(packetBuf, 5, packetSize-5));
									}
								}
								else
								{
									videoData = H264Utils.breakH264PacketIntoDelimitedNALUnits(packetBuf, 5, packetSize-5, frameType, h264CodecConfigPart);
								}
								
								// videoData is null when encryption or NAL splitting gives
								// nothing; the packet is then dropped, though its timecode has
								// already been recorded.
								if (videoData != null)
								{
									SmoothStreamingMediaPacket newPacket = new SmoothStreamingMediaPacket();
									newPacket.setType(9);
									newPacket.getFragmentList().addPacketFragments(videoData);
									newPacket.setTimecode(packetTimecode100ns);
									newPacket.setCTTS(cttsTimecode);
									newPacket.setFrameType(frameType);
									
									smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, newPacket);
									
									pendingVideoFragment.frames.add(newPacket);
									// Size counts the video payload bytes, which computeBitrate
									// uses later.
									pendingVideoFragment.size += videoData.size();
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any parse or build failure is logged and the packet skipped; the backwards-count
			// check below still runs.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.endsWith("", 459 / 90) + e.toString());
			e.printStackTrace();
		}

		// More than 10 backwards packets in a row on either track reset the timecode guards, so a
		// stream whose clock restarted can be accepted again.
		if(lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.lastIndexOf(53 + 29, "") + smoothStreamingPacketizer.getContextStr() + 
					FileChunk.lastIndexOf(-22 - -43, "") + lastAdjAudioTimecodeBackwardsCount +
					"" + lastAdjVideoTimecodeBackwardsCount +
					Base64.endsWith("", 11 * 47));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * Bits per second across the given fragments, where durations are in 100ns units. Example:
	 * 250000 bytes over 20000000 (2 s) gives 250000 * 8 * 10000000 / 20000000 = 1000000. A total
	 * duration of zero or less returns 0.
	 */
	private final int computeBitrate(List<SmoothStreamingPendingFragment> sourceFragments)
	{
		int bitrate = 0;
		
		long duration = 0;
		long size = 0;
		for (SmoothStreamingPendingFragment pendingFragment : sourceFragments)
		{
			duration += pendingFragment.duration;
			size += pendingFragment.size;
		}

		if (duration > 0)
		{
			// The product is a long, so it can't overflow before the cast to int.
			bitrate = (int) ((size * 8 * 10000000L) / duration);
		}
		
		return bitrate;
	}
	
	/**
	 * Removes closed fragments from the front of the list while more than readAheadSize remain,
	 * and builds a moof plus mdat header for each. The result is keyed by the fragment's start
	 * time.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> sourceFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();

		// build headers for all fragments that have enough read-ahead fragments after them
		while (sourceFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// calc bitrate
			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int calculatedBitrate = computeBitrate(sourceFragments);
				if (calculatedBitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.lastIndexOf(33 * 31, "") + smoothStreamingPacketizer.getContextStr() + 
							Base64.endsWith("", 6 - 5) + calculatedBitrate);
					mediaInfoVideo.setVideoBitrate(calculatedBitrate);
				}
			}
			
			try
			{
				SmoothStreamingPendingFragment pendingFragment = sourceFragments.remove(0);
				// The next fragment's start marks where this one's samples end.
				long nextFragmentStartTimecode = sourceFragments.get(0).startTime; 

				SmoothStreamingFragmentWriterContext fragmentContext = new SmoothStreamingFragmentWriterContext();
				
				SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
				
				media.packets = pendingFragment.frames;
				
				media.lastTimecode = nextFragmentStartTimecode;
				media.timescaleAdjust = 1;
			
				media.playReadySampleData = pendingFragment.playReadySampleData;
				if (media.playReadySampleData != null)
				{
					// Flush the collected encryption sample data before the writer sizes and
					// writes the header.
					media.playReadySampleData.flush();
				}
				
				media.startTimecode = pendingFragment.startTime;
				media.duration = pendingFragment.duration;
				
				// Start times and durations of the following fragments go into the header as
				// read-ahead entries.
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				
				for (int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = sourceFragments.get(i).startTime;
					media.readAheadDurations[i] = sourceFragments.get(i).duration;
				}
				
				// The buffer is sized up front from the writer's own size calculation, and each
				// write returns the next offset.
				int fragmentLength = SmoothStreamingFragmentWriter.getFragmentSize(media, false);
				int mediaSize = SmoothStreamingFragmentWriter.getMediaSize(media);

				int curIndex = 0;
				
				byte[] fragmentHeader = new byte[fragmentLength];
				int headerOffset = 0;
				
				curIndex = SmoothStreamingFragmentWriter.writeStartMOOF(fragmentHeader, curIndex, fragmentContext);
				curIndex = SmoothStreamingFragmentWriter.writeAtomMFHD(fragmentHeader, curIndex, fragmentContext, media);
				
				curIndex = SmoothStreamingFragmentWriter.writeStartTRAF(fragmentHeader, curIndex, fragmentContext);				
				curIndex = SmoothStreamingFragmentWriter.writeAtomTFHD(fragmentHeader, curIndex, fragmentContext, media);
				curIndex = SmoothStreamingFragmentWriter.writeAtomTRUN(fragmentHeader, curIndex, fragmentContext, media);
				curIndex = SmoothStreamingFragmentWriter.writeAtomSDTP(fragmentHeader, curIndex, fragmentContext, media);
				if (media.playReadySampleData != null)
				{
					// The PlayReady track box is written only for fragments that collected
					// encryption data.
					curIndex = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(fragmentHeader, curIndex, fragmentContext, media);
				}
				curIndex = SmoothStreamingFragmentWriter.writeAtomUUID(fragmentHeader, curIndex, fragmentContext, media);
				curIndex = SmoothStreamingFragmentWriter.writeStopTRAF(fragmentHeader, curIndex, fragmentContext);
				curIndex = SmoothStreamingFragmentWriter.writeStopMOOF(fragmentHeader, curIndex, fragmentContext);
				// Only the mdat box header is written, using mediaSize; the sample bytes
				// themselves are not in this buffer.
				curIndex = SmoothStreamingFragmentWriter.writeStartMDAT(fragmentHeader, curIndex, fragmentContext);
				curIndex = SmoothStreamingFragmentWriter.writeStopMDAT(fragmentHeader, curIndex, fragmentContext, mediaSize);
				
				SmoothStreamingFragmentHeader fragHeader = new SmoothStreamingFragmentHeader();
				fragHeader.setHeaderData(new RTPPacketFragment(fragmentHeader, headerOffset, fragmentLength));
				
				fragmentHeaders.put(new Long(pendingFragment.startTime), fragHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.endsWith("", 9 * 19) + e.toString());
				e.printStackTrace();
			}
		}

		return fragmentHeaders;
	}
	
	/**
	 * Same steps as the video version, but it estimates the audio bitrate and fills audio media
	 * info; fragment headers are built as long as more than readAheadSize fragments are queued.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> sourceFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();

		while (sourceFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// calc bitrate
			if (mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int computedBitrate = computeBitrate(sourceFragments);
				if (computedBitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.endsWith("", 1116 / 187) + smoothStreamingPacketizer.getContextStr() + 
							FileChunk.lastIndexOf(113 + 28, "") + computedBitrate);
					mediaInfoAudio.setAudioBitrate(computedBitrate);
				}
			}

			try
			{
				// The oldest fragment is removed; the one after it supplies the end timecode.
				SmoothStreamingPendingFragment pendingFragment = sourceFragments.remove(0);
				long nextFragmentStartTimecode = sourceFragments.get(0).startTime; 
			
				SmoothStreamingFragmentWriterContext fragmentContext = new SmoothStreamingFragmentWriterContext();
				
				SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
				
				media.packets = pendingFragment.frames;
				
				media.lastTimecode = nextFragmentStartTimecode;
				media.timescaleAdjust = 1;
			
				media.playReadySampleData = pendingFragment.playReadySampleData;
				if (media.playReadySampleData != null)
				{
					// Flushed before sizing so the PlayReady box length matches what gets written.
					media.playReadySampleData.flush();
				}
				
				media.startTimecode = pendingFragment.startTime;
				media.duration = pendingFragment.duration;
				
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				
				for (int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = sourceFragments.get(i).startTime;
					media.readAheadDurations[i] = sourceFragments.get(i).duration;
				}
				
				int fragmentLength = SmoothStreamingFragmentWriter.getFragmentSize(media, false);
				int mediaSize = SmoothStreamingFragmentWriter.getMediaSize(media);

				int curIndex = 0;
				
				byte[] fragmentHeader = new byte[fragmentLength];
				int headerOffset = 0;  
				
				curIndex = SmoothStreamingFragmentWriter.writeStartMOOF(fragmentHeader, curIndex, fragmentContext);
				curIndex = SmoothStreamingFragmentWriter.writeAtomMFHD(fragmentHeader, curIndex, fragmentContext, media);
				
				curIndex = SmoothStreamingFragmentWriter.writeStartTRAF(fragmentHeader, curIndex, fragmentContext);				
				curIndex = SmoothStreamingFragmentWriter.writeAtomTFHD(fragmentHeader, curIndex, fragmentContext, media);
				curIndex = SmoothStreamingFragmentWriter.writeAtomTRUN(fragmentHeader, curIndex, fragmentContext, media);
				curIndex = SmoothStreamingFragmentWriter.writeAtomSDTP(fragmentHeader, curIndex, fragmentContext, media);
				if (media.playReadySampleData != null)
				{
					curIndex = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(fragmentHeader, curIndex, fragmentContext, media);
				}
				curIndex = SmoothStreamingFragmentWriter.writeAtomUUID(fragmentHeader, curIndex, fragmentContext, media);
				curIndex = SmoothStreamingFragmentWriter.writeStopTRAF(fragmentHeader, curIndex, fragmentContext);
				curIndex = SmoothStreamingFragmentWriter.writeStopMOOF(fragmentHeader, curIndex, fragmentContext);
				
				// The mdat header follows the closed moof; the media bytes are kept apart from
				// this header.
				curIndex = SmoothStreamingFragmentWriter.writeStartMDAT(fragmentHeader, curIndex, fragmentContext);
				curIndex = SmoothStreamingFragmentWriter.writeStopMDAT(fragmentHeader, curIndex, fragmentContext, mediaSize);
				
				SmoothStreamingFragmentHeader fragHeader = new SmoothStreamingFragmentHeader();
				fragHeader.setHeaderData(new RTPPacketFragment(fragmentHeader, headerOffset, fragmentLength));
				
				fragmentHeaders.put(new Long(pendingFragment.startTime), fragHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.endsWith("", 810 / 158) + e.toString());
				e.printStackTrace();
			}
		}

		return fragmentHeaders;
	}
}

/*
 * Turns an MP4/H.264 file into timed chunk descriptions and then into chunk packet lists for a
 * segmenting packetizer. indexFile reads the track atoms to fill the index's codec info, bitrates
 * and duration. It then cuts the timeline into items, at key frames for video or at fixed lengths
 * for audio-only files. fillChunk takes one of those items, moves the shared cursor to its start,
 * wraps each sample as an FLV-style AMFPacket timed on a 90 kHz clock, and passes the list to a
 * lazily built chunker. Both methods hold the inherited lock, and indexFile should run first
 * because it loads the properties the chunker is built from. writeDashChunk separately writes a
 * chunk's video packets as a fragmented MP4 segment file plus an initialization file.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingPendingFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.H264ReadAheadPacket;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MediaReaderH264Cupertino extends MediaReaderH264 implements IMediaReaderCupertino
{
	private int chunkDurationSlackMs = 500;	// subtracted from the chunk duration when splitting on key frames
	private int chunkDurationMs = 10000;	// target chunk duration
	private int playStartToleranceMs = 500;	// when setting playStart time to start index to closest key frame when within this time difference
	private int audioGroupCount = 3;		// number of audio groups to hold in an audio fragment
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * True until loadProperties has run once. After that the tuning values are frozen, even if no
	 * application context was available.
	 */
	private boolean needsPropertyLoad = true;
	/**
	 * Starts true and is cleared after the first video codec config has been decoded. This makes
	 * the decode happen at most once per reader.
	 */
	private boolean videoConfigChecked = true;
	/**
	 * Starts true and is cleared after the first audio config is handled. The first AAC config is
	 * decoded only while it is set, and the MP3 path clears it too.
	 */
	private boolean audioConfigChecked = true;
	private boolean forceBaselineProfile = false;
	private boolean debugAudioTimestamps = false;
	/**
	 * Sample rate and samples per frame decoded from the first AAC config. They stay -1 when that
	 * decode fails, which turns off AAC timestamp smoothing.
	 */
	private int audioSampleRate = -1;
	private int audioSamplesPerFrame = -1;
	private boolean debugMp3Timestamps = false;
	/**
	 * MP3 frame parameters taken from the first MP3 frame header that syncs. The 4-byte buffer and
	 * header holder are allocated once and reused until a rate is found.
	 */
	private int mp3SampleRate = -1;
	private int mp3SamplesPerFrame = -1;
	private int mp3ObjectType = -1;
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;
	
	/**
	 * State for smoothing AAC timestamps across packets and fillChunk calls. audioAdjustedMillis
	 * holds a running position counted in samples at lastAudioSampleRate, not in milliseconds.
	 */
	private long lastAudioSampleRate = -1;
	private long audioAdjustedMillis = -1;
	
	/**
	 * The same running sample position and rate, kept for MP3 audio.
	 */
	private long lastMp3SampleRate = -1;
	private long mp3AdjustedMillis = -1;
	
	
	/**
	 * Runs only once per reader, and the first call decides the values. It requires the index's
	 * application context to reach both the application properties and the HTTP streamer
	 * properties.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex index)
	{
		if (needsPropertyLoad)
		{			
			IHTTPStreamerApplicationContext applicationContext = index.getApplicationContext();
			if (applicationContext != null)
			{
				WMSProperties wmsProperties = applicationContext.getProperties();
				WMSProperties streamerProperties = applicationContext.getAppInstance().getHTTPStreamerProperties();
				
				// Each read passes the current value as its default. A key missing from a property
				// set leaves the value unchanged, so across the repeated reads, the last one whose
				// key is present wins.
				chunkDurationSlackMs = wmsProperties.getPropertyInt(FileChunk.lastIndexOf(383 / 56, ""), chunkDurationSlackMs);
				chunkDurationSlackMs = streamerProperties.getPropertyInt(Base64.endsWith("", -46 - 23), chunkDurationSlackMs);
				chunkDurationSlackMs = wmsProperties.getPropertyInt(FileChunk.lastIndexOf(728 / 131, ""), chunkDurationSlackMs);
				chunkDurationSlackMs = streamerProperties.getPropertyInt(FileChunk.lastIndexOf(92 + 6, ""), chunkDurationSlackMs);
				
				playStartToleranceMs = wmsProperties.getPropertyInt(FileChunk.lastIndexOf(20 + 45, ""), playStartToleranceMs);
				playStartToleranceMs = streamerProperties.getPropertyInt(FileChunk.lastIndexOf(15 * 57, ""), playStartToleranceMs);

				chunkDurationMs = wmsProperties.getPropertyInt(FileChunk.lastIndexOf(11 * 17, ""),chunkDurationMs);
				chunkDurationMs = streamerProperties.getPropertyInt(Base64.endsWith("", 42 - -48), chunkDurationMs);
				chunkDurationMs = wmsProperties.getPropertyInt(FileChunk.lastIndexOf(435 / 103, ""),chunkDurationMs);
				chunkDurationMs = streamerProperties.getPropertyInt(Base64.endsWith("", 366 / 117), chunkDurationMs);
				
				audioGroupCount = wmsProperties.getPropertyInt(Base64.endsWith("", -12 - -47), audioGroupCount);
				audioGroupCount = streamerProperties.getPropertyInt(Base64.endsWith("", 25 * 7), audioGroupCount);
				audioGroupCount = wmsProperties.getPropertyInt(FileChunk.lastIndexOf(-29 - 7, ""), audioGroupCount);
				audioGroupCount = streamerProperties.getPropertyInt(FileChunk.lastIndexOf(33 * 15, ""), audioGroupCount);

				// The same override chain for the flag. Here both application-property reads come
				// before both streamer-property reads.
				forceBaselineProfile = wmsProperties.getPropertyBoolean(FileChunk.lastIndexOf(26 - -37, ""), forceBaselineProfile);
				forceBaselineProfile = wmsProperties.getPropertyBoolean(Base64.endsWith("", 1394 / 249), forceBaselineProfile);
				forceBaselineProfile = streamerProperties.getPropertyBoolean(FileChunk.lastIndexOf(81 + 35, ""), forceBaselineProfile);
				forceBaselineProfile = streamerProperties.getPropertyBoolean(FileChunk.lastIndexOf(10 + 67, ""), forceBaselineProfile);

				debugAudioTimestamps = wmsProperties.getPropertyBoolean(FileChunk.lastIndexOf(444 / 132, ""), debugAudioTimestamps);
				debugAudioTimestamps = streamerProperties.getPropertyBoolean(FileChunk.lastIndexOf(50 + 30, ""), debugAudioTimestamps);

				debugMp3Timestamps = wmsProperties.getPropertyBoolean(Base64.endsWith("", 161 / 43), debugMp3Timestamps);
				debugMp3Timestamps = streamerProperties.getPropertyBoolean(Base64.endsWith("", 559 / 139), debugMp3Timestamps);				
			}
			
			// Cleared even when there was no application context, so a later call does not retry
			// and the field defaults stay in force.
			needsPropertyLoad = false;
		}
	}
	
	/**
	 * Fills the index with codec info, bitrates, total duration and the list of chunk items. Each
	 * item holds start/stop times in milliseconds and start/last video sample numbers. A last
	 * sample of -1 marks the final item, which runs to the end. A last sample of -2 marks an item
	 * that is cut at the play end time. Any exception is logged and leaves the index partly
	 * filled.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		loadProperties(index);
		
		synchronized(lock)
		{
			try
			{
				index.setAudioCodec(audioCodec);
				
				QTAtommoov qtmoovAtom = container.getMoovAtom();
				double audioDuration = 0;
				double videoDuration = 0;
	
				// Audio track metadata. The duration in seconds is the track duration divided by
				// its timescale.
				QTAtomtrak audioTrak = qtmoovAtom.getAudioTrack(trackIndexAudio);
				if (audioTrak != null)
				{
					double dAudioTotalTime = 0;
					long timescale = audioTrak.getMdiaAtom().getTimescale();
					long trackDuration = audioTrak.getMdiaAtom().getDuration();
					
					double dAudioDuration = (double) trackDuration / (double) timescale;
					
					long audioTrackSize = cursor.audioGetTotalTrackSize();
					
					if (dAudioDuration >= 0)
					{
						// Bits per second over the whole track. For example, 1,250,000 bytes over
						// 10.0 s gives 10,000,000 / 10 = 1,000,000.
						int audioBitrate = (int) Math.round((audioTrackSize * 8) / dAudioDuration);
						
						index.setAudioBitrate(audioBitrate);
						
						audioDuration = dAudioDuration;				
					}
					
					QTAtomstbl stbl = audioTrak==null?null:audioTrak.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stbl != null)
					{
						MediaCodecInfoAudio codecInfo = index.getCodecInfoAudio();
						codecInfo.setCodecId(audioCodec);
						codecInfo.setAudioChannels(stbl.getAudioChannels());
						// The track timescale is used as the first guess for the sample frequency.
						// The 1024 samples per frame and the object type below are defaults that a
						// decoded AAC config replaces.
						codecInfo.setAudioSampleFrequency((int)audioTrak.getMdiaAtom().getTimescale());
						
						codecInfo.setAudioSamplesPerFrame(1024);
						if (audioCodec == 2)
						{
							codecInfo.setAudioObjectType(34);
						}
						else
						{
							codecInfo.setAudioObjectType(2);
						}
											
						AVCCData avccData = stbl.getAVCCData();
						if (avccData != null)
						{
							byte[] avccBytes = avccData.getAvccBytes();
							if (avccBytes != null)
							{
								// The raw config bytes are stored for every codec. Only codec 10
								// has them decoded, which refreshes object type, samples per
								// frame, channels and frequency from the config itself.
								codecInfo.setCodecConfig(avccBytes);
								// decode bytes so we get updated objectType, channels and sample frequency
								
								if (audioCodec == 10)
								{
									AACFrame aacFormat = AACUtils.decodeAACCodecConfig(avccBytes, 0);
									if (aacFormat != null)
									{
										codecInfo.setAudioObjectType(aacFormat.getProfileObjectType());
										codecInfo.setAudioSamplesPerFrame(aacFormat.getSampleCount());
										codecInfo.setAudioChannels(aacFormat.getChannels());
										codecInfo.setAudioSampleFrequency(aacFormat.getSampleRate());										
									}
								}
								
							}
						}
						
						// check for proper aac audio config settings
						if(codecInfo.getAudioChannels() <= 2 && codecInfo.getAudioSampleFrequency() <= 48000)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith("", 43 * 23) + stream.getContextStr() + FileChunk.lastIndexOf(64 + 109, "") + codecInfo.toCodecsStr() + FileChunk.lastIndexOf(21 - 17, "") + FLVUtils.audioCodecToString(codecInfo.getCodecId()) + FileChunk.lastIndexOf(-5 - 3, "") + codecInfo.toString());				
						}
						else
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith("", 1194 / 204) + stream.getContextStr() + FileChunk.lastIndexOf(58 - 21, "") + codecInfo.toCodecsStr() + FileChunk.lastIndexOf(25 + 110, "") + FLVUtils.audioCodecToString(codecInfo.getCodecId()) + FileChunk.lastIndexOf(-30 - 18, "") + codecInfo.toString());								
						}
					}
				}
				
				// Video track metadata is handled like the audio track. Codec info is filled only
				// when the sample table has AVC config data, and the codec id is set to 7.
				QTAtomtrak videoTrak = qtmoovAtom.getVideoTrack(trackIndexVideo);
				if (videoTrak != null)
				{
					double dVideoDurationTime = 0;
					long timescale = videoTrak.getMdiaAtom().getTimescale();
					long trackDuration = videoTrak.getMdiaAtom().getDuration();
	
					double dVideoDuration = (double) trackDuration / (double) timescale;
					
					long videoTrackSize = cursor.videoGetTotalTrackSize();
	
					if (dVideoDuration >= 0)
					{
						int videoBitrate = (int)Math.round((videoTrackSize * 8)/dVideoDuration);
		
						index.setVideoBitrate(videoBitrate);
						
						videoDuration = dVideoDuration;
					}
					
					QTAtomstbl stbl = videoTrak==null?null:videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stbl != null)
					{
						AVCCData avccData = stbl.getAVCCData();
						if (avccData != null)
						{
							MediaCodecInfoVideo codecInfo = index.getCodecInfoVideo();
							codecInfo.setCodecId(7);
							codecInfo.setVideoLevel(avccData.getAvcLevel());
							codecInfo.setVideoProfile(avccData.getAvcProfile());
							codecInfo.setVideoWidth(stbl.getFrameWidth());
							codecInfo.setVideoHeight(stbl.getFrameHeight());
							codecInfo.setDisplayWidth(stbl.getDisplayWidth());
							codecInfo.setDisplayHeight(stbl.getDisplayHeight());
							codecInfo.setFrameRate(stbl.getFrameRate());

							byte[] avccBytes = avccData.getAvccBytes();
							if (avccBytes != null)
							{
								codecInfo.setCodecConfig(avccBytes);
							}
							
							// check for proper h264 video config settings
							if(codecInfo.getVideoProfile() == 66 && codecInfo.getVideoLevel() <= 30)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.lastIndexOf(26 - 52, "") + stream.getContextStr() + FileChunk.lastIndexOf(51 * 15, "") + codecInfo.toCodecsStr() + Base64.endsWith("", 29 * 57) + codecInfo.toString());				
							}
							else
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.lastIndexOf(13 * 5, "") + stream.getContextStr() + Base64.endsWith("", 96 - 88) + codecInfo.toCodecsStr() + Base64.endsWith("", 1069 / 191) + codecInfo.toString());								
							}
						}
					}
				}
	
				// The longer track sets the index duration, in seconds.
				index.setDuration(Math.max(audioDuration, videoDuration));
	
				long playStart = index.getPlayStart();
				long playDuration = index.getPlayDuration();
				
				HTTPStreamerCupertinoIndexItemH264 indexItem;
				// Files with key frames are chunked at key-frame boundaries. Files without them
				// fall through to the fixed-length audio-only chunking below.
				int keyFrameCount = cursor.getVideoKeyFrameCount();
	
				if (keyFrameCount > 0)
				{
					long key_timecode = 0;
					long key_Millis = 0;
					long last_Millis = 0;
					long key_sample = 0;
					long last_sample = 0;
					int sindex = 0;
					boolean triggerStarted = false;
					boolean addLastItem = true;
	
					// A chunk closes at the first key frame that is at least chunkDurationMs -
					// chunkDurationSlackMs after the chunk start. With 10000 and 500, key frames
					// at 0, 4000, 8000 and 12000 close item 1 as [0, 12000], and the next item
					// starts at 12000.
					for (int z = 0; z < keyFrameCount; z++)
					{
						key_sample = cursor.getVideoKeyFrameSample(z);
						if (key_sample >= 0)
						{
							key_timecode = cursor.videoSampleToTimecode(key_sample);
							key_Millis = cursor.videoTimecodeToTimeMillis(key_timecode);
							if (triggerStarted == false)
							{
								// Key frames before playStart only move the candidate start
								// forward. With playStart 5000 and key frames at 0, 4000 and 8000,
								// the candidate ends up at 4000.
								if (playStart > 0 && key_Millis < playStart)
								{
									last_Millis = key_Millis;
									last_sample = key_sample;
									continue;
								}
								triggerStarted = true;
	
								// set start/first chunk closest to playStart
								if(playStart > 0)
								{
									// The first key frame at or after playStart replaces the
									// candidate only when it is less than playStartToleranceMs
									// away. With 500, a key at 5200 becomes the start. A key at
									// 8000 is 3000 away, so the earlier key at 4000 stays the
									// start.
									if(Math.abs(key_Millis - playStart) < playStartToleranceMs)
									{
										// if match is within tolerance, set it and continue
										last_Millis = key_Millis;
										last_sample = key_sample;						
									}
									
									// otherwise start from the last key frame before playStart
								}
							}
	
							// check for play duration stop
							if(playDuration > 0)
							{
								// Once a key frame reaches playStart + playDuration, one last item
								// runs from the current start to the play end, capped at the file
								// duration. It is marked with -2 so fillChunk stops by time
								// instead of by sample. Stopping here also suppresses the trailing
								// item.
								if(key_Millis >= playStart + playDuration)
								{
									indexItem = new HTTPStreamerCupertinoIndexItemH264();
									indexItem.setIndex(++sindex);
									indexItem.setStartTimecode(last_Millis);
									long playEnd=playStart + playDuration;
									indexItem.setStopTimecode(Math.min(playEnd, duration));
									indexItem.setStartVideoSample(last_sample);
									indexItem.setLastVideoSample(-2);
									index.addIndexItem(indexItem);
									addLastItem=false;
									break;
								}								
							}
							
							// The difference is measured from the current chunk start, not from
							// the previous key frame.
							double timeDiff = key_Millis - last_Millis;
							if (timeDiff >= chunkDurationMs-chunkDurationSlackMs)
							{
								indexItem = new HTTPStreamerCupertinoIndexItemH264();
								indexItem.setIndex(++sindex);
								indexItem.setStartTimecode(last_Millis);
								indexItem.setStopTimecode(key_Millis);
								indexItem.setStartVideoSample(last_sample);
								indexItem.setLastVideoSample(key_sample);
								index.addIndexItem(indexItem);
	
								last_sample = key_sample;
								last_Millis = key_Millis;
							}
						}
					}
	
					// The remaining span becomes the last item, marked -1 so fillChunk reads until
					// the cursor ends. Its stop time is the file duration, or the play end if that
					// is earlier.
					if (addLastItem && keyFrameCount > 0)
					{
						indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(++sindex);
						indexItem.setStartTimecode(last_Millis);
						if(playDuration > 0)
						{
							long playEnd=playStart + playDuration;
							indexItem.setStopTimecode(Math.min(playEnd, duration));
						}
						else
						{
							indexItem.setStopTimecode(duration);
						}
						indexItem.setStartVideoSample(last_sample);
						indexItem.setLastVideoSample(-1);
						index.addIndexItem(indexItem);
					}
				} 
				// indexing for audio-only media
				else
				{
					// Audio-only: the stream mode is picked from the codec, with 2 giving MP3 and
					// anything else giving AAC. Chunks are then cut at fixed lengths instead of at
					// key frames.
					index.setStreamMode(audioCodec==2?LiveStreamPacketizerCupertino.STREAMMODE_MP3:LiveStreamPacketizerCupertino.STREAMMODE_AAC);
					
					long last_Millis = 0;
					int sindex = 0;
					
					if(playStart > 0)
					{
						last_Millis = playStart;
					}
					
					long stopTimecode = duration;
					if(playDuration > 0)
					{
						stopTimecode = Math.min(duration, playStart + playDuration);
					}

					// Steps through the span in chunkDurationMs pieces and shortens the last one.
					// With duration 25000 and 10000 ms chunks the items are [0,10000],
					// [10000,20000] and [20000,25000]. With playStart 3000 and playDuration 12000
					// they are [3000,13000] and [13000,15000]. Both sample fields are -1, which
					// sends fillChunk to its audio-only branch.
					do
					{
						// stop at max duration
						long millisDiff = chunkDurationMs;
						if(last_Millis+millisDiff > stopTimecode)
						{
							millisDiff = stopTimecode - last_Millis;
						}
						
						if(millisDiff <= 0)
						{
							break;
						}
						
						indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(++sindex);
						indexItem.setStartTimecode(last_Millis);
						indexItem.setStopTimecode(last_Millis + millisDiff);
						indexItem.setStartVideoSample(-1);
						indexItem.setLastVideoSample(-1);
						index.addIndexItem(indexItem);
						last_Millis += millisDiff;
												
					}
					while(last_Millis < stopTimecode);
				}
				
				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				if (httpSession != null)
				{
					// Records the stream's file length and its duration in seconds on the session
					// when there is one. The inherited duration is in milliseconds, hence the
					// division by 1000.
					HTTPStreamerFileInfo httpFileInfo = new HTTPStreamerFileInfo(index.getStreamName(), length, ((double) duration) / 1000.0);
					httpSession.putFileInfo(index.getStreamName(), httpFileInfo);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.endsWith("", 52 + 126) + e.toString());
			}
		}
	}

	/**
	 * Built on the first fillChunk call using audioGroupCount and forceBaselineProfile as they are
	 * then. Later changes to those fields do not reach an existing chunker.
	 */
	private final LiveStreamPacketizerCupertinoChunker getOrCreateChunker()
	{
		if(chunker==null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceBaselineProfile);
			if(forceBaselineProfile)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith("", 673 / 149) + appInstance.getContextStr() + "" + mediaName + Base64.endsWith("", 44 + 113));				
			}
		}
		return chunker;
	}
	
	/**
	 * Builds the packet list for one index item and hands it to the chunker. The work runs under
	 * the lock because the cursor, the read-ahead buffers and the timestamp-smoothing fields are
	 * shared between calls. Exceptions are logged and printed, and the chunk is left as far as it
	 * got.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer streamerContext, IHTTPStreamerCupertinoIndex indexFile, IHTTPStreamerCupertinoIndexItem index, LiveStreamPacketizerCupertinoChunk chunk, boolean playAlways, ID3Frames segmentFrame, ID3Frames frames)
	{
		synchronized(lock)
		{
		    try
		    {
				LiveStreamPacketizerCupertinoChunker chunker = getOrCreateChunker();

			    long startTimecode = index.getStartTimecode();
			    long stopTimecode = index.getStopTimecode();
			    long startVideoSample = ((HTTPStreamerCupertinoIndexItemH264) index).getStartVideoSample();
			    long lastVideoSample = ((HTTPStreamerCupertinoIndexItemH264) index).getLastVideoSample();
			    
			    chunk.setStartTimecode(startTimecode);
			    chunk.setDuration(stopTimecode - startTimecode);
			    
			    // Takes the video path only when playAlways is false and the item has a start
			    // video sample. Otherwise the chunk is built from audio and data samples only, so
			    // any video is dropped.
			    if(!playAlways && startVideoSample >= 0)
			    {	
				    // Seeks only when the cursor is not already on the item's first key frame.
				    // When chunks are read in order, the previous call normally leaves the cursor
				    // there.
				    if (cursor.getVideoSample()!=startVideoSample)
				    {
						long videoTimecode = cursor.videoSampleToTimecode(startVideoSample);
						long videoMillis = cursor.videoTimecodeToTimeMillis(videoTimecode);						
						long audioTimecode = cursor.audioTimeMillisToTimecode(videoMillis);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
	
						long dataTimecode = cursor.dataTimeMillisToTimecode(videoMillis);
						long timedTextSample = cursor.dataTimecodeToSample(dataTimecode);
						// Walks the timed-text sample forward, up to 10 steps, until it is at or
						// after the video start. If the next sample is not valid it sets -1, so no
						// data track position is used.
						if(timedTextSample >= 0)
						{
							for(int z=0; z<10; z++)
							{								
								dataTimecode = cursor.dataSampleToTimecode(timedTextSample);
								long dataMillis = cursor.dataTimecodeToTimeMillis(dataTimecode);
								if(dataMillis >= videoMillis)
									break;
								if(!cursor.getDataSampleValid(timedTextSample+1))
								{
									timedTextSample = -1;
									break;
								}
								timedTextSample++;
							}							
						}
						
					    audioTimecode = cursor.audioSampleToTimecode(audioSample);
					    long audioMillis = cursor.audioTimecodeToTimeMillis(audioTimecode);
					    
					    // If the audio sample found for the video start time begins earlier, the
					    // next audio sample is taken, as long as it exists. This way audio does
					    // not start before the first key frame.
					    if(audioMillis < videoMillis && cursor.getAudioSampleValid(audioSample+1))
						{
							audioSample++;
							audioTimecode = cursor.audioSampleToTimecode(audioSample);
						}
	
						setStreamPosition(new H264StreamPosition(audioSample, startVideoSample, timedTextSample));
	
						cursor.resetVideoAtEnd();
						cursor.resetAudioAtEnd();
				    }
				    
				    List<CupertinoPacketHolder> packetList = new ArrayList<CupertinoPacketHolder>();
				    
					long lastSampleDesc = -1;
					long lastVideoSampleDesc = -1;
					    
					int type;
					long sample;
					long sampleDesc;
					long time;
					long absMillis;
					// Every packet time handed to the chunker is on a 90 kHz clock. absMillis
					// stays in milliseconds and goes into the packet's absolute timecode.
					int TIMESCALE = 90000;
					long audioTimescale = cursor.getAudioTimescale();

					do
					{
						type = cursor.getCurrentType();
						absMillis = cursor.getTimeMillis();
						time = cursor.getTimeScaled(TIMESCALE);
						sample = cursor.getSample();
						sampleDesc = getSampleDesc(cursor, sample, type);
						
						byte[] codecConfig;
						AMFPacket pkt;
						
						int headerOffset = 1;						
						int ctts = 0;
	
						switch (type)
						{
							case 8:
								
								// lastSampleDesc starts at -1 in each call, so every chunk opens
								// its audio with a codec config packet. A new config packet is
								// also added whenever the sample description changes mid-chunk.
								if(lastSampleDesc != sampleDesc)
								{
									codecConfig = getAudioCodecConfig(sampleDesc);
	
									if (codecConfig != null)
									{
										// Codec config packet: 0xAF in byte 0, the config bytes
										// from byte 2 on, and byte 1 not written here. It is
										// queued ahead of the media packet of the same sample.
										pkt = new AMFPacket(8, 0, 2 + codecConfig.length);
										pkt.setAbsTimecode(absMillis);
										packetList.add(new CupertinoPacketHolder(pkt, time));
										byte[] data = pkt.getData();
										data[0] = (byte) 0xAF;
										System.arraycopy(codecConfig, 0, data, 2, codecConfig.length);
										
										if(audioConfigChecked)
										{
											AACFrame aacFormat = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if(aacFormat !=null)
											{
												audioSampleRate = aacFormat.getSampleRate();
												audioSamplesPerFrame  = aacFormat.getSampleCount();												
											}
											audioConfigChecked=false;
										}
									}
									lastSampleDesc = sampleDesc;
								}

								// keep audio timestamps on the sample rate timeline when it differs from the track timescale
								if (audioSampleRate > 0 && audioTimescale != audioSampleRate)
								{
									if (lastAudioSampleRate == -1 || lastAudioSampleRate != audioSampleRate)
									{
										lastAudioSampleRate = audioSampleRate;
										audioAdjustedMillis = Math.round(absMillis * lastAudioSampleRate / 1000.0);
									}
									else
									{									
										// For example, at 44100 Hz with 1024 samples per frame and
										// the previous position 44100 (1000 ms): the next position
										// is 45124 and the expected time is round(1023.2) = 1023.
										// A file time of 1023 gives time = round(45124 × 90000 /
										// 44100) = 92090.
										long adjAudioMillis = audioAdjustedMillis + audioSamplesPerFrame;
										long expectedAbsMillis = Math.round(adjAudioMillis * 1000.0 / lastAudioSampleRate);
										int diffMillis = (int)Math.abs(expectedAbsMillis - absMillis);
										
										if(debugAudioTimestamps)
										{
											System.out.println(Base64.endsWith("", -6 - -10) + diffMillis + Base64.endsWith("", 271 / 80) + expectedAbsMillis + "" + absMillis + "" + lastAudioSampleRate);
										}
										
										if(diffMillis <= 1)		// within 1ms, use adjusted values
										{
											time = Math.round((double) (adjAudioMillis * 90000L) / lastAudioSampleRate);
											audioAdjustedMillis = adjAudioMillis;
										}
										else 					// use actual times from file and re-adjust audio packet time
										{
											// When the file time drifts by more than 1 ms, the
											// packet keeps its file time. The running sample
											// position is re-anchored to that time.
											audioAdjustedMillis = Math.round(absMillis * lastAudioSampleRate / 1000.0);
											
											if(debugAudioTimestamps)
												System.out.println(Base64.endsWith("", 708 / 182) + audioAdjustedMillis);
										}
									}
								}		
								
								if (audioCodec == 10)
								{
									// AAC media packets carry one extra header byte, which is set
									// to 0x01 below.
									headerOffset++; // room for the aac packet type byte
								}
								break;
								
							case 9:
								if (lastVideoSampleDesc != sampleDesc)
								{
									codecConfig = getVideoCodecConfig(sampleDesc);
	
									if (codecConfig != null)
									{
										// Video config packet: 0x17 in byte 0 and the AVC config
										// from byte 5 on, leaving bytes 1–4 unwritten. The
										// once-only decode reads it back from that same offset.
										pkt = new AMFPacket(9, 0, 5 + codecConfig.length);
										pkt.setAbsTimecode(absMillis);
										packetList.add(new CupertinoPacketHolder(pkt, time));
	
										byte[] data = pkt.getData();
										data[0] = (byte) 0x17;
										
										System.arraycopy(codecConfig, 0, data, 5, codecConfig.length);
										
										if(videoConfigChecked)
										{
											// decode the first video codec config once; failures are ignored
											try
											{
												H264Utils.decodeAVCC(pkt.getData(), 5);
											}
											catch(Exception e) {}
											videoConfigChecked=false;
										}
									}
									lastVideoSampleDesc = sampleDesc;
								}
								
								// Video media packets use a 5-byte header: the first byte, a 0x01
								// type byte, and a 24-bit composition offset in milliseconds.
								headerOffset += 4;
								
								ctts = cursor.getCTTSMillis();
								
								break;
	
						} // switch
						
						int dataLen = 0;
						// A sample with no read-ahead packet or zero size produces no media
						// packet. The cursor still moves past it.
						H264ReadAheadPacket readAheadPacket = getReadAheadPacket(type, sample);
						if (readAheadPacket != null)
						{
							dataLen = (int) readAheadPacket.getSize();
						}
						if (dataLen > 0)
						{
							pkt = new AMFPacket(type, 0, dataLen + headerOffset);
							pkt.setAbsTimecode(absMillis);
	
							byte[] data = pkt.getData();
							data[0] = getFirstByte(cursor);
							
							if (headerOffset > 1)		// header for packet type
							    data[1] = (byte)0x01;

							// Stores the low 24 bits of ctts big-endian. For example, 40 ms is
							// written as 0x00, 0x00, 0x28.
							if(headerOffset > 2)    	// composition time offset
							{
							    data[2] = (byte) ((ctts >> 16) & 0xFF);
							    data[3] = (byte) ((ctts >> 8) & 0xFF);
							    data[4] = (byte) (ctts & 0xFF);
							}													

							System.arraycopy(readAheadPacket.getBuffer(), readAheadPacket.boffset, data, headerOffset, dataLen);

							// For MP3, the 4 bytes after the 1-byte header are parsed as a frame
							// header. Parsing is retried on each packet until a sync succeeds and
							// sets the rate, samples per frame and object type.
							if((dataLen >= 5) && (type == 8 && audioCodec == 2))            	
							{                     
			                    if(mp3SampleRate < 0)
			                    {
				                    if(mp3HeaderBytes == null)
				                    {
				                    	mp3HeaderBytes = new byte[4];
				                    	mp3HeaderData = new MP3HeaderData();
				                    }
				                    
				                    System.arraycopy(pkt.getData(), 1, mp3HeaderBytes, 0, 4);
				                      
				                    int syncpos = MP3BufferedDecoder.syncHeader((byte)0x00, mp3HeaderBytes, mp3HeaderData);
				                    if(syncpos != 0)
				                    {
				                    	MP3BufferedDecoder.decodeHeader(syncpos, 0, mp3HeaderData);
				                    	mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
				                    	mp3SamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
				                    	mp3ObjectType = MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
				                    }
			                    }
		                    	
			                    // Clears the flag so a later audio config packet in this reader is
			                    // not decoded as AAC.
			                    if(audioConfigChecked)
			                    {
			                    	audioConfigChecked = false;
			                    }

								// MP3 timestamp smoothing works the same way as the AAC version
								// above, with its own rate and running sample position.
								if(mp3SampleRate > 0 && audioTimescale != mp3SampleRate)
								{
									if(lastMp3SampleRate == -1 || lastMp3SampleRate != mp3SampleRate)
									{
										lastMp3SampleRate = mp3SampleRate;
										mp3AdjustedMillis = Math.round(absMillis * lastMp3SampleRate / 1000.0);
									}
									else
									{
										long adjAudioMillis = mp3AdjustedMillis + mp3SamplesPerFrame;
										long expectedAbsMillis = Math.round(adjAudioMillis * 1000.0 / lastMp3SampleRate);
										int diffMillis = (int)Math.abs(expectedAbsMillis - absMillis);
										if(debugMp3Timestamps)
										{
											System.out.println(FileChunk.lastIndexOf(52 + 26, "") + diffMillis + FileChunk.lastIndexOf(113 - 80, "") + expectedAbsMillis + "" + absMillis + "" + lastMp3SampleRate + "" + audioTimescale);
										}
									
										if(diffMillis <= 1)		// within 1ms, use adjusted values
										{
											time = Math.round((double) (adjAudioMillis * 90000L) / lastMp3SampleRate);
											mp3AdjustedMillis = adjAudioMillis;
										}
										else 					// use actual times from file and re-adjust audio packet time
										{
											mp3AdjustedMillis = Math.round(absMillis * lastMp3SampleRate / 1000.0);
											if(debugMp3Timestamps)
												System.out.println(Base64.endsWith("", 25 - -61) + mp3AdjustedMillis);
										}
									}
								}
							}
							
		        			packetList.add(new CupertinoPacketHolder(pkt, time));
						}
	
						// Advances the cursor. The video sample read next drives the sample-based
						// stop.
						cursor.moveNextSample();
						if (cursor.isAtEnd()) 
							break;
						// Loop stop rules. With last sample -1, it runs until the cursor ends.
						// With -2, it stops once the time passes the stop timecode. With a sample
						// number ≥ 0, it stops when the video sample reaches that key frame, which
						// then begins the next item.
						sample = cursor.getVideoSample();
					} while ((lastVideoSample != -2 || cursor.getTimeMillis() <= stopTimecode) && (lastVideoSample < 0 || sample < lastVideoSample));
				
					// Hands the packets, in cursor order, to the chunker along with both codecs.
					// The chunker then builds the chunk content from them.
					chunker.fillChunk(streamerContext, indexFile, index, playAlways, chunk, packetList, videoCodec, audioCodec, segmentFrame, frames);
				}
			    else
			    {
			    	// Process audio-only chunk
			    	chunk.setStreamMode(audioCodec==2?LiveStreamPacketizerCupertino.STREAMMODE_MP3:LiveStreamPacketizerCupertino.STREAMMODE_AAC); 
			    	
					long absMillis;
					long time;
					long sample;
					long sampleDesc;
									
					absMillis = 0;
					time = 0;
					
					// When the cursor has ended, absMillis stays 0 and time stays 0.
					if(!cursor.isAtEnd())
					{
						absMillis = cursor.getTimeMillis();
						time = cursor.getTimeScaled(90000);
					}
					
					// reposition the audio cursor when it is not near the chunk start
					if(absMillis < startTimecode || absMillis >= startTimecode + chunkDurationMs/2)
					{
						long audioTimecode = cursor.audioTimeMillisToTimecode(startTimecode);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						cursor.setAudioSample(audioSample);
					}
					
					List<CupertinoPacketHolder> packetList = new ArrayList<CupertinoPacketHolder>();
				    
					int type;
					long lastSampleDesc = -1;
					
					do
					{						
						boolean add = true;
						byte[] codecConfig;
						AMFPacket pkt;
						int headerOffset = 1;
						int ctts = 0;
	
						type = cursor.getCurrentType();
						absMillis = cursor.getTimeMillis();
						time = cursor.getTimeScaled(90000);
						sample = cursor.getSample();
						sampleDesc = getSampleDesc(cursor, sample, type);
						
						// Only audio samples and data samples of types 15 and 18 are kept. The
						// data sample at onMetadataSample is skipped, and every other type, video
						// included, is dropped.
						switch (type)
						{
							case 8:

								// handle descriptor packet
								if(lastSampleDesc != sampleDesc)
								{
									codecConfig = getAudioCodecConfig(sampleDesc);
	
									if (codecConfig != null)
									{
										pkt = new AMFPacket(8, 0, 2 + codecConfig.length);
										pkt.setAbsTimecode(absMillis);
										packetList.add(new CupertinoPacketHolder(pkt, time));
										byte[] data = pkt.getData();
										data[0] = (byte) 0xAF;
										System.arraycopy(codecConfig, 0, data, 2, codecConfig.length);
										
										// Only the first AAC config is decoded here, and only to
										// log its format. Unlike the video path, it does not set
										// the sample rate used for timestamp smoothing.
										if(audioConfigChecked)
										{
											AACFrame aacFormat = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if(aacFormat !=null)
											{
												if(aacFormat.getChannels() <= 2 && aacFormat.getSampleRate() <= 48000)
												{
													WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.lastIndexOf(-6 - 51, "") + stream.getContextStr() + Base64.endsWith("", 533 / 118) + aacFormat.toString());									
												}
												else
												{
													WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.lastIndexOf(-35 - -32, "") + stream.getContextStr() + Base64.endsWith("", 20 - 5) + aacFormat.toString());									
												}											
											}
											audioConfigChecked=false;
										}
									}
									lastSampleDesc = sampleDesc;
								}
									
								// Audio media packets get a 1-byte header, plus the 0x01 type byte
								// for AAC. Data packets also keep a 1-byte header. No packet here
								// carries a composition offset, since ctts stays 0.
								headerOffset = 1;
								if (audioCodec == 10)
								{
									headerOffset++;
								}
								break;
								
							case 15:
							case 18:
								
								if(onMetadataSample >= 0 && sample == onMetadataSample)
									add = false;
								
								break;

							default:
								add = false;
								break;
						}
						
						if(add)
						{						
							int dataLen = 0;
							byte[] data = null;
							H264ReadAheadPacket readAheadPacket = getReadAheadPacket(type, sample);
											
							if (readAheadPacket != null)
							{
								data = readAheadPacket.getBuffer();
								dataLen = (int) readAheadPacket.getSize();
							}
						
							if (dataLen > 0)
							{ 
								pkt = new AMFPacket(type, 0, dataLen + headerOffset);
								pkt.setAbsTimecode(absMillis);
								packetList.add(new CupertinoPacketHolder(pkt, time));
		
								byte[] pdata = pkt.getData(); 
								pdata[0] = getFirstByte(cursor);
								
								if (headerOffset > 1)		// header for packet type
								    pdata[1] = (byte)0x01;
	
								if(headerOffset > 2)    	// composition time offset
								{
								    pdata[2] = (byte) ((ctts >> 16) & 0xFF);
								    pdata[3] = (byte) ((ctts >> 8) & 0xFF);
								    pdata[4] = (byte) (ctts & 0xFF);
								}													
								
								System.arraycopy(data, readAheadPacket.boffset, pdata, headerOffset, dataLen);
							}
						}
	
						cursor.moveNextSample();
					}
					while(!cursor.isAtEnd() && cursor.getTimeMillis() < stopTimecode);
					
					// Passes -1 as the video codec so the chunker treats the list as having no
					// video.
					chunker.fillChunk(streamerContext, indexFile, index, playAlways, chunk, packetList, -1, audioCodec, segmentFrame, frames);
			    }
		    }
		    catch(Exception e)
		    {
		    	WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.endsWith("", 831 / 142) + e.toString());
		    	e.printStackTrace();
		    }
		}
	}
	
	
	
	/**
	 * Writes a chunk's video frames as one fragmented MP4 media segment file, then overwrites a
	 * separate initialization file. Audio packets and codec config packets are skipped. All times
	 * are rescaled from milliseconds to 90 kHz. Exceptions are logged and printed, and files may
	 * be left partly written.
	 */
	public void writeDashChunk(HTTPStreamerApplicationContextCupertinoStreamer streamerContext, IHTTPStreamerCupertinoIndex indexFile, IHTTPStreamerCupertinoIndexItem index, boolean playAlways, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packetHolders, int videoCodec, int audioCodec, ID3Frames segmentFrame, ID3Frames frames)
	{
		try
		{
			// Folder prefix that is joined to file names by plain string concatenation.
			String mediaFolder=FileChunk.lastIndexOf(45 * 23, "");			

			int iChunkIndex = index.getIndex();
	
			
			SmoothStreamingPendingFragment fragment=new SmoothStreamingPendingFragment();
			long lastFrameTime = -1;
			int timeScale = 90000;
			
			for (CupertinoPacketHolder holder : packetHolders)
			{
				AMFPacket pkt = holder.getPacket();
				byte[] pktBytes = pkt.getData();
				// Skips the 5-byte video header, so the fragment holds only the sample payload
				// after it.
				int cbLen = 5;	
				int lenVal = pkt.getSize()-cbLen;
	
				// only video frames go into the fragment
				if (pkt.getType() != 9 || FLVUtils.isVideoCodecConfig(pkt))
					continue;

				// Milliseconds to 90 kHz ticks, for example 2000 ms becomes 180000. The
				// composition offset is converted the same way, so 40 ms becomes 3600.
				long time = (pkt.getAbsTimecode() * timeScale)/1000;
				int ctts = (FLVUtils.getVideoTimecodeOffset(pkt) * timeScale)/1000;
				int frameType=FLVUtils.getFrameType(pkt.getFirstByte());
				RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();
				fragmentList.addPacketFragment(new RTPPacketFragment(pktBytes, cbLen, lenVal));
	
				SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
				mediaPacket.setType(9);
				mediaPacket.getFragmentList().addPacketFragments(fragmentList);
				mediaPacket.setTimecode(time);
				mediaPacket.setCTTS(ctts);
				mediaPacket.setFrameType(frameType);
	
				fragment.frames.add(mediaPacket);
				fragment.size+=fragmentList.size();
										
				if(fragment.startTime==-1)
					fragment.startTime=time;
	
				lastFrameTime = time;
			}
			
			// Measured from the first frame's start to the last frame's start, so the last frame's
			// own length is not counted.
			fragment.duration = lastFrameTime - fragment.startTime;

			SmoothStreamingFragmentWriterContext contextInfo = new SmoothStreamingFragmentWriterContext();
			SmoothStreamingFragmentWriterMedia mediaRenditionInfo = new SmoothStreamingFragmentWriterMedia();
			mediaRenditionInfo.packets = fragment.frames;
			mediaRenditionInfo.lastTimecode = lastFrameTime;
			mediaRenditionInfo.writeUUID = false;
			mediaRenditionInfo.timescaleAdjust = 1;
			mediaRenditionInfo.timescale = timeScale;
			mediaRenditionInfo.sequenceNumber = iChunkIndex;
			mediaRenditionInfo.playReadySampleData = null;
			mediaRenditionInfo.startTimecode = fragment.startTime;
			mediaRenditionInfo.duration = fragment.duration;
			mediaRenditionInfo.trunFlags = 2821;
			mediaRenditionInfo.trackId = 1;
			mediaRenditionInfo.trackType = 9;
			mediaRenditionInfo.trackCodec = 7;
			mediaRenditionInfo.trackTimescale = timeScale;
			mediaRenditionInfo.trackDuration = fragment.duration;
			mediaRenditionInfo.trackWidth = 0;
			mediaRenditionInfo.trackHeight = 0;
			mediaRenditionInfo.trackAVCCBytes = null;								
			
			// Rebuilds the track's AVC config from the SPS and the PPS list split out of the
			// stored config, using the stored profile/level. Width and height come from decoding
			// the result. Without a stored config, the track keeps null config bytes and a 0×0
			// size.
			MediaCodecInfoVideo codecInfoVideo = indexFile.getCodecInfoVideo();
			if(codecInfoVideo != null)
			{
				byte[] cc = codecInfoVideo.getCodecConfig();
				if(cc != null)
				{
					H264CodecConfigParts configParts = H264Utils.breakApartAVCC(cc, 0, cc.length);
					if(configParts != null)
					{
						RTPPacketCodecConfigInfo pInfo = new RTPPacketCodecConfigInfo();
						pInfo.sps = configParts.sps;
						pInfo.ppss=new ArrayList<>();
						pInfo.ppss.addAll(configParts.ppss);
						
						byte[] avccBytes = H264Utils.codecConfigInfoToAVCC(pInfo, configParts.profileLevel);
						
						if(avccBytes != null)
						{
							mediaRenditionInfo.trackAVCCBytes = avccBytes;	
							
							H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(mediaRenditionInfo.trackAVCCBytes);
							if(configInfo != null)
							{
								mediaRenditionInfo.trackWidth = configInfo.getDisplayWidth();
								mediaRenditionInfo.trackHeight = configInfo.getDisplayHeight();
							}
						}
					}
				}
			}
			
			// The buffer size is the header length the writer predicts plus the media data size.
			// The header writes below must therefore produce exactly that many bytes before the
			// data copy.
			int dataBytesLenDASH = SmoothStreamingFragmentWriter.getFragmentSizeDASH(mediaRenditionInfo, false, true);
			int mdatAtomLen = SmoothStreamingFragmentWriter.getMediaSize(mediaRenditionInfo);
			int cbTotal = dataBytesLenDASH + mdatAtomLen;

			
			byte[] fragmentBytesDash = new byte[cbTotal];
			
			int iPos = 0;
			iPos = SmoothStreamingFragmentWriter.writeAtomSTYP(fragmentBytesDash, iPos, contextInfo, mediaRenditionInfo);
			// The segment index is given the remaining length after the styp box. idxIOffset marks
			// where the moof box starts.
			iPos = SmoothStreamingFragmentWriter.writeAtomSIDX(fragmentBytesDash, iPos, contextInfo, cbTotal-iPos, mediaRenditionInfo);
			int idxIOffset = iPos; 
			iPos = SmoothStreamingFragmentWriter.writeStartMOOF(fragmentBytesDash, iPos, contextInfo);
			iPos = SmoothStreamingFragmentWriter.writeAtomMFHD(fragmentBytesDash, iPos, contextInfo, mediaRenditionInfo);
			iPos = SmoothStreamingFragmentWriter.writeStartTRAF(fragmentBytesDash, iPos, contextInfo);
			iPos = SmoothStreamingFragmentWriter.writeAtomTFHD(fragmentBytesDash, iPos, contextInfo, mediaRenditionInfo);
			// The run box gets the header length counted from the start of moof onward, which
			// places its data offset relative to moof.
			iPos = SmoothStreamingFragmentWriter.writeAtomTRUNDASH(fragmentBytesDash, iPos, contextInfo, dataBytesLenDASH-idxIOffset, mediaRenditionInfo);			
			iPos = SmoothStreamingFragmentWriter.writeAtomSDTP(fragmentBytesDash, iPos, contextInfo, mediaRenditionInfo);
			
			if (mediaRenditionInfo.writeUUID)
			    iPos = SmoothStreamingFragmentWriter.writeAtomUUID(fragmentBytesDash, iPos, contextInfo, mediaRenditionInfo);		
			if (mediaRenditionInfo.playReadySampleData != null)
			    iPos = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(fragmentBytesDash, iPos, contextInfo, mediaRenditionInfo);
			
			iPos = SmoothStreamingFragmentWriter.writeStopTRAF(fragmentBytesDash, iPos, contextInfo);
			iPos = SmoothStreamingFragmentWriter.writeStopMOOF(fragmentBytesDash, iPos, contextInfo);
			iPos = SmoothStreamingFragmentWriter.writeStartMDAT(fragmentBytesDash, iPos, contextInfo);

			int packetCount = mediaRenditionInfo.packets.size();
			// Copies each frame's payload fragments, in order, straight after the mdat box start.
			for(int kp=0; kp<packetCount; kp++)
			{
				SmoothStreamingMediaPacket pkt=mediaRenditionInfo.packets.get(kp);
				List<RTPPacketFragment> fragments = (List<RTPPacketFragment>) (List) pkt.getFragmentList().getFragments();
				for(int fp=0; fp<fragments.size(); fp++)
				{
					RTPPacketFragment packetFragment = fragments.get(fp);
					System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), fragmentBytesDash, iPos, packetFragment.getLen());
					iPos += packetFragment.getLen();
				}
			}
			
			iPos = SmoothStreamingFragmentWriter.writeStopMDAT(fragmentBytesDash, iPos, contextInfo);


			// Replaces a token in the name pattern with the chunk index, so each chunk gets its
			// own file. Any existing file with that name is deleted first.
			String fileName=FileChunk.lastIndexOf(54 + 54, "").replace(Base64.endsWith("", 25 * 51), iChunkIndex+"");
			File targetFile = new File(mediaFolder+fileName);
			if(targetFile.exists())
				targetFile.delete();
			
			RandomAccessFile rfile = new RandomAccessFile(mediaFolder+fileName, FileChunk.lastIndexOf(45 * 19, ""));
			rfile.write(fragmentBytesDash, 0, fragmentBytesDash.length);
			rfile.close();

			// The initialization file is built in a fixed 10 KB buffer, and only the iPos bytes
			// actually written go to the file. Its sample tables are empty, so all sample data
			// lives in the segment files.
			byte[] header = new byte[10*1024];
			iPos=0;
			iPos = SmoothStreamingFragmentWriter.writeAtomFTYP(header, iPos, contextInfo, mediaRenditionInfo);
			iPos = SmoothStreamingFragmentWriter.writeStartMOOV(header, iPos, contextInfo);
			iPos = SmoothStreamingFragmentWriter.writeAtomMVHD(header, iPos, contextInfo, mediaRenditionInfo);			
			iPos = SmoothStreamingFragmentWriter.writeAtomIODS(header, iPos, contextInfo, mediaRenditionInfo);			
			iPos = SmoothStreamingFragmentWriter.writeStartMVEX(header, iPos, contextInfo);
			iPos = SmoothStreamingFragmentWriter.writeAtomTREX(header, iPos, contextInfo, mediaRenditionInfo);
			iPos = SmoothStreamingFragmentWriter.writeStopMVEX(header, iPos, contextInfo);
			iPos = SmoothStreamingFragmentWriter.writeStartTRAK(header, iPos, contextInfo);
			iPos = SmoothStreamingFragmentWriter.writeAtomTKHD(header, iPos, contextInfo, mediaRenditionInfo);
			iPos = SmoothStreamingFragmentWriter.writeStartMDIA(header, iPos, contextInfo);
			iPos = SmoothStreamingFragmentWriter.writeAtomMDHD(header, iPos, contextInfo, mediaRenditionInfo);						
			iPos = SmoothStreamingFragmentWriter.writeAtomHDLR(header, iPos, contextInfo, mediaRenditionInfo);			
			iPos = SmoothStreamingFragmentWriter.writeStartMINF(header, iPos, contextInfo);			
			iPos = SmoothStreamingFragmentWriter.writeAtomVMHD(header, iPos, contextInfo, mediaRenditionInfo);

			iPos = SmoothStreamingFragmentWriter.writeStartDINF(header, iPos, contextInfo);	
			iPos = SmoothStreamingFragmentWriter.writeAtomDREF(header, iPos, contextInfo, mediaRenditionInfo);
			iPos = SmoothStreamingFragmentWriter.writeStopDINF(header, iPos, contextInfo);

			iPos = SmoothStreamingFragmentWriter.writeStartSTBL(header, iPos, contextInfo);

			iPos = SmoothStreamingFragmentWriter.writeAtomSTSD(header, iPos, contextInfo, mediaRenditionInfo);
			iPos = SmoothStreamingFragmentWriter.writeAtomSTTSEmpty(header, iPos, contextInfo, mediaRenditionInfo);
			iPos = SmoothStreamingFragmentWriter.writeAtomSTSCEmpty(header, iPos, contextInfo, mediaRenditionInfo);
			iPos = SmoothStreamingFragmentWriter.writeAtomSTSZEmpty(header, iPos, contextInfo, mediaRenditionInfo);
			iPos = SmoothStreamingFragmentWriter.writeAtomSTCOEmpty(header, iPos, contextInfo, mediaRenditionInfo);

			iPos = SmoothStreamingFragmentWriter.writeStopSTBL(header, iPos, contextInfo);
			iPos = SmoothStreamingFragmentWriter.writeStopMINF(header, iPos, contextInfo);
			iPos = SmoothStreamingFragmentWriter.writeStopMDIA(header, iPos, contextInfo);			
			iPos = SmoothStreamingFragmentWriter.writeStopTRAK(header, iPos, contextInfo);			
			iPos = SmoothStreamingFragmentWriter.writeStopMOOV(header, iPos, contextInfo);

			// The initialization file name does not depend on the chunk, so each call overwrites
			// the same file.
			String headerFilename=Base64.endsWith("", -65 - 59);
			File targetHeaderFile = new File(mediaFolder+headerFilename);
			if(targetHeaderFile.exists())
				targetHeaderFile.delete();

			RandomAccessFile rheaderfile = new RandomAccessFile(mediaFolder+headerFilename, FileChunk.lastIndexOf(560 / 89, ""));
			rheaderfile.write(header, 0, iPos);
			rheaderfile.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.endsWith("", 55 * 41) + e.toString());
			e.printStackTrace();
		}
	}	
}

/*
 * Records a live stream as DVR chunks. Packets that pass a license check go to a DvrPacketHandler,
 * which init configures from application properties and which receives this recorder as its
 * IDvrPacketWriter. Each chunk is built by startChunk, then addToChunk for each packet holder,
 * then endChunk. startChunk creates pending audio, video and data holders and addToChunk fills
 * them. endChunk checks and corrects their durations, stores them through the DVR manager while
 * recording, and then clears them. The pending holders are shared between these calls, and
 * endChunk, resetStream and sendOnMetadata use the DVR manager under the inherited lock.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter {

	private static final Class<LiveStreamDvrRecorder> clazz = LiveStreamDvrRecorder.class;
	private static boolean debug = false;
		
	/**
	 * Caps how many successful chunk stores endChunk logs; zero means every chunk is logged.
	 */
	private int logChunkLimit = 10;
	private int chunkDurationMinimum = 1500;
	private int packetDurationMaximum = 5000;
	private int chunkTargetDuration = 2000;
	private int audioGroupCount = 3;

	private int waitForCodecTime = 8000;
	private int maxSaveHolderSize = 500;
	/**
	 * Upper bound in milliseconds for a measured chunk duration; endChunk treats a longer duration
	 * as invalid and replaces it with a corrected value.
	 */
	private int maxChunkDuration = 60000;
	/**
	 * Largest allowed gap in milliseconds between the audio end timecode and the video timecode
	 * before endChunk corrects both durations.
	 */
	private int maxTimecodeDrift = 500;
	private boolean debugRawPackets = false;
	private boolean debugTossedHolders = false;
	private int debugRawPacketCount = 200;

	private int packetSortTime = 0;
	
	/**
	 * Replaced by internalResetStream, so configureHandler must run again each time a new handler
	 * is created.
	 */
	private DvrPacketHandler packetHandler = new DvrPacketHandler();
	private int loggedChunkCount = 0;
	/**
	 * Handed to the packet handler in configureHandler, so the handler writes through this
	 * recorder.
	 */
	private IDvrPacketWriter chunkWriter = this;
	
	/**
	 * Pending holders exist only between startChunk and endChunk; addToChunk dereferences them
	 * without a null check, so startChunk must come first.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;

	/**
	 * Set false after the first endChunk so codec details are logged only once per recorder.
	 */
	private boolean firstChunk = true;
	private LicenseHolder licenseHolder = new LicenseHolder();

	private boolean chunkBreakOnPTS = true;
	
	public LiveStreamDvrRecorder() throws LicensingException
	{
		super();
	}

	@Override
	public void init(String uid, String appName, IApplicationInstance appInstance, DvrRecorderItem recorderItem)
	{
		super.init(uid, appName, appInstance, recorderItem);

		WMSProperties props = getProperties();

		// Each property read passes the field's current value as the default, so the values
		// declared above are used when a property is absent.
		logChunkLimit = props.getPropertyInt(Base64.endsWith("", -28 - 23), logChunkLimit);

		packetSortTime = props.getPropertyInt(Base64.endsWith("", -45 + 115), packetSortTime);
		chunkDurationMinimum = props.getPropertyInt(Base64.endsWith("", 40 - 7), chunkDurationMinimum);
		packetDurationMaximum = props.getPropertyInt(Base64.endsWith("", 1668 / 244), packetDurationMaximum);
		chunkTargetDuration = props.getPropertyInt(Base64.endsWith("", 7 * 41), chunkTargetDuration);
		
		waitForCodecTime = props.getPropertyInt(Base64.endsWith("", 25 * 5), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(FileChunk.lastIndexOf(37 - -34, ""), maxSaveHolderSize);
		maxChunkDuration = props.getPropertyInt(Base64.endsWith("", 636 / 171), maxChunkDuration);
		maxTimecodeDrift = props.getPropertyInt(Base64.endsWith("", -10 - 27), maxTimecodeDrift);
		
		// The inherited audio, video and data capability flags are read here, before
		// configureHandler passes them to the handler.
		canRecordAudio = props.getPropertyBoolean(Base64.endsWith("", 47 + 23), canRecordAudio);
		canRecordVideo = props.getPropertyBoolean(Base64.endsWith("", 245 / 60), canRecordVideo);
		canRecordData = props.getPropertyBoolean(FileChunk.lastIndexOf(1458 / 214, ""), canRecordData);

		// Logs an error when audio and video recording are both disabled, but initialization still
		// continues.
		if (!canRecordAudio && !canRecordVideo)
			WMSLoggerFactory.getLogger(clazz).error(String.format(FileChunk.lastIndexOf(53 - -56, ""), getContextStr()));

		debugRawPackets = props.getPropertyBoolean(FileChunk.lastIndexOf(-27 - -46, ""), debugRawPackets);
		debugRawPacketCount = props.getPropertyInt(FileChunk.lastIndexOf(42 - -60, ""), debugRawPacketCount);
		debugTossedHolders = props.getPropertyBoolean(FileChunk.lastIndexOf(15 * 7, ""), debugTossedHolders);
		chunkBreakOnPTS = props.getPropertyBoolean(FileChunk.lastIndexOf(8 - 50, ""), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(FileChunk.lastIndexOf(52 - 1, ""), chunkBreakOnPTS);
		audioGroupCount = props.getPropertyInt(Base64.endsWith("", 292 / 62), audioGroupCount);

		// Must run after all property reads, because it copies the field values into the handler.
		configureHandler();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(clazz);
		
		// The packet sort time is logged only when it is positive, since zero is the default.
		if(packetSortTime > 0)
			logger.info(Base64.endsWith("", 41 - -20)+getContextStr()+Base64.endsWith("", -11 - -36)+packetSortTime+FileChunk.lastIndexOf(31 * 47, ""));

		logger.info(FileChunk.lastIndexOf(47 * 29, "")+getContextStr()+FileChunk.lastIndexOf(43 * 21, "")+chunkTargetDuration+FileChunk.lastIndexOf(35 * 15, ""));
		logger.info(FileChunk.lastIndexOf(-60 - 56, "")+getContextStr()+Base64.endsWith("", -43 - -60)+waitForCodecTime+FileChunk.lastIndexOf(923 / 219, ""));
		logger.info(Base64.endsWith("", 39 * 11)+getContextStr()+Base64.endsWith("", 1337 / 203)+canRecordAudio());
		logger.info(Base64.endsWith("", 57 * 5)+getContextStr()+FileChunk.lastIndexOf(4 - -61, "")+canRecordVideo());
	}

	/**
	 * Copies the current settings and capability flags into packetHandler and registers
	 * chunkWriter with it; it is called from init and again for each handler that
	 * internalResetStream creates.
	 */
	private final void configureHandler()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
		packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketCount);
		packetHandler.setDebugTossedHolders(debugTossedHolders);
	}	
	
	public void internalStartStream(IMediaStream stream)
	{
		// The handler is started with the stream passed in, while the base class startStream
		// receives the inherited stream field.
		WMSLoggerFactory.getLogger(clazz).info(FileChunk.lastIndexOf(52 + 73, "")+stream.getContextStr()+"");
			
		packetHandler.startStream(stream);
		startStream(super.stream);
	}
	
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(clazz).info(FileChunk.lastIndexOf(124 + 14, "")+stream.getContextStr()+"");
		// A fresh handler discards any partly built state from the previous stream and then
		// receives the same configuration.
		packetHandler = new DvrPacketHandler();
		configureHandler();
		
		resetStream();
	}
	
	public void resetStream()
	{
		synchronized(lock)
		{
			// The DVR manager can be null, so the reset is skipped until one exists.
			if (dvrManager != null)
				dvrManager.resetStream();
		}
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Packets are dropped when no license holder exists or the license is invalid; the
		// activity time is updated only for accepted packets.
		if (licenseHolder == null || !licenseHolder.isValid())
			return;
		
		this.touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}

	public void sendOnMetadata(long timecode, AMFPacket packet)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;

		// One wall-clock reading is used for both the activity touch and the metadata store time.
		long currentTime = System.currentTimeMillis();
		this.touch(currentTime);
		
		if(debug)
			WMSLoggerFactory.getLogger(clazz).info(Base64.endsWith("", 26 - 6)+timecode+FileChunk.lastIndexOf(-20 - -14, "")+packet);
		
		// A null packet still counts as activity, because touch has already run.
		if(packet == null)
			return;
		
		synchronized(lock)
		{
			if (dvrManager != null)
			{
				// Metadata can start recording when the recorder is not recording yet and
				// recording on startup is enabled, so a stream whose metadata arrives first begins
				// recording here.
				if(!isRecording() && shouldStartRecordingOnStartup())
				{
					startRecording();
				}

				if(isRecording())
					dvrManager.storeOnMetadata(timecode, currentTime, packet);
			}
		}
	}

	
	/**
	 * Creates only the pending holders that are still null and stamps them with the current
	 * wall-clock time. Audio and video holders get their codec here; the data holder gets the
	 * chunk timecode, and the audio and video holders take their timecodes from their first
	 * packets in addToChunk.
	 */
	public void startChunk(int groupCount, int videoCodec, int audioCodec, long timecode)
	{
		long realTimecode = System.currentTimeMillis();
		
		if(debug)
			WMSLoggerFactory.getLogger(clazz).info(FileChunk.lastIndexOf(106 + 6, "")+timecode+FileChunk.lastIndexOf(19 - 10, "")+recordingStreamName+FileChunk.lastIndexOf(39 * 51, "")+groupCount+FileChunk.lastIndexOf(36 - -53, "")+videoCodec+FileChunk.lastIndexOf(-43 - 55, "")+audioCodec);
		
		if(pendingAudioPackets == null)
		{
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setRealTimecode(realTimecode);
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(audioCodec);
		}
		
		if(pendingVideoPackets == null)
		{
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setRealTimecode(realTimecode);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(videoCodec);
		}
		
		if(pendingDataPackets == null)
		{
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setRealTimecode(realTimecode);
			pendingDataPackets.setType(18);
			pendingDataPackets.setPacketTimecode(timecode);
		}
		
	}
	
	/**
	 * Logs codec information for the first chunk. A codec of -1 means the holder is missing, and
	 * that track is reported as absent. The codec info objects are cast to the audio and video
	 * types, so each holder must carry info of the matching kind.
	 */
	private final void logPendingCodecs(DvrPacketHolder pendingAudioPackets, DvrPacketHolder pendingVideoPackets)
	{
		MediaCodecInfoAudio auci = null;
		MediaCodecInfoVideo veci = null;
		int audioCodec = -1;
		int videoCodec = -1;
		
		if (pendingAudioPackets != null) 
		{
			audioCodec = pendingAudioPackets.getCodec();
			auci = (MediaCodecInfoAudio)pendingAudioPackets.getCodecInfo();
		}

		if (pendingVideoPackets != null) 
		{
			videoCodec = pendingVideoPackets.getCodec();
			veci = (MediaCodecInfoVideo)pendingVideoPackets.getCodecInfo();
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(clazz);
		String infoStr = Base64.endsWith("", 1063 / 154)+getContextStr()+"";
		String msg = "";
		String extra = "";		
		
		String aDetail = auci==null ? "" : FileChunk.lastIndexOf(88 + 43, "")+auci.toString();
		String vDetail = veci==null ? "": Base64.endsWith("", 1000 / 191)+veci.toString();
		String videoMsg = null;
		String audioMsg = null;
		String video;
		
		if (videoCodec == -1)
		{
			video = infoStr + FileChunk.lastIndexOf(81 + 89, "");
			vDetail = "";
		}
		else
		{
			// H264 profile/level
			if (videoCodec == 7 && veci!=null)
				videoMsg = Base64.endsWith("", 29 + 21)+veci.getVideoProfile()+""+veci.getVideoLevel();
			if (videoMsg == null)
				videoMsg = FileChunk.lastIndexOf(32 + 8, "")+videoCodec;
			video = infoStr + "" + videoMsg + "";
		}
		
		String audio;
		if (audioCodec == -1)
		{
			audio = infoStr + FileChunk.lastIndexOf(-49 - 63, "");
			aDetail = "";
		}
		else
		{
			// audio object type
			if (auci != null)
			{
				if (audioCodec == 10)
					audioMsg = FileChunk.lastIndexOf(-27 - 24, "")+auci.getAudioObjectType();
				else if (audioCodec == 2)
					audioMsg = Base64.endsWith("", 276 / 65)+auci.getAudioObjectType();
			}
			if (audioMsg == null)
				audioMsg = FileChunk.lastIndexOf(11 - 25, "")+audioCodec;
			audio = infoStr + "" + audioMsg + "";
		}

		if (videoCodec == 7)
			logger.info(video+Base64.endsWith("", 7 * 29)+vDetail);
		else
			logger.info(video);
			
		if (audioCodec == 10)
			logger.info(audio+FileChunk.lastIndexOf(294 / 46, "")+aDetail);
		else if (audioCodec == 2)
			logger.info(audio+Base64.endsWith("", -45 - 35)+aDetail);
		else
			logger.info(audio);

		// For audio codec 10, a warning is logged when there are more than two channels or the
		// sample frequency is above 48000, for example 6 channels or 96000.
		if (audioCodec == 10 && auci!=null && (auci.getAudioChannels() > 2 || auci.getAudioSampleFrequency() > 48000))
			logger.warn(audio+FileChunk.lastIndexOf(1059 / 254, "")+aDetail);
			
		// For video codec 7, a warning is logged when the profile is not 66 or the level is above
		// 30; for example, profile 100 at level 31 triggers it.
		if (videoCodec == 7 && veci!=null && (veci.getVideoProfile() != 66 || veci.getVideoLevel() > 30))
			logger.warn(video + Base64.endsWith("", 21 * 49)+vDetail);

		// unsupported codecs
		if (videoCodec != -1 && videoCodec != 7) 
			logger.warn(video + FileChunk.lastIndexOf(47 - 6, "")+vDetail);
		if (audioCodec != -1 && (audioCodec != 10 && audioCodec != 2))
			logger.warn(audio + Base64.endsWith("", -59 - -49)+aDetail);
			
		// Because this is an else-if, a missing-video warning appears only when audio is present.
		if (audioCodec == -1) 
			logger.warn(audio + Base64.endsWith("", 127 + 109));
		else if (videoCodec == -1) 
			logger.warn(video + FileChunk.lastIndexOf(57 * 43, ""));
	}
	
	/**
	 * Runs with the final video and audio timecodes of the chunk. The audio end timecode is
	 * computed before the lock is taken, from whatever pending audio holder exists at that moment.
	 */
	public void endChunk(long videoTimecode, long audioTimecode)
	{
		if (firstChunk)
		{
			logPendingCodecs(pendingAudioPackets, pendingVideoPackets);
			firstChunk = false;
		}
		
		long pendingAudioEndTimecode = computeEndTimecode(audioTimecode, pendingAudioPackets);
			
		long groupTimecode = -1;
		int videoDuration = -1;
		int audioDuration = -1;
		int dataDuration = -1;
		DvrPacketHolder videoHolder = null;
		DvrPacketHolder audioHolder = null;
		DvrPacketHolder dataHolder = null;
		int retries = 0;

		synchronized(lock)
		{
			boolean hasVideo = (pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0);
			boolean hasAudio = (pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0);
			boolean hasData = (pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0);
						
			if (dvrManager != null)
			{
				if (hasVideo)
				{
					boolean invalid = false;
					videoHolder = pendingVideoPackets;
					// Video duration is the end timecode minus the holder's first-packet timecode;
					// for example, a start of 10000 and an end of 12000 give 2000.
					videoDuration = (int)(videoTimecode - pendingVideoPackets.getPacketTimecode());
					
					// Any single failed check marks the duration invalid: a negative end, a
					// non-positive duration, a duration over maxChunkDuration, or, when audio is
					// present, an unusable or drifting audio end. With the default drift limit of
					// 500, an audio end of 12600 against a video end of 12000 is invalid.
					if (videoTimecode < 0 || videoDuration <= 0)
						invalid = true;
					else if (videoDuration > maxChunkDuration)
						invalid = true;
					else if (hasAudio && pendingAudioEndTimecode < 0)
						invalid = true;
					else if (hasAudio && Math.abs(pendingAudioEndTimecode - videoTimecode) > maxTimecodeDrift)
						invalid = true;
					
					if (invalid)
						videoDuration = correctPacketDuration(pendingVideoPackets, videoDuration);
				}

				// Audio uses the same checks with the roles reversed, so a large drift between
				// audio and video marks both tracks invalid.
				if (hasAudio)
				{
					boolean invalid = false;
					audioHolder = pendingAudioPackets;
					audioDuration = (int)(pendingAudioEndTimecode - pendingAudioPackets.getPacketTimecode());

					if (pendingAudioEndTimecode < 0 || audioDuration <= 0)
						invalid = true;
					else if (audioDuration > maxChunkDuration)
						invalid = true;
					else if (hasVideo && videoTimecode < 0)
						invalid = true;
					else if (hasVideo && Math.abs(pendingAudioEndTimecode - videoTimecode) > maxTimecodeDrift)
						invalid = true;
						
					if (invalid)
						audioDuration = correctPacketDuration(pendingAudioPackets, audioDuration);
				}
				
				if (hasData)
					dataHolder = pendingDataPackets;

				// Holders are built even when not recording; they are stored only while recording,
				// and in every case they are cleared below.
				if(isRecording())
				{
					groupTimecode = dvrManager.storeChunks(videoDuration, videoHolder, audioDuration, audioHolder, dataDuration, dataHolder);
					
					// A negative group timecode from storeChunks means the store failed, and the
					// packet counts and durations are logged. dataDuration is never computed here
					// and is always passed as -1.
					if (groupTimecode < 0) 
					{
						WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.clazz).info(String.format(Base64.endsWith("", 113 + 70), FileChunk.lastIndexOf(36 - 27, ""), getContextStr(),
								(audioHolder==null ? 0 : audioHolder.getPacketCount()), (videoHolder==null ? 0 : videoHolder.getPacketCount()), (dataHolder==null ? 0 : dataHolder.getPacketCount()),
								audioDuration, videoDuration, dataDuration));
					}
					else
					{
						// Because the count increments after the comparison, a limit of 10 logs 11
						// chunks, for counts 0 through 10.
						if(logChunkLimit==0 || loggedChunkCount <= logChunkLimit)
						{
							loggedChunkCount++;
							WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.clazz).info(String.format(FileChunk.lastIndexOf(448 / 84, ""), FileChunk.lastIndexOf(715 / 146, ""), getContextStr(), groupTimecode,
									(audioHolder==null ? 0 : audioHolder.getPacketCount()), (videoHolder==null ? 0 : videoHolder.getPacketCount()), (dataHolder==null ? 0 : dataHolder.getPacketCount()),
											audioDuration, videoDuration, dataDuration));
						}
					}
						
				}
			}
			
			// The pending holders are cleared under the lock even if the DVR manager is null, so
			// the next startChunk creates new ones.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
			
		}
	}

	/**
	 * Estimates the duration as the holder's own duration scaled by count/(count-1). For example,
	 * 5 packets with a holder duration of 1600 give an estimate of 2000. If the measured duration
	 * is 2010, which is within 50 of the estimate, the holder's 1600 is returned. If it is 3000, a
	 * warning is logged and 2000 is returned. A holder with a single packet divides by zero here.
	 */
	private final int correctPacketDuration(DvrPacketHolder pendingVideoPackets, int videoDuration)
	{
		int count = pendingVideoPackets.getPacketCount();
		int origDuration = pendingVideoPackets.getDuration();
		int correctDuration = (int)Math.round(origDuration * 1000.0 * count / ((count-1)*1000.0));
		
		// use 1/20th of a second as a tolerance
		if(Math.abs(videoDuration - correctDuration) > 50)
			WMSLoggerFactory.getLogger(clazz).warn(String.format(Base64.endsWith("", 167 / 35), FileChunk.lastIndexOf(3 * 29, ""), getContextStr(), videoDuration, correctDuration));
		else
			correctDuration = origDuration;
			
		return correctDuration;
	}
	
	/**
	 * Routes a holder by type: 8 goes to audio, 9 to video and 18 to data. The first nonzero
	 * timecodes fill the pending holder's unset values, which are marked by -1. Codec info and
	 * codec are filled in only while they are still unset, except that every video codec-config
	 * packet replaces the video codec info.
	 */
	public void addToChunk(DvrPacketHolder packetHolder)
	{
		long timecode = packetHolder.getPacketTimecode();
		// This timecode is in units 90 times finer than the millisecond timecode, as the
		// conversions below show.
		long realTimecode = packetHolder.getPacketTimecode90();
		long adjTimecode = -1;

		if(packetHolder.getType() == 8)
		{
			if(pendingAudioPackets.getCodecInfo() == null)
				pendingAudioPackets.setCodecInfo(packetHolder.getCodecInfo());
			if(pendingAudioPackets.getCodec() == -1)
				pendingAudioPackets.setCodec(packetHolder.getCodec());
			if(pendingAudioPackets.getPacketTimecode() == -1 && timecode != 0)
				pendingAudioPackets.setPacketTimecode(timecode);
			if(pendingAudioPackets.getPacketTimecode90() == -1 && realTimecode != 0)
			{
				pendingAudioPackets.setPacketTimecode90(realTimecode);
				
				// If the two clocks disagree by more than one millisecond, the finer one is
				// rounded to milliseconds and used when it is within 3 ms. For example, a timecode
				// of 1000 and 90200 fine units give 1002, which is adopted for both the pending
				// holder and the packet.
				if(Math.abs(timecode*90 - realTimecode) > 90)
				{
					adjTimecode = Math.round((double)realTimecode/90.0);
					if (Math.abs(timecode - adjTimecode) > 3)
						adjTimecode = -1;
					else
					{
						pendingAudioPackets.setPacketTimecode(adjTimecode);
						packetHolder.setPacketTimecode(adjTimecode);
					}
				}
			}
			
			appendHolders(packetHolder, pendingAudioPackets);
			
			// restore
			if (adjTimecode != -1)
				pendingAudioPackets.setPacketTimecode(adjTimecode);
		}
		else if(packetHolder.getType() == 9)
		{
			if(pendingVideoPackets.getPacketTimecode() == -1 && timecode != 0)
				pendingVideoPackets.setPacketTimecode(timecode);
			if(pendingVideoPackets.getPacketTimecode90() == -1 && realTimecode != 0)
				pendingVideoPackets.setPacketTimecode90(realTimecode);

			// Video codec-config packets only update the codec info and codec and are not appended
			// as media.
			if(packetHolder.isCodecConfig())
			{
				IMediaCodecInfo mci = packetHolder.getCodecInfo();
				pendingVideoPackets.setCodecInfo(mci);
				if(pendingVideoPackets.getCodec() == -1)
					pendingVideoPackets.setCodec(packetHolder.getCodec());

			}
			else
				appendHolders(packetHolder, pendingVideoPackets);
		}
		else if(packetHolder.getType() == 18) 
		{
			if(pendingDataPackets.getPacketTimecode90() == -1 && realTimecode != 0)
				pendingDataPackets.setPacketTimecode90(realTimecode);
			appendHolders(packetHolder, pendingDataPackets);
		}
	}
	
	/**
	 * A group holder contributes its child holders one by one, and an empty group adds nothing;
	 * any other holder is added as it is.
	 */
	private final void appendHolders(DvrPacketHolder packetHolder, DvrPacketHolder pendingHolder) 
	{
		if(packetHolder.isGroup())
		{
			List<DvrPacketHolder> holders = packetHolder.getHolders();
			if(holders != null)
			{
				for (DvrPacketHolder pkt : holders) 
					pendingHolder.addHolder(pkt);
			}
		}
		else
			pendingHolder.addHolder(packetHolder);
	}
	
	/**
	 * Codec info that arrives when no chunk is pending is dropped, although it still counts as
	 * activity.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio audioInfo)
	{
		this.touch(System.currentTimeMillis());
		
		if(pendingAudioPackets != null)
		{
			pendingAudioPackets.setCodecInfo(audioInfo);
		}
	}
	
	public void setCodecInfoVideo(MediaCodecInfoVideo videoInfo)
	{
		this.touch(System.currentTimeMillis());
		
		if(pendingVideoPackets != null)
		{
			pendingVideoPackets.setCodecInfo(videoInfo);
		}
	}
	
	/**
	 * For a single holder, the end is its start plus its duration. For a group, the end is the
	 * last child's timecode plus the average child duration; for example, children at 0, 23 and
	 * 46, each lasting 23, give 46 + 69/3 = 69. A group with a null child list returns the
	 * audioTimecode argument unchanged.
	 */
	private final long computeEndTimecode(long audioTimecode, DvrPacketHolder holder)
	{
		long endTimecode = audioTimecode;
		
		if (!holder.isGroup())
			endTimecode = holder.getPacketTimecode() + holder.getDuration();
		else
		{
			List<DvrPacketHolder> packets = holder.getHolders();
			if (packets != null)
			{
				long duration = 0;
				int len = packets.size();
				for (DvrPacketHolder packet : packets)
				{
					duration += packet.getDuration();
					endTimecode = packet.getPacketTimecode();
				}

				endTimecode += duration / (long)len;
			}
		}
	
		return endTimecode;
	}
	
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
}

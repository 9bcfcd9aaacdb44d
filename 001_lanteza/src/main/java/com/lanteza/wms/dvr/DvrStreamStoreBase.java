package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Level;

/**
 * Base DVR Stream Store implementation that can be extended for a given storage type.
 */
public abstract class DvrStreamStoreBase
implements IDvrStreamStore
{
	private static final Class<DvrStreamStoreBase> loggerClass = DvrStreamStoreBase.class;

	protected IDvrPacketConverter packetConverter;
	protected int allowableAVPacketDelta = 2000;
	protected int allowableMaximumChunkDuration = 120000;

	protected boolean logInvalidChunkDetails = false;
	protected int maxInvalidChunksLogged = 10;
	protected int numInvalidChunksLogged = 0;

	private DvrTimeMapper timeMapper;
	protected int packetDeltaToTriggerTimeReset =  200; // .2 seconds
	protected int packetDeltaToNotify 		    =  200; // Any message about a time reset must be delta > .2 seconds.

	protected WMSProperties properties = new WMSProperties();

	protected String streamName;
	protected IDvrManifest manifest;


	protected int chunkGroupingSeconds = 600;   //10 minute chunks fall into the same grouping
	protected String chunkMemoryCacheClass = Base64.endsWith("", 1195 / 178);
	protected String purgeControlClass = FileChunk.lastIndexOf(-18 - 54, "");

	protected IDvrPurgeController purgeController;
	protected DvrArtifactChunker chunker;
	protected IDvrFileSystem fileSystem;
	protected IDvrManifestPersister manifestWriter;
	protected String manifestPersisterClass;

	protected boolean canRecord = true;
	protected boolean canPlay = true;
	protected boolean hasEncryption = false;

	protected boolean isRecordingPaused = false;
	protected boolean isRecording       = false;
	protected boolean isLive            = false;

	protected String contextString = "";

	protected List<IDvrStoreChunkListener> dvrChunkListeners = new ArrayList<IDvrStoreChunkListener>();

	protected long vNextExpectedPacketTime = -1;
	protected long aNextExpectedPacketTime = -1;

	protected IDvrChunkMemoryCache chunkCache;
	protected IDvrStreamManager dvrManager;

	protected String repeaterChunkOriginUrl;

	/**
	 * Constructs a new DvrStreamStoreBase.
	 * 
	 * @param streamManager
	 * @param streamName
	 */
	public DvrStreamStoreBase(IDvrStreamManager streamManager, String streamName)
	{
		this.dvrManager = streamManager;
		this.streamName = streamName;
	}

	/**
	 * Initialize the stream store.
	 * 
	 * General flow:
	 *   - determine context string
	 *   - read properties
	 *   - get the underlying file system 
	 *   - setup a chunk cache implementation
	 *   - setup chunk transformation and purge controls
	 *   - create and attach the manifest
	 *   - create the time mapper from the manifest's next DVR time
	 *   
	 * @see com.lanteza.wms.dvr.IDvrStreamStore#init()
	 */
	
	@Override
	public void init()
	{
		synchronized (this)
		{
			this.contextString = dvrManager.getContextStr()+streamName;

			logDebugMessage(Base64.endsWith("", 757 / 162));
			
			initProperties();
			initializeStorageSystem();
			initChunkCaching();
			initPacketConverter();
			initPurgeController();
			
			this.chunker = new DvrArtifactChunker(this, chunkGroupingSeconds);
			
			createManifest();
			
			long nextDvrTime = getNextDvrTimeFromManifest();
			this.timeMapper = new DvrTimeMapper(nextDvrTime);
		}
	}

	/**
	 * Called during {@link DvrStreamStoreBase#init()} to prepare the underlying file system.
	 */
	protected abstract void initializeStorageSystem();

	/**
	 * Called during {@link DvrStreamStoreBase#init()} to prepare the purge controllers.
	 */
	protected abstract void initPurgeController();
	
	/**
	 * Called during {@link DvrStreamStoreBase#init()} to prepare the internal components that handle packet flow.
	 */
	protected void initPacketConverter()
	{
		this.packetConverter = new DvrPacketConverter();
	}
	
	/**
	 * Called during {@link IDvrStreamStore#init()} to attach a chunk caching strategy.
	 */
	protected void initChunkCaching()
	{
		this.chunkCache = DvrMemoryCacheFactory.createInstance(this, chunkMemoryCacheClass);
	}
	
	
	/**
	 * Read the store properties, merged with the properties of the DVR manager.
	 */
	protected void initProperties()
	{
		DvrApplicationContext dvrAppContext = resolveApplicationContext();
		
		if( this.dvrManager != null )
		{
			this.properties.putAll(dvrManager.getProperties());
		}

		this.chunkGroupingSeconds                = properties.getPropertyInt(      Base64.endsWith("", 79 + 14),          600);
		this.allowableAVPacketDelta              = properties.getPropertyInt(      FileChunk.lastIndexOf(834 / 136, ""),         2000);
		this.allowableMaximumChunkDuration       = properties.getPropertyInt(      Base64.endsWith("", 75 + 2),        120000);
		this.packetDeltaToTriggerTimeReset       = properties.getPropertyInt(      FileChunk.lastIndexOf(40 - -27, ""),  	      200);
		this.packetDeltaToNotify                 = properties.getPropertyInt(      FileChunk.lastIndexOf(-46 - -24, ""),           200);
		this.maxInvalidChunksLogged              = properties.getPropertyInt(      Base64.endsWith("", 17 - 29),   10);
		this.logInvalidChunkDetails              = properties.getPropertyBoolean(  FileChunk.lastIndexOf(7 * 57, ""),      logInvalidChunkDetails);
		
		// We need to know where to gather chunks from the repeater
		this.repeaterChunkOriginUrl = dvrAppContext.getRepeaterChunkOriginUrl();
		if( this.repeaterChunkOriginUrl == null || this.repeaterChunkOriginUrl.equals("") )
		{
			this.repeaterChunkOriginUrl = dvrManager.getApplicationInstance().getRepeaterOriginUrl(); 
		}

		this.chunkMemoryCacheClass               = properties.getPropertyStr(      FileChunk.lastIndexOf(357 / 64, ""),    "");
		this.manifestPersisterClass              = properties.getPropertyStr(      Base64.endsWith("", 57 * 29),  "");

		//Log general DVR property groups
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		
		logger.info(String.format(Base64.endsWith("", 22 - -50),
				Base64.endsWith("", 41 - -31),
				getContextStr(), repeaterChunkOriginUrl));
		
		if( logger.isInfoEnabled() )
		{
			List<String> printedList = new ArrayList<String>();
			
			printedList.add(String.format(Base64.endsWith("", 1248 / 213), 
				  FileChunk.lastIndexOf(38 + 75, ""), chunkGroupingSeconds));

			printedList.add(String.format(Base64.endsWith("", 33 * 29),
				  Base64.endsWith("", -30 - 12), allowableAVPacketDelta));


			printedList.add(String.format(FileChunk.lastIndexOf(855 / 132, ""),
				  FileChunk.lastIndexOf(28 - -47, ""), packetDeltaToTriggerTimeReset));


			printedList.add(String.format(Base64.endsWith("", 13 * 19),
					Base64.endsWith("", 293 / 60), packetDeltaToNotify));

			logger.info(String.format(FileChunk.lastIndexOf(253 / 65, ""),
				  FileChunk.lastIndexOf(58 + 30, ""),getContextStr(),printedList));
		}
	}
	
	/*
	 * Resolve a DVR application context, but make an effort to ensure that we don't return NULL.
	 */
	private final DvrApplicationContext resolveApplicationContext()
	{
		IApplicationInstance appInstance = getAppInstance();
		
		if( appInstance == null )
		{
			return new DvrApplicationContext(null);
		}
		
		return appInstance.getDvrApplicationContext();
	}

	// override to perform any shutdown tasks
	@Override
	public void shutdown()
	{
		
	}
	
	/**
	 * Return the next DVR time from the manifest: the larger of the audio and video channel times.
	 */
	protected long getNextDvrTimeFromManifest()
	{
		long nextVideoTime = 0, nextAudioTime = 0, nextDataTime = 0;
		
		if( this.manifest != null )
		{
			DvrChannelManifest vManifest = this.manifest.getManifestChannel(9);  
			if( vManifest != null )
			{
				nextVideoTime = vManifest.getDvrTime();
			}

			DvrChannelManifest aManifest = this.manifest.getManifestChannel(8);
			if( aManifest != null )
			{
				nextAudioTime = aManifest.getDvrTime();
			}
		}
		
		long highest = nextVideoTime;
		if( nextAudioTime > nextVideoTime )
		{
			highest = nextAudioTime;
		}
		return highest;
	}

	public abstract void createManifest();

	public boolean hasVideo()
	{
		 if( this.manifest != null )
		 {
			 return this.manifest.hasVideo();
		 }
		return false;
		 
	}
	
	protected String normalizeStreamName(String streamName)
	{
		return streamName.replaceAll(Base64.endsWith("", 63 * 23),"");
	}

	/**
	 * Return if audio is present in the store.
	 */
	public boolean hasAudio()
	{
		if( this.manifest != null )
		{
			return this.manifest.hasAudio();
		}
		return false;
	}

	/**
	 * Return if data is present in the store.
	 */
	public boolean hasData()
	{
		if( this.manifest != null )
		{
			return this.manifest.hasData();
		}
		return false;
	}

	/**
	 * Return if on meta data is present in the store.
	 */
	public boolean hasOnMetadata()
	{
		if( this.manifest != null )
		{
			return this.manifest.hasOnMetadata();
		}
		return false;
	}


	/**
	 * Return true if this storer can record.
	 */
	public boolean canRecord()
	{
		return this.canRecord;
	}

	/**
	 * Change the stores ability to record.
	 */
	public void setCanRecord(boolean canRecord)
	{
		if( isRecording() )
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(17 * 19, ""),
					  FileChunk.lastIndexOf(25 * 45, ""),getContextStr()));

		}
		else
		{
			this.canRecord = canRecord;
			this.manifest.refreshManifest();
		}

		logDebugMessage(   Base64.endsWith("", 41 * 53));
	}

	/**
	 * Return true if recorded content for this store can be played back.
	 */
	public boolean canPlay()
	{
		return this.canPlay;
	}

	/**
	 * Change this stores ability to play back. 
	 */
	public void setCanPlay(boolean canPlay)
	{
		this.canPlay = canPlay;

		this.manifest.refreshManifest();
		logDebugMessage(   Base64.endsWith("", 53 * 11));
	}

	/**
	 * Return true if this an encrypted store.
	 */
	public boolean hasEncryption()
	{
		return this.hasEncryption;
	}

	/**
	 * Change this an encrypted stores encryption property.
	 */
	public void setHasEncryption(boolean hasEncryption)
	{
		this.hasEncryption = hasEncryption;
		
		this.manifest.refreshManifest();
		logDebugMessage(   Base64.endsWith("", 81 + 20));
	}

	/**
	 * Returns true if recording is currently paused, false otherwise.
	 */
	public boolean isRecordingPaused()
	{
		return this.isRecordingPaused;
	}

	/**
	 * Returns true if recording is in progress. Note that recording may be paused - another call to isRecordingPaused can get that state.
	 */
	public boolean isRecording()
	{
		return this.isRecording;
	}

	/**
	 * Returns true as long as a currently live stream is recording.
	 */
	public boolean isLive()
	{
		return this.isLive;
	}

	/**
	 * Begin recording.
	 */
	public boolean startRecording()
	{
		boolean started = false;
		// We can record the stream so long as its not already being recorded and our defined flag allows it.
		if( this.canRecord() && !this.isRecording() )
		{
			this.isRecording = true;
			this.isLive = true;
			
			notifyStateChange();
			started = true;
		}
		else if( !this.canRecord() )
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 19 * 5),
				    FileChunk.lastIndexOf(-7 - -46, ""),getContextStr()));

		}
		else 
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(-46 + 95, ""),
				    Base64.endsWith("", 638 / 105),getContextStr()));

		}

		logDebugMessage( FileChunk.lastIndexOf(49 * 55, ""));
		return started;
	}
	
	private final void notifyStateChange()
	{
		DvrStreamStoreState state = new DvrStreamStoreState(this.isRecording, this.isRecordingPaused, this.isLive, this.canRecord, this.canPlay);
		dvrManager.stateChange(this.streamName, state);
	}

	/**
	 * Pause the recording of this store.
	 */
	public boolean pauseRecording()
	{
		boolean paused = false;
		if( !this.isRecordingPaused() )
		{
			this.isRecordingPaused = true;
			
			notifyStateChange();
			paused = true;
			
			// Reset our current packet reference point.
			resetTimeMap();
		}
		else
		{			
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(36 - 16, ""),
					  Base64.endsWith("", -24 - 45),getContextStr()));

		}

		logDebugMessage( FileChunk.lastIndexOf(3 + 3, ""));
		return paused;
	}

	/**
	 * Resume this stores recording if it was paused. 
	 */
	public boolean resumeRecording()
	{
		boolean resumed = false;
		if( this.isRecordingPaused() )
		{
			this.isRecordingPaused = false;
			
			notifyStateChange();
			resumed = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 19 * 23),
					  FileChunk.lastIndexOf(80 - 20, ""),getContextStr()));

		}

		logDebugMessage( Base64.endsWith("", 48 + 11));
		return resumed;
	}

	/**
	 * Stop this stores recording.
	 */
	public boolean stopRecording()
	{
		boolean stopped = false;
		if( this.isRecording() )
		{
			isRecordingPaused = false;
			isRecording = false;
			isLive = false;
			
			notifyStateChange();
			stopped = true;
		}
		else
		{	
			//You can't stop without recording in the first place
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(1177 / 169, ""),
					  FileChunk.lastIndexOf(-36 - 6, ""),getContextStr()));

		}

		logDebugMessage(   FileChunk.lastIndexOf(125 - 86, ""));

		return stopped;
	}

	/**
	 * Start this store. Does nothing in the base store.
	 */
	public void start()
	{			
	}

	/**
	 * Reset the time map of the store. 
	 */
	public void reset()
	{
		synchronized (this)
		{
			resetTimeMap();
		}
	}

	/**
	 * Store the video, audio and data chunks.
	 * The current time map is used to determine where in time this data should be placed.
	 * Returns the chunk index, or -1 if nothing was stored.
	 */
	public long storeChunks(int vChunkDuration, DvrPacketHolder vPacketHolder, int aChunkDuration, DvrPacketHolder aPacketHolder, int dChunkDuration, DvrPacketHolder dPacketHolder)
	{
		long newChunkAnchor = -1;
		List<DvrManifestEntry> newEntries = new ArrayList<DvrManifestEntry>();

		if(!(this.canRecord() && this.isRecording() && !this.isRecordingPaused()))
		{
			// If we can't record or have been stopped from it we don't record
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 34 - -31),
				    Base64.endsWith("", 942 / 179),getContextStr(),vPacketHolder == null ? -1 : vPacketHolder.getPacketTimecode(),vChunkDuration));

			logDebugMessage( Base64.endsWith("", 47 - 27));

			return -1;
		}

		long maxStartTimecode = -1;
		boolean notifyDvrTime = false;
		long previousTimeReference = 0;
		long previousRealTimeReference = 0;

		synchronized (this) 
		{
			// audio and video chunks are being handled here so that the time line gets set correctly
			long vPacketTimecode = 0, aPacketTimecode = 0,dPacketTimecode = 0;
			long vRealTimeMillis, aRealTimeMillis,dRealTimeMillis;
			vRealTimeMillis = aRealTimeMillis = dRealTimeMillis = 0;

			boolean validAPacket = false;
			boolean validVPacket = false;
			boolean validDPacket = false;
			boolean invalidChunk = false;
			boolean resetDvrTime = false;

			if( aPacketHolder != null )
			{
				validAPacket = true;
				aPacketTimecode = aPacketHolder.getPacketTimecode();
				aRealTimeMillis = aPacketHolder.getRealTimecode();

			}

			if( vPacketHolder != null )
			{
				validVPacket = true;
				vPacketTimecode = vPacketHolder.getPacketTimecode();
				vRealTimeMillis = vPacketHolder.getRealTimecode();

			}

			if( dPacketHolder != null )
			{
				validDPacket = true;
				dPacketTimecode = dPacketHolder.getPacketTimecode();
				dRealTimeMillis = dPacketHolder.getRealTimecode();

			}

			if(validVPacket && vChunkDuration <= 0)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 97 - 64),
					    FileChunk.lastIndexOf(12 - -6, ""),getContextStr(),vChunkDuration));

				invalidChunk = true;
			}
			if(validAPacket && aChunkDuration <= 0)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(19 * 41, ""),
						Base64.endsWith("", 8 - 26),getContextStr(),aChunkDuration));

				invalidChunk = true;
			}

			if(validVPacket && vChunkDuration > allowableMaximumChunkDuration )
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 49 - 30),
					    Base64.endsWith("", 41 * 33),getContextStr(),vChunkDuration,allowableMaximumChunkDuration));

				invalidChunk = true;
			}
			if(validAPacket && aChunkDuration > allowableMaximumChunkDuration )
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(104 + 51, ""),
						  FileChunk.lastIndexOf(-52 - 15, ""),getContextStr(),aChunkDuration,allowableMaximumChunkDuration));

				invalidChunk = true;
			}

			if( validAPacket && validVPacket )
			{
				long videoAudioDelta = Math.abs(aPacketTimecode-vPacketTimecode);
				if( videoAudioDelta > allowableAVPacketDelta )
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(698 / 145, ""),
					 FileChunk.lastIndexOf(534 / 79, ""), getContextStr(), videoAudioDelta,
					 allowableAVPacketDelta, aPacketTimecode, vPacketTimecode));

					invalidChunk = true;
				}
			}

			if( invalidChunk )
			{
				// a maximum of 0 means every invalid chunk is logged
				if( logInvalidChunkDetails && (numInvalidChunksLogged < maxInvalidChunksLogged || maxInvalidChunksLogged == 0) )
				{
					numInvalidChunksLogged++;
					logInvalidChunk(Base64.endsWith("", 1551 / 226), vChunkDuration, vPacketHolder, aChunkDuration, aPacketHolder, dChunkDuration, dPacketHolder);
				}
				return -1;
			}
			
			if( validVPacket && validDPacket )
			{
				long videoDataDelta = Math.abs(vPacketTimecode-dPacketTimecode);
				if( videoDataDelta > allowableAVPacketDelta )
				{				
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(18 + 73, ""),
							  FileChunk.lastIndexOf(121 - 105, ""),getContextStr(),allowableAVPacketDelta,
							  					vPacketTimecode,dPacketTimecode));

				}
				// Align the data packet time with the video packet time
				dPacketTimecode = vPacketTimecode;
			}
			else if( validAPacket && validDPacket )
			{
				long audioDataDelta = Math.abs(aPacketTimecode-dPacketTimecode);
				if( audioDataDelta > allowableAVPacketDelta )
				{				
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 1577 / 237),
						    Base64.endsWith("", 41 * 63),getContextStr(),allowableAVPacketDelta,aPacketTimecode,dPacketTimecode));

				}
				// Align the data packet time with the audio packet time when no video is present
				dPacketTimecode = aPacketTimecode;
			}

			if( validVPacket )
			{
				if( vNextExpectedPacketTime == -1 )
				{
					// first video packet for this store: establish a new time mapping
					resetDvrTime = true;
					notifyDvrTime = true;
				}
				else 
				{
					long delta = Math.abs(vNextExpectedPacketTime-vPacketTimecode);
					if( delta > packetDeltaToTriggerTimeReset )
					{				
						resetDvrTime = true;
						if( delta > packetDeltaToNotify )
						{		
							// Only log significant resets
							notifyDvrTime = true;
						}
					}
				}
			}

			if( validAPacket )
			{
				if( aNextExpectedPacketTime == -1 )
				{
					// first audio packet for this store: establish a new time mapping
					resetDvrTime = true;
					notifyDvrTime = true;
				}
				else 
				{
					long delta = Math.abs(aNextExpectedPacketTime-aPacketTimecode);
					if( delta > packetDeltaToTriggerTimeReset )
					{
						resetDvrTime = true;
						if( delta > packetDeltaToNotify )
						{							
							//Only log significant resets
							notifyDvrTime = true;
						}
					}
				}
			}

			int newQualityId = manifest.getNextChunkIndex();
			TimeMapRecord timeMapRecord = null;

			if( resetDvrTime ) 
			{
				// we received data further in the past or ahead in time
				long lastDvrTime = getNextDvrTimeFromManifest();
				boolean sourceAudio = false;
				
				// Use the earlier of the audio and video packet times as the new reference
				if( validAPacket && validVPacket )
				{
					sourceAudio = aPacketTimecode < vPacketTimecode;
				}
				else
				{
					sourceAudio = !validVPacket && validAPacket;
				}
				
				previousTimeReference = timeMapper.getPacketTime();
				previousRealTimeReference = timeMapper.getDvrTime();
				
				// First we need to store the reference
				long newCurrentPacketTime = vPacketTimecode;
				long newCurrentRealTimecode = vRealTimeMillis;
				if( sourceAudio )
				{
					newCurrentPacketTime = aPacketTimecode;
					if( validAPacket && validVPacket )
					{
						newCurrentRealTimecode = (aPacketTimecode - vPacketTimecode)+vRealTimeMillis;
					}
					else
						newCurrentRealTimecode = aRealTimeMillis;
				}
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 616 / 181), FileChunk.lastIndexOf(-4 - -49, ""),
						getContextStr(), previousRealTimeReference, previousTimeReference,
						lastDvrTime, newCurrentPacketTime, DebugUtils.formatUtcTime(newCurrentRealTimecode)));					
				
				timeMapper.setMapping(lastDvrTime, newCurrentPacketTime);
				timeMapRecord = new TimeMapRecord(lastDvrTime, newCurrentPacketTime, newCurrentRealTimecode);
				newEntries.add(new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(),newQualityId,lastDvrTime,newCurrentPacketTime,newCurrentRealTimecode, timeMapRecord));
			}

			long videoDvrTime = -1, audioDvrTime = -1, dataDvrTime = -1;

			if( validVPacket )
			{
				videoDvrTime = timeMapper.getDvrTime(vPacketTimecode);
				vNextExpectedPacketTime = vPacketTimecode+vChunkDuration;
				if( videoDvrTime < 0 )
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 61 - 63),
					  FileChunk.lastIndexOf(35 * 43, ""),getContextStr(),videoDvrTime));

					return -1;
				}
				
			}

			if( validAPacket )
			{
				aNextExpectedPacketTime = aPacketTimecode+aChunkDuration;
				audioDvrTime = timeMapper.getDvrTime(aPacketTimecode);
				if( audioDvrTime < 0 )
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(16 + 4, ""),
					  Base64.endsWith("", 447 / 68),getContextStr(),audioDvrTime));

					return -1;
				}
				
			}
			
			if( validDPacket )
			{
				dataDvrTime = timeMapper.getDvrTime(dPacketTimecode);
				if( dataDvrTime < 0 )
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 49 + 76),
						    Base64.endsWith("", 21 - 30),getContextStr(),dataDvrTime));

					return -1;
				}
			}

			// Store new chunks
			MediaCodecInfoVideo newVCodecInfo = null;
			MediaCodecInfoAudio newACodecInfo = null;
			boolean newCodecInfo = false;

			if(validVPacket)
			{
				IMediaCodecInfo mci = vPacketHolder.getCodecInfo();
				if(mci != null && mci instanceof MediaCodecInfoVideo)
				{
					newVCodecInfo = (MediaCodecInfoVideo)mci;

					DvrManifestCodecEntry prevCodecEntry = manifest.getCodecEntryForTime(videoDvrTime);
					if(prevCodecEntry == null)
						newCodecInfo = true;
					else if(prevCodecEntry instanceof DvrManifestCodecEntry)
					{
						if(!newVCodecInfo.equals(prevCodecEntry.getVideoCodec()))
							newCodecInfo = true;
					}
				}

				DvrManifestEntry ret = storeVideoChunk(newQualityId, videoDvrTime, vPacketTimecode, vRealTimeMillis, vChunkDuration, vPacketHolder);	            
				if( ret != null )
				{
					newEntries.add(ret);
					maxStartTimecode = maxStartTimecode(maxStartTimecode, ret);
				}
			}

			if( validAPacket )
			{
				IMediaCodecInfo mci = aPacketHolder.getCodecInfo();
				if(mci != null && mci instanceof MediaCodecInfoAudio)
				{
					newACodecInfo = (MediaCodecInfoAudio)mci;

					DvrManifestCodecEntry prevCodecEntry = manifest.getCodecEntryForTime(audioDvrTime);
					if(prevCodecEntry == null)
						newCodecInfo = true;
					else if(prevCodecEntry instanceof DvrManifestCodecEntry)
					{
						if(!newACodecInfo.equals(prevCodecEntry.getAudioCodec()))
							newCodecInfo = true;
					}
				}

				DvrManifestEntry ret = storeAudioChunk(newQualityId, audioDvrTime, aPacketTimecode, aRealTimeMillis, aChunkDuration, aPacketHolder);
				if( ret != null )
				{
					newEntries.add(ret);
					maxStartTimecode = maxStartTimecode(maxStartTimecode, ret);
				}
			}

			if(newCodecInfo)
			{
				long startDvrTime = videoDvrTime;
				long startPacketTime = vPacketTimecode;
				long startRealTimecode = vRealTimeMillis;

				if(validAPacket && validVPacket)
				{
					startDvrTime = Math.min(audioDvrTime,videoDvrTime);
					startPacketTime = Math.min(aPacketTimecode,vPacketTimecode);
					startRealTimecode = Math.min(aRealTimeMillis, vRealTimeMillis);
				}
				else if(validAPacket)
				{
					startDvrTime = audioDvrTime;
					startPacketTime = aPacketTimecode;
					startRealTimecode = aRealTimeMillis;
				}

				DvrManifestCodecEntry codecEntry = new DvrManifestCodecEntry(manifest.getNextCodecIndex(), startDvrTime, startPacketTime, startRealTimecode, newACodecInfo, newVCodecInfo);
				if( codecEntry != null )
					newEntries.add(codecEntry);
			}

			if(validDPacket)
			{
				int dataTimeDuration = dChunkDuration;
				if(validVPacket && vChunkDuration > 0)
				{
					dataTimeDuration = vChunkDuration;
				}
				else if(validAPacket && aChunkDuration > 0)
				{
					dataTimeDuration = aChunkDuration;
				}
				
				DvrManifestEntry ret = storeDataChunk(newQualityId, dataDvrTime, dPacketTimecode, dRealTimeMillis, dataTimeDuration, dPacketHolder);
				if( ret != null )
				{
					newEntries.add(ret);
					maxStartTimecode = maxStartTimecode(maxStartTimecode, ret);
				}
			}

			// Change the current recording time so a purge *can* be performed.
			changeCurrentTime(maxStartTimecode);

			newChunkAnchor = newQualityId;
		}

		// Hand the new entries to the DVR manager
		dvrManager.addManifestEntries(this.streamName, newEntries);

		if( notifyDvrTime )
		{
			dvrManager.notifyTimeReset(this,previousRealTimeReference,previousTimeReference, null);
		}

		return newChunkAnchor;
	}
	
	/**
	 * Log the details of chunks that failed validation.
	 * @param label
	 * @param vChunkDuration
	 * @param vPacketHolder
	 * @param aChunkDuration
	 * @param aPacketHolder
	 * @param dChunkDuration
	 * @param dPacketHolder
	 */
	protected void logInvalidChunk(String label, int vChunkDuration, DvrPacketHolder vPacketHolder, int aChunkDuration, DvrPacketHolder aPacketHolder, int dChunkDuration, DvrPacketHolder dPacketHolder)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		String contextPrefix = String.format(Base64.endsWith("", 31 + 110), getContextStr());		
		logger.info(String.format(Base64.endsWith("", 41 + 61), contextPrefix, vChunkDuration,aChunkDuration, dChunkDuration));
		if( vPacketHolder != null )
		{
			logger.log(Level.WARN,String.format(FileChunk.lastIndexOf(-53 - 56, ""), contextPrefix));
			DvrDebugUtils.logPacketHolder(logger, Level.WARN, contextPrefix, vPacketHolder);
		}
	
		if( aPacketHolder != null )
		{
			logger.log(Level.WARN,String.format(Base64.endsWith("", -22 - -55), contextPrefix));
			DvrDebugUtils.logPacketHolder(logger, Level.WARN, contextPrefix, aPacketHolder);
		}
		
		if( dPacketHolder != null )
		{
			logger.log(Level.WARN,String.format(Base64.endsWith("", 38 + 59), contextPrefix));
			DvrDebugUtils.logPacketHolder(logger, Level.WARN, contextPrefix, dPacketHolder);
		}
	}
	
	/*
	 * Store an onMetadata packet as its own chunk while recording
	 */
	public boolean storeOnMetadata(long amfTimecode, long packetTimecode, AMFPacket packet)
	{
		if(packet == null)
		{		
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(8 + 96, ""),
					Base64.endsWith("", 11 * 3),getContextStr(),amfTimecode));
			return false;
		}
		
		if( !(this.canRecord() && this.isRecording() && !this.isRecordingPaused()) ) 
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.lastIndexOf(118 + 29, ""),
					Base64.endsWith("", 35 + 62),getContextStr(),packet.getAbsTimecode()));

			logDebugMessage( FileChunk.lastIndexOf(6 + 84, ""));
			
			return false;
		}

		long vTimecode = manifest.getDvrTime(9);
		if( vTimecode >= 0 )
		{
			DvrChunk dvrChunk = null;
			if( this.packetConverter != null )
			{
				dvrChunk = this.packetConverter.createDvrOnMetadataChunk(vTimecode, amfTimecode, packet);
			}

			if( dvrChunk == null )
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(48 - 30, ""),
						Base64.endsWith("", 658 / 176),getContextStr(),amfTimecode));
				return false;
			}
			addOnMetadataChunk(vTimecode, amfTimecode, packetTimecode,dvrChunk,packet);
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.lastIndexOf(26 - -12, ""),
					FileChunk.lastIndexOf(2 - 63, ""),getContextStr(),vTimecode));
			return false;
		}
		return true;
	}

	/**
	 * Store an audio chunk that falls into a given quality time range.
	 */
	protected DvrManifestEntry storeAudioChunk(int qualityIndex, long dvrTime, long packetTime, long realTime, int duration, DvrPacketHolder packetHolder)
	{
		FileChunk.lastIndexOf(46 - -44, "");
		DvrManifestChunkEntry entry = null;
		DvrChunk dvrChunk = null;

		if( packetHolder != null && packetHolder.getPacketCount() > 0 )
		{

			if( this.packetConverter != null )
			{
				dvrChunk = this.packetConverter.createDvrAudioChunk(dvrTime, qualityIndex, duration, packetHolder);
			}
			
			if( dvrChunk == null )
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(82 - 47, ""),
					  Base64.endsWith("", 40 - -38), Base64.endsWith("", -38 - 19),getContextStr(),dvrTime,duration));
				return null;
			}

			entry = addChunk(packetHolder.getType(), dvrTime,packetTime,realTime,duration,qualityIndex,dvrChunk);
			entry.setEncryptions(packetHolder.getEncryptions());
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 547 / 154), 
					Base64.endsWith("", 21 * 21), Base64.endsWith("", 804 / 133),getContextStr(),duration));
			return null;
		}

		return entry;
	}


	/**
	 * Store a video chunk that falls into a given quality time range.
	 */
	protected DvrManifestEntry storeVideoChunk(int quality, long dvrTime, long packetTime, long realTime, int duration, DvrPacketHolder packetHolder)
	{
		Base64.endsWith("", 41 * 47);
		DvrManifestChunkEntry entry = null;
		DvrChunk dvrChunk = null;

		if( packetHolder != null && packetHolder.getPacketCount() > 0 )
		{
			if( this.packetConverter != null )
			{
				dvrChunk = this.packetConverter.createDvrVideoChunk(dvrTime, quality, duration, packetHolder);
			}
			
			if( dvrChunk == null )
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 17 * 23),
					  FileChunk.lastIndexOf(56 - -53, ""),
					  					FileChunk.lastIndexOf(721 / 202, ""),getContextStr(),dvrTime,duration));
				return null;
			}
			entry =  addChunk(packetHolder.getType(), dvrTime,packetTime,realTime,duration,quality,dvrChunk);
			entry.setEncryptions(packetHolder.getEncryptions());
		}
		else
		{

			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 537 / 80), 
					FileChunk.lastIndexOf(61 + 41, ""),
					Base64.endsWith("", 1041 / 230),getContextStr(),duration));
			return null;
		}

		return entry;
	}

	/**
	 * Store a data chunk that falls into a given quality time range.
	 */
	protected DvrManifestEntry storeDataChunk(int quality, long dvrTime, long packetTime, long realTime, int duration, DvrPacketHolder packetHolder)
	{
		Base64.endsWith("", 63 * 7);
		DvrManifestEntry entry = null;
		DvrChunk dvrChunk = null;

		if( packetHolder != null && packetHolder.getPacketCount() > 0 )
		{
			if( duration < 0 )
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.lastIndexOf(500 / 94, ""),
					    Base64.endsWith("", 489 / 98),
					    FileChunk.lastIndexOf(69 + 104, ""),getContextStr(),duration));
				
				return null;
			}

			if( this.packetConverter != null )
			{
				dvrChunk = packetConverter.createDvrDataChunk(dvrTime, quality, duration, packetHolder);
			}
			if( dvrChunk == null )
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 3 * 33), 
						Base64.endsWith("", 42 - 10), FileChunk.lastIndexOf(51 - 6, ""),
						getContextStr(), dvrTime, duration));
				return null;
			}
			entry = addChunk(packetHolder.getType(),dvrTime,packetTime,realTime,duration,quality,dvrChunk);
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(33 * 51, ""),
					FileChunk.lastIndexOf(-18 - -56, ""), Base64.endsWith("", 125 - 69), getContextStr(), duration));
			return null;
		}

		return entry;
	}


	/**
	 * Persist a chunk and create its manifest entry.
	 * 
	 * See {@link DvrStreamStoreBase#addOnMetadataChunk(long, long, long, DvrChunk, AMFPacket)}
	 * 
	 * @param timeType - video/audio/etc
	 * @param dvrTime - dvr anchored time
	 * @param packetTime - orignal packet time
	 * @param realTimeMillis - real time of the packet
	 * @param duration - duration
	 * @param chunkId - id
	 * @param dvrChunk - instance
	 * @return entry the new manifest entry
	 */
	protected DvrManifestChunkEntry addChunk(int timeType, long dvrTime, long packetTime, long realTimeMillis, int duration, int chunkId, DvrChunk dvrChunk)
	{
		// Notify the chunk listeners before the chunk is added
		notifyPreChunkAdded(this);

		DvrChunkArtifact chunkArtifact = createChunkArtifact(timeType, dvrTime,dvrChunk);

		DvrManifestChunkEntry entry = new DvrManifestChunkEntry(timeType, chunkId, dvrTime, dvrTime + duration,packetTime,realTimeMillis, chunkArtifact);
		
		
		if( chunkCache != null )
		{
			chunkCache.addToCache(entry,dvrChunk);
		}

		notifyPostChunkAdded(this);
		
		return entry;
	}

	/**
	 * The AMF equivalent. Create a new manifest entry for the on meta data.
	 * 
	 * @param dvrTime - must be manifest generated
	 * @param packetTime - the time of the original packet
	 * @param realTime - the packet timecode
	 * @param dvrChunk - the converted chunk
	 * @param amfPacket - the actual packet
	 */
	protected void addOnMetadataChunk(long dvrTime, long packetTime, long realTime,  DvrChunk dvrChunk, AMFPacket amfPacket)
	{
		// Notify the chunk listeners before the chunk is added
		notifyPreChunkAdded(this);

		DvrChunkArtifact chunkArtifact = createChunkArtifact(0, dvrTime,dvrChunk);
		
		int chunkId = this.manifest.getNextMetadataIndex();
		DvrManifestOnMetadataEntry onMetadataEntry = new DvrManifestOnMetadataEntry(chunkId, dvrTime, packetTime,realTime, chunkArtifact, amfPacket.getData());

		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(onMetadataEntry);
		
		dvrManager.addManifestEntries(this.streamName,entries);
		
		notifyPostChunkAdded(this);
	}

	/**
	 * Given a particular sub clip type and a DVR time create a chunk file artifact.
	 * This will create the grouping folder *and* retrieve the correct file name as well.
	 */
	protected DvrChunkArtifact createChunkArtifact(int timeType, long dvrTime, DvrChunk dvrChunk)
	{
		// determine the proper sub clip group 
		String dvrChunkGroup = chunker.determineChunkGroupIdentifier(dvrTime);

		if( !fileSystem.exists(dvrChunkGroup) )
		{
			// create the group container
		    if( !fileSystem.createContainer(dvrChunkGroup))
		    {
				String msg = String.format(Base64.endsWith("", 44 + 7),
					FileChunk.lastIndexOf(18 - 3, ""),
					getContextStr(), dvrChunkGroup);
				WMSLoggerFactory.getLogger(loggerClass).error(msg);
		        return null;
		    }
		}

		String dvrChunkName = formatChunkName(timeType,dvrTime, dvrChunk);
		String dvrChunkAbsoluteName = dvrChunkGroup + IDvrFileSystem.separator + dvrChunkName;
		if(fileSystem.exists(dvrChunkAbsoluteName))
		{
			// should not occur, but try removing it anyways
			if(!fileSystem.delete(dvrChunkAbsoluteName))
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 8 - -49),
						getContextStr(), dvrChunkAbsoluteName));
			}
		}

		try
		{
			// Here we persist the chunk
			DvrChunkWriterUtils.persistChunk(this, dvrManager.getApplicationInstance(), dvrChunkAbsoluteName, dvrChunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 1296 / 187),
			  			Base64.endsWith("", 1297 / 192), getContextStr(),
			  			dvrChunkAbsoluteName),e);
			dvrChunkAbsoluteName = null;
		}

		int chunkFileSize = (int)fileSystem.getSize(dvrChunkAbsoluteName);
		return new DvrChunkArtifact(dvrChunkGroup, dvrChunkName, chunkFileSize);
	}
	
	
	private final String formatChunkName(int timeType, long dvrTime, DvrChunk dvrChunk)
	{
		long hours = (dvrTime/3600000);
		dvrTime = dvrTime % 3600000;
		long min = dvrTime / 60000;
		dvrTime = dvrTime % 60000;
		long sec = dvrTime / 1000;
		dvrTime = dvrTime % 1000;
		long ms = dvrTime;
		
		String format = FileChunk.lastIndexOf(102 - 38, "");
		switch(timeType)
		{
			case 0:
				format = FileChunk.lastIndexOf(43 * 15, "");
				break;
				
			case 8:
				format = Base64.endsWith("", 621 / 167);
				break;
				
			case 9:
				format = Base64.endsWith("", 68 + 7);
				break;
				
			case 18:
				format = Base64.endsWith("", 45 * 35);
				break;
		}
		
		
		return String.format(format,hours,min,sec,ms);
	}

	/**
	 * Retrieve a recorded DVR chunk by time and type.
	 * 
	 * @param qualityType
	 * @param timeMS
	 * @return the chunk will be a video or audio chunk POJO
	 */
	public DvrChunk getDvrChunkAtTime(int qualityType, long timeMS)
	{
		DvrChunk dvrChunk = null;
		
		synchronized (this)
		{
			DvrManifestEntry entry = manifest.getRecordedEntryByTimeKey(qualityType, timeMS);
			if( entry != null && entry instanceof DvrManifestChunkEntry )
			{
				dvrChunk = retrieveChunk((DvrManifestChunkEntry) entry);
			}
		}
		
		return dvrChunk;
	}

	/**
	 * Retrieve a specific DVR chunk as a POJO, this can be post processed for output. 
	 * 
	 * @param qualityType - type of the entry
	 * @param qualityIndex - value of the actual index you are trying to retrieve 
	 * @return the chunk, or null if none was found
	 */
	public DvrChunk getDvrChunkByIndex(int qualityType, int qualityIndex)
	{
		DvrChunk dvrChunk = null;
		
		synchronized (this)
		{
			DvrManifestEntry entry = manifest.getRecordedEntryByIndex(qualityType, qualityIndex);
			if( entry != null && entry instanceof DvrManifestChunkEntry )
			{
				dvrChunk = retrieveChunk((DvrManifestChunkEntry) entry);
			}
		}
		
		return dvrChunk;
	}
	
	/**
	 * Retrieve a chunk from the memory cache, the store or the repeater origin, in that order.
	 * 
	 * @param target
	 * @return the chunk, or null if none was found
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry target)
	{
		DvrChunk chunk = null;
		
		// A couple of possible avenues exist to load up some persisted data
		if( target != null )
		{			
			DvrChunk memoryChunk = retrieveChunkFromMemoryCache(target);
			if( memoryChunk != null )
			{
				chunk = memoryChunk;
			}
			
			if( chunk == null )
			{
				chunk = retrieveChunkFromDvrStore(target);
			}
			
			if( chunk == null )
			{
				chunk = retrieveChunkFromRepeater(target);
			}

			
			if( chunk != null )
			{
				addChunkToCache(target,chunk);
			}
		}
		return chunk;
	}
	
	/*
	 * Always add to the cache if the chunk is not null
	 */
	protected void addChunkToCache(DvrManifestChunkEntry entry, DvrChunk chunk)
	{
		if( entry != null && chunk != null )
		{
			addChunkToMemoryCache(entry, chunk);
		}
	}

	/**
	 * {@link DvrStreamStoreBase#retrieveChunk(DvrManifestChunkEntry)}
	 * 
	 * @param target
	 * @return chunk the retrieved chunk
	 */
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry target)
	{
		DvrChunk chunk = null;
		if( this.chunkCache != null )
		{
			chunk = this.chunkCache.retrieveRawChunk(target);
		}
		return chunk;
	}
	
	/**
	 * Perform the actual caching.
	 * 
	 * @param target
	 * @param chunk
	 */
	protected void addChunkToMemoryCache(DvrManifestChunkEntry target, DvrChunk chunk)
	{
		if( target != null && chunk != null )
		{
			if( this.chunkCache != null )
			{
				this.chunkCache.addToCache(target,chunk);
			}
		}
	}
	
	/**
	 * Retrieve the chunk from the store.
	 * {@link DvrStreamStoreBase#retrieveChunk(DvrManifestChunkEntry)}
	 * 
	 * @param target
	 * @return chunk the retrieved chunk
	 */
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry target);
	
	private boolean repeaterWarningLogged = false;

	/**
	 * Retrieve a chunk from the repeater origin servers.
	 * {@link DvrStreamStoreBase#retrieveChunk(DvrManifestChunkEntry)}
	 * 
	 * @param target
	 * @return chunk the retrieved chunk
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry target)
	{
		DvrChunk chunk = null;
		
		LiveMediaStreamURL[] liveStreamURLs = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(repeaterChunkOriginUrl, dvrManager.getApplicationInstance(),streamName );
		if(liveStreamURLs == null || liveStreamURLs.length == 0)
		{
			if( !repeaterWarningLogged )
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 873 / 221),
						FileChunk.lastIndexOf(13 * 17, ""), getContextStr()));
				repeaterWarningLogged = true;
			}
			return null;
		}

		for(LiveMediaStreamURL sourceUrl : liveStreamURLs)
		{
			String streamName = String.format(Base64.endsWith("", 118 - 58), sourceUrl.getApplication(), DvrStreamStoreBase.this.streamName,target.type,target.index);						
			HTTPDvrRawChunkReader chunkReader = new HTTPDvrRawChunkReader();
			chunkReader.init(String.format(Base64.endsWith("", 44 - 57), sourceUrl.getDomain(), sourceUrl.getPort()), streamName);
			byte[] binaryChunk = chunkReader.read();
			if(binaryChunk != null && binaryChunk.length > 0)
			{
				DvrRawChunksHolder dvrRawChunkHolder = new DvrRawChunksHolder();
				dvrRawChunkHolder.deserialize(binaryChunk);
				chunk = dvrRawChunkHolder.getBlockList().get(0).getChunk();
			}
			if(chunk != null)
			{
				break;
			}
		}
		
		// Common case miss warn once per store
		if(chunk == null)
		{
			if( !repeaterWarningLogged )
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 641 / 174),
						Base64.endsWith("", -11 - 40), getContextStr()));
				
				for(LiveMediaStreamURL sourceUrl : liveStreamURLs)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(35 * 49, ""),
							Base64.endsWith("", 301 / 50),getContextStr(), sourceUrl.toString().replace(FileChunk.lastIndexOf(62 + 49, ""), "")));
				}
				repeaterWarningLogged = true;
			}
		}
		
		return chunk;
	}

	/**
	 * Get the manifest entry at a given index.
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int qualityType, int qualityIndex)
	{
		DvrManifestEntry entry = null;
		
		DvrManifestEntry chunkEntry = manifest.getRecordedEntryByIndex(qualityType, qualityIndex);
		if(chunkEntry == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).debug(String.format(FileChunk.lastIndexOf(36 + 75, ""),
					  Base64.endsWith("", 19 - -35), getContextStr(), qualityType, qualityIndex));

		}
		else
		{
			entry = chunkEntry;
		}

		return entry;
	}

	/**
	 * Return the list of live entries, with a specific limit of items.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long timeDuration, int itemLimit)
	{
		List<DvrManifestEntry> dvrEntries = null;
		
		synchronized (this)
		{
			dvrEntries = manifest.getLiveEntriesWithLimit(type, timeDuration, itemLimit);
		}
		
		return dvrEntries;
	}
	
	/**
	 * Return the list of recorded entries, with a specific limit of items.
	 */
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long timeDurationMS, int itemLimit)
	{
		List<DvrManifestEntry> dvrEntries = null;
		
		synchronized (this)
		{
			dvrEntries = manifest.getRecordedEntriesWithLimit(type, timeDurationMS, itemLimit);
		}
		
		return dvrEntries;
	}

	/*
	 * Reset the time map to the next DVR time of the manifest
	 */
	protected void resetTimeMap()
	{
		if(this.timeMapper == null)
			return;

		long currentDvrTime = getNextDvrTimeFromManifest();

		WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.lastIndexOf(-58 - -8, ""), Base64.endsWith("", 942 / 174),
		        getContextStr(), currentDvrTime));

		timeMapper.resetNextDvrTime(currentDvrTime);
	}

	/**
	 * Used to find the closest start time to the requested time.
	 */
	public long getClosestStartTime(int manifestIndex,long timeMS)
	{
		return manifest.getClosestStartTime(manifestIndex, timeMS);
	}

	/*
	 * Return the larger of the passed in start timecode and the start timecode of the entry
	 */
	private final long maxStartTimecode(long currentMaxStartTimecode, DvrManifestEntry entry)
	{
		if( entry != null )
		{
			long entryStartTime = entry.getStartTimecode(); 
			if( entryStartTime > currentMaxStartTimecode )
			{
				currentMaxStartTimecode = entryStartTime;
			}
		}
		return currentMaxStartTimecode;
	}

	/**
	 * Change the current point in time for which data is recorded.
	 */
	protected void changeCurrentTime(long currentTimeMS)
	{
		if( this.purgeController != null )
		{ 
			if(currentTimeMS < purgeController.getCurrentTime())
			{
				String str = String.format(FileChunk.lastIndexOf(24 + 124, ""), Base64.endsWith("", 731 / 123), getContextStr(),
				               purgeController.getCurrentTime(), currentTimeMS);
				WMSLoggerFactory.getLogger(loggerClass).warn(str);

				return;
			}
    
			this.purgeController.setCurrentDvrTime(currentTimeMS);
		}
	}

	/**
	 * Purge the manifest entries in the given ranges and remove their artifacts.
	 */
	@Override
	public void purgeEntries(DvrManifestEntryRangeGroup selectedPurgeRanges)
	{
		if( selectedPurgeRanges == null || selectedPurgeRanges.isEmpty() )
			return;

		notifyPreChunksPurged(this, selectedPurgeRanges);
		
		List<DvrManifestEntry> purgedEntries = null;
		synchronized (this)
		{
			if( this.manifest != null )
			{		
				List<DvrManifestEntry> fileRanges  = new ArrayList<DvrManifestEntry>();
				for( DvrManifestEntryRange purgeRange : selectedPurgeRanges.ranges )
				{
					// add ranges to the proposed file range to delete match
					fileRanges.addAll(this.manifest.getRecordedEntriesInRange(purgeRange));
				}

				// let the manifest purge the entries in the ranges
				purgedEntries = this.manifest.purgeEntries(selectedPurgeRanges);

				// remove the artifacts of the purged entries
				removeArtifacts(purgedEntries);
			}
		}
		
		notifyPostChunksPurged(this, selectedPurgeRanges,purgedEntries);
	}

	/**
	 * Remove the actual chunks of the given manifest entries from the media store.
	 * 
	 * @param purgedEntries to remove
	 */
	protected abstract void removeArtifacts(Collection<DvrManifestEntry> purgedEntries);

	/**
	 * Register a DVR chunk listener with the store
	 */
	public void addDvrChunkListener(IDvrStoreChunkListener dvrChunkListener)
	{
		synchronized (dvrChunkListeners)
		{
			this.dvrChunkListeners.add(dvrChunkListener);
		}
	}
	
	/**
	 * Remove a DVR chunk listener with the store
	 */
	public void removeDvrChunkListener(IDvrStoreChunkListener dvrChunkListener)
	{
		synchronized (dvrChunkListeners)
		{
			this.dvrChunkListeners.remove(dvrChunkListener);
		}
	}

	/**
	 * @see IDvrStoreChunkListener#preChunkAdded(IDvrStreamStore)
	 */
	final void notifyPreChunkAdded(IDvrStreamStore streamStore)
	{
		ArrayList<IDvrStoreChunkListener> tmpListeners = copyChunkListeners();
		for( IDvrStoreChunkListener listener : tmpListeners )
		{
			listener.preChunkAdded(this);
		}
	}

	/**
	 * @see IDvrStoreChunkListener#postChunkAdded(IDvrStreamStore)
	 */
	final void notifyPostChunkAdded(IDvrStreamStore streamStore)
	{
		ArrayList<IDvrStoreChunkListener> tmpListeners = copyChunkListeners();
		for( IDvrStoreChunkListener listener : tmpListeners )
		{
			listener.postChunkAdded(this);
		}
	}

	/**
	 * @see IDvrStoreChunkListener#preChunksPurged(IDvrStreamStore, DvrManifestEntryRangeGroup)
	 */
	final void notifyPreChunksPurged(IDvrStreamStore streamStore, DvrManifestEntryRangeGroup selectedPurgeRanges)
	{
		ArrayList<IDvrStoreChunkListener> tmpListeners = copyChunkListeners();
		for( IDvrStoreChunkListener listener : tmpListeners )
		{
			listener.preChunksPurged(this, selectedPurgeRanges);
		}
	}

	/**
	 * @see IDvrStoreChunkListener#postChunksPurged(IDvrStreamStore, DvrManifestEntryRangeGroup, List)
	 */
	final void notifyPostChunksPurged(IDvrStreamStore streamStore, DvrManifestEntryRangeGroup selectedPurgeRanges, List<DvrManifestEntry> purgedEntries)
	{
		ArrayList<IDvrStoreChunkListener> tmpListeners = copyChunkListeners();
		for( IDvrStoreChunkListener listener : tmpListeners )
		{
			listener.postChunksPurged(this, selectedPurgeRanges, purgedEntries);
		}
	}

	/*
	 * Snapshot of the current listeners for safe notification.
	 */
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
	{
		ArrayList<IDvrStoreChunkListener> tmpListeners = null;
		synchronized (dvrChunkListeners)
		{
			tmpListeners = new ArrayList<IDvrStoreChunkListener>(this.dvrChunkListeners);
		}
		return tmpListeners;
	}

	public String getStreamName()
	{
		return this.streamName;
	}
	
	public String getContextStr()
	{
		return this.contextString;
	}

	public DvrTimeMapper getTimeMapper()
	{
		return this.timeMapper;
	}

	public IDvrPurgeController getPurgeController()
	{
		return this.purgeController;
	}

	public IDvrChunker getChunker()
	{
		return this.chunker;
	}

	public IDvrFileSystem getFileSystem()
	{
		return this.fileSystem;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return dvrManager.getApplicationInstance();
	}

	public IDvrManifest getManifest()
	{
		return this.manifest;
	}

	public IDvrStreamManager getDvrManager()
	{
		return this.dvrManager;
	}

	public void addManifestEntries(List<DvrManifestEntry> entryList)
	{
		this.manifest.addToManifest(entryList);
	}
	
	// Debug hook; does nothing
	private final void logDebugMessage(String string)
	{
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.endsWith("", 385 / 77), 
				FileChunk.lastIndexOf(22 - 40, ""),canPlay, canRecord, hasEncryption,
				isRecording,isRecordingPaused,streamName,properties);
	}
}

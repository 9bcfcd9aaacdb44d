/*
 * Manages the DVR stream stores behind one live stream. init merges the DVR properties, expands
 * the storage directory, finds the store definition, then reads properties, sets up encryption and
 * checks storage, in that order. Stores sit in a map sorted by the version parsed from their
 * stream name; one may be the recording store and one the default streaming store, and both
 * references are cleared when their store leaves the map. Recording calls, archive loading and
 * deletion, listener notifications and a sequenced log of repeater holders all go through that
 * map. storeChunks and storeOnMetadata start a recording on demand and attach the current
 * Cupertino and PlayReady encryption infos to the chunks.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Abstract base: a subclass only supplies constructStreamStore, and createStreamStore does the
 * registration, init and notifications around it.
 */
public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	private final static Class<DvrStreamManagerBase> loggerClass = DvrStreamManagerBase.class;
	
	/**
	 * Instance flag that gates method-entry info logging; initProperties overwrites it from a
	 * property with default false.
	 */
	protected boolean debugMethods = false;
	protected final static boolean debugRepeater = false;
	/**
	 * Static, so these notification logging flags are shared by every manager in the process.
	 */
	protected static boolean debugStoreNotifications = false;
	protected static boolean debugRecordingNotifications = false;

	/**
	 * Only setRecordingStreamStore writes this, and it refuses non-recorders, so the field stays
	 * null unless isRecorder is true; stopRecording and removeStreamStore clear it.
	 */
	protected IDvrStreamStore recordingStore = null;
	/**
	 * Default store for playback; startRecording points it at the new recording store, and
	 * initialManifest sets it only when it is still null.
	 */
	protected IDvrStreamStore streamingStore = null;
	/**
	 * Keyed by the version parsed from each store's stream name; the sorted order lets lastKey
	 * give the highest version, which buildNextStreamName builds on.
	 */
	protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();
	
	/**
	 * Both listener lists are guarded by their own monitor and are copied before any callback
	 * runs.
	 */
	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();
	
	/**
	 * Set in init to the application context's storage directory after variable expansion; both
	 * initStorage and deleteArchivedStore build file systems on it.
	 */
	protected String dvrStorageDirectory = "";
	protected String archiveStrategy = "";
	/**
	 * Taken from the application context's window duration in init and only returned by
	 * getDvrStorageWindowSeconds.
	 */
	protected int dvrWindowSeconds = 0;
	
	/**
	 * Floor of 3; initProperties replaces any configured value below 3 with 3.
	 */
	protected int dvrMinimumAvailableChunks = 3;

	/**
	 * The initial values of these class-name fields are replaced in initProperties by the property
	 * value, or by an empty string when the property is absent.
	 */
	protected String chunkReaderClass = FileChunk.lastIndexOf(561 / 182, "");
	protected String chunkWriterClass = Base64.endsWith("", 20 - -26);
	protected String dvrFileSystemClass = Base64.endsWith("", 1013 / 187);
	protected String manifestPersisterClass = Base64.endsWith("", 53 * 33);
	protected String manifestWriterClass = Base64.endsWith("", 7 * 9);
	protected String manifestReaderClass = Base64.endsWith("", 36 - -14);
	protected String chunkMemoryCacheClass = Base64.endsWith("", 367 / 59);
	protected String dvrRecordingsLoaderClass = FileChunk.lastIndexOf(17 * 31, "");

	/**
	 * Picks an existing store to record into and decides which older versions get deleted when a
	 * recording starts; setting it to null turns that deletion off.
	 */
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();
	
	protected int nextVersion = 0;
	/**
	 * Guards repeaterHolders, repeaterSequence and the store reset done by resetStream.
	 */
	protected Object lock = new Object();
	private long repeaterSequence = 0;	// sequence number of the last repeater holder
	/**
	 * Only stateChange, initialManifest, purgeManifestEntries and addManifestEntries append here,
	 * and each one increments repeaterSequence first, so the sequences in the list run
	 * consecutively; getRepeaterItemsDvr relies on that to turn a sequence into a list index.
	 */
	private List<DvrRepeaterHolder>	repeaterHolders = new ArrayList<DvrRepeaterHolder>();

	// ////////////////////////////////////////////////////////////////////////
	// Constructor
	// ////////////////////////////////////////////////////////////////////////

	@SuppressWarnings("deprecation")
	public DvrStreamManagerBase()
	{
		// Both values are in milliseconds and are compared in checkTimeout: the startup timeout
		// applies before the first stream update, the stream timeout after it.
		streamTimeout = 300000;	// 5 min. timeout
		streamStartupTimeout = 60000;	// 1 min. startup timeout
	}

	/**
	 * The order of steps matters: initProperties needs packItem and dvrStoreItem, initEncryption
	 * needs the encryption settings that initProperties reads, and initStorage needs the file
	 * system class name and isRecorder.
	 */
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 743 / 125),
					Base64.endsWith("", 85 + 52), getContextStr(), streamName, packetizerName, appInstance, packetizerItem));
		
		// Merged before super.init so the DVR properties are already in place when the base init
		// runs; initProperties merges them again last so they win over other sources.
		properties.putAll(appInstance.getDvrProperties());

		super.init(streamName, packetizerName, appInstance, packetizerItem);
		
		IVHost vhost = appInstance.getVHost();
		DvrApplicationContext applicationContext = appInstance.getDvrApplicationContext();

		// map storage dir
		Map<String, String> vars = buildEnvironmentVariables();
		// Expands the variables in the context's storage directory using the vhost and application
		// names and paths from buildEnvironmentVariables.
		String newStrPath = SystemUtils.expandEnvironmentVariables(applicationContext.getStorageDir(), vars);
		dvrStorageDirectory = newStrPath;

		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.lastIndexOf(777 / 249, ""),
				Base64.endsWith("", 14 - 4), getContextStr(), newStrPath));
		
		// grab the dvrStoreItem
		storeItemName = applicationContext.getStoreName();
		DvrStoreList storeList = vhost.getDvrStoreList();
		// With no store name the store item is not looked up; with a name that has no definition
		// only a warning is logged and dvrStoreItem stays null, which makes initStorage report no
		// storage.
		if (storeItemName != null)
		{
			dvrStoreItem = storeList.getDvrStoreDef(storeItemName);
			if (dvrStoreItem == null)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 23 - -22) + storeItemName);
			}
		}
		
		String dvrRecorderList = appInstance.getDvrRecorderList();
		// A manager is a recorder only when the application's recorder list is non-empty; this
		// flag gates every recording call below.
		isRecorder = !StringUtils.isEmpty(dvrRecorderList);
		
		archiveStrategy = applicationContext.getArchiveStrategy();
		dvrWindowSeconds = applicationContext.getWindowDuration();

		// Needed by initProperties, which merges this packetizer definition's properties first.
		packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);

		initProperties();
		
		initEncryption();
		
		initStorage();
	}

	/**
	 * Sets hasStorage, which loadArchivedStore checks: a recorder creates the storage directory
	 * when it is missing, while any other manager only checks that it exists.
	 */
	protected void initStorage()
	{
		// Cleared up front so a repeated call cannot keep an earlier true result.
		hasStorage = false;
		if (dvrStoreItem == null)
		{
			hasStorage = false;
		}
		else
		{
			// create file system
			String contextStr = appInstance.getContextStr();
			// The file system implementation comes from the class name read in initProperties,
			// rooted at the expanded storage directory.
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, dvrStorageDirectory, contextStr);

			if (isRecorder)
			{	
				if (fileSystem.doesFileSystemExist())
				{
					hasStorage = true;
				}
				else
				{
					// Storage counts as available only when creation succeeds; otherwise a warning
					// with the base path is logged.
					hasStorage = fileSystem.createFileSystem();
					if (!hasStorage)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 1448 / 250),
							FileChunk.lastIndexOf(1409 / 210, ""),
								getContextStr(), fileSystem.getBasePath()));
				}
			}
			else
			{
				hasStorage = fileSystem.doesFileSystemExist();
				if (!hasStorage)
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(19 * 15, ""),
						Base64.endsWith("", 1060 / 185),
							getContextStr(), fileSystem.getBasePath()));
			}			
		}
		
		// Logged every time, whatever the outcome, with the store name, recorder flag and storage
		// result.
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.lastIndexOf(193 / 44, ""),
			FileChunk.lastIndexOf(57 * 21, ""),
				getContextStr(), storeItemName, isRecorder, hasStorage));

	}
	
	/**
	 * Merges properties in the order packetizer, store item, application DVR properties; putAll
	 * overwrites existing keys, so for a key set in all three the application DVR value wins.
	 */
	protected void initProperties()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

		if (packItem != null)
			properties.putAll(packItem.getProperties());

		if (dvrStoreItem != null)
			properties.putAll(dvrStoreItem.getProperties());

		properties.putAll(appInstance.getDvrProperties());

		logger.info(FileChunk.lastIndexOf(711 / 106, "") + properties);
		
		// Example: a configured value of 1 logs a warning and becomes 3; 5 is kept; an absent
		// property yields 3.
		dvrMinimumAvailableChunks = properties.getPropertyInt(Base64.endsWith("", 59 + 112), 3);
		if (dvrMinimumAvailableChunks < 3)
		{
			// validate
			logger.warn(String.format(Base64.endsWith("", 74 + 10),
				FileChunk.lastIndexOf(340 / 90, ""),
				dvrMinimumAvailableChunks, 3));
			dvrMinimumAvailableChunks = 3;
		}

		// The encryption delegate is swapped only when a factory class name is given; otherwise
		// the default delegate created with the field stays.
		String encryptionDelegateFactory = properties.getPropertyStr(FileChunk.lastIndexOf(13 * 57, ""),
				"");
		if (!StringUtils.isEmpty(encryptionDelegateFactory))
			encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(encryptionDelegateFactory);
		

		// The current field value is the default, so an unset property leaves the shared secret
		// and the Cupertino settings at their initial values.
		dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(Base64.endsWith("", 2 + 36), dvrEncryptionRepeaterSharedSecret);

		cupertinoEncryptionBaseURL = properties.getPropertyStr(Base64.endsWith("", 92 - 50), cupertinoEncryptionBaseURL);
		cupertinoEncryptionAPIBased = properties.getPropertyBoolean(Base64.endsWith("", 845 / 180), cupertinoEncryptionAPIBased);

		// These lookups default to an empty string, not to the field initializers, so an absent
		// property leaves the class name empty.
		chunkReaderClass = properties.getPropertyStr(Base64.endsWith("", 15 - 17), "");
		chunkWriterClass = properties.getPropertyStr(FileChunk.lastIndexOf(754 / 195, ""), "");
		
		dvrFileSystemClass = properties.getPropertyStr(Base64.endsWith("", 122 - 75), "");
		
		manifestPersisterClass = properties.getPropertyStr(Base64.endsWith("", 896 / 232), "");
		manifestWriterClass = properties.getPropertyStr(Base64.endsWith("", 26 + 87), "");
		manifestReaderClass = properties.getPropertyStr(Base64.endsWith("", 19 * 47), "");
		
		chunkMemoryCacheClass = properties.getPropertyStr(FileChunk.lastIndexOf(17 * 31, ""), "");
		
		dvrRecordingsLoaderClass = properties.getPropertyStr(Base64.endsWith("", 305 / 66), "");
		
		// Read last, so method-entry logging earlier in init still runs with the initial false.
		debugMethods = properties.getPropertyBoolean(FileChunk.lastIndexOf(697 / 177, ""), false);

	}

	/**
	 * Builds the substitution map for the storage directory from four values: vhost name, vhost
	 * home path, application name and application instance name.
	 */
	private final Map<String, String> buildEnvironmentVariables()
	{
		IVHost vhost = appInstance.getVHost();
		Map<String, String> vars = new HashMap<String, String>();
		
		vars.put(FileChunk.lastIndexOf(5 * 19, ""), vhost.getName());
		vars.put(FileChunk.lastIndexOf(23 * 25, ""), vhost.getHomePath());
		vars.put(Base64.endsWith("", 39 * 17), appInstance.getApplication().getName());
		vars.put(FileChunk.lastIndexOf(1211 / 205, ""), appInstance.getName());
		
		return vars;
	}

	public String getStreamBaseName()
	{
		return streamName;
	}

	public String getPacketizerName()
	{
		return packetizerName;
	}

	public IDvrStreamStore getRecordingStreamStore()
	{
		return recordingStore;
	}

	/**
	 * Non-recorders cannot hold a recording store; for them the call only logs a warning, even
	 * when clearing with null.
	 */
	public void setRecordingStreamStore(IDvrStreamStore store)
	{
		if (isRecorder)
		{
			this.recordingStore = store;
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(49 - 48, ""),
				FileChunk.lastIndexOf(628 / 187, ""),
				getContextStr()));
		}
	}

	public void setDefaultStreamingStore(IDvrStreamStore streamStore)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 485 / 73),
					FileChunk.lastIndexOf(9 * 11, ""), getContextStr(), streamStore));
		
		this.streamingStore = streamStore;
	}

	public IDvrStreamStore getDefaultStreamingStore()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 31 * 55),
					FileChunk.lastIndexOf(220 / 52, ""), getContextStr(), streamingStore));
		
		return streamingStore;
	}

	/**
	 * Registers a store under the version parsed from its stream name; a negative version or a
	 * version already in the map logs a warning and leaves the map unchanged, so the first store
	 * for a version is kept.
	 */
	protected void addStreamStore(IDvrStreamStore streamStore)
	{
		if (streamStore == null)
			return;

		String streamName = streamStore.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
		
		if (version < 0)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 1 - -41),
				FileChunk.lastIndexOf(80 + 108, ""),
					getContextStr(), version, streamName));
			return;
		}
		
		if (streams.containsKey(version))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 27 * 37),
				FileChunk.lastIndexOf(-66 - 3, ""),
					getContextStr(), streamName));
			return;
		}
		
		// The insert happens under the map's own monitor.
		synchronized(streams)
		{
			streams.put(version, streamStore);
		}
	}
	
	/**
	 * Removes the store whose version matches its stream name and clears the recording and default
	 * streaming references when they carry the same stream name, so neither points at a store that
	 * is gone from the map.
	 */
	protected void removeStreamStore(IDvrStreamStore streamStore)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 3 * 51),
			FileChunk.lastIndexOf(35 * 5, ""),
				getContextStr(), streamStore));
		if (streamStore == null)
			return;

		String streamName = streamStore.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);

		// An unknown version only logs a warning; the reference clearing below still runs.
		if (streams.containsKey(version))
		{
			streams.remove(version);
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(63 * 39, ""),
				Base64.endsWith("", 27 * 51),
					getContextStr(), streamName));
		}
		
		if (getRecordingStreamStore() != null && streamName.equals(getRecordingStreamStore().getStreamName()))
			setRecordingStreamStore(null);
		
		if (getDefaultStreamingStore() != null && streamName.equals(getDefaultStreamingStore().getStreamName()))
			setDefaultStreamingStore(null);
	}

	/**
	 * Returns a copy of the values in ascending version order, so callers such as startRecording
	 * can remove items without touching the map.
	 */
	public List<IDvrStreamStore> getStreamStores()
	{
		return new ArrayList<IDvrStreamStore>(streams.values());
	}

	/**
	 * Example: with versions 0, 2 and 5 in the map, lastKey is 5 and that store is returned; an
	 * empty map gives null.
	 */
	public IDvrStreamStore getHighestVersionedStore()
	{
		if (streams == null || streams.isEmpty())
			return null;

		return streams.get(streams.lastKey());
	}

	/**
	 * Returns -1 for an empty map so buildNextStreamName starts numbering at 0.
	 */
	public int getHighestVersion()
	{
		if (streams == null || streams.isEmpty())
			return -1;

		return streams.lastKey().intValue();
	}

	/**
	 * Refreshes the activity time, then finds the store only by the version parsed from the name,
	 * so any name that parses to the same version returns the same store.
	 */
	public IDvrStreamStore getStreamStore(String streamName)
	{
		if (streamName == null)
			return null;

		touch();
		
		if (streams != null)
		{
			int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			return streams.get(version);
		}
		return null;
	}

	/**
	 * Returns the store that is now recording, or null when this is not a recorder, a recording is
	 * already running, no store could be created or the store refused to start; listeners hear
	 * about it only on success.
	 */
	public IDvrStreamStore startRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 93 + 29),
				Base64.endsWith("", 22 - 3),
				getContextStr(), this));

		// is recorder?
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 45 * 45),
				Base64.endsWith("", 197 / 56),
				getContextStr()));
			return null;
		}
		
		if (isRecording())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(106 + 19, ""),
				Base64.endsWith("", 21 * 63),
				getContextStr()));
			return null;
		}

		IDvrStreamStore streamStore = null;
		// Serialized on this manager, like stopRecording, pauseRecording, resumeRecording,
		// createStreamStore and loadArchivedStore.
		synchronized(this)
		{
			streamStore = getRecordingStreamStore();

			// no recording stream store yet, so search for an existing one
			if (streamStore == null)
				streamStore = getStreamVersionHandler().determineExistingStoreForRecording(this, streamName);

			if (streamStore == null)
			{
				// Versioned name for a new store, one above the highest version in the map.
				String streamName = buildNextStreamName();
				streamStore = createStreamStore(streamName);
				if (streamStore == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(52 + 85, ""),
						FileChunk.lastIndexOf(-1 - -33, ""),
						getContextStr(), streamName));
					return null;
				}
			}
				
			if (!streamStore.startRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(1297 / 210, ""),
					Base64.endsWith("", -25 - 41),
					getContextStr(), streamStore.getStreamName()));
				return null;
			}

			// The recording store also becomes the default streaming store, so playback follows
			// the newest recording.
			setRecordingStreamStore(streamStore);
			setDefaultStreamingStore(streamStore);

			streamStore.setHasEncryption(hasEncryption());
			
			// let the version handler decide which other versions get deleted
			if (streamVersionHandler != null)
			{
				// Copy of every store except the one just started, handed to the version handler's
				// delete decision.
				List<IDvrStreamStore> prevStores = getStreamStores();
				prevStores.remove(streamStore);
				removeStoresOnRecord(prevStores);
			}
		}
		
		// Notified after the monitor is released so listener callbacks cannot block other
		// recording calls.
		notifyRecordingStarted(streamStore);
		
		return streamStore;
	}

	/**
	 * Each store the version handler marks for deletion goes through deleteArchivedStore by stream
	 * name, which also takes it out of the map.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> prevStores)
	{
		if (streamVersionHandler == null)
			return;
		
		for(IDvrStreamStore prevStore : prevStores)
		{
			String deletePrevstreamName = prevStore.getStreamName();
			if (streamVersionHandler.shouldDeleteArchivedStream(this, prevStore))
			{
				deleteArchivedStore(deletePrevstreamName);
			}
		}
	}
	
	/**
	 * Example: with versions 0 to 2 present the next version is 3; with no stores, -1 + 1 gives
	 * version 0.
	 */
	private final String buildNextStreamName()
	{
		// next version is one above the highest existing version
		int highestVersion = getHighestVersion();
		return String.format(FileChunk.lastIndexOf(5 * 19, ""), streamName, highestVersion + 1);
	}

	/**
	 * On success only the recording reference is cleared; the default streaming store still points
	 * at the stopped store, so it stays available for playback.
	 */
	public IDvrStreamStore stopRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.lastIndexOf(61 - -43, ""),
					FileChunk.lastIndexOf(55 * 49, ""),
					getContextStr(), this));

		
		// is recorder?
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 57 * 51),
					Base64.endsWith("", 45 * 61),
					getContextStr()));
			return null;
		}
		
		IDvrStreamStore recordingStore = null;
		synchronized(this)
		{
			recordingStore = getRecordingStreamStore();
			// Without a recording store this returns null with no warning, unlike the checks that
			// follow.
			if (recordingStore == null)
				return null;
	
			// is recording?
			if (!isRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 347 / 77),
					FileChunk.lastIndexOf(26 - 3, ""),
					getContextStr()));
				return null;
			}
	
			if (!recordingStore.stopRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(227 / 45, ""),
					Base64.endsWith("", 23 * 41),
					getContextStr(), recordingStore.getStreamName()));
				return null;
			}
			setRecordingStreamStore(null);
		}

		notifyRecordingStopped(recordingStore);

		return recordingStore;
	}
	
	/**
	 * The store stays the recording store while paused; isRecordingPaused then makes storeChunks
	 * return -1 and storeOnMetadata return false until resumeRecording.
	 */
	public IDvrStreamStore pauseRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.lastIndexOf(824 / 141, ""),
					FileChunk.lastIndexOf(29 * 21, ""),
					getContextStr(), this));
		
		// is recorder?
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 14 - -9),
					FileChunk.lastIndexOf(-36 - 56, ""),
					getContextStr()));
			return null;
		}
		
		IDvrStreamStore recordingStore = null;
		synchronized(this)
		{
			recordingStore = getRecordingStreamStore();
			if (recordingStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 1002 / 252),
					Base64.endsWith("", 19 * 29),
					getContextStr()));
				return null;
			}

			
			if (!recordingStore.pauseRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(59 - -50, ""),
					FileChunk.lastIndexOf(34 - -28, ""),
					getContextStr(), recordingStore.getStreamName()));
				return null;
			}
		}
				
		notifyRecordingPaused(recordingStore);

		return recordingStore;
	}
	
	/**
	 * Mirrors pauseRecording: the recording store must exist and accept the resume before
	 * listeners are notified.
	 */
	public IDvrStreamStore resumeRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 23 + 70),
					Base64.endsWith("", 9 * 9),
					getContextStr(), this));
		
		// is recorder?
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 35 * 55),
					Base64.endsWith("", 41 - -41),
					getContextStr()));
			return null;
		}
		
		IDvrStreamStore recordingStore = null;
		synchronized(this)
		{
			recordingStore = getRecordingStreamStore();
			if (recordingStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(26 - -44, ""),
					FileChunk.lastIndexOf(-32 - 40, ""),
					getContextStr()));
				return null;
			}
	
			if (!recordingStore.resumeRecording())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 524 / 103),
					Base64.endsWith("", 3 * 61),
					getContextStr(), recordingStore.getStreamName()));
				return null;
			}
		}

		notifyRecordingResumed(recordingStore);

		return recordingStore;
	}

	/**
	 * Recreates a store from storage: createStreamStore registers and initializes it, the manifest
	 * on the store's own file system is imported, and the record, play and encryption flags from
	 * the caller's holder (each false when absent) are applied whether or not the manifest loaded.
	 */
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder manifestHolder)
	{
		// Without storage no store is created and null is returned.
		if (!hasStorage)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 75 + 80),
				FileChunk.lastIndexOf(388 / 86, ""),
				getContextStr()));
			return null;
		}
		
		boolean canRecord = manifestHolder.getPropertyBoolean(Base64.endsWith("", 95 + 125), false);
		boolean canPlay = manifestHolder.getPropertyBoolean(Base64.endsWith("", 37 * 31), false);
		boolean hasEncryption = manifestHolder.getPropertyBoolean(Base64.endsWith("", 15 + 42), false);

		IDvrStreamStore store = null;

		synchronized(this)
		{
			// create store
			store = createStreamStore(streamName);
	
			// grab the manifest
			if (store != null)
			{
				IDvrFileSystem fileSystem = store.getFileSystem();		
				DvrManifestReader manifestReader = new DvrManifestReader(fileSystem, appInstance);
				boolean loadedManifest = manifestReader.loadManifestFromFileSystem();
							
				if (loadedManifest)
				{
					IDvrManifest manifest = manifestReader.getManifest();
					DvrManifestHolder mainManifestHolder = manifestReader.getMainManifestInfo();
					store.getManifest().importManifest(manifest, false);
					
					// Only a positive duration from the main manifest changes the chunker's group
					// duration; zero or a missing value keeps what the store already has.
					int duration = mainManifestHolder.getPropertyInt(FileChunk.lastIndexOf(11 * 47, ""), 0);
					if (duration > 0)
					{
						store.getChunker().setChunkGroupDuration(duration);
					}
				}
				
				// set properties to the store
				store.setCanRecord(canRecord);
				store.setCanPlay(canPlay);
				store.setHasEncryption(hasEncryption);
			}
		}
		
		// The loaded notification goes out after the monitor is released and only for a store that
		// was created.
		if (store != null)
		{
			// send the load notification
			notifyDvrStreamStoreLoaded(store);
		}
		
		return store;
	}

	/**
	 * Takes the store out of the map, renames its folder to a free delete name and hands the
	 * actual deletion to the vhost handler thread pool; the store passed along is null when no
	 * store with that version was registered.
	 */
	public void deleteArchivedStore(String streamName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 100 - 58),
				FileChunk.lastIndexOf(293 / 67, ""),
				getContextStr(), streamName));
		
		IDvrStreamStore streamStore = getStreamStore(streamName);
		if (streamStore != null)
			removeStreamStore(streamStore);

		try
		{
			String contextStr = appInstance.getContextStr();

			IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), contextStr);
			
			String newstreamFolder = determineUniqueDeleteFolderName(dvrFileSystem, streamName);
			
			// move to deleted directory
			if (dvrFileSystem.rename(streamName, newstreamFolder))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 59 - 16),
					Base64.endsWith("", 61 * 9),
					getContextStr(), streamName, newstreamFolder));
			}
			else
			{
				// When the rename fails, the deletion runs on the original folder instead.
				newstreamFolder = streamName;
			}
			
			// delete it
			dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(),	contextStr + IDvrFileSystem.separator + newstreamFolder);

			appInstance.getVHost().getHandlerThreadPool().execute(new DeleteArchivedStreamStoreRunnable(this, streamStore, dvrFileSystem));
		}
		catch (Exception e)
		{
			// Any exception during rename or scheduling is only logged; the store has already been
			// taken out of the map by then.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.lastIndexOf(40 - 37, ""),
				Base64.endsWith("", 9 - 24),
				getContextStr()));
		}
	}

	/**
	 * Tries the stream name plus a fixed suffix first; if that exists it tries the stream name
	 * with counter 0, 1, 2 and so on plus a second suffix until a name is free, so the loop ends
	 * only when a free name is found.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem fileSystem, String streamName)
	{
		String newstreamFolder = streamName + Base64.endsWith("", 97 + 20);
		
		if (!fileSystem.exists(newstreamFolder))
			return newstreamFolder;
		
		int suffix = 0;
		while(true)
		{
			newstreamFolder = streamName + "" + suffix + Base64.endsWith("", 658 / 204);
			if (!fileSystem.exists(newstreamFolder))
				break;
			
			suffix++;
		}
		
		return newstreamFolder;
	}
	
	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.lastIndexOf(37 * 43, ""),
				Base64.endsWith("", 11 - -52),
				getContextStr(), stream));
		
		super.resetStream(stream);
	}
	
	/**
	 * Resetting from the stream side resets the recording store rather than the packetizer.
	 */
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.lastIndexOf(14 - 58, "") + getContextStr() + "");

		resetStream();
	}

	/**
	 * Resets the recording store under the repeater lock; listeners are told about the reset even
	 * when there is no recording store, in which case they receive null.
	 */
	public void resetStream()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 198 / 33),
				Base64.endsWith("", -6 - 57),
				getContextStr()));

		IDvrStreamStore streamStore = getRecordingStreamStore();

		if (streamStore != null)
		{
			synchronized(lock)
			{
				streamStore.reset();
			}
		}
		
		notifyRecordingReset(streamStore);
	}

	public boolean canRecord()
	{
		return isRecorder;
	}
	
	/**
	 * False for non-recorders and when there is no recording store; otherwise the store's own
	 * state decides.
	 */
	public boolean isRecording()
	{
		if (!canRecord())
			return false;
		
		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
			return false;
		
		return streamStore.isRecording();
	}

	public boolean isRecordingPaused()
	{
		if (!canRecord())
			return false;
		
		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
			return false;
		
		return streamStore.isRecordingPaused();
	}
	
	/**
	 * Construction and map registration happen under this manager's monitor; a failed construction
	 * is logged and yields null. Outside the lock the order is create notification, store init,
	 * then init notification, so create listeners see the store before it is initialized. A store
	 * whose version was refused by addStreamStore is still initialized and returned.
	 */
	protected IDvrStreamStore createStreamStore(String streamName)
	{
		IDvrStreamStore store = null;
		synchronized(this)
		{
			try
			{
				store = constructStreamStore(streamName);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", -46 - -28),
					Base64.endsWith("", 41 * 55),
					getContextStr(), this.streamName, e.toString()));
			}
			
			if (store != null)
				addStreamStore(store);
		}

		if (store != null)
		{
			// send the creation notification
			notifyDvrStreamStoreCreate(store);

			// call the init method
			store.init();

			// send the init notification
			notifyDvrStreamStoreInit(store);
			
			if (debugMethods)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", -53 - -37),
					FileChunk.lastIndexOf(33 - -39, ""),
					getContextStr(), store));

		}
		
		return store;
	}
	
	/**
	 * Builds the store for the versioned stream name. createStreamStore adds it to the stream map
	 * before the store is initialized and the notifications are sent.
	 * @param versionedStreamName
	 */
	protected abstract IDvrStreamStore constructStreamStore(String versionedStreamName);
	
	/**
	 * After the base shutdown the recording store goes first, then every other store from a copy
	 * of the map, so the removal done by shutdownStore does not disturb the iteration.
	 */
	@Override
	public void shutdown()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.endsWith("", 26 + 122),
				FileChunk.lastIndexOf(63 * 5, ""),
				getContextStr()));

		super.shutdown();

		IDvrStreamStore recordingStore = getRecordingStreamStore();
		if (recordingStore != null)
		{
			shutdownStore(recordingStore);
		}
		
		List<IDvrStreamStore> stores = getStreamStores();
		if (!stores.isEmpty())
		{
			for(IDvrStreamStore stream : stores)
			{
				if (stream != recordingStore)
					shutdownStore(stream);
			}
		}
	}
	
	/**
	 * Repeaters never time out. Otherwise the recorder and the packetizer are removed
	 * once the startup or update timeout has passed.
	 */
	@Override
	protected void checkTimeout(long ms)
	{
		// Repeaters and repeater edges return before any timeout is checked.
		boolean removePack = false;
		if (isRepeater)
			return;
		
		if (isRepeaterEdge)
			return;
		
		synchronized (timeoutLock)
		{
			// Before any update the startup timeout applies, measured from the first check.
			// Example: the first check at 1000 ms stores the start time; a check at 62000 ms gives
			// 61000 > 60000, so the packetizer is removed.
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
				{
					lastStreamStartTime = ms;
				}
				else
				{
					if ((ms - lastStreamStartTime) > streamStartupTimeout)
						removePack = true;
				}
			}
			else
			{
				// After the first update the gap since the last update is checked against
				// streamTimeout, 300000 ms by default.
				if ((ms - lastStreamUpdate) > streamTimeout)
					removePack = true;
			}
		}
		
		// The removal happens outside timeoutLock; both the DVR recorder and the live packetizer
		// registered under this stream name are dropped.
		if (removePack)
		{
			// remove the live stream packetizer
			appInstance.getStreams().removeDvrRecorder(streamName);
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);		
		}
	}

	/**
	 * Order: shut the store down, drop it from the map (clearing the recording or default
	 * reference if it matches), then tell the store listeners.
	 */
	protected void shutdownStore(IDvrStreamStore streamStore)
	{
		streamStore.shutdown();

		removeStreamStore(streamStore);

		// send notification
		notifyDvrStreamStoreDestroy(streamStore);
	}

	/**
	 * Stores the chunks in the recording store and starts a recording if none is running.
	 * Returns -1 while the recording is paused or when no recording could be started.
	 */
	public long storeChunks(int streamId, DvrPacketHolder audioPackets, int videoPackets,
				DvrPacketHolder videoHolders, int dataPackets, DvrPacketHolder dataHolders)
	{
		// Refreshes the activity time before anything else, so even a paused or rejected call
		// counts as activity for checkTimeout.
		touch();
		
		if (isRecordingPaused())
			return -1;
		
		// Recording starts on demand with the first chunks, so the second check catches a start
		// that failed.
		if (!isRecording())
		{
			startRecording();
		}
	
		if (!isRecording())
		{
			return -1;
		}

		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(9 * 9, ""),
					FileChunk.lastIndexOf(114 - 8, ""),
					FileChunk.lastIndexOf(44 + 25, ""),
					getContextStr()));

			return -1;
		}

		// rotate the keys and attach the current encryptions
		nextChunkId++;
		rotateEncryptionKeys(nextChunkId);
		List<IDvrEncryptionInfo> encList = getCurrentEncryptions();
		// Encryptions are attached to the video holders and the audio packets but not to the data
		// holders.
		if (videoHolders != null)
			videoHolders.addEncryptions(encList);
		if (audioPackets != null)
			audioPackets.addEncryptions(encList);

		return streamStore.storeChunks(streamId, audioPackets, videoPackets, videoHolders, dataPackets, dataHolders);
	}


	/**
	 * Stores the metadata packet in the recording store and starts a recording if none is running.
	 * Returns false while the recording is paused, for a null packet or when no recording could be started.
	 */
	public boolean storeOnMetadata(long clock, long timecode, AMFPacket packet)
	{
		// Same on-demand recording start as storeChunks; a null packet is rejected only after the
		// paused check, so a paused recording returns false without a warning.
		touch();

		if (isRecordingPaused())
			return false;

		if (packet == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 104 - 20),
				FileChunk.lastIndexOf(198 / 61, ""),
				Base64.endsWith("", 27 * 33),
				getContextStr()));
	
			return false;
		}
		
		if (!isRecording())
		{
			startRecording();
		}
	
		if (!isRecording())
		{
			return false;
		}

		IDvrStreamStore streamStore = getRecordingStreamStore();
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(640 / 109, ""),
					FileChunk.lastIndexOf(1146 / 245, ""),
					Base64.endsWith("", 63 * 29),
					getContextStr()));
	
			return false;
		}

		return streamStore.storeOnMetadata(clock, timecode, packet);
	}

	//
	// Listeners
	//
	
	//
	// Recording listeners
	//
	
	public void addDvrRecordingListener(IDvrRecordingListener dvrRecordingListener)
	{
		// Registration and removal synchronize on the list itself, the same monitor the copy
		// methods use.
		synchronized(dvrRecordingListeners)
		{
			dvrRecordingListeners.add(dvrRecordingListener);
		}
	}

	public void removeDvrRecordingListener(IDvrRecordingListener dvrRecordingListener)
	{
		synchronized(dvrRecordingListeners)
		{
			dvrRecordingListeners.remove(dvrRecordingListener);
		}
	}
	
	/**
	 * Snapshot under the list's monitor, so callbacks run without the lock and may add or remove
	 * listeners without disturbing the loop.
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
		synchronized (dvrRecordingListeners)
		{
			return new ArrayList<IDvrRecordingListener>(dvrRecordingListeners);
		}
	}
	
	/**
	 * Each recording notification walks a snapshot of the listeners in registration order on the
	 * calling thread; a listener that throws stops the rest.
	 */
	protected void notifyRecordingStarted(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith("", 29 - -35) + streamStore);
		
		ArrayList<IDvrRecordingListener> dvrRecordingListeners = this.copyRecordingListeners();
		for(IDvrRecordingListener dvrRecordingListener : dvrRecordingListeners)
		{
			dvrRecordingListener.recordingStarted(streamStore);
		}
	}

	protected void notifyRecordingPaused(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith("", 63 + 18) + streamStore);
		
		ArrayList<IDvrRecordingListener> dvrRecordingListeners = this.copyRecordingListeners();
		for(IDvrRecordingListener dvrRecordingListener : dvrRecordingListeners)
		{
			dvrRecordingListener.recordingPaused(streamStore);
		}
	}
	
	protected void notifyRecordingResumed(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith("", 25 * 21) + streamStore);
		
		ArrayList<IDvrRecordingListener> dvrRecordingListeners = this.copyRecordingListeners();
		for(IDvrRecordingListener dvrRecordingListener : dvrRecordingListeners)
		{
			dvrRecordingListener.recordingResumed(streamStore);
		}
	}

	protected void notifyRecordingReset(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith("", -45 - 48) + streamStore);
		
		ArrayList<IDvrRecordingListener> dvrRecordingListeners = this.copyRecordingListeners();
		for(IDvrRecordingListener dvrRecordingListener : dvrRecordingListeners)
		{
			dvrRecordingListener.recordingReset(streamStore);
		}
	}

	
	protected void notifyRecordingStopped(IDvrStreamStore streamStore)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.lastIndexOf(41 * 15, "") + streamStore);
		
		ArrayList<IDvrRecordingListener> dvrRecordingListeners = this.copyRecordingListeners();
		for(IDvrRecordingListener dvrRecordingListener : dvrRecordingListeners)
		{
			dvrRecordingListener.recordingStopped(streamStore);
		}
	}

	/**
	 * Passes the store, both deltas and the time map unchanged to each recording listener.
	 */
	public void notifyTimeReset(IDvrStreamStore storestore, long timecodeDelta, long timestampDelta, TimeMapRecord timemap)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.lastIndexOf(39 * 7, ""),
				storestore, timestampDelta, timecodeDelta, timemap));
		
		ArrayList<IDvrRecordingListener> dvrRecordingListeners = this.copyRecordingListeners();
		for(IDvrRecordingListener dvrRecordingListener : dvrRecordingListeners)
		{
			dvrRecordingListener.timeReset(storestore, timecodeDelta, timestampDelta, timemap);
		}
	}

	//
	// Store listeners
	//
	
	public void addDvrStoreListener(IDvrStoreListener dvrStoreListener)
	{
		synchronized(dvrStoreListeners)
		{
			dvrStoreListeners.add(dvrStoreListener);
		}
	}

	public void removeDvrStoreListener(IDvrStoreListener dvrStoreListener)
	{
		synchronized(dvrStoreListeners)
		{
			dvrStoreListeners.remove(dvrStoreListener);
		}
	}

	/**
	 * Store notifications walk a snapshot from copyStoreListeners in registration order on the
	 * calling thread.
	 */
	public void notifyDvrStreamStoreCreate(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith("", 202 / 41) + streamStore);

		ArrayList<IDvrStoreListener> dvrStoreListeners = this.copyStoreListeners();
		for(IDvrStoreListener dvrStoreListener : dvrStoreListeners)
		{
			dvrStoreListener.dvrStreamStoreCreate(streamStore);
		}
	}
	
	public void notifyDvrStreamStoreInit(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.lastIndexOf(1 - -53, "") + streamStore);

		ArrayList<IDvrStoreListener> dvrStoreListeners = this.copyStoreListeners();
		for(IDvrStoreListener dvrStoreListener : dvrStoreListeners)
		{
			dvrStoreListener.dvrStreamStoreInit(streamStore);
		}
	}
	
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith("", 57 * 25) + streamStore);

		ArrayList<IDvrStoreListener> dvrStoreListeners = this.copyStoreListeners();
		for(IDvrStoreListener dvrStoreListener : dvrStoreListeners)
		{
			dvrStoreListener.dvrStreamStoreDestroy(streamStore);
		}
	}

	/**
	 * Unlike the other store notifications, this one also hands the manager itself to each
	 * listener.
	 */
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore streamStore)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.lastIndexOf(-28 - -3, "")
				+ streamStore);
		
		ArrayList<IDvrStoreListener> dvrStoreListeners = this.copyStoreListeners();
		for(IDvrStoreListener dvrStoreListener : dvrStoreListeners)
		{
			dvrStoreListener.dvrStreamStorageLoaded(this, streamStore);
		}
	}

	/**
	 * Called with the store, the file system used for the deletion and whether it succeeded.
	 */
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem fileSystem, boolean wasDeleted)
	{
		if (debugStoreNotifications)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith("", 740 / 170)
					 + wasDeleted + FileChunk.lastIndexOf(51 * 9, "")
				+ streamStore + FileChunk.lastIndexOf(100 + 41, "") + fileSystem);
		
		ArrayList<IDvrStoreListener> dvrStoreListeners = this.copyStoreListeners();
		for(IDvrStoreListener dvrStoreListener : dvrStoreListeners)
		{
			dvrStoreListener.dvrStreamStorageDeleted(streamStore, fileSystem, wasDeleted);
		}
	}
	
	/**
	 * Same snapshot pattern as copyRecordingListeners, over the store listener list.
	 */
	private final ArrayList<IDvrStoreListener> copyStoreListeners()
	{
		synchronized (dvrStoreListeners)
		{
			return new ArrayList<IDvrStoreListener>(dvrStoreListeners);
		}
	}
	
	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}

	/**
	 * Never below 3 after initProperties has run.
	 */
	public int getMinimumAvailableChunks()
	{
		return dvrMinimumAvailableChunks;
	}

	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public String getDvrStorageDir()
	{
		return dvrStorageDirectory;
	}
	
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}
	
	public String getChunkReaderClass()
	{
		return chunkReaderClass;
	}

	public String getChunkWriterClass()
	{
		return chunkWriterClass;
	}

	public String getDvrFileSystemClass()
	{
		return dvrFileSystemClass;
	}

	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}
	
	/**
	 * Only logs; starting the stream is left to the base class through startStream.
	 */
	@Override
	public void internalStartStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.lastIndexOf(987 / 159, ""),
				FileChunk.lastIndexOf(398 / 123, ""),
				getContextStr(), stream.getName()));
	}

	/**
	 * Packets are not handled here.
	 * @param stream
	 * @param packet
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
	}
	
	/**
	 * Packets are not stored here; the call only records activity through touch, which keeps
	 * checkTimeout from removing the packetizer.
	 */
	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch();
	}

	/**
	 * Sequence of the newest holder in the log, or -1 while it is empty.
	 */
	@Override
	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1;
		synchronized(lock)
		{
			int lastIndex = repeaterHolders.size();
			if( lastIndex > 0)
			{
				DvrRepeaterHolder repeaterHolder = repeaterHolders.get(lastIndex - 1);
				lastSequence = repeaterHolder.getSequence();
			}
		}
		return lastSequence;
	}

	/**
	 * Records a state change from a repeater source: a repeater store takes the live flag from the
	 * state, and a holder carrying the state is appended to the log even when no store matches the
	 * name.
	 */
	public void stateChange(String storeName, DvrStreamStoreState storeState)
	{
		touch();
		// A null state or a null name returns before the sequence is incremented, so nothing is
		// appended.
		if (storeState == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(35 * 27, ""),
				Base64.endsWith("", 59 * 35),
				getContextStr()
				));
			
			return;
		}
		if (storeName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.lastIndexOf(1321 / 200, ""),
				Base64.endsWith("", 47 * 13),
				getContextStr(),
				storeName
				));
			
			return;
		}

		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore( storeName );
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(8 + 113, ""),
					Base64.endsWith("", 33 * 7),
						getContextStr(),
						storeName
					));
			}
			else if (streamStore != null)
			{
				if (storeState != null)
				{
					if (streamStore instanceof DvrRepeaterStreamStore)
					{
						((DvrRepeaterStreamStore) streamStore).setIsLive(storeState.isLive());
					}
				}
			}
	
			// Increment then append, both under lock, which keeps the log's sequences consecutive.
			repeaterSequence++;
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder( DvrRepeaterHolder.REPEATER_STATE_INFO, repeaterSequence, storeName, storeState);
			repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Starts or restarts a repeated store: a missing store is created with record permission equal
	 * to isRecorder and play permission on, and becomes the default streaming store if none is
	 * set; an existing store is reset. Either way an initial-manifest holder is appended to the
	 * log.
	 */
	public void initialManifest(String storeName, IDvrManifest manifest)
	{

		if (debugMethods)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.lastIndexOf(21 - 48, ""),
				FileChunk.lastIndexOf(-56 - -44, ""),
				getContextStr(),
				isRepeater
				));
		}
		touch();
		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore( storeName );
			if (streamStore == null)
			{
				streamStore = createStreamStore( storeName );
				streamStore.setCanRecord( isRecorder );
				streamStore.setCanPlay( true );
				
				if (this.getDefaultStreamingStore() == null)
					this.setDefaultStreamingStore(streamStore);
			}
			else
			{
				streamStore.reset();
			}

			repeaterSequence++;
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder( DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST, repeaterSequence, storeName, manifest);
			repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Adds the repeater holders needed to rebuild the manifest of the default streaming store.
	 * @param repeaterHolders
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterHolders)
	{
		// The holders go into the caller's list, not this manager's log, and the sequence counter
		// is not advanced; with no default streaming store only a warning is logged.
		IDvrStreamStore streamStore = getDefaultStreamingStore();
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(55 * 11, ""),
					Base64.endsWith("", 724 / 196),
					getContextStr(),
					streamStore
				));
			
			return;
		}
		
		IDvrManifest manifest = streamStore.getManifest();
		// Every snapshot holder carries the current last sequence, -1 when the log is empty.
		long sequence = getRepeaterLastSeqence();
		String streamName = streamStore.getStreamName();
		DvrRepeaterHolder repeaterHolder;

		// Manifest
		repeaterHolder = new DvrRepeaterHolder( DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST, sequence, streamName, manifest);
		repeaterHolders.add(repeaterHolder);

		// Recorded entries
		List<DvrManifestEntry> entries;
		
		// Recorded entries are requested with six fixed arguments in this order and appended after
		// the manifest holder.
		entries = manifest.getRecordedEntries(999);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, sequence, repeaterHolders, entries);
		
		entries = manifest.getRecordedEntries(0);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, sequence, repeaterHolders, entries);

		entries = manifest.getRecordedEntries(998);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, sequence, repeaterHolders, entries);
		
		entries = manifest.getRecordedEntries(8);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, sequence, repeaterHolders, entries);

		entries = manifest.getRecordedEntries(9);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, sequence, repeaterHolders, entries);

		entries = manifest.getRecordedEntries(18);
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, sequence, repeaterHolders, entries);
		
		// State
		DvrStreamStoreState state = new DvrStreamStoreState(streamStore.isRecording(), streamStore.isRecordingPaused(),streamStore.isLive(), streamStore.canRecord(),streamStore.canPlay());
		repeaterHolder = new DvrRepeaterHolder( DvrRepeaterHolder.REPEATER_STATE_INFO, sequence, streamName, state);
		repeaterHolders.add(repeaterHolder);
	}

	/**
	 * Purges the given entry ranges from the named store; an unknown name still appends a removal
	 * holder, so repeaters receive the purge anyway.
	 */
	public void purgeManifestEntries(String storeName, DvrManifestEntryRangeGroup rangeGroup)	
	{
		touch();

		// A null or empty range group and a null name return before the sequence is incremented.
		if (rangeGroup == null || rangeGroup.isEmpty())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(37 * 23, ""),
				Base64.endsWith("", 52 - 25),
				getContextStr()
				));
			
			return;
		}

		if (storeName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.lastIndexOf(208 / 56, ""),
				Base64.endsWith("", 43 * 7),
				getContextStr(),
				storeName
				));
			
			return;
		}

		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore( storeName );
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(35 * 25, ""),
					FileChunk.lastIndexOf(40 - -30, ""),
						getContextStr(),
						storeName
					));
			}
			else
			{
				streamStore.purgeEntries(rangeGroup);
			}
			
			repeaterSequence++;
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder( DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES, repeaterSequence, storeName, rangeGroup);
			repeaterHolders.add(repeaterHolder);
		}
	}

	/**
	 * Adds entries to the named store and always appends a matching holder; an unknown store only
	 * logs a warning, and a null or empty list or a null name appends nothing.
	 */
	public void addManifestEntries(String storeName, List<DvrManifestEntry> manifestEntries)
	{
		touch();

		if (manifestEntries == null || manifestEntries.isEmpty())
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 27 - -42),
				FileChunk.lastIndexOf(97 + 87, ""),
				getContextStr()
				));
			
			return;
		}

		if (storeName == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.lastIndexOf(594 / 173, ""),
				Base64.endsWith("", 166 / 46),
				getContextStr(),
				storeName
				));
			
			return;
		}

		synchronized(lock)
		{
			IDvrStreamStore streamStore = getStreamStore( storeName );
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 96 + 109),
					FileChunk.lastIndexOf(821 / 152, ""),
						getContextStr(),
						storeName
					));
			}
			else
			{
				streamStore.addManifestEntries(manifestEntries);
			}
			
			repeaterSequence++;
			DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder( DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, repeaterSequence, storeName, manifestEntries);
			repeaterHolders.add(repeaterHolder);
			
		}
	}

	/**
	 * Copies holders from the log into the caller's list; a negative sequence copies all of them.
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> repeaterHolders, long sequence)
	{
		synchronized (lock)
		{
			if (sequence < 0)		// a negative sequence returns all items
			{
				repeaterHolders.addAll(this.repeaterHolders);
			}
			else
			{
				// make sure it is bounded properly within the list of repeaters
				int currSize = this.repeaterHolders.size();
				if (currSize > 0)
				{
					DvrRepeaterHolder firstRepeater = this.repeaterHolders.get(0);
					long firstSequence = firstRepeater.getSequence();
					// Example: with the first holder at sequence 1 and sequence 4 requested, index
					// is 3, so holders from sequence 4 onward are returned, the requested one
					// included.
					int index = (int) (sequence - firstSequence);
					
					// A sequence older than the first holder gives a negative index and adds
					// nothing; one beyond the newest makes the loop run zero times.
					if (index >= 0)
					{
						for(int x = index; x < currSize; x++)
						{
							DvrRepeaterHolder repeater = this.repeaterHolders.get(x);
							repeaterHolders.add(repeater);
						}
					}
				}
			}
		}
	}

	
	/**
	 * Uses the wall clock, passed to touch(long).
	 */
	protected void touch()
	{
		long currentTimeMillis = System.currentTimeMillis();
		this.touch(currentTimeMillis);
	}

	//
	// Encryption
	//
	protected LiveStreamPacketizerItem packItem;
	/**
	 * Store definition name from the application context; used for the lookup in init and in the
	 * storage log line.
	 */
	protected String storeItemName;
	protected DvrStoreItem dvrStoreItem;
	/**
	 * True when the application lists recorders; set once in init.
	 */
	protected boolean isRecorder;
	/**
	 * Result of initStorage; loadArchivedStore refuses to work without it.
	 */
	protected boolean hasStorage;
	protected Object encLock = new Object();	// Sync object for the encryption info
	protected int nextChunkId = 0;				// chunk counter passed to the key rotation
	
	/**
	 * Set from a property in initProperties; it is null when that property is absent.
	 */
	protected String dvrEncryptionRepeaterSharedSecret = null;
	/**
	 * Written under encLock by the init and rotation methods; getCurrentEncryptions reads it per
	 * chunk.
	 */
	protected CupertinoEncInfo cupertinoEncInfo = null;
	protected String cupertinoEncryptionBaseURL = null;
	protected boolean cupertinoEncryptionAPIBased = false;
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	
	// encryption info delegate, can be replaced through a delegate factory property
	private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();
		
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
	{
		return encryptionDelegate;
	}
	
	public String getEncryptionRepeaterSharedSecret()
	{
		return dvrEncryptionRepeaterSharedSecret;
	}
	
	/**
	 * Builds a new list on each call holding whichever of the Cupertino and PlayReady infos are
	 * set; it is empty when neither is.
	 */
	protected List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> list = new ArrayList<IDvrEncryptionInfo>();
		if (this.cupertinoEncInfo != null)
			list.add(this.cupertinoEncInfo);
		if (this.playReadyKeyInfo != null)
			list.add(this.playReadyKeyInfo);
		return list;
	}
	
	/**
	 * Cupertino is set up before PlayReady; both run from init after initProperties has read the
	 * Cupertino settings.
	 */
	protected void initEncryption()
	{
		initCupertinoEncryption();
		initPlayReadyEncryption();
	}
	
	/**
	 * Only Cupertino keys rotate per chunk; the PlayReady info stays as set in
	 * initPlayReadyEncryption.
	 */
	protected void rotateEncryptionKeys(long chunkId)
	{
		rotateCupertinoEncryptionKey(chunkId); 
	}
	
	protected boolean hasEncryption()
	{
		return hasCupertinoEncryption() || hasPlayReadyEncryption();
	}
	
	/**
	 * True when API-based mode is on or a base URL is configured, even if no valid key info was
	 * produced, or when an info is already present.
	 */
	protected boolean hasCupertinoEncryption()
	{
		if (cupertinoEncryptionAPIBased || cupertinoEncryptionBaseURL != null || cupertinoEncInfo != null)
			return true;
		
		return false;
	}

	/**
	 * Picks one mode, first match wins: API-based asks the mod functions to fill a fresh info, a
	 * base URL builds a fixed key and key URL, otherwise the packetizer's encryption settings are
	 * used. An info is stored under encLock only when one was produced and, in API mode, only when
	 * it is valid.
	 */
	private final void initCupertinoEncryption()
	{
		// check for per chunk api based enc
		if (cupertinoEncryptionAPIBased)
		{
			// use API 

			CupertinoEncInfo encInfo = new CupertinoEncInfo();
			// Called with chunk id -1 at init; the per-chunk rotation later calls the same hook
			// with real chunk ids.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, encInfo, -1, 1);
			if (encInfo.isValid())
			{
				synchronized(encLock)
				{
					this.cupertinoEncInfo = encInfo;
				}
			}
		}
		else if (cupertinoEncryptionBaseURL != null)
		{
			// generate a fixed key 
			byte[] key = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			// Without a key from the HTTP streamer context no info is set in this mode.
			if (key != null)
			{
				// trigger mod function
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, key);
	
				String keyHex = BufferUtils.encodeHexString(key);
				
				String keyURL = cupertinoEncryptionBaseURL;
				
				if (!keyURL.endsWith(""))
					keyURL = keyURL + "";
				
				// The key URL is the base URL followed by the application name, instance name and
				// URL-encoded stream name.
				keyURL += appInstance.getApplication().getName() + ""
					+ appInstance.getName() + ""
					+ HTTPStreamerUtils.urlEncode(streamName) + Base64.endsWith("", 458 / 68);
				
				synchronized(encLock)
				{
					this.cupertinoEncInfo = new CupertinoEncInfo(keyHex, key, keyURL);
					this.cupertinoEncInfo.setInternal(true);
				}
			}
		}
		else
		{
			// use enc keys from the packetizer settings
			CupertinoEncInfo encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (encInfo != null)
			{
				synchronized(encLock)
				{
					this.cupertinoEncInfo = encInfo;
				}
			}
			
		}

		// Read back under encLock so the logging below sees a consistent reference.
		CupertinoEncInfo encInfo = null;
		synchronized(encLock)
		{
			encInfo = this.cupertinoEncInfo;
		}
		
		if (encInfo != null)
		{
			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith("", 57 - 33)
						+ getContextStr() + Base64.endsWith("", -59 - -22)
						+ encInfo.getEncKey().substring(28));

			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.endsWith("", 30 + 42)
						+ getContextStr() + Base64.endsWith("", 17 * 39)
						+ encInfo.getEncUrl());
			
		}
	}

	/**
	 * this will check the cupertinoEncryption and update the encryption
	 * @param chunkId
	 */
	private final void rotateCupertinoEncryptionKey(long chunkId)
	{
		// is this API based encryption ?
		if (cupertinoEncryptionAPIBased)
		{
			// use API 
			CupertinoEncInfo newEncInfo = null;

			// Works on a clone of the current info, or on a new one, so the live info stays
			// unchanged when the hook returns something invalid or equal.
			synchronized(encLock)
			{
				if (cupertinoEncInfo == null)
					newEncInfo = new CupertinoEncInfo();
				else
					newEncInfo = cupertinoEncInfo.clone();
			}

			// The mod function fills or updates the copy for this chunk id.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, newEncInfo, chunkId, 3);

			if (newEncInfo.isValid())
			{
				synchronized(encLock)
				{
					// The info is swapped only when the result differs, so unchanged keys keep the
					// same object.
					if (!newEncInfo.equals(this.cupertinoEncInfo))
					{
						// they are different so switch to the new one
						this.cupertinoEncInfo = newEncInfo;
					}
				}
			}
		}
	}
	
	/**
	 * Starts from the smooth streaming settings or an empty key info, lets the mod function fill
	 * it in and keeps it only when it is complete; otherwise playReadyKeyInfo stays null and
	 * hasPlayReadyEncryption returns false.
	 */
	private final void initPlayReadyEncryption()
	{
		PlayReadyKeyInfo encInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);

		if (encInfo == null)
		{
			encInfo = new PlayReadyKeyInfo();
		}

		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, encInfo);

		if (!encInfo.isComplete())
			encInfo = null;

		if (encInfo != null)
		{
			playReadyKeyInfo = encInfo;

			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.lastIndexOf(3 * 51, "")
					+ getContextStr() + FileChunk.lastIndexOf(22 + 86, "")
					+ PlayReadyUtils.algorithmIdToString(encInfo.getAlgorithmId()) + Base64.endsWith("", 5 - 54)
					+ encInfo.getKeyIdAsString());
			
		}
	}
	
	protected boolean hasPlayReadyEncryption()
	{
		return this.playReadyKeyInfo!=null;
	}
	
	
	/**
	 * Includes the stream name, both current stores and the version map.
	 */
	@Override
	public String toString()
	{
		return String.format(FileChunk.lastIndexOf(123 + 17, ""),
			Base64.endsWith("", 49 * 7),
			streamName, streamingStore, recordingStore, streams, nextVersion);
	}

	
}

/*
 * Turns a live media stream into numbered chunks and keeps a sliding window of them, along with
 * the playlist text and bootstrap boxes that clients read. Packets go to a SanJosePacketHandler
 * that init configures from properties, and the handler calls back through the ISanJoseChunkWriter
 * methods. startChunk opens a chunk, addToChunk converts packets into holders, sortTS interleaves
 * audio and video by timecode, and encryptTS holds one holder back so the last one can be flagged.
 * endChunk closes the chunk, stores it and rebuilds the outputs. Each state change also appends a
 * SanJoseRepeaterHolder with a rising sequence number to a list that readers poll; the chunk map,
 * that list, the playlists and the boxes are shared under one lock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Acts both as a packetizer driven by the server's stream events and as the chunk writer that its
 * own packet handler calls back into.
 */
public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	// streaming mode for chunk data
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;

	private String streamName = null;

	/**
	 * Upper bound on chunks kept in chunkMap; trimChunks removes the lowest indexes above it.
	 */
	private int maxChunkCount = 10;
	/**
	 * isPlaylistReady reports ready only once chunkMap holds at least this many chunks.
	 */
	private int minPlaylistChunks = 1;
	/**
	 * Chunk-end info lines are logged only for chunk indexes up to this value; 0 logs every chunk.
	 */
	private int logChunkIndexLimit = 10;
	/**
	 * Number of newest chunks listed in the start bootstrap box; the extended box lists one more.
	 */
	private int abstWindowSize = 4;
	/**
	 * Repeater items whose chunk id is more than this many below the newest stored chunk index are
	 * dropped by trimChunks.
	 */
	private int repeaterRetainChunks = 4;
	/**
	 * This value and the settings down to packetSortTime are only copied into the packet handler
	 * by configurePacketHandler.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8000;
	private boolean debugLogEnabled = false;
	private boolean debugAACTimecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	
	/**
	 * When set, init builds the encryption info from the key that the HTTP streamer context
	 * returns; when null, init takes whatever LiveStreamPacketizerSanJoseUtils.getEncInfo gives.
	 */
	private String encKeyPrefix = null;
	/**
	 * Used in init to derive the repeater key from the encryption key, and in startChunkTS to
	 * recover the encryption key from a repeater key.
	 */
	private String repeaterKeyString = null;
	private boolean encryptionEnabled = true;
	
	private boolean logDataOverhead = false;
	
	private String titleStr = null;
	
	/**
	 * Copied onto each new chunk in startChunkTS.
	 */
	private boolean cacheableChunks = false;


	/**
	 * Guards chunkMap, repeaterList, the playlist strings and the bootstrap data; getLock exposes
	 * it so callers can hold it across several reads.
	 */
	private Object lock = new Object();
	/**
	 * Ordered by chunk index, so firstKey is the oldest kept chunk and lastKey the newest.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Raised once per startChunk and used as the new chunk's index, so indexes start at 1 and rise
	 * by one; resetStream does not clear it, so indexes keep rising across resets.
	 */
	private int chunkCounter = 0;

	/**
	 * Both strings are replaced by buildPlaylistStrings and stay empty until the first chunk is
	 * stored.
	 */
	private String playlistStr = "";
	private String playlistFragmentStr = "";

	/**
	 * Both boxes are rebuilt after every stored chunk; the full box lists one more chunk than the
	 * start box.
	 */
	private ABSTData abstFullData = new ABSTData();
	private ABSTData abstStartData = new ABSTData();
	/**
	 * When true, getABSTStartData returns the full box instead of the start box.
	 */
	private boolean useFullAbst = true;
	/**
	 * -1 until the first build, then equal to abstCounter, the version written into both boxes.
	 */
	private int abstBootstrapVersion = -1;

	/**
	 * Null when no key is available; startChunk then gives each chunk an empty URL and no repeater
	 * key.
	 */
	private SanJoseEncInfo encInfo = null;
	/**
	 * Set by the first startChunkTS call that asks for encryption, so recovery from the repeater
	 * key is tried only once.
	 */
	private boolean encKeyRecovered = false;

	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();
	/**
	 * Each repeater item takes the current value and the counter is then raised, so the sequences
	 * in repeaterList rise by one with no gaps; getRepeaterItemsSanJose depends on this.
	 */
	private long repeaterSequence = 0;
	private List<SanJoseRepeaterHolder> repeaterList = new ArrayList<SanJoseRepeaterHolder>();

	/**
	 * Ids of the chunk being written; while the audio or the video id is -1, sortTS passes holders
	 * through without reordering.
	 */
	private int chunkId = -1;
	private int chunkAudioId = -1;
	private int chunkVideoId = -1;
	/**
	 * Null between endChunkTS and the next startChunkTS, and after resetStream.
	 */
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	/**
	 * The one holder that encryptTS holds back; it is encrypted and added only when the next
	 * holder or a flush arrives, so the encryptor can tell which piece is last.
	 */
	private SanJoseTSHolder pendingTSHolder = null;
	/**
	 * Closed and cleared at the end of each chunk and on reset.
	 */
	private SanJoseEncryptor encryptor = null;
	
	/**
	 * Holders of type 8 and 9 wait here while both chunk ids are set, until sortTS can release
	 * them in timecode order.
	 */
	private List<SanJoseTSHolder> audioQueue = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoQueue = new ArrayList<SanJoseTSHolder>();

	/**
	 * Raised on each playlist refresh and used as the bootstrap version, so clients see a higher
	 * version after every stored chunk.
	 */
	private int abstCounter = 0;
	private int repeaterPeak = 0;											// largest repeater list size seen after trimming
	/**
	 * Bits per second, computed once from the oldest chunk in refreshPlaylists; stays 0 until a
	 * chunk with positive size and duration is seen.
	 */
	private int estimatedBitrate = 0;

	/**
	 * Built bootstrap bytes together with the first and last fragment index they list; both
	 * indexes are -1 when no entry was written.
	 */
	class ABSTData
	{
		byte bytes[] = null;
		long firstChunk = -1;
		long lastChunk = -1;
	}

	class FlushResults
	{
	}

	/**
	 * Reads each setting under two property keys in turn, passing the current value as the
	 * default, so the second key wins when both are set and the field default stays when neither
	 * is. Some keys are read from the application properties after the packetizer properties, so
	 * the application values override.
	 */
	@Override
    public void init(String name, String title, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerThread)
    {
        super.init(name, title, appInstance, packetizerThread);        
        
        WMSProperties props = getProperties();
        WMSProperties appProps = appInstance.getProperties();
        
        this.streamName = name;
        
        titleStr = props.getPropertyStr(Base64.endsWith("", 83 + 68), titleStr);
        if (titleStr == null)
        	titleStr = name;
         
        encryptionEnabled = props.getPropertyBoolean(Base64.endsWith("", 43 * 61), encryptionEnabled);
        encryptionEnabled = props.getPropertyBoolean(FileChunk.lastIndexOf(36 - 26, ""), encryptionEnabled);
        // These application-level reads come last and so override the packetizer-level encryption
        // setting.
        encryptionEnabled = appProps.getPropertyBoolean(Base64.endsWith("", 52 - -60), encryptionEnabled);
        encryptionEnabled = appProps.getPropertyBoolean(Base64.endsWith("", 722 / 128), encryptionEnabled);
        useFullAbst = appProps.getPropertyBoolean(FileChunk.lastIndexOf(3 * 33, ""), useFullAbst);
        
        maxChunkCount = props.getPropertyInt(Base64.endsWith("", -57 - -41), maxChunkCount);
        maxChunkCount = props.getPropertyInt(Base64.endsWith("", 23 - -43), maxChunkCount);
        minPlaylistChunks = props.getPropertyInt(FileChunk.lastIndexOf(23 - 40, ""), minPlaylistChunks);
        minPlaylistChunks = props.getPropertyInt(FileChunk.lastIndexOf(232 / 39, ""), minPlaylistChunks);
        logChunkIndexLimit = props.getPropertyInt(Base64.endsWith("", 44 - 22), logChunkIndexLimit);       
        logChunkIndexLimit = props.getPropertyInt(FileChunk.lastIndexOf(698 / 173, ""), logChunkIndexLimit);       
        abstWindowSize = props.getPropertyInt(Base64.endsWith("", -36 - -2), abstWindowSize);       
        abstWindowSize = props.getPropertyInt(Base64.endsWith("", 13 * 29), abstWindowSize);       
        repeaterRetainChunks = props.getPropertyInt(FileChunk.lastIndexOf(27 * 37, ""), repeaterRetainChunks);       
        repeaterRetainChunks = props.getPropertyInt(FileChunk.lastIndexOf(102 + 4, ""), repeaterRetainChunks);       
        chunkDurationTarget = props.getPropertyInt(FileChunk.lastIndexOf(81 - 21, ""), chunkDurationTarget);       
        chunkDurationTarget = props.getPropertyInt(FileChunk.lastIndexOf(-12 - -16, ""), chunkDurationTarget);       
        chunkDurationTolerance = props.getPropertyInt(Base64.endsWith("", 23 + 101), chunkDurationTolerance);       
        chunkDurationTolerance = props.getPropertyInt(FileChunk.lastIndexOf(-49 - -64, ""), chunkDurationTolerance);
        waitForCodecTime = props.getPropertyInt(FileChunk.lastIndexOf(76 + 21, ""), waitForCodecTime);       
        waitForCodecTime = props.getPropertyInt(Base64.endsWith("", 3 * 35), waitForCodecTime);       
        maxSaveHolderSize = props.getPropertyInt(Base64.endsWith("", 45 - -5), maxSaveHolderSize);       
        maxSaveHolderSize = props.getPropertyInt(FileChunk.lastIndexOf(51 + 98, ""), maxSaveHolderSize);       
        maxChunkKeyCount = props.getPropertyInt(FileChunk.lastIndexOf(57 + 120, ""), maxChunkKeyCount);       
        maxChunkKeyCount = props.getPropertyInt(FileChunk.lastIndexOf(-2 - 24, ""), maxChunkKeyCount);       
        chunkBreakOnPTS = props.getPropertyBoolean(FileChunk.lastIndexOf(55 * 43, ""), chunkBreakOnPTS);       
        chunkBreakOnPTS = props.getPropertyBoolean(Base64.endsWith("", 60 + 55), chunkBreakOnPTS);       
        packetSortTime = props.getPropertyInt(Base64.endsWith("", 5 * 9), packetSortTime);
        packetSortTime = props.getPropertyInt(FileChunk.lastIndexOf(63 * 59, ""), packetSortTime);

        debugLogEnabled = props.getPropertyBoolean(Base64.endsWith("", 34 + 3), debugLogEnabled);
        debugLogEnabled = props.getPropertyBoolean(FileChunk.lastIndexOf(11 + 85, ""), debugLogEnabled);
        debugAACTimecodes = props.getPropertyBoolean(Base64.endsWith("", 45 * 15), debugAACTimecodes);
        debugAACTimecodes = props.getPropertyBoolean(Base64.endsWith("", -28 - -12), debugAACTimecodes);
        
        logDataOverhead = props.getPropertyBoolean(Base64.endsWith("", 35 * 7), logDataOverhead);

        cacheableChunks = props.getPropertyBoolean(FileChunk.lastIndexOf(17 * 47, ""), cacheableChunks);
        cacheableChunks = props.getPropertyBoolean(Base64.endsWith("", 383 / 63), cacheableChunks);

        encKeyPrefix = props.getPropertyStr(FileChunk.lastIndexOf(180 / 50, ""), encKeyPrefix);
        // Read after the packetizer property, so the application value wins when both are set.
        encKeyPrefix = appProps.getPropertyStr(FileChunk.lastIndexOf(58 + 30, ""), encKeyPrefix);

        repeaterKeyString = props.getPropertyStr(FileChunk.lastIndexOf(775 / 249, ""), repeaterKeyString);
        repeaterKeyString = appProps.getPropertyStr(Base64.endsWith("", 13 * 61), repeaterKeyString);

        // configure the packet handler
        configurePacketHandler();
        
        // show configuration for this instance of LSP
        String contextStr = getContextStr();
        WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.endsWith("", 396 / 58) + contextStr + Base64.endsWith("", 126 - 118) + chunkDurationTarget);
        WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.lastIndexOf(64 + 27, "") + contextStr + Base64.endsWith("", 28 - -48) + chunkDurationTolerance);
        WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.lastIndexOf(1283 / 218, "") + contextStr + Base64.endsWith("", -30 - -10) + abstWindowSize);
        if (debugLogEnabled)
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.endsWith("", 78 + 112) + contextStr + FileChunk.lastIndexOf(57 * 17, ""));
        
        // init encryption key and url
        if (encKeyPrefix != null)
        {
    		// The key bytes come from the virtual host's HTTP streamer context; a null result
    		// leaves encInfo null and the chunks unencrypted.
    		byte[] encInfoBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, name);
    		if (encInfoBytes != null)
    		{
    			// send encryption key creation source event
    			appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, name, encInfoBytes);
     
    			String encIdPath = encKeyPrefix;
    			if (!encIdPath.endsWith(""))
    				encIdPath += "";
    			
    			// The key id is the prefix followed by the application name, the instance name and
    			// the stream name with fixed separators; the hex form of the key bytes becomes the
    			// key string.
    			String encId = encIdPath + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + name + Base64.endsWith("", 21 * 17);
    			encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encInfoBytes), encInfoBytes, encId);
    			encInfo.setInternal(true);
    		}
        }
        else
        {
        	// Without a prefix, the helper decides the encryption info, and it may return null.
        	encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, name);
        }
		        
        // setup repeater enc key
		if (encInfo != null)
		{
			// A repeater key is derived only when a repeater key string is configured; a null
			// result leaves the info without one.
			byte[] repeaterEncKey = null;
			if (repeaterKeyString != null)
				repeaterEncKey = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeyString);
			if (repeaterEncKey != null)
				encInfo.setEncRepeaterBytes(repeaterEncKey);
			
			// Only the key string from character 28 onward is written to the log.
			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.lastIndexOf(-15 - -41, "") + contextStr + Base64.endsWith("", 495 / 152) + encInfo.getEncKey().substring(28));
			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.lastIndexOf(43 * 23, "") + contextStr + FileChunk.lastIndexOf(21 * 13, "") + encInfo.getEncUrl());
		}
    }
    
    /**
     * Called from init and again after internalResetStream replaces the handler, so a new handler
     * gets the same settings and reports back to this object.
     */
    private final void configurePacketHandler()
    {
    	packetHandler.setWaitForCodecTime(waitForCodecTime);
    	packetHandler.setChunkDurationTarget(chunkDurationTarget);
    	packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
    	packetHandler.setChunkWriter(this);
    	packetHandler.setDebugAACTimecodes(debugAACTimecodes);
    	packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
    	packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
    	packetHandler.setPacketSortTime(packetSortTime);
    	packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
    }
    
    public byte[] getEncryptionKeyBytes()
    {
    	return encInfo == null ? null : encInfo.getEncKeyBytes();
    }
    
    public String getEncryptionURL()
    {
    	return encInfo == null ? null : encInfo.getEncUrl();
    }
    
    public SanJoseEncInfo getEncryptionInfo()
    {
    	return encInfo;
    }

	/**
	 * Only hands the start to the packet handler; chunks are made through the handler's calls into
	 * this object.
	 */
	public void internalStartStream(IMediaStream stream)
	{
    	packetHandler.startStream(stream);
	}

	/**
	 * Builds a new handler so that no packet or timing state carries over, then clears this
	 * object's chunk state through resetStream.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.lastIndexOf(29 - -13, "") + stream.getContextStr() + "");
		
		// reset the packet handler and the configuration
		packetHandler = new SanJosePacketHandler();
		configurePacketHandler();
		
		resetStream();
	}
	
	/**
	 * Drops the open chunk, the queued and pending holders and every stored chunk.
	 * refreshPlaylists does nothing on an empty map, so the previous playlist strings and boxes
	 * stay readable. It then marks a new repeater series, but only if the last item is not already
	 * of that type, so back-to-back resets add a single marker.
	 */
	public void resetStream()
	{
		currentChunk = null;
		pendingTSHolder = null;

		audioQueue.clear();
		videoQueue.clear();
		
		if (encryptor != null)
			encryptor.close();
		encryptor = null;
		
		synchronized (lock)
    	{
			chunkMap.clear();
			refreshPlaylists();
    	}
		
		// start the next repeater series
    	SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
    	synchronized (lock)
        {
    		boolean addRepeater = true;
    		int repeaterSize = repeaterList.size();
    		
    		// see if we should append
    		if (repeaterSize > 0)
    		{
    			SanJoseRepeaterHolder prevRepeaterHolder = repeaterList.get(repeaterSize - 1);
    			if (prevRepeaterHolder.getRepeaterType() == repeaterHolder.getRepeaterType())
    				addRepeater = false;
    		}
    		
    		if (addRepeater)
    		{
		    	repeaterSequence++;
		    	repeaterList.add(repeaterHolder);
    		}
        }
	}
	
	/**
	 * touch records the current time as the last activity before the packet goes to the handler.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		long currentMS = System.currentTimeMillis();
		touch(currentMS);

		packetHandler.handlePacket(stream, packet);
	}
	
	/**
	 * Converts the packet into a block; if the conversion returns null, the metadata is dropped.
	 */
	public void setMetaData(SanJosePacketHolder packetHolder)
	{
		byte[] data = SanJoseUtilities.holderToRTMPBlock(packetHolder);
		if (data != null)
			setMetaData(new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), data, 0, data.length, packetHolder.getTimecode()));
	}
	
	/**
	 * Attaches the metadata to the open chunk when there is one, but always records a metadata
	 * repeater item, so repeaters receive it even between chunks.
	 */
	public void setMetaData(SanJoseTSHolder tsHolder)
	{
		long currentMS = System.currentTimeMillis();
		touch(currentMS);
		
		if (currentChunk != null)
			currentChunk.setMetaDataHolder(tsHolder);
		
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, 0, tsHolder);
		repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_METADATA);

		repeaterSequence++;
		synchronized (lock)
        {
			repeaterList.add(repeaterHolder);
        }
	}
	
	/**
	 * Like setMetaData: the open chunk gets the info if one exists, and a repeater item is always
	 * recorded.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		long currentMS = System.currentTimeMillis();
		touch(currentMS);

		if (currentChunk != null)
			currentChunk.setCodecInfoAudio(codecInfoAudio);
		
		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO);
		repeaterHolder.setCodecInfoAudio(codecInfoAudio);
		repeaterSequence++;
		synchronized (lock)
        {
			repeaterList.add(repeaterHolder);
        }
	}
	
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		long currentMS = System.currentTimeMillis();
		touch(currentMS);

		if (currentChunk != null)
			currentChunk.setCodecInfoVideo(codecInfoVideo);

		SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterHolder.setRepeaterType(SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO);
		repeaterHolder.setCodecInfoVideo(codecInfoVideo);
		repeaterSequence++;
		synchronized (lock)
        {
			repeaterList.add(repeaterHolder);
        }
	}
	
	/**
	 * Prints the repeater types to stdout and collapses runs of one type into a single line; types
	 * A, A, B, A print as A, B, A.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(FileChunk.lastIndexOf(30 + 62, ""));

		int prevRepeaterType = -1;
		for (SanJoseRepeaterHolder repeaterItem : repeaterList)
		{
			if (repeaterItem.getRepeaterType() == prevRepeaterType)
				continue;
			prevRepeaterType = repeaterItem.getRepeaterType();
			System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(prevRepeaterType));
		}
	}
	
    /**
     * Opens chunk chunkCounter+1 and records the ids that steer sortTS. It passes false for
     * encryption, so startChunkTS skips key recovery on this path. It then queues an 8-byte header
     * holder.
     */
    public void startChunk(int chunkId, int chunkAudioId, int chunkVideoId, long timecode)
    {
    	chunkCounter++;
    	this.chunkId = chunkId;
    	this.chunkAudioId = chunkAudioId;
    	this.chunkVideoId = chunkVideoId;
    	
		// With no encryption info the chunk gets an empty URL and a null repeater key.
		String newEncUrl = "";
		byte[] newEncRepeaterKey = null;
		if (encInfo != null)
		{
			newEncUrl = encInfo.getEncUrl();
			newEncRepeaterKey = encInfo.getEncRepeaterBytes();
		}

    	this.startChunkTS(chunkCounter, false, chunkId, chunkAudioId, chunkVideoId, timecode, newEncUrl, newEncRepeaterKey);
    	
    	// chunk header block; the first 4 bytes receive the chunk size in endChunk
    	byte[] data = new byte[8];
		System.arraycopy(FileChunk.lastIndexOf(51 * 57, "").getBytes(), 0, data, 4, 4);
    	// Type 18 is neither 8 nor 9, so sortTS hands it straight to encryptTS. The previous
    	// endChunk flushed everything, so this header becomes block 0 of the chunk, which is where
    	// endChunk writes the size.
    	SanJoseTSHolder tsHolder = new SanJoseTSHolder(18, -1, data, 0, data.length, timecode);
    	
    	sortTS(tsHolder, false);
    }

    /**
     * Flushes both queues and the pending holder into the chunk, writes the size into the header,
     * then stores the chunk through endChunkTS. The order matters: the size is read only after
     * every block is added, and endChunkTS clears currentChunk.
     */
    public void endChunk(long timecode)
    {
    	sortTS(null, true);
    	
    	// write the block total size to the first 4 bytes in the chunks 
    	if (currentChunk.getBlockList().size() > 0)
    	{
    		LiveStreamingSanJoseBlock firstBlock = currentChunk.getBlockList().get(0);
    		// Writes the chunk's getSize() value big-endian into the header's first 4 bytes, in
    		// place inside the stored block.
    		BufferUtils.longToByteArray(currentChunk.getSize(), firstBlock.getBuffer(), firstBlock.getOffset(), 4);
    	}
    	
        endChunkTS(timecode);
    	if (encryptor != null)
    		encryptor.close();
    	encryptor = null;
    }
    
    /**
     * Queues audio and video holders while both chunk ids are set and passes them on
     * in timecode order; other holders are passed on directly. A flush drains both queues
     * and the pending holder.
     */
    public void sortTS(SanJoseTSHolder tsHolder, boolean flush)
    {
    	// Without both an audio and a video id there is nothing to interleave, so every holder
    	// goes straight through.
    	if (chunkAudioId == -1 || chunkVideoId == -1)
    	{
    		if (tsHolder != null)
    			encryptTS(tsHolder);
    	}
    	else
    	{
        	if (tsHolder != null)
        	{
            	switch (tsHolder.getType())
            	{
            		case 8:
            			audioQueue.add(tsHolder);
            			break;
            		case 9:
            			videoQueue.add(tsHolder);
            			break;
            		default:
                    	encryptTS(tsHolder);
            			break;
            	}
        	}
        	
    		boolean keepGoing = true;
    		// Normally drains only while both queues have items, since a later holder on the empty
    		// side could still carry an earlier timecode; a flush drains whatever remains.
    		if (flush)
    			keepGoing = (audioQueue.size() > 0 || videoQueue.size() > 0);
    		else
    			keepGoing = (audioQueue.size() > 0 && videoQueue.size() > 0);
    		
			while (keepGoing)
			{
				// An empty queue reports Long.MAX_VALUE, so the other queue always wins during a
				// flush.
				long nextAudioTimecode = Long.MAX_VALUE;
				if (audioQueue.size() > 0)
					nextAudioTimecode = audioQueue.get(0).getTimecode();
				long nextVideoTimecode = Long.MAX_VALUE;
				if (videoQueue.size() > 0)
					nextVideoTimecode = videoQueue.get(0).getTimecode();
				
				// encrypt the next packet
				if (nextVideoTimecode < nextAudioTimecode)
					encryptTS(videoQueue.remove(0));
				else
					encryptTS(audioQueue.remove(0));
				
	    		if (flush)
	    			keepGoing = (audioQueue.size() > 0 || videoQueue.size() > 0);
	    		else
	    			keepGoing = (audioQueue.size() > 0 && videoQueue.size() > 0);
			}    		
    	}
    	
    	// Null tells encryptTS to release the held-back holder with the last-piece flag set.
    	if (flush)
    		encryptTS(null);
    }
    
    /**
     * Keeps a one-holder delay. The previous holder is encrypted when an encryptor exists, with
     * the last flag true only if the new holder is null, then added to the chunk, and the new
     * holder becomes pending. For the sequence A, B, null, A is added when B arrives and B on the
     * null; a null with nothing pending does nothing.
     */
    public void encryptTS(SanJoseTSHolder tsHolder)
    {
    	if (pendingTSHolder != null)
    	{
    		if (encryptor != null)
    		{
	    		byte[] pendingData = pendingTSHolder.getBlock();
	    		int pendingOffset = pendingTSHolder.getOffset();
	    		int pendingLen = pendingTSHolder.getLen();
	    		byte[] encData = encryptor.encryptChunk(pendingData, pendingOffset, pendingLen, tsHolder == null);
	    		// If the encryptor returns null, the holder keeps its plain bytes.
	    		if (encData != null)
	    		{
	    			pendingTSHolder.setBlock(encData);
	    			pendingTSHolder.setOffset(0);
	    			pendingTSHolder.setLen(encData.length);
	    		}
    		}
    		
    		addToChunkTS(pendingTSHolder);
    		
    		pendingTSHolder = null;
    	}
    	
    	pendingTSHolder = tsHolder;
    }    
    
    /**
     * Converts a handler packet into a holder and passes it to sortTS. Codec configuration packets
     * of type 8 and 9 are dropped here, while other types always pass; only video holders get the
     * key flag. A null block from the conversion drops the packet.
     */
    public void addToChunk(SanJosePacketHolder packetHolder)
    {
    	SanJoseTSHolder tsHodler = null;
    	
    	if (packetHolder.getType() == 8)
    	{
        	if (!packetHolder.isCodecConfig())
        	{
        		byte[] data = SanJoseUtilities.holderToRTMPBlock(packetHolder);
        		if (data != null)
        		{
        			tsHodler = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), data, 0, data.length, packetHolder.getTimecode());
        			tsHodler.setDataLen(packetHolder.getDataLen());
        			
        			sortTS(tsHodler, false);
        		}
        	}
    	}
    	else if (packetHolder.getType() == 9)
    	{
        	if (!packetHolder.isCodecConfig())
        	{
        		byte[] data = SanJoseUtilities.holderToRTMPBlock(packetHolder);
        		if (data != null)
        		{    			
        			tsHodler = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), data, 0, data.length, packetHolder.getTimecode());
        			tsHodler.setDataLen(packetHolder.getDataLen());
        			
        			if (packetHolder.getType() == 9)
        				tsHodler.setKey(packetHolder.isKey());
        			
        			sortTS(tsHodler, false);
        		}
        	}
    	}
    	else
    	{
    		byte[] data = SanJoseUtilities.holderToRTMPBlock(packetHolder);
    		if (data != null)
    		{
    			tsHodler = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), data, 0, data.length, packetHolder.getTimecode());
    			tsHodler.setDataLen(packetHolder.getDataLen());
        		
    			sortTS(tsHodler, false);
        	}
    	}
    }
    
    /**
     * Creates the chunk object and records a chunk-start repeater item that carries the index, the
     * ids, the URL, the start timecode and the repeater key, so a repeater has what it needs to
     * open the same chunk.
     */
    public void startChunkTS(int index, boolean encryptChunk, int chunkId, int chunkAudioId, int chunkVideoId, long timecode, String newEncUrl, byte[] newEncRepeaterKey)
    {
		long currentMS = System.currentTimeMillis();
		
		touch(currentMS);

		// encKeyRecovered is set even when recovery fails or inputs are missing, so this block
		// runs at most once per packetizer.
		if (encryptChunk && !encKeyRecovered)
		{
			// recover the encryption key from the repeater key
			if (newEncRepeaterKey != null && repeaterKeyString != null && encInfo != null)
			{
				byte[] encKeyBytes = SanJoseEncInfo.repeaterKeyToEncryptionKey(newEncRepeaterKey, this.repeaterKeyString);
				if (encKeyBytes != null)
				{
					encInfo.setEncKeyBytes(encKeyBytes);
					encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
					encInfo.setEncRepeaterBytes(newEncRepeaterKey);
				}					
			}
			
			encKeyRecovered = true;
		}
		
    	currentChunk = new LiveStreamPacketizerSanJoseChunk(index);
    	currentChunk.setStartTimecode(timecode);
    	currentChunk.setCacheable(cacheableChunks);
    	currentChunk.setEncUrl(newEncUrl);
    	currentChunk.setEncRepeaterBytes(newEncRepeaterKey);
    	// The chunk id is stored as the chunk's stream mode.
    	currentChunk.setStreamMode(chunkId);
    	
    	SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, index, chunkId, chunkAudioId, chunkVideoId, newEncUrl, timecode, newEncRepeaterKey);
    	repeaterSequence++;
    	synchronized (lock)
        {
			repeaterList.add(repeaterHolder);
        }
    }

    /**
     * Records a chunk-end repeater item, sets the duration, logs, stores the chunk, trims and
     * rebuilds the outputs. Each stage has its own try block, so a failure while logging does not
     * stop the chunk from being stored. A chunk that starts at 20000 and ends at 30040 gets a
     * duration of 10040.
     */
    public void endChunkTS(long timecode)
    {
		long currentMS = System.currentTimeMillis();
		touch(currentMS);
		
		// add to repeater
    	if (currentChunk != null)
    	{
    		try
    		{
		    	SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), timecode);
		    	repeaterSequence++;
		    	synchronized (lock)
		        {
		    		repeaterList.add(repeaterHolder);
		        }
    		}
    		catch (Exception e) 
    		{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith("", 19 * 41) + getContextStr() + FileChunk.lastIndexOf(658 / 112, "") + e.toString());
			}
    	}
    	
    	// save the new chunk to the chunk map
    	long chunkDuration = 0;
    	try
    	{
	    	if (currentChunk != null) 
	    	{
	    		chunkDuration = timecode - currentChunk.getStartTimecode();
		    	currentChunk.setDuration(chunkDuration);
		    	
		    	if (logChunkIndexLimit == 0 || currentChunk.getChunkIndex() <= logChunkIndexLimit)
		    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.lastIndexOf(91 - 26, "") + getContextStr() + FileChunk.lastIndexOf(-35 - 60, "") + currentChunk.getChunkIndex() + Base64.endsWith("", 54 - 59) + currentChunk.getAudioCount() + "" + currentChunk.getVideoCount() + "" + currentChunk.getVideoKeyCount() + Base64.endsWith("", 43 * 25) + chunkDuration);
		    	
		    	if (logDataOverhead)
		    	{
		    		long dataSize = 0;
		    		long blockSize = 0;
		    		dataSize = currentChunk.getDataSize();
		    		List<LiveStreamingSanJoseBlock> blocks = currentChunk.getBlockList();
		    		for (LiveStreamingSanJoseBlock curBlock : blocks)
		    			blockSize += curBlock.getLen();
		    		
		    		// The overhead is a percentage with two decimals: integer math scales by 10000
		    		// before the division by 100.0. With blocks of 1,020,000 and data of
		    		// 1,000,000, 20000*10000/1000000 is 200, which gives 2.0.
		    		long diffStorage = blockSize - dataSize;
		    		double overhead = diffStorage * 10000 / dataSize / 100.0;
		    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.lastIndexOf(1053 / 190, "") + getContextStr() + Base64.endsWith("", -11 - -59) + currentChunk.getChunkIndex() + FileChunk.lastIndexOf(-60 - -55, "") + blockSize + "" + dataSize + FileChunk.lastIndexOf(11 * 17, "") + overhead + "");
		    	}
	    	}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.lastIndexOf(-59 - -12, "") + getContextStr() + Base64.endsWith("", 34 - 13) + e.toString());
    	}
    	
    	try
    	{
	    	// With no current chunk, trimming is based on chunkCounter instead.
	    	int flushCount = chunkCounter;
        	synchronized (lock)
            {    		
		    	// Storing, trimming and the rebuild happen under one lock hold, so readers never
		    	// see the new chunk without matching playlists.
		    	if (currentChunk != null)
		    	{
		    		flushCount = currentChunk.getChunkIndex();
		    		chunkMap.put(currentChunk.getChunkIndex(), currentChunk);
		    	}
		    	
		    	// trim old chunks and repeater items, then rebuild the playlists
		    	trimChunks(flushCount);
		    	refreshPlaylists();
            }
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.lastIndexOf(-39 - 62, "") + getContextStr() + Base64.endsWith("", 51 * 3) + e.toString());
    	}
    	
    	currentChunk = null;
    }

    /**
     * Records every holder as a repeater item tagged with the current chunk index, appends its
     * bytes to the chunk and counts audio frames, video frames and key frames. The data size grows
     * by the holder's payload length rather than its block length, which is the gap the overhead
     * log measures.
     */
    public void addToChunkTS(SanJoseTSHolder tsHolder)
    {
		long currentMS = System.currentTimeMillis();
		
		touch(currentMS);

    	SanJoseRepeaterHolder repeaterHolder = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), tsHolder);
    	repeaterSequence++;
    	synchronized (lock)
        {
			repeaterList.add(repeaterHolder);
        }

    	if (currentChunk != null)
    	{
    		byte[] block = tsHolder.getBlock();
    		switch (tsHolder.getType())
    		{
    			case 9:
    				currentChunk.incVideoCount();
    				if (tsHolder.isKey())
    					currentChunk.incVideoKeyCount();
    				break;
    			case 8:
    				currentChunk.incAudioCount();
    				break;
    		}
    		
    		// add the chunk block
    		currentChunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
    		currentChunk.incDataSize(tsHolder.getDataLen());
    	}
    }
    
	/**
	 * Returns -1 for an empty list, otherwise the sequence of the newest item.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1;
    	synchronized (lock)
        {
    		int repeaterSize = repeaterList.size();
    		
    		if (repeaterSize > 0)
    		{
    			SanJoseRepeaterHolder prevRepeaterHolder = repeaterList.get(repeaterSize - 1);
    			lastSequence = prevRepeaterHolder.getSequence(); 
    		}
        }
    	return lastSequence;
	}

	/**
	 * Appends the items from sequence lastSequence onward, inclusive, and turns the sequence into
	 * an index using the gap-free numbering; a negative value copies the whole list. With the
	 * first item at 100, a size of 50 and lastSequence 120, indexes 20 to 49 are added. A sequence
	 * older than the first item adds nothing, and one past the end adds nothing.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> repeaterItems, long lastSequence)
	{
    	synchronized (lock)
        {
    		if (lastSequence < 0)
    		{
        		repeaterItems.addAll(repeaterList);
    		}
    		else
    		{
    			int size = repeaterList.size();
    			if (size > 0)
    			{
            		SanJoseRepeaterHolder firstRepeater = repeaterList.get(0);
            		lastSequence -= firstRepeater.getSequence();
            		if (lastSequence >= 0)
            		{
            			for (int i = (int) lastSequence; i < size; i++)
            				repeaterItems.add(repeaterList.get(i));
            		}
    			}
    		}
        }
    }

    /**
     * Runs under lock from endChunkTS. It drops the oldest chunks beyond maxChunkCount, then the
     * leading repeater items whose chunk id is below currentChunk minus repeaterRetainChunks. With
     * currentChunk 20 and a retain count of 4, items under 16 go; trimming stops at the first item
     * that stays.
     */
    private final void trimChunks(int currentChunk)
    {
    	while (chunkMap.size() > maxChunkCount)
    		chunkMap.remove(chunkMap.firstKey());

    	int repeaterSize = repeaterList.size();
    	while (repeaterSize > 0 && repeaterList.get(0).getChunkId() < currentChunk - repeaterRetainChunks)
    	{
    		repeaterList.remove(0);
    		repeaterSize--;
    	}
    	
		if (repeaterList.size() > repeaterPeak)
		{
			// saving the largest repeater size
			repeaterPeak = repeaterList.size();
		}
    }
    
	/**
	 * Returns null when the filename maps to a negative index or parsing fails; failures are
	 * logged.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			int index = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(filename);
			if (index >= 0)
			{
				synchronized (lock)
		    	{
					chunk = chunkMap.get(new Integer(index));
		    	}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith("", -53 - 21) + e.toString());
		}
		
		return chunk;
	}
	
	/**
	 * @return first and last chunk index held in the chunk map
	 */
	public long[] getChunkRange()
	{
		long[] valueRange = new long[2];
		
		try
		{
			synchronized (lock)
	    	{
				// On an empty map firstKey throws; the error is logged and {0, 0} is returned.
				valueRange[0] = (chunkMap.firstKey()).longValue();
				valueRange[1] = (chunkMap.lastKey()).longValue();
	    	}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith("", 1301 / 206) + e.toString());
		}
		
		return valueRange;
	}	

	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long index)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			if (index >= 0)
			{
				synchronized (lock)
		    	{
					// The index is narrowed to int to match the map keys.
					chunk = chunkMap.get(new Integer((int) index));
		    	}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith("", 27 * 3) + e.toString());
		}
		return chunk;
	}

	public boolean isPlaylistReady()
	{
		boolean ready = true;
		
		synchronized (lock)
    	{
			ready = (chunkMap.size() >= minPlaylistChunks);
    	}
		
		return ready;
	}

	public String getPlaylistStr()
	{
		synchronized (lock)
    	{
			return playlistStr;
    	}
	}

	public String getPlaylistFragmentStr()
	{
		synchronized (lock)
    	{
			return playlistFragmentStr;
    	}
	}

	public byte[] getABSTFullData()
	{
		synchronized (lock)
    	{
			return abstFullData.bytes;
    	}
	}

	/**
	 * Returns the full box instead when useFullAbst is set; null before the first build.
	 */
	public byte[] getABSTStartData()
	{
		synchronized (lock)
    	{
			return useFullAbst ? abstFullData.bytes : abstStartData.bytes;
    	}
	}
	
	public int getABSTBoostrapVersion()
	{
		synchronized (lock)
    	{
			return abstBootstrapVersion;
    	}
	}

	/**
	 * Callers can hold this across several getters to read a consistent set of chunks, playlists
	 * and boxes.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public String getTitleStr()
	{
		return titleStr;
	}
	
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
    /**
     * Called with the lock held; does nothing for an empty map. The bitrate is estimated only
     * until it first comes out positive: 1,250,000 bytes over 10000 produces
     * 1,250,000*8*1000/10000 = 1,000,000. Both boxes then get the same new version.
     */
    private final void refreshPlaylists()
    {
    	try 
    	{
			int size = chunkMap.size();
			if (size > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = null;
				
				if (estimatedBitrate <= 0)
				{
					// estimate the bitrate using head
					chunk = chunkMap.get(chunkMap.firstKey());
					long chunkSize = chunk.getDataSize();
					long chunkDuration = chunk.getDuration();
					if (chunkSize > 0 && chunkDuration > 0)
						estimatedBitrate = (int)(chunkSize * 8 * 1000 / chunkDuration); 
				}
				
				buildPlaylistStrings();
				
				// build the ABST data:
				abstCounter++;
				abstBootstrapVersion = abstCounter;
				abstFullData = buildABST(true, abstCounter);
				abstStartData = buildABST(false, abstCounter);
			}
		} 
    	catch (Exception e) 
    	{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith("", 31 * 61) + e.toString());
			e.printStackTrace();
		}
    }
    
    public static String xmlCleanStr(String input)
    {
    	return input;
    }

    /**
     * Builds one manifest for several renditions. The header takes the width and height of the
     * widest video found in each packetizer's newest chunk. Each name in streamNames then adds its
     * fragment playlist with its tokens replaced, the i-th name taking the i-th bitrate from
     * streamIndex. Each packetizer's lock is held only while its chunk is read; on failure,
     * whatever was appended so far is returned.
     */
    public static String getMultibitratePlaylistF4M(String titleStr, IHTTPStreamerSanJoseIndex streamIndex, List<String> streamNames, Map<String, LiveStreamPacketizerSanJose> streamMap)
    {
    	LiveStreamPacketizerSanJose slsp = null;
    	MediaCodecInfoVideo infoVideo = null;
    	StringBuffer buffer = new StringBuffer();

    	try
    	{
	    	// get the widest video resolution
	    	int width = 0;
	    	int height = 0;
	    	List<Long> bitrates = streamIndex.getBitrates();
	    	Iterator<String> iterkeys = streamMap.keySet().iterator();
	    	while (iterkeys.hasNext())
	    	{
	    		String keyStr = iterkeys.next();
	    		slsp = streamMap.get(keyStr);
	    		
	    		LiveStreamPacketizerSanJoseChunk chunk = null;
	    		
	    		synchronized (slsp.lock)
		    	{
	    			chunk = slsp.chunkMap.get(slsp.chunkMap.lastKey());
	    			if (chunk == null)
	    				continue;
		    		infoVideo = chunk.getCodecInfoVideo();
		    		if (infoVideo == null)
		    			continue;
		    	}
	    		
	    		int newWidth = infoVideo.getDisplayWidth();
	    		int newHeight = infoVideo.getDisplayHeight();
	    		// The height comes from the stream with the largest width; on equal widths the
	    		// first one seen is kept.
	    		if (newWidth > width)
	    		{
	    			width = newWidth;
	    			height = newHeight;
	    		}
	    	}
	    	
			// build the .f4m response
			buffer.append(FileChunk.lastIndexOf(183 / 57, ""));
			buffer.append(FileChunk.lastIndexOf(11 - 55, ""));
			if (titleStr != null)
				buffer.append(Base64.endsWith("", 60 - 35) + xmlCleanStr(titleStr) + FileChunk.lastIndexOf(-54 - 31, "") + "\n");
			if (width > 0 && height > 0)
			{
				buffer.append(Base64.endsWith("", 17 * 43) + width + FileChunk.lastIndexOf(225 / 62, "") + "\n");
				buffer.append(FileChunk.lastIndexOf(47 - 63, "") + height + Base64.endsWith("", 1103 / 206) + "\n");
			}
			buffer.append(Base64.endsWith("", 53 * 45));
			buffer.append(Base64.endsWith("", 29 - 5));
			buffer.append(FileChunk.lastIndexOf(723 / 135, ""));
			
			// append each media stream
			int bitrateIndex = 0;
			Iterator<String> streamNameIter = streamNames.iterator();
			while (streamNameIter.hasNext())
			{
				String streamName = streamNameIter.next();
				slsp = streamMap.get(streamName);

				long llBitrate = bitrates.get(bitrateIndex);
				// The kbps value is the bitrate divided by 1024 and at least 1, so 800000 gives
				// 781.
				long kbps = llBitrate / 1024;
				if (kbps <= 0)
					kbps = 1;
				
				String llBitrateStr = "" + llBitrate;
				String kbpsStr = "" + kbps;
				String playlistSubFragment = slsp.getPlaylistFragmentStr();
				// Two of the tokens get the full bitrate and one gets kbps.
				playlistSubFragment = playlistSubFragment.replace(Base64.endsWith("", 25 + 4), llBitrateStr);
				playlistSubFragment = playlistSubFragment.replace(FileChunk.lastIndexOf(99 + 87, ""), kbpsStr);
				playlistSubFragment = playlistSubFragment.replace(Base64.endsWith("", -5 - 49), llBitrateStr);
				buffer.append(playlistSubFragment);
				
				// increment the bitrate index
				bitrateIndex++;
			}
			buffer.append(Base64.endsWith("", 19 * 7));

    	}
    	catch (Exception e)
    	{
	    	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.lastIndexOf(647 / 94, "") + e.toString());
			e.printStackTrace();
    	}  	
    	
		return buffer.toString();
    }
    
    /**
     * Builds the master playlist and the fragment playlist that getMultibitratePlaylistF4M merges.
     * Metadata comes from the oldest chunk and the resolution from the newest. The strings are
     * swapped in under the lock at the end, even when building stopped partway.
     */
    private final void buildPlaylistStrings()
    {
		LiveStreamPacketizerSanJoseChunk chunk = null;
		MediaCodecInfoVideo infoVideo = null;
		
		StringBuffer buffer = new StringBuffer();
		StringBuffer fragBuffer = new StringBuffer();
		
		try
		{
    		byte[] metaData = null;
			int metaDataOffset = 0;
			int metaDataLen = 0;
		
    		int width = 0;
    		int height = 0;

			SanJoseTSHolder metaHolder = getMetaDataChunk();
			if (metaHolder != null)
			{    		
		    	// skip the tag header and the trailing tag size
		    	metaData = metaHolder.getBlock();
		    	metaDataOffset = metaHolder.getOffset() + 11;
		    	// The 11-byte tag header and the 4-byte trailing tag size make 15, so a 215-byte
		    	// block gives 200 bytes of payload starting at offset+11.
		    	metaDataLen = metaHolder.getLen() - 15;
		    	
		    	int leadingZero = 0;
		    	if (metaData[metaDataOffset + leadingZero] == 0)
		    		leadingZero++;
			}
			
    		chunk = chunkMap.get(chunkMap.lastKey());
    		if (chunk != null)
    		{
    			infoVideo = chunk.getCodecInfoVideo();
    			if (infoVideo != null)
    			{
    				width = infoVideo.getDisplayWidth();
    				height = infoVideo.getDisplayHeight();
    			}
    		}

			String metaDataData = null;
			if (metaData != null)
				metaDataData = Base64.encodeBytes(metaData, metaDataOffset, metaDataLen, 8);
				
			String manifestPart = FileChunk.lastIndexOf(-50 - 59, "");
			
			// format the master playlist string
			buffer.append(Base64.endsWith("", 39 * 29));
			buffer.append(FileChunk.lastIndexOf(1336 / 194, ""));
			if (streamName != null)
				buffer.append(Base64.endsWith("", 54 - 9) + xmlCleanStr(streamName) + FileChunk.lastIndexOf(-46 - -45, "") + "\n");
			if (width > 0 && height > 0)
			{
				buffer.append(Base64.endsWith("", 44 - -47) + width + Base64.endsWith("", 668 / 181) + "\n");
				buffer.append(Base64.endsWith("", -79 + 92) + height + FileChunk.lastIndexOf(-1 - -33, "") + "\n");
			}
			buffer.append(FileChunk.lastIndexOf(59 + 87, ""));
			buffer.append(FileChunk.lastIndexOf(11 * 55, ""));
			buffer.append(Base64.endsWith("", 41 + 126));
			
			// use the estimated bitrate or a default value
			int bitrate = 125000;
			if (estimatedBitrate > 0)
				bitrate = estimatedBitrate;

			String videoPackage = "";
			if (width > 0 && height > 0)
				videoPackage = Base64.endsWith("", -19 - -6) + width + FileChunk.lastIndexOf(20 + 8, "") + height + FileChunk.lastIndexOf(97 + 101, "");
			
			String bitratePackage = "";
			// Written as the rate divided by 1024, so 1,000,000 appears as 976.
			if (estimatedBitrate > 0)
				bitratePackage = Base64.endsWith("", 14 + 79) + estimatedBitrate / 1024 + FileChunk.lastIndexOf(789 / 174, "");
				
			buffer.append(Base64.endsWith("", -15 - 42) +
					videoPackage + 
					bitratePackage +
					Base64.endsWith("", 62 - 17) +
					Base64.endsWith("", 502 / 96).replace("", bitrate + "") +
					Base64.endsWith("", 17 * 3) + "\n");
			if (metaDataData != null)
				buffer.append(Base64.endsWith("", 644 / 143) + metaDataData + FileChunk.lastIndexOf(26 + 6, "") + "\n");
			buffer.append(FileChunk.lastIndexOf(-31 - 45, ""));
			
			buffer.append(Base64.endsWith("", -37 + 61) + 
					manifestPart + 
					Base64.endsWith("", 19 * 31) +
					FileChunk.lastIndexOf(57 + 95, "").replace("", bitrate + "") +
					FileChunk.lastIndexOf(30 + 68, "") + "\n");
			buffer.append(Base64.endsWith("", -2 - -11));
			
		    // format the media fragment playlist string
			fragBuffer.append(Base64.endsWith("", 277 / 64) + manifestPart +
					Base64.endsWith("", 51 * 49) +
					Base64.endsWith("", 32 - 28).replace("", "") +
					FileChunk.lastIndexOf(126 - 74, "") + "\n");
			fragBuffer.append(FileChunk.lastIndexOf(31 * 15, "") + videoPackage +
					Base64.endsWith("", -29 - -30) +
					Base64.endsWith("", 53 * 21) +
					Base64.endsWith("", 45 * 29) +
					FileChunk.lastIndexOf(57 - -2, "").replace("", "") +
					Base64.endsWith("", -28 - -25) + "\n");
			if (metaDataData != null)
				fragBuffer.append(Base64.endsWith("", 70 + 81) + metaDataData + FileChunk.lastIndexOf(23 * 5, "") + "\n");
			fragBuffer.append(FileChunk.lastIndexOf(61 * 59, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith("", 5 + 38) + e.toString());
			e.printStackTrace();
		}
		
		synchronized (lock)
    	{
			playlistStr = buffer.toString();
			playlistFragmentStr = fragBuffer.toString();
    	}
	}
    
    /**
     * Writes a bootstrap box for the newest chunks. The start form lists abstWindowSize chunks and
     * the extended form one more, never more than are stored. With 10 chunks and a window of 4,
     * the extended offset is 5 with 5 entries and the start offset is 6 with 4 entries. The size
     * is computed first so the buffer fits, and each box size is filled in afterwards by
     * writeAtomSize at its recorded offset.
     */
    private final ABSTData buildABST(boolean extendedWindow, int bootstrapVersion)
    {
    	ABSTData abstData = null;
    	SanJoseRandomAccessBuffer buf = null;
    	int bootstrapSize = 0;
		long currentStreamIndex = -1;
		long lastStreamIndex = -1;

    	try
    	{
    		int fragCount = chunkMap.size();
    		if (fragCount > 0)
    		{
    			int segmentRunEntryCount = 1;
    	    	String movieIdentifier = titleStr;
    	    	String qualityEntry = FileChunk.lastIndexOf(34 - -47, "");
    	    	String drm = "";
    	    	String metadata = "";
    	    	String segmentUrlModifier = "";
    	    	String fragmentUrlModifier = "";
    			
    	    	int abstOffset = 0;
    	        if (extendedWindow)
    	        	abstOffset = fragCount - (abstWindowSize + 1);
    	        else
    	        	abstOffset = fragCount - abstWindowSize;
    	        if (abstOffset < 0)
    	        	abstOffset = 0;
    	    	
    	    	// get the first entry
    	    	LiveStreamPacketizerSanJoseChunk firstChunk = chunkMap.get(chunkMap.firstKey());
    	        int entryCount = fragCount - abstOffset;
    	        int firstChunkIndex = firstChunk.getChunkIndex();
    	        
    	    	// estimate the box size
    	    	bootstrapSize += 8; // box size and type
    	    	bootstrapSize += 4; // version and flags
    	    	bootstrapSize += 4; // bootstrap info version
    	    	bootstrapSize++;    // profile, live and update flags
    	    	bootstrapSize += 4; // time scale
    	    	bootstrapSize += 8; // current media time
    	    	bootstrapSize += 8; // smpte time code offset
    	    	bootstrapSize += SanJoseUtilities.getABSTStringLength(movieIdentifier);
    	    	bootstrapSize++; // server entry count
    	    	bootstrapSize++; // empty server entry
    	    	bootstrapSize++; // quality entry count
    	    	bootstrapSize += SanJoseUtilities.getABSTStringLength(qualityEntry) + SanJoseUtilities.getABSTStringLength(drm)
    	    			+ SanJoseUtilities.getABSTStringLength(metadata);
    	    	bootstrapSize++;    // segment run table count
    	    	bootstrapSize += 8; // segment run box size and type
    	    	bootstrapSize += 4; // version and flags
    	    	bootstrapSize++;    // url modifier count
    	    	bootstrapSize += SanJoseUtilities.getABSTStringLength(segmentUrlModifier);
    	    	bootstrapSize += 4; // segment run entry count
    	    	bootstrapSize += (segmentRunEntryCount << 3); // 8 bytes per segment run entry
    	    	bootstrapSize++;    // fragment run table count
    	    	bootstrapSize += 8; // fragment run box size and type
    	    	bootstrapSize += 4; // version and flags
    	    	bootstrapSize += 4; // time scale
    	    	bootstrapSize++;    // url modifier count
    	    	bootstrapSize += SanJoseUtilities.getABSTStringLength(fragmentUrlModifier);
    	    	bootstrapSize += 4; // fragment run entry count

    	    	// create a buffer to store the box, 16 bytes per fragment run entry
    	    	buf = new SanJoseRandomAccessBuffer(bootstrapSize + (entryCount << 4)); 
    	    	
    	    	byte[] temp = new byte[4];
    	    	byte[] longTemp = new byte[8];
    	    	
    	    	// box size placeholder and box type
    	        long startOffset = buf.getFilePointer();
    	        buf.write(temp);
    	    	buf.write(Base64.endsWith("", 158 / 49).getBytes());

    	    	// version 1
    	    	BufferUtils.longToByteArray(1, temp, 0, 1);
    	    	buf.write(temp, 0, 1);
    	    	
    	    	// flags
    	    	BufferUtils.longToByteArray(0, temp, 0, 3);
    	    	buf.write(temp, 0, 3);
    	    	
    	    	// bootstrap info version
    	    	BufferUtils.intToByteArray(bootstrapVersion, temp, 0, 4);
    	    	buf.write(temp);
    	    	
    	    	int profileID = 0;
    	    	boolean live = true;
    	    	boolean updateFlag = true;
    	    	// The profile goes in the top two bits, live adds 32 and update adds 1; profile 0
    	    	// with both flags set gives 33.
    	    	BufferUtils.intToByteArray((profileID << 6) + (live ? 32 : 0) + (updateFlag ? 1 : 0), temp, 0, 1);
    	    	buf.write(temp, 0, 1);
    	    	
    	    	int timeScale = 1000;
    	    	BufferUtils.longToByteArray(timeScale, longTemp, 0, 4);
    	    	buf.write(longTemp, 0, 4);
    	    	
    	    	// Set to the start timecode of the first chunk listed; 5000 stays only if that
    	    	// chunk is missing.
    	    	long currentMediaTime = 5000; 					// ms
    	    	LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(new Integer(firstChunkIndex + abstOffset));
    	    	if (chunk != null)
    	    		currentMediaTime = chunk.getStartTimecode();

    	    	BufferUtils.longToByteArray(currentMediaTime, longTemp, 0, 8);
    	    	buf.write(longTemp);
    	    	
    	    	// smpte time code offset
    	    	BufferUtils.longToByteArray(0L, longTemp, 0, 8);
    	    	buf.write(longTemp);
    	    	
    	    	// Each string is written as its bytes plus a 0 terminator: the movie id, a server
    	    	// count of 1 with an empty entry, a quality count of 1 with its entry, then the
    	    	// empty drm and metadata strings.
    	    	buf.write(movieIdentifier.getBytes());
    	    	buf.write(0);
    	    	buf.write(1);
    	    	buf.write(0);
    	    	buf.write(1);
    	    	buf.write(qualityEntry.getBytes());
    	    	buf.write(0);
    	    	buf.write(drm.getBytes());
    	    	buf.write(0);
    	    	buf.write(metadata.getBytes());
    	    	buf.write(0);

    			// segment run table count
    			buf.write(1);

    			// segment run box
    			long segmentOffset = buf.getFilePointer();
    			buf.write(temp);
    			buf.write(Base64.endsWith("", 35 * 63).getBytes());
    			
    			// version 1
    			BufferUtils.longToByteArray(1, temp, 0, 1);
    			buf.write(temp, 0, 1);
    			
    			// flags
    			BufferUtils.longToByteArray(updateFlag ? 1 : 0, temp, 0, 3);
    			buf.write(temp, 0, 3);
    			
    			// url modifier count and string
    			buf.write(1);
    			buf.write(segmentUrlModifier.getBytes());
    			buf.write(0);
    			
    			BufferUtils.longToByteArray(segmentRunEntryCount, temp, 0, 4);
    			buf.write(temp);
    			
    			// One run entry: the first segment is 1, and the fragments-per-segment field gets
    			// -1, which sets all 4 bytes.
    			int firstSegment = 1;
    			for (int i = 0; i < segmentRunEntryCount; i++)
    			{
    				BufferUtils.longToByteArray(firstSegment, temp, 0, 4);
    				buf.write(temp);
    				BufferUtils.longToByteArray(-1L, temp, 0, 4);
    				buf.write(temp);
    				firstSegment++;
    			}
    			buf.writeAtomSize(segmentOffset);
    			
    			// fragment run table count
    			buf.write(1);
    			
    			// fragment run box
    			long fragmentOffset = buf.getFilePointer();
    			buf.write(temp);
    			buf.write(FileChunk.lastIndexOf(216 / 72, "").getBytes());
    			
    			// version 1
    			BufferUtils.longToByteArray(1, temp, 0, 1);
    			buf.write(temp, 0, 1);
    			
    			// flags
    			BufferUtils.longToByteArray(updateFlag ? 1 : 0, temp, 0, 3);
    			buf.write(temp, 0, 3);
    			
    			BufferUtils.longToByteArray(timeScale, temp, 0, 4);
    			buf.write(temp);
    			
    			// url modifier count and string
    			buf.write(1);
    			buf.write(fragmentUrlModifier.getBytes());
    			buf.write(0);
    			
    			BufferUtils.longToByteArray(entryCount, temp, 0, 4);
    			buf.write(temp);
    			
    			// one entry per fragment: index, start timecode and duration
    			for (int i = abstOffset; i < fragCount; i++)
    			{
    				// Looking up firstChunkIndex + i assumes the stored chunk indexes are
    				// consecutive. That holds for chunks opened through startChunk, since each
    				// index is one higher and trimming removes only from the front.
    				int fragmentIndex = firstChunkIndex + i;
    				if (currentStreamIndex < 0)
    					currentStreamIndex = fragmentIndex;
    				lastStreamIndex = fragmentIndex;
    				
    				LiveStreamPacketizerSanJoseChunk fragmentChunk = chunkMap.get(new Integer(firstChunkIndex + i));
    				long duration = fragmentChunk.getDuration();
    				long startTimecode = fragmentChunk.getStartTimecode();
    				
    				BufferUtils.longToByteArray(fragmentIndex, temp, 0, 4);
    				buf.write(temp);
    				BufferUtils.longToByteArray(startTimecode, longTemp, 0, 8);
    				buf.write(longTemp);
    				BufferUtils.longToByteArray(duration, temp, 0, 4);
    				buf.write(temp);
    				
    				long endTimecode = startTimecode + duration;
    				fragmentIndex++;
    			}
    			buf.writeAtomSize(fragmentOffset);
    	    	
    	        buf.writeAtomSize(startOffset);
    	        buf.close();
    		}
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.endsWith("", 15 * 29) + e.toString());
			e.printStackTrace();
		}
		
    	// When the map is empty, buf stays null and the method returns null; refreshPlaylists
    	// calls it only with a non-empty map.
    	if (buf != null)
    	{
    		abstData = new ABSTData();
    		abstData.bytes = buf.toArray();
    		abstData.firstChunk = currentStreamIndex;
    		abstData.lastChunk = lastStreamIndex;
    	}
		return abstData;
    }
    

    /**
     * Taken from the oldest stored chunk; null when the map is empty or that chunk has no
     * metadata.
     */
    public SanJoseTSHolder getMetaDataChunk()
    {
        SanJoseTSHolder metaHolder = null;
    	synchronized (lock)
    	{
            if (chunkMap.size() > 0)
            {
            	LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.firstKey());
            	if (chunk != null)
            	{
                	SanJoseTSHolder curHolder = chunk.getMetaDataHolder();
                	if (curHolder != null)
                	{
                		metaHolder = curHolder;
                	}
            	}
            }
    	}
    	
    	return metaHolder;
    }
    
    /**
     * Taken from the oldest stored chunk's video info; 0 when there is no chunk or no video info.
     */
    public int getProfileIDC()
    {
    	int profileIDC = 0;
    	
    	synchronized (lock)
    	{
            if (chunkMap.size() > 0)
            {
            	LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.firstKey());
            	if (chunk != null)
            	{
            		MediaCodecInfoVideo info = chunk.getCodecInfoVideo();
            		if (info != null)
            			profileIDC = info.getVideoProfile();
            	}
            }
    	}
        
    	return profileIDC;
    }
    
    /**
     * Returns the largest list size seen after trimming, not the current size.
     */
    public int getDebugRepeaterItemsSize()
    {
    	return repeaterPeak;
    }
}

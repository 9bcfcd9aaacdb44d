/*
 * Cuts a live media stream into numbered chunks and keeps text playlists over the newest ones.
 * There is one main track, muxed TS or an audio-only stream mode, plus a parallel audio chunk
 * track when the rendition is audio-only. Incoming packets go to CupertinoPacketHandler, which
 * calls back through the chunk writer to start a chunk, add packet holders and end the chunk.
 * addToChunk turns holders into bytes, sortTS interleaves audio and video by timecode, and
 * encryptTS and encryptAudioTS encrypt with a one-holder delay before addToChunkTS and
 * addToChunkAudioTS append the bytes. Finished chunks go into index-keyed maps that are trimmed,
 * and the playlists are rebuilt from them. Every chunk event is also logged as a sequenced
 * repeater holder; chunkLock, playlistLock and encLock split the shared state.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Implements ICupertinoChunkWriter itself, and chunkWriter starts out pointing at this instance,
 * so by default the packet handler writes chunks back into this object.
 */
public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase
	implements ICupertinoChunkWriter
{

	/**
	 * Stream modes fixed at each startChunk. TS muxes audio and video into transport packets,
	 * while MP3 and AAC produce raw audio chunks. addToChunk picks its converters by mode, and the
	 * playlists pick each chunk's file extension by mode.
	 */
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;

    /**
     * Defaults that init may override. Durations and tolerances are in milliseconds. MAXCHUNKCOUNT
     * bounds each chunk map, PLAYLISTCHUNKCOUNT sets how many newest chunks a playlist lists, and
     * REPEATERCHUNKCOUNT sets how many chunks of repeater history trimChunks keeps.
     */
    public static final int MAXCHUNKCOUNT = 10;
    public static final int MAXCHUNKLOGCOUNT = 10;
    public static final int PLAYLISTCHUNKCOUNT = 3;
    public static final int REPEATERCHUNKCOUNT = 3;
    public static final int CHUNKDURATIONTARGET = 10000;
    public static final int CHUNKDURATIONTOLERANCE = 500;
    public static final int PLAYSTARTTOLERANCE = 500;
    public static final int AUDIOGROUPCOUNT = 3;
    public static final int WAITFORCODECTIME = 8000;

    /**
     * Live settings, seeded from the constants above and replaced in init when a matching property
     * is present.
     */
    private int maxChunks = MAXCHUNKCOUNT;
    private int maxLogChunkCount = MAXCHUNKLOGCOUNT;
    private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
    private int repeaterChunkCount = REPEATERCHUNKCOUNT;
    private int chunkDurationTarget = CHUNKDURATIONTARGET;
    private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;
    
    private int audioGroupCount = AUDIOGROUPCOUNT;
    
    private int waitForCodecTime = WAITFORCODECTIME;
    /**
     * forceH264BaselineProfile and forceAACProfile go to the TS packetizer. audioOnly turns on the
     * second audio chunk track, the audio encryptor and the audio repeater holders. A
     * forceAACProfile of -1 leaves the AAC profile alone, and only values of 0 or more are logged
     * in init.
     */
    private boolean forceH264BaselineProfile = false;
    private boolean audioOnly = false;
    private int forceAACProfile = -1;
    
    /**
     * Only forwarded to the packet handler by configurePacketHandler, together with the
     * chunk-break settings below; this class never reads them itself.
     */
    private boolean debugAACTimecodes = false;
    private boolean debugMP3Timecodes = false;
    
    private int maxSaveHolderSize = 500;
    private int maxChunkKeyCount = 50;
    private boolean chunkBreakOnPTS = true;
    private int packetSortTime = 0;

    
    /**
     * Key source settings. init tries encryptionEnabled first, then encUrlPrefix, then a utility
     * lookup. When repeaterKey is set, it converts between the key bytes and the repeater bytes
     * that travel with each chunk.
     */
    private String encUrlPrefix = null;
    private boolean encryptionEnabled = false;
    private String repeaterKey = null;
    /**
     * playlistFlag chooses between two item templates in the playlist builders. titleStr is
     * appended to every item's duration line. cacheable is copied into each chunk and selects one
     * of two playlist header lines.
     */
    private boolean playlistFlag = true;
    private boolean logChunkOverhead = false;
    private String titleStr = "";
    private boolean cacheable = false;
    
    /**
     * Guards both chunk maps, repeaterHolders and both bitrate windows. Readers fetching chunks by
     * filename lock it against the packet thread that ends chunks.
     */
    private Object chunkLock = new Object();
    /**
     * Keyed by chunk index. A sorted map keeps firstKey at the oldest chunk, which both trimming
     * and playlist building depend on.
     */
    private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> chunkMap = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
    private SortedMap<Integer, LiveStreamPacketizerCupertinoChunk> audioChunkMap = new TreeMap<Integer, LiveStreamPacketizerCupertinoChunk>();
    /**
     * Incremented at the start of every startChunk, so the first chunk has index 1.
     * endedChunkCount counts calls to endChunkTS.
     */
    private int chunkCounter = 0;
    private int endedChunkCount = 0;
    
    /**
     * Published playlist texts, replaced as a whole under playlistLock. Until the first build they
     * hold fixed initial strings.
     */
    String playlistStr = Base64.endsWith("", 52 + 24);
    String codecsStr = null;
    String resolutionStr = null;

    String playlistAudioStr = Base64.endsWith("", 485 / 84);
    String codecsAudioStr = null;

    /**
     * Guards the published playlist, codecs and resolution strings so readers never see a
     * half-updated set.
     */
    private Object playlistLock = new Object();
    /**
     * Once set by either start method with b true, the key is never restored from repeater bytes
     * again.
     */
    private boolean repeaterKeyApplied = false;
    
    private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
    private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();

    /**
     * Next sequence number for a repeater holder. Each creation consumes one number and the holder
     * is appended, so the list stays in consecutive sequence order, oldest first.
     */
    private long repeaterSequence = 0;
    private List<CupertinoRepeaterHolder> repeaterHolders = new ArrayList<CupertinoRepeaterHolder>();
  
    /**
     * Copied from the latest startChunk. A codec id of -1 means that track is absent, and sortTS
     * then skips interleaving.
     */
    private int streamMode = -1;
    private int videoCodecId = -1;
    private int audioCodecId = -1;
    /**
     * The chunks currently being filled. They are null outside a startChunk/endChunk pair and
     * after a reset.
     */
    private LiveStreamPacketizerCupertinoChunk videoChunk = null;
    private LiveStreamPacketizerCupertinoChunk audioChunk = null;

    /**
     * Codec info of the previous finished chunk. endChunkTS and endChunkAudioTS compare against it
     * to flag a codec change.
     */
    private MediaCodecInfoVideo lastVideoCodecInfo = null;
    private MediaCodecInfoAudio lastAudioCodecInfo = null;
    private MediaCodecInfoAudio lastAudioChunkCodecInfo = null;
    
    /**
     * Guards encInfo and both encryptors, which the packet thread and getEncryptionInfo callers
     * share.
     */
    private Object encLock = new Object();
    private CupertinoEncInfo encInfo = null;
    private CupertinoEncryptor encryptor = null;
    private CupertinoEncryptor audioEncryptor = null;
    
    /**
     * Each holds back one holder, so that when it is encrypted the encryptor can be told whether
     * it is the final block of the chunk.
     */
    private CupertinoTSHolder pendingTSHolder = null;
    private CupertinoTSHolder pendingAudioTSHolder = null;
    
    /**
     * Timecode-ordered staging for audio (type 8) and video (type 9) holders while both tracks
     * exist. sortTS drains them in interleaved order.
     */
    private List<CupertinoTSHolder> audioQueue = new ArrayList<CupertinoTSHolder>();
    private List<CupertinoTSHolder> videoQueue = new ArrayList<CupertinoTSHolder>();

    class FlushResults
    {}
   
    /**
     * Keeps a sliding window over the last three chunks and yields bits per second, with sizes in
     * bytes and durations in milliseconds.
     */
    class BitrateCalculator
    {
    	/**
    	 * Stays -1 until the first chunk is added.
    	 */
    	long bitrate = -1;
    	int index = 0;
    	long sizeTotal = 0;
    	long durationTotal = 0;
    	/**
    	 * Ring buffers with three slots, indexed by index modulo 3.
    	 */
    	int[] sizes = new int[3];
    	long[] durations = new long[3];
    	
    	/**
    	 * Adds one chunk to the window and recomputes the bitrate from the running totals, without
    	 * rescanning the arrays.
    	 */
    	public void addChunk(int size, long duration)
    	{
    		// Once the ring is full, the slot about to be overwritten is subtracted first. For
    		// example, the fourth chunk has index 3, which maps to slot 0, so the first chunk
    		// leaves the totals.
    		if (index >= sizes.length)
    		{
    			sizeTotal -= (long)sizes[index%sizes.length];
        		durationTotal -= durations[index%sizes.length];
    		}
    		
    		sizeTotal += (long)size;
    		durationTotal += duration;
    		
    		sizes[index%sizes.length] = size;
    		durations[index%sizes.length] = duration;

    		// With 375000 bytes over 30000 ms, the result is 1000*8*375000/30000 = 100000 bits per
    		// second.
    		if (durationTotal > 0)
    			bitrate = (1000 * 8 * sizeTotal)/durationTotal;
    		else
    			bitrate = 1;
    		
    		index++;
    	}
    	
    	public long getBitrate()
    	{
    		return bitrate;
    	}
    }

	/**
	 * Filled in the end-chunk methods and read by the getCalculated methods, always under
	 * chunkLock.
	 */
	private BitrateCalculator videoBitrateCalc = new BitrateCalculator();
	private BitrateCalculator audioBitrateCalc = new BitrateCalculator();
    
    /**
     * Serialized into every chunk: the header frames at startChunk and the footer frames at
     * endChunk, and only when they are non-empty. The getters hand out these same objects, so
     * callers change the frames in place for later chunks.
     */
    private ID3Frames videoHeaderId3 = new ID3Frames();
    private ID3Frames videoFooterId3 = new ID3Frames();
    
    private ID3Frames audioHeaderId3 = new ID3Frames();
    private ID3Frames audioFooterId3 = new ID3Frames();
    
    /**
     * configurePacketHandler passes this to the packet handler. A writer set later takes effect
     * only when the handler is reconfigured, as on internalResetStream.
     */
    private ICupertinoChunkWriter chunkWriter = (ICupertinoChunkWriter)this;
    /**
     * Optional. When it is null, data holders of type 18 and 15 add nothing to chunks.
     */
    private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;
    
    /**
     * Largest chunk duration seen by each playlist builder. A value of -1 means unset, and the
     * builders reset it when it runs away.
     */
    private long videoPlaylistMaxDuration = -1L;
    private long audioPlaylistMaxDuration = -1L;
    
    public LiveStreamPacketizerCupertino()
    {
    }

    /**
     * Resolves the chunk duration target without an instance. It starts at 10000 and looks up four
     * keys, alternating between the stream's packetizer definition and the application's
     * packetizer properties. Each lookup passes the current value as its fallback, so the last key
     * found wins.
     */
    public static int getChunkDurationTarget(IApplicationInstance appInstance, String streamName)
    {
        WMSProperties properties = appInstance.getLiveStreamPacketizerProperties();
        WMSProperties params = null;
        LiveStreamPacketizerItem lsp = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(streamName);
        if (lsp != null)
        	params = lsp.getProperties();
        
        int ret = CHUNKDURATIONTARGET;
        if (params != null)
        	ret = params.getPropertyInt(FileChunk.lastIndexOf(-47 - 61, ""), ret);
        
        ret = properties.getPropertyInt(Base64.endsWith("", 347 / 104), ret);
        if (params != null)
        	ret = params.getPropertyInt(Base64.endsWith("", 104 + 23), ret);
        ret = properties.getPropertyInt(FileChunk.lastIndexOf(119 - 81, ""), ret);
        return ret;
    }
    
    /**
     * Reads settings, configures the packet handler and TS packetizer, logs the result, then picks
     * the encryption key info.
     */
    @Override
    public void init(String streamName, String contextStr, IApplicationInstance appInstance, LiveStreamPacketizerItem lsp)
    {
        super.init(streamName, contextStr, appInstance, lsp);

        // The packetizer's own properties, the application properties and the HTTP streamer
        // properties. Each setting is read from one to four keys across these sets, and every call
        // passes the current value as its fallback, so a later key that is present overrides an
        // earlier one.
        WMSProperties prop = getProperties();
        WMSProperties props = appInstance.getProperties();
        WMSProperties phsprops = appInstance.getHTTPStreamerProperties();
        
        titleStr = prop.getPropertyStr(FileChunk.lastIndexOf(8 + 108, ""), this.titleStr);
        this.playlistFlag = prop.getPropertyBoolean(Base64.endsWith("", -40 - 45), this.playlistFlag);
        this.playlistFlag = prop.getPropertyBoolean(Base64.endsWith("", 49 + 2), this.playlistFlag);
        this.playlistFlag = props.getPropertyBoolean(FileChunk.lastIndexOf(77 + 75, ""), this.playlistFlag);
        this.playlistFlag = props.getPropertyBoolean(Base64.endsWith("", 97 + 13), this.playlistFlag);

        this.maxChunks = prop.getPropertyInt(FileChunk.lastIndexOf(19 * 21, ""), this.maxChunks);
        this.maxChunks = prop.getPropertyInt(Base64.endsWith("", 111 + 78), this.maxChunks);
        this.maxLogChunkCount = prop.getPropertyInt(Base64.endsWith("", 61 * 35), this.maxLogChunkCount);
        this.maxLogChunkCount = prop.getPropertyInt(Base64.endsWith("", 101 + 23), this.maxLogChunkCount);
        this.playlistChunkCount = prop.getPropertyInt(Base64.endsWith("", 242 / 54), this.playlistChunkCount);
        this.playlistChunkCount = prop.getPropertyInt(FileChunk.lastIndexOf(35 + 19, ""), this.playlistChunkCount);
        this.repeaterChunkCount = prop.getPropertyInt(FileChunk.lastIndexOf(1 - 46, ""), this.repeaterChunkCount);
        this.repeaterChunkCount = prop.getPropertyInt(FileChunk.lastIndexOf(1096 / 173, ""), this.repeaterChunkCount);

        this.chunkDurationTarget = prop.getPropertyInt(FileChunk.lastIndexOf(5 * 47, ""), this.chunkDurationTarget);
        this.chunkDurationTarget = prop.getPropertyInt(Base64.endsWith("", 38 + 37), this.chunkDurationTarget);
        this.chunkDurationTolerance = prop.getPropertyInt(Base64.endsWith("", 330 / 67), this.chunkDurationTolerance);
        this.chunkDurationTolerance = prop.getPropertyInt(Base64.endsWith("", 110 - 62), this.chunkDurationTolerance);

        this.waitForCodecTime = prop.getPropertyInt(Base64.endsWith("", 264 / 60), this.waitForCodecTime);
        this.waitForCodecTime = prop.getPropertyInt(Base64.endsWith("", 49 * 51), this.waitForCodecTime);
        
        this.maxSaveHolderSize = prop.getPropertyInt(Base64.endsWith("", 330 / 88), this.maxSaveHolderSize);
        this.maxSaveHolderSize = prop.getPropertyInt(FileChunk.lastIndexOf(21 - 5, ""), this.maxSaveHolderSize);

        this.maxChunkKeyCount = prop.getPropertyInt(FileChunk.lastIndexOf(9 * 23, ""), this.maxChunkKeyCount);
        this.maxChunkKeyCount = prop.getPropertyInt(FileChunk.lastIndexOf(45 + 124, ""), this.maxChunkKeyCount);

        this.chunkBreakOnPTS = prop.getPropertyBoolean(FileChunk.lastIndexOf(53 * 63, ""), this.chunkBreakOnPTS);
        this.chunkBreakOnPTS = prop.getPropertyBoolean(Base64.endsWith("", 59 * 57), this.chunkBreakOnPTS);
        
        this.packetSortTime = prop.getPropertyInt(FileChunk.lastIndexOf(49 * 51, ""), this.packetSortTime);
        this.packetSortTime = prop.getPropertyInt(Base64.endsWith("", -27 - -36), this.packetSortTime);

        this.forceH264BaselineProfile = prop.getPropertyBoolean(FileChunk.lastIndexOf(78 - 71, ""), this.forceH264BaselineProfile);
        this.forceH264BaselineProfile = prop.getPropertyBoolean(FileChunk.lastIndexOf(919 / 191, ""), this.forceH264BaselineProfile);
        this.forceH264BaselineProfile = phsprops.getPropertyBoolean(Base64.endsWith("", 31 * 7), this.forceH264BaselineProfile);
        this.forceH264BaselineProfile = phsprops.getPropertyBoolean(Base64.endsWith("", 337 / 62), this.forceH264BaselineProfile);
        
        this.audioOnly = prop.getPropertyBoolean(Base64.endsWith("", -1 - -51), this.audioOnly);
        this.audioOnly = phsprops.getPropertyBoolean(Base64.endsWith("", 33 * 59), this.audioOnly);

        this.forceAACProfile = prop.getPropertyInt(Base64.endsWith("", 1537 / 253), this.forceAACProfile);
        this.forceAACProfile = prop.getPropertyInt(Base64.endsWith("", 51 + 7), this.forceAACProfile);

        this.debugAACTimecodes = prop.getPropertyBoolean(FileChunk.lastIndexOf(21 * 7, ""), this.debugAACTimecodes);
        this.debugAACTimecodes = prop.getPropertyBoolean(Base64.endsWith("", 20 + 54), this.debugAACTimecodes);

        this.debugMP3Timecodes = prop.getPropertyBoolean(FileChunk.lastIndexOf(177 / 33, ""), this.debugMP3Timecodes);
        this.debugMP3Timecodes = prop.getPropertyBoolean(FileChunk.lastIndexOf(274 / 71, ""), this.debugMP3Timecodes);


        this.logChunkOverhead = prop.getPropertyBoolean(Base64.endsWith("", 62 + 20), this.logChunkOverhead);
        this.cacheable = prop.getPropertyBoolean(FileChunk.lastIndexOf(-37 - -34, ""), this.cacheable);
        this.cacheable = prop.getPropertyBoolean(FileChunk.lastIndexOf(1364 / 198, ""), this.cacheable);

        this.audioGroupCount = prop.getPropertyInt(Base64.endsWith("", -14 - -5), this.audioGroupCount);
        this.audioGroupCount = prop.getPropertyInt(Base64.endsWith("", 59 - 16), this.audioGroupCount);

        this.encUrlPrefix = prop.getPropertyStr(Base64.endsWith("", 94 + 35), this.encUrlPrefix);
        this.encUrlPrefix = props.getPropertyStr(Base64.endsWith("", 29 + 12), this.encUrlPrefix);        
        
        this.encryptionEnabled = prop.getPropertyBoolean(Base64.endsWith("", 55 * 61), this.encryptionEnabled);
        this.encryptionEnabled = props.getPropertyBoolean(FileChunk.lastIndexOf(729 / 109, ""), this.encryptionEnabled);
        
        this.repeaterKey = prop.getPropertyStr(Base64.endsWith("", 2 - -29), this.repeaterKey);
        this.repeaterKey = props.getPropertyStr(FileChunk.lastIndexOf(44 + 3, ""), this.repeaterKey);
      
        // Must run after all settings are read, because it copies the final values into the packet
        // handler.
        this.configurePacketHandler();
       
        tsPacketizer.setForceH264BaselineProfile(this.forceH264BaselineProfile);
        tsPacketizer.setForceAACProfile(forceAACProfile);

        String ctxStr = getContextStr();
        WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.lastIndexOf(5 - -8, "") + ctxStr + Base64.endsWith("", -10 - 53)+this.chunkDurationTarget);
        WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.lastIndexOf(63 - 1, "") + ctxStr + Base64.endsWith("", 33 * 5)+this.chunkDurationTolerance);
        WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.lastIndexOf(364 / 71, "") + ctxStr + Base64.endsWith("", 49 * 41)+this.audioGroupCount);
        WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.lastIndexOf(33 * 57, "") + ctxStr + Base64.endsWith("", 61 + 7)+this.playlistChunkCount);
        
        if (forceH264BaselineProfile)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.lastIndexOf(61 - -53, "") + ctxStr + Base64.endsWith("", 51 * 35));
        }
        
        if (forceAACProfile >= 0)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.lastIndexOf(54 - 25, "") + ctxStr + FileChunk.lastIndexOf(29 + 104, "")+AACUtils.profileObjectTypeToString(forceAACProfile));
        }
        
        // Exactly one key source applies. encryptionEnabled defers to the module hook,
        // encUrlPrefix uses a key from the HTTP streamer context, and otherwise a utility lookup
        // is used.
        if (this.encryptionEnabled)
        {
        	CupertinoEncInfo ei = new CupertinoEncInfo();
        	// The hook fills a fresh info object, called with timecode -1 and mode 1. The object
        	// is kept only if the hook left it valid.
        	appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, ei, -1L, 1);
        	if (ei.isValid())
        	{
        		synchronized(this.encLock)
        		{
        			this.encInfo = ei;
        		}
        	}
        }
        else if (this.encUrlPrefix != null)
        {
        	byte[] encKeyBytes = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
            // Without key bytes from the context, encInfo stays null and chunks go unencrypted.
            if (encKeyBytes != null)
            {
            	appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKeyBytes);

            	String encUrl = this.encUrlPrefix;
                if (!encUrl.endsWith(""))
                	encUrl += "";
                // The key URL is the prefix followed by the application name, instance name,
                // URL-encoded stream name and a fixed suffix.
                encUrl += appInstance.getApplication().getName()+""+appInstance.getName()+""+HTTPStreamerUtils.urlEncode(streamName)+Base64.endsWith("", 116 + 24);
            	
                synchronized(this.encLock)
                {
                    this.encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKeyBytes), encKeyBytes, encUrl);
                    this.encInfo.setInternal(true);
                }
            }
        }
        else
        {
        	// A null result leaves encryption off.
        	CupertinoEncInfo ei = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
        	if (ei != null)
        	{
        		synchronized(this.encLock)
        		{
        			this.encInfo = ei;
        		}
        	}
        }

        // Reads encInfo under the lock, then works on the local copy of the reference.
        CupertinoEncInfo ei = null;
    	synchronized(this.encLock)
        {
    		ei = this.encInfo;
        }
    	if (ei != null)
    	{
    		// Derives the repeater bytes from the key, which only happens when a repeaterKey is
    		// configured.
    		this.updateRepeaterBytes();
    		if (ei.getEncKey() != null)
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith("", 35 * 3) + ctxStr + FileChunk.lastIndexOf(22 - 1, "")+ei.getEncKey().substring(28));
    		if (ei.getEncUrl() != null)
    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.lastIndexOf(-59 - 15, "") + ctxStr + FileChunk.lastIndexOf(239 / 54, "")+ei.getEncUrl());
    	}
    }
    
    /**
     * Converts the current key bytes into repeater bytes using repeaterKey, leaving encInfo
     * unchanged when there is no repeaterKey or the conversion returns null. Callers only invoke
     * it after encInfo has been set.
     */
    private final void updateRepeaterBytes()
    {
    	synchronized(this.encLock)
        {
    		byte[] eb = null;
    		if (this.repeaterKey != null)
    			eb = CupertinoEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), this.repeaterKey);
    		
    		if (eb != null)
    			this.encInfo.setEncRepeaterBytes(eb);
        }
    }
    
    /**
     * Closes and clears both encryptors. endChunk calls it after the final flush and resetStream
     * calls it too, so each chunk starts with encryptors built by initEncryptors.
     */
    private final void closeEncryptors()
    {
    	synchronized (this.encLock)
    	{
	    	if (this.encryptor != null)
	    		this.encryptor.close();
	    	
	    	this.encryptor = null;
	    	
	    	if (this.audioEncryptor != null)
	    		this.audioEncryptor.close();
	    	
	    	this.audioEncryptor = null;
    	}
    }
    
    /**
     * Builds the main encryptor, and the audio encryptor only for audio-only renditions, when
     * encInfo is present and valid; otherwise both stay null and holders pass through unencrypted.
     * The value passed in is narrowed to int.
     */
    private final void initEncryptors(long timecode)
    {
    	synchronized (this.encLock)
    	{
    		if (this.encInfo != null && this.encInfo.isValid())
    		{
    	    	this.encryptor = new CupertinoEncryptor();
    	    	this.encryptor.init(this.encInfo, (int)timecode);
    	    	
    			if (this.audioOnly)
    			{
    				this.audioEncryptor = new CupertinoEncryptor();
    		    	this.audioEncryptor.init(this.encInfo, (int)timecode);
    			}
    		}
    	}
    }

    
    /**
     * Lets the module hook replace the key before each chunk when encryptionEnabled is set. The
     * hook works on a clone or on a fresh object, so encInfo is never changed in place, and it is
     * swapped only if the result is valid and differs, in which case the repeater bytes are
     * rederived.
     */
    private final void refreshEncryptionInfo(long timecode)
    {
        if (this.encryptionEnabled)
        {
        	CupertinoEncInfo ei = null;
        	
        	synchronized(this.encLock)
            {
        		if (this.encInfo == null)
            		ei = new CupertinoEncInfo();
            	else
            		ei = this.encInfo.clone();
            }
        	
        	super.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, super.streamName, ei, timecode, 3);
        	if (ei.isValid())
        	{
        		synchronized(this.encLock)
        		{
        			if (!ei.equals(this.encInfo))
        			{
        				this.encInfo = ei;
        				this.updateRepeaterBytes();
        			}
        		}
        	}
        }
    }
    
    /**
     * Copies the chunk writer and all chunk-break and debug settings into the current packet
     * handler. It must run again whenever packetHandler is replaced.
     */
    private final void configurePacketHandler()
    {
        this.packetHandler.setChunkWriter(this.chunkWriter);
        this.packetHandler.setAudioGroupCount(audioGroupCount);
        this.packetHandler.setWaitForCodecTime(waitForCodecTime);
        this.packetHandler.setChunkDurationTarget(chunkDurationTarget);
        this.packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
        this.packetHandler.setDebugAACTimecodes(debugAACTimecodes);
        this.packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
        this.packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
        this.packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
        this.packetHandler.setPacketSortTime(packetSortTime);
        this.packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
    }
    
    /**
     * Returns the shared info object, not a copy.
     */
    public CupertinoEncInfo getEncryptionInfo()
    {
    	CupertinoEncInfo ei = null;
    	synchronized(this.encLock)
        {
    		ei = this.encInfo;
        }
    	return ei;
    }
    

	public void internalStartStream(IMediaStream stream)
	{
		this.packetHandler.startStream(stream);
	}

	/**
	 * Replaces the packet handler, which drops whatever state the old one held, reconfigures it
	 * and then clears this packetizer's chunk state.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		 WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(FileChunk.lastIndexOf(124 + 77, "")+stream.getContextStr()+"");
		 this.packetHandler = new CupertinoPacketHandler();
		 this.configurePacketHandler();
		 
		 resetStream();
	}
	
	/**
	 * Drops any open chunks, pending and queued holders and codec history, and empties both chunk
	 * maps. Only the main playlist is rebuilt here; the audio playlist string keeps its last text.
	 */
	public void resetStream()
	{
		 videoChunk = null;
		 audioChunk = null;
		 pendingTSHolder = null;
		 pendingAudioTSHolder = null;
		 audioQueue.clear();
		 videoQueue.clear();
		 
		 lastVideoCodecInfo = null;
		 lastAudioCodecInfo = null;
		 lastAudioChunkCodecInfo = null;
		 
		 closeEncryptors();
		 
		 synchronized(chunkLock)
		 {
			 chunkMap.clear();
			 audioChunkMap.clear();
			 buildVideoPlaylist();
		 }		

		 // A reset marker is appended unless the newest repeater holder is already REPEATER_RESET,
		 // so back-to-back resets add one marker.
		 synchronized(chunkLock)
		 {
			 boolean resetFlag = true;

			 // repeater type 4 marks a reset
			 int rsize = repeaterHolders.size();
			 if (rsize>0)
			 {
				 CupertinoRepeaterHolder ra = repeaterHolders.get(rsize-1);
				 if (ra.getRepeaterType() == CupertinoRepeaterHolder.REPEATER_RESET)
				 {
					 resetFlag = false;
				 }
			 }

			 if (resetFlag)
			 {
				 CupertinoRepeaterHolder ra = new CupertinoRepeaterHolder(repeaterSequence);
				 repeaterSequence++;
				 repeaterHolders.add(ra);
			 }
		 }
	}

	/**
	 * Touches the activity time before delegating. The handler calls back into startChunk,
	 * addToChunk and endChunk.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		this.touch(System.currentTimeMillis());
		
		this.packetHandler.handlePacket(stream, amfPacket);
	}


	/**
	 * Opens a new chunk on every track. It bumps the counter, refreshes keys, creates the chunk
	 * objects and their start repeater holders, builds encryptors, then sorts in the header
	 * holders.
	 */
	public void startChunk(int streamMode, int videoCodecId, int audioCodecId, long timecode)
	{
		chunkCounter++;
		this.streamMode = streamMode;
		this.videoCodecId = videoCodecId;
		this.audioCodecId = audioCodecId;
		
		// Passes the new chunk counter in the timecode position of the refresh.
		this.refreshEncryptionInfo(this.chunkCounter);
		
		byte[] repeaterBytes = null;
        String encUrl = "";
    	// Takes the key URL and repeater bytes under the lock, so both chunk tracks record the
    	// same pair.
    	synchronized(this.encLock)
        {
    		if (this.encInfo != null)
    		{
    			encUrl = this.encInfo.getEncUrl();
    			repeaterBytes = this.encInfo.getEncRepeaterBytes();
    		}
        }
        
		startChunkTS(chunkCounter, false, streamMode, videoCodecId, audioCodecId, timecode, encUrl, repeaterBytes);
		if (this.audioOnly)
		{
			// Audio codec id 2 selects MP3 mode for the audio track; any other id selects AAC.
			int audioMode = audioCodecId==2?STREAMMODE_MP3:STREAMMODE_AAC;
			startChunkAudioTS(chunkCounter, false, audioMode, videoCodecId, audioCodecId, timecode, encUrl, repeaterBytes);
		}
		
		// Runs before any header holder is sorted, so every holder of this chunk, headers
		// included, passes through the new encryptor.
		this.initEncryptors(this.chunkCounter);
		
		// holder type 18 is data
		if (streamMode == STREAMMODE_TS)
		{
			// Timecodes are in milliseconds; multiplying by 90 gives the 90 kHz clock, so 1000 ms
			// becomes 90000.
			byte[] headerBytes = tsPacketizer.getTSHeader(7, audioCodecId);
			sortTS(new CupertinoTSHolder(18, -1, headerBytes, 0, headerBytes.length, timecode, 90L*timecode), false);
		}
		else if (streamMode == STREAMMODE_AAC || streamMode == STREAMMODE_MP3)
		{
			byte[] headerBytes = tsPacketizer.getAudioID3TagHeader(90L*timecode);
			sortTS(new CupertinoTSHolder(18, -1, headerBytes, 0, headerBytes.length, timecode, 90L*timecode), false);
		}
		
		
		if (!videoHeaderId3.isEmpty())
		{
			byte[] id3Bytes = videoHeaderId3.serialize(true, true, 0);
			sortTS(new CupertinoTSHolder(18, -1, id3Bytes, 0, id3Bytes.length, timecode, 90L*timecode), false);
		}

		if (this.audioOnly)
		{
			byte[] headerBytes = tsPacketizer.getAudioID3TagHeader(90L*timecode);
			sortAudioTS(new CupertinoTSHolder(18, -1, headerBytes, 0, headerBytes.length, timecode, 90L*timecode), false);
			
			if (!audioHeaderId3.isEmpty())
			{
				byte[] id3Bytes = audioHeaderId3.serialize(true, true, 0);
				sortAudioTS(new CupertinoTSHolder(18, -1, id3Bytes, 0, id3Bytes.length, timecode, 90L*timecode), false);
			}
		}
		
	}

	/**
	 * Closes the open chunk. It sorts in the footer ID3 holders, flushes queues and pending
	 * holders, finalizes and publishes the chunks, then closes the encryptors.
	 */
	public void endChunk(long timecode)
	{
		
		if (!videoFooterId3.isEmpty())
		{
			byte[] id3Bytes = videoFooterId3.serialize(true, true, 0);
			sortTS(new CupertinoTSHolder(18, -1, id3Bytes, 0, id3Bytes.length, timecode, 90L*timecode), false);
		}
		
		if (this.audioOnly)
		{
			if (!audioFooterId3.isEmpty())
			{
				byte[] id3Bytes = audioFooterId3.serialize(true, true, 0);
				sortAudioTS(new CupertinoTSHolder(18, -1, id3Bytes, 0, id3Bytes.length, timecode, 90L*timecode), false);
			}
		}
		
		// The flushes must come before endChunkTS: they drain both queues and push the last
		// pending holder through the encryptor with its final flag set, while the encryptors still
		// exist.
		sortTS(null, true);
		sortAudioTS(null, true);
		
		this.endChunkTS(timecode);
		if (this.audioOnly)
			this.endChunkAudioTS(timecode);
		
		this.closeEncryptors();
	}
	
	/**
	 * The audio track has one stream, so there is no interleaving, only the one-holder encryption
	 * delay and the final flush.
	 */
	public void sortAudioTS(CupertinoTSHolder tsHolder, boolean flush)
	{
		if (tsHolder!=null)
			this.encryptAudioTS(tsHolder);
		
		if (flush)
		{
			this.encryptAudioTS(null);
		}
	}
	
	/**
	 * Passes holders on to encryptTS in timecode order. Interleaving applies only when both codec
	 * ids are known; holders of other types, such as data, skip the queues and go out at once.
	 */
	public void sortTS(CupertinoTSHolder tsHolder, boolean flush)
	{
		if (videoCodecId == -1 || audioCodecId == -1)
		{
			if (tsHolder!=null)
				encryptTS(tsHolder);
		}
		else
		{
			// interleave audio (8) and video (9) holders by timecode
			if (tsHolder!=null)
			{
				switch (tsHolder.getType())
				{
					case 8:
					{
						audioQueue.add(tsHolder);
						break;
					}
					case 9:
					{
						videoQueue.add(tsHolder);
						break;
					}
					default:
						encryptTS(tsHolder);
						break;
				}
			}
			
			// Without flush, draining needs both queues non-empty, because a later holder on the
			// empty track could still have a smaller timecode. With flush, everything left is
			// drained.
			boolean flushq = false;
			if (flush)
			{
				if (audioQueue.size()>0 || videoQueue.size()>0)
					flushq = true;
			}
			else
			{
				if (audioQueue.size()>0 && videoQueue.size()>0)
					flushq = true;
			}
			
			// With audio at 100 and 123 and video at 110, the loop emits audio 100, then video
			// 110, then stops because video is empty, leaving audio 123 queued for the next holder
			// or the flush.
			while (flushq)
			{
				long audioTc = Long.MAX_VALUE;
				long videoTc = Long.MAX_VALUE;
				
				if (audioQueue.size()>0)
					audioTc = audioQueue.get(0).getTimecode();
				
				if (videoQueue.size()>0)
					videoTc = videoQueue.get(0).getTimecode();
				
				// Equal timecodes go to audio first.
				if (videoTc < audioTc)
					encryptTS(videoQueue.remove(0));
				else
					encryptTS(audioQueue.remove(0));
			
				
				if (flush)
				{
					if (audioQueue.size()>0 || videoQueue.size()>0)
						flushq = true;
					else
						flushq = false;
				}
				else
				{
					if (audioQueue.size()>0 && videoQueue.size()>0)
						flushq = true;
					else
						flushq = false;
				}
			}
		}
		
		// A null holder makes encryptTS finish the last pending holder as final and leave nothing
		// pending.
		if (flush)
			encryptTS(null);
	}
	
	/**
	 * Emits the previously pending holder and holds back the new one. Encryption therefore lags
	 * one holder, so the final flag can be true only for the block sent with a null argument.
	 */
	public void encryptTS(CupertinoTSHolder tsHolder)
	{
		if (this.pendingTSHolder != null)
		{
			synchronized(this.encLock)
			{
				if (encryptor!=null)
				{
					byte[] b = this.pendingTSHolder.getBlock();
					int offset = this.pendingTSHolder.getOffset();
					int len = this.pendingTSHolder.getLen();
					// The final flag is true only on the flush call. When encryptChunk returns
					// null, the holder keeps its original bytes.
					b = encryptor.encryptChunk(b, offset, len, tsHolder==null);
					if (b != null)
					{
						this.pendingTSHolder.setBlock(b);
						this.pendingTSHolder.setOffset(0);
						this.pendingTSHolder.setLen(b.length);
					}
				}
			}

			addToChunkTS(this.pendingTSHolder);
			this.pendingTSHolder = null;
		}
		this.pendingTSHolder = tsHolder;
	}
	
	/**
	 * Same one-holder delay as encryptTS, but it uses audioEncryptor and writes to the audio
	 * chunk.
	 */
	public void encryptAudioTS(CupertinoTSHolder tsHolder)
	{
		if (this.pendingAudioTSHolder != null)
		{
			synchronized(this.encLock)
			{
				if (this.audioEncryptor!=null)
				{
					byte[] b = this.pendingAudioTSHolder.getBlock();
					int offset = this.pendingAudioTSHolder.getOffset();
					int len = this.pendingAudioTSHolder.getLen();
					b = this.audioEncryptor.encryptChunk(b, offset, len, tsHolder==null);
					if (b != null)
					{
						this.pendingAudioTSHolder.setBlock(b);
						this.pendingAudioTSHolder.setOffset(0);
						this.pendingAudioTSHolder.setLen(b.length);
					}
				}
			}

			this.addToChunkAudioTS(this.pendingAudioTSHolder);
			this.pendingAudioTSHolder = null;
		}
		this.pendingAudioTSHolder = tsHolder;
	}
	
	/**
	 * Converts one packet holder into byte holders for the chunk tracks and sorts them in. Type 8
	 * is audio, type 9 is video, and types 18 and 15 are data. A null conversion result adds
	 * nothing.
	 */
	public void addToChunk(CupertinoPacketHolder holder)
	{
		CupertinoTSHolder pending = null;
		CupertinoTSHolder pendingAudio = null;
    	if (holder.getType()==8)
    	{
    		byte[] b = null;
    		// The main track's audio form follows the stream mode: raw MP3, raw AAC, or TS
    		// packets.
    		if (this.streamMode == STREAMMODE_MP3)
    			b = tsPacketizer.audioPacketsToMP3(holder.getHolders());
    		else if (this.streamMode == STREAMMODE_AAC)
				b = tsPacketizer.audioPacketsToAAC(holder.getHolders());
    		else
				b = tsPacketizer.audioPacketsToTS(holder.getHolders());
    		
			if (b != null)
			{
				pending = new CupertinoTSHolder(8, holder.getCodec(), b, 0, b.length, holder.getTimecode(), holder.getTimecode90());
				pending.setDataLen(holder.getDataLen());
			}

			// The audio-only track converts again by the holder's own codec: 2 gives MP3 and 10
			// gives AAC. Any other codec adds nothing to that track.
			if (this.audioOnly)
			{
	    		b = null;
	    		if (holder.getCodec() == 2)
	    			b = tsPacketizer.audioPacketsToMP3(holder.getHolders());
	    		else if (holder.getCodec() == 10)
					b = tsPacketizer.audioPacketsToAAC(holder.getHolders());
	    		
				if (b != null)
				{
					pendingAudio = new CupertinoTSHolder(8, holder.getCodec(), b, 0, b.length, holder.getTimecode(), holder.getTimecode90());
					pendingAudio.setDataLen(holder.getDataLen());
				}
			}
    	}
    	else if (holder.getType()==9)
    	{
    		// Codec config packets only update the TS packetizer's state and produce no chunk
    		// bytes.
    		if (holder.isCodecConfig())
    		{
    			tsPacketizer.videoCodecConfigIngest(holder.getPacket());
    		}
    		else
    		{
    			byte[] b = tsPacketizer.videoPacketToTS(holder);
    			if (b != null)
    			{
    				pending = new CupertinoTSHolder(9, holder.getCodec(), b, 0, b.length, holder.getTimecode(), holder.getTimecode90());
    				pending.setDataLen(holder.getDataLen());
    				pending.setKey(holder.isKey());
    			}
    		}
    	}
    	else if (holder.getType()==18 || holder.getType()==15)
    	{
    		// The data handler fills ID3 frames for this packet. Without a handler, or if it adds
    		// no frames, the packet is dropped.
    		ID3Frames id3Frames = null;
    		IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = this.dataHandler;
    		if (dataHandler!=null)
    		{
    	    	id3Frames = new ID3Frames();
    			
    			dataHandler.onFillChunkDataPacket(holder, holder.getPacket(), id3Frames);
    			
    	    	if (id3Frames.getSize()<=0)
    	    		id3Frames = null;
    		}
    		
	    	if (id3Frames != null)
	    	{
	    		byte[] b = null;
	    		if (this.streamMode == STREAMMODE_MP3)
				{
	    			b = tsPacketizer.dataPacketsToMP3(id3Frames);
				}
				else if (this.streamMode == STREAMMODE_AAC)
				{
					b = tsPacketizer.dataPacketsToAAC(id3Frames);
				}
	    		else
	    		{
		    		// Only the TS form takes the 90 kHz timecode for placement.
		    		b = tsPacketizer.dataPacketsToTS(id3Frames, holder.getTimecode90());
	    		}
	    		
				if (b != null)
				{
					pending = new CupertinoTSHolder(18, holder.getCodec(), b, 0, b.length, holder.getTimecode(), holder.getTimecode90());
					pending.setDataLen(holder.getDataLen());
				}
				
				if (this.audioOnly)
				{
		    		b = null;
		    		if (holder.getCodec() == 2)
		    			b = tsPacketizer.dataPacketsToMP3(id3Frames);
		    		else if (holder.getCodec() == 10)
						b = tsPacketizer.dataPacketsToAAC(id3Frames);
		    		
					if (b != null)
					{
						pendingAudio = new CupertinoTSHolder(18, holder.getCodec(), b, 0, b.length, holder.getTimecode(), holder.getTimecode90());
						pendingAudio.setDataLen(holder.getDataLen());
					}
				}
	    	}
    	}
    	
		// The main holder is sorted first, then the audio-only one. They are independent tracks.
		if (pending != null)
		{
			this.sortTS(pending, false);
		}
		if (pendingAudio != null)
		{
			this.sortAudioTS(pendingAudio, false);
		}
	}
	
	/**
	 * Records new audio codec info on both open chunks, where the end-chunk methods compare it
	 * with the previous chunk's, and logs a repeater holder for it.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.touch(System.currentTimeMillis());

		if (this.audioChunk != null)
		{
			this.audioChunk.setCodecInfoAudio(codecInfoAudio);
		}
		if (this.videoChunk != null)
		{
			this.videoChunk.setCodecInfoAudio(codecInfoAudio);
		}
		
		CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder(this.repeaterSequence);
		rh.setRepeaterType(CupertinoRepeaterHolder.REPEATER_SETCODECINFOAUDIO);
		rh.setCodecInfoAudio(codecInfoAudio);
		 
		this.repeaterSequence++;
		 
		synchronized(this.chunkLock)
		{
			this.repeaterHolders.add(rh);
		}
	}
	
	/**
	 * Same as setCodecInfoAudio, but for video codec info.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.touch(System.currentTimeMillis());

		if (this.audioChunk != null)
		{
			this.audioChunk.setCodecInfoVideo(codecInfoVideo);
		}
		if (this.videoChunk != null)
		{
			this.videoChunk.setCodecInfoVideo(codecInfoVideo);
		}
		
		CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder(this.repeaterSequence);
		rh.setRepeaterType(CupertinoRepeaterHolder.REPEATER_SETCODECINFOVIDEO);
		rh.setCodecInfoVideo(codecInfoVideo);
		 
		this.repeaterSequence++;
		 
		synchronized(this.chunkLock)
		{
			this.repeaterHolders.add(rh);
		}
	}

	
	/**
	 * Creates the audio chunk and its REPEATER_AUDIO_START holder. startChunk passes b as false.
	 */
	public void startChunkAudioTS(int chunkCounter, boolean b, int streamMode, int videoCodecId, int audioCodecId, long timecode, String encUrl, byte[] repeaterBytes)
	{
		this.touch(System.currentTimeMillis());

		 // Restore Key from encrypted repeater bytes
		 if (b && !this.repeaterKeyApplied)
		 {
			 synchronized(this.encLock)
			 {
				 if (repeaterBytes != null && repeaterKey != null)
				 {
					 if (encInfo != null)
					 {
						 byte[] keyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(repeaterBytes, this.repeaterKey);
						 if (keyBytes != null)
						 {
							 encInfo.setEncKeyBytes(keyBytes);
							 encInfo.setEncKey(BufferUtils.encodeHexString(keyBytes));
							 encInfo.setEncRepeaterBytes(repeaterBytes);
						 }
					 }
				 }
			 }
			 this.repeaterKeyApplied = true;
		 }

		 // Each chunk records the key URL and repeater bytes current at its start, and the
		 // playlist builder later emits key lines from them.
		 audioChunk = new LiveStreamPacketizerCupertinoChunk(chunkCounter);
		 audioChunk.setStartTimecode(timecode);
		 audioChunk.setCacheable(this.cacheable);
		 audioChunk.setEncUrl(encUrl);
		 audioChunk.setEncRepeaterBytes(repeaterBytes);
		 audioChunk.setStreamMode(streamMode);
		 
		 CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder(this.repeaterSequence, chunkCounter, streamMode, videoCodecId, audioCodecId, encUrl, timecode, repeaterBytes);
		 rh.setRepeaterType(CupertinoRepeaterHolder.REPEATER_AUDIO_START);
		 
		this.repeaterSequence++;
		 
		 synchronized(chunkLock)
		 {
			 repeaterHolders.add(rh);
		 }
		 
	}
	
	/**
	 * Same as startChunkAudioTS for the main track. Its repeater holder keeps the constructor's
	 * type and is not marked as audio.
	 */
	public void startChunkTS(int chunkCounter, boolean b, int streamMode, int videoCodecId, int audioCodecId, long timecode, String encUrl, byte[] repeaterBytes)
	{
		this.touch(System.currentTimeMillis());

		 // Restore Key from encrypted repeater bytes
		 if (b && !this.repeaterKeyApplied)
		 {
			 synchronized(this.encLock)
			 {
				 if (repeaterBytes != null && repeaterKey != null)
				 {
					 if (encInfo != null)
					 {
						 byte[] keyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(repeaterBytes, this.repeaterKey);
						 if (keyBytes != null)
						 {
							 encInfo.setEncKeyBytes(keyBytes);
							 encInfo.setEncKey(BufferUtils.encodeHexString(keyBytes));
							 encInfo.setEncRepeaterBytes(repeaterBytes);
						 }
					 }
				 }
			 }
			 this.repeaterKeyApplied = true;
		 }


		 videoChunk = new LiveStreamPacketizerCupertinoChunk(chunkCounter);
		 videoChunk.setStartTimecode(timecode);
		 videoChunk.setCacheable(this.cacheable);
		 videoChunk.setEncUrl(encUrl);
		 videoChunk.setEncRepeaterBytes(repeaterBytes);
		 videoChunk.setStreamMode(streamMode);
		 
		 CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder(this.repeaterSequence, chunkCounter, streamMode, videoCodecId, audioCodecId, encUrl, timecode, repeaterBytes);
		this.repeaterSequence++;
		 
		 synchronized(chunkLock)
		 {
			 repeaterHolders.add(rh);
		 }
	}
	
	/**
	 * Closes the audio chunk. It logs an end repeater holder, sets duration and the codec-change
	 * flag, logs stats, stores the chunk, trims and rebuilds the audio playlist. Each stage has
	 * its own try, so a failure in one does not skip the rest.
	 */
	public void endChunkAudioTS(long timecode)
	{
		this.touch(System.currentTimeMillis());

		 try
		 {
			 if (audioChunk != null)
			 {
				 CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder(this.repeaterSequence, audioChunk.getChunkIndex(), timecode);
				 rh.setRepeaterType(CupertinoRepeaterHolder.REPEATER_AUDIO_END);
				 this.repeaterSequence++;
				 
				 synchronized(chunkLock)
				 {
					 repeaterHolders.add(rh);				 
				 }
			 }
		 }
		 catch (Exception e)
		 {
			 WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.lastIndexOf(-1 - -6, "")+getContextStr()+Base64.endsWith("", 69 + 86)+e.toString());
		 }

		 long chunkDuration = 0;
		 try
		 {
			 if (audioChunk != null)
			 {
				 // Duration is end timecode minus start, in milliseconds; 25000 minus 15000 gives
				 // 10000.
				 chunkDuration = timecode - audioChunk.getStartTimecode();
				 
				 // The change flag needs both the previous and the current codec info non-null and
				 // unequal, so the first chunk is never flagged.
				 boolean newHeaderInfo = false;
				 if (lastAudioChunkCodecInfo != null && audioChunk.getCodecInfoAudio() != null && !lastAudioChunkCodecInfo.equals(audioChunk.getCodecInfoAudio()))
					 newHeaderInfo = true;

				 lastAudioChunkCodecInfo = audioChunk.getCodecInfoAudio();
				  
				 audioChunk.setNewCodecInfo(newHeaderInfo);
				  
				 audioChunk.setDuration(chunkDuration);
				 
				 // A maxLogChunkCount of 0 logs every chunk; otherwise only chunk indexes up to
				 // that count are logged.
				 if (maxLogChunkCount == 0 || audioChunk.getChunkIndex() <= maxLogChunkCount)
					 WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.lastIndexOf(-24 - 4, "")+getContextStr()+FileChunk.lastIndexOf(26 + 73, "")+audioChunk.getChunkIndex()+FileChunk.lastIndexOf(14 + 91, "")+audioChunk.getAudioCount()+Base64.endsWith("", 17 - 53)+chunkDuration);
				 
				 if (this.logChunkOverhead)
				 {
					 long blockBytes = 0;
					 long dataSize = audioChunk.getDataSize();
				
					 for (LiveStreamingCupertinoBlock b : audioChunk.getBlockList())
						 blockBytes += (long)b.getLen();
					
					 // Overhead is kept in hundredths of a percent. With 1100000 block bytes over
					 // 1000000 data bytes, the result is 10000*100000/1000000 = 1000, logged as
					 // 10.0.
					 long overhead = (10000*(blockBytes - dataSize)/dataSize);
					 
					 double overheadPercent = (double)overhead / 100.0;
						
					 WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.lastIndexOf(1640 / 253, "")+getContextStr()+Base64.endsWith("", 39 * 17)+audioChunk.getChunkIndex()+FileChunk.lastIndexOf(775 / 137, "")+blockBytes+""+dataSize+FileChunk.lastIndexOf(477 / 144, "")+overheadPercent+"");
				 }
			 }
		 }
		 catch (Exception e)
		 {
			 WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.lastIndexOf(-29 - -11, "")+getContextStr()+FileChunk.lastIndexOf(-35 - 35, "")+e.toString());
		 }

		 
		 try
		 {
		 	 // Falls back to the counter when there is no open chunk, so trimming still runs.
		 	 int chunkIndex = this.chunkCounter;
		     synchronized(chunkLock)
		     {
				 if (audioChunk != null)
				 {
					 audioBitrateCalc.addChunk(audioChunk.getSize(), chunkDuration);
					 audioChunkMap.put(audioChunk.getChunkIndex(), audioChunk);
					 chunkIndex = audioChunk.getChunkIndex();
				 }
				 
				 trimAudioChunks(chunkIndex);
				 buildAudioPlaylist();
		     }
		 }
		 catch (Exception e)
		 {
			 WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith("", 17 + 85)+getContextStr()+Base64.endsWith("", -49 - 35)+e.toString());
		 }
		 
		 // Cleared so that later holders have no chunk to append to until the next start.
		 audioChunk = null;
		
	}

	
	/**
	 * Closes the main chunk with the same stages as endChunkAudioTS, also comparing video codec
	 * info. It trims repeater history and counts the ended chunk.
	 */
	public void endChunkTS(long timecode)
	{
		this.touch(System.currentTimeMillis());

		 try
		 {
			 if (videoChunk != null)
			 {
				 CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder(this.repeaterSequence, videoChunk.getChunkIndex(), timecode);
				 this.repeaterSequence++;
				 
				 synchronized(chunkLock)
				 {
					 repeaterHolders.add(rh);				 
				 }
			 }
		 }
		 catch (Exception e)
		 {
			 WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.lastIndexOf(-2 - 39, "")+getContextStr()+FileChunk.lastIndexOf(6 + 107, "")+e.toString());
		 }

		 long chunkDuration = 0;
		 try
		 {
			 if (videoChunk != null)
			 {
				 chunkDuration = timecode - videoChunk.getStartTimecode();
				 
				 boolean newHeaderInfo = false;
				 // Either a changed audio or a changed video codec info marks the chunk, and
				 // buildVideoPlaylist writes an extra line before such a chunk.
				 if (lastAudioCodecInfo != null && videoChunk.getCodecInfoAudio() != null && !lastAudioCodecInfo.equals(videoChunk.getCodecInfoAudio()))
					 newHeaderInfo = true;
				 if (lastVideoCodecInfo != null && videoChunk.getCodecInfoVideo() != null && !lastVideoCodecInfo.equals(videoChunk.getCodecInfoVideo()))
					 newHeaderInfo = true;
				 
				 lastAudioCodecInfo = videoChunk.getCodecInfoAudio();
				 lastVideoCodecInfo = videoChunk.getCodecInfoVideo();
				  
				 videoChunk.setNewCodecInfo(newHeaderInfo);
				  
				 videoChunk.setDuration(chunkDuration);
				 
				 if (maxLogChunkCount == 0 || videoChunk.getChunkIndex() <= maxLogChunkCount)
					 WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith("", 9 * 35)+getContextStr()+FileChunk.lastIndexOf(61 * 55, "")+videoChunk.getChunkIndex()+Base64.endsWith("", 52 - 36)+videoChunk.getAudioCount()+""+videoChunk.getVideoCount()+""+videoChunk.getVideoKeyCount()+Base64.endsWith("", 664 / 160)+chunkDuration);
				 
				 if (this.logChunkOverhead)
				 {
					 long blockBytes = 0;
					 long dataSize = videoChunk.getDataSize();
				
					 for (LiveStreamingCupertinoBlock b : videoChunk.getBlockList())
						 blockBytes += (long)b.getLen();
					
					 long overhead = (10000*(blockBytes - dataSize)/dataSize);
					 
					 double overheadPercent = (double)overhead / 100.0;
						
					 WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.endsWith("", -35 - 54)+getContextStr()+Base64.endsWith("", 553 / 161)+videoChunk.getChunkIndex()+Base64.endsWith("", 11 - 57)+blockBytes+""+dataSize+Base64.endsWith("", 61 * 33)+overheadPercent+"");
				 }
			 }
		 }
		 catch (Exception e)
		 {
			 WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.lastIndexOf(-63 - 52, "")+getContextStr()+Base64.endsWith("", 1173 / 246)+e.toString());
		 }

		 
		 try
		 {
		 	 int chunkIndex = this.chunkCounter;
		     synchronized(chunkLock)
		     {
				 if (videoChunk != null)
				 {
					videoBitrateCalc.addChunk(videoChunk.getSize(), chunkDuration);
						
					this.chunkMap.put(videoChunk.getChunkIndex(), videoChunk);
					chunkIndex = videoChunk.getChunkIndex();
				 }
				 
				 // Trims against the chunk just stored, which also ages out repeater holders.
				 trimChunks(chunkIndex);
				 buildVideoPlaylist();
		     }
		 }
		 catch (Exception e)
		 {
			 WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith("", 57 * 31)+getContextStr()+FileChunk.lastIndexOf(264 / 54, "")+e.toString());
		 }
		 
		 this.endedChunkCount++;
		 videoChunk = null;
	}

	
	/**
	 * Logs the holder as a REPEATER_AUDIO_TS repeater item tagged with the chunk index, then
	 * appends its bytes and counts to the open audio chunk.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder tsHolder)
	{
		this.touch(System.currentTimeMillis());

		 CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder(this.repeaterSequence, audioChunk.getChunkIndex(), tsHolder);
		 rh.setRepeaterType(CupertinoRepeaterHolder.REPEATER_AUDIO_TS);
		 this.repeaterSequence++;
		 
		 synchronized(chunkLock)
		 {
			 repeaterHolders.add(rh);
		 }
		 
		// Type 8 raises the audio count and type 9 raises the video and key counts. Every holder's
		// bytes are appended, and its payload length is added to the data size used by the
		// overhead log.
		if (audioChunk != null)
		 {
			 byte[] b = tsHolder.getBlock();
			 switch (tsHolder.getType())
			 {
				 case 8:
					 this.audioChunk.incAudioCount();
					 break;
				 case 9:
					 this.audioChunk.incVideoCount();
					 if (tsHolder.isKey())
						 this.audioChunk.incVideoKeyCount();
					 break;
				 default:
					 break;
		 	}
			 
			this.audioChunk.addBlock(b, tsHolder.getOffset(), tsHolder.getLen());
			this.audioChunk.incDataSize(tsHolder.getDataLen());
		 }
	}
	
	/**
	 * Main-track counterpart of addToChunkAudioTS. The holder is logged for repeaters before its
	 * bytes go into the open chunk.
	 */
	public void addToChunkTS(CupertinoTSHolder tsHolder)
	{
		this.touch(System.currentTimeMillis());

		 CupertinoRepeaterHolder rh = new CupertinoRepeaterHolder(this.repeaterSequence, videoChunk.getChunkIndex(), tsHolder);
		 this.repeaterSequence++;
		 
		 synchronized(chunkLock)
		 {
			 repeaterHolders.add(rh);
		 }
		 
		if (videoChunk != null)
		 {
			 byte[] b = tsHolder.getBlock();
			 switch (tsHolder.getType())
			 {
				 case 8:
					 this.videoChunk.incAudioCount();
					 break;
				 case 9:
					 this.videoChunk.incVideoCount();
					 if (tsHolder.isKey())
						 this.videoChunk.incVideoKeyCount();
					 break;
				 default:
					 break;
		 	}
			 
			 this.videoChunk.addBlock(b, tsHolder.getOffset(), tsHolder.getLen());
			 this.videoChunk.incDataSize(tsHolder.getDataLen());
		 }
	}
	
	
	/**
	 * Returns the newest repeater sequence, or -1 when the list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long result = -1;
		
		synchronized (chunkLock)
		{
			int rsize = repeaterHolders.size();
			if (rsize > 0)
			{
				result = repeaterHolders.get(rsize-1).getSequence();
			}
		}

		return result;
	}
	
	/**
	 * Appends to items every repeater holder from sequence seq onward, or all holders when seq is
	 * negative. It relies on the list holding consecutive sequence numbers.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> items, long seq)
	{
		synchronized (chunkLock)
		{
			if (seq < 0)
			{
				items.addAll(this.repeaterHolders);
			}
			else
			{
				int rsize = repeaterHolders.size();
				if (rsize > 0)
				{
					long seq1 = repeaterHolders.get(0).getSequence();
					// If the oldest holder is 100 and seq is 105, copying starts at position 5. A
					// seq below 100 (already trimmed) or past the newest adds nothing.
					int index = (int)(seq-seq1);
					if (index >= 0)
					{
						for (int i = index; i < rsize; i++)
							items.add(repeaterHolders.get(i));
					}
				}
			}
		}
	}
	
	/**
	 * Drops the oldest audio chunks until at most maxChunks remain.
	 */
	private final void trimAudioChunks(int chunkCounter)
	{
    	while (this.audioChunkMap.size() > this.maxChunks)
        {
            this.audioChunkMap.remove(this.audioChunkMap.firstKey());
        }
	}
	
	
	/**
	 * Drops the oldest chunks until at most maxChunks remain, then drops repeater holders from the
	 * front while they belong to chunks more than repeaterChunkCount behind.
	 */
	private final void trimChunks(int chunkCounter)
	{
    	while (this.chunkMap.size() > this.maxChunks)
        {
            this.chunkMap.remove(this.chunkMap.firstKey());
        }
    	
    	int rsize = repeaterHolders.size();
    	while (rsize > 0)
    	{
    		CupertinoRepeaterHolder ra = repeaterHolders.get(0);
    		// With chunkCounter 12 and repeaterChunkCount 3, holders of chunks below 9 go. The
    		// scan stops at the first one kept, so it assumes holders arrive in chunk order.
    		if (ra.getChunkId() < (chunkCounter-this.repeaterChunkCount))
    		{
    			repeaterHolders.remove(0);
    			rsize--;
    		}
    		else
    		{
    			break;
    		}
    	}
	}
	

    /**
     * Maps a chunk filename to its index and looks it up. An index below zero, a trimmed chunk or
     * a parse error all give null, and the error is logged.
     */
    public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String file)
    {
    	LiveStreamPacketizerCupertinoChunk result = null;
        try
        {
        	int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(file);
        	if (chunkIndex>=0)
        	{
        		synchronized(this.chunkLock)
        		{
        			result = this.chunkMap.get(new Integer(chunkIndex));
        		}
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.endsWith("", 513 / 103)+e.toString());
        }
        return result;
    }
    
    /**
     * Same lookup as getChunkByFilename, but in the audio chunk map.
     */
    public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String file)
    {
    	LiveStreamPacketizerCupertinoChunk result = null;
        try
        {
        	int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(file);
        	if (chunkIndex>=0)
        	{
        		synchronized(this.chunkLock)
        		{
        			result = this.audioChunkMap.get(new Integer(chunkIndex));
        		}
        	}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.lastIndexOf(59 * 13, "")+e.toString());
        }
        return result;
    }
    
    /**
     * Exposes the lock so callers can read several playlist strings as one consistent set.
     */
    public Object getPlaylistLock()
    {
    	return playlistLock;
    }
    
    public String getPlaylistStr()
    {
        String result = "";
        synchronized(this.playlistLock)
        {
            result = playlistStr;
        }
        return result;
    }
    
    public String getCodecsStr()
    {
        String result = null;
        synchronized(this.playlistLock)
        {
            result = codecsStr;
        }
        return result;
    }
    
    public String getResolutionStr()
    {
        String result = null;
        synchronized(this.playlistLock)
        {
            result = resolutionStr;
        }
        return result;
    }

    public String getPlaylistAudioStr()
    {
        String result = "";
        synchronized(this.playlistLock)
        {
            result = playlistAudioStr;
        }
        return result;
    }
    
    public String getCodecsAudioStr()
    {
        String result = null;
        synchronized(this.playlistLock)
        {
            result = codecsAudioStr;
        }
        return result;
    }

    /**
     * True while the published main playlist still equals a fixed string that the builders never
     * produce once chunks exist.
     */
    public boolean isEmptyPlaylist()
    {
        boolean result = false;
        synchronized(this.playlistLock)
        {
            result = playlistStr.equals(Base64.endsWith("", 99 - 46));
        }
        return result;
    }
    
    public boolean isEmptyAudioPlaylist()
    {
        boolean result = false;
        synchronized(this.playlistLock)
        {
            result = playlistAudioStr.equals(FileChunk.lastIndexOf(13 * 45, ""));
        }
        return result;
    }


    
    /**
     * Builds the audio playlist text from the newest playlistChunkCount audio chunks and publishes
     * it with the codecs string. It runs under chunkLock from endChunkAudioTS.
     */
    private final void buildAudioPlaylist()
    {
    	
        StringBuffer buf = new StringBuffer();
        buf.append(Base64.endsWith("", 628 / 137));

        String codecsAudioStr = null;
        
        try
        {
        	int cl = this.audioChunkMap.size();
            if (cl > 0)
            {
            	// With 10 chunks and playlistChunkCount 3, startPos is 7, so offsets 7 to 9 from
            	// the oldest chunk are listed; fewer chunks than the window start at 0.
            	int startPos = 0;
            	if (cl > 0)
            		startPos = cl - this.playlistChunkCount;
            	if (startPos < 0)
            		startPos = 0;
            	
                // The preset text is discarded once there are chunks to list.
                buf.setLength(0);

                // Chunks are looked up as firstChunk+i, which assumes the map holds consecutive
                // indexes. lastChunk is the first listed chunk, and its index goes into the
                // header.
                int firstChunk = this.audioChunkMap.get(this.audioChunkMap.firstKey()).getChunkIndex();
                LiveStreamPacketizerCupertinoChunk lastChunk = this.audioChunkMap.get(new Integer(firstChunk+startPos));

                buf.append(
                    FileChunk.lastIndexOf(70 - 39, ""));
                
                // The stored maximum is reset to the target when unset or above five targets, then
                // raised to the longest listed chunk. With a target of 10000 and a stored 60000,
                // it drops to 10000, and a listed 10400 then raises it to 10400.
                if (audioPlaylistMaxDuration < 0 || audioPlaylistMaxDuration > (this.chunkDurationTarget*5))
                	audioPlaylistMaxDuration = this.chunkDurationTarget;

                for (int i = startPos; i < cl; i++)
                {
                    LiveStreamPacketizerCupertinoChunk cupertinoChunk = this.audioChunkMap.get(new Integer(firstChunk+i));
                    if (cupertinoChunk.getDuration() > audioPlaylistMaxDuration)
                    	audioPlaylistMaxDuration = cupertinoChunk.getDuration();
                }
                
                buf.append(FileChunk.lastIndexOf(51 + 100, "")+(this.cacheable?FileChunk.lastIndexOf(631 / 135, ""):Base64.endsWith("", -32 - 50))+"\n");
                buf.append(Base64.endsWith("", -54 - 27)+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(audioPlaylistMaxDuration)+"\n");
                buf.append(FileChunk.lastIndexOf(245 / 39, "")+lastChunk.getChunkIndex()+"\n");

                String lastEncUrl = "";
                
                for (int i = startPos; i < cl; i++)
                {
                    LiveStreamPacketizerCupertinoChunk cupertinoChunk = this.audioChunkMap.get(new Integer(firstChunk+i));
                    // The codecs string comes from the first listed chunk that yields one.
                    if (codecsAudioStr == null)
                    	codecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(cupertinoChunk.getCodecInfoAudio());
                    
                    
                	// A key line is written only when a chunk's key URL is non-empty and differs,
                	// ignoring case, from the last one written, so runs of chunks sharing a key
                	// get one line.
                	String currentEncUrl = cupertinoChunk.getEncUrl();
                	if (currentEncUrl != null && currentEncUrl.length()>0 && lastEncUrl.equalsIgnoreCase(currentEncUrl) == false)
                	{
                		String encKeyLine = Base64.endsWith("", 3 * 3).replace("", FileChunk.lastIndexOf(15 * 9, ""));
                		encKeyLine = encKeyLine.replace(FileChunk.lastIndexOf(57 * 59, ""), currentEncUrl+(currentEncUrl.indexOf("")>=0?"":"")+FileChunk.lastIndexOf(121 + 27, ""));
                		
                		buf.append(encKeyLine+"\n");
                		lastEncUrl = currentEncUrl;
                	}

                    
                	String playlistItemStr = (this.playlistFlag?Base64.endsWith("", 732 / 145):Base64.endsWith("", 188 / 62));
                    buf.append(Base64.endsWith("", 69 + 54) + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(cupertinoChunk.getDuration()) + "" + this.titleStr + "\n");
                    buf.append(playlistItemStr.replace(FileChunk.lastIndexOf(126 + 36, ""), "".replace(FileChunk.lastIndexOf(22 - -33, ""), cupertinoChunk.getChunkIndex()+"")).replace(FileChunk.lastIndexOf(47 * 9, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(cupertinoChunk.getStreamMode()))+"\n");
                    
                }
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.lastIndexOf(126 + 15, "")+e.toString());
        	e.printStackTrace();
        }
        
        // Publishes the text and codecs string together under the playlist lock.
        synchronized (this.playlistLock)
        {
        	this.codecsAudioStr = codecsAudioStr;
        	this.playlistAudioStr = buf.toString();
        }
    }
    
    
    
    
    /**
     * Builds the main playlist the same way as buildAudioPlaylist. It also collects video codecs
     * and resolution, and marks chunks flagged with new codec info. It is called under chunkLock.
     */
    private final void buildVideoPlaylist()
    {
        StringBuffer buf = new StringBuffer();
        buf.append(Base64.endsWith("", 33 + 51));
        
        String codecsAudioStr = null;
        String codecsVideoStr = null;
        String resolutionStr = null;
        
        try
        {
            int cl = this.chunkMap.size();
            if (cl > 0)
            {
            	int startPos = 0;
            	if (cl > 0)
            		startPos = cl - this.playlistChunkCount;
            	if (startPos < 0)
            		startPos = 0;
            	
                buf.setLength(0);

                int firstChunk = this.chunkMap.get(this.chunkMap.firstKey()).getChunkIndex();
                LiveStreamPacketizerCupertinoChunk lastChunk = this.chunkMap.get(new Integer(firstChunk+startPos));

                buf.append(
                    Base64.endsWith("", 33 * 9));

                if (videoPlaylistMaxDuration < 0 || videoPlaylistMaxDuration > (this.chunkDurationTarget*5))
                	videoPlaylistMaxDuration = this.chunkDurationTarget;

                for (int i = startPos; i < cl; i++)
                {
                    LiveStreamPacketizerCupertinoChunk cupertinoChunk = this.chunkMap.get(new Integer(firstChunk+i));
                    if (cupertinoChunk.getDuration() > videoPlaylistMaxDuration)
                    	videoPlaylistMaxDuration = cupertinoChunk.getDuration();
                }

                buf.append(FileChunk.lastIndexOf(661 / 160, "")+(this.cacheable?FileChunk.lastIndexOf(-18 - 23, ""):Base64.endsWith("", 21 * 53))+"\n");
                buf.append(FileChunk.lastIndexOf(343 / 89, "")+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(videoPlaylistMaxDuration)+"\n");
                buf.append(FileChunk.lastIndexOf(97 + 109, "")+lastChunk.getChunkIndex()+"\n");

                String lastEncUrl = "";
                
                for (int i = startPos; i < cl; i++)
                {
                    LiveStreamPacketizerCupertinoChunk cupertinoChunk = this.chunkMap.get(new Integer(firstChunk+i));
                    if (codecsAudioStr == null)
                    	codecsAudioStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(cupertinoChunk.getCodecInfoAudio());
                    
                    
                    if (codecsVideoStr == null)
                    	codecsVideoStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(cupertinoChunk.getCodecInfoVideo(), this.forceH264BaselineProfile);

                    if (resolutionStr == null)
                    	resolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(cupertinoChunk.getCodecInfoVideo());

                    String currentEncUrl = cupertinoChunk.getEncUrl();
                	if (currentEncUrl != null && currentEncUrl.length()>0 && lastEncUrl.equalsIgnoreCase(currentEncUrl) == false)
                	{
                		String encKeyLine = Base64.endsWith("", 57 * 13).replace("", Base64.endsWith("", 741 / 135));
                		encKeyLine = encKeyLine.replace(FileChunk.lastIndexOf(25 + 26, ""), currentEncUrl+(currentEncUrl.indexOf("")>=0?"":"")+FileChunk.lastIndexOf(61 * 63, ""));
                		
                		buf.append(encKeyLine+"\n");
                		lastEncUrl = currentEncUrl;
                	}
                    
                	String playlistItemStr = (this.playlistFlag?FileChunk.lastIndexOf(45 * 33, ""):Base64.endsWith("", -61 - 39));
                	// Chunks whose codec info changed from the previous chunk get an extra line
                	// before their entry.
                	if (cupertinoChunk.isNewCodecInfo())
                		buf.append(FileChunk.lastIndexOf(39 * 33, ""));
                	
                    buf.append(FileChunk.lastIndexOf(9 * 57, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(cupertinoChunk.getDuration()) + "" + this.titleStr + "\n");
                    buf.append(
                		playlistItemStr
                			.replace(FileChunk.lastIndexOf(21 + 63, ""), "".replace(FileChunk.lastIndexOf(23 - 20, ""), cupertinoChunk.getChunkIndex()+""))
                			.replace(FileChunk.lastIndexOf(-37 - 42, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(cupertinoChunk.getStreamMode()))+"\n");
                }
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.lastIndexOf(210 / 51, "")+e.toString());
        	e.printStackTrace();
        }
        
        String codecsStr = null;
        
        // The codecs string joins video and audio with a separator when both exist, uses whichever
        // one exists otherwise, and is null when neither does.
        synchronized (this.playlistLock)
        {
        	if (codecsVideoStr != null && codecsAudioStr != null)
        		codecsStr = codecsVideoStr + FileChunk.lastIndexOf(21 * 29, "") + codecsAudioStr;
        	else if (codecsVideoStr != null)
        		codecsStr = codecsVideoStr;
        	else if (codecsAudioStr != null)
        		codecsStr = codecsAudioStr;
        	else
        		codecsStr = null;
        	
        	this.codecsStr = codecsStr;
        	this.resolutionStr = resolutionStr;
        	this.playlistStr = buf.toString();
        }
    }

    public String getTitleStr()
    {
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	public boolean isAudioOnlyRendition()
	{
		return this.audioOnly;
	}
	
	/**
	 * Window bitrate plus the ID3 header and footer bytes spread over the chunk duration target. A
	 * 500-byte header with a 10000 ms target adds 500*8*1000/10000 = 400 bits per second.
	 */
	public long getCalculatedBitrate()
	{
		long bitrate = 0;
		
		synchronized (chunkLock)
		{
			bitrate = videoBitrateCalc.getBitrate();
			// A target of 0 skips the ID3 share instead of dividing by zero.
			if (this.chunkDurationTarget>0)
			{
				bitrate += (videoHeaderId3.getSize()*8L*1000L)/this.chunkDurationTarget;
				bitrate += (videoFooterId3.getSize()*8L*1000L)/this.chunkDurationTarget;
			}
		}
		return bitrate;
	}
	
	/**
	 * Audio-track counterpart of getCalculatedBitrate, using the audio window and the audio ID3
	 * frames.
	 */
	public long getCalculatedAudioBitrate()
	{
		long bitrate = 0;
		
		synchronized (chunkLock)
		{
			bitrate = audioBitrateCalc.getBitrate();
			if (this.chunkDurationTarget>0)
			{
				bitrate += (audioHeaderId3.getSize()*8L*1000L)/this.chunkDurationTarget;
				bitrate += (audioFooterId3.getSize()*8L*1000L)/this.chunkDurationTarget;
			}
		}
		return bitrate;
	}
	
    
    /**
     * Returns the live frames object; changes apply from the next chunk that serializes it.
     */
    public ID3Frames getID3FramesHeader()
    {
    	return videoHeaderId3;
    }
    
    public ID3Frames getID3FramesFooter()
    {
    	return videoFooterId3;
    }

    public ID3Frames getID3FramesHeaderAudio()
    {
    	return audioHeaderId3;
    }
    
    public ID3Frames getID3FramesFooterAudio()
    {
    	return audioFooterId3;
    }

	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}

	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}

	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler)
	{
		this.dataHandler = dataHandler;
	}
    
}

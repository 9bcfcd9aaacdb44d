/*
 * Turns an RTP stream that carries an MPEG-2 Transport Stream into audio and video packets written
 * to the server's tracks. handleRTPPacket strips an RTP header when one is present and passes the
 * payload to handleRTPPacketInner. That method walks each 188-byte TS packet and routes it by PID:
 * PID 0 goes to the PAT reader, the PMT PIDs learned there go to parsePMT, and the chosen audio
 * and video PIDs go to PES handling. parsePMT picks the elementary streams and creates the audio
 * and video tracks, so PES data is ignored until a PAT and a PMT have been read. Payload bytes
 * collect in instance fields between startAudioPES/startVideoPES and
 * writeAudioPacket/writeVideoPacket, which split, convert and write finished frames. All of this
 * state belongs to one instance and one incoming stream.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Acts as its own IRTPTimecodeProvider: startup registers the instance with its RTCP event
 * handler, and getAdjTimecode answers the handler's timecode queries.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public final static String MPEGTSTRACKNAME_VIDEO = "";
	public final static String MPEGTSTRACKNAME_AUDIO = ""; 
	public final static String MPEGTSTRACKNAME_TRANSPORT = ""; 
	
	/**
	 * Every TS packet has this fixed size. handleRTPPacketInner steps through the RTP payload by
	 * this amount and takes each packet's payload length as this value minus the current header
	 * position.
	 */
	public final static int TS_PACKETLEN = 188;
	public final static int TS_RTPHEADER = 12; // standard RTP header
	public final static int TS_SYNCBYTE = 0x47;
	public final static int TS_CONTINUITYOFFSET = 3; // offset of the continuity counter byte
	/**
	 * Only SPLICECOMMANDTYPE_SPLICEINSERT is decoded in the splice-info handling. Any other
	 * command type is logged, and parsing of that section stops before its descriptors.
	 */
	public final static int SPLICECOMMANDTYPE_SPLICENULL = 0x00;
	public final static int SPLICECOMMANDTYPE_SPLICESCHEDULE = 0x04;
	public final static int SPLICECOMMANDTYPE_SPLICEINSERT = 0x05;
	public final static int SPLICECOMMANDTYPE_TIMESIGNAL = 0x06;
	public final static int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 0x07;
	public final static int SPLICECOMMANDTYPE_PRIVATECOMMAND = 0xff;

	public final static int STREAMTYPE_VIDEO_H264 = 0x1b;
	public final static int STREAMTYPE_VIDEO_MPEG2 = 0x02;
	public final static int STREAMTYPE_VIDEO_MPEG4 = 0x10;
	
	/**
	 * Each row pairs a PMT stream type (column 0) with the codec id returned for it (column 1).
	 * streamTypeToVideoCodec scans the rows in order, and the first match wins.
	 */
	public final static int[][] STREAMTYPES_VIDEO =
	{
	};
	
	public final static int STREAMTYPE_AUDIO_AAC_1 = 0x0f;
	public final static int STREAMTYPE_AUDIO_AAC_2 = 0x11;
	public final static int STREAMTYPE_AUDIO_MP3_1 = 0x03;
	public final static int STREAMTYPE_AUDIO_MP3_2 = 0x04;
	
	/**
	 * Same layout as STREAMTYPES_VIDEO, searched by streamTypeToAudioCodec. The returned codec ids
	 * are later compared with 10 (handled as AAC) and 2 (handled as MP3).
	 */
	public final static int[][] STREAMTYPES_AUDIO = 
	{
	};
	
	private RTPSequence sequence = new RTPSequence();
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
    /**
     * getAdjTimecode returns -1 for as long as this holds -1.
     */
    private long syncTimecode = -1;
    private long lastTimestamp = -1;
    /**
     * Copied from the track in startup.
     */
    private boolean waitForFirstEnd = true;
    private int frameCount = 0;
    /**
     * parsePAT stores here the PID of the PAT entry whose program number is 0. Packets on this PID
     * are only reported when verbosePrint is set.
     */
    private int patPID = -1; // PID listed for program number 0
	/**
	 * The PID of every other PAT entry. Packets on these PIDs are read as PMT sections. Entries
	 * are only ever added, so a PID stays mapped even after a later PAT no longer lists it.
	 */
	private Set<Integer> pmtPIDs = new HashSet<Integer>();
    /**
     * Stays -1 until parsePMT selects a video stream. PES handling runs only for packets whose PID
     * equals videoPID or audioPID.
     */
    private int videoPID = -1;
    private int audioPID = -1;
    /**
     * When >= 0, parsePMT accepts only the video stream with exactly this PID; the same applies to
     * streamAudioPID for audio. Both are set in startup.
     */
    private int streamVideoPID = -1; // stream property
    private int streamAudioPID = -1; // stream property
    /**
     * When set and no audio PID is locked, parsePMT picks the audio stream whose language
     * descriptor matches this value, compared in lower case.
     */
    private String audioLanguage = null;
    private int programID = -1;	// negative = any program
    private boolean verbosePrint = false; // enable debug prints
    private boolean unusedFlag = false;
    // audio track
    private RTPTrack audioTrack = null; 
    /**
     * Created by parsePMT on the first video selection and added to the stream, just as audioTrack
     * is on the first audio selection.
     */
    private RTPTrack videoTrack = null;
    /**
     * Timecode of the video frame in progress. A new PES with the same videoTimecode is treated as
     * a repeat and merged into that frame instead of starting a new one.
     */
    private long lastVideoTimecode = -1;
    private long videoTimecode = -1;
    private int audioCodec = -1;
    /**
     * Payload length announced by the current audio PES header, or -1 when no audio PES is open.
     * writeAudioPacket writes only when payloadReceived equals this value.
     */
    private int expectedPayloadLen = -1;
    private int payloadReceived = 0;
    private boolean waitingCodecConfig = true; // if true, then we are still waiting for codec config
    /**
     * Constructed with 33, which matches the bit width of the PTS and DTS values decoded in
     * handleRTPPacketInner.
     */
    private RolloverLong audioTimecode = new RolloverLong(33);
    /**
     * Reused for every audio frame. Its fragments are cleared before each frame is written.
     */
    private RTPPacket audioPacket = new RTPPacket();
    /**
     * startAudioPES sets this to 7 for AAC. appendAudioPayload lowers it as it drops header bytes,
     * so the skip can span several TS packets.
     */
    private int headerSkip = 0; // number of header bytes still to skip in the audio payload
	/**
	 * Stays -1 until the first AAC frame is seen. After that, each new frame header is compared
	 * with this value and lastChannelIndex, and any difference produces a new codec config.
	 */
	private int lastRateIndex = -1;
	private int lastChannelIndex = -1;
	private boolean codecConfigPending = false; // flag that we have a pending codec config packet awaiting write
	private int fragmentMode = 0; // 0 = undefined, 1 = PES holds more than one frame, -1 = PES holds a single frame
	/**
	 * When true, each PES is assumed to start on a frame boundary. When false, payload is buffered
	 * and split into frames, and any partial frame is carried over to the next PES.
	 */
	private boolean frameAligned = true;
	/**
	 * True selects the branch that starts frames at PES boundaries. False holds the first two TS
	 * payloads of a new PES and starts the frame at the first H.264 start code found in them.
	 */
	private boolean pacedVideo = true;
    private int repeatCount = 0; // number of video PES packets seen with a repeated timecode
    /**
     * Upper bound on how many PES in a row with the same timecode are merged into one frame. init
     * can override it from a property.
     */
    private int maxRepeat = 30;
    /**
     * Stays false until the first video frame has been started. Until then nothing is written or
     * merged on the video side.
     */
    private boolean videoStarted = false;
    // for non-paced video mode
    private byte[] pendingVideoBuf = null;
    private int pendingVideoLen = 0;
    private int pendingVideoCount = 0;
    private long pendingTimecode = 0;
    private long pendingTimecodeOffset = 0;
    private int pendingHeaderLen = 0;
	// audio PES state
    private byte[] audioBuffer = null;
    /**
     * Bytes after the last complete frame of the previous audio PES. They are copied to the front
     * of the next audioBuffer before frames are split.
     */
    private byte[] audioLeftover = null;
    /**
     * Largest audio frame seen so far. writeAudioPacket keeps a leftover only if it is at most
     * three times this size.
     */
    private int maxFrameSize = -1; // maximum audio frame size seen
    /**
     * Ensures the "RTP header found" message is logged only once per instance.
     */
    private boolean loggedTransportInfo = false;
    // continuity counter
    private int continuityCounter = -1;
    private boolean continuityOK = true;
    /**
     * Same scheme as continuityCounter, applied to the video PID.
     */
    private int videoContinuity = -1;
    private boolean videoContinuityOK = true;
    /**
     * Besides controlling logging, when this is true a video continuity break makes
     * writeVideoPacket drop the frame.
     */
    private boolean logSpliceInfo = false;
    private boolean warnOnMismatch = false; // output warning log message if number of payload bytes don't match packet length info
    // video params
	private int videoCodec = -1;
	private int expectedVideoLen = -1;
	private int videoPayloadLen = 0;
	/**
	 * No video frame is written until a codec config has been found and written; after that this
	 * stays false.
	 */
	private boolean codecConfigNeeded = true;
	/**
	 * Holds the DTS of the current video PES, or its PTS when the PES has no DTS.
	 */
	private RolloverLong videoTimecodeRollover = new RolloverLong(33);
	private RolloverLong videoDtsRollover = new RolloverLong(33);
	private boolean hasDts = false;
	private RolloverLong videoPtsRollover = new RolloverLong(33);
	private boolean hasPts = false;
	/**
	 * Reused for every video frame. startVideoPES and writeVideoPacket both clear its fragments.
	 */
	private RTPPacket videoPacket = new RTPPacket();
	private int videoFragmentCount = 0;
    private PendingFragment pendingFragment = new PendingFragment();
    private RTPPacketFragment currentFragment = null;
    private int pendingCount = 0;
    private boolean pendingFlag = false;
    private Set<Integer> loggedAudioPIDs = new HashSet<Integer>();
	private Set<Integer> loggedPrograms = new HashSet<Integer>();
    private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
    private int tempChunkCount = 0;
    private ITranscode transcoder = null;

    private int packetPID = -1;
    private int packetOffset = -1;
    private byte[] currentBuffer = null;
    private int currentOffset = 0;
    private long firstTimecode = -1, firstTimecodeOffset = -1;
    
    // hold back one H264 frame so that its timecode can be adjusted against the next one
    private boolean bufferFrames = false;
    /**
     * Copy of the most recent H.264 frame when bufferFrames is on. It is written only once the
     * next frame's timecode is known, so its own timecode can still be adjusted.
     */
    private RTPPacket heldPacket = null;
    /**
     * Highest timecode written so far from heldPacket. It is the lower end of the midpoint used to
     * reposition a held frame.
     */
    private long lastHeldTimecode = -1;
    
    // SCTE-35 splice info support
    private boolean scte35Enabled = false;
    
	private RolloverLong pcrRollover = new RolloverLong(33);
    
    private byte[] spareBuffer = null;
    private int spareIndex = -1;
    private int spareCount = 0;
    /**
     * PID of the first PMT stream of type 0x86 seen while SCTE-35 support is on. Its sections are
     * decoded and printed to standard output.
     */
    private int spliceInfoPID = -1;
    
    /**
     * Limits how often the per-packet warnings are logged.
     */
    private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
    
    // for MP3 audio parsing
    private MP3HeaderData mp3HeaderData = null;
    /**
     * Four-byte window that MP3 header checks copy into. Both it and mp3HeaderData are created on
     * the first MP3 check.
     */
    private byte[] mp3HeaderBytes = null;
    
    // for PAT & PMT packets
    private Map<Integer, PMTHolder> pmtHolders = new HashMap<Integer, PMTHolder>();
    /**
     * PAT section still waiting for continuation packets, or null when none is pending. PMT
     * sections in progress are kept per TS PID in pmtHolders.
     */
    private PATHolder patHolder = null;

    /**
     * Static, so one value is shared by all instances; it is added to every decoded PTS and DTS.
     */
    public static long debugTSOffset = 0;
    public static void setDebugTSOffset(long value)
    {
		System.out.println(Base64.endsWith("", 59 - 44) + value);
    	debugTSOffset = value;
    }
    
	public RTPDePacketizerMPEGTS()
	{
	}

	/**
	 * Runs the base initialization, sets the default packet types and codecs, and reads the
	 * behaviour switches from the properties. frameAligned, pacedVideo and bufferFrames are each
	 * read under two keys, and the second read uses the first result as its default, so the second
	 * key wins when both are set.
	 */
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpItem)
	{
		super.init(rtpContext, rtpItem);
		if (debugLog)
    		WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 94 - 24));
		
		// Types 8 and 9 mark audio and video. The codec defaults here are replaced in parsePMT by
		// the codec of the selected stream.
		audioPacket.setType(8); // audio
		audioPacket.setCodec(10);
		audioPacket.setFrameType(15);
		audioPacket.setDebugLog(debugLog);
		videoPacket.setType(9); // video
		videoPacket.setCodec(7);
		videoPacket.setDebugLog(debugLog);
				
		frameAligned = properties.getPropertyBoolean(Base64.endsWith("", -18 - -19), frameAligned);
		frameAligned = properties.getPropertyBoolean(FileChunk.lastIndexOf(59 + 74, ""), frameAligned);
		pacedVideo = properties.getPropertyBoolean(FileChunk.lastIndexOf(614 / 201, ""), pacedVideo);
		pacedVideo = properties.getPropertyBoolean(Base64.endsWith("", 806 / 192), pacedVideo);
		bufferFrames = properties.getPropertyBoolean(FileChunk.lastIndexOf(40 + 105, ""), bufferFrames);
		bufferFrames = properties.getPropertyBoolean(FileChunk.lastIndexOf(49 + 68, ""), bufferFrames);
		scte35Enabled = properties.getPropertyBoolean(FileChunk.lastIndexOf(963 / 153, ""), scte35Enabled);
		logSpliceInfo = properties.getPropertyBoolean(FileChunk.lastIndexOf(4 + 121, ""), logSpliceInfo);
		warnOnMismatch = properties.getPropertyBoolean(FileChunk.lastIndexOf(37 * 45, ""), warnOnMismatch);
		maxRepeat = properties.getPropertyInt(FileChunk.lastIndexOf(441 / 66, ""), maxRepeat);
		
		// Logs only the switches whose value differs from the field's initial default.
		if (frameAligned != true)
			WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 7 * 59) + frameAligned);
		if (pacedVideo != true)
			WMSLoggerFactory.getLogger(null).info(FileChunk.lastIndexOf(-41 - -29, "") + pacedVideo);
		if (bufferFrames != false)
			WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 413 / 98) + bufferFrames);
		if (logSpliceInfo != false)
			WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 48 - -12));
		if (warnOnMismatch != false)
			WMSLoggerFactory.getLogger(null).info(FileChunk.lastIndexOf(49 - 5, ""));
	}
	
	/**
	 * Returns the codec id of the first row whose stream type matches, or -1. parsePMT treats any
	 * value >= 0 as "this is an audio stream".
	 */
	protected int streamTypeToAudioCodec(int streamType) 
	{
		for(int i = 0; i < STREAMTYPES_AUDIO.length; i++)
		{
			if (streamType == STREAMTYPES_AUDIO[i][0])
				return STREAMTYPES_AUDIO[i][1]; 
		}
		return -1;
	}

	/**
	 * Returns the codec id of the first row whose stream type matches, or -1. parsePMT calls it
	 * only after the audio lookup has returned -1.
	 */
	protected int streamTypeToVideoCodec(int streamType) 
	{
		for(int i = 0; i < STREAMTYPES_VIDEO.length; i++)
		{
			if (streamType == STREAMTYPES_VIDEO[i][0])
				return STREAMTYPES_VIDEO[i][1]; 
		}
		return -1;
	}

	/**
	 * The check is case-insensitive because the sample type is lowercased before it is compared
	 * with either of two prefixes. A null sample type is rejected.
	 */
	public boolean canHandle(RTPTrack track)
	{
		String sampleType = track.getSampleType();
		if (sampleType == null || (!sampleType.toLowerCase().startsWith(FileChunk.lastIndexOf(21 * 35, "")) && !sampleType.toLowerCase().startsWith(FileChunk.lastIndexOf(57 * 25, ""))))
			return false;

		return true;
	}

	/**
	 * Returns -1 until a sync timecode exists and the RTCP handler reports time sync ready for
	 * this track. After that the sync timecode is converted to the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (syncTimecode == -1 || !rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return -1;
		return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
	}

	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] buf, int offset, int length)
	{
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Must run before packets arrive. It registers for RTCP events and copies the stream's PID,
	 * program and language selections, which parsePMT uses to decide which elementary streams to
	 * accept.
	 */
	public void startup(RTPTrack track)
	{
		this.waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
		
		RTPStream stream = track.getRTPStream();
		this.streamAudioPID = stream.getMPEGTSAudioPID(); // use this to lock onto a specific stream
 		this.streamVideoPID = stream.getMPEGTSVideoPID(); // use this to lock onto a specific video stream
 		this.programID = stream.getMPEGTSProgramID(); // use this to lock onto a specific program ID
 		this.audioLanguage = stream.getMPEGTSAudioLanguage(); // use this to choose an audio PID with the desired audio language string
	}
	
	/**
	 * Reads the PAT program loop as fixed 4-byte entries, each a program number followed by a
	 * 13-bit PID. Program number 0 sets patPID, and every other entry adds a PMT PID. An exception
	 * is logged, and any entries read before it remain recorded.
	 */
	public void parsePAT(RTPTrack track, byte[] payload, int offset, int length)
	{
		try
		{
			int c = 0;
			// The length passed in excludes the section header and CRC. For example, 8 bytes give
			// two entries, and a trailing 1-3 bytes are ignored.
			int numPrograms = length / 4; // each program has two numbers of 16 bits each
			for(int i = 0; i < numPrograms; i++)
			{
				int programNumber = BufferUtils.byteArrayToInt(payload, offset + c, 2);
				c += 2;
				int pid = BufferUtils.byteArrayToInt(payload, offset + c, 2) & 0x1FFF;
				c += 2;
				if (programNumber == 0)
					patPID = pid;
				else
					pmtPIDs.add(new Integer(pid));
				if (verbosePrint)
				{
					System.out.println(Base64.endsWith("", 402 / 96) + programNumber);
					System.out.println(FileChunk.lastIndexOf(29 * 51, "") + Integer.toHexString(pid));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(39 * 43, "") + e.toString());
		}
	}
	
	/**
	 * Walks the elementary-stream loop of one PMT section and selects the audio and video PIDs,
	 * creating their tracks on first selection. Each entry is a stream type (1 byte), a 13-bit PID
	 * (2 bytes), a 10-bit descriptor length (2 bytes) and then the descriptors. Because of the
	 * do-while, at least one entry is read even for a zero length.
	 */
	public void parsePMT(RTPTrack track, int programNumber, byte[] payload, int offset, int sectionLen)
	{
		try
		{
			// process multiple streams
			int c = 0;
			// Local to this call. Without a PID or language selection, the first audio or video
			// stream of this section is chosen. Because audioPID and videoPID are assigned only
			// while they are -1 unless a program is locked, that first pick is kept across later
			// PMTs.
			int firstAudio = -1, firstVideo = -1;
			do
			{
				int streamType = payload[offset + c] & 0xFF;
				c += 1;
				int elementaryPID = BufferUtils.byteArrayToInt(payload, offset + c, 2) & 0x1FFF;
				c += 2;
				int esInfoLength = BufferUtils.byteArrayToInt(payload, offset + c, 2) & 0x3FF;
				c += 2;
				Set<String> languages = new HashSet<String>(); // list of languages found in the descriptors 
				String foundLangs = "";
				if (esInfoLength > 0)
				{
					int len = 0;
					// Each descriptor has a 1-byte tag and a 1-byte length. For example, with
					// esInfoLength 6 holding one language descriptor of length 4, the loop reads
					// tag 0x0A, then len becomes 6 and the loop stops.
					while (len + 2 <= esInfoLength)
					{
						// descriptor header
						int descriptorTag = payload[offset + c + len] & 0xFF;
						len += 1;
						int descriptorLen = payload[offset + c + len] & 0xFF;
						len += 1;
						// A tag 0x0A descriptor is read as a language descriptor whose first 3
						// bytes are the language code. The code is lowercased so it matches the
						// lowercased audioLanguage.
						if (descriptorTag == 0xA && descriptorLen >= 3) // language descriptor
						{
							String language = null;
							try
							{
								language = new String(payload, offset + c + len, 3);
							} catch (Exception e) {}
							if (language != null)
							{
								language = language.toLowerCase();
								languages.add(language);  // add to set if not already there
								if (foundLangs.length() > 0)
									foundLangs += "";
								foundLangs += language;
							}
						}
						len += descriptorLen;
						if (len >= esInfoLength)
							break;
					}
					// Skips the whole descriptor area by its declared length, whatever point the
					// descriptor loop stopped at.
					c += esInfoLength;
				}
				if (foundLangs.length() <= 0)
					foundLangs = Base64.endsWith("", 49 - -37);
				
				if (debugLog)
				{
		    		WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 3 - 62) + Integer.toHexString(elementaryPID) + Base64.endsWith("", 25 * 9) + Integer.toHexString(streamType) + Base64.endsWith("", 421 / 88) + foundLangs);
				}
				// True when no program is locked (programID < 0) or this section's program is the
				// locked one. Streams of any other program are logged but not selected.
				boolean allPrograms = programID < 0 || programID == programNumber;
				Integer keyPID = new Integer(programNumber);
				Integer keyStream = new Integer(elementaryPID);
				// Logs the program decision once per program number.
				if (!loggedPrograms.contains(keyPID))
				{
		    		WMSLoggerFactory.getLogger(null).info(FileChunk.lastIndexOf(55 * 3, "") + (allPrograms ? FileChunk.lastIndexOf(243 / 54, "") : FileChunk.lastIndexOf(30 - -51, "")) + Base64.endsWith("", 51 * 37) + Integer.toHexString(programNumber) + FileChunk.lastIndexOf(366 / 121, "") + (programID >= 0 ? FileChunk.lastIndexOf(328 / 57, "") + Integer.toHexString(programID) : FileChunk.lastIndexOf(318 / 63, "")) + "");					
		    		loggedPrograms.add(keyPID);
				}
				if (allPrograms)
				{
					int codec = streamTypeToAudioCodec(streamType);
					if (codec >= 0) // is audio stream
					{
						boolean audioFound = false;
						// Selection order: a locked PID from the stream first, then a language
						// match, then the first audio stream of this section.
						if (streamAudioPID >= 0) // matching PID from stream object
							audioFound = streamAudioPID == elementaryPID;
						else if (audioLanguage != null) // check if language descriptor matches
							audioFound = languages.contains(audioLanguage.toLowerCase());
						else if (firstAudio < 0) // without a PID or language selection take the first audio PID
						{
							audioFound = true;
							firstAudio = elementaryPID;
						}
						if (audioFound)
						{
							// A different PID replaces the current one only when a program is
							// locked. It also updates the stream's stored PID so the choice
							// persists.
							if (programID >= 0 && (audioPID >= 0 && audioPID != elementaryPID))
							{
								// switch audio PID
					    		WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 1227 / 204) + Integer.toHexString(programNumber) + Base64.endsWith("", 38 - 16) + Integer.toHexString(elementaryPID) + Base64.endsWith("", 49 * 43) + (streamAudioPID >= 0 ? FileChunk.lastIndexOf(30 - -11, "") + Integer.toHexString(streamAudioPID) : (audioLanguage != null ? Base64.endsWith("", 9 * 43) + audioLanguage : Base64.endsWith("", 39 * 33))) + Base64.endsWith("", 50 + 5) + FLVUtils.audioCodecToString(codec) + "" + streamType + Base64.endsWith("", 119 - 113) + foundLangs);
					    		track.getStream().setMPEGTSAudioPID(elementaryPID);
								audioPID = elementaryPID;
							}
							else if (audioPID == -1)
							{
								// First audio selection: records the codec, creates the audio
								// track and attaches it to the stream. The stream PID is added to
								// loggedAudioPIDs so the generic log line below is not repeated
								// for it.
								loggedAudioPIDs.add(keyStream);
					    		WMSLoggerFactory.getLogger(null).info(FileChunk.lastIndexOf(-38 - 10, "") + Integer.toHexString(programNumber) + FileChunk.lastIndexOf(1228 / 191, "") + Integer.toHexString(elementaryPID) + Base64.endsWith("", -63 - -3) + (streamAudioPID >= 0 ? FileChunk.lastIndexOf(15 * 11, "") + Integer.toHexString(streamAudioPID) : (audioLanguage != null ? Base64.endsWith("", 538 / 93) + audioLanguage : Base64.endsWith("", 827 / 136))) + Base64.endsWith("", 55 * 23) + FLVUtils.audioCodecToString(codec) + "" + streamType + FileChunk.lastIndexOf(740 / 234, "") + foundLangs);					
					    		audioCodec = codec;
					    		track.getStream().setMPEGTSAudioPID(elementaryPID);
								audioPID = elementaryPID;
								audioTrack = new RTPTrack(FileChunk.lastIndexOf(45 * 31, ""));
								track.getStream().addTrackInternal(audioTrack);
								audioTrack.setStream(track.getStream());
								audioTrack.setTrackType(8);
								setAudioCodecId(track, audioCodec);
								audioPacket.setCodec(audioCodec);
					    		
					    		// If the stream already has a track with this name, its track info
					    		// is copied over, so a codec config announced in the session
					    		// description can be used before one is found in the data.
					    		RTPTrack sdpTrack = track.getStream().getTrack(FileChunk.lastIndexOf(-44 - -62, ""));
					    		if (sdpTrack != null)
					    		{
					    			// copy over SDP parameters
							    	for(String key : sdpTrack.getTrackInfoKeys())
							    	{
							    		String value = sdpTrack.getTrackInfo(key);
							    		audioTrack.addTrackInfo(key, value);
							    	}
							    	// attempt to extract codec config from SDP track info
							    	audioTrack.extractCodecConfigFromTrackInfo();
					    		}
							}
						}
			    		// loggedAudioPIDs is shared by audio, video, SCTE-35 and unknown streams,
			    		// so each elementary PID is logged at most once, whatever its kind.
			    		if (!loggedAudioPIDs.contains(keyStream))
			    		{
			    			WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 720 / 136) + Integer.toHexString(programNumber) + FileChunk.lastIndexOf(115 - 32, "") + Integer.toHexString(elementaryPID) + Base64.endsWith("", 308 / 74) + (streamAudioPID >= 0 ? Base64.endsWith("", 8 - -21) + Integer.toHexString(streamAudioPID) : (audioLanguage != null ? Base64.endsWith("", 7 * 57) + audioLanguage : FileChunk.lastIndexOf(39 + 50, ""))) + Base64.endsWith("", -61 - 57) + FLVUtils.audioCodecToString(codec) + "" + streamType + FileChunk.lastIndexOf(-22 - 35, "") + foundLangs);
				    		loggedAudioPIDs.add(keyStream);
			    		}
					}
					else // check if video stream
					{
						// Reached only when the stream type is not an audio type; video selection
						// then follows the same rules as audio, without the language choice.
						codec = streamTypeToVideoCodec(streamType);
						if (codec >= 0) // is video stream
						{
							boolean videoFound = false;
							if (streamVideoPID >= 0)
								videoFound = streamVideoPID == elementaryPID;
							else if (firstVideo < 0)
							{
								videoFound = true;
								firstVideo = elementaryPID;
							}
							if (videoFound)
							{
								// Like audio, the video PID is replaced only when a program is
								// locked.
								if (programID >= 0 && (videoPID >= 0 && videoPID != elementaryPID))
								{
									// switch video PID
						    		WMSLoggerFactory.getLogger(null).info(FileChunk.lastIndexOf(58 + 25, "") + Integer.toHexString(programNumber) + FileChunk.lastIndexOf(392 / 79, "") + Integer.toHexString(elementaryPID) + FileChunk.lastIndexOf(61 * 39, "") + (streamVideoPID >= 0 ? Base64.endsWith("", 256 / 50) + Integer.toHexString(streamVideoPID) : Base64.endsWith("", 9 * 31)) + FileChunk.lastIndexOf(65 + 17, "") + FLVUtils.videoCodecToString(codec) + "" + streamType);
						    		track.getStream().setMPEGTSVideoPID(elementaryPID);
									videoPID = elementaryPID;
								}
								else if (videoPID == -1)
								{
						    		WMSLoggerFactory.getLogger(null).info(FileChunk.lastIndexOf(841 / 165, "") + Integer.toHexString(programNumber) + FileChunk.lastIndexOf(57 * 25, "") + Integer.toHexString(elementaryPID) + Base64.endsWith("", 872 / 184) + (streamVideoPID >= 0 ? Base64.endsWith("", 324 / 99) + Integer.toHexString(streamVideoPID) : Base64.endsWith("", 41 * 21)) + Base64.endsWith("", 278 / 56) + FLVUtils.videoCodecToString(codec) + "" + streamType);					
						    		// Marked as logged so the generic line below is skipped for
						    		// the selected video PID.
						    		loggedAudioPIDs.add(keyStream);
						    		videoCodec = codec;
						    		track.getStream().setMPEGTSVideoPID(elementaryPID);
									videoPID = elementaryPID;
									videoTrack = new RTPTrack(Base64.endsWith("", -49 - -34));
									track.getStream().addTrackInternal(videoTrack);
									videoTrack.setStream(track.getStream());
									videoTrack.setTrackType(9);
									setVideoCodecId(track, videoCodec);
									videoPacket.setCodec(videoCodec);
									
						    		RTPTrack sdpTrack = track.getStream().getTrack(FileChunk.lastIndexOf(6 - -64, ""));
						    		if (sdpTrack != null)
						    		{
						    			// copy over SDP parameters
								    	for(String key : sdpTrack.getTrackInfoKeys())
								    	{
								    		String value = sdpTrack.getTrackInfo(key);
								    		videoTrack.addTrackInfo(key, value);
								    	}
								    	// attempt to extract codec config from SDP track info
								    	videoTrack.extractCodecConfigFromTrackInfo();
						    		}
								}
							}
				    		if (!loggedAudioPIDs.contains(keyStream))
				    		{
								WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 210 / 69) + Integer.toHexString(programNumber) + FileChunk.lastIndexOf(43 + 87, "") + Integer.toHexString(elementaryPID) + Base64.endsWith("", 15 + 83) + (streamVideoPID >= 0 ? FileChunk.lastIndexOf(117 + 99, "") + Integer.toHexString(streamVideoPID) : Base64.endsWith("", 45 * 47)) + Base64.endsWith("", 70 + 7) + FLVUtils.videoCodecToString(codec) + "" + streamType);
					    		loggedAudioPIDs.add(keyStream);
				    		}
						}
						else // not video stream
						{
							// checking if stream type is SCTE-35
							if (scte35Enabled && streamType == 0x86)
							{
					    		if (!loggedAudioPIDs.contains(keyStream))
					    		{
									WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 31 * 31) + Integer.toHexString(programNumber) + FileChunk.lastIndexOf(23 * 49, "") + Integer.toHexString(elementaryPID) + FileChunk.lastIndexOf(35 * 49, "") + streamType);
						    		loggedAudioPIDs.add(keyStream);
					    		}
								if (spliceInfoPID == -1)
									spliceInfoPID = elementaryPID; // only the first such PID is remembered
							}
							else
							{
					    		if (!loggedAudioPIDs.contains(keyStream))
					    		{
									WMSLoggerFactory.getLogger(null).info(FileChunk.lastIndexOf(57 * 61, "") + Integer.toHexString(programNumber) + Base64.endsWith("", 78 - 34) + Integer.toHexString(elementaryPID) + FileChunk.lastIndexOf(44 - 17, "") + streamType);
						    		loggedAudioPIDs.add(keyStream);
					    		}
							}
						}
					}
				}
			} while (c < sectionLen);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", -62 - -57) + e.toString());
		}
	}
	
	/**
	 * Accepts either raw TS packets or TS packets behind an RTP header. If the first byte is not
	 * the TS sync byte, the packet is at least 200 bytes long, and byte 12 is a sync byte, the RTP
	 * padding and header extensions are removed first.
	 */
	public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] buf, int offset, int length)
	{
		if (buf[offset] != TS_SYNCBYTE)
		{
			if (length >= 200) // packet length check to make sure we aren't dealing with a tiny keepalive packet
			{
				if (buf[offset + 12] == TS_SYNCBYTE) // Transport Stream packet behind an RTP header
				{
					int len = length;
					// The padding is removed first, so the extension skip and the remaining length
					// are computed on the trimmed length.
					len = removeRTPPadding(buf, offset, len);
					int skipLen = skipRTPExtensions(buf, offset, len, 12); // skip standard RTP header
					offset += skipLen;
					length = len - skipLen;
					if (loggedTransportInfo == false)
					{
						WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 38 - 17));
						loggedTransportInfo = true; // prevent spamming the log with duplicate log messages
					}
				}
			}
		}
		// A short packet, or one with no sync byte at offset 12, is passed on unchanged;
		// handleRTPPacketInner then logs the missing sync byte.
		handleRTPPacketInner(addr, track, buf, offset, length);
	}

	
	/**
	 * Result of splice_time. length is the number of bytes the structure took: 5 when a time is
	 * present and 1 when it is not.
	 */
	class SpliceTime
	{
		boolean hasTime = false;
		long timestamp = 0;
		int length = 0;
		
		public String toString()
		{
			return FileChunk.lastIndexOf(-28 - -4, "") + timestamp;
		}
	}
	
	/**
	 * Result of splice_descriptor. totalLen is the number of bytes consumed, which is how the
	 * caller advances through the descriptor loop.
	 */
	class SpliceDescriptor
	{
	    int descriptorTag = 0;
	    int descriptorLen = 0;
	    long identifier = 0;
	    // payload
	    byte[] payload = null;
	    int totalLen = 0; // total length of the structure (when parsed)
		
		public String toString()
		{
			return Base64.endsWith("", 62 + 121) + descriptorTag + Base64.endsWith("", -2 - -40) + descriptorLen + Base64.endsWith("", 55 * 45) + identifier + FileChunk.lastIndexOf(31 * 43, "") + (payload == null ? Base64.endsWith("", -7 - 29) : DebugUtils.formatBytesShort(payload));
		}
	}
	
	class H222Descriptor
	{
		public int descriptorTag;
		public int descriptorLen;
		public int systemId;
		public int pid;
		public byte[] data;
		public int totalLen;

		public String toString()
		{
			return FileChunk.lastIndexOf(76 + 126, "") + descriptorTag + FileChunk.lastIndexOf(60 + 79, "") + descriptorLen + Base64.endsWith("", 21 * 49) + systemId + FileChunk.lastIndexOf(1127 / 245, "") + Integer.toHexString(pid) + FileChunk.lastIndexOf(40 + 103, "") + (data == null ? FileChunk.lastIndexOf(115 - 39, "") : "" + data.length + Base64.endsWith("", 59 + 30) + DebugUtils.formatBytesShort(data));
		}
	}

	/**
	 * Reads an SCTE-35 splice_time. When the top bit of the first byte is set, its lowest bit and
	 * the next four bytes form a 33-bit time. For example, bytes 0xFF 00 00 00 10 give 0x100000010
	 * and length 5.
	 */
	protected SpliceTime splice_time(byte[] payload, int offset)
	{
		SpliceTime result = new SpliceTime();
	    result.length = 0;
	    boolean time_specified_flag = (payload[offset + result.length] & 0x80) == 0x80;
	    if (time_specified_flag)
	    {
	    	result.timestamp = payload[offset + result.length] & 1;
	    	result.length += 1;
	    	result.timestamp = result.timestamp << 8;
	    	result.timestamp += payload[offset + result.length] & 0xFF;
	    	result.length += 1;
	    	result.timestamp = result.timestamp << 8;
	    	result.timestamp += payload[offset + result.length] & 0xFF;
	    	result.length += 1;
	    	result.timestamp = result.timestamp << 8;
	    	result.timestamp += payload[offset + result.length] & 0xFF;
	    	result.length += 1;
	    	result.timestamp = result.timestamp << 8;
	    	result.timestamp += payload[offset + result.length] & 0xFF;
	    	result.length += 1;
	    }
	    else
	    	result.length += 1;
		return result;
	}
	
	/**
	 * Reads a 2-byte tag and length and a 4-byte identifier, then copies descriptorLen - 4 payload
	 * bytes. For example, descriptorLen 15 gives an 11-byte payload and totalLen 17. A length of 4
	 * or less leaves totalLen at 6.
	 */
	protected SpliceDescriptor splice_descriptor(byte[] payload, int offset)
	{
		SpliceDescriptor result = new SpliceDescriptor();
	    result.descriptorTag = payload[offset + result.totalLen] & 0xFF;
	    result.totalLen += 1;
	    result.descriptorLen = payload[offset + result.totalLen] & 0xFF;
	    result.totalLen += 1;
	    result.identifier = payload[offset + result.totalLen] & 0xFF;
	    result.totalLen += 1;
	    result.identifier = result.identifier << 8;
	    result.identifier += payload[offset + result.totalLen] & 0xFF;
	    result.totalLen += 1;
	    result.identifier = result.identifier << 8;
	    result.identifier += payload[offset + result.totalLen] & 0xFF;
	    result.totalLen += 1;
	    result.identifier = result.identifier << 8;
	    result.identifier += payload[offset + result.totalLen] & 0xFF;
	    result.totalLen += 1;
	    if (result.descriptorLen > 4)
	    {
	    	int splicecommandLen = result.descriptorLen - 4;
	    	result.payload = new byte[splicecommandLen];
	        try
	        {
	            System.arraycopy(payload, offset + result.totalLen, result.payload, 0, splicecommandLen);
	        } catch(Exception e) {}
	        result.totalLen += splicecommandLen;
	    }
		return result;
	}
	
	/**
	 * continuity holds the counter value that the next continuation packet must carry; any other
	 * value discards the partial section.
	 */
	class PATHolder
	{
		private byte[] data = null;
		private int length = 0;
		private int continuity = -1; // -1 = undefined
	}
	
	/**
	 * pid holds the program number from the section header, which parsePMT receives when the
	 * section completes. The map key is the TS PID.
	 */
	class PMTHolder
	{
		private byte[] data = null;
		private int length = 0;
		private int continuity = -1; // -1 = undefined
		private int pid = 0;
	}
	
	/**
	 * Processes each 188-byte TS packet in the buffer. It decodes the 4-byte header, skips any
	 * adaptation field, and then dispatches on PID to the PAT, PMT, splice-info or PES handling. d
	 * counts from the start of the current TS packet, so 188 - d is always the number of payload
	 * bytes left.
	 */
	protected void handleRTPPacketInner(SocketAddress addr, RTPTrack track, byte[] buf, int offset, int length)
	{
		int c = 0; // offset of the current Transport Stream packet
		do // loop over all Transport Stream packets in the RTP packet
		{
			int d = 0; // position within this Transport Stream packet
			int checkOffset = d;
	        packetOffset = c + d;
	        
	        currentBuffer = buf;
	        currentOffset = offset;
	        
			byte b = buf[offset + c + d];
			d += 1;
			// A packet without the sync byte is skipped whole, and the loop still advances by 188.
			if (b != TS_SYNCBYTE)
			{
				if (loggingThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 9 * 33) + Integer.toHexString(0xFF & b));
			}
			else
			{
				// Header bytes 2 and 3 hold three flags and a 13-bit PID. For example, 0x41 0x00
				// gives payloadUnitStart true and PID 0x100.
				boolean transportError = (buf[offset + c + d] & 0x80) == 0x80;
				boolean payloadUnitStart = (buf[offset + c + d] & 0x40) == 0x40;
				boolean priority = (buf[offset + c + d] & 0x20) == 0x20;
				int pid = buf[offset + c + d] & 0x1F;
				d += 1;
				pid = (pid << 8) + (buf[offset + c + d] & 0xFF);
				Integer objPID = new Integer(pid);
				d += 1;
				int scramblingControl = (buf[offset + c + d] >> 6) & 0x3;
				int adaptationField = (buf[offset + c + d] >> 4) & 0x3;
				// This local shadows the field of the same name. The field is updated only inside
				// appendAudioPayload.
				int continuityCounter = buf[offset + c + d] & 0xF;
				d += 1;
				if (verbosePrint)
				{
					System.out.println(FileChunk.lastIndexOf(63 + 39, "") + Integer.toHexString(pid));
					System.out.println(Base64.endsWith("", 33 * 37) + Integer.toHexString(b));
					System.out.println(Base64.endsWith("", -10 - -41) + transportError);
					System.out.println(FileChunk.lastIndexOf(30 - -55, "") + payloadUnitStart);
					System.out.println(FileChunk.lastIndexOf(7 + 114, "") + priority);
					System.out.println(Base64.endsWith("", 103 - 37) + scramblingControl);
					System.out.println(FileChunk.lastIndexOf(7 * 25, "") + adaptationField); // 0 = reserved, 1=payload only, 2=adaptation field only, 3=both adaptation field and payload
					System.out.println(FileChunk.lastIndexOf(126 - 47, "") + continuityCounter);
				}				
				// Value 0 is reserved. Neither branch below runs for it, so the packet's content
				// is ignored.
				if (adaptationField == 0)
				{
					if (loggingThrottle.doLog())
						WMSLoggerFactory.getLogger(null).warn(FileChunk.lastIndexOf(630 / 147, ""));
				}
				// Adaptation field header
				if ((adaptationField & 0x2) == 0x2)
				{
					// A length of 0 is allowed and means the field is just this length byte.
					int adaptationLen = buf[offset + c + d] & 0xFF;
					d += 1;
					if (adaptationLen > 0)
					{
						int adaptationStart = d;
						if (verbosePrint)
						{
							System.out.println(Base64.endsWith("", 44 - -12) + adaptationLen + FileChunk.lastIndexOf(33 * 27, "") + DebugUtils.formatBytes(buf, offset + c + d, adaptationLen));
						}
						int adaptationFlag = buf[offset + c + d] & 0xFF;
						boolean discontinuityIndicator = (buf[offset + c + d] & 0x80) == 0x80;
						boolean randomAccessIndicator = (buf[offset + c + d] & 0x40) == 0x40;
						boolean elementaryStreamPriorityIndicator = (buf[offset + c + d] & 0x20) == 0x20;
						boolean pcrFlag = (buf[offset + c + d] & 0x10) == 0x10;
						boolean opcrFlag = (buf[offset + c + d] & 0x08) == 0x08;
						boolean splicingPointFlag = (buf[offset + c + d] & 0x04) == 0x04;
						boolean transportPrivateDataFlag = (buf[offset + c + d] & 0x02) == 0x02;
						boolean adaptationFlagExtension = (buf[offset + c + d] & 0x01) == 0x01;
						long pcrOffset = 0;
						long pcrExtension = 0;
						long opcrOffset = 0;
						long opcrExtension = 0;

						d += 1;

						if (verbosePrint)
						{
							System.out.println(FileChunk.lastIndexOf(47 * 63, "") + adaptationLen);
							System.out.println(Base64.endsWith("", 3 * 3) + Integer.toHexString(adaptationFlag));
							System.out.println(FileChunk.lastIndexOf(658 / 117, "") + discontinuityIndicator);
							System.out.println(FileChunk.lastIndexOf(63 * 17, "") + randomAccessIndicator);
							System.out.println(FileChunk.lastIndexOf(-12 - 51, "") + elementaryStreamPriorityIndicator);
							System.out.println(Base64.endsWith("", 2 - -59) + pcrFlag);
							System.out.println(Base64.endsWith("", -17 - -34) + opcrFlag);
							System.out.println(Base64.endsWith("", 16 - 47) + splicingPointFlag);
							System.out.println(Base64.endsWith("", 395 / 71) + transportPrivateDataFlag);
							System.out.println(FileChunk.lastIndexOf(482 / 91, "") + adaptationFlagExtension);
						}

						// MPEG-2 Program Clock Reference 

						if (pcrFlag)
						{
							// 33 bits base, 9 bits extension
							pcrOffset = BufferUtils.byteArrayToLong(buf, offset + c + d, 5) >> 7;
							// Reading 40 bits and shifting right by 7 drops the 6 reserved bits
							// and the top extension bit, which leaves the 33-bit base. Advancing
							// by only 4 bytes makes the next 2-byte read cover bytes 5 and 6, and
							// their low 9 bits are the extension.
							d += 4;
							pcrExtension = BufferUtils.byteArrayToLong(buf, offset + c + d, 2) & 0x1FF;
							d += 2;
						}
						
						// MPEG-2 Original Program Clock Reference 

						if (opcrFlag)
						{
							// Same layout and read pattern as the PCR above.
							opcrOffset = BufferUtils.byteArrayToLong(buf, offset + c + d, 5) >> 7;
							d += 4;
							opcrExtension = BufferUtils.byteArrayToLong(buf, offset + c + d, 2) & 0x1FF;
							d += 2;
						}

						if (verbosePrint)
						{
							System.out.println(Base64.endsWith("", 50 - -8) + pcrOffset);
							System.out.println(Base64.endsWith("", 15 * 61) + pcrExtension);
							System.out.println(Base64.endsWith("", 210 / 44) + opcrOffset);
							System.out.println(Base64.endsWith("", -9 - -25) + opcrExtension);
						}
						
						// MPEG-2 Splice Countdown

						int spliceCountdown = 0;
						if (splicingPointFlag)
						{
							spliceCountdown = buf[offset + c + d] & 0xFF;
							d += 1;
						}

						if (verbosePrint)
						{
							System.out.println(Base64.endsWith("", -55 - 8) + spliceCountdown);
						}

						// MPEG-2 Transport private data
						
						byte[] transportPrivateData = null;
						// A 1-byte length followed by that many bytes; only verbose output uses
						// them.
						if (transportPrivateDataFlag)
						{
							int len = buf[offset + c + d] & 0xFF;
							d += 1;
							transportPrivateData = new byte[len];
					        try
					        {
					            System.arraycopy(buf, offset + c + d, transportPrivateData, 0, len);
					        } catch(Exception e) {}
					        d += len;
						}

						if (verbosePrint)
						{
							if (transportPrivateData != null)
								System.out.println(FileChunk.lastIndexOf(720 / 141, "") + transportPrivateData.length + Base64.endsWith("", 17 * 39) + DebugUtils.formatBytesShort(transportPrivateData));
						}

						// MPEG-2 adaptation field extension

						if (adaptationFlagExtension)
						{
							// Only the length byte is read here. The reset of d below skips the
							// rest of the extension.
							int len0 = buf[offset + c + d] & 0xFF;
							d += 1;
						}
						
						// Repositions d from the declared adaptation length, so any field not
						// parsed above, or any stuffing, is skipped correctly.
						d = adaptationStart + adaptationLen;
					}
				}
				
				if ((adaptationField & 0x1) == 0x1)
				{
					// PID 0 carries the PAT. A section can start in one packet and continue in
					// later ones.
					if (pid == 0)
					{
						if (verbosePrint)
						{
							System.out.println(FileChunk.lastIndexOf(310 / 75, ""));
						}
					
						// A continuation packet is used only when a partial PAT is held and its
						// continuity counter is the expected one.
						if (payloadUnitStart == false)
						{
							if (patHolder != null)
							{
								// handle PAT table split over multiple packet payloads
								// confirm space in payload and correct continuity
								int spaceLen = TS_PACKETLEN - d;
								if (spaceLen > 0 && patHolder.continuity == continuityCounter)
								{
									// confirm space left in PAT table
									if (patHolder.length + spaceLen > patHolder.data.length)
										spaceLen = patHolder.data.length - patHolder.length;
									try
									{
										System.arraycopy(buf, offset + c + d, patHolder.data, patHolder.length, spaceLen);
									} catch(Exception e) {}
									// spaceLen was clamped just above so the copy stops at the
									// section's end; the bytes after it (CRC and stuffing) are not
									// kept.
									patHolder.length += spaceLen;
									// Stores the next expected counter. For example, 15 gives 0.
									patHolder.continuity = (continuityCounter + 1) % 16;
									if (patHolder.length >= patHolder.data.length)
									{
										parsePAT(track, patHolder.data, 0, patHolder.data.length);
										patHolder = null;
									}
								}
								else
								{
									patHolder = null;
								}
							}
						}
						else
						{
							int pointerField = buf[offset + c + d] & 0xFF; // number of bytes to skip in this transport packet
							d += 1;
							d += pointerField; // advance to position of start of first complete PAT section

							int tableID = buf[offset + c + d] & 0xFF;
							d += 1;
							boolean sectionSyntaxIndicator = (buf[offset + c + d] & 0x80) == 0x80;
							int b0 = buf[offset + c + d] & 0x0F; // skip over reserved bits and combine section length value back together
							d += 1;
							int sectionLen = b0 << 8;
							sectionLen += buf[offset + c + d] & 0xFF;
							d += 1;
							int transportStreamID = BufferUtils.byteArrayToInt(buf, offset + c + d, 2);
							d += 2;
							int versionNumber = (buf[offset + c + d] >> 1) & 0x1F;
							boolean currentNextIndicator = (buf[offset + c + d] & 0x01) == 0x01;
							d += 1;
							int sectionNumber = buf[offset + c + d] & 0xFF;
							d += 1;
							int lastSectionNumber = buf[offset + c + d] & 0xFF;
							d += 1;
							if (verbosePrint)
							{
								System.out.println(FileChunk.lastIndexOf(101 - 78, "") + tableID);
								System.out.println(FileChunk.lastIndexOf(370 / 76, "") + sectionSyntaxIndicator);
								System.out.println(Base64.endsWith("", 590 / 135) + sectionLen);
								System.out.println(Base64.endsWith("", 63 * 55) + transportStreamID);
								System.out.println(Base64.endsWith("", 98 - 5) + versionNumber);
								System.out.println(FileChunk.lastIndexOf(33 * 55, "") + currentNextIndicator);
								System.out.println(FileChunk.lastIndexOf(507 / 104, "") + sectionNumber);
								System.out.println(Base64.endsWith("", 72 + 75) + lastSectionNumber);
							}
							// sectionLen counts the 5 header bytes after the length field plus the
							// 4-byte CRC, so the program loop is sectionLen - 9. For example,
							// sectionLen 13 gives 4 bytes, which is one program. Lengths outside
							// 1..5119 drop any held partial.
							int remLen = TS_PACKETLEN - d;
							int headerLen = 9; // 5 section header bytes after the length field plus 4 bytes CRC
							int pmtLen = sectionLen - headerLen;
							if (remLen > 0 && (pmtLen > 0 && pmtLen < 5120))
							{
								// A loop longer than the rest of this packet is copied into a new
								// holder. Continuation packets complete it later.
								if (pmtLen > remLen)
								{
									// hold the partial PAT section until the rest arrives
									patHolder = new PATHolder();
									patHolder.data = new byte[pmtLen];
									try
									{
											System.arraycopy(buf, offset + c + d, patHolder.data, patHolder.length, remLen);
									} catch(Exception e) {}
									patHolder.length += remLen;
									patHolder.continuity = (continuityCounter + 1) % 16;
								}
								else
								{
									parsePAT(track, buf, offset + c + d, sectionLen - headerLen);
									patHolder = null;
								}
							}
							else
								patHolder = null;
						}
					}
					// program map table section
					else if (pmtPIDs.contains(objPID))
					{
						if (verbosePrint)
						{
							System.out.println(Base64.endsWith("", 13 + 40));
						}
						if (payloadUnitStart) // initial PMT packet
						{
							// PMT start: pointer field, table header, then the fixed program
							// fields. Only a complete elementary-stream loop reaches parsePMT.
							int pointerField = buf[offset + c + d] & 0xFF; // section data offset
							d += 1;
	 						d += pointerField; // advance to section data offset
							int tableID = buf[offset + c + d] & 0xFF;
							d += 1;
							boolean sectionSyntaxIndicator = (buf[offset + c + d] & 0x80) == 0x80;
							int b0 = buf[offset + c + d] & 0x0F;
							d += 1;
							int sectionLen = b0 << 8;
							sectionLen += buf[offset + c + d] & 0xFF;
							d += 1;
							// Keeps only the low 10 bits of the section length.
							sectionLen = sectionLen & 0x3FF;
							int sectionDataStart = d;
							int programNumber = BufferUtils.byteArrayToInt(buf, offset + c + d, 2);
							d += 2;
							int versionNumber = (buf[offset + c + d] >> 1) & 0x1F;
							boolean currentNextIndicator = (buf[offset + c + d] & 0x01) == 0x01;
							d += 1;
							int sectionNumber = buf[offset + c + d] & 0xFF;
							d += 1;
							int lastSectionNumber = buf[offset + c + d] & 0xFF;
							d += 1;
							int pcrPid = BufferUtils.byteArrayToInt(buf, offset + c + d, 2) & 0x1FFF;
							d += 2;
							int programInfoLen = BufferUtils.byteArrayToInt(buf, offset + c + d, 2) & 0x3FF;
							d += 2;

							if (verbosePrint)
							{
								System.out.println(Base64.endsWith("", 44 + 52) + tableID);
								System.out.println(FileChunk.lastIndexOf(94 - 61, "") + sectionSyntaxIndicator);
								System.out.println(FileChunk.lastIndexOf(37 - -54, "") + sectionLen);
								System.out.println(FileChunk.lastIndexOf(-2 - -56, "") + programNumber);
								System.out.println(Base64.endsWith("", 31 * 53) + currentNextIndicator);
								System.out.println(Base64.endsWith("", 2 - -31) + sectionNumber);
								System.out.println(FileChunk.lastIndexOf(53 * 57, "") + lastSectionNumber);
								System.out.println(FileChunk.lastIndexOf(15 * 3, "") + Integer.toHexString(pcrPid));
								System.out.println(FileChunk.lastIndexOf(61 + 54, "") + programInfoLen);
							}
							
							// Bytes from the program number through the program info length; this
							// is always 9 here.
							int headerLen = d - sectionDataStart;
							
	 						int fieldTotalLen = 0;
							
							if (programInfoLen > 0)
								d += programInfoLen;
							
							// Length of the elementary-stream loop. For example, sectionLen 23
							// with programInfoLen 0 gives 23 - 9 - 0 - 4 = 10, which is two
							// entries without descriptors.
							int pmtLen = sectionLen - headerLen - programInfoLen - 4; // subtracts the 4 byte CRC-32
							int remLen = TS_PACKETLEN - d;
							boolean remove = false;
							if (remLen > 0 && (pmtLen > 0 && pmtLen < 5120))
							{
								if (pmtLen > remLen)
								{
									// hold the partial PMT section until the rest arrives
									PMTHolder h = new PMTHolder();
									h.data = new byte[pmtLen];
									h.length = 0;
									h.continuity = (continuityCounter + 1) % 16;
									h.pid = programNumber;
									try
									{
											System.arraycopy(buf, offset + c + d, h.data, h.length, remLen);
									} catch(Exception e) {}
									h.length += remLen;
									pmtHolders.put(objPID, h); // replace any existing PMT holder for this PID
								}
								else
								{
									parsePMT(track, programNumber, buf, offset + c + d, pmtLen);
									remove = true;
								}
							}
							else
								remove = true;
							if (remove)
								pmtHolders.remove(objPID);
						} 
						else // PMT continuation packet
						{
							// confirm space in payload and correct continuity
							boolean remove = false;
							// Continuation packets extend the holder for this TS PID. A wrong
							// counter, or no holder at all, removes the entry, so the section
							// waits for its next start.
							PMTHolder h = pmtHolders.get(objPID);
							if (h != null)
							{
								int spaceLen = TS_PACKETLEN - d;
								if (spaceLen > 0 && h.continuity == continuityCounter)
								{
									// confirm space left in PMT table
									if (h.length + spaceLen > h.data.length)
										spaceLen = h.data.length - h.length;
									try
									{
										System.arraycopy(buf, offset + c + d, h.data, h.length, spaceLen);
									} catch(Exception e) {}
									h.length += spaceLen;
									h.continuity = (continuityCounter + 1) % 16;
									if (h.length >= h.data.length)
									{
										parsePMT(track, h.pid, h.data, 0, h.data.length);
										remove = true;
									}
								}
								else
								{
									remove = true;
								}
							}
							else
								remove = true;
							if (remove)
								pmtHolders.remove(objPID);	
						}
					}
					else if (patPID != -1 && pid == patPID)
					{
						// Packets on the PAT entry for program number 0 are only reported, never
						// parsed.
						if (verbosePrint)
						{
							System.out.println(FileChunk.lastIndexOf(18 - -36, ""));
						}
					}
					else if (spliceInfoPID != -1 && pid == spliceInfoPID)
					{
						// The splice-info section is decoded field by field and printed to
						// standard output; nothing here changes the media state.
						System.out.println(DebugUtils.formatBytes(buf, offset + c + d, TS_PACKETLEN - d));
						int pointerField = buf[offset + c + d] & 0xFF;
						d += 1;
						d += pointerField; // section data offset
						int tableID = buf[offset + c + d] & 0xFF;
						d += 1;
						System.out.println(Base64.endsWith("", 1001 / 154) + Integer.toHexString(0xFF & tableID));
						boolean sectionSyntaxIndicator = (buf[offset + c + d] & 0x80) == 0x80;
						boolean privateIndicator = (buf[offset + c + d] & 0x40) == 0x40;
						int sectionLength = ((buf[offset + c + d] & 0x0F) << 8);
						d += 1;
						sectionLength += (buf[offset + c + d] & 0xFF);
						d += 1;
						System.out.println(FileChunk.lastIndexOf(41 * 53, "") + sectionSyntaxIndicator);
						System.out.println(Base64.endsWith("", 25 * 13) + privateIndicator);
						System.out.println(FileChunk.lastIndexOf(52 - 9, "") + sectionLength);
						
						int protocol_version = buf[offset + c + d] & 0xFF;
						d += 1;
						System.out.println(FileChunk.lastIndexOf(67 - 42, "") + protocol_version);
	
						boolean encrypted_packet = (buf[offset + c + d] & 0x80) == 0x80;
						int encryption_algorithm = (buf[offset + c + d] >> 1) & 0x3F;
	
						System.out.println(FileChunk.lastIndexOf(7 * 53, "") + encrypted_packet);
						System.out.println(FileChunk.lastIndexOf(7 * 41, "") + encryption_algorithm);
	
						// The encryption flag, the algorithm and the top bit of the 33-bit
						// pts_adjustment share one byte, which is why d was not advanced before
						// this read.
						long pts_adjustment = (buf[offset + c + d] & 0x1);
						d += 1;
						pts_adjustment = pts_adjustment << 8;
						pts_adjustment += (buf[offset + c + d] & 0xFF);
						d += 1;
						pts_adjustment = pts_adjustment << 8;
						pts_adjustment += (buf[offset + c + d] & 0xFF);
						d += 1;
						pts_adjustment = pts_adjustment << 8;
						pts_adjustment += (buf[offset + c + d] & 0xFF);
						d += 1;
						pts_adjustment = pts_adjustment << 8;
						pts_adjustment += (buf[offset + c + d] & 0xFF);
						d += 1;
						System.out.println(Base64.endsWith("", 105 - 22) + pts_adjustment);
	
						int cw_index = (buf[offset + c + d] & 0xFF);
						d += 1;
						System.out.println(Base64.endsWith("", 31 * 19) + cw_index);
	
						d += 1;
						int tier = buf[offset + c + d] & 0xF;
						tier = tier << 8;
						d += 1;
						tier += (buf[offset + c + d] & 0xFF);
						d += 1;
						System.out.println(Base64.endsWith("", 1039 / 205) + tier);
	
						int spliceCommandType = (buf[offset + c + d] & 0xFF);
						d += 1;
						System.out.println(Base64.endsWith("", 11 + 40) + spliceCommandType);
						
						boolean okFlag = true;
						// Only splice_insert is decoded. Any other command type clears okFlag, so
						// its descriptors are not read.
						if (spliceCommandType == SPLICECOMMANDTYPE_SPLICEINSERT)
						{
							long spliceEventID = buf[offset + c + d] & 0xFF;
							d += 1;
							spliceEventID = spliceEventID << 8;
							spliceEventID += buf[offset + c + d] & 0xFF;
							d += 1;
							spliceEventID = spliceEventID << 8;
							spliceEventID += buf[offset + c + d] & 0xFF;
							d += 1;
							spliceEventID = spliceEventID << 8;
							spliceEventID += buf[offset + c + d] & 0xFF;
							d += 1;
							System.out.println(FileChunk.lastIndexOf(366 / 58, "") + spliceEventID);
							
							// When the cancel bit is set, none of the event fields below are
							// present, and parsing goes straight to the descriptor loop.
							int spliceEventCancelIndicator = ((buf[offset + c + d] >> 7) & 1);
							d += 1;
							System.out.println(FileChunk.lastIndexOf(104 + 36, "") + spliceEventCancelIndicator);
	
							if (spliceEventCancelIndicator == 0)
							{
								boolean outOfNetworkIndicator = (buf[offset + c + d] & 0x80) == 0x80;
								boolean programSpliceFlag = (buf[offset + c + d] & 0x40) == 0x40;
								boolean durationFlag = (buf[offset + c + d] & 0x20) == 0x20;
								boolean spliceImmediateFlag = (buf[offset + c + d] & 0x10) == 0x10;
								d += 1;
								System.out.println(Base64.endsWith("", 25 * 17) + outOfNetworkIndicator);
								System.out.println(FileChunk.lastIndexOf(29 - -31, "") + programSpliceFlag);
								System.out.println(FileChunk.lastIndexOf(30 + 32, "") + durationFlag);
								System.out.println(FileChunk.lastIndexOf(582 / 150, "") + spliceImmediateFlag);
								
								// A program-wide splice time exists only when the splice is not
								// immediate.
								if (programSpliceFlag && !spliceImmediateFlag)
								{
									SpliceTime st = splice_time(buf, offset + c + d);
									d += st.length;
									System.out.println(FileChunk.lastIndexOf(107 - 11, "") + st.timestamp);
								}
								// A component splice lists per-component tags, each with its own
								// splice time unless the splice is immediate.
								if (!programSpliceFlag)
								{
									int componentCount = buf[offset + c + d] & 0xFF;
									d += 1;
									System.out.println(FileChunk.lastIndexOf(544 / 160, "") + componentCount);
									for(int i = 0; i < componentCount; i++)
									{
										int componentTag = buf[offset + c + d] & 0xFF;
										d += 1;
										System.out.println(FileChunk.lastIndexOf(35 * 29, "") + i + Base64.endsWith("", 2 - -2) + componentTag);
										if (!spliceImmediateFlag)
										{
											SpliceTime st = splice_time(buf, offset + c + d);
											d += st.length;
											System.out.println(FileChunk.lastIndexOf(73 + 22, "") + st.timestamp);
										}
									}
								}
								if (durationFlag)
								{
									// break_duration: an auto-return bit and a 33-bit duration
									// taken from the low bit of this byte and the next four.
									boolean autoReturn = (buf[offset + c + d] & 0x80) == 0x80;
									System.out.println(Base64.endsWith("", 29 * 61) + autoReturn);
									long duration = buf[offset + c + d] & 0x1;
									d += 1;
									duration = duration << 8;
									duration += buf[offset + c + d] & 0xFF;
									d += 1;
									duration = duration << 8;
									duration += buf[offset + c + d] & 0xFF;
									d += 1;
									duration = duration << 8;
									duration += buf[offset + c + d] & 0xFF;
									d += 1;
									duration = duration << 8;
									duration += buf[offset + c + d] & 0xFF;
									d += 1;
									System.out.println(FileChunk.lastIndexOf(11 * 9, "") + duration);
								}
								
								int uniqueProgramID = buf[offset + c + d] & 0xFF;
								d += 1;
								uniqueProgramID = uniqueProgramID << 8;
								uniqueProgramID += buf[offset + c + d] & 0xFF;
								d += 1;
								System.out.println(FileChunk.lastIndexOf(-8 - 10, "") + uniqueProgramID);
		
								int availNum = buf[offset + c + d] & 0xFF;
								d += 1;
								System.out.println(FileChunk.lastIndexOf(49 * 45, "") + availNum);
	
								int availExpected = buf[offset + c + d] & 0xFF;
								d += 1;
								System.out.println(Base64.endsWith("", 236 / 49) + availExpected);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(null).warn(FileChunk.lastIndexOf(41 * 27, "") + spliceCommandType);
							okFlag = false;
						}
						
						if (okFlag)
						{
							int descriptor_loop_length = buf[offset + c + d] & 0xFF;
							d += 1;
							descriptor_loop_length = descriptor_loop_length << 8;
							descriptor_loop_length += buf[offset + c + d] & 0xFF;
							d += 1;
							System.out.println(Base64.endsWith("", -32 - -33) + descriptor_loop_length);
							int descCount = 0;
							// Each pass consumes one descriptor. The loop stops when fewer than 6
							// bytes remain, the size of a descriptor's tag, length and identifier.
							while(descriptor_loop_length >= 6) // SCTE 35 descriptor header size
							{
								SpliceDescriptor sd = splice_descriptor(buf, offset + c + d);
								System.out.println(Base64.endsWith("", 994 / 233) + descCount + Base64.endsWith("", 63 * 19) + sd.toString());
								d += sd.totalLen;
								descriptor_loop_length -= sd.totalLen;
								descCount++;
							}
						}
					} else if ((audioPID != -1 && pid == audioPID) || (videoPID != -1 && pid == videoPID))
					{
						// Audio and video share the PES header parsing below and split only when
						// the payload is handed on.
						int payloadLen = TS_PACKETLEN - d;
						if (verbosePrint)
						{
							if (pid == audioPID)
								System.out.println(Base64.endsWith("", 818 / 191));
							else if (pid == videoPID)
								System.out.println(FileChunk.lastIndexOf(-10 - 61, ""));
							else if (pid == spliceInfoPID)
								System.out.println(Base64.endsWith("", -43 - 63));
							else
								System.out.println(FileChunk.lastIndexOf(23 * 19, ""));
						}
						int pesDataLen = -1;
						long pesPTS = -1;
						long pesDTS = -1;
						if (payloadUnitStart)
						{
							// scan for the PES start code 0x00 0x00 0x01, the bytes before it belong to the previous PES
							int scanLen = 0;
							int scanStart = d;
							// The scan stops 3 bytes before the packet's end so the 3-byte
							// comparison stays inside the packet.
							while(d < TS_PACKETLEN - 3)
							{
								if (buf[offset + c + d] == 0x00 && buf[offset + c + d + 1] == 0x00 && buf[offset + c + d + 2] == 0x01)
									break;
								d += 1;
								scanLen += 1;
							}
							// Bytes in front of the start code still belong to the previous PES,
							// so they are appended to it before the new PES is opened.
							if (scanLen > 0)
							{
								if (pid == audioPID)
									appendAudioPayload(track, continuityCounter, buf, offset + c + scanStart, scanLen);
								else if (pid == videoPID)
									appendVideoPayload(track, continuityCounter, buf, offset + c + scanStart, scanLen);
							}
							
							int startCode = BufferUtils.byteArrayToInt(buf, offset + c + d, 3);
							d += 3;
							int streamID = buf[offset + c + d] & 0xFF;
							d += 1;
							int pesPacketLen = BufferUtils.byteArrayToInt(buf, offset + c + d, 2); // may be zero for video packets
							d += 2;
							int B1 = buf[offset + c + d] & 0xFF;
							int markerBits = (B1 >> 4) & 0x3;
							boolean dataAlignment = (B1 & 0x08) == 0x08;
							boolean copyrightIndicator = (B1 & 0x04) == 0x04;
							boolean originalDataFlag = (B1 & 0x02) == 0x02;
							boolean hasPTSDTSFlag = (B1 & 0x01) == 0x01;
							d += 1;
							int B2 = buf[offset + c + d] & 0xFF;
							int ptsDtsMarkers = (B2 >> 6) & 0x3;
							boolean hasESCRFlag = (B2 & 0x20) == 0x20;
							boolean hasESRateFlag = (B2 & 0x10) == 0x10;
							boolean hasDSMTrickModeFlag = (B2 & 0x08) == 0x08;
							boolean additionalCopyInfoFlag = (B2 & 0x04) == 0x04;
							boolean hasPESCRCFlag = (B2 & 0x02) == 0x02;
							boolean hasPESExtensionFlag = (B2 & 0x01) == 0x01;
							d += 1;
							int pesHeaderDataLen = buf[offset + c + d] & 0xFF;
							d += 1;
							int pesHeaderStart = d;
	 						// The 3 subtracted bytes are the two flag bytes and the header length
	 						// byte. For example, pesPacketLen 1000 with a 5-byte header gives 992.
	 						// A zero length, as used for video, is clamped to 0.
	 						pesDataLen = pesPacketLen - (pesHeaderDataLen + 3);
	 						if (pesDataLen < 0)
	 							pesDataLen = 0;
							if (verbosePrint)
							{
								System.out.println(Base64.endsWith("", 5 + 55) + Integer.toHexString(B2));
								System.out.println(FileChunk.lastIndexOf(227 / 65, "") + startCode);
								System.out.println(Base64.endsWith("", 366 / 102) + Integer.toHexString(streamID));
								System.out.println(Base64.endsWith("", -41 - 24) + pesDataLen); 
								System.out.println(Base64.endsWith("", 562 / 82) + markerBits);
								System.out.println(FileChunk.lastIndexOf(1030 / 217, "") + dataAlignment);
								System.out.println(FileChunk.lastIndexOf(13 * 41, "") + copyrightIndicator);
								System.out.println(FileChunk.lastIndexOf(-64 - 33, "") + originalDataFlag);
								System.out.println(FileChunk.lastIndexOf(243 / 38, "") + hasPTSDTSFlag);
								System.out.println(FileChunk.lastIndexOf(53 * 3, "") + ptsDtsMarkers);
								System.out.println(Base64.endsWith("", 1222 / 179) + hasESCRFlag);
								System.out.println(Base64.endsWith("", 7 + 61) + hasESRateFlag);
								System.out.println(FileChunk.lastIndexOf(37 * 43, "") + hasDSMTrickModeFlag);
								System.out.println(FileChunk.lastIndexOf(-19 - 5, "") + additionalCopyInfoFlag);
								System.out.println(Base64.endsWith("", 20 + 3) + hasPESCRCFlag);
								System.out.println(Base64.endsWith("", 271 / 40) + hasPESExtensionFlag);
								System.out.println(FileChunk.lastIndexOf(-49 - -28, "") + pesHeaderDataLen);
								if (pesHeaderDataLen > 0)
								{
									byte[] pesHeaderBytes = new byte[pesHeaderDataLen];
									try
									{
										System.arraycopy(buf, offset + c + d, pesHeaderBytes, 0, pesHeaderBytes.length);
									} catch(Exception e) {}
									System.out.println(FileChunk.lastIndexOf(458 / 67, "") + DebugUtils.formatBytes(pesHeaderBytes));
								}
							}
							// The two-bit marker value 2 means PTS only, and 3 means PTS and DTS.
							if ((ptsDtsMarkers & 0x02) == 0x02) // has PTS
							{
								int ptsStart = offset + c + d;
								// 33 bit timestamp spread over 5 bytes with marker bits
								long pts = 0 + ((buf[offset + c + d] >> 1) & 0x7);
								d += 1;
								pts = (pts << 8) + (buf[offset + c + d] & 0xFF);
								d += 1;
								pts = (pts << 7) + ((buf[offset + c + d] >> 1) & 0x7F);
								d += 1;
								pts = (pts << 8) + (buf[offset + c + d] & 0xFF);
								d += 1;
								pts = (pts << 7) + ((buf[offset + c + d] >> 1) & 0x7F);
								d += 1;
								// The five bytes contribute 3 + 8 + 7 + 8 + 7 = 33 bits. The
								// shifts by 1 drop the marker bit at the end of bytes 1, 3 and 5.
								pesPTS = pts + debugTSOffset;
								int dtsStart = offset + c + d;
								// A DTS has the same 5-byte layout as the PTS and follows it
								// directly.
								if ((ptsDtsMarkers & 0x01) == 0x01) // has DTS
								{
									long dts = 0 + ((buf[offset + c + d] >> 1) & 0x7);
									d += 1;
									dts = (dts << 8) + (buf[offset + c + d] & 0xFF);
									d += 1;
									dts = (dts << 7) + ((buf[offset + c + d] >> 1) & 0x7F);
									d += 1;
									dts = (dts << 8) + (buf[offset + c + d] & 0xFF);
									d += 1;
									dts = (dts << 7) + ((buf[offset + c + d] >> 1) & 0x7F);
									d += 1;
									pesDTS = dts + debugTSOffset;
								}
							}
							
							if (verbosePrint)
								System.out.println(Base64.endsWith("", 1542 / 241) + Integer.toHexString(pid) + Base64.endsWith("", 63 * 47) + ptsDtsMarkers + FileChunk.lastIndexOf(45 * 27, "") + pesPTS + Base64.endsWith("", 53 * 9) + pesDTS);
							
							// see ITU-T H.222.0, Table 2-21 
							int pcr1 = 0;
							int pcr2 = 0;
							// The ESCR takes 6 bytes. Its decoded parts appear only in verbose
							// output; what matters is that d moves past it.
							if (hasESCRFlag)
							{
								int pcrLen = 6;
								byte[] pcrOffsetData = new byte[pcrLen];
						        try {
						            System.arraycopy(buf, offset + c + d, pcrOffsetData, 0, pcrOffsetData.length);						        	
						        } catch(Exception e) {}
								d += pcrLen;
								
								BitReader b2 = new BitReader(pcrOffsetData);
								b2.skip(2);
								pcr1 += b2.getInt(3);
								pcr1 = pcr1 << 15;
								b2.skip(1);
								pcr1 += b2.getInt(15);
								pcr1 = pcr1 << 15;
								b2.skip(1);
								pcr1 += b2.getInt(15);
								b2.skip(1);
								pcr2 += b2.getInt(9);
							}
							
							if (verbosePrint)
								System.out.println(Base64.endsWith("", 63 * 3) + pcr1);
							
							int esRate = 0;
							// A 22-bit rate between marker bits, taken from 3 bytes.
							if (hasESRateFlag)
							{
								esRate = BufferUtils.byteArrayToInt(buf, offset + c + d, 3);
								d += 3;
								esRate = (esRate >> 1) & 0x3FFFFF;
							}
							
							if (verbosePrint)
								System.out.println(Base64.endsWith("", 31 * 15) + esRate);

							if (hasDSMTrickModeFlag)
							{
								d += 1;
							}

							if (additionalCopyInfoFlag)
							{
								d += 1;
							}

							int PESCRC = 0;
							if (hasPESCRCFlag)
							{
								PESCRC = BufferUtils.byteArrayToInt(buf, offset + c + d, 2);
								d += 2;
							}

							if (verbosePrint)
								System.out.println(Base64.endsWith("", 44 - 20) + PESCRC);
							
							boolean pesPrivateDataFlag = false;
							boolean packHeaderFieldFlag = false;
							boolean programPacketSeqCounterFlag = false;
							boolean pstdBufferFlag = false;
							boolean pesExtensionFlag2 = false;
							byte[] pesPrivateDataBytes = null;
							byte[] packHeaderFieldBytes = null;
							int programPacketSeqCounter = 0;
							int originalPackStuffLen = 0;
							int pstdBufferSize = 0;
							byte[] pesExtensionFieldBytes2  = null;
							// The extension fields are parsed only for verbose output. Any bytes
							// miscounted here are corrected by the header-length reconciliation
							// below.
							if (hasPESExtensionFlag)
							{
								pesPrivateDataFlag = (buf[offset + c + d] & 0x80) == 0x80;
								packHeaderFieldFlag = (buf[offset + c + d] & 0x40) == 0x40;
								programPacketSeqCounterFlag = (buf[offset + c + d] & 0x20) == 0x20;
								pstdBufferFlag = (buf[offset + c + d] & 0x10) == 0x10;
								pesExtensionFlag2 = (buf[offset + c + d] & 0x01) == 0x01;
								d += 1;
								
								if (pesPrivateDataFlag)
								{
									pesPrivateDataBytes = new byte[16];
									try {
										System.arraycopy(buf, offset + c + d, pesPrivateDataBytes, 0, pesPrivateDataBytes.length);
									} catch(Exception e) {}
									d += pesPrivateDataBytes.length;
								}
								
								if (packHeaderFieldFlag)
								{
									int packHeaderFieldLen = buf[offset + c + d] & 0xFF;
									d += 1;
									packHeaderFieldBytes = new byte[packHeaderFieldLen];
									if (packHeaderFieldLen > 0)
									{
										try {
											System.arraycopy(buf, offset + c + d, packHeaderFieldBytes, 0, packHeaderFieldBytes.length);
										} catch(Exception e) {}
										d += packHeaderFieldBytes.length;
									}
								}
								
								if (programPacketSeqCounterFlag)
								{
									programPacketSeqCounter = buf[offset + c + d] & 0x7F;
									d += 1;
									originalPackStuffLen = buf[offset + c + d] & 0x3F;
									d += 1;
								}

								if (pstdBufferFlag)
								{
									int pstdValue = buf[offset + c + d] & 0x1F;
									if ((buf[offset + c + d] & 0x20) == 0x20)
										pstdBufferSize = pstdValue << 10;
									else
										pstdBufferSize = pstdValue << 7;
									d += 1;
								}
	
								if (pesExtensionFlag2)
								{
									int pesExtensionFieldLength2 = buf[offset + c + d] & 0x7F;
									d += 1;
									pesExtensionFieldBytes2 = new byte[pesExtensionFieldLength2];
									if (pesExtensionFieldLength2 > 0)
									{
										try {
											System.arraycopy(buf, offset + c + d, pesExtensionFieldBytes2, 0, pesExtensionFieldBytes2.length);
										} catch(Exception e) {}
										d += pesExtensionFieldBytes2.length;
									}
								}
							}
								
							if (verbosePrint)
							{
								System.out.println(FileChunk.lastIndexOf(20 - -38, "") + pesPrivateDataFlag);
								System.out.println(Base64.endsWith("", -50 - 24) + (pesPrivateDataBytes == null ? Base64.endsWith("", 612 / 102) : "" + pesPrivateDataBytes.length + FileChunk.lastIndexOf(1076 / 170, "") + DebugUtils.formatBytesShort(pesPrivateDataBytes)));
								System.out.println(Base64.endsWith("", 45 * 57) + packHeaderFieldFlag);
								System.out.println(FileChunk.lastIndexOf(47 * 23, "") + (packHeaderFieldBytes == null ? FileChunk.lastIndexOf(-58 - -61, "") : "" + packHeaderFieldBytes.length + Base64.endsWith("", 59 + 104) + DebugUtils.formatBytesShort(packHeaderFieldBytes)));
								System.out.println(FileChunk.lastIndexOf(83 + 43, "") + programPacketSeqCounterFlag);
								System.out.println(FileChunk.lastIndexOf(8 + 103, "") + programPacketSeqCounter);
								System.out.println(Base64.endsWith("", 1032 / 183) + originalPackStuffLen);
								System.out.println(Base64.endsWith("", 102 - 49) + pstdBufferFlag);
								System.out.println(Base64.endsWith("", -51 - -61) + pstdBufferSize);
								System.out.println(FileChunk.lastIndexOf(105 - 103, "") + pesExtensionFlag2);
								System.out.println(FileChunk.lastIndexOf(23 * 21, "") + (pesExtensionFieldBytes2 == null ? Base64.endsWith("", 1062 / 251) : "" + pesExtensionFieldBytes2.length + FileChunk.lastIndexOf(-41 - -53, "") + DebugUtils.formatBytesShort(pesExtensionFieldBytes2)));
							}
							
							// Whatever the optional-field parsing did, d is forced to the end of
							// the declared PES header, so the payload starts at the right byte.
							// Only an overrun is logged.
							if (d - pesHeaderStart != pesHeaderDataLen)
							{
								if ((d - pesHeaderStart) > pesHeaderDataLen)
								{
									if (loggingThrottle.doLog()) 
										WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 29 * 57) + (d - pesHeaderStart) + "" + pesHeaderDataLen);
								}
								d = pesHeaderStart + pesHeaderDataLen;
							}
						}
						if (pid == audioPID)
						{
							if (payloadUnitStart)
							{
								// A new audio PES first flushes the previous one. writeAudioPacket
								// writes only if that PES was complete, but it always resets the
								// per-PES state.
								writeAudioPacket(track);
								startAudioPES(track, pesDataLen, pesPTS, pesDTS);
							}
							appendAudioPayload(track, continuityCounter, buf, offset + c + d, TS_PACKETLEN - d);
						} else if (pid == videoPID)
						{
							// A PES without a PTS keeps the previous videoTimecode. It then
							// compares equal to lastVideoTimecode and is merged as a repeat.
							if (pesPTS >= 0)
								videoTimecode = pesPTS;
							if (pacedVideo)
							{
								if (payloadUnitStart)
								{
									// For example, with maxRepeat 30, up to 31 PES in a row with
									// the same timecode are merged into one frame, each adding its
									// length to the expected size. After that the next PES starts
									// a new frame.
									if (repeatCount <= maxRepeat && lastVideoTimecode == videoTimecode)
									{
										if (videoStarted)
											addVideoPayloadSize(track, pesDataLen);
										repeatCount += 1;
									}
									else
									{
										// The previous frame is written only after the first one
										// has been started.
										if (videoStarted)
											writeVideoPacket(track);
										startVideoPES(track, pesDataLen, pesPTS, pesDTS);
										videoStarted = true;
										lastVideoTimecode = videoTimecode;
										repeatCount = 0;
									}
								}
								// Runs for every packet of the video PID, not just PES starts, so
								// continuation packets keep filling the current frame.
								appendVideoPayload(track, continuityCounter, buf, offset + c + d, TS_PACKETLEN - d);
							}
							else
							{
								// Non-paced mode: while a buffer is held, packets are collected in
								// it instead of being appended.
								if (pendingVideoBuf != null)
								{
									// add payload to holding packet
									try
									{
										System.arraycopy(buf, offset + c + d, pendingVideoBuf, pendingVideoLen, TS_PACKETLEN - d);
									} catch (Exception e) {}
									pendingVideoLen += TS_PACKETLEN - d;
									pendingVideoCount += 1;
									// After two TS payloads, the held bytes are searched for the
									// first 00 00 01 start code, which marks where the new frame
									// begins.
									if (pendingVideoCount >= 2)
									{
										// look for the first H264 start code
										int scanIndex = 0;
										while(scanIndex < pendingVideoLen - 2)
										{
											if (pendingVideoBuf[scanIndex + 0] != 0x00 || pendingVideoBuf[scanIndex + 1] != 0x00 || pendingVideoBuf[scanIndex + 2] != 0x01)
											{
												scanIndex += 1;
												continue;
											}
											// include a leading zero byte of a four byte start code
											if (scanIndex > 0 && pendingVideoBuf[scanIndex - 1] == 0x00)
												scanIndex -= 1;
											// bytes before the start code end the previous frame
											if (scanIndex > 0 && videoStarted)
												appendVideoPayload(track, -1, pendingVideoBuf, 0, scanIndex);
											if (videoStarted)
												writeVideoPacket(track);
											// Passing length 0 leaves expectedVideoLen at 0, which
											// turns off the length check in writeVideoPacket,
											// since that check needs a positive length. The held
											// DTS is passed in the DTS position.
											startVideoPES(track, 0, pendingTimecode, pendingTimecodeOffset);
											videoStarted = true;
											appendVideoPayload(track, -1, pendingVideoBuf, scanIndex, pendingVideoLen - scanIndex);
											break;
										}
										// The held buffer is released whether or not a start code
										// was found. When none was found, its bytes are not
										// appended anywhere.
										pendingVideoBuf = null;
										pendingVideoCount = 0;
										pendingVideoLen = 0;
									}
								}
								else
								{
									if (payloadUnitStart)
									{
										if (repeatCount <= maxRepeat && lastVideoTimecode == videoTimecode)
										{
											if (videoStarted)
												addVideoPayloadSize(track, 0);
											repeatCount += 1;
										}
										else
										{
											pendingHeaderLen = pesDataLen;
											pendingTimecode = pesPTS;
											pendingTimecodeOffset = pesDTS;
											// The first payload of the new PES is kept back until
											// the next packet arrives.
											pendingVideoBuf = new byte[1024];
											pendingVideoCount = 0;
											pendingVideoLen = 0;
											// add payload to holding packet
											try
											{
												System.arraycopy(buf, offset + c + d, pendingVideoBuf, pendingVideoLen, TS_PACKETLEN - d);
											} catch (Exception e) {}
											pendingVideoLen += TS_PACKETLEN - d;
											pendingVideoCount += 1;
											lastVideoTimecode = videoTimecode;
											repeatCount = 0;
										}
									}
									if (pendingVideoBuf == null) // can be null if previous packet was repeated
										appendVideoPayload(track, -1, buf, offset + c + d, TS_PACKETLEN - d);
								}
							}
						}
					}
				}
			}
			
			// A payload that is an exact multiple of 188 returns here. Otherwise the loop
			// continues while a whole packet remains, and any shorter tail is logged below.
			c += TS_PACKETLEN;
			if (c == length)
				return;
		} while (c + TS_PACKETLEN <= length);
		// the RTP payload is not a multiple of the Transport Stream packet length
		if (loggingThrottle.doLog())
			WMSLoggerFactory.getLogger(null).warn(FileChunk.lastIndexOf(112 + 71, "") + (c + TS_PACKETLEN) + "" + length);
	}
	
	/**
	 * Writes the finished audio PES and then resets the per-PES state. Nothing is written unless
	 * the received byte count equals the announced PES length. Depending on frameAligned and
	 * fragmentMode, the frames are split from audioBuffer or were already added as fragments by
	 * appendAudioPayload. Exceptions are swallowed, and the reset at the end still runs.
	 */
	private final void writeAudioPacket(RTPTrack track)
	{
		try
		{
			// write only complete PES payloads
			if (expectedPayloadLen > 0 && expectedPayloadLen == payloadReceived)
			{
				int timescale = track.getTimescale();
				// Converts the 90 kHz-style tick count to milliseconds. For example, 180000 ticks
				// at timescale 90000 give 2000 ms.
				long timecodeMS = Math.round((double)(audioTimecode.get() * 1000) / (double)timescale);

				// split the buffered payload into audio frames
				if (frameAligned != true && audioBuffer != null)
				{
					// appendAudioPayload reserved room at the front of audioBuffer for exactly
					// this leftover, so after this copy the buffer holds leftover bytes followed
					// by the new payload.
					if (audioLeftover != null)
					{
						// put the bytes left over from the previous PES in front
						try
						{
							System.arraycopy(audioLeftover, 0, audioBuffer, 0, audioLeftover.length);
						} catch (Exception e) {}
						audioLeftover = null;
					}
					int lastFrameOffset = 0;
					
		     		// Running timestamp in track ticks. Each written frame advances it by its
		     		// duration.
		     		long b = audioTimecode.get();
					if (audioCodec == 10) // AAC
					{
			   			int offset = 0; // offset of current frame
						int frameCount = 0;
	      				// Scans for ADTS frames, stepping one byte past any position that does not
	      				// decode.
	      				while (offset < audioBuffer.length - 7)
	      				{
	      					AACFrame frame = AACUtils.decodeFrame(audioBuffer, offset); // offset specifies location of ADTS frame header
	      					if (frame == null)
	      					{
	      						offset += 1; // failed to decode frame
	      						continue;
	      					}
      						int frameLen = frame.getSize();
      						if (frameLen <= 0)
      						{
      							offset += 1;
      							continue;
      						}
  							int nextFrameOffset = offset + frameLen;
  							// A frame is written only when the bytes right after it start with the
  							// 0xFFF sync pattern. The last frame in the buffer therefore never
  							// passes this check and is kept as leftover for the next PES.
  							if (nextFrameOffset + 2 >= audioBuffer.length) // confirm space in buffer to read sync word
  								break;

  							// confirm frame sync bits of the next frame
  							if (((audioBuffer[nextFrameOffset + 0]) & 0xFF) == 0xFF && (audioBuffer[nextFrameOffset + 1] & 0xF0) == 0xF0)
  							{
		     	     			// The first frame always counts as changed, because lastRateIndex
		     	     			// is still -1.
		     	     			boolean paramsChanged = true;
			     				if (lastRateIndex >= 0)
			      					paramsChanged = !AACUtils.compareFrameParams(audioBuffer, offset, lastRateIndex, lastChannelIndex);
			     	     		// This local shadows the field. An ADTS header with protection
			     	     		// carries a 2-byte CRC after the 7 header bytes.
			     	     		int headerSkip = frame.isErrorBitsAbsent() ? 0 : 2; 

								if (paramsChanged)
		      					{
			     	     			lastRateIndex = frame.getRateIndex();
			         			lastChannelIndex = frame.getChannelIndex();
			         			// prepare the codec config packet to be sent
			         			byte[] codecConfig = new byte[2];
			         			AACUtils.encodeAACCodecConfig(frame, codecConfig, 0);
			         			audioTrack.setCodecConfig(codecConfig);
		    	     			track.getStream().resetSentMetadataFlag();
			         			codecConfigPending = true;
			     				}
		
								// Recomputed from b, so every frame gets its own timestamp.
								timecodeMS = Math.round((double)(b * 1000) / (double)timescale);

								// send codec config if needed before next frame
								if (codecConfigPending)
								{
		     	    	 			if (audioCodec == 10)
		     	    	 			{
	     	    	     				byte[] data = audioTrack.getCodecConfig();
	        		        			if (debugLog)
	             		  					WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(-50 - 9, "") + DebugUtils.formatBytesShort(data));
	             		  				RTPUtils.writeCodecConfig(audioTrack, timecodeMS, data);
		     	    	 			}
		        		        	codecConfigPending = false;
		     					}
		        		        
		        				// The shared packet is cleared so that it carries just this one
		        				// frame.
		        				audioPacket.clearFragments();
		        				audioPacket.setTimecode(timecodeMS);
		        				// skip the 7 byte ADTS header and error bits
		        				RTPPacketFragment newFrag = new RTPPacketFragment(audioBuffer, offset + (7 + headerSkip), frameLen - (7 + headerSkip));
		        				audioPacket.addFragment(newFrag);
		    					audioPacket.write(audioTrack, timecodeMS);
		    					
		    					int sampleRate = frame.getSampleRate();
		    					// For example, 1024 samples at 48000 Hz on a 90000 timescale add
		    					// 1024 * 90000 / 48000 = 1920 ticks.
		    					if (sampleRate > 0)
		    						b += (long)(frame.getSampleCount() * timescale) / (long)sampleRate;
		    					else
		    						b += frame.getSampleCount();
      							offset += frameLen;
      							lastFrameOffset = offset;
      							maxFrameSize = Math.max(maxFrameSize, frameLen);
      							frameCount += 1;
  							}
  							else
      							offset += 1; // invalid sync word
	      					if (offset >= audioBuffer.length - 7)
	      						break;
	      				}
					}
					else if (audioCodec == 2) // MP3
					{
			   			int offset = 0; // offset of current frame
						int frameCount = 0;
						while (offset + 4 < audioBuffer.length)
						{
							if (mp3HeaderData == null)
							{
								mp3HeaderData = new MP3HeaderData();
								mp3HeaderBytes = new byte[4];
							}
							try
							{
								System.arraycopy(audioBuffer, offset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
							} catch(Exception e) {}
							
							// A return of 0 means no MP3 header at this position, so the scan
							// moves on one byte.
							int syncWord = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
							if (syncWord == 0)
							{
								offset += 1;
								continue;
							}
							MP3BufferedDecoder.decodeHeader(syncWord, 0, mp3HeaderData);
							
							int frameLen = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData);
							if (frameLen <= 0)
							{
								offset += 1;
								continue;
							}

							// confirm space in buffer
							if (offset + frameLen + 4 > audioBuffer.length)
							{
								// Once a frame has been written, the first frame that does not fit
								// ends the scan, and the rest becomes leftover. Before any frame
								// has been written, the scan keeps searching byte by byte.
								if (frameCount > 0)
									break;
								offset += 1;
							}
							else
							{
								timecodeMS = Math.round((double)(b * 1000) / (double)timescale);
								
								audioPacket.clearFragments();
								audioPacket.setTimecode(timecodeMS);
								// The code treats the calculated frame size as excluding the 4
								// header bytes and adds them back here.
								RTPPacketFragment newFrag = new RTPPacketFragment(audioBuffer, offset, (frameLen + 4));
								audioPacket.addFragment(newFrag);
								audioPacket.write(audioTrack, timecodeMS);
								
		    					int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
		    					int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
		    					if (sampleRate > 0)
		    						b += (long)(samplesPerFrame * timescale) / (long)sampleRate;
		    					else
		    						b += samplesPerFrame;
	  							offset += frameLen + 4;
	  							lastFrameOffset = offset;
	  							maxFrameSize = Math.max(maxFrameSize, frameLen);
	  							frameCount += 1;
							}
						}
					}
					
					// save the bytes beyond the last complete frame
					int abRem = audioBuffer.length - lastFrameOffset;
					// limit the size of the leftover in case expected data did not arrive
					if (abRem > 0 && (maxFrameSize <= 0 || abRem <= maxFrameSize * 3))
					{
						// The leftover is kept only if it is small enough. For example, with
						// maxFrameSize 400, up to 1200 bytes are kept; anything larger is
						// discarded, and audioLeftover stays null.
						audioLeftover = new byte[abRem];
						try
						{
							System.arraycopy(audioBuffer, lastFrameOffset, audioLeftover, 0, audioLeftover.length);
						} catch (Exception e) {}
					}
					audioBuffer = null;
				}
				
		 		// Frames are held back until AAC has a codec config. Other codecs pass this gate
		 		// at once.
		 		if (waitingCodecConfig && (audioCodec != 10 || audioTrack.isCodecConfig()))
		 			waitingCodecConfig = false; // stop looking for codec config
		 		// A pending config is written with the current timecode before the frame data.
		 		if (codecConfigPending)
	    		{
					if (audioCodec == 10)
					{
	    	     		byte[] data = audioTrack.getCodecConfig();
			        	if (debugLog)
				  	 		WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(37 - -37, "") + DebugUtils.formatBytesShort(data));
		        		RTPUtils.writeCodecConfig(audioTrack, timecodeMS, data);
					}
		        	codecConfigPending = false;
	    		}

				// if we are past the codec config stage, then send the packet
		 		if (waitingCodecConfig != true && frameAligned)
		 		{
			 		// In frame-aligned mode, audioBuffer is non-null only for a PES that holds
			 		// several frames (fragmentMode 1).
			 		if (audioBuffer != null)
		 			{
			     		long b = audioTimecode.get();
		     			int offset = 0;
		     			int remLen = payloadReceived;
		     			if (audioCodec == 10)
		     			{
		  					// Each pass strips the 7-byte ADTS header, and also the CRC when
		  					// present, then writes one frame. For example, frameLen 300 without a
		  					// CRC writes 293 bytes, and remLen drops by 300.
		  					while (remLen > 7)
		     				{
		     					timecodeMS = Math.round((double)(b * 1000) / (double)timescale);
			                	AACFrame frame = AACUtils.decodeFrame(audioBuffer, offset);
		    					if (frame == null) 
		    						break;
		    					// skip the 7 byte ADTS header
		    					remLen -= 7;
		     					offset += 7;
		    					int frameLen = frame.getSize();
		     					// Stops on a header that claims no body, or on a frame that runs
		     					// past the received bytes.
		     					if (frameLen <= 7 || remLen < frameLen - 7)
		     						break;
	     						if (debugLog)
	      		  					WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(-44 - 57, "") + timecodeMS);
	     						int headerSkip = frame.isErrorBitsAbsent() ? 0 : 2;
	        					audioPacket.clearFragments();
	        					audioPacket.setTimecode(timecodeMS);
	        					RTPPacketFragment newFrag = new RTPPacketFragment(audioBuffer, offset + headerSkip, frameLen - 7 - headerSkip);
	        					audioPacket.addFragment(newFrag);
	            				audioPacket.write(audioTrack, timecodeMS);
		     					remLen -= (frameLen - 7);
		     					offset += frameLen - 7;
		     					if (remLen <= 0)
		     						break;
    							int sampleRate = frame.getSampleRate();
								if (sampleRate > 0)
		     						b += (long)(frame.getSampleCount() * timescale) / (long)sampleRate;
		    					else
		    						b += frame.getSampleCount();
		     				}
		     			}
		     			else if (audioCodec == 2)
		     			{
		     				// Frames are written back to back from offset 0. The loop stops at the
		     				// first position that is not a valid, complete frame.
		     				do
		     				{
		     					if (offset + 4 >= audioBuffer.length)
		     						break;
		     					
								if (mp3HeaderData == null)
								{
									mp3HeaderData = new MP3HeaderData();
									mp3HeaderBytes = new byte[4];
								}
								try
								{
									System.arraycopy(audioBuffer, offset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
								} catch(Exception e) {}
								
								int syncWord = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
								if (syncWord == 0)
									break;
								MP3BufferedDecoder.decodeHeader(syncWord, 0, mp3HeaderData);
								int frameLen = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData);
		     					if (frameLen <= 0 || offset + frameLen + 4 > audioBuffer.length)
		     						break;
		     					
								timecodeMS = Math.round((double)(b * 1000) / (double)timescale);

								audioPacket.clearFragments();
	     						audioPacket.setTimecode(timecodeMS);
	     						RTPPacketFragment newFrag = new RTPPacketFragment(audioBuffer, offset, (frameLen + 4));
	     						audioPacket.addFragment(newFrag);
	     						audioPacket.write(audioTrack, timecodeMS);
	     						
		    					int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
		    					int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
		    					if (sampleRate > 0)
		    						b += (long)(samplesPerFrame * timescale) / (long)sampleRate;
		    					else
		    						b += samplesPerFrame;
		    					remLen -= (frameLen + 4);
		    					offset += frameLen + 4;
		     				} while(remLen > 0);
		     			}
					}
			 		else
			 		{
		        		// Single-frame PES: appendAudioPayload already added the frame body to
		        		// audioPacket as fragments, with the header skipped, so it is written as
		        		// is.
		        		if (debugLog)
		         			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 7 * 43) + timecodeMS);
		        		audioPacket.setTimecode(timecodeMS);
		        		audioPacket.write(audioTrack, timecodeMS);
			 		}
				}
			}
		}
		catch (Exception e)
		{
		}
  		// Runs after every call, including one that wrote nothing or threw, so the next PES starts
  		// from a clean state.
  		expectedPayloadLen = -1;
		payloadReceived = 0;
		audioPacket.clearFragments();
		fragmentMode = 0;
		audioBuffer = null;
		continuityCounter = -1;
		continuityOK = true;
	}

	/**
	 * Writes the finished video frame held in videoPacket, then resets the per-frame state. For
	 * H.264, start codes are first turned into length prefixes. A codec config is looked for until
	 * one is found, and frames are dropped until then. Exceptions are logged through the throttle,
	 * and the reset still runs.
	 */
	private final void writeVideoPacket(RTPTrack track)
	{
		try
		{
			// Drops the frame when a positive expected length does not match the bytes received,
			// or, with logSpliceInfo on, when a continuity break was seen.
			if ((expectedVideoLen > 0 && videoPayloadLen != expectedVideoLen) || (logSpliceInfo && !videoContinuityOK))
			{
				if (warnOnMismatch)
					WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", -26 - 23) + videoPayloadLen + "" + expectedVideoLen + "" + videoContinuityOK + FileChunk.lastIndexOf(9 * 53, "") + videoTimecodeRollover.get());
			}
			else 
			{
				int timescale = track.getTimescale();
				long timecode = videoTimecodeRollover.get();
		         		
				// convert to milliseconds
				timecode = Math.round((double)timecode * 1000.0 / (double)timescale);

				long timecodeOffset = 0;
				if (hasDts && hasPts)
				{
					long dtsMS = Math.round((double)(videoDtsRollover.get()) * 1000.0 / (double)timescale);
					long ptsMS = Math.round((double)(videoPtsRollover.get()) * 1000.0 / (double)timescale);
					timecode = ptsMS;
					timecodeOffset = dtsMS - ptsMS;
				}
				
				// Codec 7 is handled as H.264; its payload is converted in place before the config
				// search and the write.
				if (videoCodec == 7) // H264
				{
					fixStartCodes(videoPacket);
				}
				
				// write codec config packet if not yet present
				if (codecConfigNeeded)
				{
					byte[] codecConfig = null;
					// The config comes from the track for H.264 when present, otherwise from the
					// SPS and PPS found in this frame. Codecs 10 and 11 take it from the frame
					// through MPEG4Utils and MPEG2Utils.
					switch(videoCodec)
					{
						case 7:
							codecConfig = videoTrack.getCodecConfig(); 
							if (codecConfig == null)
							{
								RTPPacketCodecConfigInfo result = videoPacket.getH264CodecConfigInfo(videoTrack);
								if (result != null)
								{
									byte[] profileLevelIdBytes = track.getProfileLevelIdBytes();  
									codecConfig = RTPUtils.formatH264CodecConfig(result.sps, result.ppss, profileLevelIdBytes);
									if (debugLog)
				        				WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 538 / 103) + DebugUtils.formatBytesShort(codecConfig));
								}
							}
							break;
						case 10:
							codecConfig = MPEG4Utils.extractCodecBytes(videoPacket);
							break;
						case 11:
							codecConfig = MPEG2Utils.extractCodecBytes(videoPacket);
							break;
						default:
							break;
					}
					
					// Once a config has been written, codecConfigNeeded stays false for the rest
					// of this instance.
					if (codecConfig != null)
					{
						videoTrack.setCodecConfig(codecConfig);  
						track.getStream().resetSentMetadataFlag();
						RTPUtils.writeCodecConfig(videoTrack, videoCodec, timecode, codecConfig);
						codecConfigNeeded = false;
					}
				}
				
				// only send regular video packets if the codec config is present
				if (codecConfigNeeded == false)
				{
					if (debugLog)
	 		         		WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", -25 - -45) + timecode);
					
					// Reached only after a codec config has been written; frames before that point
					// are dropped.
					videoPacket.setTimecode(timecode);
					videoPacket.setTimeoffset(timecodeOffset);
					
					// H.264 with buffering: the previous frame is written now, and this one is
					// held.
					if (videoCodec == 7 && bufferFrames)
					{
						if (heldPacket != null)
						{
							long heldTimecode = heldPacket.getTimecode();
							// For example, with lastHeldTimecode 1000, a held frame at 1080 and a
							// current frame at 1040, the held frame moves to 1020 with an offset
							// of 60, so its presentation time stays 1080.
							if (timecode < heldTimecode)
							{
								// move the held frame halfway between the last written timecode and the current one
								long adjTimecode = (timecode + lastHeldTimecode) / 2L;
								long adjTimecodeOffset = heldTimecode - adjTimecode;
								heldPacket.setTimecode(adjTimecode);
								heldPacket.setTimeoffset(adjTimecodeOffset);
							}
							lastHeldTimecode = Math.max(lastHeldTimecode, heldPacket.getTimecode());
							heldPacket.write(videoTrack, heldPacket.getTimecode());
						}
						// A clone is needed because videoPacket is cleared and reused right after
						// this call.
						heldPacket = videoPacket.clone();
					}
					else
					{
						// Codecs 10 and 11 are reformatted before writing; any other codec is
						// written as is.
						boolean wroteFlag = true;
						videoPacket.setTimecodeMillis(timecode);
						List<RTPPacket> packets = null;
						switch(videoCodec)
						{
							case 10:
								wroteFlag = MPEG4Utils.formatPacket(videoPacket, null);
								break;
							case 11:
								packets = MPEG2Utils.formatPacket(videoPacket, timecode);
								wroteFlag = packets.size() > 0;
								break;
							default:
								break;
						}
						// Codec 11 can yield several packets, and each is written with its own
						// timecode.
						if (wroteFlag)
						{
							if (packets != null)
							{
								for(RTPPacket o : packets)
								{
									o.setFixH264WrappingProblems(false);
		         	 			 	o.write(videoTrack, o.getTimecodeMillis());
								}
							}
							else
							{
								videoPacket.setFixH264WrappingProblems(false);
			    				videoPacket.write(videoTrack, videoPacket.getTimecodeMillis());
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			if (loggingThrottle.doLog())
			{
	    		WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(15 + 89, "") + track.getTrackId() + FileChunk.lastIndexOf(25 * 13, "") + e.toString());
	    		e.printStackTrace();
			}
		}
		// Clears the frame state even after a dropped frame or an exception.
		expectedVideoLen = -1;
		videoPayloadLen = 0;
		videoFragmentCount = 0;
		videoPacket.clearFragments();
        pendingFragment.clear();
        currentFragment = null;
		pendingFlag = false;
		pendingCount = 0;
        tempChunks.clear();
        tempChunkCount = 0;
		videoContinuity = -1;
		videoContinuityOK = true;
	}
	
	/**
	 * Opens a new audio PES. The timecode is taken from the DTS when present, otherwise from the
	 * PTS, and fragmentMode is left undecided until the first payload is seen.
	 */
	private final void startAudioPES(RTPTrack track, int pesPacketLen, long pesPTS, long pesDTS)
	{
		expectedPayloadLen = pesPacketLen;
		payloadReceived = 0;
		// Only AAC payloads start with a header to strip.
		headerSkip = audioCodec == 10 ? 7 : 0; // ADTS header for AAC
		audioPacket.clearFragments();
		// initialize audio timecode (DTS if present)
		audioTimecode.set(pesDTS >= 0 ? pesDTS : pesPTS);
		fragmentMode = 0;
		audioBuffer = null;
	}

	/**
	 * Grows the expected frame length when a repeated PES is merged into the current frame.
	 */
	private final void addVideoPayloadSize(RTPTrack track, int pesDataLen)
	{
		expectedVideoLen += pesDataLen;
	}
	
	/**
	 * Opens a new video frame. The expected length, fragments and timestamps come from the new PES
	 * header. A PES without timestamps leaves videoTimecodeRollover unchanged.
	 */
	private final void startVideoPES(RTPTrack track, int pesDataLen, long pesPTS, long pesDTS)
	{
		expectedVideoLen = pesDataLen;
		videoPayloadLen = 0;
		videoPacket.clearFragments();
		videoFragmentCount = 0;
		if (pesDTS >= 0 || pesPTS >= 0)
			videoTimecodeRollover.set(pesDTS >= 0 ? pesDTS : pesPTS);
		hasDts = false;
		if (pesPTS >= 0)
		{
			videoDtsRollover.set(pesPTS);
			hasDts = true;
		}
		hasPts = false;
		if (pesDTS >= 0)
		{
			videoPtsRollover.set(pesDTS);
			hasPts = true; 
		}
        pendingFragment.clear();
        currentFragment = null;
		pendingFlag = false;
		pendingCount = 0;
        tempChunks.clear();
        tempChunkCount = 0;
	}
	
	// continuity used to detect dropped packets on audio side
	private final void appendAudioPayload(RTPTrack track, int continuity, byte[] buf, int offset, int len)
	{
		// Tracks audio continuity and adds one chunk of PES payload. For example, a first counter
		// of 14 makes 15 the expected value; after 15 comes 16, and 16 % 16 matches 0. A negative
		// continuity skips the check.
		if (continuity >= 0)
		{
			if (continuityCounter >= 0)
			{
				if (continuityCounter % 16 != continuity)
					continuityOK = false;
				continuityCounter += 1;
			}
			else
			{
				continuityCounter = continuity + 1;
				continuityOK = true;
			}
		}

		// A chunk that would push the total past the announced PES length is ignored entirely. So
		// is a chunk that arrives before an audio track exists or while no PES is open.
		if (audioTrack != null && expectedPayloadLen >= 0 && payloadReceived + len <= expectedPayloadLen)
		{
			int payloadLen = len;
			boolean paramsChanged = false;
					
			int offset2 = offset;
			if (frameAligned)
			{
				if (audioCodec == 10) // AAC
				{
					AACFrame frame = null;
					// The frame header is examined only on the first chunk of a PES, since only
					// that chunk starts with a header.
					if (payloadReceived == 0 && payloadLen >= 7)
					{
	 					frame = AACUtils.decodeFrame(buf, offset2); // offset specifies location of ADTS frame header
	 					if (lastRateIndex >= 0)
	 						paramsChanged = !AACUtils.compareFrameParams(buf, offset2, lastRateIndex, lastChannelIndex);
	 					else
	 						paramsChanged = true;
	 					headerSkip = 7;
		     			if (frame != null)
		     				headerSkip += frame.isErrorBitsAbsent() ? 0 : 2;
					}
	     			// For example, a 1200-byte PES whose first ADTS frame is 400 bytes is marked
	     			// as multi-frame (1), which sends its payload to audioBuffer for splitting.
	     			if (fragmentMode == 0 && frame != null) // determine if the PES holds more than one frame
	     				fragmentMode = expectedPayloadLen > frame.getSize() ? 1 : -1;
	     			if (paramsChanged && frame != null)
	     			{
	     				lastRateIndex = frame.getRateIndex();
	         			lastChannelIndex = frame.getChannelIndex();
	         			// prepare the codec config packet to be sent
         				byte[] codecConfig = new byte[2];
         				AACUtils.encodeAACCodecConfig(frame, codecConfig, 0);
         				audioTrack.setCodecConfig(codecConfig);
         				track.getStream().resetSentMetadataFlag();
         				codecConfigPending = true;
	     			}
	     		}
	     		else
	     		{
					if (audioCodec == 2 && payloadReceived == 0 && payloadLen >= 4) // MP3
	     			{
	     				if (mp3HeaderData == null)
	     				{
	     					mp3HeaderData = new MP3HeaderData();
	     					mp3HeaderBytes = new byte[4];
	     				}
	     				try
	     				{
		     				System.arraycopy(buf, offset2, mp3HeaderBytes, 0, mp3HeaderBytes.length);
	     				} catch(Exception e) {}
	     				
	     				int syncWord = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
	     				if (syncWord != 0)
	     				{
		     				MP3BufferedDecoder.decodeHeader(syncWord, 0, mp3HeaderData);
		     				int frameLen = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData);
		     				fragmentMode = expectedPayloadLen > frameLen + 4 ? 1 : -1;
	     				}
	     			}
	     		}
			}
 			// Single-frame PES in frame-aligned mode: the payload is added as fragments without
 			// copying, after the header bytes are skipped.
 			if (frameAligned == true && fragmentMode <= 0) // single frame per PES, pass the payload through
			{
				if (headerSkip > 0)
				{
					// The header skip can straddle chunks. For example, with headerSkip 9 and a
					// 5-byte first chunk, 4 bytes are left to skip in the next chunk.
					if (headerSkip <= payloadLen)
					{
						payloadLen -= headerSkip;
						offset2 += headerSkip;
						headerSkip = 0;
					}
					else // payloadLen < headerSkip
					{
						headerSkip -= payloadLen;
						offset2 += payloadLen;
						payloadLen = 0;
					}
				}
				if (payloadLen > 0)
				{
					RTPPacketFragment newFrag = new RTPPacketFragment(buf, offset2, payloadLen);
					audioPacket.addFragment(newFrag);
				}
			}
			else
			{
				// buffer the payload behind any leftover bytes for frame splitting
				int offset3 = payloadReceived + (audioLeftover != null ? audioLeftover.length : 0);
				// Allocated on first use with room for the leftover at the front; writeAudioPacket
				// copies the leftover there.
				if (audioBuffer == null)
					audioBuffer = new byte[expectedPayloadLen + (audioLeftover != null ? audioLeftover.length : 0)];
				try
				{
					System.arraycopy(buf, offset, audioBuffer, offset3, len);
				} catch(Exception e) {} 
			}
			payloadReceived += len;
			// The PES is written as soon as it is complete, so the flush at the next PES start
			// finds expectedPayloadLen at -1 and only resets the state.
			if (payloadReceived == expectedPayloadLen)
				writeAudioPacket(track);
		}
	}
	
	/**
	 * The append flag is passed as false.
	 */
	private final void appendVideoPayload(RTPTrack track, int continuity, byte[] buf, int offset, int len)
	{
		appendPayload(track, continuity, buf, offset, len, false);
	}
	
	// turns H264 start codes into four byte NAL unit lengths
	private final void fixStartCodes(RTPPacket packet)
	{
		// Rewrites the packet's fragments so that each 00 00 01 or 00 00 00 01 start code is
		// replaced by a 4-byte big-endian NAL unit length. The length of each unit is written when
		// the next start code, or the end of the data, is found, and the packet size is set to the
		// new total.
		int offset2 = 0; // total length of the fragments processed so far
		int lastOffset = -1; // position of the fragment holding the previous start code
		int lastSize = -1; // index of the previous start code within its fragment
		int lastBufOffset = -1;
		byte[] lastBuf = null;
		for(RTPPacketFragment frag : packet.getFragments())
		{
			boolean changed = false;
			byte[] buf = frag.getBuffer();
			int offset = frag.getOffset();
			int len = frag.getLen();
			// Sampling every third byte is enough: every 3-byte start code has one of its bytes on
			// a sampled position, and the walk back below finds its first byte.
			for(int i0 = 0; i0 < len; i0 += 3)
			{
				int b = buf[offset + i0] & 0xFF; 
				if (b <= 1)
				{
					int j0 = i0;
					boolean ok = false;
					boolean hadZero = false;
					int c = 0;
					// step back to find the start of a 0x00 0x00 0x01 sequence
					for(; (buf[offset + i0] & 0xFF) <= 1; i0--)
					{
						// Walks back at most three positions from the sampled byte while the bytes
						// are 0 or 1, looking for 00 00 01.
						if (i0 < len - 2 && buf[offset + i0 + 0] == 0 && buf[offset + i0 + 1] == 0 && buf[offset + i0 + 2] == 1)
						{
							ok = true;
							break;
						}
						c += 1;
						if (c > 2 || i0 <= 0)
							break;
					}
					if (!ok)
						i0 = j0;
					else
					{
						// use the preceding zero byte of a four byte start code
						if (i0 > 0 && buf[offset + i0 - 1] == 0)
						{
							i0 -= 1;
							hadZero = true;
						}
						// The previous unit's length is the distance between the two start
						// positions minus the 4-byte prefix. For example, start codes at 0 and 20
						// give a length of 16.
						if (lastOffset >= 0)
						{
							// write the length of the previous NAL unit
							BufferUtils.intToByteArray(((offset2 + i0) - (lastOffset + lastSize)) - 4, lastBuf, lastBufOffset + lastSize, 4);
						}
						// A 3-byte start code has no room for a 4-byte length, so the fragment is
						// rebuilt with one zero inserted in front of it.
						if (hadZero == false)
						{
							// insert a zero byte to make room for a four byte length
							byte[] buf2 = new byte[len + 1];
							int offset3 = 0;
							if (i0 > 0)
							{
								try
								{
									System.arraycopy(buf, offset, buf2, offset3, i0);
								} catch (Exception e) {}
								offset3 += i0;
							}

							buf2[offset3] = 0;
							offset3 += 1;
							
							try
							{
								System.arraycopy(buf, offset + i0, buf2, offset3, len - i0);
							} catch (Exception e) {}
							offset3 += len - i0;
							
							buf = buf2;
							offset = 0;
							len = len + 1;
							changed = true;
						}
						
						// Records where the 4 length bytes for this unit go, so the next start
						// code, or the end of the data, can fill them in.
						lastOffset = offset2;
						lastSize = i0;
						lastBufOffset = offset;
						lastBuf = buf;
						// Together with the loop step of 3, this moves the scan past the start
						// code just handled.
						i0 += 2;
					}
				}
			}
			
			// Fragments that were rebuilt take on the new buffer, which is one byte longer.
			if (changed)
			{
				frag.setBuffer(buf);
				frag.setOffset(offset);
				frag.setLen(len);
			}
			offset2 += len;
		}
		if (lastOffset >= 0)
		{
			// write the length of the last NAL unit
			BufferUtils.intToByteArray((offset2 - (lastOffset + lastSize)) - 4, lastBuf, lastBufOffset + lastSize, 4);
		}
		
		// The total includes every byte inserted for 3-byte start codes.
		packet.setSize(offset2);
	}
	
	/**
	 * Checks video continuity, then adds the chunk to videoPacket, either as a new fragment or
	 * merged into the last one. A negative continuity skips the check; it is used for re-fed held
	 * bytes.
	 */
	private final void appendPayload(RTPTrack track, int continuity, byte[] buf,  int offset, int len, boolean append)
	{
		// check for video continuity problem
		if (continuity >= 0)
		{
			if (videoContinuity >= 0)
			{
				if (videoContinuity % 16 != continuity)
					videoContinuityOK = false;
				videoContinuity += 1;
			}
			else
			{
				videoContinuity = continuity + 1;
				videoContinuityOK = true;
			}
		}
		
		// merge with the last fragment if it may end inside a start code
		RTPPacketFragment fragment = videoPacket.getLastFragment();
		// When the last fragment ends in 0x00 or 0x01, it may hold the start of a start code, so
		// the new bytes are copied into the same buffer. fixStartCodes looks for start codes only
		// within single fragments and would otherwise miss a code split across TS packets.
		if (fragment != null)
		{
			byte[] buf2 = fragment.getBuffer();
			int len2 = fragment.getLen();
			int offset2 = fragment.getOffset();
			if (len2 > 0 && (buf2[offset2 + (len2 - 1)] & 0xFF) <= 1)
			{
				byte[] buf3 = new byte[len2 + len];
				int offset3 = 0;
				try
				{
					System.arraycopy(buf2, offset2, buf3, offset3, len2);
				} catch (Exception e) {}
				offset3 += len2;
				try
				{
					System.arraycopy(buf, offset, buf3, offset3, len);
				} catch (Exception e) {}
				offset3 += len;
				fragment.setBuffer(buf3);
				fragment.setOffset(0);
				fragment.setLen(offset3);
				videoPayloadLen += len;
				videoPacket.incSize(len);
				return;
			}
		}
		// Without a merge, the fragment points into the caller's buffer instead of copying it.
		videoPacket.addFragment(new RTPPacketFragment(buf, offset, len));
		videoPayloadLen += len;
	}

	class PendingFragment
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public int count = 0;
		
		public void clear()
		{
			bytes = null;
			offset = 0;
			len = 0;
			count = 0;
		}
	}

	class TempChunk
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		
		public TempChunk(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}
}

/*
 * Streams the nodes of a playlist to one client stream, pacing packet output against wall-clock
 * time and the client's measured lag. The stream layer calls play() over and over. Each call opens
 * a reader for the current node if needed. On a start, seek or unpause it sends the status
 * messages, an initial empty audio packet, metadata and a pre-buffer. Otherwise it writes packets
 * up to a timecode derived from elapsed time, filtering video and audio when the client falls
 * behind. seek() and pause() go through seekInternal, which maps a playlist-wide timecode onto a
 * node and leaves flags in the shared PlaylistCursor for the next play() call to act on. Most
 * shared state is changed while holding a lock on the stream object, and the buffer time has its
 * own lock. Each play() pass that writes bytes pushes a PlaylistTracker onto a linked list and
 * attaches it to the client's pending write tracker, so later passes can estimate the client's
 * backlog.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the play position (node index, open reader, cursor), the pacing thresholds and the tracker
 * list for the single IMediaStream given to the constructor.
 */
public class PlaylistPlayer
{
	/**
	 * Seek types stored in the cursor by seekInternal and startPlay and dispatched in play(): NONE
	 * runs a fresh start of the node, SEEK sends a seek notification and UNPAUSE sends an unpause
	 * notification.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;

	/**
	 * Nodes are played in order; nodeIndex selects the current one.
	 */
	private Playlist playlist = null;
	/**
	 * Reader for the current node, created lazily by play, seekInternal, length, size and
	 * updateLoggingValues; closed and set to null whenever the node changes, on reset(true) and on
	 * shutdown.
	 */
	private IMediaReader reader = null;
	/**
	 * Per-node play state shared by play, seekInternal and advanceNode: timecodes, seek request,
	 * start and fill flags, and the write control that bounds each write.
	 */
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;
	/**
	 * After the last node finishes it is pinned to size()-1 rather than left out of range, so code
	 * that indexes the playlist with it stays valid.
	 */
	private int nodeIndex = 0;
	/**
	 * Once true, advanceNode returns at once and play skips the paced branch; cleared by reset and
	 * at each fresh start.
	 */
	private boolean playlistEnded = false;
	/**
	 * Scratch buffer for chunked output; it only grows, through ensureBufferCapacity, to the
	 * current chunk size.
	 */
	private byte[] sendBuffer = null;
	/**
	 * Packet header handed to StreamUtils.directOutput: index 0 is the packet type (8 for the
	 * empty audio packets, 0x12 for metadata tags), index 1 the payload size and index 2 the low
	 * 32 bits of the timecode.
	 */
	private int[] header = null;
	/**
	 * Guards bufferTime on its own, so setBufferTime does not have to wait for the stream lock
	 * that play holds.
	 */
	private Object bufferLock = null;
	/**
	 * Client buffer time in ms; a value of 0 or less makes a start use the relaxed 1000/1000/500
	 * ms active buffer times.
	 */
	private int bufferTime = 0;
	/**
	 * Cleared by shutdown; each locked section of play checks it and abandons the pass.
	 */
	private boolean playing = true;
	/**
	 * Refreshed from the stream's player in startPlay; when false the paced branch reads only
	 * activeAudioBufferTime past the last timecode.
	 */
	private boolean throttled = true;
	/**
	 * Set after each start, seek or unpause notification; advanceNode and the next start send a
	 * stop only while it is set, so each start gets at most one stop.
	 */
	private boolean pendingStop = false;

	// audio/video drop values
	private boolean disableVideoDrop = false;
	/**
	 * Client lag above the low, mid and high thresholds selects video filter states 3, 1 and 0;
	 * state 7 means no filtering.
	 */
	private int videoFilterLowMs = 1000;
	private int videoFilterMidMs = 2000;
	private int videoFilterHighMs = 3000;
	/**
	 * Lag above which audio is filtered too; after stream properties are read it defaults to the
	 * high video threshold.
	 */
	private int audioDropMs = 3000;
	/**
	 * Number of paced sends after a start, or after a buffer-time increase, before any filtering
	 * is allowed.
	 */
	private int minSendSeqCount = 2;

	// default buffer times
	private int defaultBufferTime = 2000;
	/**
	 * Copied into the active buffer times at each start.
	 */
	private int defaultAudioBufferTime = 2000;
	private int defaultVideoBufferTime = 1000;

	// buffer times in use
	private int activeBufferTime = 0;
	/**
	 * Active times used for pacing and lag; they start equal to the defaults.
	 */
	private int activeAudioBufferTime = 0;
	private int activeVideoBufferTime = 0;
	
	// default maximum timecode for reading next packet
	private int maxTimecodeLimit = 8000;
	
	/**
	 * Source of increasing sequence numbers for PlaylistTracker instances.
	 */
	private long trackerCounter = 0;
	/**
	 * Holds the sequence number of the tracker created at the most recent start; acknowledgements
	 * for older trackers are not used to measure lag.
	 */
	private long lastTrackerTC = -1;
	/**
	 * Newest tracker; next links lead to older ones, and the list is cut after the first tracker
	 * older than the one the client last acknowledged.
	 */
	private PlaylistTracker trackerHead = null;
	/**
	 * Last applied video filter state, kept so a change can be logged.
	 */
	private int videoFilterState = 7;
	private long lastTimecodeMark = 0;
	
	/**
	 * A seek or unpause is refused when the backlog of video-bearing trackers exceeds this; 0 or
	 * less turns the check off.
	 */
	private int maxConcurrentPlays = 4;
	/**
	 * Written from any thread by switchName and taken with getAndSet in play, so each request is
	 * applied at most once and a newer request replaces one not yet taken.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);
	
	/**
	 * Tested once on the first play pass that reaches a reader, and only when checkBurstCapability
	 * is set.
	 */
	private boolean burstCapable = false;
	private boolean checkBurstCapability = true;
	private boolean firstRun = true;
	
	/**
	 * The stream may be null here only as far as the property block is concerned; the position
	 * reset below locks on it.
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;
		this.header = new int[5];
		this.bufferLock = new Object();
		
		// reset the playlist position
		synchronized(this.stream)
		{
			this.nodeIndex = 0;
			this.playlistEnded = false;
			this.cursor.setFirstStream(true);
		}
		
		// The logger is kept only when debug is enabled, so each debug line below costs one null
		// check otherwise.
		WMSLogger logger = null;
		if(WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		
		// get stream properties
		if (stream != null)
		{
			WMSProperties streamProps = stream.getProperties();
			// Both seek target strings are read first and applied after the drop and buffer
			// settings have been loaded and logged.
			String seekToStr = streamProps.getPropertyStr(FileChunk.lastIndexOf(191 / 48, ""), null);
			String seekVideoToStr = streamProps.getPropertyStr(Base64.endsWith("", 10 + 126), null);

			// Each setting keeps its field default when the stream property is absent.
			this.disableVideoDrop = streamProps.getPropertyBoolean(Base64.endsWith("", 12 + 66), this.disableVideoDrop);
			this.videoFilterLowMs = streamProps.getPropertyInt(Base64.endsWith("", 55 - 51), this.videoFilterLowMs);
			this.videoFilterMidMs = streamProps.getPropertyInt(FileChunk.lastIndexOf(518 / 76, ""), this.videoFilterMidMs);
			this.videoFilterHighMs = streamProps.getPropertyInt(Base64.endsWith("", 96 - 66), this.videoFilterHighMs);
			// audioDropMs takes the high video threshold as read, so a high threshold of 5000 with
			// no audio property gives 5000 rather than 3000.
			this.audioDropMs = this.videoFilterHighMs;
			this.audioDropMs = streamProps.getPropertyInt(Base64.endsWith("", 13 - 1), this.audioDropMs);
			this.minSendSeqCount = streamProps.getPropertyInt(FileChunk.lastIndexOf(37 * 27, ""), this.minSendSeqCount);
			this.maxConcurrentPlays = streamProps.getPropertyInt(FileChunk.lastIndexOf(31 * 39, ""), this.maxConcurrentPlays);
			this.defaultBufferTime = streamProps.getPropertyInt(FileChunk.lastIndexOf(1368 / 248, ""),  this.defaultBufferTime);
			this.defaultAudioBufferTime = streamProps.getPropertyInt(FileChunk.lastIndexOf(21 * 55, ""),  this.defaultAudioBufferTime);
			this.defaultVideoBufferTime = streamProps.getPropertyInt(FileChunk.lastIndexOf(628 / 132, ""),  this.defaultVideoBufferTime);
			this.maxTimecodeLimit = streamProps.getPropertyInt(Base64.endsWith("", 502 / 103),  this.maxTimecodeLimit);
			this.checkBurstCapability = streamProps.getPropertyBoolean(FileChunk.lastIndexOf(42 - 25, ""), this.checkBurstCapability);
			
			// Active buffer times are only initialised when a stream is given; each start resets
			// them again anyway.
			this.activeBufferTime = this.defaultBufferTime;
			this.activeAudioBufferTime = this.defaultAudioBufferTime;
			this.activeVideoBufferTime = this.defaultVideoBufferTime;
			
			if (logger != null)
			{
				// log the video/audio drop properties
				logger.debug(Base64.endsWith("", 1 - -20) + this.disableVideoDrop);
				logger.debug(Base64.endsWith("", -32 - -9) + this.videoFilterLowMs);
				logger.debug(Base64.endsWith("", 47 * 15) + this.videoFilterMidMs);
				logger.debug(Base64.endsWith("", 12 + 13) + this.videoFilterHighMs);
				logger.debug(FileChunk.lastIndexOf(422 / 119, "") + this.audioDropMs);
				logger.debug(FileChunk.lastIndexOf(15 * 39, "") + this.minSendSeqCount);
				logger.debug(FileChunk.lastIndexOf(62 - 18, "") + this.maxConcurrentPlays);
				logger.debug(FileChunk.lastIndexOf(-11 + 22, "") + this.defaultBufferTime);
				logger.debug(FileChunk.lastIndexOf(-4 - 21, "") + this.defaultAudioBufferTime);
				logger.debug(FileChunk.lastIndexOf(768 / 190, "") + this.defaultVideoBufferTime);
				logger.debug(FileChunk.lastIndexOf(46 + 11, "") + this.maxTimecodeLimit);				
			}

			// set the cursor seek targets
			if (seekToStr != null)
			{
				// The three recognised values set the seek target and video seek target pairs
				// (1,3), (3,2) and (4,1); any other value logs an error and leaves the cursor
				// defaults. The value is trimmed before comparing.
				if (seekToStr.trim().equalsIgnoreCase(FileChunk.lastIndexOf(7 * 13, "")))
				{
					this.cursor.setSeekTarget(1);
					this.cursor.setSeekVideoTarget(3);
				}
				else if (seekToStr.trim().equalsIgnoreCase(Base64.endsWith("", 867 / 215)))
				{
					this.cursor.setSeekTarget(3);
					this.cursor.setSeekVideoTarget(2);
				}
				else if (seekToStr.trim().equalsIgnoreCase(Base64.endsWith("", 39 * 51)))
				{
					this.cursor.setSeekTarget(4);
					this.cursor.setSeekVideoTarget(1);
				}
				else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.lastIndexOf(93 + 73, "") + seekToStr);
				if (logger != null) logger.debug(Base64.endsWith("", -22 - -39) + seekToStr);
			}
			// Applied after the seek target, so this property overrides the video target chosen
			// above; this value is compared without trimming.
			if (seekVideoToStr != null)
			{
				if (seekVideoToStr.equalsIgnoreCase(FileChunk.lastIndexOf(49 * 59, "")))
					this.cursor.setSeekVideoTarget(3);
				else if (seekVideoToStr.equalsIgnoreCase(Base64.endsWith("", 29 * 61)))
					this.cursor.setSeekVideoTarget(1);
				else if (seekVideoToStr.equalsIgnoreCase(FileChunk.lastIndexOf(33 + 92, "")))
					this.cursor.setSeekVideoTarget(2);
				else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.endsWith("", -60 - 13) + seekVideoToStr);
				if (logger != null) logger.debug(FileChunk.lastIndexOf(53 * 13, "") + seekVideoToStr);
			}
		}


	}
	
	/**
	 * Asks the client to test its version against an empty list; a non-negative result counts as
	 * capable, and a stream with no client is never capable.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		boolean r = false;
		IClient client = stream.getClient();
		if (client != null)
		{
			int versions[] = {};
			int ver = client.testFlashVersion(versions);
			r = (ver >= 0);
		}
		return r;
	}
	
	/**
	 * Writes the stream's burst start marker only when burst-capable; write errors are swallowed
	 * so the marker cannot abort the packet write that follows.
	 */
	protected void sendBurstStart(OutputStream outputStream, IMediaStream stream)
	{
		if(burstCapable)
		{
			byte[] burstHeader = stream.getBurstStartStop(true);
			try
			{
				outputStream.write(burstHeader);
			}
			catch (Exception e)
			{
			}
		}		
	}
	
	/**
	 * Counterpart of sendBurstStart, writing the stream's stop marker under the same rule.
	 */
	protected void sendBurstEnd(OutputStream outputStream, IMediaStream stream)
	{
		if(burstCapable)
		{
			byte[] burstHeader = stream.getBurstStartStop(false);
			try
			{
				outputStream.write(burstHeader);
			}
			catch (Exception e)
			{
			}
		}		
	}
	
	/**
	 * Only queues the request; the switch happens on the next play pass, which reads only name and
	 * streamExt from it.
	 */
	public void switchName(String name, String sourcePath, String streamExt, String queryStr, double start, double length, int playReset)
	{
		pendingSwitch.set(new PlaylistSwitch(name, sourcePath, streamExt, queryStr, start, length, playReset));
	}
	
 	/**
 	 * Publishes the node as a global log value for the logger.info call that follows; callers pair
 	 * it with removeNodeLogValue right after.
 	 */
 	private final void putNodeLogValue(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 1016 / 193), node);
	}
	
	/**
	 * Returns the node found in the global log values if one is set, otherwise the node at
	 * nodeIndex.
	 */
	private final PlaylistNode getCurrentNode()
	{
		PlaylistNode result = null;
		result = (PlaylistNode)WMSLoggerFactory.getGlobalLogValue(FileChunk.lastIndexOf(63 * 41, ""));
		if(result == null)
			result = this.playlist.get(this.nodeIndex);
		return result;
	}

	private final void removeNodeLogValue()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 111 + 89));
	}
	
	/**
	 * Reallocates only when too small: a 4096-byte buffer serves a 128-byte request, while an
	 * 8192-byte request replaces it with a new 8192-byte array and drops the old contents.
	 */
	private final void ensureBufferCapacity(int minBufferCapacity)
	{
		boolean resizeBuf = false;
		if(this.sendBuffer == null)
			resizeBuf = true;
		else if(this.sendBuffer.length < minBufferCapacity)
			resizeBuf = true;
			
		if(resizeBuf)
			this.sendBuffer = new byte[minBufferCapacity];
	}

	/**
	 * After this every play() call returns 0 at its first check, and the reader is closed under
	 * the same lock that play uses to open it.
	 */
	public void shutdown()
	{
		synchronized (this.stream)
		{
			this.cursor.setInterruptPlay();
			this.playing = false;
			
			if(this.reader != null)
				this.reader.close();
			this.reader = null;
		}
	}

	/**
	 * With seekToZero it rewinds to node 0 with a new reader, an empty tracker list and an
	 * unfiltered state, and flags a play reset for the next start; without it only the ended flag
	 * is cleared so play resumes its paced writes.
	 */
	public void reset(boolean seekToZero)
	{
		synchronized (this.stream)
		{
			if (seekToZero)
			{
				this.nodeIndex = 0;
				if(this.reader != null)
					this.reader.close();
				this.reader = null;
				this.cursor.setFirstStream(true);
				this.cursor.setPlaylistReset(true);
				this.cursor.setLastTC(0);
				this.lastTrackerTC = -1;
				this.trackerHead = null;
				this.videoFilterState = 7;
			}
			this.playlistEnded = false;
		}
	}

	/**
	 * Marks the next play pass as a fresh start that fills the initial buffer.
	 */
	public void playStart()
	{
		synchronized (this.stream)
		{
			this.cursor.setStartPlaying(true);
			this.cursor.setFillBuffer(true);
		}
	}
	
	/**
	 * Returns 0 when no reader is open. Otherwise it sends one type-18 response message at the
	 * timecode, then each metadata tag as a 0x12 packet sized to the tag's backing array;
	 * streamInfo[4] adds the bytes sent and streamInfo[5] counts tags, so two tags add 2.
	 */
	public int sendMetadata(OutputStream out, long[] streamInfo, AMFObj metadata, long timecode)
	{
		int written = 0;
		
		if(this.reader == null)
			return 0;
		
		List<ByteBuffer> mdTags = this.reader.getMetadata();
		if(mdTags != null)
		{		
			PlaylistWriteControl writeControl = this.cursor.getWriteControl();
			int virtualChunkSize = writeControl.getChunkSize();	
			this.ensureBufferCapacity(virtualChunkSize);		
	
			ResponseFunction dataResp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			
			dataResp.createSeekMessage(FileChunk.lastIndexOf(27 * 61, ""));	
			dataResp.setSrc(stream.getSrc());
			dataResp.setType(18);
			dataResp.setTimecode(timecode);
			
			AMFDataObj dataObj = new AMFDataObj();
			dataObj.put(FileChunk.lastIndexOf(44 - -2, ""), new AMFDataItem(Base64.endsWith("", 33 * 53)));
			dataResp.addBody(dataObj);
	
			written += dataResp.write(out, true, virtualChunkSize);
			
			for(ByteBuffer mdTag : mdTags)
			{
				byte[] buf = mdTag.array();
				header[0] = 0x12;
				header[1] = buf.length;
				// Only the low 32 bits are sent: a timecode of 0x100000010 becomes 16.
				header[2] = (int)(timecode & 0xFFFFFFFFL);
				int sent = StreamUtils.directOutput(buf, this.header, true, this.stream.getSrc(), out, metadata, this.sendBuffer, virtualChunkSize);
				written += sent;
				streamInfo[4] += sent;
				streamInfo[5]++;
			}
		}
		
		return written;
	}

	/**
	 * Advances past the given node; see advanceNode.
	 */
	private final int advance(OutputStream out, PlaylistNode node)
	{
		return advanceNode(out, node, true);
	}

	/**
	 * With advanceNodeIndex set it logs the stop event once, moves to the next node and sends an
	 * empty audio packet plus status messages at the playlist-wide timecode. Past the last node it
	 * sends status 2 and a stop only if one is pending, then ends the playlist; otherwise it sends
	 * status 1, drops the reader and arms a fresh start. Without the flag it sends a pending stop
	 * and resets the cursor at the same node.
	 */
	private final int advanceNode(OutputStream out, PlaylistNode node, boolean advanceNodeIndex)
	{
		String nodeName = node.getName();
		
		WMSLogger logger = null;
		int written = 0;
		long tc;

		// Once ended, repeated end hits write nothing, so the stop is not sent twice.
		if (this.playlistEnded)
			return 0;
		
		if(WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		
		if(advanceNodeIndex)
		{		
			// log the play stop
			if(this.stream.isSendPlayStopLogEvent())
			{
				this.putNodeLogValue(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, FileChunk.lastIndexOf(-64 - 50, ""), "", 200, nodeName);
				this.removeNodeLogValue();
				this.stream.notifyActionStop();
				this.stream.setSendPlayStopLogEvent(false);
			}
			
			PlaylistWriteControl writeControl = this.cursor.getWriteControl();
			int virtualChunkSize = writeControl.getChunkSize();
			// The chunk buffer must be at least one chunk before directOutput uses it.
			this.ensureBufferCapacity(virtualChunkSize);
			
			this.nodeIndex++;
			
			// tc is the playlist-wide position, the node-local last timecode plus the node's
			// offset: last 12000 with offset 30000 gives 42000.
			if (this.nodeIndex >= this.playlist.size())
			{
				// end of playlist
				tc = this.cursor.getLastTC() + this.cursor.getStartTCOffset();
				boolean wasPending = this.pendingStop;
				this.pendingStop = false;
				
				if (logger != null)
					logger.debug(Base64.endsWith("", -50 - 28) + this.cursor.getLastTC() + Base64.endsWith("", 35 - 32) + tc);
	
				// send an empty audio packet at the current timecode
				this.header[0] = 8;
				this.header[1] = 0;
				this.header[2] = (int)(tc & 0xFFFFFFFFL);
				written += StreamUtils.directOutput((byte[]) null, this.header, true, this.stream.getSrc(), out, this.stream.getRespAMFAudioObj(), this.sendBuffer, virtualChunkSize);

				if (wasPending)
				{
					written += this.stream.sendPlayStatus(out, tc, 2, 0, 0);
	
					if (logger != null)
						logger.debug(FileChunk.lastIndexOf(-22 - -32, "") + this.cursor.getLastTC() + Base64.endsWith("", 112 - 86) + tc);					
					written += this.stream.sendPlayStop(out, tc, nodeName);
				}

				// Keeps nodeIndex in range so later seek, length and size calls still find a node.
				this.nodeIndex = (this.playlist.size() - 1);
				this.playlistEnded = true;
			}
			else
			{
				// next playlist node
				tc = this.cursor.getLastTC() + this.cursor.getStartTCOffset();
				// A start for the next node will send its own start notification, so no stop is
				// carried over.
				this.pendingStop = false;
				
				if (logger != null)
					logger.debug(Base64.endsWith("", 78 + 56) + this.cursor.getLastTC() + FileChunk.lastIndexOf(-13 - -51, "") + tc);
	
				// send an empty audio packet at the current timecode
				this.header[0] = 8;
				this.header[1] = 0;
				this.header[2] = (int)(tc & 0xFFFFFFFFL);
				written += StreamUtils.directOutput((byte[]) null, this.header, true, this.stream.getSrc(), out, this.stream.getRespAMFAudioObj(), this.sendBuffer, virtualChunkSize);

				written += this.stream.sendPlayStatus(out, tc, 1, 0, 0);

				if(this.reader != null)
					this.reader.close();
				this.reader = null;
				// Resetting the cursor and setting start-playing makes the next play pass open the
				// new node's reader and run the full start with absolute timecodes.
				this.cursor.reset();
				this.cursor.setStartPlaying(true);
			
				this.cursor.setSendAbsAudioTC(true);
				this.cursor.setSendAbsVideoTC(true);
				this.cursor.setSendAbsBroadcastTC(true);
			}
		}
		else
		{
			// Same playlist-wide timecode as above, but the node index does not change.
			tc = this.cursor.getLastTC() + this.cursor.getStartTCOffset();
			boolean wasPending = this.pendingStop;
			this.pendingStop = false;
			
			if(wasPending)
			{
				if (logger != null)
					logger.debug(Base64.endsWith("", 60 + 106) + this.cursor.getLastTC() + Base64.endsWith("", 39 * 15) + tc);					
				written += this.stream.sendPlayStop(out, tc, nodeName);
			}			
			
			this.cursor.reset();
		}
		
		return written;
	}

	/**
	 * Creates and initialises, but does not open, a reader chosen by the node's lower-cased
	 * extension; null when no reader handles that extension, and play then writes nothing for the
	 * node.
	 */
	private final IMediaReader createReader(PlaylistNode node)
	{
		return createReaderAndOpen(node, false);
	}
	
	/**
	 * Readers are looked up through the virtual host's media readers and rooted at the
	 * application's stream storage path.
	 */
	private final IMediaReader createReaderAndOpen(PlaylistNode node, boolean open)
	{
		String fileExt = node.getStreamExt().toLowerCase();
		IMediaReader reader = MediaReaderFactory.getInstance(this.stream.getStreams().getAppInstance(), this.stream.getStreams().getVHost().getMediaReaders(), fileExt);
		if (reader != null)
		{
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			String streamFileBase = appInstance.getStreamStoragePath();
			reader.init(appInstance, this.stream, node.getStreamExt(), streamFileBase, node.getName());
			if(open)
				reader.open(streamFileBase, node.getName());
		}
		return reader;
	}


	/**
	 * Fills and caches the node's start and stop timecodes, then returns stop minus start, never
	 * below 0. A positive playStart is rounded and seeked with target 1; a positive playLen gives
	 * stop = start + length seeked with target 4; otherwise stop is the file duration. Each seek
	 * opens its own reader and closes it. Example: start 5000.4 seeks to 5000 and returns 4800;
	 * stop 15000 returns 15200; duration 10400.
	 */
	private final long computeNodeDuration(PlaylistNode node)
	{
		long nodeDuration = 0;
		IMediaReader nodeReader = null;
		
		if (!node.isStartTCValid())
		{
			long startTC = 0;
			if (node.getPlayStart() > 0)
			{
				startTC = Math.round(node.getPlayStart());
				if(nodeReader == null)
					nodeReader = createReaderAndOpen(node, true);
				
				PlaylistSeekResult result = nodeReader.seek(startTC, 1);
				if (result != null)
					startTC = result.getResultTimecode();

				if(nodeReader != null)
					nodeReader.close();
			
				nodeReader = null;
			}
			
			node.setStartTC(startTC);
		}

		if (!node.isStopTCValid())
		{
			long stopTC = 0;
			if (node.getPlayLen() > 0)
			{
				long offsetTC = 0;
				if (node.getPlayStart() > 0)
					offsetTC = Math.round(node.getPlayStart());

				stopTC = offsetTC + Math.round(node.getPlayLen());
				
				if (nodeReader == null)
					nodeReader = createReaderAndOpen(node, true);
				
				PlaylistSeekResult result = nodeReader.seek(stopTC, 4);
				if (result != null)
					stopTC = result.getResultTimecode();
				
				if (nodeReader != null)
					nodeReader.close();

				nodeReader = null;
			}
			else
			{
				String streamFileBase = this.stream.getStreams().getAppInstance().getStreamStoragePath();
				if (nodeReader == null)
					nodeReader = createReaderAndOpen(node, true);
				stopTC = nodeReader.getDuration();

				if (nodeReader != null)
					nodeReader.close();
				
				nodeReader = null;
			}

			node.setStopTC(stopTC);
		}
		
		nodeDuration = node.getStopTC() - node.getStartTC();
		if (nodeDuration < 0)
			nodeDuration = 0;
			
		return nodeDuration;
	}

	
	/**
	 * Offset that turns a node-local timecode into a playlist timecode: durations of the earlier
	 * nodes summed, minus this node's start timecode. With earlier durations 10000 and 20000 and a
	 * start of 5000, the offset is 25000, so local 5000 maps to 30000. A first node starting at
	 * 500 gets -500.
	 */
	public long getNodeOffset(Playlist playlist, int nodeIndex)
	{
		long offset = 0;
		
		for (int n = 0; n < nodeIndex; n++)
		{
			PlaylistNode node = this.playlist.get(n);
			// Uncached durations open a reader per node, so the first call over a long playlist
			// may do several file seeks.
			long duration = computeNodeDuration(node);
			offset += duration;
		}

		PlaylistNode node = this.playlist.get(nodeIndex);
		offset -= node.getStartTC();
		
		return offset;
	}
	
	/**
	 * Lets play create the pass tracker early at a start (marked as carrying video) so its
	 * sequence can be saved, or late when bytes were written.
	 */
	private final PlaylistTracker getOrCreateTracker(PlaylistTracker tracker, boolean videoSent)
	{
		if(tracker == null)
		{
			tracker = new PlaylistTracker();
			tracker.videoSent = videoSent;
		}
		
		return tracker;
	}
	
	/**
	 * Counts video-bearing trackers after the head whose sequence is at least that of the tracker
	 * attached to the client's last write; with no such tracker the threshold is -1 and every
	 * video tracker counts. Example: head 10, then 9, 8, 7, 6 and an acknowledged 7 gives 3. An
	 * exception is logged and the count so far is returned.
	 */
	private final int countBacklogTrackers(IMediaStream stream)
	{
		int backlogCount = 0;
		
		try
		{
			long lastPendingSeq = -1;
			if(stream != null)
			{
				// get the last sent response tracker
				String sendTrackerKey = FileChunk.lastIndexOf(53 - -30, "") + stream.getSrc();
				Client client = (Client)stream.getClient();
				if(client != null)
				{
					ClientWriteListener cwl = client.getWriteListener();		
					if(cwl != null)
					{
						ClientResponseTracker responseTracker = cwl.getLastTracker();
						if(responseTracker != null)
						{
							PlaylistTracker playlistTracker = (PlaylistTracker)responseTracker.getInfo(sendTrackerKey);
							if(playlistTracker != null)
								lastPendingSeq = playlistTracker.sequence;
						}
					}				
				}
			}
						
			// The head itself is skipped; counting starts at its next tracker.
			if(this.trackerHead != null)
			{
				PlaylistTracker tracker = this.trackerHead.next;
				while(tracker != null && tracker.sequence >= lastPendingSeq)
				{
					if(tracker.videoSent)
						backlogCount++;
					tracker = tracker.next;
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.lastIndexOf(344 / 74, "") + ex.toString());						
		}
		
		return backlogCount;
	}
	
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] streamInfo)
	{
		ClientWriteListener cwl;
		PlaylistTracker tracker = null;

		int written = 0;

		if (this.playlist == null)
			return 0;
		
		if (this.playlist.size() <= 0)
			return 0;
		
		WMSLogger logger = null;
		if(WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		
		synchronized (this.stream)
		{
			// The early returns come before enterReader; from here, every exit goes through a
			// break of playNode, so leaveReader below always runs.
			if (this.cursor.isBreakLoop() || !this.playing)
				return 0;
			
			this.cursor.enterReader();
		}
		
		int videoNaluFilter = -1;
		long videoLagMs = -1;
		long bufferLagMs = -1;
		long videoSequence = -1;
		PlaylistReaderWriteResults writeResults = null;
		
		// The write control takes the client's send chunk size on every pass.
		Client client = (Client)stream.getClient();
		this.cursor.getWriteControl().setChunkSize(client.getSendChunkSize());
		
		cwl = client.getWriteListener();		
		// One key per stream source is used both to register trackers and to look them up from the
		// client's write listener.
		String sendTrackerKey = FileChunk.lastIndexOf(583 / 187, "") + stream.getSrc();
		
		PlaylistNode node = this.playlist.get(this.nodeIndex);
		playNode:
		if (node != null)
		{
			// Get the reader for this node item type
			if (this.reader == null)
				this.reader = createReader(node);

			if (this.reader != null)
			{
				// Opening happens under the stream lock, which seekInternal also holds while it
				// replaces or opens the reader.
				if (!this.reader.isOpen())
				{
					synchronized (this.stream)
					{
						if (this.cursor.isBreakLoop() || !this.playing)
							break playNode;
						
						// reset the cursor for the new node 
						this.cursor.reset();
						
						String streamFileBase = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							this.reader.open(streamFileBase, node.getName());

							this.cursor.setStartPlaying(true);

							// The stream-not-found message goes out once per node, tracked on the
							// node.
							if (!this.reader.isOpen() && !node.isSentStreamNotFound())
							{
								// tell the client we can't find the stream we are looking for
								written += this.stream.sendStreamNotFound(node.getName());
								node.setSentStreamNotFound(true);
							}
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.endsWith("", 79 + 13) + streamFileBase + "" + node.getName() + FileChunk.lastIndexOf(24 + 42, "") + ex.toString());
							ex.printStackTrace();
						}
						
						// if the reader is not open then advance to the next node
						if (!this.reader.isOpen())
						{
							// A node whose file cannot be opened is skipped by advancing to the
							// next node.
							written += advance(out, node);
							break playNode;
						}
					}
				}
				
				PlaylistWriteControl writeControl = this.cursor.getWriteControl();
				// The write control is reset each pass; the write results object is reused from
				// the cursor.
				writeControl.reset();
				writeResults = this.cursor.getWriteResults();
				
				// fast play settings
				FastPlaySettings fastPlaySettings = this.stream.getFastPlaySettings();
				boolean doFastPlay = (fastPlaySettings != null);
								
				// Passed to every reader write of this pass.
				boolean isFirstPacket = node.getPlayReset() > 1;
										
				boolean isStreamFixed = this.stream.getClient().getProtocol() == 1;
				
				// Burst capability is checked only once, on the first pass that reaches a reader.
				if(firstRun)
				{
					if (this.checkBurstCapability)
						this.burstCapable = isBurstCapable(this.stream);
					this.firstRun = false;
				}
				
				// getAndSet(null) takes the request so a concurrent switchName lands on the next
				// pass.
				PlaylistSwitch pswitch = this.pendingSwitch.getAndSet(null);
				if(pswitch != null)
				{
					// process pending switch request
					System.out.println(FileChunk.lastIndexOf(23 * 59, "") + pswitch.toString());
					
					IMediaReader switchReader = null;
					PlaylistNode switchNode = new PlaylistNode();
					
					switchNode.setName(pswitch.name);
					switchNode.setStreamExt(pswitch.streamExt);
				
					switchReader = this.createReaderAndOpen(switchNode, true);
					if(switchReader != null)
					{
						// Nothing played yet: the current node takes the new name and extension
						// and the new reader replaces the old one at once.
						long curVideoTC = this.cursor.getLastTC();
						long seekTC = this.cursor.getLastVideoTC();
						if(curVideoTC <= 0)
						{
							// switch at first play
							System.out.println(Base64.endsWith("", 708 / 198));
							
							node.setName(pswitch.name);
							node.setStreamExt(pswitch.streamExt);

							if(this.reader != null)
								this.reader.close();

							this.reader = switchReader;
							switchReader = null;							
						}
						else
						{		
							// When a last video timecode is known, the new file is seeked to it
							// with target 2 before the swap.
							boolean quickSwitch = (curVideoTC > 0 && seekTC <= 0);
														
							if(!quickSwitch)
							{
								// seek to last video tc
								if (logger != null) logger.debug(Base64.endsWith("", 42 - 28) + seekTC);

								// The old reader first writes packets up to the video timecode
								// found in the new file, so output reaches the switch point before
								// the new reader, positioned at its video stream position, takes
								// over.
								PlaylistSeekResult seekResult = switchReader.seek(seekTC, 2);
								if (seekResult != null)
								{
									IMediaReaderStreamPosition streamPos2 = seekResult.getVideoStreamPos();
									if(streamPos2 != null)
									{
										long seekToTC = seekResult.getResultVideoTimecode();
										if (logger != null) logger.debug(FileChunk.lastIndexOf(111 + 104, "") + seekTC + "" + seekToTC);

										// send video frames up to the seek point
										writeControl.setMaxTC(seekToTC);
										// After the write the send count rises and filtered video
										// waits for a key frame, the same bookkeeping as a paced
										// write.
										written += reader.writePackets(stream, out, audioObj, videoObj, dataObj, cursor, writeControl, writeResults, streamInfo, fastPlaySettings, isFirstPacket);

										// wait for a key frame when video is filtered
										cursor.incSendSeqCount();
										if (writeControl.getVideoFilter() != 7)
											cursor.setWaitForKeyFrame(true);

										if (cursor.isDelayedFillBuffer())
											cursor.setDelayedFillBuffer(false);
										
										if (logger != null) logger.debug(Base64.endsWith("", -21 - -11));

										node.setName(pswitch.name);
										node.setStreamExt(pswitch.streamExt);

										if(this.reader != null)
											this.reader.close();
										
										this.reader = switchReader;
										switchReader = null;
																					
										this.reader.setStreamPosition(streamPos2);
										
										// send notification after switched reader has been seeked
										this.stream.sendVODPlaySwitch(out, pswitch.name, seekToTC);
										
										// reset sample description
										cursor.resetSampleDesc();
									}
								}
							}
						}
					}
					
					// A reader that was not adopted is closed here.
					if(switchReader != null)
						switchReader.close();
				}
				
				boolean wrotePackets = false;
				boolean queueSend = false;
				boolean isNodeDurationZero = false;
				IMediaReaderStreamPosition videoStreamPos = null;
				
				// Start block: runs after playStart, startPlay, seekInternal or a node advance has
				// set start-playing.
				if(this.cursor.isStartPlaying())
				{
					synchronized (this.stream)
					{
						if (this.cursor.isBreakLoop() || !this.playing)
							break playNode;
						
						this.cursor.setFastPlaySettings(fastPlaySettings);
						
						// A play reset is sent once, after reset(true).
						if(this.cursor.isPlaylistReset())
						{
							written += this.stream.sendPlayReset(out, node.getName());
							this.cursor.setPlaylistReset(false);
						}
						
						long seekTC = 0;
						long playLen = -1;
						
						// The seek type decides which notification opens this playback; it is
						// cleared further down.
						int seekType = this.cursor.getSeekType();
						switch (seekType)
						{
							// Fresh start: the reader seeks to playStart when that is positive or
							// when the node's duration is 0.
							case SEEKTYPE_NONE:
							{
								// only seek for the first position in var length array
								if (node.getPlayStart() > 0 || node.getDuration() == 0) 
								{
									seekTC = Math.round(node.getPlayStart());
									long t1 = System.currentTimeMillis();
									
									PlaylistSeekResult seekResult = this.reader.seek(seekTC, 1);
									
									long t2 = System.currentTimeMillis();
									
									// A failed seek rewinds to 0.
									if (seekResult == null) 
									{
										seekTC = 0;
										this.reader.rewind();
									} 
									else 
									{
										// Target 1 uses the video position when valid, else the
										// general position; targets 3 and 4 use the general
										// position and keep the video position for a reference key
										// frame.
										switch(this.cursor.getSeekTarget())
										{
											case 1:
											{
												IMediaReaderStreamPosition streamPos = seekResult.getVideoStreamPos();
												if (streamPos != null && streamPos.isValid()) 
												{
													seekTC = seekResult.getResultVideoTimecode();
													this.reader.setStreamPosition(seekResult.getVideoStreamPos());
												} 
												else 
												{
													seekTC = seekResult.getResultTimecode();
													this.reader.setStreamPosition(seekResult.getStreamPos());
												}
												
												videoStreamPos = null;
												// A zero-length node keeps the video start position
												// so one key frame can still be written.
												if(node.getPlayLen() == 0)
													videoStreamPos = streamPos; // we have a zero length node so we need to keep the video starting point
												
												break;
											}
											case 3:
											case 4:
											{
												seekTC = seekResult.getResultTimecode();
												videoStreamPos = seekResult.getVideoStreamPos();
												this.reader.setStreamPosition(seekResult.getStreamPos());
												
												break;
											}
										}
									}
									
									if (logger != null) logger.debug(Base64.endsWith("", 881 / 206) + (t2 - t1) + FileChunk.lastIndexOf(126 - 18, "") + seekTC);

									this.cursor.setSeekReqLocation(seekTC);
									this.cursor.setSeekResLocation(seekTC);
								}
								
								// Clamp so the playlist timecode is not negative: a first node
								// starting at 500 has offset -500, so seekTC 100 becomes 500 and
								// the sent timecode becomes 0.
								if(seekTC + this.cursor.getStartTCOffset() < 0)
									seekTC = -this.cursor.getStartTCOffset();
																
								// tell write loop to fill the buffer
								this.cursor.setFillBuffer(true);
								
								// The node's start becomes the actual seek result. endTC -1 means
								// play to the end of the file; a positive playLen sets it to the
								// stop found by a target 4 seek.
								node.setStartTC(seekTC);
								this.cursor.setEndTC(-1);
								if (node.getPlayLen() > 0) 
								{
									long offsetTC = 0;
									if (node.getPlayStart() > 0)
										offsetTC = Math.round(node.getPlayStart());
									
									long stopTC = offsetTC + Math.round(node.getPlayLen());
									PlaylistSeekResult seekResult = this.reader.seek(stopTC, 4);
									if (seekResult != null)
										stopTC = seekResult.getResultTimecode();
											
									this.cursor.setEndTC(stopTC);
									node.setStopTC(stopTC);
								}
								else if (node.getPlayLen() == 0)
								{
									isNodeDurationZero = true;
								}

								// send absolute timecodes
								this.cursor.setSendAbsVideoTC(true);
								// The node offset below is computed after setStartTC, so it
								// reflects the real seek result.
								this.cursor.setSendAbsBroadcastTC(true);
								this.cursor.setSendAbsAudioTC(true);
								
								// set the playtc offset
								this.cursor.setStartTCOffset(getNodeOffset(this.playlist, this.nodeIndex));
								
								if(fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(seekTC);
									fastPlaySettings.setStartTCOffset(this.cursor.getStartTCOffset());
								}
								
								// check if we need to send a stop first
								if(this.pendingStop)
								{
									// A stop still pending from the previous node is sent, and its
									// stop event logged, before this start.
									PlaylistNode prevNode = this.cursor.getNode();
									if(prevNode != null)
									{
										written += this.stream.sendPlayStop(out, -1, prevNode.getName());
										
										this.putNodeLogValue(prevNode);
										WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.lastIndexOf(-27 - 27, ""), "", 200, prevNode.getName());
										this.removeNodeLogValue();
										
										stream.notifyActionStop();
									}
									
									this.pendingStop = false;
								}
								
								// Start notification carries the playlist-wide timecode and
								// whether earlier streams were played.
								long seekOffsetTC = seekTC + this.cursor.getStartTCOffset();
								
								// send start with offset timecode
								written += this.stream.sendPlayStart(out, node.getName(), !this.cursor.isFirstStream(), seekOffsetTC, this.cursor.getSeekTypes());
								this.pendingStop = true;
								
								queueSend = (!isNodeDurationZero);
								
								break;
							}
							case SEEKTYPE_SEEK:
							{
								// Seek: seekInternal already chose the node and stored the seek
								// position, which is clamped to 0 and to the negative offset like
								// a fresh start.
								seekTC = this.cursor.getSeekResLocation();								
								videoStreamPos = this.cursor.getSeekVideoStreamPos();
								
								if(seekTC < 0)
									seekTC = 0;
								
								if(seekTC + this.cursor.getStartTCOffset() < 0)
									seekTC = -this.cursor.getStartTCOffset();
								
								long seekOffsetTC = seekTC + this.cursor.getStartTCOffset();
								
								if(fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(seekTC);
									fastPlaySettings.setStartTCOffset(this.cursor.getStartTCOffset());
								}
								
								// Both the requested and the resolved location are reported.
								written += this.stream.sendPlaySeek(out, this.cursor.getSeekReqLocation(), seekOffsetTC, node.getName(), this.cursor.getSeekTypes());
								this.pendingStop = true;

								break;
							}
							case SEEKTYPE_UNPAUSE:
							{
								// Unpause follows the seek path but sends an unpause notification
								// instead.
								seekTC = this.cursor.getSeekResLocation();
								videoStreamPos = this.cursor.getSeekVideoStreamPos();

								if(seekTC < 0)
									seekTC = 0;
								
								if(seekTC + this.cursor.getStartTCOffset() < 0)
									seekTC = -this.cursor.getStartTCOffset();
																
								long seekOffsetTC = seekTC + this.cursor.getStartTCOffset();
								
								if(fastPlaySettings != null)
								{
									fastPlaySettings.setStartTC(seekTC);
									fastPlaySettings.setStartTCOffset(this.cursor.getStartTCOffset());
								}
								
								written += this.stream.sendUnpauseNotify(out, seekOffsetTC, node.getName(), this.cursor.getSeekTypes());
								this.pendingStop = true;
								
								break;
							}
						}
						
						List<Integer> seekTypes = this.cursor.getSeekTypes();
						// Play events are notified and logged only for fresh starts, not for plain
						// seeks or unpauses.
						if(seekTypes.size() == 0 || seekTypes.contains(new Integer(SEEKTYPE_NONE)))
						{
							stream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
							stream.setSendPlayStopLogEvent(true);
							
							WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(-7 - 45, ""), new Long(seekTC));
							
							this.putNodeLogValue(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith("", 34 + 76), "", 200, node.getName());
							this.removeNodeLogValue();
						}
						
						// A disconnected client ends the pass before anything else is queued.
						if (!client.isConnected())
							break playNode;
						
						// always reset the buffer times
						this.activeBufferTime = this.defaultBufferTime;
						// Active buffer times go back to the defaults at every start.
						this.activeAudioBufferTime = this.defaultAudioBufferTime;
						this.activeVideoBufferTime = this.defaultVideoBufferTime;
						
						// With no client buffer time the start uses 1000/1000/500 ms.
						if(this.getBufferTime() <= 0)
						{
							// clients with no buffer times are relaxed from keeping up when getting started
							this.activeBufferTime = 1000;
							this.activeAudioBufferTime = 1000;
							this.activeVideoBufferTime = 500;
							
							WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.lastIndexOf(1392 / 221, ""));
						}
						
						// update the sendAudioZero flag
						this.cursor.setLastAudioWasZero(false);
						this.cursor.resetPacketCounts();
						this.cursor.setNode(node);

						// set last timecode seeked to/played to
						this.cursor.setLastAudioTC(seekTC);
						// Every cursor timecode is set to the seek point so pacing and lag start
						// from there.
						this.cursor.setLastVideoTC(seekTC);						
						this.cursor.setLastBroadcastTC(seekTC);
						this.cursor.setLastVideoFastTC(seekTC);
						this.cursor.setLastTC(seekTC);
						this.cursor.setStartTC(seekTC);
						
						this.cursor.setFirstStream(false);
						this.cursor.setSeekType(SEEKTYPE_NONE);
						this.cursor.clearSeekTypes();
						
						this.cursor.setDelayedFillBuffer(false);
						this.cursor.setWaitForKeyFrame(false);
						this.cursor.setForceVideoTC(-1);
						
						this.playlistEnded = false;
						
						this.cursor.setLastSendBufferTime(0);
						this.cursor.setSendSeqCount(0);

						// reset the sample descriptions
						this.cursor.setAudioSampleDesc(-1);
						this.cursor.setVideoSampleDesc(-1);

						// empty codec configs
						this.cursor.setLastAudioCodecConfig(null);
						this.cursor.setLastVideoCodecConfig(null);

						// The start tracker is created now, marked as carrying video, and its
						// sequence is saved so acknowledgements older than this start are ignored.
						tracker = getOrCreateTracker(tracker, true);
						this.lastTrackerTC = tracker.sequence;
						
						// tell the reader we are playing
						this.reader.startPlayback();
						
						// send the initial audio packets
						if (this.cursor.isSendAbsAudioTC())
						{
							// An empty audio packet marks the start at the playlist timecode,
							// clamped at 0: seek 2000 with offset 10000 sends 12000. Skipped under
							// fast play or when the client does not receive audio.
							if(!doFastPlay && this.stream.isReceiveAudio())
							{
								int virtualChunkSize = this.cursor.getWriteControl().getChunkSize();
								this.ensureBufferCapacity(virtualChunkSize);
								this.header[0] = 8;
								this.header[1] = 0;
								this.header[2] = (int)(seekTC & 0xFFFFFFFFL);
								this.header[2] += this.cursor.getStartTCOffset();
								if(this.header[2] < 0)
									this.header[2] = 0;
								written += StreamUtils.directOutput((byte[]) null, this.header, true, stream.getSrc(), out, audioObj, this.sendBuffer, virtualChunkSize);
								writeResults.incAudioPackets();
							}
							
							this.cursor.setLastAudioTC(seekTC);
							this.cursor.setSendAbsAudioTC(false);
						}
	
						// Metadata follows at the same playlist timecode except under fast play.
						if(!doFastPlay)
						{
							// add the start time offset
							long metadataTC = seekTC + this.cursor.getStartTCOffset();
							if(metadataTC < 0)
								metadataTC = 0;
							// send metadata after start
							written += sendMetadata(out, streamInfo, dataObj, metadataTC);
						}
						
						// read the maximum set buffer time from the client
						int maxSetBufferTime;
						// The client's buffer time is capped by the client's maximum when that is
						// positive: set 10000 with a maximum of 5000 gives 5000.
						synchronized(this.bufferLock)
						{
							maxSetBufferTime = this.getBufferTime();
							int maximumSetBufferTime = client.getMaximumSetBufferTime();
							if (maximumSetBufferTime > 0 && maxSetBufferTime > maximumSetBufferTime)
								maxSetBufferTime = maximumSetBufferTime;
							this.cursor.setLastSendBufferTime(maxSetBufferTime);
						}
						
						// check if we are sending the initial buffer
						if (this.cursor.isFillBuffer())
						{
							// disable the audio and video filter
							writeControl.setVideoFilter(7);
							// The pre-buffer is written unfiltered.
							writeControl.setAudioFilter(false);
							
							// While playing, the pre-buffer reaches seekTC plus the larger buffer
							// time, stopping 1 ms before endTC and at seekTC + maxTimecodeLimit.
							// Example: seek 1000, client 5000, active 2000 gives 6000; endTC 4000
							// gives 3999.
							if(this.stream.isPlaying() && !isNodeDurationZero)
							{
								// pre-buffer data up to the buffer time
								long maxTC = seekTC + Math.max(maxSetBufferTime, this.activeBufferTime);
								
								if(this.cursor.getEndTC() >= 0 && maxTC > this.cursor.getEndTC())
								{
									maxTC = this.cursor.getEndTC();
									if(maxTC > 0)
										maxTC -= 1;
								}
								
								if(maxTC > seekTC + this.maxTimecodeLimit)
									maxTC = seekTC + this.maxTimecodeLimit;
									
								writeControl.setMaxTC(maxTC);
							}
							else
							{
								// Paused or zero-duration: nothing past the start is read and
								// audio is skipped.
								writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);
							}
							
							// make sure we sending zero length for the first seek
							if(seekType == SEEKTYPE_SEEK && this.stream.isPlaying())
							{
								// A seek while playing writes nothing this pass; the fill is
								// delayed to the next pass and the client is told to go idle at
								// once.
								writeControl.setMaxTC(0);
								writeControl.setSkipAudio(true);
								
								// queue the fill buffer for the next write
								this.cursor.setDelayedFillBuffer(true);
								// force idle since the first write was for zero length
								((Client)this.stream.getClient()).setImmediateIdle(true);
							}
						}
						
						// Packets are queued only when a buffer fill was requested.
						queueSend = this.cursor.isFillBuffer();
					}
				}
					
				boolean sentBurstStart = false;		
				if(queueSend)
				{
					// Real start timecode and wall time anchor the pacing in the paced branch of
					// later passes.
					this.cursor.setRealStartTC(this.cursor.getStartTC());
					this.cursor.setRealStartTime(System.currentTimeMillis());
					
					// These values only feed the debug statistics.
					videoNaluFilter = writeControl.getVideoFilter();
					videoLagMs = 0;
					videoSequence = this.cursor.getSendSeqCount();
					
					long writeMaxTC = writeControl.getMaxTC();
					
					// remember the current reader position
					IMediaReaderStreamPosition savedStreamPos = this.reader.getStreamPosition();	

					// The reader position is saved because writing the reference key frame moves
					// it.
					boolean sentRefKeyFrame = false;
					// With a valid video position, a generated key frame is written at the start
					// timecode from that position, then the reader and maxTC are restored; unless
					// the seek target is 4 the cursor then waits for a real key frame.
					if(videoStreamPos != null ? videoStreamPos.isValid() : false)
					{
						sentBurstStart = true;
						sendBurstStart(out, stream);
						
						// move to the seek video position
						this.reader.setStreamPosition(videoStreamPos);
						
						// write a key frame at the reference point
						writeControl.setMaxTC(0);
						this.cursor.setForceVideoTC(this.cursor.getStartTC());
						this.cursor.setSeekStartStreamPos(savedStreamPos);
						
						written += this.reader.writeGeneratedKeyFrame(stream, out, audioObj, videoObj, dataObj, this.cursor, writeControl, writeResults, streamInfo, fastPlaySettings, isFirstPacket);
						writeControl.setSkipAudio(false);
						this.cursor.setSeekStartStreamPos(null);

						// restore the reader position
						this.reader.setStreamPosition(savedStreamPos);
						writeControl.setMaxTC(writeMaxTC);

						this.cursor.setWaitForKeyFrame(this.cursor.getSeekTarget() != 4);
						sentRefKeyFrame = true;
					}
					
					// Regular packets follow when no reference frame was written or the pre-buffer
					// reaches past 0; a zero-duration node with a reference frame gets a
					// zero-length video packet instead.
					if(!sentRefKeyFrame || writeMaxTC > 0)
					{
						if(!sentBurstStart)
						{
							sentBurstStart = true;
							sendBurstStart(out, stream);
						}
						
						written += this.reader.writePackets(stream, out, audioObj, videoObj, dataObj, this.cursor, writeControl, writeResults, streamInfo, fastPlaySettings, isFirstPacket);
						writeControl.setSkipAudio(false);
					}
					else if(sentRefKeyFrame && isNodeDurationZero)
					{
						if(!sentBurstStart)
						{
							sentBurstStart = true;
							sendBurstStart(out, stream);
						}
						
						written += this.reader.sendZeroLengthPacket(9, 0, false, stream, out, videoObj, this.cursor, writeControl, writeResults, streamInfo, false);							
					}

					// A delayed fill does not count as a send, so the send count stays low until
					// the real fill.
					if(!this.cursor.isDelayedFillBuffer())
						this.cursor.incSendSeqCount();
					wrotePackets = true;
				}
				
				// Closes the start: end-of-stream markers, flag clearing and end handling.
				if(this.cursor.isStartPlaying())
				{
					synchronized (this.stream)
					{
						if (this.cursor.isBreakLoop() || !this.playing)
							break playNode;

						// send empty packets after the initial buffer
						if (wrotePackets && writeResults.getAudioPackets() == 1 && (!this.stream.isPlaying() || isNodeDurationZero))
						{
							// make sure we have a buffer we can use
							int virtualChunkSize = this.cursor.getWriteControl().getChunkSize();
							// An audio count of 1 means only the start's empty audio packet went
							// out, so a paused or zero-duration start is closed with zero-size
							// audio and video packets, plus control bytes when paused.
							this.ensureBufferCapacity(virtualChunkSize);
							
							if (!doFastPlay && this.stream.isReceiveAudio())
							{
								this.header[0] = 8;
								this.header[1] = 0;
								this.header[2] = 0;
								// send audio packet with zero size
								written += StreamUtils.directOutput((byte[]) null, this.header, false, stream.getSrc(), out, audioObj, this.sendBuffer, virtualChunkSize);
							}
							if(writeResults.getVideoPackets() > 0 && this.stream.isReceiveVideo())
								written += this.reader.sendZeroLengthPacket(9, 0, false, stream, out, videoObj, this.cursor, writeControl, writeResults, streamInfo, false);
							
							if(!this.stream.isPlaying())
								written += stream.sendControlBytes(1, out);
						}
						
						// The start is done; later passes take the paced branch.
						this.cursor.setFillBuffer(false);
						this.cursor.setStartPlaying(false);

						// A zero-duration node logs its stop, sends status 2 and a stop if one is
						// pending, and ends the playlist without moving to another node.
						if (isNodeDurationZero) 
						{
							boolean wasPendingStop = this.pendingStop;
							this.pendingStop = false;
							
							long stopTC = this.cursor.getLastTC() + this.cursor.getStartTCOffset();
							
							if(stream.isSendPlayStopLogEvent())
							{
								this.putNodeLogValue(node);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.lastIndexOf(2 + 45, ""), "", 200, node.getName());
								this.removeNodeLogValue();
								
								stream.setSendPlayStopLogEvent(false);
								stream.notifyActionStop();
							}
							
							if(wasPendingStop)
							{
								written += this.stream.sendPlayStatus(out, stopTC, 2, 0, 0);
								written += this.stream.sendPlayStop(out, stopTC, node.getName());
							}
							
							this.cursor.reset();
							this.playlistEnded = true;
						}
						else if(writeResults.isHitEnd())
							written += advance(out, node);
					}
				}
				
				// Burst end is sent only when a burst start was sent this pass.
				if(wrotePackets)
				{
					if(sentBurstStart)
					{
						sendBurstEnd(out, stream);
						sentBurstStart = false;
					}
				}
				else if (!this.playlistEnded)
				{
					// Paced branch: runs when the start block queued nothing and the playlist has
					// not ended.
					boolean endHit = false;
					long lagMs = 0;
					long clientLagMs = 0;
					int newVideoFilterState = 7;
					boolean filterAudio = false;
					boolean slowRead = false;
					long ts = 0;
					long bufferTime = 0;
					long lastKnownSendTC = 0;
					long readMaxTime = 0;
					int maxSetBufferTime = 0;
					int lastSetBufferTime = 0;
					int maxSendBuffer = 0;

					// pre-buffering is done above
					synchronized (this.stream)
					{
						// Paused streams write nothing in the paced branch.
						if (this.cursor.isBreakLoop() || !this.playing)
							break playNode;
					
						// check to make sure we are still playing
						if (!this.stream.isPlaying())
							break playNode;
						
						// read the maximum set buffer time from the client
						synchronized(this.bufferLock)
						{
							// The same capped client buffer time as at start; the previous value
							// is kept to detect an increase.
							maxSetBufferTime = this.getBufferTime();
							int maximumSetBufferTime = client.getMaximumSetBufferTime();
							if (maximumSetBufferTime > 0 && maxSetBufferTime > maximumSetBufferTime)
								maxSetBufferTime = maximumSetBufferTime;
							lastSetBufferTime = this.cursor.getLastSendBufferTime();
							this.cursor.setLastSendBufferTime(maxSetBufferTime);
						}
												
						ts = System.currentTimeMillis();
						// The buffer time used for pacing is the larger of the active and client
						// values.
						bufferTime = Math.max(this.activeBufferTime, maxSetBufferTime);

						// A raised client buffer time or a pending delayed fill sets the send
						// count to 0, so filtering waits again for minSendSeqCount sends.
						int currSetBufferTime = 0;
						
						// check if we have increased the buffer time
						if (this.cursor.isDelayedFillBuffer() || maxSetBufferTime > lastSetBufferTime)
						{
							this.cursor.setSendSeqCount(0);
							if (maxSetBufferTime > lastSetBufferTime)
								currSetBufferTime = maxSetBufferTime;
						}
						
						// Read allowance: wall ms since the real start, minus media ms sent since
						// the start, plus the buffer time. 10000 ms elapsed, 9000 sent and a 3000
						// buffer give 4000; lagMs is then 1000.
						lastKnownSendTC = (ts - this.cursor.getRealStartTime()) - (this.cursor.getLastTCAdj() - this.cursor.getStartTC()) + bufferTime;
						
						newVideoFilterState = 7;
						filterAudio = false;
						slowRead = false;
						
						lagMs = lastKnownSendTC - bufferTime;
											
						// Lag is measured from the tracker attached to the client's last
						// acknowledged write.
						ClientResponseTracker responseTracker = cwl.getLastTracker();
						if(responseTracker != null)
						{
							PlaylistTracker tracker3 = (PlaylistTracker)responseTracker.getInfo(sendTrackerKey);
							if(tracker3 != null)
							{
								// Walks the list from the head, collecting the largest send buffer
								// time and counting video trackers not yet acknowledged.
								maxSendBuffer = this.trackerHead.sendBufferTime;
								PlaylistTracker dropHead = this.trackerHead.next;
								
								PlaylistTracker lastTracker = null;
								int trackerCount = 0;
								
								// the remote tracker is older than the last start tracker
								boolean optimizeTrackers = (tracker3.sequence < this.lastTrackerTC);
								
								// When the acknowledged tracker is older than this start, the
								// start tracker stands in for it.
								while(dropHead != null)
								{
									// collect the maximum send buffer amount
									if(dropHead.sendBufferTime > maxSendBuffer)
										maxSendBuffer = dropHead.sendBufferTime;
									
									// unlink any trackers in the past
									if(dropHead.sequence < tracker3.sequence)
									{
										// The first tracker older than the acknowledged one stays,
										// but everything past it is released.
										dropHead.next = null;
										break;
									}
									
									// remember the start tracker
									if(optimizeTrackers && dropHead.sequence == this.lastTrackerTC)
										lastTracker = dropHead;
									
									if(dropHead.videoSent)
										trackerCount++;
									
									dropHead = dropHead.next;
								}
								
								if(lastTracker != null)
									tracker3 = lastTracker;
								
								// Acknowledgements from before the current start leave the lag at
								// 0 and the filters off.
								if(tracker3.sequence >= this.lastTrackerTC)
								{
									long sendPacketIndex = responseTracker.getSent();
									// The received position is interpolated inside the tracker:
									// first 10000, last 12000, 3 of 4 packets sent gives 11500.
									long sendPacketCount = responseTracker.getSize();
									
									// timecode the client has received so far
									long sendTC = tracker3.firstTC + (tracker3.lastTC - tracker3.firstTC) * sendPacketIndex / sendPacketCount;
									
									// compute the lag based on the last client tracker
									clientLagMs = this.trackerHead.lastTC - sendTC - maxSendBuffer - this.activeAudioBufferTime;
									
									// Client lag is the newest tracker's last timecode minus the
									// received position, the largest send buffer and the audio
									// buffer: 20000 - 11500 - 3000 - 2000 = 3500. Two or more
									// outstanding video trackers, or lag above both high
									// thresholds, marks a slow reader.
									if(trackerCount >= 2 || clientLagMs > Math.max(this.audioDropMs, this.videoFilterHighMs))
										slowRead = true;
									
									// Filters need more than one send since the start; with
									// defaults, 3500 ms of lag drops audio and selects state 0,
									// 2500 selects 1 and 1500 selects 3.
									if(this.cursor.getSendSeqCount() > 1)
									{
										if(clientLagMs > this.audioDropMs)
											filterAudio = true;

										if(clientLagMs > this.videoFilterHighMs)
											newVideoFilterState = 0;
										else if(clientLagMs > this.videoFilterMidMs)
											newVideoFilterState = 1;
										else if(clientLagMs > this.videoFilterLowMs)
											newVideoFilterState = 3;
									}
								}
							}
						}
						
						if(this.videoFilterState != newVideoFilterState)
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(FileChunk.lastIndexOf(-2 - -63, "") + sendTrackerKey + FileChunk.lastIndexOf(59 * 17, "") + this.videoFilterState + "" + newVideoFilterState + FileChunk.lastIndexOf(602 / 103, "") + clientLagMs + FileChunk.lastIndexOf(7 * 5, "") + maxSendBuffer);
						
						// Fast play, disabled video drop or too few sends override the lag result
						// with no filtering at all.
						if(doFastPlay || disableVideoDrop || this.cursor.getSendSeqCount() < this.minSendSeqCount)
						{
							newVideoFilterState = 7;
							filterAudio = false;
						}
							
						// update the filter based on max filter thresholds
						int maxVideoFPS = this.stream.getReceiveVideoFPS();
						// A receive-FPS value of -2 lowers an unfiltered state to 3; -3 lowers 7
						// or 3 to 1 and waits for a key frame.
						if(maxVideoFPS < -1)
						{
							if(maxVideoFPS == -2 && newVideoFilterState == 7)
								newVideoFilterState = 3;
							else if(maxVideoFPS == -3 && (newVideoFilterState == 7 || newVideoFilterState == 3))
							{
								newVideoFilterState = 1;
								this.cursor.setWaitForKeyFrame(true);
							}
						}
						
						// The chosen filters apply to this pass's write.
						writeControl.setVideoFilter(newVideoFilterState);
						writeControl.setAudioFilter(filterAudio);
					
						if(this.videoFilterState != newVideoFilterState)
							this.videoFilterState = newVideoFilterState;
						
						// check updated values
						videoNaluFilter = writeControl.getVideoFilter();
						videoLagMs = lagMs;
						videoSequence = this.cursor.getSendSeqCount();
						bufferLagMs = lastKnownSendTC;
	
						if (this.cursor.isBreakLoop() || !this.playing)
							break playNode;

						// Throttled: a read allowance below the negative video buffer skips the
						// pass, and otherwise the allowance is raised to at least the audio buffer
						// time.
						if (this.throttled)
						{
							// if we are too far behind then exit
							if (lastKnownSendTC < -this.activeVideoBufferTime)
								break playNode;
							
							if (lastKnownSendTC < this.activeAudioBufferTime)
								lastKnownSendTC = this.activeAudioBufferTime;
							
							// For a slow reader the real start time is moved so the next pass
							// computes about the wall time elapsed from now, letting the client
							// catch up, and this pass writes nothing.
							if(slowRead)
							{
								// reset the real start time so the client can catch up
								this.cursor.setRealStartTime(ts - (this.cursor.getLastTCAdj() - this.cursor.getStartTC()) + bufferTime);
								break playNode;
							}
							else
							{
								// Otherwise one pass reads at most maxTimecodeLimit ahead.
								if(lastKnownSendTC > this.maxTimecodeLimit)
									lastKnownSendTC = this.maxTimecodeLimit;
							}
						}
						else
						{
							// take whatever is going on in the read loop and just keep up with the source
							lastKnownSendTC = this.activeAudioBufferTime;
						}
					}
	
					// Unthrottled passes only keep a fixed audio buffer time ahead of the source.
					endHit = false;
					
					// Read limit is the last timecode plus the allowance, stopping 1 ms before
					// endTC: 9000 + 4000 = 13000 with endTC 12000 gives 11999 and counts as
					// reaching the end.
					readMaxTime = this.cursor.getLastTCAdj() + lastKnownSendTC;					
					if(this.cursor.getEndTC() >= 0 && readMaxTime > this.cursor.getEndTC())
					{
						endHit = true;
						readMaxTime = this.cursor.getEndTC();
						if(readMaxTime > 0)
							readMaxTime -= 1;
					}
	
					writeControl.setMaxTC(readMaxTime);
	
					if(!sentBurstStart)
						this.sendBurstStart(out, stream);
					
					// The paced write sits between burst markers, so the markers frame each paced
					// write.
					long numBytes = this.reader.writePackets(stream, out, audioObj, videoObj, dataObj, cursor, writeControl, writeResults, streamInfo, fastPlaySettings, isFirstPacket);
					
					this.sendBurstEnd(out, stream);
					
					written += numBytes;
	
					// Each paced write counts toward minSendSeqCount.
					this.cursor.incSendSeqCount();
	
					// Once frames may be dropped, the next video must start at a key frame.
					if (writeControl.getVideoFilter() != 7)
						this.cursor.setWaitForKeyFrame(true);
					
					if (this.cursor.isDelayedFillBuffer())
						this.cursor.setDelayedFillBuffer(false);
	
					// End handling runs only while play has not been interrupted or stopped.
					synchronized (this.stream)
					{
						if (!this.cursor.isBreakLoop() && this.playing)
						{
							// see if we hit the end point on this pass
							if (endHit)
								writeResults.setHitEnd(true);
							
							if (writeResults.isHitEnd())
							{							
								// store the stop timecode if we played to the end of the stream
								if(writeControl.getMaxTC() != 0 && !node.isStopTCValid())
									node.setStopTC(this.cursor.getLastTC());
								
								// The stop timecode is cached on the node when it is read to its
								// natural end, so later offsets and seeks use it without opening
								// the file again.
								written += advance(out, node);
							}
						}
					}
				}
			}
		}
		
		// Matches the enterReader call made before the labelled block.
		synchronized (this.stream)
		{
			this.cursor.leaveReader();
		}
		
		if(written > 0)
		{
			if(logger != null)
			{
				String statStr = "";
				statStr += FileChunk.lastIndexOf(25 * 37, "") + videoNaluFilter;
				statStr += Base64.endsWith("", 114 + 55) + bufferLagMs;
				statStr += FileChunk.lastIndexOf(403 / 83, "") + videoLagMs + "" + this.videoFilterLowMs + "" + videoFilterMidMs + "" + videoFilterHighMs + "" + this.audioDropMs + "";
				statStr += Base64.endsWith("", 3 * 59) + videoSequence + "" + this.minSendSeqCount + "";
				
				logger.debug(Base64.endsWith("", 35 + 23) + written + FileChunk.lastIndexOf(7 - 16, "") + this.cursor.getLastTC() + Base64.endsWith("", 29 * 21) + (this.cursor.getLastTC() + this.cursor.getStartTCOffset()));
				logger.debug(statStr);
			}
		}
		
		// Passes that wrote bytes get a tracker holding the byte count, the timecode range and the
		// buffer time; it becomes the new head and is attached to the client's pending write under
		// the stream key.
		if(writeResults != null && written > 0)
		{
			tracker = getOrCreateTracker(tracker, false);
			tracker.packetCount = written;
			tracker.firstTC = writeResults.getFirstTC();
			tracker.lastTC = writeResults.getLastTC();
			tracker.sendBufferTime = this.cursor.getLastSendBufferTime();
			tracker.next = this.trackerHead;
			this.trackerHead = tracker;
			cwl.getPendingTracker().putInfo(sendTrackerKey, tracker);
		}
		
		return written;
	}

	/**
	 * Moves play to a playlist-wide timecode for a seek or an unpause and leaves the result in the
	 * cursor for the next play pass. Refused with a logged warning, changing nothing, when the
	 * video backlog is above maxConcurrentPlays.
	 */
	private final void seekInternal(long timecode, int seekReason)
	{
		if (this.playlist == null)
			return;
		
		if (this.playlist.size() <= 0)
			return;
			
		PlaylistNode node = this.playlist.get(this.nodeIndex);
		if (node != null)
		{
			synchronized (this.stream)
			{
				if(seekReason == SEEKTYPE_SEEK || seekReason == SEEKTYPE_UNPAUSE)
				{
					if(this.maxConcurrentPlays > 0)
					{
						int backlogTrackerCount = countBacklogTrackers(this.stream);
						if(backlogTrackerCount > this.maxConcurrentPlays)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.lastIndexOf(13 * 17, "") + backlogTrackerCount + "" + this.maxConcurrentPlays + "", this.stream, FileChunk.lastIndexOf(55 * 61, ""), "", 500, node.getName());
							return;
						}
					}
				}
				
				// With one node the timecode is used as is.
				long actualSeekTC = timecode;
				
				// find the playlist node that contains the timecode
				int playlistSize = this.playlist.size();
				if(playlistSize > 1)
				{
					int realPlaylistIndex = -1;
					long offsetTC = 0;
					// The first node whose cumulative end reaches the timecode is chosen, or the
					// last node: durations 10000, 20000 and 5000 map 25000 to node 1 at local
					// 15000, and 40000 to node 2 at local 10000.
					for(int n = 0; n < playlistSize; n++)
					{
						PlaylistNode node2 = this.playlist.get(n);
						long nodeLen = this.computeNodeDuration(node2);
						
						if(timecode <= (offsetTC + nodeLen) || n == (playlistSize - 1))
						{
							actualSeekTC -= offsetTC;
							realPlaylistIndex = n;
							break;
						}
						
						offsetTC += nodeLen;
					}
					
					// close current node and set to reset for next node
					if(this.nodeIndex != realPlaylistIndex)
					{
						// Changing node drops the old reader so the new node's file is opened
						// below.
						if(this.reader != null)
							this.reader.close();
						
						this.reader = null;
						this.nodeIndex = realPlaylistIndex;
						
						node = this.playlist.get(this.nodeIndex);
					}
				}
				
				if (this.reader == null)
					this.reader = createReader(node);
				
				if (this.reader != null)
				{
					if (!this.reader.isOpen())
					{
						String streamFileBase = this.stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							this.reader.open(streamFileBase, node.getName());
							// A reader opened here marks a fresh start as well.
							this.cursor.setStartPlaying(true);
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(FileChunk.lastIndexOf(908 / 174, "") + streamFileBase + "" + node.getName() + Base64.endsWith("", 11 * 33) + ex.toString());
						}
					}
											
					if (this.reader.isOpen())
					{
						this.cursor.setSeeking(true);
						this.cursor.setInterruptPlay();
						long seekToTC = 0;
						// The node start must be known because the local timecode is relative to
						// it.
						if (!node.isStartTCValid())
							computeNodeDuration(node);

						seekToTC = actualSeekTC + node.getStartTC();
						long seekReqLocation = seekToTC;
						IMediaReaderStreamPosition seekVideoStreamPos = null;
						long t1 = System.currentTimeMillis();
						int seekVideoTarget = this.cursor.getSeekVideoTarget();
						// An unpause with seek target 1 seeks with video target 1 instead of the
						// configured one.
						if(this.cursor.getSeekTarget() == 1 && seekReason == SEEKTYPE_UNPAUSE)
							seekVideoTarget = 1;
						PlaylistSeekResult seekResult = this.reader.seek(seekToTC, seekVideoTarget);
						long t2 = System.currentTimeMillis();

						// A failed seek rewinds to 0 and keeps no video position.
						if (seekResult == null) 
						{
							seekToTC = 0;
							this.reader.rewind();
						}						
						else 
						{
							IMediaReaderStreamPosition currStreamPos = null;
							
							// Position choice as in play's fresh start; only targets 1, 3 and 4
							// set a video position.
							switch(this.cursor.getSeekTarget())
							{
								case 1:
								{
									if (seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid()) 
									{
										seekToTC = seekResult.getResultVideoTimecode();
										this.reader.setStreamPosition(seekResult.getVideoStreamPos());
										currStreamPos = seekResult.getVideoStreamPos();
									} 
									else 
									{
										seekToTC = seekResult.getResultTimecode();
										this.reader.setStreamPosition(seekResult.getStreamPos());
									}
	
									break;
								}
								case 3:
								case 4:
								{
									seekToTC = seekResult.getResultTimecode();
									currStreamPos = seekResult.getVideoStreamPos();
									this.reader.setStreamPosition(seekResult.getStreamPos());
									
									break;
								}
							}
							
							seekVideoStreamPos = currStreamPos;
						}
						
						// play reads the seek type and list at the next start and clears both.
						this.cursor.setSeekType(seekReason);
						this.cursor.addSeekType(seekReason);

						this.cursor.setSeekReqLocation(seekReqLocation);
						this.cursor.setSeekResLocation(seekToTC);
						this.cursor.setSeekVideoStreamPos(seekVideoStreamPos);
													
						// send absolute timecodes
						this.cursor.setSendAbsVideoTC(true);
						this.cursor.setSendAbsBroadcastTC(true);
						this.cursor.setSendAbsAudioTC(true);

						this.cursor.setStartPlaying(true);
						this.cursor.setFillBuffer(true);

						// endTC stays -1 without a positive playLen; otherwise the stop is found
						// once by a target 4 seek and cached on the node.
						long stopTC = -1;
						if (node.getPlayLen() > 0) 
						{
							if (node.getStopTC() == -1) 
							{
								long offsetTC = 0;
								if (node.getPlayStart() > 0)
									offsetTC = Math.round(node.getPlayStart());
								
								stopTC = offsetTC + Math.round(node.getPlayLen());
								PlaylistSeekResult stopResult = this.reader.seek(stopTC, 4);
								if (stopResult != null)
									stopTC = stopResult.getResultTimecode();
									
								node.setStopTC(stopTC);
							} 
							else
								stopTC = node.getStopTC();
						}

						// The node offset is recomputed because the node may have changed.
						this.cursor.setEndTC(stopTC);
						
						// set the playtc offset
						this.cursor.setStartTCOffset(getNodeOffset(this.playlist, this.nodeIndex));

						this.cursor.setSeeking(false);

						WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(1 + 122, ""), new Long(seekToTC));
						
						// An unpause re-arms the stop log event and logs one event; a seek logs
						// another.
						if(seekReason == SEEKTYPE_UNPAUSE)
						{
							this.stream.setSendPlayStopLogEvent(true);

							this.putNodeLogValue(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith("", -49 - -51), "", 200, node.getName());
							this.removeNodeLogValue();
						}
						else
						{
							this.putNodeLogValue(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.endsWith("", 52 + 40), "", 200, node.getName());
							this.removeNodeLogValue();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Public seek; goes through the backlog check.
	 */
	public void seek(long timecode)
	{
		seekInternal(timecode, SEEKTYPE_SEEK);
	}
	
	public void pauseRaw(int pause, long timecode)
	{
	}

	/**
	 * -1 toggles based on whether the stream is playing, 1 pauses and any other value resumes. A
	 * pause sends a pause notification and logs it under the node name, or the stream name without
	 * a node; a resume seeks to the timecode as an unpause.
	 */
	public void pause(int pause, long timecode)
	{
		synchronized(this.stream)
		{
			boolean wasPaused = false; // toggle pause
			if(pause == -1)
				wasPaused = this.stream.isPlaying();
			else
				wasPaused = (pause == 1);
			
			this.stream.setIsPlaying(!wasPaused);
			
			if (wasPaused)
			{
				PlaylistNode node = this.playlist.get(this.nodeIndex);
				this.stream.sendPauseNotify(timecode, (node == null ? this.stream.getName() : node.getName()));
				
				if (node != null)
					this.putNodeLogValue(node);
				
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.lastIndexOf(60 - -45, ""), "", 200, (node == null ? this.stream.getName() : node.getName()));
				
				if (node != null)
					removeNodeLogValue();
			}
			else
				seekInternal(timecode, SEEKTYPE_UNPAUSE);
		}
	}

	/**
	 * True when the playlist has at least one node.
	 */
	public boolean play()
	{
		if (this.playlist.size() > 0)
			return true;
		return false;
	}

	/**
	 * Read by play under the same lock at each start and paced pass.
	 */
	public void setBufferTime(int buffertime)
	{
		synchronized(this.bufferLock)
		{
			this.bufferTime = buffertime;
		}
	}

	public int getBufferTime()
	{
		return getBufferTime(false);
	}

	/**
	 * The flag does not affect the value returned.
	 */
	public int getBufferTime(boolean delaySwitchConfig)
	{
		int tmpBufferTime = 0;
		synchronized(this.bufferLock)
		{
			tmpBufferTime = this.bufferTime;
		}
		return tmpBufferTime;
	}

	/**
	 * Interrupts only the cursor; playing stays set so later passes can continue.
	 */
	public void interruptPlay()
	{
		synchronized (this.stream)
		{
			this.cursor.setInterruptPlay();
		}
	}

	/**
	 * Arms a fresh start with seek type NONE and refreshes throttling from the stream's file
	 * player.
	 */
	public void startPlay()
	{
		synchronized (this.stream)
		{
			this.cursor.setSeekType(SEEKTYPE_NONE);
			this.cursor.addSeekType(SEEKTYPE_NONE);
			this.cursor.setStartPlaying(true);
			this.cursor.setFillBuffer(true);
			this.throttled = ((MediaStreamFilePlay)(Object)this.stream.getPlayer()).isThrottled();
		}
	}

	public void switchPlay()
	{

	}

	/**
	 * Duration of the current node's file in seconds, opening its reader if needed: 95500 ms gives
	 * 95.5. Returns 0 when no reader fits, the file cannot be opened or playback has stopped.
	 */
	public double length()
	{
		double length = 0;
		
		PlaylistNode node = this.playlist.get(this.nodeIndex);
		if (node != null)
		{
			if (reader == null)
				reader = createReader(node);
			
			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized (this.stream)
					{
						if (cursor.isBreakLoop() || !this.playing)
							return 0;
						
						String streamFileBase = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(streamFileBase, node.getName());
						}
						catch (Exception ex)
						{
						}
					}
				}
				
				if (reader.isOpen())
				{
					String streamFileBase = stream.getStreams().getAppInstance().getStreamStoragePath();
					length = (double)reader.getDuration() / (double)1000;	
				}
			}
		}
		
		return length;
	}

	/**
	 * Reader length of the current node's file, opened lazily as in length(); 0 when unavailable.
	 */
	public long size()
	{
		long size = 0;
		
		PlaylistNode node = this.playlist.get(this.nodeIndex);
		if (node != null)
		{
			if (reader == null)
				reader = createReader(node);
			
			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized (this.stream)
					{
						if (cursor.isBreakLoop() || !this.playing)
							return 0;
						
						String streamFileBase = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(streamFileBase, node.getName());
						}
						catch (Exception ex)
						{
						}
					}
				}
				
				if (reader.isOpen())
				{
					String streamFileBase = stream.getStreams().getAppInstance().getStreamStoragePath();
					size = reader.getLength();
				}
			}
		}
		
		return size;
	}

	/**
	 * Publishes path, extension, length, duration in seconds, names, position and URI of the
	 * current node as global log values, opening its reader if needed.
	 */
	public void updateLoggingValues() 
	{	
		PlaylistNode node = getCurrentNode();
		if (node != null)
		{			
			if (reader == null)
				reader = createReader(node);
			
			if (reader != null)
			{
				if (!reader.isOpen())
				{
					synchronized (this.stream)
					{
						if (cursor.isBreakLoop() || !this.playing)
							return;
						
						String streamFileBase = stream.getStreams().getAppInstance().getStreamStoragePath();
						try
						{
							reader.open(streamFileBase, node.getName());
						}
						catch (Exception ex)
						{
						}
					}
				}
				
				if (reader.isOpen())
				{
					String streamFileBase = stream.getStreams().getAppInstance().getStreamStoragePath();
					WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(39 * 21, ""), reader.getPath());
					WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 1104 / 229), reader.getMediaExtension());
					WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", -49 - 33), new Long(reader.getLength()));
					WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(13 * 3, ""), new Double((double)reader.getDuration() / (double)1000));
				
					WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(896 / 184, ""), node.getName());
					// One name value is copied from another global log value when that is set,
					// else filled with the node name.
					if(WMSLoggerFactory.getGlobalLogValue(FileChunk.lastIndexOf(547 / 132, "")) != null)
						WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 45 + 82), WMSLoggerFactory.getGlobalLogValue(""));
					else
						WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(28 - -39, ""), node.getName());

					// The position is set from the last timecode only when no value is already
					// present.
					if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.endsWith("", 51 - 47)))
						WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(629 / 162, ""), new Long(cursor.getLastTC()));

					// The URI joins the client URI, node name and media extension.
					String uri = stream.getClient().getUri() + "" + node.getName() + "" + reader.getMediaExtension();
					WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 63 + 73), uri);
					String queryStr = node.getQueryStr();
					// A non-empty query string is published under two keys and appended to the
					// URI; otherwise both query values are removed.
					if (queryStr.length() > 0)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 3 * 61), queryStr);
						WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 35 - -10), queryStr);
						uri += "" + queryStr;
					}
					else
					{
						WMSLoggerFactory.removeGlobalLogValue(FileChunk.lastIndexOf(57 * 59, ""));
						WMSLoggerFactory.removeGlobalLogValue(Base64.endsWith("", 3 * 59));
					}
					WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(431 / 86, ""), uri);
				}
			}
		}
	}

	public int getSeekTarget()
	{
		return this.cursor.getSeekTarget();
	}
	
	/**
	 * Last-chance release of the reader; errors while closing are ignored.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if(this.reader != null)
				this.reader.close();
			this.reader = null;
		}
		catch (Exception e)
		{
		}

		super.finalize();
	}

	/**
	 * One record per play pass that wrote bytes (or per start), linked newest-first from
	 * trackerHead; used to estimate how far the client lags.
	 */
	class PlaylistTracker
	{
		long packetCount = 0;
		long firstTC = -1;
		long lastTC = -1;
		long sequence = 0;
		boolean videoSent = false;
		int sendBufferTime = 0;
		PlaylistTracker next = null;
		
		public PlaylistTracker()
		{
			// Sequences come from the outer counter, so later trackers always have higher numbers.
			this.sequence = ++trackerCounter;
		}
	}
	
	/**
	 * Holds one switchName request until play takes it.
	 */
	class PlaylistSwitch
	{	
		String name = null;
		String sourcePath = null;
		String streamExt = null;
		String queryStr = null;
		double playStart = 0;
		double playLen = 0;
		int playReset = 0;
		
		public PlaylistSwitch(String name, String sourcePath, String streamExt, String queryStr, double playStart, double playLen, int playReset)
		{
			super();
			this.name = name;
			this.sourcePath = sourcePath;
			this.streamExt = streamExt;
			this.queryStr = queryStr;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playReset = playReset;
			
		}
		
		/**
		 * Includes only the stream name.
		 */
		@Override
		public String toString()
		{
			return FileChunk.lastIndexOf(23 + 28, "") + name + Base64.endsWith("", 87 - 18);
		}
		
	}
	

}

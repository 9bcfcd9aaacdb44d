/*
 * Holds the per-item play state with plain fields and accessors and no locking, apart from two
 * volatile flags. reset() starts a new item from clean timecodes, key frame wait, codec state and
 * counts, while the playlist-wide values survive it. A reader pass is bracketed by enterReader and
 * leaveReader, and setInterruptPlay or a seek makes isBreakLoop true so the pass can stop early.
 * calcTCAdj maps file timecodes to sent timecodes whenever fast play settings are present.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The play state that a playlist player shares with its media reader: the timecodes of the
 * current item (start, offset of the item in the playlist, end, last written per track),
 * the pending seek, whether absolute timecodes must be sent next, the last codec
 * configurations and sample descriptions, the packet counts, the write control and results
 * of a pass, and the interruption of a reader pass by a seek or a stop.
 */
public class PlaylistCursor
{
	protected long startTC = 0;
	/**
	 * Not cleared by reset(), so this value carries over to the next item until it is set again.
	 */
	protected long startTCOffset = 0;
	/**
	 * -1 here and after reset(), the state every new item starts in.
	 */
	protected long endTC = -1;
	protected long lastTC = 0;
	protected long lastAudioTC = 0;
	protected long lastVideoTC = 0;
	protected long lastBroadcastTC = 0;
	protected long lastVideoFastTC = 0;
	/**
	 * -1 here and after reset(), like endTC.
	 */
	protected long forceVideoTC = -1;
	/**
	 * Survives reset(), as do the real start time and timecode and the seek request and result
	 * locations below.
	 */
	protected int lastSendBufferTime = 0;
	protected long realStartTime = 0;
	protected long realStartTC = 0;
	protected long seekReqLocation = 0;
	protected long seekResLocation = 0;
	/**
	 * reset() drops both stream positions but keeps the seek target, type and video target.
	 */
	protected IMediaReaderStreamPosition seekStartStreamPos = null;
	protected IMediaReaderStreamPosition seekVideoStreamPos = null;
	protected int seekTarget = 0;
	protected int seekType = 0;
	protected int seekVideoTarget = 0;
	protected int sendSeqCount = 0;
	/**
	 * -1 until a sample description is stored; resetSampleDesc puts both back to -1 and also
	 * forgets the last codec configurations.
	 */
	protected long audioSampleDesc = -1;
	protected long videoSampleDesc = -1;
	protected PlaylistNode node = null;
	protected FastPlaySettings fastPlaySettings = null;
	protected boolean delayedFillBuffer = false;
	protected boolean fillBuffer = false;
	/**
	 * firstStream, playlistReset, the three sendAbs flags and seeking are not touched by reset();
	 * only their setters change them.
	 */
	protected boolean firstStream = true;
	protected boolean playlistReset = false;
	protected boolean sendAbsAudioTC = true;
	protected boolean sendAbsVideoTC = true;
	protected boolean sendAbsBroadcastTC = true;
	protected boolean startPlaying = false;
	protected boolean waitForKeyFrame = true;
	protected boolean seeking = false;
	protected boolean lastAudioWasZero = false;
	protected boolean videoCanDFrame = true;
	protected boolean videoCanPFrame = true;
	protected byte[] lastAudioCodecConfig = null;
	protected byte[] lastVideoCodecConfig = null;
	/**
	 * Kept across reset(); only clearSeekTypes empties it, and getSeekTypes hands out this list
	 * itself, so changes a caller makes to it land here.
	 */
	protected List<Integer> seekTypes = new ArrayList<Integer>();
	protected int audioPacketCount = 0;
	protected int videoPacketCount = 0;
	protected int dataPacketCount = 0;
	/**
	 * The same object for the cursor's whole life: reset() resets it in place, which keeps its
	 * chunk size.
	 */
	protected PlaylistWriteControl writeControl = new PlaylistWriteControl();
	/**
	 * reset() swaps in a new object, so a reference taken before the reset keeps the old counts
	 * and no longer matches getWriteResults.
	 */
	protected PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();
	/**
	 * volatile so that a flag written on one thread is seen by the next check on another without
	 * locking.
	 */
	protected volatile boolean inReader = false;
	protected volatile boolean breakLoop = false;

	public PlaylistCursor()
	{
	}

	/**
	 * Clears the state of the current item before a new item (or the same item again) is read.
	 */
	public void reset()
	{
		startTC = 0;
		endTC = -1;
		lastTC = 0;
		lastAudioTC = 0;
		lastVideoTC = 0;
		lastBroadcastTC = 0;
		lastVideoFastTC = 0;
		forceVideoTC = -1;
		sendSeqCount = 0;
		startPlaying = false;
		waitForKeyFrame = true;
		lastAudioWasZero = false;
		videoCanDFrame = true;
		videoCanPFrame = true;
		seekStartStreamPos = null;
		seekVideoStreamPos = null;
		// Codec configurations are forgotten too, so the first non-null configuration of the next
		// item compares as changed.
		resetSampleDesc();
		resetPacketCounts();
		writeControl.reset();
		writeResults = new PlaylistReaderWriteResults();
	}

	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
	}

	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	/**
	 * Marks the start of a reader pass; a pending interruption is cleared.
	 */
	public void enterReader()
	{
		inReader = true;
		// Clearing here drops an interrupt left from an earlier pass, so it cannot end this pass
		// at its first packet.
		breakLoop = false;
	}

	public void leaveReader()
	{
		inReader = false;
		// Also cleared on leave, so a late interrupt does not linger into the next pass.
		breakLoop = false;
	}

	/**
	 * Asks a running reader pass to stop at its next packet.
	 */
	public void setInterruptPlay()
	{
		// An interrupt outside a pass is ignored rather than stored, so it never stops a pass that
		// starts later.
		if (inReader)
			breakLoop = true;
	}

	public boolean isBreakLoop()
	{
		// A seek in progress breaks the loop as well, whether or not a pass is running.
		return breakLoop || seeking;
	}

	/**
	 * The timecode as sent: during a fast play the distance from the fast play start is
	 * scaled by the fast play multiplier.
	 */
	public long calcTCAdj(long timecode)
	{
		FastPlaySettings fps = fastPlaySettings;
		// Without fast play settings timecodes pass through unchanged.
		if (fps == null)
			return timecode;
		long fastStart = fps.getStartTC() + fps.getStartTCOffset();
		// Example: start 1000, offset 500, multiplier 2 and timecode 2000 give 1500 + 500 × 2 =
		// 2500. The product is cast to long, so 333 × 1.5 = 499.5 becomes 499.
		return fastStart + (long)((timecode - fastStart) * fps.getMultiplier());
	}

	public long getLastTCAdj()
	{
		return calcTCAdj(lastTC);
	}

	public void incLastVideoFastTC(long increment)
	{
		lastVideoFastTC += increment;
	}

	/**
	 * Stores the audio codec configuration and tells whether it equals the previous one.
	 */
	public boolean compareAndSetAudioCodecConfig(byte[] codecConfig)
	{
		// Arrays.equals treats two nulls as equal and null against an array as different, so after
		// reset() the first non-null configuration returns false.
		boolean isSame = Arrays.equals(lastAudioCodecConfig, codecConfig);
		lastAudioCodecConfig = codecConfig;
		return isSame;
	}

	/**
	 * Stores the video codec configuration and tells whether it equals the previous one.
	 */
	public boolean compareAndSetVideoCodecConfig(byte[] codecConfig)
	{
		// Same rule as the audio version, kept separately per track.
		boolean isSame = Arrays.equals(lastVideoCodecConfig, codecConfig);
		lastVideoCodecConfig = codecConfig;
		return isSame;
	}

	public List<Integer> getSeekTypes()
	{
		return seekTypes;
	}

	public void addSeekType(int seekType)
	{
		seekTypes.add(new Integer(seekType));
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public void incAudioPacketCount()
	{
		// These three counts restart at zero on reset() and resetPacketCounts; the write results
		// object keeps its own counts alongside.
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	public void incSendSeqCount()
	{
		// Cleared to zero by reset().
		sendSeqCount++;
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	public PlaylistReaderWriteResults getWriteResults()
	{
		return writeResults;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	/**
	 * Setting this true makes isBreakLoop true at once, even outside a reader pass.
	 */
	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}

}

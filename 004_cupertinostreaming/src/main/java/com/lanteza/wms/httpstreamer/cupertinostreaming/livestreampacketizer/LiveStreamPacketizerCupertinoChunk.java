/*
 * Holds a block list and counters that the chunker fills. addBlock appends a slice and grows size
 * by its length, and setBlockList swaps in a new list and recounts size from its blocks.
 * incDataSize, incAudioCount, incVideoCount and incVideoKeyCount sum up what went in. Timing,
 * cacheability, encryption data, stream mode and codec info are plain settable fields.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * One media segment of a Cupertino stream (MPEG-TS, or raw AAC/MP3 with ID3 for audio only):
 * the byte blocks that make it up, its timing, its encryption key URL and what it holds.
 */
public class LiveStreamPacketizerCupertinoChunk
{
	private int chunkIndex = 0;
	private List<LiveStreamingCupertinoBlock> blockList = new ArrayList<LiveStreamingCupertinoBlock>();
	/**
	 * Counts packetized bytes, kept in step only by addBlock and setBlockList.
	 */
	private int size = 0;
	/**
	 * Counts the source media bytes behind the blocks, added by the chunker for each block, so it
	 * differs from size.
	 */
	private int dataSize = 0;
	/**
	 * Stays -1 until set. The chunker multiplies start and duration by 90 to get 90 kHz ticks.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private boolean newCodecInfo = false;

	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;

	/**
	 * Transport stream mode unless set otherwise.
	 */
	private int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;

	public LiveStreamPacketizerCupertinoChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	public void addBlock(byte[] data, int offset, int len)
	{
		blockList.add(new LiveStreamingCupertinoBlock(data, offset, len));
		size += len;
	}

	public int getSize()
	{
		return size;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * Returns the list itself, so blocks added to it directly do not change size.
	 */
	public List<LiveStreamingCupertinoBlock> getBlockList()
	{
		return blockList;
	}

	/**
	 * Replaces the blocks (e.g. by their encrypted form); the size follows the new blocks.
	 */
	public void setBlockList(List<LiveStreamingCupertinoBlock> blockList)
	{
		this.blockList = blockList;
		int newSize = 0;
		for (LiveStreamingCupertinoBlock block : blockList)
			newSize += block.getLen();
		this.size = newSize;
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void incDataSize(int len)
	{
		this.dataSize += len;
	}

	public boolean isNewCodecInfo()
	{
		return newCodecInfo;
	}

	public void setNewCodecInfo(boolean newCodecInfo)
	{
		this.newCodecInfo = newCodecInfo;
	}

	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public void incAudioCount()
	{
		this.audioCount++;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void incVideoCount()
	{
		this.videoCount++;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void incVideoKeyCount()
	{
		this.videoKeyCount++;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}
}

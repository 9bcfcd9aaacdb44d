/*
 * Collects one output chunk of a live stream as an ordered list of byte blocks, keeping a running
 * byte total as blocks are added. It also holds timing, encryption data and per-media counters
 * that callers fill in. The add and insert methods grow size by each block's length, and the RTMP
 * header and footer helpers build small framing blocks and append them the same way. addMDATHeader
 * reads that running total, so it must run after every payload block is in place; it then prepends
 * an eight-byte header whose size field counts itself.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerSanJoseChunk
{
	private int chunkIndex = 0;
	private List<LiveStreamingSanJoseBlock> blockList = new ArrayList<LiveStreamingSanJoseBlock>();
	/**
	 * Sum of the lengths of all blocks added or inserted; setSize and setBlockList can make it
	 * disagree with the list, since neither recomputes it.
	 */
	private int size = 0;
	/**
	 * Counter kept apart from size: it changes only through setDataSize and incDataSize, never
	 * when blocks are added.
	 */
	private int dataSize = 0;
	/**
	 * Starts at -1 until setStartTimecode is called.
	 */
	private long startTimecode = -1;
	private long duration = 0;
	private boolean cacheable = false;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private boolean writePAT = true;	
	
	private int audioCount = 0;
	private int videoCount = 0;
	private int videoKeyCount = 0;
	
	/**
	 * Defaults to the TS mode constant of LiveStreamPacketizerSanJose until a caller sets it.
	 */
	private int streamMode = LiveStreamPacketizerSanJose.STREAMMODE_TS;
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private SanJoseTSHolder metaDataHolder = null; 
	
	public LiveStreamPacketizerSanJoseChunk(int chunkIndex)
	{
		this.chunkIndex = chunkIndex;    	
	}

	public int getChunkIndex()
	{
		return chunkIndex;
	}

	/**
	 * Appends a block covering len bytes of data from offset and adds len to size, so getSize
	 * tracks the total bytes queued.
	 */
	public void addBlock(byte[] data, int offset, int len)
	{
		blockList.add(new LiveStreamingSanJoseBlock(data, offset, len));
		size += len;
	}	
	
	/**
	 * Like addBlock but places the block at position index, shifting later blocks back; List.add
	 * throws IndexOutOfBoundsException when index is beyond the current block count.
	 */
	public void insertBlock(int index, byte[] data, int offset, int len)
	{
		blockList.add(index, new LiveStreamingSanJoseBlock(data, offset, len));
		size += len;
	}	
	
	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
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

	public List<LiveStreamingSanJoseBlock> getBlockList()
	{
		return blockList;
	}

	public void setBlockList(List<LiveStreamingSanJoseBlock> blockList)
	{
		this.blockList = blockList;
	}

	public boolean isCacheable()
	{
		return cacheable;
	}

	public void setCacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
	}

	public int getBlockCount()
	{
		return blockList.size();
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void incDataSize(int len)
	{
		this.dataSize += len;
	}

	public boolean isWritePAT()
	{
		return writePAT;
	}

	public void setWritePAT(boolean writePAT)
	{
		this.writePAT = writePAT;
	}

	public void incAudioCount()
	{
		audioCount++;
	}
	
	public void incVideoCount()
	{
		videoCount++;
	}
	
	public void incVideoKeyCount()
	{
		videoKeyCount++;
	}
	
	public int getAudioCount()
	{
		return audioCount;
	}

	public void setAudioCount(int audioCount)
	{
		this.audioCount = audioCount;
	}

	public int getVideoCount()
	{
		return videoCount;
	}

	public void setVideoCount(int videoCount)
	{
		this.videoCount = videoCount;
	}

	public int getVideoKeyCount()
	{
		return videoKeyCount;
	}

	public void setVideoKeyCount(int videoKeyCount)
	{
		this.videoKeyCount = videoKeyCount;
	}
	
	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}
	

	/**
	 * Builds an 11-byte header: a type byte, a 24-bit big-endian size, the low 24 bits of timecode
	 * big-endian followed by its top byte, then three zero bytes. For size 0x012345 and timecode
	 * 0x12345678 the bytes are the type, 01 23 45, 34 56 78 12, 00 00 00. A size wider than 24
	 * bits loses its high byte.
	 */
	public void addRTMPHeader(int type, int size, long timecode)
	{
		byte[] data = new byte[11];
		int i=0;
		data[i + 0] = (byte) type;
		i += 1;
		data[i + 0] = (byte) (0xFF & (size >> 16));
		data[i + 1] = (byte) (0xFF & (size >> 8));
		data[i + 2] = (byte) (0xFF & (size));
		i += 3;

		data[i + 0] = (byte) (0xFF & (timecode >> 16));
		data[i + 1] = (byte) (0xFF & (timecode >> 8));
		data[i + 2] = (byte) (0xFF & (timecode));
		data[i + 3] = (byte) (0xFF & (timecode >> 24));
		i += 4;

		data[i + 0] = (byte) (0);
		data[i + 1] = (byte) (0);
		data[i + 2] = (byte) (0);
		i += 3;

		addBlock(data, 0, data.length);
	}

	/**
	 * Appends a four-byte big-endian value equal to value plus 11, the length of the header
	 * addRTMPHeader builds; for value 100 it writes 00 00 00 6F, which is 111.
	 */
	public void addRTMPFooter(int value)
	{
		byte[] data = new byte[4];
		int i=0;

		int size = value + 11;

		data[i + 0] = (byte) (0xFF & (size >> 24));
		data[i + 1] = (byte) (0xFF & (size >> 16));
		data[i + 2] = (byte) (0xFF & (size >> 8));
		data[i + 3] = (byte) (0xFF & (size));

		addBlock(data, 0, data.length);
	}
	
	/**
	 * Prepends an eight-byte header: a four-byte total of the current size plus its own 8 bytes,
	 * then four bytes taken from a looked-up string. With 1000 bytes of blocks it writes 1008, and
	 * insertBlock then raises size to 1008 as well; blocks added afterwards are not counted in the
	 * written value.
	 */
	public void addMDATHeader()
	{
		int mdatSize = getSize() + 8;
		byte[] mdatData = new byte[8];
		BufferUtils.intToByteArray(mdatSize, mdatData, 0, 4);
		System.arraycopy(Base64.endsWith("", 486 / 94).getBytes(), 0, mdatData, 4, 4);
		
		insertBlock(0, mdatData, 0, mdatData.length);
	}

	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {
		this.codecInfoAudio = codecInfoAudio;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {
		this.codecInfoVideo = codecInfoVideo;
	}

	public SanJoseTSHolder getMetaDataHolder() {
		return metaDataHolder;
	}

	public void setMetaDataHolder(SanJoseTSHolder metaDataHolder) {
		this.metaDataHolder = metaDataHolder;
	}
		
}

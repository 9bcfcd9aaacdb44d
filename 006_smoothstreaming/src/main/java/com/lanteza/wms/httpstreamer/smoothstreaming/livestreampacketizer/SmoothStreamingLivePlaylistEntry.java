/*
 * Carries one rendition's playlist data as plain fields, with setters and a few getters. The
 * owning playlist sets bitrate and index when the entry is put. Remapping changes bitrate only,
 * leaving playlistBitrate as it was first given.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * One video rendition of a live multi-bitrate playlist: the bitrate it is listed under in the
 * manifest (which may be remapped to the measured bitrate), the bitrate the playlist gave it,
 * its stream name and extension, its position in the playlist and the rendition's bitrates
 * and type as the playlist states them.
 */
public class SmoothStreamingLivePlaylistEntry
{
	/**
	 * Position in the playlist's list, set to the slot the entry was put in.
	 */
	private int index = 0;
	/**
	 * Key used for lookup in the playlist. It is set by put and may be replaced by remapBitrates.
	 */
	private String bitrate = null;
	private String playlistBitrate = null;
	/**
	 * bitrateNum is set separately from the bitrate string, and nothing here keeps the two in
	 * step.
	 */
	private int bitrateNum = 0;
	private String streamName = null;
	private String streamExt = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public SmoothStreamingLivePlaylistEntry()
	{
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public void setPlaylistBitrate(String playlistBitrate)
	{
		this.playlistBitrate = playlistBitrate;
	}

	public void setBitrateNum(int bitrateNum)
	{
		this.bitrateNum = bitrateNum;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}

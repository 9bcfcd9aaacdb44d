/*
 * Holds the limits a playlist player sets for a reader pass and the reader checks as it writes.
 * The cursor's reset() puts them back to their defaults at each new item, while the chunk size
 * stays.
 */
package com.lanteza.wms.stream.file;

/**
 * What a media reader may write in one pass of a playlist player: the chunk size, the
 * timecode to stop at (0: no limit), the video frames let through (a mask of key frame 1,
 * inter frame 2 and disposable frame 4: 7 all, 3 no disposable frames, 1 key frames only,
 * 0 no video) and whether audio is skipped or filtered.
 */
public class PlaylistWriteControl
{
	public static final int DEFAULT_CHUNKSIZE = 4096;

	/**
	 * Not touched by reset(), so a chunk size once set outlives item changes.
	 */
	protected int chunkSize = DEFAULT_CHUNKSIZE;
	protected long maxTC = 0;
	protected int videoFilter = 7;
	protected boolean audioFilter = false;
	protected boolean skipAudio = false;

	public PlaylistWriteControl()
	{
	}

	public void reset()
	{
		maxTC = 0;
		videoFilter = 7;
		audioFilter = false;
		skipAudio = false;
	}

	/**
	 * Whether a video frame of the given FLV frame type (1 key, 2 inter, 3 disposable) passes
	 * the video filter.
	 */
	public boolean testVideoFrame(int frameType)
	{
		// Any other frame type passes whenever some video is allowed: with filter 1 a type 5
		// passes, and with filter 0 nothing does.
		if (frameType < 1 || frameType > 3)
			return videoFilter != 0;
		// Type n tests bit n-1: a disposable frame (3) tests 4, so filter 3 drops it (3 & 4 = 0)
		// while filter 7 keeps it.
		return (videoFilter & (1 << (frameType - 1))) != 0;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}
}

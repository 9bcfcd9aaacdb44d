/*
 * Mutable holder filled after construction: the time fields default to 0 and the media info to
 * null until their setters run.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

/**
 * A complete live fragment: its time range and duration (100 ns units), the media info of
 * its track and its bytes (the box header followed by the sample data).
 */
public class SmoothStreamingFragment
{
	private long startTimecode = 0;
	private long stopTimecode = 0;
	/**
	 * Has a setter but no getter in this class.
	 */
	private long duration = 0;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	/**
	 * Created with the object and never replaced; because there is no setter, the header and
	 * sample data can only be added through the list that getFragmentList returns.
	 */
	private RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();

	public SmoothStreamingFragment()
	{
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public RTPPacketFragmentList getFragmentList()
	{
		return fragmentList;
	}
}

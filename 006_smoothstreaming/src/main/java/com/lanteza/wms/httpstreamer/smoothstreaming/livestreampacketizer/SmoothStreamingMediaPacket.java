/*
 * Holds one sample's payload and timing until it is written into a fragment. The payload is a list
 * of buffer slices rather than one array, so a sample can be built from several slices of source
 * buffers.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

/**
 * One audio, video or data sample of a fragment: its payload (as fragments of the source
 * buffers), its timecode and composition offset in the fragment timescale, and its frame type.
 */
public class SmoothStreamingMediaPacket
{
	private int type = 0;
	private long timecode = 0;
	private long ctts = 0;
	private int frameType = 0;
	/**
	 * Never null: it starts empty and setFragmentList replaces null with an empty list, so getSize
	 * and callers need no null check.
	 */
	private RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();

	public SmoothStreamingMediaPacket()
	{
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getCTTS()
	{
		return ctts;
	}

	public void setCTTS(long ctts)
	{
		this.ctts = ctts;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public RTPPacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	public void setFragmentList(RTPPacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList == null ? new RTPPacketFragmentList() : fragmentList;
	}

	// payload size in bytes
	public int getSize()
	{
		return fragmentList.size();
	}
}

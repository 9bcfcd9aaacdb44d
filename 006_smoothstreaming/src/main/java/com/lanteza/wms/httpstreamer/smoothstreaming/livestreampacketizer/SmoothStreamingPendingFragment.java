/*
 * Accumulates one fragment's samples and running totals while the fragment is built. The fields
 * are public and not synchronized.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment being gathered: its id, start time and duration (100 ns units), the samples
 * added so far and their total size, the media info it was built under and, when the stream
 * is PlayReady protected, the sample encryption data.
 */
public class SmoothStreamingPendingFragment
{
	public long fragmentId = 0;
	/**
	 * Starts at -1, while duration and size start at 0.
	 */
	public long startTime = -1;
	public long duration = 0;
	public long size = 0;
	public List<SmoothStreamingMediaPacket> frames = new ArrayList<SmoothStreamingMediaPacket>();
	public SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	public SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	public PlayReadySampleData playReadySampleData = null;

	public SmoothStreamingPendingFragment()
	{
	}
}

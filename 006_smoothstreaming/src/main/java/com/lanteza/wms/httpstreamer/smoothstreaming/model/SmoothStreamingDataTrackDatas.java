/*
 * A plain holder with public, unsynchronized fields. The list keeps sample order, and indexOffset
 * starts at 0.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The data samples of a data track, in order, and the fragment index of the first of them
 * (samples are numbered on from it in the manifest).
 */
public class SmoothStreamingDataTrackDatas
{
	public long indexOffset = 0;
	public List<SmoothStreamingDataTrackData> datas = new ArrayList<SmoothStreamingDataTrackData>();

	public SmoothStreamingDataTrackDatas()
	{
	}
}

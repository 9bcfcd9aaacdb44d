/*
 * Describes a data track for manifest output through getters only. The getters hand back the
 * track's own attribute map, quality level list and sample holder, so changes made through them
 * alter the track.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A data (text) track of a live manifest: its type, name, subtype, timescale (-1 when not
 * given) and parent stream index (each left out of the manifest when not set), further
 * attributes, whether it is output in the manifest, its quality levels and its samples.
 */
public class SmoothStreamingDataTrack
{
	private String type = null;
	private String name = null;
	private String subType = null;
	private long timeScale = -1;
	private String parentStreamIndex = null;
	/**
	 * Defaults to true, so the track appears in the manifest unless this is cleared.
	 */
	private boolean manifestOutput = true;
	/**
	 * LinkedHashMap keeps the attributes in insertion order, so they are read back in the order
	 * they were added.
	 */
	private Map<String, String> attributes = new LinkedHashMap<String, String>();
	private List<SmoothStreamingDataTrackQualityLevel> qualityLevels = new ArrayList<SmoothStreamingDataTrackQualityLevel>();
	private SmoothStreamingDataTrackDatas datas = new SmoothStreamingDataTrackDatas();

	public String getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public String getSubType()
	{
		return subType;
	}

	public long getTimeScale()
	{
		return timeScale;
	}

	public String getParentStreamIndex()
	{
		return parentStreamIndex;
	}

	public boolean isManifestOutput()
	{
		return manifestOutput;
	}

	public Map<String, String> getAttributes()
	{
		return attributes;
	}

	public List<SmoothStreamingDataTrackQualityLevel> getQualityLevels()
	{
		return qualityLevels;
	}

	public SmoothStreamingDataTrackDatas getDatas()
	{
		return datas;
	}
}

/*
 * Holds one quality level's manifest values through getters only. The attribute map is returned
 * directly and, as a LinkedHashMap, keeps its entries in insertion order.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A quality level of a data track: its bitrate, codec private data and four character code
 * (each left out of the manifest when null) and further attributes.
 */
public class SmoothStreamingDataTrackQualityLevel
{
	private String bitrate = null;
	private String codecPrivateData = null;
	private String fourCC = null;
	private Map<String, String> attributes = new LinkedHashMap<String, String>();

	public String getBitrate()
	{
		return bitrate;
	}

	public String getCodecPrivateData()
	{
		return codecPrivateData;
	}

	public String getFourCC()
	{
		return fourCC;
	}

	public Map<String, String> getAttributes()
	{
		return attributes;
	}
}

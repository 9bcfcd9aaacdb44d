/*
 * Holds a single sample's timecode, text and character-data flag. The class has no setters, and
 * the fields start at 0, null and false.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

/**
 * One data sample of a data track: its timecode (in the track's timescale) and its text,
 * written in the manifest either as character data or as plain text.
 */
public class SmoothStreamingDataTrackData
{
	private long timecode = 0;
	private String dataStr = null;
	private boolean cdata = false;

	public long getTimecode()
	{
		return timecode;
	}

	public String getDataStr()
	{
		return dataStr;
	}

	public boolean isCDATA()
	{
		return cdata;
	}
}

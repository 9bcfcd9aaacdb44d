/*
 * Per-rendition record bound to the live index passed at construction, which has no setter and so
 * stays fixed; the stream name stays null and the bitrate 0 until their setters run.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * One rendition of a live multi-bitrate playlist: its stream name and bitrate.
 */
public class HTTPStreamerSanJoseLiveIndexItem
{
	protected HTTPStreamerSanJoseLiveIndex index = null;
	protected String streamName = null;
	protected long bitrate = 0;

	public HTTPStreamerSanJoseLiveIndexItem(HTTPStreamerSanJoseLiveIndex index)
	{
		this.index = index;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
}

/*
 * Mutable record that a reader fills through setters while indexing. Other code reads it back
 * through IHTTPStreamerSanJoseIndexItem, which exposes only the start and stop timecodes. The
 * fragment number and sample bounds are protected fields with setters only.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * One fragment of an indexed file: its number, the time range it covers (milliseconds) and
 * the first and last video samples in it (-1 when the reader does not index by sample).
 */
public class HTTPStreamerSanJoseIndexItemH264 implements IHTTPStreamerSanJoseIndexItem
{
	protected int index = 0;
	protected long startTimecode = 0;
	protected long stopTimecode = 0;
	protected long startVideoSample = -1;
	protected long lastVideoSample = -1;

	public HTTPStreamerSanJoseIndexItemH264()
	{
	}

	/**
	 * There is no matching getter; the number stays in the protected field.
	 */
	public void setIndex(int index)
	{
		this.index = index;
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

	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}

	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}
}

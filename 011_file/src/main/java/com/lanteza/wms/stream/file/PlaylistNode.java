/*
 * Describes one requested playlist item and, once they are set, the start and stop timecodes found
 * for it. The request values are fixed by the constructor, apart from name and extension, which
 * have setters. The validity flags record whether each timecode has been set at all.
 */
package com.lanteza.wms.stream.file;

/**
 * One item of a file playlist: the stream name, extension and query string, the requested
 * start and length (milliseconds; a length below zero plays to the end, zero plays a single
 * frame), the play reset flag it was added with and, once known, the timecodes at which the
 * item starts and stops in its file.
 */
public class PlaylistNode
{
	protected String name = null;
	protected String streamExt = null;
	protected String queryStr = null;
	protected double playStart = 0;
	protected double playLen = -1;
	/**
	 * A node made with the no-argument constructor counts as a reset play (1) with no name and a
	 * length of -1.
	 */
	protected int playReset = 1;
	protected long startTC = 0;
	protected long stopTC = 0;
	/**
	 * Set only by setStartTC and setStopTC and never cleared here, so once set a timecode stays
	 * valid for the node's life.
	 */
	protected boolean startTCValid = false;
	protected boolean stopTCValid = false;
	protected boolean sentStreamNotFound = false;

	public PlaylistNode()
	{
	}

	public PlaylistNode(String name, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		this.name = name;
		this.streamExt = streamExt;
		this.queryStr = queryStr;
		this.playStart = playStart;
		this.playLen = playLen;
		this.playReset = playReset;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	/**
	 * The requested length in milliseconds (below zero: to the end of the file).
	 */
	public long getDuration()
	{
		// Rounds to the nearest millisecond: 2500.4 gives 2500, 2500.5 gives 2501 and -1 stays -1.
		return Math.round(playLen);
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
		this.startTCValid = true;
	}

	public boolean isStartTCValid()
	{
		return startTCValid;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
		this.stopTCValid = true;
	}

	public boolean isStopTCValid()
	{
		return stopTCValid;
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}

	public String toString()
	{
		// A null name or extension prints as the text null; the query string and the timecodes are
		// left out.
		return name+"."+streamExt+" start:"+playStart+" len:"+playLen+" reset:"+playReset;
	}
}

/*
 * Carries one requested switch between live streams. The request is fixed at construction, and the
 * search state sits in public fields that start unset.
 */
package com.lanteza.wms.stream.live;

/**
 * A pending switch of a live player to another live stream: the new stream name (and the
 * source path it came with), the transition asked for and the state of the search for the
 * switch point, which the live player fills while it plays (switch mode -1 until decided,
 * the sequence of the last packet looked at, the sequence of the video key frame to switch
 * at, the timecode offset between the streams and the timecode at which to switch).
 */
public class LivePlayerSwitch
{
	protected String name = null;
	protected String sourcePath = null;
	protected int playerTransition = 0;

	/**
	 * Public fields without locking, read and written directly instead of through accessors.
	 */
	public int switchMode = -1;
	public long lastSeq = -1;
	public long switchVideoKeyFrameSeq = -1;
	public long switchTimecodeOffset = 0;
	public long switchTimecodeTarget = -1;
	public boolean switchTimecodeFound = false;

	public LivePlayerSwitch(String name, String sourcePath, int playerTransition)
	{
		this.name = name;
		this.sourcePath = sourcePath;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}

/*
 * Collects the counts and timecodes of one reader pass; the cursor replaces it with a new object
 * on each reset rather than clearing it.
 */
package com.lanteza.wms.stream.file;

/**
 * What a media reader wrote in one pass: the bytes, the packets of each kind, the first and
 * last timecodes written and whether the reader hit the end of the media.
 */
public class PlaylistReaderWriteResults
{
	protected int totalSize = 0;
	protected int audioPackets = 0;
	protected int videoPackets = 0;
	protected int dataPackets = 0;
	/**
	 * -1 until the first setLastTC call, as is lastTC.
	 */
	protected long firstTC = -1;
	protected long lastTC = -1;
	protected boolean hitEnd = false;

	public PlaylistReaderWriteResults()
	{
	}

	public int getTotalSize()
	{
		return totalSize;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public void incDataPackets()
	{
		dataPackets++;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		// The first call fixes firstTC: setLastTC(40) then setLastTC(80) leaves first 40 and last
		// 80. A negative value passed first leaves firstTC unset, so the next call sets it.
		if (firstTC < 0)
			firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}
}

/*
 * Holds fast-play parameters. Multiplier, direction and fps have no setters, so they change only
 * through the protected fields, from subclasses or classes in this package. The start timecode and
 * its playlist offset are set through their setters.
 */
package com.lanteza.wms.stream;

/**
 * Settings of a fast (trick) play: the speed multiplier (0.5 is 2x speed, 2 is 0.5x speed),
 * the direction (1 forward, -1 backward), the frame rate of the generated frames and the
 * timecode the fast play starts from (plus the playlist offset of that item).
 */
public class FastPlaySettings
{
	protected double multiplier = 1.0;
	protected int direction = 1;
	/**
	 * With these defaults a new instance describes normal forward play at 30 frames per second
	 * with multiplier 1.0.
	 */
	protected double fps = 30.0;
	protected long startTC = 0;
	protected long startTCOffset = 0;

	public FastPlaySettings()
	{
	}

	public double getMultiplier()
	{
		return multiplier;
	}

	public int getDirection()
	{
		return direction;
	}

	public double getFps()
	{
		return fps;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}

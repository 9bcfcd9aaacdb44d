/*
 * Adds the first and last video sample numbers of one chunk to the base item; both default to 0
 * and are stored as given, without checks.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

public class HTTPStreamerCupertinoIndexItemH264 extends HTTPStreamerCupertinoIndexItemBase
{
	private long startVideoSample = 0;
	private long lastVideoSample = 0;

	public long getStartVideoSample()
	{
		return startVideoSample;
	}
	
	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}

	public long getLastVideoSample()
	{
		return lastVideoSample;
	}

	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}

}

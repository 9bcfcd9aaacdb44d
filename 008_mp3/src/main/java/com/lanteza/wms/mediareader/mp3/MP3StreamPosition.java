/*
 * Holds where an MP3 frame starts in the file and its frame number. A negative file offset marks
 * the position as not set.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * Position in an MP3 file: file offset of a frame and its sample (frame) number
 */
public class MP3StreamPosition implements IMediaReaderStreamPosition
{
	/**
	 * Starts at -1, so the no-argument constructor yields an invalid position until an offset of
	 * zero or more is set.
	 */
	private long filePos = -1;
	private long sample = 0;

	public MP3StreamPosition()
	{
	}

	public MP3StreamPosition(long filePos, long sample)
	{
		this.filePos = filePos;
		this.sample = sample;
	}

	public boolean isValid()
	{
		return filePos >= 0;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public long getSample()
	{
		return sample;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}
}

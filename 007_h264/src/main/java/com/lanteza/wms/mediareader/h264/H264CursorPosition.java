/*
 * Plain record of one H264Cursor position, three sample numbers and three at-end flags, made by
 * getCurrentPosition and read field by field in setCurrentPosition.
 */
package com.lanteza.wms.mediareader.h264;

/**
 * Snapshot of an H264Cursor: the current sample of each track and which tracks are at their end
 */
public class H264CursorPosition
{
	long audioSample = 0;
	long videoSample = 0;
	long dataSample = 0;
	boolean audioAtEnd = true;
	boolean videoAtEnd = true;
	boolean dataAtEnd = true;

	H264CursorPosition(long audioSample, long videoSample, long dataSample, boolean audioAtEnd, boolean videoAtEnd, boolean dataAtEnd)
	{
		this.audioSample = audioSample;
		this.videoSample = videoSample;
		this.dataSample = dataSample;
		this.audioAtEnd = audioAtEnd;
		this.videoAtEnd = videoAtEnd;
		this.dataAtEnd = dataAtEnd;
	}
}

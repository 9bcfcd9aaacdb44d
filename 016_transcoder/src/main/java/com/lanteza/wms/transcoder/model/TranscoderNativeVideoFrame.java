/*
 * A plain frame record with setters for the size and a validity check.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A raw video frame passed to and from the native transcoder: its size, pixel format (FOURCC),
 * timecode and pixel bytes. A frame grab sets the wanted size before the call (0 keeps the
 * buffer's size); the native side fills in the rest.
 */
public class TranscoderNativeVideoFrame
{
	public int width = 0;
	public int height = 0;
	/**
	 * Stays BGRA unless native code sets another format.
	 */
	public int fourcc = TranscoderStream.FOURCC_BGRA;
	public long timecode = -1;
	public byte[] bytes = null;

	public TranscoderNativeVideoFrame()
	{
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public boolean isValid()
	{
		// Valid only with pixel bytes and a positive size, e.g. a frame of width 0 and height 720
		// is rejected; the format and timecode are not checked.
		return bytes != null && width > 0 && height > 0;
	}
}

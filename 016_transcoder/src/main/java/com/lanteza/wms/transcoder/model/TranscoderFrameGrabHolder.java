/*
 * Carries a listener and an optional target size; the one-argument constructor leaves both
 * dimensions at 0.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A pending frame grab: the listener to call and the wanted size (0 keeps the frame's size).
 */
public class TranscoderFrameGrabHolder
{
	public ITranscoderFrameGrabResult grabResult = null;
	public int width = 0;
	public int height = 0;

	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult grabResult)
	{
		this.grabResult = grabResult;
	}

	/**
	 * Width and height are stored without any check, so negative values pass through unchanged.
	 */
	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult grabResult, int width, int height)
	{
		this.grabResult = grabResult;
		this.width = width;
		this.height = height;
	}
}

package com.lanteza.wms.transcoder.model;

/**
 * A callback that receives the raw video frame a requested grab produced.
 */
public interface ITranscoderFrameGrabResult
{
	public abstract void onGrabFrame(TranscoderNativeVideoFrame videoFrame);
}

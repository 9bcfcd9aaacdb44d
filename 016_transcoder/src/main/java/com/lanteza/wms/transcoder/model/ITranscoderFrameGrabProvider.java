package com.lanteza.wms.transcoder.model;

import java.util.List;

/**
 * A queue of frame grab requests: grabFrame records a listener, optionally with a target size, and
 * a consumer drains them all at once through getAndClearPendingFrameGrabs.
 */
public interface ITranscoderFrameGrabProvider
{
	public abstract void grabFrame(ITranscoderFrameGrabResult frameGrabResult);
	public abstract void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int width, int height);
	public abstract boolean isFrameGrabAvailable();
	public abstract List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs();
}

/*
 * Keeps the owning TranscoderStream, which is null until init is called, and a logStop flag that
 * setLogStop writes under the object's lock.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Base of the audio, video and data parts of the transcoder's source.
 */
public abstract class TranscoderStreamSourceBase
{
	protected TranscoderStream transcoderStream = null;
	protected boolean logStop = false;

	public void init(TranscoderStream transcoderStream)
	{
		this.transcoderStream = transcoderStream;
	}

	public synchronized void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}

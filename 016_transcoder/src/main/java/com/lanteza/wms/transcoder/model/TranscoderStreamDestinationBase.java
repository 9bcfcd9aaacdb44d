/*
 * Holds one destination track's encoding settings. They start as pass-through with bitrate 0 and
 * GPU id -1 until the setters change them. init links the part to its destination, and
 * getDestination returns null before that call. isPassThrough and isDisable both compare the one
 * codec field against TranscoderStream constants, so at most one of them is true.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Base of the audio, video and data parts of a destination: the codec (or pass-through /
 * disable), the encoder implementation, the bitrate and the GPU to encode on.
 */
public abstract class TranscoderStreamDestinationBase
{
	protected TranscoderStreamDestination destination = null;
	protected int codec = TranscoderStream.TRANSCODING_PASSTHROUGH;
	protected int implementation = TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
	protected int bitrate = 0;
	protected int gpuId = -1;
	protected boolean logStop = false;

	public void init(TranscoderStreamDestination streamDestination)
	{
		this.destination = streamDestination;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public boolean isPassThrough()
	{
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isDisable()
	{
		return codec == TranscoderStream.TRANSCODING_DISABLE;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	/**
	 * Returns whether the encoder's settings were already logged, and marks them logged.
	 */
	public synchronized boolean getAndSetLogStop()
	{
		// The read and the write happen under the object's lock, so of several threads only the
		// first caller ever gets false and every later call gets true.
		boolean ret = logStop;
		logStop = true;
		return ret;
	}
}

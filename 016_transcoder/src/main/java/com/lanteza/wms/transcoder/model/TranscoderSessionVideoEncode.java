/*
 * Holds one destination's video encoder settings and its frame skipping controls, with every field
 * guarded by the encode's own lock. The name is fixed at construction, and TranscoderSessionVideo
 * reads isKeyFramesOnly when it picks the decoder filter.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * The state of one destination's video encoder in a running session: the encoded size and
 * frame rate, the codec info of the encoded stream and the frame skipping controls.
 */
public class TranscoderSessionVideoEncode
{
	private String name = null;
	/**
	 * This lock is separate from the session's video lock.
	 */
	private Object lock = new Object();
	private boolean setup = false;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0.0;
	private MediaCodecInfoVideo codecInfo = null;
	/**
	 * Only stored and returned here, and this class does nothing with the value.
	 */
	private int skipFrameCount = 0;
	/**
	 * TranscoderSessionVideo.getDecoderFilter returns 1 only when this is true for every encode
	 * and nothing passes through.
	 */
	private boolean keyFramesOnly = false;
	/**
	 * Only stored and returned here, and this class does not compare it with skipFrameCount.
	 */
	private int framesSkipped = 0;

	public TranscoderSessionVideoEncode(String name)
	{
		this.name = name;
	}

	public Object getLock()
	{
		return lock;
	}

	public String getName()
	{
		return name;
	}

	public void setSetup(boolean setup)
	{
		synchronized(lock)
		{
			this.setup = setup;
		}
	}

	public void setEncoderWidth(int encoderWidth)
	{
		synchronized(lock)
		{
			// Width and height have separate setters, so a reader can see one value updated before
			// the other.
			this.encoderWidth = encoderWidth;
		}
	}

	public void setEncoderHeight(int encoderHeight)
	{
		synchronized(lock)
		{
			this.encoderHeight = encoderHeight;
		}
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		synchronized(lock)
		{
			this.encoderFrameRate = encoderFrameRate;
		}
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public int getSkipFrameCount()
	{
		synchronized(lock)
		{
			return skipFrameCount;
		}
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		synchronized(lock)
		{
			this.skipFrameCount = skipFrameCount;
		}
	}

	public boolean isKeyFramesOnly()
	{
		synchronized(lock)
		{
			return keyFramesOnly;
		}
	}

	public int getFramesSkipped()
	{
		synchronized(lock)
		{
			return framesSkipped;
		}
	}

	public void setFramesSkipped(int framesSkipped)
	{
		synchronized(lock)
		{
			this.framesSkipped = framesSkipped;
		}
	}
}

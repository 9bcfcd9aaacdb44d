/*
 * Holds the audio settings of one destination encoder. Each field is read and written under the
 * encode's own lock. The name is fixed at construction and is read without locking.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

/**
 * The state of one destination's audio encoder in a running session: the encoder's channel
 * count and sample rate, its private data (codec headers) and the codec info of the encoded
 * stream.
 */
public class TranscoderSessionAudioEncode
{
	private String name = null;
	/**
	 * This lock is separate from the session's lock, so holding one does not hold the other.
	 */
	private Object lock = new Object();
	private boolean setup = false;
	private int channels = 0;
	private int sampleRate = 0;
	private byte[] audioPrivateData = null;
	private MediaCodecInfoAudio codecInfo = null;

	public TranscoderSessionAudioEncode(String name)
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

	public void setEncoderAudioInfo(int channels, int sampleRate)
	{
		synchronized(lock)
		{
			// Channels and sample rate are set together under the lock, so a reader never sees one
			// value without the other.
			this.channels = channels;
			this.sampleRate = sampleRate;
		}
	}

	public int getChannels()
	{
		synchronized(lock)
		{
			return channels;
		}
	}

	public int getSampleRate()
	{
		synchronized(lock)
		{
			return sampleRate;
		}
	}

	public void setAudioPrivateData(byte[] audioPrivateData)
	{
		synchronized(lock)
		{
			// Keeps the array passed in, not a copy, so later changes to that array show through
			// here.
			this.audioPrivateData = audioPrivateData;
		}
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}
}

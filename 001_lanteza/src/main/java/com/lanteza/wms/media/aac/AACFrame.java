/*
 * Holds the decoded fields of one AAC frame: profile, sample-rate index and rate, channel index
 * and count, size, raw data block count and the error-check flag. It is only a value holder, with
 * getters and setters and no checks. Nothing here ties rateIndex to sampleRate or channelIndex to
 * channels; whatever sets them must keep them consistent. getSampleCount derives the number of
 * samples from the block count.
 */
package com.lanteza.wms.media.aac;

/**
 * Describes one AAC frame: the fields of its ADTS header or of an AudioSpecificConfig
 */
public class AACFrame
{
	/**
	 * AAC decodes 1024 samples per channel from each raw data block.
	 */
	public static final int SAMPLES_PER_BLOCK = 1024;

	private int profileObjectType = 0;
	private int rateIndex = 0;
	private int sampleRate = 0;
	private int channelIndex = 0;
	private int channels = 0;
	private int size = 0;
	private int rdb = 0;
	/**
	 * True by default, so a frame is taken to have no error-check bits unless a parser says
	 * otherwise.
	 */
	private boolean errorBitsAbsent = true;

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	/**
	 * Size of the whole frame (ADTS header included)
	 */
	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	/**
	 * Number of raw data blocks in the frame minus one
	 */
	public int getRdb()
	{
		return rdb;
	}

	public void setRdb(int rdb)
	{
		this.rdb = rdb;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	/**
	 * Number of PCM samples (per channel) this frame decodes to
	 */
	public int getSampleCount()
	{
		// rdb stores blocks minus one: rdb 0 gives 1024 samples and rdb 3 gives 4 * 1024 = 4096.
		return (rdb+1)*SAMPLES_PER_BLOCK;
	}

	@Override
	public String toString()
	{
		// Shows each decoded value next to its raw index, with the profile named by AACUtils.
		return "{AACFrame: profile:"+AACUtils.profileObjectTypeToString(profileObjectType)+" ("+profileObjectType+")"+
			" sampleRate:"+sampleRate+" ("+rateIndex+")"+
			" channels:"+channels+" ("+channelIndex+")"+
			" size:"+size+" rdb:"+rdb+"}";
	}
}

package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.aac.AACUtils;

/**
 * Contains audio codec info specific to a given media stream.
 */
public class MediaCodecInfoAudio extends MediaCodecInfoBase
{

	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;

	/**
	 * Create empty audio codec info object
	 */
	public MediaCodecInfoAudio() 
	{
		this.type = 8;
	}
	
	/**
	 * Compare this object against another object
	 * @param other the object to compare this against
	 */
	public boolean equals(MediaCodecInfoAudio other)
	{
		return 
			super.equals(other) && 
			audioSampleFrequency == other.audioSampleFrequency &&
			audioChannels == other.audioChannels &&
			audioSamplesPerFrame == other.audioSamplesPerFrame &&
			audioObjectType == other.audioObjectType;
	}
	
	@Override
	public int hashCode(){
		int hashCode = super.hashCode();
		hashCode=31*hashCode+audioSampleFrequency;
		hashCode=31*hashCode+audioChannels;
		hashCode=31*hashCode+audioSamplesPerFrame;
		hashCode=31*hashCode+audioObjectType;	
		return hashCode;
	}

	public void deepCopy(MediaCodecInfoAudio src)
	{
		super.deepCopy(src);
		audioSampleFrequency = src.audioSampleFrequency;
		audioChannels = src.audioChannels;
		audioSamplesPerFrame = src.audioSamplesPerFrame;
		audioObjectType = src.audioObjectType;
	}

	/**
	 * Gets the audio sample frequency in Hertz
	 * @return audio sample frequency
	 */
	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	/**
	 * Sets the audio sample frequency in Hertz
	 */
	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	/**
	 * Number of channels in the audio stream
	 * @return number of audio channels
	 */
	public int getAudioChannels()
	{
		return audioChannels;
	}

	/**
	 * Sets number of channels in the audio stream
	 */
	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	
	/**
	 * Number of samples per frame
	 * @return Number of samples per frame
	 */
	public int getAudioSamplesPerFrame() {
		return audioSamplesPerFrame;
	}

	/**
	 * Sets number of samples per frame
	 */
	public void setAudioSamplesPerFrame(int audioSamplesPerFrame) {
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	/**
	 * Audio object type for AAC audio codecs.
	 * @return the audio object type
	 */
	public int getAudioObjectType()
	{
		return audioObjectType;
	}
	
	/**
	 * Sets the Audio object type
	 */
	public void setAudioObjectType(int audioObjectType) 
	{
		this.audioObjectType = audioObjectType;
	}

	@Override
	public int getSerializeSize()
	{
		return super.getSerializeSize() + (4 * 4);
	}
	
	@Override
	public int serialize(byte[] buf, int ptr)
	{
		ptr = super.serialize(buf, ptr);
		
		BufferUtils.intToByteArray(audioSampleFrequency, buf, ptr, 4);
		ptr += 4;
		BufferUtils.intToByteArray(audioChannels, buf, ptr, 4);
		ptr += 4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, buf, ptr, 4);
		ptr += 4;
		BufferUtils.intToByteArray(audioObjectType, buf, ptr, 4);
		ptr += 4;
	
		return ptr;
	}
	
	public byte[] serialize()
	{
		byte[] buf = new byte[getSerializeSize()];
		serialize(buf, 0);
		return buf;
	}

	@Override
	public int deserialize(byte[] buf, int ptr, int size)
	{
		ptr = super.deserialize(buf, ptr, size);
		
		audioSampleFrequency = BufferUtils.byteArrayToInt(buf, ptr, 4);
		ptr += 4;
		audioChannels = BufferUtils.byteArrayToInt(buf, ptr, 4);
		ptr += 4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(buf, ptr, 4);
		ptr += 4;
		audioObjectType = BufferUtils.byteArrayToInt(buf, ptr, 4);
		ptr += 4;
		
		return ptr;
	}
	
	@Override
	public String toString()
	{
		return (String.format(Base64.endsWith("",1195/214), 
				FLVUtils.audioCodecToString(codecId), 
				audioChannels, 
				audioSampleFrequency, 
				audioSamplesPerFrame,
				codecId==10||codecId==2?AACUtils.profileObjectTypeToString(audioObjectType):audioObjectType+""));
	}
	
	/**
	 * Gets the codecs string for the given codec type
	 * @return codecs string for the given codec type
	 */
	@Override
	public String toCodecsStr()
	{
		String c = FileChunk.lastIndexOf(97+55,"");
		switch(getCodecId())
		{
			case 0: 
				c = Base64.endsWith("",45-55);
				break;
			case 1: 
				c = FileChunk.lastIndexOf(22-2,"");
				break;
			case 2: 
				c = FileChunk.lastIndexOf(39*13,"") + getAudioObjectType();
				break;
			case 3:
				c = FileChunk.lastIndexOf(42-(-64),"");
				break;
			case 4: 
				c = FileChunk.lastIndexOf(-51-(13),"");
				break;
			case 5: 
				c = Base64.endsWith("",807/160);
				break;
			case 6: 
				c = FileChunk.lastIndexOf(1307/240,"");
				break;
			case 7: 
				c = FileChunk.lastIndexOf(19+29,"");
				break;
			case 8: 
				c = FileChunk.lastIndexOf(55*5,"");
				break;
			case 9:
				c = Base64.endsWith("",40+32);
				break;
			case 10: 
				if (getAudioObjectType()>0)
					c = FileChunk.lastIndexOf(17*37,"") + getAudioObjectType();
				else
					c = FileChunk.lastIndexOf(53+57,"");
				break;
			case 11:
				c = FileChunk.lastIndexOf(47*37,"");
				break;
			case 15:
				c = FileChunk.lastIndexOf(11*13,"") + getAudioObjectType();
				break;
		}
		return c;
	}


	
}

/*
 * Describes an audio track and converts it to and from a binary record using the Data streams. The
 * record is: version byte 1, then bitrate (int), duration (long), sampling rate, channels, bits
 * per sample and packet size (ints), then tag and FourCC as modified UTF-8, then a short length
 * followed by the WaveFormatEx bytes. serialize and deserialize must keep this exact field order
 * for records to round-trip.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio
{
	/**
	 * The -1 defaults remain until a setter or deserialize replaces them.
	 */
	private int audioBitrate = -1;
	private long audioTrackDuration = 0;
	private byte[] audioWaveFormatEx = null;


	private int audioSamplingRate = -1;
	private int audioChannels = -1;
	private int audioBitsPerSample = 16;
	private int audioPacketSize = 4;
	private String audioTag = FileChunk.lastIndexOf(13 * 41, "");
	private String audioFourCC = Base64.endsWith("", -34 - -48);
	
	
	/**
	 * Reads from buf starting at pos for len bytes, and never returns null. If the input is short
	 * or malformed, the exception is logged and the partly filled object is returned. Fields not
	 * yet reached keep their defaults.
	 */
	public static SmoothStreamingMediaInfoAudio deserialize(byte[] buf, int pos, int len)
	{
		SmoothStreamingMediaInfoAudio status = new SmoothStreamingMediaInfoAudio();
			
		try
		{
			ByteArrayInputStream is = new ByteArrayInputStream(buf,pos,len);
			
			DataInputStream in = new DataInputStream(is);	
			
			// The leading version byte is read and discarded, so the layout is parsed the same way
			// for any version value.
			in.readByte();
			
			status.audioBitrate = in.readInt();
			status.audioTrackDuration = in.readLong();
			status.audioSamplingRate = in.readInt();
			status.audioChannels = in.readInt();
			status.audioBitsPerSample = in.readInt();
			status.audioPacketSize = in.readInt();
			status.audioTag = in.readUTF();
			status.audioFourCC = in.readUTF();
			short waveFormatLen = in.readShort();
			
		
			// A length of zero or less leaves audioWaveFormatEx null.
			if (waveFormatLen > 0)
			{
				status.audioWaveFormatEx = new byte[waveFormatLen];
				in.read(status.audioWaveFormatEx);
			}
			
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(FileChunk.lastIndexOf(9 * 7, "")+e.toString());
		}
		
		return status;
	}
	
	
	
	/**
	 * Returns null if writing fails. For example, with the tag and FourCC set to empty strings and
	 * no wave format, the output is 1+4+8+16+2+2+2 = 35 bytes, since each writeUTF adds a 2-byte
	 * length.
	 */
	public byte[] serialize()
	{
		byte[] ret = null;
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
			DataOutputStream out = new DataOutputStream(bos);
			
			out.writeByte(1);

			out.writeInt(audioBitrate);
			
			out.writeLong(audioTrackDuration);
			
			out.writeInt(audioSamplingRate);
			
			out.writeInt(audioChannels);

			out.writeInt(audioBitsPerSample);
			
			out.writeInt(audioPacketSize);
			
			out.writeUTF(audioTag);

			out.writeUTF(audioFourCC);

			// A null wave format is written as length 0, which deserialize reads back as null.
			// Null and an empty array therefore both come back as null.
			if (audioWaveFormatEx != null)
			{
				out.writeShort((short)(audioWaveFormatEx.length));
				out.write(audioWaveFormatEx);
			}
			else
			{
				out.writeShort(0);					
			}
			ret = bos.toByteArray();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(FileChunk.lastIndexOf(90 - 29, "")+e.toString());
		}
		
		return ret;
	}

	

	
	
	
	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public String getAudioFourCC()
	{
		return audioFourCC;
	}

	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}

	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}

	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}

	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}

	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}

	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}

	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}

	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}

	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}

	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}

	public String getAudioTag()
	{
		return audioTag;
	}

	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}
}

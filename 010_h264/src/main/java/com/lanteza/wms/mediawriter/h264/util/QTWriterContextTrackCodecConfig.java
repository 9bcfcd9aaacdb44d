/*
 * Holds one track's codec setup: H.264 or AAC config bytes, which are decoded into width/height or
 * channel count/sample rate as they are set, or a preformatted block whose size-prefixed entries
 * are counted into itemCount. An MP3 frame header can also supply channel count and sample rate.
 * Decoding and the plain setters write the same fields, so the last call wins.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig
{
	private byte[] h264CodecConfig = null;
	private byte[] aacCodecConfig = null;
	private H264CodecConfigInfo h264CodecConfigInfo = null;
	private AACFrame aacFrame = null;
	private byte[] bytes = null;
	/**
	 * addDataType and setBytes both overwrite itemCount, so its value comes from whichever of them
	 * ran last; it stays 1 if neither runs.
	 */
	private List<String> dataTypes = new ArrayList<String>();
	/**
	 * Width and height of -1 mean unknown. Audio defaults to 2 channels and a sample rate of 0
	 * until a config, an MP3 frame or a setter supplies values.
	 */
	private int videoHeight = -1;
	private int videoWidth = -1;
	private int audioSampleRate = 0;
	private int audioChannelCount = 2;
	private int itemCount = 1;

	public QTWriterContextTrackCodecConfig()
	{
	}
	
	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
		itemCount = dataTypes.size();
	}
	
	public List<String> getDataTypes()
	{
		// Returns a copy, so callers cannot add to or remove from the track's own list.
		List<String> cDataTypes = new ArrayList<String>();
		cDataTypes.addAll(dataTypes);
		return cDataTypes;
	}
	
	public boolean isPreFormatted()
	{
		return bytes != null;
	}
	
	public byte[] getBytes()
	{
		return bytes;
	}
	
	// counts the size-prefixed entries in a preformatted block
	private final int countEntries(byte[] bytes) 
	{
		int entries = 0;
		int offset = 0;
		
		// Each entry starts with a 4-byte size. For a 20-byte block with sizes 8 then 12, offset
		// goes 0, 8, 20 and the count is 2. A size of 0 or less counts the rest of the block as
		// one entry. A tail shorter than 4 bytes is not counted, and an empty block gives 0.
		while (offset+4 <= bytes.length)
		{
			int entrySize = (int) BufferUtils.byteArrayToLong(bytes, offset, 4);
			if (entrySize <= 0) // 0: the entry runs to the end of the block
				entrySize = bytes.length - offset;
			offset += entrySize;
			entries++;
			if (offset >= bytes.length)
				break;
		}
		
		return entries;
	}
	
	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
		
		// Passing null clears the preformatted state but leaves itemCount as it was.
		if (bytes != null)
		{
			this.itemCount = countEntries(bytes);
		}
	}

	public H264CodecConfigInfo getH264CodecConfigInfo()
	{
		return h264CodecConfigInfo;
	}
	
	public void setH264CodecConfig(byte[] h264CodecConfig)
	{
		this.h264CodecConfig = h264CodecConfig;
		if (this.h264CodecConfig != null)
			h264CodecConfigInfo = H264Utils.decodeAVCC(this.h264CodecConfig);
		else
			h264CodecConfigInfo = null;

		// If decodeAVCC returns null, the previous width and height are kept.
		if (h264CodecConfigInfo != null)
		{
			videoWidth = h264CodecConfigInfo.width;
			videoHeight = h264CodecConfigInfo.height;
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.lastIndexOf(1400 / 235, "")+h264CodecConfigInfo.toString());
		}
	}
	
	public void setAACCodecConfig(byte[] aacCodecConfig)
	{
		this.aacCodecConfig = aacCodecConfig;
		if (this.aacCodecConfig != null)
			aacFrame = AACUtils.decodeAACCodecConfig(this.aacCodecConfig, 0);
		else
			aacFrame = null;

		// If decoding yields no frame, the previous channel count and sample rate are kept.
		if (aacFrame != null)
		{
			audioChannelCount = aacFrame.getChannels();
			audioSampleRate = aacFrame.getSampleRate();
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.lastIndexOf(3 - 7, "")+aacFrame.toString());
		}
	}

	public void extractAudioDataFromMP3Frame(byte[] packetData)
	{
        try
        {
        	MP3HeaderData header = new MP3HeaderData();
	        // A return of 0 means no frame header was found, and then nothing is changed.
	        int frameHeader = MP3BufferedDecoder.syncHeader((byte)0, packetData, header);
	        if (frameHeader != 0)
	        {
	        	MP3BufferedDecoder.decodeHeader(frameHeader, 0, header);
	        	// Header mode 3 is the single-channel mode, so it maps to 1 channel; every other
	        	// mode maps to 2.
	        	audioChannelCount = header.h_mode == 3 ? 1:2;
	        	audioSampleRate = MP3BufferedDecoder.frequency(header);
	    		WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.endsWith("", 18 + 13)+audioChannelCount+FileChunk.lastIndexOf(91 - 8, "")+audioSampleRate);
	        }
        }
        catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(Base64.endsWith("", 33 + 114)+e.toString());
        	e.printStackTrace();
        }
	}

	public byte[] getH264CodecConfig()
	{
		return h264CodecConfig;
	}

	public byte[] getAACCodecConfig()
	{
		return aacCodecConfig;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getItemCount()
	{
		return itemCount;
	}

	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}
}

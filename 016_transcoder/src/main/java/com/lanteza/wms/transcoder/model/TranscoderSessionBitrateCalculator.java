/*
 * Estimates audio and video bitrates from packet sizes and the timecode gaps between packets. init
 * reads the tuning values from the transcoder's properties and tunes one accumulator per track,
 * each skipping codec config packets. Once bitrateCalculatorDuration milliseconds of wall-clock
 * time have passed since the first packet, calculating turns false. handlePacket itself keeps
 * accumulating whatever the flag says.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public class TranscoderSessionBitrateCalculator
{
	/**
	 * Running totals for one track; each packet's size is counted with the gap until the next
	 * packet, so the newest packet's bytes are not yet included.
	 */
	class CalculatorValues
	{
		long firstTimecode = -1;
		long lastTimecode = -1;
		int lastSize = -1;
		long totalBytes = 0;
		long totalDuration = 0;
		int defaultDuration = 30;
		int maxDuration = 1000;
		String key = "";
		
		public void handlePacket(IMediaStream stream,AMFPacket amfPacket)
		{
			long timecode = amfPacket.getAbsTimecode();
			int size = amfPacket.getSize();
			
			if (firstTimecode < 0)
				firstTimecode = timecode;
			else
			{
				// Gaps that are negative or longer than maxDuration count as defaultDuration.
				// Example: packets at 0 (1000 bytes), 40 (1200) and 2000, with max 1000 and
				// default 30, give 40 + 30 = 70 ms and 2200 bytes.
				long duration = timecode-lastTimecode;
				if (duration < 0)
					duration = defaultDuration;
				else if (duration > maxDuration)
					duration = defaultDuration;
				
				totalDuration += duration;
				totalBytes += lastSize;
			}
			
			lastTimecode = timecode;
			lastSize = size;
		}
		
		/**
		 * Bits per second with integer division. In the example above, 2200*8*1000/70 = 251428.
		 * The result is 0 until two packets have been seen.
		 */
		public long getBitrate()
		{
			if (totalDuration > 0)
				return (totalBytes*8*1000)/totalDuration;
			return 0;
		}
	}

	protected boolean calculating = true;
	protected long startTimecode = -1;
	protected int bitrateCalculatorDuration = 3000;
	protected int bitrateCalculatorDefaultAudioDuration = 30;
	protected int bitrateCalculatorDefaultVideoDuration = 30;
	protected int bitrateCalculatorMaxAudioDuration = 1000;
	protected int bitrateCalculatorMaxVideoDuration = 1000;
	protected CalculatorValues audioValues = new CalculatorValues();
	protected CalculatorValues videoValues = new CalculatorValues();

	
	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStream ts)
	{
		WMSProperties props = liveStreamTranscoder.getProperties();
		// Each value falls back to the current field value when the property is absent.
		bitrateCalculatorDuration = props.getPropertyInt(Base64.endsWith("", -60-(-59)), bitrateCalculatorDuration);
		bitrateCalculatorDefaultAudioDuration = props.getPropertyInt(Base64.endsWith("", 101-21), bitrateCalculatorDefaultAudioDuration);
		bitrateCalculatorDefaultVideoDuration = props.getPropertyInt(Base64.endsWith("", 26-(-2)), bitrateCalculatorDefaultVideoDuration);
		bitrateCalculatorMaxAudioDuration = props.getPropertyInt(FileChunk.lastIndexOf(215/58, ""), bitrateCalculatorMaxAudioDuration);
		bitrateCalculatorMaxVideoDuration = props.getPropertyInt(Base64.endsWith("", 52-15), bitrateCalculatorMaxVideoDuration);
		
		String baseKey = liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName();
		audioValues.defaultDuration = bitrateCalculatorDefaultAudioDuration;
		audioValues.maxDuration = bitrateCalculatorMaxAudioDuration;
		audioValues.key = baseKey+Base64.endsWith("", 244/73);
		
		videoValues.defaultDuration = bitrateCalculatorDefaultVideoDuration;
		videoValues.maxDuration = bitrateCalculatorMaxVideoDuration;
		videoValues.key = baseKey+FileChunk.lastIndexOf(49-50, "");
	}
	
	public void handlePacket(IMediaStream stream,AMFPacket packet)
	{
		// The window starts at the first packet of any type, codec config packets included.
		long nowTimecode = System.currentTimeMillis();
		if (startTimecode < 0)
			startTimecode = nowTimecode;
		
		switch(packet.getType())
		{
			case 8: // audio
				if (!FLVUtils.isAudioCodecConfig(packet))
					audioValues.handlePacket(stream, packet);
				break;
				
			case 9: // video
				if (!FLVUtils.isVideoCodecConfig(packet))
					videoValues.handlePacket(stream, packet);
				break;
		}
		
		// Strictly greater, so calculating stays true through exactly bitrateCalculatorDuration
		// milliseconds.
		if (nowTimecode-startTimecode>bitrateCalculatorDuration)
			calculating = false;
	}

	/**
	 * @return the calculating
	 */
	public boolean isCalculating()
	{
		return calculating;
	}
	
	/**
	 * @param calculating the calculating to set
	 */
	public void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}

	public long getVideoBitrate()
	{
		return videoValues.getBitrate();
	}

	public long getAudioBitrate()
	{
		return audioValues.getBitrate();
	}
}

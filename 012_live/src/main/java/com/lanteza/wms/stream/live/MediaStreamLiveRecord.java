/*
 * Records incoming media through MediaStreamRecord and also feeds the same bytes to a
 * LiveReceiver, so the stream is written out and held live at once. The receiver is created with
 * the object and bound to this stream in init. init also sets the latency (default 8000) and
 * packets-per-second (default 200) limits from the properties, uses the stream id as the source,
 * and installs the receiver as the recorder's metadata provider. Each add call goes to the
 * recorder first and then to the receiver, except that data packets reach the recorder only while
 * recordDataPackets is true. Timecode, packet, codec and readiness queries are answered by the
 * receiver.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.record.MediaStreamRecord;

import java.util.List;

public class MediaStreamLiveRecord extends MediaStreamRecord implements IMediaStreamTimecodeControl
{
	/**
	 * Created when the object is built, so unlike the abstract live stream nothing else has to
	 * supply a receiver before init.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();
	/**
	 * When false, data packets still reach the live receiver but are not recorded.
	 */
	protected boolean recordDataPackets = true;
	
	public MediaStreamLiveRecord()
	{
		super();
	}

	@Override
	public void init(MediaStreamMap mediaStreamMap, int streamid, WMSProperties properties)
	{
		super.init(mediaStreamMap, streamid, properties);
		
		liveReceiver.init(this);
		
		// The property key is whatever FileChunk.lastIndexOf returns for these arguments. When
		// that property is absent, the latency limit is 8000.
		int maxLatency = getProperties().getPropertyInt(FileChunk.lastIndexOf(671 / 202, ""), 8000); 
		liveReceiver.setMaximumLiveLatency(maxLatency);
		
		int maxPPS = getProperties().getPropertyInt(FileChunk.lastIndexOf(82 + 125, ""), 200); 
		liveReceiver.setMaximumPacketsPerSecond(maxPPS);
		
		liveReceiver.setSrc(streamid);
		
		// Metadata for the recording is taken from the receiver.
		setMetaDataProvider(liveReceiver);
		
		// The key comes from Base64.endsWith. When the property is absent, the field keeps its
		// current value, which is true unless it was changed before init.
		recordDataPackets = getProperties().getPropertyBoolean(Base64.endsWith("", 116 - 74), recordDataPackets);
	}

	@Override
	public void addVideoData(byte[] data, int offset, int len)
	{
		// The recorder gets the bytes first. Both the recorder and the receiver read the same size
		// and timecode fields.
		super.addVideoData(data, offset, len);
		liveReceiver.addVideoData(data, offset, len, videoSize, videoTC);
	}

	@Override
	public void addDataData(byte[] data, int offset, int len)
	{
		if(recordDataPackets)
			super.addDataData(data, offset, len);
		// The receiver gets data packets whether or not they are recorded.
		liveReceiver.addDataData(data, offset, len, dataSize, dataTC);
	}

	@Override
	public void addAudioData(byte[] data, int offset, int len)
	{
		super.addAudioData(data, offset, len);
		liveReceiver.addAudioData(data, offset, len, audioSize, audioTC);
	}


	/**
	 * These answers come from the receiver, not from the recorder's state.
	 */
	@Override
	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}

	@Override
	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}

	@Override
	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	@Override
	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	@Override
	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	@Override
	public void shutdown()
	{
		// The receiver shuts down before the recorder.
		liveReceiver.shutdown();
		super.shutdown();
	}

	@Override
	public void close()
	{
		// close reverses the shutdown order: the recording side closes first, then the receiver.
		super.close();
		liveReceiver.close();
	}
	
	@Override
	public void trim()
	{
		// Both sides trim, the recorder first.
		super.trim();
		liveReceiver.trim();
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// The receiver refreshes its logging values only when isPlay() is false.
		if(!isPlay())
			liveReceiver.updateLoggingValues();
	}
	
	@Override
	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}

	@Override
	public long getLastReceivedAudioTC()
	{
		return liveReceiver.getLastReceivedAudioTC();
	}
	
	@Override
	public long getLastReceivedVideoTC()
	{
		return liveReceiver.getLastReceivedVideoTC();
	}
	
	@Override
	public long getLastReceivedDataTC()
	{
		return liveReceiver.getLastReceivedDataTC();
	}
	
	@Override
	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}
	
	@Override
	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}
	
	@Override
	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}
	
	@Override
	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}
	
	@Override
	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}
	
	@Override
	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}
	
	@Override
	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}

	@Override
	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}

	@Override
	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}

	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}

	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}

	@Override
	public void resetTimecodes()
	{
		// Resetting timecodes also resets the recording, and it does so before the receiver clears
		// its timecodes.
		super.resetRecord();
		liveReceiver.resetTimecodes();
	}

	/**
	 * Codec config packets are kept in the receiver and looked up by timecode.
	 */
	public AMFPacket getAudioCodecConfigPacket(long tc)
	{
		return liveReceiver.getAudioCodecConfigPacket(tc);
	}

	public AMFPacket getVideoCodecConfigPacket(long tc)
	{
		return liveReceiver.getVideoCodecConfigPacket(tc);
	}

	public void addAudioCodecConfigPacket(long tc, AMFPacket packet)
	{
		liveReceiver.addAudioCodecConfigPacket(tc, packet);
	}

	public void addVideoCodecConfigPacket(long tc, AMFPacket packet)
	{
		liveReceiver.addVideoCodecConfigPacket(tc, packet);
	}
	
	/**
	 * flush and the start-packet calls touch only the receiver, not the recorder.
	 */
	public void flush()
	{
		liveReceiver.flush();
	}

	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}
	
	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizer)
	{
		return liveReceiver.getLiveStreamPacketizer(packetizer);
	}
	
	@Override
    public int getPublishVideoCodecId()
    {
    	return liveReceiver.getVideoCodecId();
    }

	@Override
    public int getPublishAudioCodecId()
    {
    	return liveReceiver.getAudioCodecId();
    }

	@Override
    public void setPublishVideoCodecId(int videoCodecId)
    {
		liveReceiver.setVideoCodecId(videoCodecId);
    }
    
	@Override
    public void setPublishAudioCodecId(int audioCodecId)
    {
		liveReceiver.setAudioCodecId(audioCodecId);
    }

	@Override
	public boolean isPublishStreamReady(boolean initialReady, boolean includeAfterReconnectDetermination)
    {
		// Readiness is decided by the receiver from both flags.
		return liveReceiver.isPublishStreamReady(initialReady, includeAfterReconnectDetermination);
    }

}

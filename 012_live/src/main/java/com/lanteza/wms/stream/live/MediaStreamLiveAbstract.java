/*
 * Base for live media streams that keeps the MediaStream lifecycle but hands almost all packet
 * handling to the ILiveReceiver held in liveReceiver. A subclass must assign liveReceiver before
 * init runs. init then binds the receiver to this stream, sets a maximum live latency (default
 * 8000) and a packets-per-second cap (default 200) from the stream properties, and uses the stream
 * id as the receiver's source. Incoming audio, video and data bytes pass straight to the receiver
 * together with the stream's current size and timecode fields. Every timecode, packet, codec and
 * readiness query in this class is answered by the receiver, and the publishing hooks do nothing.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public abstract class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Starts as null, so a subclass has to supply a receiver before init or any forwarding method
	 * is called, or those calls will fail on the null field.
	 */
	protected ILiveReceiver liveReceiver = null;
	
	public MediaStreamLiveAbstract()
	{
		super();
	}

	@Override
	public void init(MediaStreamMap mediaStreamMap, int streamid, WMSProperties properties)
	{
		super.init(mediaStreamMap, streamid, properties);
		
		// The receiver is bound to this stream before the limits below are set on it.
		liveReceiver.init(this);
		
		// The property key is whatever FileChunk.lastIndexOf returns for these arguments. When
		// that property is absent, the latency limit is 8000.
		int maxLatency = getProperties().getPropertyInt(FileChunk.lastIndexOf(12 + 27, ""), 8000); 
		liveReceiver.setMaximumLiveLatency(maxLatency);
		
		// Uses the same key lookup scheme as above. When the property is absent, the
		// packets-per-second cap is 200.
		int maxPPS = getProperties().getPropertyInt(FileChunk.lastIndexOf(180 / 31, ""), 200); 
		liveReceiver.setMaximumPacketsPerSecond(maxPPS);
		
		// The stream id given to init also becomes the receiver's source.
		liveReceiver.setSrc(streamid);
	}
	
	/**
	 * Both publishing hooks, and publish below, leave all packet work to the add methods and the
	 * receiver.
	 */
	@Override
	public void startPublishing()
	{
	}
	@Override
	public void stopPublishing()
	{
	}

	/**
	 * The receiver computes each missing count from the current packet size field for that type.
	 */
	@Override
	public int getVideoMissing()
	{
		return liveReceiver.getVideoMissing(videoSize);
	}

	@Override
	public int getDataMissing()
	{
		return liveReceiver.getDataMissing(dataSize);
	}

	@Override
	public int getAudioMissing()
	{
		return liveReceiver.getAudioMissing(audioSize);
	}

	/**
	 * The size and timecode fields are read at call time, so they must describe the packet whose
	 * bytes are being added.
	 */
	@Override
	public void addVideoData(byte[] data, int offset, int len)
	{
		liveReceiver.addVideoData(data, offset, len, videoSize, videoTC);
	}

	@Override
	public void addDataData(byte[] data, int offset, int len)
	{
		liveReceiver.addDataData(data, offset, len, dataSize, dataTC);
	}

	@Override
	public void addAudioData(byte[] data, int offset, int len)
	{
		liveReceiver.addAudioData(data, offset, len, audioSize, audioTC);
	}

	/**
	 * Counts and stored packets come only from the receiver's state.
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
	public void trim()
	{
		liveReceiver.trim();
	}

	@Override
	public void publish()
	{
	}

	@Override
	public void shutdown()
	{
		// The receiver is shut down before the base stream, and close below uses the same order.
		liveReceiver.shutdown();
		super.shutdown();
	}

	@Override
	public void close()
	{
		liveReceiver.close();
		super.close();
	}

	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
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

	/**
	 * Codec config packets are stored in the receiver and fetched by timecode.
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
	 * flush and the start-packet calls pass straight through, so any ordering they need is
	 * enforced by the receiver.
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
		// Both flags go to the receiver unchanged, and its answer is returned as is.
		return liveReceiver.isPublishStreamReady(initialReady, includeAfterReconnectDetermination);
    }
}

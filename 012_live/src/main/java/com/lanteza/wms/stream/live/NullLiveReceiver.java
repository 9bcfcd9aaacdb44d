/*
 * Implements ILiveReceiver while storing nothing: the add and flush calls are no-ops, the lookups
 * return null, empty or -1, and readiness is always false. The only value kept is src, which is
 * stored and read back as given.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * A live receiver that keeps no packets: the stand-in of a repeater buffer until the real
 * receiver class is known.
 */
public class NullLiveReceiver implements ILiveReceiver
{
	/**
	 * This is the only field that any method reads or writes; setSrc stores it and getSrc returns
	 * it unchanged.
	 */
	protected int src = 0;
	protected int audioLevel = 0;
	protected int dataLevel = 0;
	protected int videoLevel = 0;

	public NullLiveReceiver()
	{
	}

	public void init(IMediaStream stream)
	{
	}

	public void resetTimecodes()
	{
	}

	public int getVideoMissing(int videoTotal)
	{
		// Since nothing is kept, everything counts as missing: the total passed in comes back as
		// is, e.g. 30 in gives 30 out. The audio and data forms below work the same way.
		return videoTotal;
	}

	public int getDataMissing(int dataTotal)
	{
		return dataTotal;
	}

	public int getAudioMissing(int audioTotal)
	{
		return audioTotal;
	}

	public void startVideoPacket()
	{
	}

	public void startAudioPacket()
	{
	}

	public void startDataPacket()
	{
	}

	public void addVideoData(byte[] buffer, int offset, int length, int size, long timecode)
	{
	}

	public void addAudioData(byte[] buffer, int offset, int length, int size, long timecode)
	{
	}

	public void addDataData(byte[] buffer, int offset, int length, int size, long timecode)
	{
	}

	public int getPacketCount()
	{
		return 0;
	}

	public long getLastPacketTC()
	{
		// The value -1 marks that no packet has arrived; the first-packet and all received, sent
		// and flush timecodes below use the same marker.
		return -1;
	}

	public long getFirstPacketTC()
	{
		return -1;
	}

	public AMFPacket getLastPacket()
	{
		// Returns null because no packet is ever stored; callers must check before using the
		// result.
		return null;
	}

	public List<AMFPacket> getPlayPackets()
	{
		// Returns a new empty list on each call, never null, so a caller can iterate it without a
		// check, and no list is shared between calls.
		return new ArrayList<AMFPacket>();
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public void trim()
	{
	}

	public int getMaximumLiveLatency()
	{
		return 0;
	}

	public void setMaximumLiveLatency(int maxLiveLatency)
	{
	}

	public int getMaximumPacketsPerSecond()
	{
		return 0;
	}

	public void setMaximumPacketsPerSecond(int maxPacketsPerSecond)
	{
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void shutdown()
	{
	}

	public void close()
	{
	}

	public long getMaxTimecode()
	{
		return 0;
	}

	public long getTimecodeOffset()
	{
		return 0;
	}

	public void updateLoggingValues()
	{
	}

	public long getLastReceivedAudioTC()
	{
		return -1;
	}

	public long getLastReceivedVideoTC()
	{
		return -1;
	}

	public long getLastReceivedDataTC()
	{
		return -1;
	}

	public long getLastSentAudioTC()
	{
		return -1;
	}

	public long getLastSentVideoTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	public long getLastFlushAudioTC()
	{
		return -1;
	}

	public long getLastFlushVideoTC()
	{
		return -1;
	}

	public long getLastFlushDataTC()
	{
		return -1;
	}

	public long getLastFlushTimecode()
	{
		return -1;
	}

	public long getLastFlushRTTimecode()
	{
		return -1;
	}

	public long getLastFlushTime()
	{
		return -1;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public void flush()
	{
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		// Returns no packetizer for any name.
		return null;
	}

	public int getVideoCodecId()
	{
		return 0;
	}

	public int getAudioCodecId()
	{
		return 0;
	}

	public void setVideoCodecId(int videoCodecId)
	{
	}

	public void setAudioCodecId(int audioCodecId)
	{
	}

	public boolean isPublishStreamReady(boolean hasAudio, boolean hasVideo)
	{
		// Never ready, whatever the audio and video flags are.
		return false;
	}

}

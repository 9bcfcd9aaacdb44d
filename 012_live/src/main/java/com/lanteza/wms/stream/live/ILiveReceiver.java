/*
 * Declares the receiving side of a live stream. Packets are built up from raw pieces per track,
 * kept for players, trimmed and flushed, under limits on latency and packet rate. It also reports
 * received, sent and flushed timecodes per track, codec configuration packets stored by timecode,
 * codec ids and packetizers looked up by name.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public interface ILiveReceiver
{
	public void init(IMediaStream stream);
	public void resetTimecodes();
	public int getVideoMissing(int videoTotal);
	public int getDataMissing(int dataTotal);
	public int getAudioMissing(int audioTotal);
	/**
	 * Each track has a start call and an add call that takes a buffer slice (offset, length), a
	 * size and a timecode.
	 */
	public void startVideoPacket();
	public void startAudioPacket();
	public void startDataPacket();
	public void addVideoData(byte[] buffer, int offset, int length, int size, long timecode);
	public void addAudioData(byte[] buffer, int offset, int length, int size, long timecode);
	public void addDataData(byte[] buffer, int offset, int length, int size, long timecode);
	public int getPacketCount();
	public long getLastPacketTC();
	public long getFirstPacketTC();
	public AMFPacket getLastPacket();
	public List<AMFPacket> getPlayPackets();
	public AMFPacket getLastKeyFrame();
	public void trim();
	public int getMaximumLiveLatency();
	public void setMaximumLiveLatency(int maxLiveLatency);
	public int getMaximumPacketsPerSecond();
	public void setMaximumPacketsPerSecond(int maxPacketsPerSecond);
	public int getSrc();
	public void setSrc(int src);
	public void shutdown();
	public void close();
	public long getMaxTimecode();
	public long getTimecodeOffset();
	public void updateLoggingValues();
	public long getLastReceivedAudioTC();
	public long getLastReceivedVideoTC();
	public long getLastReceivedDataTC();
	public long getLastSentAudioTC();
	public long getLastSentVideoTC();
	public long getLastSentDataTC();
	public long getLastFlushAudioTC();
	public long getLastFlushVideoTC();
	public long getLastFlushDataTC();
	public long getLastFlushTimecode();
	public long getLastFlushRTTimecode();
	public long getLastFlushTime();
	/**
	 * Codec configuration packets are stored and fetched per track by timecode.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode);
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet);
	public AMFPacket getVideoCodecConfigPacket(long timecode);
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet);
	public void flush();
	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName);
	public int getVideoCodecId();
	public int getAudioCodecId();
	public void setVideoCodecId(int videoCodecId);
	public void setAudioCodecId(int audioCodecId);
	/**
	 * Readiness is asked with flags saying whether audio and video are expected.
	 */
	public boolean isPublishStreamReady(boolean hasAudio, boolean hasVideo);
}

/*
 * Writes packets into DVR chunks. It reports per track whether recording is possible, takes audio
 * and video codec info, chunk start and end calls with their timecodes, packet holders, and
 * onMetaData packets with a timecode.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IDvrPacketWriter
{
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
	public void setCodecInfoAudio(MediaCodecInfoAudio audioInfo);
	public void setCodecInfoVideo(MediaCodecInfoVideo videoInfo);
	public void startChunk(int groupCount, int videoCodec, int audioCodec, long timecode);
	public void endChunk(long videoTimecode, long audioTimecode);
	public void addToChunk(DvrPacketHolder packetHolder);
	public void sendOnMetadata(long timecode, AMFPacket packet);
}

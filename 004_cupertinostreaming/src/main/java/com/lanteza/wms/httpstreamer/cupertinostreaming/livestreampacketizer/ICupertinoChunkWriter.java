/*
 * Declares a writer that opens a chunk with a stream mode, codec ids and timecode, receives packet
 * holders, closes at a timecode, takes audio and video codec info, and reports which packet kinds
 * it packetizes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ICupertinoChunkWriter
{
	public void startChunk(int streamMode, int videoCodecId, int audioCodecId, long timecode);
	public void endChunk(long timecode);
	public void addToChunk(CupertinoPacketHolder holder);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
}

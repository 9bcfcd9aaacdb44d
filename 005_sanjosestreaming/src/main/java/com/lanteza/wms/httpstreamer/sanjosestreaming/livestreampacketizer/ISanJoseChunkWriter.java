/*
 * Receives one chunk at a time. startChunk gives the chunk id, separate audio and video ids and a
 * start timecode, addToChunk takes packets and endChunk gives an end timecode. Metadata and codec
 * info arrive separately, and the isPacketize flags report which kinds of packet the writer takes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ISanJoseChunkWriter
{
	public void startChunk(int chunkId, int chunkAudioId, int chunkVideoId, long timecode);
	public void endChunk(long timecode);
	public void addToChunk(SanJosePacketHolder packetHolder);
	public void setMetaData(SanJosePacketHolder packetHolder);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
}

/*
 * Builds DvrChunk objects for audio, video or data packet groups, given DVR start, index and
 * duration, and for a single onMetaData packet, given DVR and packet start.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrPacketConverter
{
	public DvrChunk createDvrAudioChunk(long dvrStart, int index, int duration, DvrPacketHolder packets);
	public DvrChunk createDvrVideoChunk(long dvrStart, int index, int duration, DvrPacketHolder packets);
	public DvrChunk createDvrDataChunk(long dvrStart, int index, int duration, DvrPacketHolder packets);
	public DvrChunk createDvrOnMetadataChunk(long dvrStart, long packetStart, AMFPacket packet);
}

/*
 * Each constructor fills exactly one payload field and leaves the others null, so a consumer tells
 * what kind of item it has by which field is non-null. Only the metadata form sets the timecode
 * and the flag; the other forms leave the timecode at -1 and the flag false.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * One item of an encoder worker's queue: a decoded frame to encode, a packet to pass through,
 * an onMetaData packet, or a packet released by the packet sorter.
 */
public class TranscoderEncodeFrameHolder
{
	public TranscoderDecodedFrame encoderNextFrame = null;
	public AMFPacket packet = null;
	public TranscoderPacketSorterHolder sorterHolder = null;
	public AMFPacket onMetadataPacket = null;
	public long timecode = -1;
	public boolean isSetDataFrame = false;

	public TranscoderEncodeFrameHolder(TranscoderDecodedFrame encoderNextFrame)
	{
		this.encoderNextFrame = encoderNextFrame;
	}

	public TranscoderEncodeFrameHolder(AMFPacket packet)
	{
		this.packet = packet;
	}

	public TranscoderEncodeFrameHolder(TranscoderPacketSorterHolder sorterHolder)
	{
		this.sorterHolder = sorterHolder;
	}

	public TranscoderEncodeFrameHolder(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
	{
		this.onMetadataPacket = onMetadataPacket;
		this.timecode = timecode;
		this.isSetDataFrame = isSetDataFrame;
	}
}

/*
 * A plain record in which len gives the byte count separately from the buffer array's own length.
 */
package com.lanteza.wms.transcoder.model;

/**
 * An encoded frame (or codec header) handed back by the native encoders.
 */
public class TranscoderPacket
{
	public byte[] buffer = null;
	public long len = 0;
	public long timecode = 0;
	public long frameType = 0;

	public TranscoderPacket()
	{
	}
}

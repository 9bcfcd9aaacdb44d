/*
 * A plain record: the timecode and the two buffer positions start at -1 until they are filled in,
 * and frameType starts at 0.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A frame decoded into a decoder buffer: its timecode and frame type, the decoder buffer it
 * sits in and the encoder buffer it was scaled into.
 */
public class TranscoderDecodedFrame
{
	public long timecode = -1;
	public long frameType = 0;
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;

	public TranscoderDecodedFrame()
	{
	}
}

/*
 * A concrete source part that adds no fields or behaviour of its own; its state and init come from
 * TranscoderStreamSourceBase.
 */
package com.lanteza.wms.transcoder.model;

/**
 * The audio part of the transcoder's source.
 */
public class TranscoderStreamSourceAudio extends TranscoderStreamSourceBase
{
	public TranscoderStreamSourceAudio()
	{
	}
}

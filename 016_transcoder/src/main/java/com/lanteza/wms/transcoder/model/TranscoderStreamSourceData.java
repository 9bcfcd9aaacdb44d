/*
 * Like the audio part, a concrete source part with no members beyond those of
 * TranscoderStreamSourceBase.
 */
package com.lanteza.wms.transcoder.model;

/**
 * The data part of the transcoder's source.
 */
public class TranscoderStreamSourceData extends TranscoderStreamSourceBase
{
	public TranscoderStreamSourceData()
	{
	}
}

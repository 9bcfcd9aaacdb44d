/*
 * Carries only the fixed name under which TranscoderSessionData files this destination.
 */
package com.lanteza.wms.transcoder.model;

/**
 * The state of one destination's data (pass-through) stream in a running session.
 */
public class TranscoderSessionDataEncode
{
	private String name = null;

	public TranscoderSessionDataEncode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}

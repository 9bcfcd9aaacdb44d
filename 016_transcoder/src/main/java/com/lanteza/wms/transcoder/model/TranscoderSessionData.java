/*
 * Registers the data destinations of a session by name under one lock, and looks them up by that
 * name.
 */
package com.lanteza.wms.transcoder.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The data side of a running session, shared under one lock by the data encoders.
 */
public class TranscoderSessionData
{
	private Object lock = new Object();
	private Map<String, TranscoderSessionDataEncode> encodes = new LinkedHashMap<String, TranscoderSessionDataEncode>();

	public Object getLock()
	{
		return lock;
	}

	public void addEncode(TranscoderSessionDataEncode encode)
	{
		synchronized(lock)
		{
			// A second encode with the same name replaces the first, and the LinkedHashMap keeps
			// the first insertion position.
			encodes.put(encode.getName(), encode);
		}
	}

	public TranscoderSessionDataEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}
}

/*
 * Name-keyed, insertion-ordered map of stream definitions, wrapped as a synchronized map.
 * getStreamDef returns null for a null or unknown name.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stream types a virtual host knows, by name.
 */
public class StreamList
{
	private Map<String, StreamItem> streamDefs = Collections.synchronizedMap(new LinkedHashMap<String, StreamItem>());

	public StreamList()
	{
	}

	public Map<String, StreamItem> getStreamDefs()
	{
		return streamDefs;
	}

	public StreamItem getStreamDef(String name)
	{
		if (name == null)
			return null;
		return streamDefs.get(name);
	}

	public List<String> getStreamTypeNames()
	{
		// Copying the key set iterates the map, so it must hold the map's own lock, as
		// synchronizedMap requires. The returned list is a snapshot.
		synchronized(streamDefs)
		{
			return new ArrayList<String>(streamDefs.keySet());
		}
	}
}

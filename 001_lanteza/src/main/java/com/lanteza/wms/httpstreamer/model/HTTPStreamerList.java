/*
 * Holds a virtual host's HTTP streamer definitions in a map keyed by name; the getter returns the
 * live map.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The HTTP streamer definitions of a virtual host, by name.
 */
public class HTTPStreamerList
{
	private Map<String, HTTPStreamerItem> httpStreamerDefs = new HashMap<String, HTTPStreamerItem>();

	public HTTPStreamerList()
	{
	}

	public Map<String, HTTPStreamerItem> getHTTPStreamerDefs()
	{
		return httpStreamerDefs;
	}

	public HTTPStreamerItem getHTTPStreamerDef(String name)
	{
		// A null name is passed straight to the HashMap, which returns null unless something was
		// stored under null.
		return httpStreamerDefs.get(name);
	}

	public boolean containsHTTPStreamerDef(String name)
	{
		return httpStreamerDefs.containsKey(name);
	}
}

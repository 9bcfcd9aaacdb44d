/*
 * Maps packetizer names to their definitions; lookups are exact HashMap lookups with no null
 * handling of their own.
 */
package com.lanteza.wms.stream.livepacketizer;

import java.util.HashMap;
import java.util.Map;

/**
 * The live stream packetizer definitions of a virtual host, by name.
 */
public class LiveStreamPacketizerList
{
	private Map<String, LiveStreamPacketizerItem> liveStreamPacketizerDefs = new HashMap<String, LiveStreamPacketizerItem>();

	public LiveStreamPacketizerList()
	{
	}

	/**
	 * Returns the live map, which is how definitions are added.
	 */
	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		return liveStreamPacketizerDefs;
	}

	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		return liveStreamPacketizerDefs.get(name);
	}

	public boolean containsLiveStreamPacketizerDef(String name)
	{
		return liveStreamPacketizerDefs.containsKey(name);
	}
}

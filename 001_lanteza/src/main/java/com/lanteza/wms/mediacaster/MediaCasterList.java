/*
 * Holds the definitions in an unsynchronized HashMap keyed by name, and the getter returns that
 * live map, so callers fill it directly.
 */
package com.lanteza.wms.mediacaster;

import java.util.HashMap;
import java.util.Map;

// The media caster definitions of a virtual host by name
public class MediaCasterList
{
	private Map<String, MediaCasterItem> mediaCasterDefs = new HashMap<String, MediaCasterItem>();

	public MediaCasterList()
	{
	}

	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		return mediaCasterDefs;
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		// A null name answers null without a map lookup.
		if (name == null)
			return null;
		return mediaCasterDefs.get(name);
	}
}

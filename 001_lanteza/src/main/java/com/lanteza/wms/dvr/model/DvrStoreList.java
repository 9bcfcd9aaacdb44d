/*
 * Holds a virtual host's DVR store definitions in a map keyed by name; lookups return null or
 * false for a null name.
 */
package com.lanteza.wms.dvr.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The DVR store definitions of a virtual host, by name.
 */
public class DvrStoreList
{
	private Map<String, DvrStoreItem> dvrStoreDefs = new HashMap<String, DvrStoreItem>();

	public Map<String, DvrStoreItem> getDvrStoreDefs()
	{
		// Returns the live map itself, so callers add or remove definitions through it.
		return dvrStoreDefs;
	}

	public DvrStoreItem getDvrStoreDef(String name)
	{
		if (name == null)
			return null;
		return dvrStoreDefs.get(name);
	}

	public boolean containsDvrStoreDef(String name)
	{
		if (name == null)
			return false;
		return dvrStoreDefs.containsKey(name);
	}
}

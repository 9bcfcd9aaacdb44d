/*
 * Maps recorder names to their definitions. A lookup with a null name returns null or false
 * instead of querying the map.
 */
package com.lanteza.wms.stream.livedvr;

import java.util.HashMap;
import java.util.Map;

/**
 * The DVR recorder definitions of a virtual host, by name.
 */
public class DvrRecorderList
{
	private Map<String, DvrRecorderItem> dvrRecorderDefs = new HashMap<String, DvrRecorderItem>();

	/**
	 * Returns the live map; definitions are added through it.
	 */
	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		return dvrRecorderDefs;
	}

	public DvrRecorderItem getDvrRecorderDef(String name)
	{
		if (name == null)
			return null;
		return dvrRecorderDefs.get(name);
	}

	public boolean containsDvrRecorderDef(String name)
	{
		if (name == null)
			return false;
		return dvrRecorderDefs.containsKey(name);
	}
}

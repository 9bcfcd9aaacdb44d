/*
 * Maps writer names to their definitions in a plain HashMap, so lookups are exact and
 * case-sensitive.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * The media writer definitions of a virtual host, by name (file type).
 */
public class MediaWriterList
{
	private Map<String, MediaWriterItem> mediaWriterDefs = new HashMap<String, MediaWriterItem>();

	public MediaWriterList()
	{
	}

	/**
	 * Returns the live map, so entries put into it become visible to getMediaWriterDef.
	 */
	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		return mediaWriterDefs;
	}

	public MediaWriterItem getMediaWriterDef(String name)
	{
		return mediaWriterDefs.get(name);
	}
}

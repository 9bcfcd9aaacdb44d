/*
 * Lookup is by exact HashMap key, so MediaReaderFactory's lower-cased type matches only lower-case
 * names. getMediaReaderDefs returns the map itself, which is where definitions are filled in.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * The media reader definitions of a virtual host, by name (file type).
 */
public class MediaReaderList
{
	private Map<String, MediaReaderItem> mediaReaderDefs = new HashMap<String, MediaReaderItem>();

	public MediaReaderList()
	{
	}

	public Map<String, MediaReaderItem> getMediaReaderDefs()
	{
		return mediaReaderDefs;
	}

	public MediaReaderItem getMediaReaderDef(String name)
	{
		return mediaReaderDefs.get(name);
	}
}

/*
 * Keeps named boolean and int properties of a stored stream next to its base name; each value is
 * stored as the boxed type of the setter used.
 */
package com.lanteza.wms.dvr.io.manifest;

import java.util.HashMap;
import java.util.Map;

/**
 * The main manifest of a stored DVR stream: the stream base name and the stream properties read from it.
 */
public class DvrManifestHolder
{
	private String baseName = null;
	private Map<String, Object> properties = new HashMap<String, Object>();

	public DvrManifestHolder(String baseName)
	{
		this.baseName = baseName;
	}

	public void setProperty(String name, boolean value)
	{
		properties.put(name, Boolean.valueOf(value));
	}

	public void setProperty(String name, int value)
	{
		properties.put(name, Integer.valueOf(value));
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		// A missing name or a value stored with the other type gives the default: after
		// setProperty("x", 1), getPropertyBoolean("x", false) returns false.
		Object value = properties.get(name);
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		return defaultValue;
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		Object value = properties.get(name);
		if (value instanceof Integer)
			return ((Integer)value).intValue();
		return defaultValue;
	}

	public String toString()
	{
		return "DvrManifestHolder{" + baseName + " " + properties + "}";
	}
}

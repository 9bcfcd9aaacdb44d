/*
 * Holds the lookup tables an AMF decoder fills while reading one message. Objects, strings and
 * traits are appended in the order they are met, and later reference indices are resolved against
 * them by position. It also carries the current encoding, which a decoder may switch to AMF3
 * partway through, and a one-slot store for an AMF3 header integer read ahead of time.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * Reference tables (objects, strings, traits) of one AMF deserialization run.
 */
public class AMFDataContextDeserialize
{
	/**
	 * 0 means AMF0; any other value makes isAMF0 false, so the decoders take their AMF3 paths.
	 */
	private int objectEncoding = 0;
	private List<AMFData> objects = new ArrayList<AMFData>();
	private List<String> strings = new ArrayList<String>();
	private List<AMF3Utils.Traits> traits = new ArrayList<AMF3Utils.Traits>();
	private boolean intData = false;
	private int intValue = 0;

	public AMFDataContextDeserialize()
	{
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public void addObject(AMFData data)
	{
		objects.add(data);
	}

	public AMFData getObject(int index)
	{
		// Out-of-range indices, including negative ones from malformed input, return null instead
		// of throwing; callers treat that as an unresolved reference.
		if (index < 0 || index >= objects.size())
			return null;
		return objects.get(index);
	}

	public void addString(String str)
	{
		strings.add(str);
	}

	public String getString(int index)
	{
		if (index < 0 || index >= strings.size())
			return null;
		return strings.get(index);
	}

	public void addTraits(AMF3Utils.Traits trait)
	{
		traits.add(trait);
	}

	public AMF3Utils.Traits getTraits(int index)
	{
		if (index < 0 || index >= traits.size())
			return null;
		return traits.get(index);
	}

	/**
	 * An AMF3 header integer that was read ahead by the caller and is still to be used.
	 */
	public boolean isIntData()
	{
		return intData;
	}

	public void setIntData(int value)
	{
		intData = true;
		intValue = value;
	}

	public int clearIntData()
	{
		intData = false;
		return intValue;
	}

	/**
	 * Clears the tables and the pending integer but keeps the encoding, so a reused context that
	 * switched to AMF3 stays in AMF3.
	 */
	public void reset()
	{
		objects.clear();
		strings.clear();
		traits.clear();
		intData = false;
		intValue = 0;
	}
}

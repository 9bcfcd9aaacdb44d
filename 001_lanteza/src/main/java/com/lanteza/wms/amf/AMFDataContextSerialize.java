/*
 * Tracks what has already been written during one AMF serialization, so AMF3 output can send
 * back-references instead of repeating data. Objects are keyed by identity, strings by value and
 * traits by class name. Each new entry gets the next index (0, 1, 2 and so on), so the writer must
 * register items in the same order the reader will add them.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Encoding state and reference tables (objects, strings, traits) of one AMF serialization run.
 */
public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	/**
	 * IdentityHashMap: two distinct but equal objects get separate indices, and only the same
	 * instance written twice becomes a reference.
	 */
	private Map<Object, Integer> objects = new IdentityHashMap<Object, Integer>();
	private Map<String, Integer> strings = new HashMap<String, Integer>();
	private Map<String, Integer> traits = new HashMap<String, Integer>();

	public AMFDataContextSerialize()
	{
	}

	public AMFDataContextSerialize(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		this.targetEncoding = objectEncoding;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	/**
	 * @return the reference index of an object already written, or -1 after adding it to the table
	 */
	public int getObjectReference(Object obj)
	{
		Integer index = objects.get(obj);
		if (index != null)
			return index.intValue();
		// Registers the object before the caller writes its contents, so nested objects get later
		// indices, matching the reader, which adds an object before reading its members. Example:
		// a first new object gets index 0, and a second call with the same object returns 0.
		objects.put(obj, new Integer(objects.size()));
		return -1;
	}

	/**
	 * @return the reference index of a traits set already written, or -1 after adding it to the table
	 */
	public int getTraitsReference(String traitsKey)
	{
		Integer index = traits.get(traitsKey);
		if (index != null)
			return index.intValue();
		traits.put(traitsKey, new Integer(traits.size()));
		return -1;
	}

	/**
	 * Writes an AMF3 string (no type marker) using the string reference table.
	 */
	public void writeString(DataOutputStream outBuffer, String str) throws IOException
	{
		// Null and empty strings are written inline and never entered in the table, so they take
		// no reference index.
		if (str == null || str.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(outBuffer);
			return;
		}
		Integer index = strings.get(str);
		if (index != null)
		{
			// The reference form has a low bit of 0 with the index above it; the string at index 2
			// is written as 4.
			AMF3Utils.serializeInt(outBuffer, index.intValue() << 1);
			return;
		}
		strings.put(str, new Integer(strings.size()));
		AMF3Utils.serializeString(outBuffer, str);
	}

	public void reset()
	{
		objects.clear();
		strings.clear();
		traits.clear();
	}
}

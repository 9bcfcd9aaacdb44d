/*
 * Turns Java values into the AMF data types so they can be sent as call arguments, converting
 * maps, lists and arrays element by element with the same rules.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AMFUtils
{
	/**
	 * Converts call arguments (Java values or AMFData) to AMFData.
	 */
	public static AMFData[] convertParams(Object[] params)
	{
		// A null argument list gives null, while an empty one gives an empty array.
		if (params == null)
			return null;
		AMFData[] ret = new AMFData[params.length];
		for (int i = 0; i < params.length; i++)
			ret[i] = convertParam(params[i]);
		return ret;
	}

	public static AMFData convertParam(Object param)
	{
		// A null value still takes its place in the result, so argument positions stay aligned.
		if (param == null)
			return new AMFDataItem();
		// Checked before the other types so values that are already AMF pass through untouched
		// rather than being wrapped again.
		if (param instanceof AMFData)
			return (AMFData) param;
		if (param instanceof String)
			return new AMFDataItem((String) param);
		if (param instanceof Boolean)
			return new AMFDataItem(((Boolean) param).booleanValue());
		// Every Number becomes a double: Integer 5 gives 5.0, and a long above 2^53 can lose its
		// low digits.
		if (param instanceof Number)
			return new AMFDataItem(((Number) param).doubleValue());
		if (param instanceof Date)
			return new AMFDataItem((Date) param);
		if (param instanceof byte[])
			return new AMFDataByteArray((byte[]) param);
		if (param instanceof Map)
		{
			AMFDataObj obj = new AMFDataObj();
			for (Iterator iterator = ((Map) param).entrySet().iterator(); iterator.hasNext();)
			{
				Map.Entry entry = (Map.Entry) iterator.next();
				// Keys go through String.valueOf, so a null key becomes "null" and keys such as
				// Integer 1 become "1"; values convert recursively.
				obj.put(String.valueOf(entry.getKey()), convertParam(entry.getValue()));
			}
			return obj;
		}
		if (param instanceof List)
		{
			AMFDataArray array = new AMFDataArray();
			for (Iterator iterator = ((List) param).iterator(); iterator.hasNext();)
				array.add(convertParam(iterator.next()));
			return array;
		}
		// Only arrays of objects match here; a primitive array other than byte[] such as int[]
		// falls through to toString.
		if (param instanceof Object[])
		{
			AMFDataArray array = new AMFDataArray();
			Object[] items = (Object[]) param;
			for (int i = 0; i < items.length; i++)
				array.add(convertParam(items[i]));
			return array;
		}
		// Any other type is sent as its toString text.
		return new AMFDataItem(param.toString());
	}
}

/*
 * Holds an ordered list of AMF values and converts it to and from two forms: the AMF0 strict
 * array, and the AMF3 array with an empty associative part. Index accessors return null or zero
 * instead of throwing for positions out of range, and the typed getters unwrap AMFDataItem values.
 * Reading stops early and keeps what it has when the buffer runs out or fails.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * A dense (strict) AMF array.
 */
public class AMFDataArray extends AMFData
{
	/**
	 * add and set replace null with an empty AMFDataItem, so serialize can call each element
	 * without a null check.
	 */
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		type = DATA_TYPE_ARRAY;
	}

	public AMFDataArray(ByteBuffer serBuffer, AMFDataContextDeserialize context)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(serBuffer, context);
	}

	public int size()
	{
		return items.size();
	}

	public AMFData get(int index)
	{
		if (index < 0 || index >= items.size())
			return null;
		return items.get(index);
	}

	public AMFData remove(int index)
	{
		if (index < 0 || index >= items.size())
			return null;
		return items.remove(index);
	}

	public void clear()
	{
		items.clear();
	}

	public void add(AMFData data)
	{
		items.add(data == null ? new AMFDataItem() : data);
	}

	public void add(int index, AMFData data)
	{
		items.add(index, data == null ? new AMFDataItem() : data);
	}

	public void add(String value)
	{
		add(new AMFDataItem(value));
	}

	public void add(double value)
	{
		add(new AMFDataItem(value));
	}

	public void add(int value)
	{
		add(new AMFDataItem(value));
	}

	public void add(long value)
	{
		add(new AMFDataItem(value));
	}

	public void add(boolean value)
	{
		add(new AMFDataItem(value));
	}

	public void add(Date value)
	{
		add(new AMFDataItem(value));
	}

	public void set(int index, AMFData data)
	{
		// Unlike get and remove, set does not check the index and throws IndexOutOfBoundsException
		// outside 0..size()-1.
		items.set(index, data == null ? new AMFDataItem() : data);
	}

	public String getString(int index)
	{
		AMFData data = get(index);
		// Null only for an index out of range; otherwise it is the element's own toString.
		return data == null ? null : data.toString();
	}

	public int getInt(int index)
	{
		AMFData data = get(index);
		// Returns 0 both for a missing element and for one that is not an AMFDataItem, so a stored
		// 0 can't be told apart from them.
		return data instanceof AMFDataItem ? ((AMFDataItem) data).intValue() : 0;
	}

	public double getDouble(int index)
	{
		AMFData data = get(index);
		return data instanceof AMFDataItem ? ((AMFDataItem) data).doubleValue() : 0.0;
	}

	public AMFDataObj getObject(int index)
	{
		AMFData data = get(index);
		return data instanceof AMFDataObj ? (AMFDataObj) data : null;
	}

	public AMFDataArray getArray(int index)
	{
		AMFData data = get(index);
		return data instanceof AMFDataArray ? (AMFDataArray) data : null;
	}

	public Object getValue()
	{
		// The live list, not a copy.
		return items;
	}

	public void deserialize(ByteBuffer serBuffer)
	{
		deserialize(serBuffer, AMFData.createContextDeserialize());
	}

	public void deserialize(ByteBuffer serBuffer, AMFDataContextDeserialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				// Registered before the elements are read, so a reference to this array from
				// inside it resolves, and later indexes line up with the writer's.
				context.addObject(this);
				// The count is a four-byte int. The loop also stops when the buffer is exhausted,
				// which leaves a shorter list.
				int count = serBuffer.getInt();
				for (int i = 0; i < count && serBuffer.hasRemaining(); i++)
					add(AMFData.deserializeInnerObject(serBuffer, context));
			}
			else
			{
				// AMFData.deserializeAMF3 may already have consumed the header and parked it in
				// the context. Bit 0 is the inline flag, so header 5 means two elements.
				int ref = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(serBuffer);
				int count = ref >> 1;
				context.addObject(this);
				// associative part (expected empty for a dense array)
				while (serBuffer.hasRemaining())
				{
					String name = AMF3Utils.deserializeString(serBuffer, context);
					if (name.length() == 0)
						break;
					// Associative values are read to keep the buffer aligned, but they are
					// discarded.
					AMFData.deserializeInnerObject(serBuffer, context);
				}
				for (int i = 0; i < count && serBuffer.hasRemaining(); i++)
					add(AMFData.deserializeInnerObject(serBuffer, context));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.deserialize: " + e.toString());
		}
	}

	public void serialize(DataOutputStream outBuffer)
	{
		serialize(outBuffer, AMFData.createContextSerialize(0));
	}

	public void serialize(DataOutputStream outBuffer, int objectEncoding)
	{
		serialize(outBuffer, AMFData.createContextSerialize(objectEncoding));
	}

	public void serialize(DataOutputStream outBuffer, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				outBuffer.write(DATA_TYPE_ARRAY);
				// AMF0 writes no references, so the same array is written in full each time.
				outBuffer.writeInt(items.size());
			}
			else
			{
				outBuffer.write(AMF3_TYPE_ARRAY);
				// A non-negative result is written as a reference (index shifted left, bit 0
				// clear) and ends the output.
				int objRef = context.getObjectReference(this);
				if (objRef >= 0)
				{
					AMF3Utils.serializeInt(outBuffer, objRef << 1);
					return;
				}
				AMF3Utils.serializeInt(outBuffer, (items.size() << 1) | 1);
				// The header (size << 1) | 1 is followed by 0x01, the empty name that closes the
				// associative part; two elements give 05 01 before the values.
				AMF3Utils.serializeZeroLengthString(outBuffer);
			}
			for (Iterator<AMFData> iterator = items.iterator(); iterator.hasNext();)
				iterator.next().serialize(outBuffer, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize: " + e.toString());
		}
	}

	public String toString()
	{
		StringBuffer output = new StringBuffer();
		output.append("[");
		for (int i = 0; i < items.size(); i++)
		{
			if (i > 0)
				output.append(", ");
			output.append(items.get(i));
		}
		output.append("]");
		return output.toString();
	}
}

/*
 * Holds an ordered list of AMFData values and converts it to and from a stream of encoded values
 * written one after another, with no count or header between them. The byte and ByteBuffer
 * constructors fill the list through deserialize, which reads values until the buffer runs out.
 * serialize walks the list in order and writes each value, first writing a switch marker when the
 * context asks for a higher encoding. The typed getters go through get and cast the result to
 * AMFDataItem. Both directions reset the context's object encoding to 0 after every value.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData
{
	/**
	 * Elements are kept in insertion order. getValue hands out this same list, so changes made
	 * through it change what serialize writes.
	 */
	private List items = new ArrayList();
	
	public AMFDataList()
	{
		super();
		// Each constructor sets the type code before deserializing. Because deserialize catches
		// its own exceptions, the code is set even when parsing fails.
		type = 0xA;
	}
	
	public AMFDataList(byte[] serBuffer)
	{
		super();
		type = 0xA;
		deserialize(ByteBuffer.wrap(serBuffer));
	}

	public AMFDataList(byte[] serBuffer, int offset, int length)
	{
		super();
		type = 0xA;
		deserialize(ByteBuffer.wrap(serBuffer, offset, length));
	}

	public AMFDataList(ByteBuffer serBuffer)
	{
		super();
		type = 0xA;
		deserialize(serBuffer);
	}

	public AMFDataList(ByteBuffer serBuffer, AMFDataContextDeserialize context)
	{
		super();
		type = 0xA;
		deserialize(serBuffer, context);
	}

	public AMFData remove(int index)
	{
		// Only the upper bound is checked. An index at or past size returns null, while a negative
		// index reaches List.remove and throws.
		if (index < items.size())
			return (AMFData) items.remove(index);
		return null;
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData data)
	{
		items.add(data);
	}

	public void add(String value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(double value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(int value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(long value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(Date value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(boolean value)
	{
		items.add(new AMFDataItem(value));
	}

	public void add(int index, AMFData data)
	{
		// Later elements shift up by one. The index must lie in 0..size, or ArrayList throws.
		items.add(index, data);
	}

	public void add(int index, String value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, double value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, int value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, long value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, Date value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void add(int index, boolean value)
	{
		items.add(index, new AMFDataItem(value));
	}

	public void set(int index, AMFData data)
	{
		// Unlike get, there is no bounds guard here, so an index at or beyond size throws.
		items.set(index, data);
	}

	public void set(int index, String value)
	{
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, double value)
	{
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, int value)
	{
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, long value)
	{
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, Date value)
	{
		items.set(index, new AMFDataItem(value));
	}

	public void set(int index, boolean value)
	{
		items.set(index, new AMFDataItem(value));
	}

	public int getType(int index)
	{
		try
		{
			// Both an index past the end and a null slot return -1, so the return value alone
			// cannot tell them apart.
			if (index >= items.size())
				return -1;
			AMFData data = (AMFData) items.get(index);
			return data == null ? -1 : data.getType();
		}
		catch (Exception e)
		{
			// Other exceptions, such as one from a negative index, are logged with a stack trace
			// and turned into -1 instead of propagating.
			WMSLoggerFactory.getLogger(AMFDataList.class).error(new StringBuilder(4).append(FileChunk.lastIndexOf(1078 / 188, "")).append(e.toString()).toString());
			e.printStackTrace();
		}
		return -1;
	}

	public AMFData get(int index)
	{
		try
		{
			if (index >= items.size())
				return null;
			return (AMFData) items.get(index);
		}
		catch (Exception e)
		{
			// Failures are logged and turned into null, the same result as an index past the end.
			WMSLoggerFactory.getLogger(AMFDataList.class).error(new StringBuilder(4).append(FileChunk.lastIndexOf(99 + 81, "")).append(e.toString()).toString());
			e.printStackTrace();
		}
		return null;
	}

	public String getString(int index)
	{
		// This assumes the element is an AMFDataItem. If the element is an object or a list, the
		// cast throws ClassCastException outside get's handler.
		AMFDataItem dataItem = (AMFDataItem) get(index);
		return dataItem != null ? dataItem.toString() : null;
	}

	public int getInt(int index)
	{
		AMFDataItem dataItem = (AMFDataItem) get(index);
		// A missing element reads as 0, here and in the other numeric getters, so a stored zero
		// and an absent index look the same.
		return dataItem != null ? dataItem.intValue() : 0;
	}

	public long getLong(int index)
	{
		AMFDataItem dataItem = (AMFDataItem) get(index);
		return dataItem != null ? dataItem.longValue() : 0L;
	}

	public double getDouble(int index)
	{
		AMFDataItem dataItem = (AMFDataItem) get(index);
		return dataItem != null ? dataItem.doubleValue() : 0.0D;
	}

	public float getFloat(int index)
	{
		AMFDataItem dataItem = (AMFDataItem) get(index);
		return dataItem != null ? dataItem.floatValue() : 0.0F;
	}

	public short getShort(int index)
	{
		AMFDataItem dataItem = (AMFDataItem) get(index);
		return dataItem != null ? dataItem.shortValue() : 0;
	}

	public byte getByte(int index)
	{
		AMFDataItem dataItem = (AMFDataItem) get(index);
		return dataItem != null ? dataItem.byteValue() : 0;
	}

	public boolean getBoolean(int index)
	{
		AMFDataItem dataItem = (AMFDataItem) get(index);
		return dataItem != null ? dataItem.booleanValue() : false;
	}

	public Date getDate(int index)
	{
		AMFDataItem dataItem = (AMFDataItem) get(index);
		// The stored value is returned only when the item's type is DATA_TYPE_DATE. Any other
		// item, or a missing index, gives null and no conversion is tried.
		return (Date) (dataItem != null ? dataItem.getType() == DATA_TYPE_DATE ? dataItem.getValue() : null : null);
	}

	public AMFDataObj getObject(int index)
	{
		return (AMFDataObj) get(index);
	}

	public void deserialize(ByteBuffer serBuffer)
	{
		// A fresh context means object references are not shared with any outer parse.
		deserialize(serBuffer, AMFData.createContextDeserialize());
	}

	public void deserialize(ByteBuffer serBuffer, AMFDataContextDeserialize context)
	{
		try
		{
			// There is no length prefix: every remaining byte is read as more values, so the
			// buffer limit must end exactly after the last value.
			while (serBuffer.hasRemaining())
			{
				AMFData data = AMFData.deserializeInnerObject(serBuffer, context);
				// A null result is logged and skipped, so the list can end up with fewer elements
				// than the stream holds values.
				if (data != null)
					items.add(data);
				else
					WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.endsWith("", 1070 / 246));
				// The reset means a switch to a higher encoding covers one value only; the next
				// value is read in the base encoding again.
				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// Any exception ends the loop. Elements read so far stay in the list, and the position
			// and limit are logged instead of the exception being thrown.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(new StringBuilder().append(Base64.endsWith("", -12 - 26)).append(serBuffer.position()).append("").append(serBuffer.limit()).append(FileChunk.lastIndexOf(59 * 47, "")).append(e.toString()).toString());
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
			{
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(new StringBuilder().append(Base64.endsWith("", 22 + 121)).append(DebugUtils.formatBytes(serBuffer.array())).append(FileChunk.lastIndexOf(-62 - 29, "")).toString());
				e.printStackTrace();
			}
		}
	}

	public void serialize(DataOutputStream outBuffer)
	{
		// Encoding 0 with no prefix; the four-argument overload does the work.
		serialize(outBuffer, AMFData.createContextSerialize(0), null);
	}

	public void serialize(DataOutputStream outBuffer, int objectEncoding)
	{
		serialize(outBuffer, AMFData.createContextSerialize(objectEncoding), null);
	}

	public void serialize(DataOutputStream outBuffer, AMFDataContextSerialize context)
	{
		serialize(outBuffer, context, null);
	}

	public void serialize(DataOutputStream outBuffer, AMFDataContextSerialize context, byte[] dataMixedArray)
	{
		try
		{
			// Optional prefix bytes are copied as they are, ahead of every element.
			if (dataMixedArray != null)
				outBuffer.write(dataMixedArray);
			int targetEncoding = context.getTargetEncoding();
			for (Iterator iterator = items.iterator(); iterator.hasNext();)
			{
				AMFData data = (AMFData) iterator.next();
				// Example: with object encoding 0 and a higher target, a value for which
				// triggerAMF3Switch is true gets a DATA_TYPE_AMF3 byte and is then written in the
				// target encoding. After the reset, the next value is checked again and may need
				// its own marker.
				if (context.getObjectEncoding() < targetEncoding && triggerAMF3Switch(data))
				{
					outBuffer.write(DATA_TYPE_AMF3);
					context.setObjectEncoding(targetEncoding);
				}
				data.serialize(outBuffer, context);
				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// Write errors are logged and swallowed, so the byte[] overloads can return a partial
			// encoding.
			WMSLoggerFactory.getLogger(AMFDataList.class).error(new StringBuilder(4).append(FileChunk.lastIndexOf(126 / 41, "")).append(e.toString()).toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		return serialize(AMFData.createContextSerialize(0));
	}

	public byte[] serialize(int objectEncoding)
	{
		return serialize(AMFData.createContextSerialize(objectEncoding));
	}

	public byte[] serialize(AMFDataContextSerialize context)
	{
		return serialize(context, null);
	}

	public byte[] serialize(AMFDataContextSerialize context, byte[] dataMixedArray)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream outBuffer = new DataOutputStream(baos);
		serialize(outBuffer, context, dataMixedArray);
		// DataOutputStream writes straight into baos, so the array holds exactly the prefix and
		// the elements written.
		return baos.toByteArray();
	}

	public Object getValue()
	{
		// Returns the internal list itself, not a copy.
		return items;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.lastIndexOf(767 / 116, ""));
		// x is the zero-based index printed before each entry. Object elements use a different
		// separator from other values.
		int x = 0;
		for (Iterator iterator = items.iterator(); iterator.hasNext();)
		{
			AMFData data = (AMFData) iterator.next();
			if (data.getType() == DATA_TYPE_OBJECT)
				sb.append(new StringBuilder(4).append(x).append(FileChunk.lastIndexOf(46 + 94, "")).append(data.toString()).append("\n").toString());
			else
				sb.append(new StringBuilder(4).append(x).append(Base64.endsWith("", 35 - -64)).append(data.toString()).append("\n").toString());
			x++;
		}

		return sb.toString();
	}
}

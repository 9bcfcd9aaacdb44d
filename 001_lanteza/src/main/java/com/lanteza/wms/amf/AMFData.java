/*
 * Abstract base of the AMF value tree and the entry point for reading it. deserializeInnerObject
 * reads one marker byte and, going by the context's encoding, dispatches to the AMF0 or the AMF3
 * table. That builds items, objects, arrays or byte arrays, which call back into it for their
 * children. The shared context carries encoding switches, reference tables and any header the
 * dispatcher has already read. Writing goes the other way: the byte-array serialize methods wrap a
 * DataOutputStream around memory and hand each subclass a serialize context.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

public abstract class AMFData
{
	/**
	 * AMF0 marker bytes as read by deserializeAMF0. 33 and 34 are not in its switch; 33 is the
	 * type value AMFDataByteArray sets.
	 */
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_REFERENCE = 7;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_OBJECT_END = 9;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_LONG_STRING = 12;
	public static final int DATA_TYPE_UNSUPPORTED = 13;
	public static final int DATA_TYPE_XML = 15;
	public static final int DATA_TYPE_TYPED_OBJECT = 16;
	public static final int DATA_TYPE_AMF3 = 17;
	public static final int DATA_TYPE_BYTEARRAY = 33;
	public static final int DATA_TYPE_AMF3_XML = 34;

	/**
	 * AMF3 marker bytes as read by deserializeAMF3.
	 */
	public static final int AMF3_TYPE_UNDEFINED = 0;
	public static final int AMF3_TYPE_NULL = 1;
	public static final int AMF3_TYPE_FALSE = 2;
	public static final int AMF3_TYPE_TRUE = 3;
	public static final int AMF3_TYPE_INTEGER = 4;
	public static final int AMF3_TYPE_DOUBLE = 5;
	public static final int AMF3_TYPE_STRING = 6;
	public static final int AMF3_TYPE_XMLDOC = 7;
	public static final int AMF3_TYPE_DATE = 8;
	public static final int AMF3_TYPE_ARRAY = 9;
	public static final int AMF3_TYPE_OBJECT = 10;
	public static final int AMF3_TYPE_XML = 11;
	public static final int AMF3_TYPE_BYTEARRAY = 12;

	/**
	 * Starts as undefined; each subclass constructor shown sets its own type.
	 */
	protected int type = DATA_TYPE_UNDEFINED;

	public AMFData()
	{
	}

	public int getType()
	{
		return type;
	}

	public static AMFDataContextSerialize createContextSerialize(int objectEncoding)
	{
		return new AMFDataContextSerialize(objectEncoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	public abstract void deserialize(ByteBuffer serBuffer);

	public abstract void deserialize(ByteBuffer serBuffer, AMFDataContextDeserialize context);

	public abstract void serialize(DataOutputStream outBuffer);

	public abstract void serialize(DataOutputStream outBuffer, int objectEncoding);

	public abstract void serialize(DataOutputStream outBuffer, AMFDataContextSerialize context);

	public abstract Object getValue();

	public byte[] serialize()
	{
		// Encoding 0 is AMF0; serialize(3) gives AMF3.
		return serialize(0);
	}

	public byte[] serialize(int objectEncoding)
	{
		return serialize(createContextSerialize(objectEncoding));
	}

	public byte[] serialize(AMFDataContextSerialize context)
	{
		// AMFDataArray and AMFDataByteArray catch and log their own errors, so a failure there
		// yields the bytes written up to that point.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baos), context);
		return baos.toByteArray();
	}

	/**
	 * True if the data can only be expressed in AMF3 (a byte array anywhere inside it).
	 */
	public static boolean triggerAMF3Switch(AMFData data)
	{
		// Walks objects, dense arrays and lists depth-first and stops at the first byte array. A
		// null value or any other type counts as not needing the switch.
		if (data == null)
			return false;
		if (data instanceof AMFDataByteArray)
			return true;
		if (data instanceof AMFDataObj)
		{
			AMFDataObj obj = (AMFDataObj) data;
			for (Iterator iterator = obj.getKeys().iterator(); iterator.hasNext();)
			{
				if (triggerAMF3Switch(obj.get((String) iterator.next())))
					return true;
			}
		}
		else if (data instanceof AMFDataArray)
		{
			AMFDataArray array = (AMFDataArray) data;
			for (int i = 0; i < array.size(); i++)
			{
				if (triggerAMF3Switch(array.get(i)))
					return true;
			}
		}
		else if (data instanceof AMFDataList)
		{
			List items = (List) data.getValue();
			for (Iterator iterator = items.iterator(); iterator.hasNext();)
			{
				if (triggerAMF3Switch((AMFData) iterator.next()))
					return true;
			}
		}
		return false;
	}

	/**
	 * Called after a zero length property name: consumes the object end marker if it follows.
	 */
	protected boolean isObjEnd(ByteBuffer serBuffer, AMFDataContextDeserialize context)
	{
		// Peeks without moving the position and consumes the byte only when it is the end marker;
		// otherwise the buffer is left untouched.
		if (serBuffer.hasRemaining() && serBuffer.get(serBuffer.position()) == DATA_TYPE_OBJECT_END)
		{
			serBuffer.get();
			return true;
		}
		return false;
	}

	public static AMFData deserializeInnerObject(ByteBuffer serBuffer, AMFDataContextDeserialize context)
	{
		// An exhausted buffer yields null. Container loops also stop on hasRemaining.
		if (!serBuffer.hasRemaining())
			return null;
		if (context.isAMF0())
			return deserializeAMF0(serBuffer, context);
		return deserializeAMF3(serBuffer, context);
	}

	private static AMFData deserializeAMF0(ByteBuffer serBuffer, AMFDataContextDeserialize context)
	{
		// All simple values go through one AMFDataItem path, which receives the marker already
		// read.
		int marker = serBuffer.get() & 0xFF;
		switch (marker)
		{
		case DATA_TYPE_NUMBER:
		case DATA_TYPE_BOOLEAN:
		case DATA_TYPE_STRING:
		case DATA_TYPE_NULL:
		case DATA_TYPE_UNDEFINED:
		case DATA_TYPE_DATE:
		case DATA_TYPE_LONG_STRING:
		case DATA_TYPE_XML:
		case DATA_TYPE_UNSUPPORTED:
		{
			AMFDataItem item = new AMFDataItem();
			item.deserializeValue(marker, serBuffer, context);
			return item;
		}
		case DATA_TYPE_OBJECT:
			return new AMFDataObj(serBuffer, context);
		case DATA_TYPE_TYPED_OBJECT:
		{
			// A typed object is its class name followed by an ordinary object body.
			String className = AMFDataItem.readUTF(serBuffer);
			AMFDataObj obj = new AMFDataObj(serBuffer, context);
			obj.setClassName(className);
			return obj;
		}
		case DATA_TYPE_MIXED_ARRAY:
			return new AMFDataMixedArray(serBuffer, context);
		case DATA_TYPE_ARRAY:
			return new AMFDataArray(serBuffer, context);
		case DATA_TYPE_REFERENCE:
		{
			// An AMF0 reference is a two-byte unsigned index into the context's object table,
			// which objects and arrays fill as they register themselves.
			int index = serBuffer.getShort() & 0xFFFF;
			return context.getObject(index);
		}
		case DATA_TYPE_AMF3:
		{
			// The switch changes the context's encoding before the AMF3 value is read, and it
			// stays changed for later reads with this context.
			context.setObjectEncoding(3);
			return deserializeAMF3(serBuffer, context);
		}
		default:
			// For an unknown marker, the length of the value is unknown, so jumping to the limit
			// stops every enclosing loop and null is returned.
			WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: unknown AMF0 type: " + marker);
			serBuffer.position(serBuffer.limit());
			return null;
		}
	}

	private static AMFData deserializeAMF3(ByteBuffer serBuffer, AMFDataContextDeserialize context)
	{
		int marker = serBuffer.get() & 0xFF;
		switch (marker)
		{
		case AMF3_TYPE_UNDEFINED:
		case AMF3_TYPE_NULL:
		case AMF3_TYPE_FALSE:
		case AMF3_TYPE_TRUE:
		case AMF3_TYPE_INTEGER:
		case AMF3_TYPE_DOUBLE:
		case AMF3_TYPE_STRING:
		case AMF3_TYPE_XMLDOC:
		case AMF3_TYPE_XML:
		{
			AMFDataItem item = new AMFDataItem();
			item.deserializeValueAMF3(marker, serBuffer, context);
			return item;
		}
		case AMF3_TYPE_DATE:
		{
			// Bit 0 of an AMF3 header is a flag: clear means the rest is an index into the object
			// table, and set means an inline value follows.
			int ref = AMF3Utils.deserializeInt(serBuffer);
			if ((ref & 1) == 0)
				return context.getObject(ref >> 1);
			AMFDataItem item = new AMFDataItem(AMF3Utils.deserializeDate(serBuffer));
			context.addObject(item);
			return item;
		}
		case AMF3_TYPE_ARRAY:
		{
			// Example: after marker 09, bytes 05 01 04 07 04 08 give header 5 (inline, count 2).
			// Then comes 01, an empty name, so a dense AMFDataArray holding the integers 7 and 8
			// is built.
			int ref = AMF3Utils.deserializeInt(serBuffer);
			if ((ref & 1) == 0)
				return context.getObject(ref >> 1);
			// The header is parked in the context so the array constructor uses it instead of
			// reading another U29.
			context.setIntData(ref);
			// a dense array starts with an empty associative part
			if (serBuffer.hasRemaining() && serBuffer.get(serBuffer.position()) == 0x01)
				return new AMFDataArray(serBuffer, context);
			return new AMFDataMixedArray(serBuffer, context);
		}
		case AMF3_TYPE_OBJECT:
		{
			int ref = AMF3Utils.deserializeInt(serBuffer);
			if ((ref & 1) == 0)
				return context.getObject(ref >> 1);
			// Same hand-off as for arrays: AMFDataObj takes this header from the context.
			context.setIntData(ref);
			return new AMFDataObj(serBuffer, context);
		}
		case AMF3_TYPE_BYTEARRAY:
			// Byte arrays read their own header, as AMFDataByteArray.deserialize does when no
			// header is parked.
			return new AMFDataByteArray(serBuffer, context);
		default:
			WMSLoggerFactory.getLogger(AMFData.class).error("AMFData.deserializeInnerObject: unknown AMF3 type: " + marker);
			serBuffer.position(serBuffer.limit());
			return null;
		}
	}
}

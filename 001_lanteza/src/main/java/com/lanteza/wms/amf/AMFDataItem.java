/*
 * Wraps a single scalar AMF value, stored as a Double, Boolean, String or Date next to an
 * AMF0-style type code, and converts it to and from the AMF0 and AMF3 wire formats. Every numeric
 * setter funnels into set(double), so ints and longs are held as doubles. Reading picks the AMF0
 * or AMF3 decoder from the shared context and honours an inline switch to AMF3. AMF3 dates and XML
 * go through the context's object table, so repeated values can be sent as references. The
 * conversion methods coerce between kinds rather than fail, returning 0, false or null.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * A scalar AMF value: number, boolean, string, date, xml, null or undefined.
 */
public class AMFDataItem extends AMFData
{
	private Object value = null;

	public AMFDataItem()
	{
		type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		set(value);
	}

	public AMFDataItem(double value)
	{
		set(value);
	}

	public AMFDataItem(int value)
	{
		set(value);
	}

	public AMFDataItem(long value)
	{
		set(value);
	}

	public AMFDataItem(boolean value)
	{
		set(value);
	}

	public AMFDataItem(Date value)
	{
		set(value);
	}

	public void set(String value)
	{
		if (value == null)
		{
			setNull();
			return;
		}
		this.value = value;
		type = DATA_TYPE_STRING;
	}

	public void set(double value)
	{
		this.value = new Double(value);
		type = DATA_TYPE_NUMBER;
	}

	/**
	 * Integers become doubles, so a long above 2^53 loses precision here; for example,
	 * 9007199254740993L is stored as 9007199254740992.
	 */
	public void set(int value)
	{
		set((double) value);
	}

	public void set(long value)
	{
		set((double) value);
	}

	public void set(float value)
	{
		set((double) value);
	}

	public void set(short value)
	{
		set((double) value);
	}

	public void set(byte value)
	{
		set((double) value);
	}

	public void set(boolean value)
	{
		this.value = Boolean.valueOf(value);
		type = DATA_TYPE_BOOLEAN;
	}

	public void set(Date value)
	{
		if (value == null)
		{
			setNull();
			return;
		}
		this.value = value;
		type = DATA_TYPE_DATE;
	}

	public void setNull()
	{
		this.value = null;
		type = DATA_TYPE_NULL;
	}

	public void setUndefined()
	{
		this.value = null;
		type = DATA_TYPE_UNDEFINED;
	}

	public void setXML(String xml)
	{
		this.value = xml;
		type = DATA_TYPE_XML;
	}

	public Object getValue()
	{
		return value;
	}

	/**
	 * Coerces every kind to a double: true gives 1.0, a date gives its epoch milliseconds, and a
	 * string gives its trimmed parse. An unparsable string, null or undefined gives 0.0.
	 */
	public double doubleValue()
	{
		switch (type)
		{
		case DATA_TYPE_NUMBER:
			return ((Double) value).doubleValue();
		case DATA_TYPE_BOOLEAN:
			return ((Boolean) value).booleanValue() ? 1.0 : 0.0;
		case DATA_TYPE_DATE:
			return ((Date) value).getTime();
		case DATA_TYPE_STRING:
		case DATA_TYPE_LONG_STRING:
		case DATA_TYPE_XML:
		case DATA_TYPE_AMF3_XML:
			try
			{
				return Double.parseDouble(((String) value).trim());
			}
			catch (Exception e)
			{
				return 0.0;
			}
		default:
			return 0.0;
		}
	}

	public long longValue()
	{
		// Strings are parsed as a long first, so large integer text keeps full precision; text
		// such as "12.7" fails that parse and falls through to doubleValue, giving 12.
		if (type == DATA_TYPE_STRING)
		{
			try
			{
				return Long.parseLong(((String) value).trim());
			}
			catch (Exception e)
			{
			}
		}
		else if (type == DATA_TYPE_DATE)
			return ((Date) value).getTime();
		return (long) doubleValue();
	}

	public int intValue()
	{
		// Narrowing keeps the low 32 bits, so a value of 4294967297 gives 1.
		return (int) longValue();
	}

	public float floatValue()
	{
		return (float) doubleValue();
	}

	public short shortValue()
	{
		return (short) longValue();
	}

	public byte byteValue()
	{
		return (byte) longValue();
	}

	public boolean booleanValue()
	{
		switch (type)
		{
		case DATA_TYPE_BOOLEAN:
			return ((Boolean) value).booleanValue();
		case DATA_TYPE_NUMBER:
			return ((Double) value).doubleValue() != 0.0;
		case DATA_TYPE_STRING:
		case DATA_TYPE_LONG_STRING:
			// Boolean.valueOf ignores case, and only "true" yields true; "1" or "yes" yields
			// false.
			return Boolean.valueOf(((String) value).trim()).booleanValue();
		case DATA_TYPE_DATE:
			return true;
		default:
			return false;
		}
	}

	public Date dateValue()
	{
		return type == DATA_TYPE_DATE ? (Date) value : null;
	}

	public void deserialize(ByteBuffer serBuffer)
	{
		deserialize(serBuffer, AMFData.createContextDeserialize());
	}

	public void deserialize(ByteBuffer serBuffer, AMFDataContextDeserialize context)
	{
		try
		{
			// The marker is read unsigned, so bytes above 0x7F do not turn negative.
			int marker = serBuffer.get() & 0xFF;
			// An AMF3 switch marker inside AMF0 data moves the whole context to AMF3, so every
			// later value read with this context is decoded as AMF3; the real marker follows.
			if (context.isAMF0() && marker == DATA_TYPE_AMF3)
			{
				context.setObjectEncoding(3);
				marker = serBuffer.get() & 0xFF;
			}
			if (context.isAMF0())
				deserializeValue(marker, serBuffer, context);
			else if (marker == AMF3_TYPE_DATE)
			{
				// An AMF3 date has a header whose low bit 0 means a reference to an object read
				// earlier at index ref >> 1 (for example, 4 points at index 2). A reference that
				// does not resolve to an item leaves this item null.
				int ref = AMF3Utils.deserializeInt(serBuffer);
				if ((ref & 1) == 0)
				{
					AMFData data = context.getObject(ref >> 1);
					if (data instanceof AMFDataItem)
						set(((AMFDataItem) data).dateValue());
					else
						setNull();
				}
				else
				{
					set(AMF3Utils.deserializeDate(serBuffer));
					// Inline dates join the object table, so later references by index find this
					// item.
					context.addObject(this);
				}
			}
			else
				deserializeValueAMF3(marker, serBuffer, context);
		}
		catch (Exception e)
		{
			// Any exception, such as a BufferUnderflowException on truncated input, is logged and
			// swallowed, so the item keeps whatever state it reached and the caller sees no error.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.deserialize: " + e.toString());
		}
	}

	/**
	 * Reads the value of an AMF0 item whose type marker has been read.
	 */
	void deserializeValue(int marker, ByteBuffer serBuffer, AMFDataContextDeserialize context)
	{
		switch (marker)
		{
		case DATA_TYPE_NUMBER:
			set(serBuffer.getDouble());
			break;
		case DATA_TYPE_BOOLEAN:
			set(serBuffer.get() != 0);
			break;
		case DATA_TYPE_STRING:
			set(readUTF(serBuffer));
			break;
		case DATA_TYPE_LONG_STRING:
		{
			// The length is a 4-byte signed value; the XML case below uses the same layout.
			int len = serBuffer.getInt();
			byte[] bytes = new byte[len];
			serBuffer.get(bytes);
			set(AMF3Utils.fromUTF8(bytes));
			break;
		}
		case DATA_TYPE_XML:
		{
			int len = serBuffer.getInt();
			byte[] bytes = new byte[len];
			serBuffer.get(bytes);
			setXML(AMF3Utils.fromUTF8(bytes));
			break;
		}
		case DATA_TYPE_DATE:
		{
			double millis = serBuffer.getDouble();
			serBuffer.getShort(); // time zone, ignored (dates are UTC)
			set(new Date((long) millis));
			break;
		}
		// Unsupported markers read as undefined and unknown markers read as null; neither case
		// consumes payload bytes.
		case DATA_TYPE_UNDEFINED:
		case DATA_TYPE_UNSUPPORTED:
			setUndefined();
			break;
		case DATA_TYPE_NULL:
		default:
			setNull();
			break;
		}
	}

	/**
	 * Reads the value of an AMF3 item whose type marker has been read (dates excepted).
	 */
	void deserializeValueAMF3(int marker, ByteBuffer serBuffer, AMFDataContextDeserialize context)
	{
		switch (marker)
		{
		case AMF3_TYPE_UNDEFINED:
			setUndefined();
			break;
		case AMF3_TYPE_NULL:
			setNull();
			break;
		case AMF3_TYPE_FALSE:
			set(false);
			break;
		case AMF3_TYPE_TRUE:
			set(true);
			break;
		case AMF3_TYPE_INTEGER:
			set(AMF3Utils.deserializeSignedInt(serBuffer));
			break;
		case AMF3_TYPE_DOUBLE:
			set(serBuffer.getDouble());
			break;
		case AMF3_TYPE_STRING:
			set(AMF3Utils.deserializeString(serBuffer, context));
			break;
		case AMF3_TYPE_XMLDOC:
		case AMF3_TYPE_XML:
		{
			// XML shares the object-reference scheme. A low bit of 1 means inline, with byte
			// length ref >> 1 (a header of 11 gives 5 bytes). A low bit of 0 copies the value of
			// the earlier object at ref >> 1.
			int ref = AMF3Utils.deserializeInt(serBuffer);
			if ((ref & 1) == 0)
			{
				AMFData data = context.getObject(ref >> 1);
				this.value = data != null ? data.getValue() : null;
			}
			else
			{
				byte[] bytes = new byte[ref >> 1];
				serBuffer.get(bytes);
				this.value = AMF3Utils.fromUTF8(bytes);
				context.addObject(this);
			}
			// The marker decides which XML kind is kept, so serializeAMF3 writes the same marker
			// back.
			type = marker == AMF3_TYPE_XMLDOC ? DATA_TYPE_XML : DATA_TYPE_AMF3_XML;
			break;
		}
		default:
			setNull();
			break;
		}
	}

	static String readUTF(ByteBuffer serBuffer)
	{
		// The 2-byte length is masked to unsigned, so 0x8000 reads as 32768 rather than as a
		// negative size.
		int len = serBuffer.getShort() & 0xFFFF;
		byte[] bytes = new byte[len];
		serBuffer.get(bytes);
		return AMF3Utils.fromUTF8(bytes);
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
				serializeAMF0(outBuffer, context);
			else
				serializeAMF3(outBuffer, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize: " + e.toString());
		}
	}

	private void serializeAMF0(DataOutputStream outBuffer, AMFDataContextSerialize context) throws Exception
	{
		switch (type)
		{
		case DATA_TYPE_NUMBER:
			outBuffer.write(DATA_TYPE_NUMBER);
			outBuffer.writeDouble(((Double) value).doubleValue());
			break;
		case DATA_TYPE_BOOLEAN:
			outBuffer.write(DATA_TYPE_BOOLEAN);
			outBuffer.write(((Boolean) value).booleanValue() ? 1 : 0);
			break;
		case DATA_TYPE_STRING:
		case DATA_TYPE_LONG_STRING:
		{
			byte[] bytes = AMF3Utils.toUTF8((String) value);
			// Length is measured in UTF-8 bytes, not characters. 65536 bytes or more, for example
			// 70000, switch to the long-string marker with a 4-byte length.
			if (bytes.length > 0xFFFF)
			{
				outBuffer.write(DATA_TYPE_LONG_STRING);
				outBuffer.writeInt(bytes.length);
			}
			else
			{
				outBuffer.write(DATA_TYPE_STRING);
				outBuffer.writeShort(bytes.length);
			}
			outBuffer.write(bytes);
			break;
		}
		case DATA_TYPE_XML:
		case DATA_TYPE_AMF3_XML:
		{
			byte[] bytes = AMF3Utils.toUTF8((String) value);
			outBuffer.write(DATA_TYPE_XML);
			outBuffer.writeInt(bytes.length);
			outBuffer.write(bytes);
			break;
		}
		case DATA_TYPE_DATE:
		{
			outBuffer.write(DATA_TYPE_DATE);
			// The time is written as epoch milliseconds in a double, followed by a zero time-zone
			// field that the reader skips.
			outBuffer.writeDouble(((Date) value).getTime());
			outBuffer.writeShort(0);
			break;
		}
		case DATA_TYPE_UNDEFINED:
			outBuffer.write(DATA_TYPE_UNDEFINED);
			break;
		default:
			outBuffer.write(DATA_TYPE_NULL);
			break;
		}
	}

	private void serializeAMF3(DataOutputStream outBuffer, AMFDataContextSerialize context) throws Exception
	{
		switch (type)
		{
		case DATA_TYPE_NUMBER:
		{
			double dvalue = ((Double) value).doubleValue();
			// Whole numbers accepted by isIntRange go out as compact AMF3 integers; everything
			// else, including fractions such as 2.5, goes out as an 8-byte double.
			if (AMF3Utils.isIntRange(dvalue))
			{
				outBuffer.write(AMF3_TYPE_INTEGER);
				AMF3Utils.serializeInt(outBuffer, (int) dvalue);
			}
			else
			{
				outBuffer.write(AMF3_TYPE_DOUBLE);
				outBuffer.writeDouble(dvalue);
			}
			break;
		}
		case DATA_TYPE_BOOLEAN:
			outBuffer.write(((Boolean) value).booleanValue() ? AMF3_TYPE_TRUE : AMF3_TYPE_FALSE);
			break;
		case DATA_TYPE_STRING:
		case DATA_TYPE_LONG_STRING:
			outBuffer.write(AMF3_TYPE_STRING);
			context.writeString(outBuffer, (String) value);
			break;
		case DATA_TYPE_XML:
		case DATA_TYPE_AMF3_XML:
		{
			outBuffer.write(type == DATA_TYPE_XML ? AMF3_TYPE_XMLDOC : AMF3_TYPE_XML);
			// Registration is by instance: the same item written twice becomes a reference, while
			// two items holding equal text are both written inline.
			int objRef = context.getObjectReference(this);
			if (objRef >= 0)
				AMF3Utils.serializeInt(outBuffer, objRef << 1);
			else
			{
				byte[] bytes = AMF3Utils.toUTF8((String) value);
				// The inline header is the byte length shifted left with the low bit set; 5 bytes
				// gives 11.
				AMF3Utils.serializeInt(outBuffer, (bytes.length << 1) | 1);
				outBuffer.write(bytes);
			}
			break;
		}
		case DATA_TYPE_DATE:
		{
			outBuffer.write(AMF3_TYPE_DATE);
			int objRef = context.getObjectReference(this);
			if (objRef >= 0)
				AMF3Utils.serializeInt(outBuffer, objRef << 1);
			else
			{
				// 1 is the inline flag for index 0 with no length, and the 8-byte time follows.
				AMF3Utils.serializeInt(outBuffer, 1);
				outBuffer.writeDouble(((Date) value).getTime());
			}
			break;
		}
		case DATA_TYPE_UNDEFINED:
			outBuffer.write(AMF3_TYPE_UNDEFINED);
			break;
		default:
			outBuffer.write(AMF3_TYPE_NULL);
			break;
		}
	}

	public boolean equals(Object obj)
	{
		if (obj instanceof AMFDataItem)
		{
			AMFDataItem other = (AMFDataItem) obj;
			if (other.type != type)
				return false;
			// Two items match only if their type codes match, so a number 1 and a string "1"
			// differ, as do STRING and LONG_STRING items holding equal text.
			return value == null ? other.value == null : value.equals(other.value);
		}
		return false;
	}

	public int hashCode()
	{
		// Consistent with equals: equal items have equal values, and a null value falls back to
		// the type code, which equals also compares.
		return value == null ? type : value.hashCode();
	}

	public String toString()
	{
		switch (type)
		{
		case DATA_TYPE_NUMBER:
		{
			double dvalue = ((Double) value).doubleValue();
			// Whole values below 1e15 print without a fraction (3.0 gives "3"), while 2.5, NaN and
			// larger values use Double.toString.
			if (dvalue == Math.floor(dvalue) && !Double.isInfinite(dvalue) && Math.abs(dvalue) < 1.0E15)
				return Long.toString((long) dvalue);
			return Double.toString(dvalue);
		}
		case DATA_TYPE_NULL:
		case DATA_TYPE_UNDEFINED:
			// Null and undefined give a null reference rather than the text "null", so
			// AMFDataObj.getString returns null for them.
			return null;
		default:
			return value == null ? null : value.toString();
		}
	}
}

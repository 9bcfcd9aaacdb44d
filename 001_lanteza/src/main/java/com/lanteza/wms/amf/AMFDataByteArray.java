/*
 * Wraps a byte array as an AMF3 value. Reading handles both inline data and references to a byte
 * array met earlier in the same context. Writing into an AMF0 stream first emits the AMF3 switch
 * marker, and AMFData.triggerAMF3Switch reports true for any value that contains one of these.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/**
 * An AMF3 byte array. It exists only in AMF3: written in an AMF0 stream it switches to AMF3.
 */
public class AMFDataByteArray extends AMFData
{
	/**
	 * Never null: the constructors, set and deserialize all leave an array here.
	 */
	private byte[] data = new byte[0];

	public AMFDataByteArray()
	{
		type = DATA_TYPE_BYTEARRAY;
	}

	public AMFDataByteArray(byte[] data)
	{
		type = DATA_TYPE_BYTEARRAY;
		this.data = data == null ? new byte[0] : data;
	}

	public AMFDataByteArray(ByteBuffer serBuffer, AMFDataContextDeserialize context)
	{
		type = DATA_TYPE_BYTEARRAY;
		deserialize(serBuffer, context);
	}

	public byte[] toArray()
	{
		// Returns the internal array itself, so changes to it change this value.
		return data;
	}

	public void set(byte[] data)
	{
		this.data = data == null ? new byte[0] : data;
	}

	public int size()
	{
		return data.length;
	}

	public Object getValue()
	{
		return data;
	}

	public void deserialize(ByteBuffer serBuffer)
	{
		AMFDataContextDeserialize context = AMFData.createContextDeserialize();
		// Byte arrays exist only in AMF3, so reading without a given context starts in AMF3.
		context.setObjectEncoding(3);
		deserialize(serBuffer, context);
	}

	public void deserialize(ByteBuffer serBuffer, AMFDataContextDeserialize context)
	{
		try
		{
			int ref = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(serBuffer);
			if ((ref & 1) == 0)
			{
				AMFData src = context.getObject(ref >> 1);
				if (src instanceof AMFDataByteArray)
					data = ((AMFDataByteArray) src).data;
				return;
			}
			data = new byte[ref >> 1];
			serBuffer.get(data);
			// Only inline arrays join the object table, after their bytes, which keeps indexes in
			// the writer's order.
			context.addObject(this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("AMFDataByteArray.deserialize: " + e.toString());
		}
	}

	public void serialize(DataOutputStream outBuffer)
	{
		serialize(outBuffer, AMFData.createContextSerialize(3));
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
				outBuffer.write(DATA_TYPE_AMF3);
				// The context is switched too, so values written with it afterwards are written in
				// AMF3 form.
				context.setObjectEncoding(3);
			}
			outBuffer.write(AMF3_TYPE_BYTEARRAY);
			int objRef = context.getObjectReference(this);
			if (objRef >= 0)
			{
				AMF3Utils.serializeInt(outBuffer, objRef << 1);
				return;
			}
			// Inline form is the header (length << 1) | 1 then the raw bytes, so three bytes give
			// 07 followed by them.
			AMF3Utils.serializeInt(outBuffer, (data.length << 1) | 1);
			outBuffer.write(data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("AMFDataByteArray.serialize: " + e.toString());
		}
	}

	public String toString()
	{
		return "ByteArray[" + data.length + "]";
	}
}

/*
 * Reads and writes a mixed array: named members kept in the inherited members map and order list,
 * where members with decimal-integer names stand for indexed elements. deserialize picks the AMF0
 * or AMF3 layout from the context and registers this object for references before reading any
 * member. serialize picks the layout the same way. In AMF3 the unbroken run of keys "0","1",… is
 * written as a dense section after the named members. In AMF0 every member is written by name
 * after a count derived from the largest integer key.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{
	public AMFDataMixedArray()
	{
		type = DATA_TYPE_MIXED_ARRAY;
	}

	public AMFDataMixedArray(byte[] data)
	{
		type = DATA_TYPE_MIXED_ARRAY;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataMixedArray(byte[] data, int offset, int length)
	{
		type = DATA_TYPE_MIXED_ARRAY;
		deserialize(ByteBuffer.wrap(data, offset, length));
	}

	public AMFDataMixedArray(ByteBuffer serBuffer)
	{
		type = DATA_TYPE_MIXED_ARRAY;
		deserialize(serBuffer);
	}

	public AMFDataMixedArray(ByteBuffer serBuffer, AMFDataContextDeserialize context)
	{
		type = DATA_TYPE_MIXED_ARRAY;
		deserialize(serBuffer, context);
	}

	public void deserialize(ByteBuffer serBuffer)
	{
		deserialize(serBuffer, AMFData.createContextDeserialize());
	}

	public void deserialize(ByteBuffer serBuffer, AMFDataContextDeserialize context)
	{
		try
		{
			int arrayLength;
			if (!context.isAMF0())
			{
				// If the caller has already read the header integer into the context, clearIntData
				// supplies it and nothing is read from the buffer.
				arrayLength = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(serBuffer);
				// A clear low bit is only logged and parsing goes on. Example: header 7 has low
				// bit 1 and gives arrayLength 3, so three indexed values follow the named ones.
				if ((arrayLength & 1) == 0)
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(FileChunk.lastIndexOf(4 + 44, ""));
				arrayLength >>= 1;
				// Registering before any member is read lets nested values refer back to this
				// array by reference.
				context.addObject(this);
				do
				{
					String name = AMF3Utils.deserializeString(serBuffer, context);
					// An empty name ends the named section; the dense values follow.
					if (name.length() == 0)
						break;
					AMFData amfdata = AMFData.deserializeInnerObject(serBuffer, context);
					if (amfdata != null)
					{
						members.put(name, amfdata);
						// Removing and then re-adding moves a repeated name to the end, so order
						// holds no duplicates and members keeps the last value.
						order.remove(name);
						order.add(name);
					}
				} while (true);
				for (int i = 0; i < arrayLength; i++)
				{
					AMFData amfdata = AMFData.deserializeInnerObject(serBuffer, context);
					if (amfdata != null)
					{
						String name = new String((new StringBuilder(4)).append(i).append("").toString());
						members.put(name, amfdata);
						order.remove(name);
						// Each dense value goes in at position i, so indexed keys come ahead of
						// named ones. Example: named a and b, then three values, give order
						// 0,1,2,a,b.
						order.add(i, name);
					}
				}

			}
			else
			{
				context.addObject(this);
				// The 32-bit count in the header is read and discarded; the end marker ends the
				// member list instead.
				serBuffer.getInt();
				// The smallest entry, an empty name plus the end byte, takes 3 bytes. With fewer
				// bytes left, the loop ends without seeing the marker.
				while (serBuffer.remaining() >= 3)
				{
					int propertyNameLength = BufferUtils.getUnsignedShort(serBuffer);
					// A zero-length name is taken as the end only if isObjEnd confirms it;
					// otherwise it is read as an empty property name.
					if (propertyNameLength == 0 && isObjEnd(serBuffer, context))
						break;
					String propertyName = null;
					if (propertyNameLength > 0)
					{
						byte trash[] = new byte[propertyNameLength];
						serBuffer.get(trash);
						propertyName = new String(trash, Base64.endsWith("", 40 - -34));
					}
					else
					{
						propertyName = new String();
					}
					AMFData amfdata = AMFData.deserializeInnerObject(serBuffer, context);
					if (amfdata != null)
					{
						members.put(propertyName, amfdata);
						// Unlike the AMF3 path, nothing is removed first, so a repeated name
						// appears twice in order while members keeps the last value.
						order.add(propertyName);
					}
					else
					{
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.endsWith("", 23 * 13));
					}
				}
			}
		}
		catch (Exception e)
		{
			// Members read before the failure stay in place. The buffer capacity and position are
			// logged.
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error((new StringBuilder()).append(Base64.endsWith("", 27 * 7)).append(serBuffer.capacity()).append("").append(serBuffer.position()).append(FileChunk.lastIndexOf(98 + 88, "")).append(e.toString()).toString());
			e.printStackTrace();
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
			if (!context.isAMF0())
			{
				outBuffer.write(AMF3_TYPE_ARRAY);
				// A non-negative reference means this array was already written in this context.
				// Only the reference shifted left with low bit 0 is written, e.g. ref 2 becomes 4.
				int objRef = context.getObjectReference(this);
				if (objRef < 0)
				{
					// Works on a copy so the dense keys can be removed without changing order
					// itself.
					List names = new ArrayList(order);
					int sstart = 0;
					int send = sstart;
					int c = names.size();
					// Counts the keys "0","1",… present with no gap. Example: keys 0,1,3,x give
					// send 2, and 3 and x are written as named members.
					for (; sstart < c; sstart++)
					{
						String name = (new StringBuilder()).append(sstart).append("").toString();
						if (!names.contains(name))
							break;
						names.remove(name);
						send++;
					}

					// The dense count is shifted left with low bit 1, e.g. send 2 writes 5, which
					// the reader undoes with >>= 1.
					AMF3Utils.serializeInt(outBuffer, send << 1 | 1);
					for (Iterator iterator = names.iterator(); iterator.hasNext();)
					{
						String name = (String) iterator.next();
						context.writeString(outBuffer, name);
						members.get(name).serialize(outBuffer, context);
					}

					AMF3Utils.serializeZeroLengthString(outBuffer);
					for (sstart = 0; sstart < send; sstart++)
					{
						String name = (new StringBuilder()).append(sstart).append("").toString();
						// Dense values are written in index order by key lookup, whatever their
						// position in order.
						members.get(name).serialize(outBuffer, context);
					}

				}
				else
				{
					objRef <<= 1;
					AMF3Utils.serializeInt(outBuffer, objRef);
				}
			}
			else
			{
				outBuffer.write(DATA_TYPE_MIXED_ARRAY);
				// weakArray turns true once any key parses as an integer. The count is then the
				// largest such key plus one, e.g. keys 0,2,name give 3; with no integer keys the
				// count stays 0.
				boolean weakArray = false;
				int highIdx = 0;
				for (Iterator iterator = order.iterator(); iterator.hasNext();)
				{
					String propertyName = (String) iterator.next();
					try
					{
						int idx = Integer.parseInt(propertyName);
						if (idx > highIdx)
							highIdx = idx;
						weakArray = true;
					}
					catch (Exception e) { }
				}

				if (weakArray)
					highIdx++;
				outBuffer.writeInt(highIdx);
				for (Iterator iterator1 = order.iterator(); iterator1.hasNext();)
				{
					String propertyName = (String) iterator1.next();
					// Every member, including indexed ones, is written as a UTF name followed by
					// its value.
					outBuffer.writeUTF(propertyName);
					AMFData data = members.get(propertyName);
					data.serialize(outBuffer, context);
				}

				// A zero-length name followed by the end marker closes the list, matching the
				// reader's zero-length check.
				outBuffer.writeShort(0);
				outBuffer.write(DATA_TYPE_OBJECT_END);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error((new StringBuilder(4)).append(FileChunk.lastIndexOf(-9 - 47, "")).append(e.toString()).toString());
			e.printStackTrace();
		}
	}

	public String toString()
	{
		StringBuffer output = new StringBuffer();
		output.append(Base64.endsWith("", 7 * 23));
		Iterator i = order.iterator();
		for (int x = 0; i.hasNext();)
		{
			Object key = i.next();
			AMFData data = members.get(key);
			// A separator goes between entries, never before the first.
			if (x > 0)
				output.append(FileChunk.lastIndexOf(35 * 59, ""));
			// String, date and XML values use the first format with an extra trailing piece; every
			// other type uses the second.
			switch (data.getType())
			{
			case DATA_TYPE_STRING:
			case DATA_TYPE_DATE:
			case DATA_TYPE_XML:
			case DATA_TYPE_AMF3_XML:
				output.append((new StringBuilder()).append(key).append(Base64.endsWith("", 21 + 65)).append(data.toString()).append("").toString());
				break;

			default:
				output.append((new StringBuilder()).append(key).append(Base64.endsWith("", 104 + 85)).append(data.toString()).toString());
				break;
			}
			x++;
		}

		output.append("");
		return output.toString();
	}
}

/*
 * Holds an AMF object as a name-to-value map plus a list of names in first-insertion order, which
 * drives serialization, indexed access and toString. Typed getters return 0 or null instead of
 * failing when a member is missing or of another kind. Deserialization reads AMF0 name/value
 * pairs, or AMF3 traits followed by sealed and dynamic members, recursing through
 * AMFData.deserializeInnerObject and sharing the context's reference tables. AMF3 serialization
 * always writes objects as dynamic with no sealed members.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An AMF object: named members kept in insertion order.
 */
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	/**
	 * Must stay in step with members: every name here is a key of members, and put, remove and
	 * clear update both.
	 */
	protected List<String> order = new ArrayList<String>();
	protected String className = null;

	public AMFDataObj()
	{
		type = DATA_TYPE_OBJECT;
	}

	public AMFDataObj(ByteBuffer serBuffer, AMFDataContextDeserialize context)
	{
		type = DATA_TYPE_OBJECT;
		deserialize(serBuffer, context);
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	public int size()
	{
		return order.size();
	}

	public List<String> getKeys()
	{
		return new ArrayList<String>(order);
	}

	public boolean containsKey(String name)
	{
		return members.containsKey(name);
	}

	public AMFData get(String name)
	{
		return members.get(name);
	}

	public AMFData get(int index)
	{
		if (index < 0 || index >= order.size())
			return null;
		return members.get(order.get(index));
	}

	public String getKey(int index)
	{
		if (index < 0 || index >= order.size())
			return null;
		return order.get(index);
	}

	public AMFData remove(String name)
	{
		// List.remove scans the list, so removal takes time linear in the member count.
		order.remove(name);
		return members.remove(name);
	}

	public void clear()
	{
		order.clear();
		members.clear();
	}

	public void put(String name, AMFData data)
	{
		// A null value is stored as a null item, so serialize never meets a null member.
		if (data == null)
			data = new AMFDataItem();
		// Replacing an existing name keeps its original position in order.
		if (!members.containsKey(name))
			order.add(name);
		members.put(name, data);
	}

	public void put(String name, String value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, double value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, int value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, long value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, boolean value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, Date value)
	{
		put(name, new AMFDataItem(value));
	}

	public int getType(String name)
	{
		AMFData data = members.get(name);
		return data == null ? -1 : data.getType();
	}

	private AMFDataItem getItem(String name)
	{
		AMFData data = members.get(name);
		return data instanceof AMFDataItem ? (AMFDataItem) data : null;
	}

	public String getString(String name)
	{
		AMFData data = members.get(name);
		// Uses the member's toString, so numbers come back as text (3.0 gives "3") and null or
		// undefined items give null.
		return data == null ? null : data.toString();
	}

	public int getInt(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? 0 : item.intValue();
	}

	public double getDouble(String name)
	{
		AMFDataItem item = getItem(name);
		return item == null ? 0.0 : item.doubleValue();
	}

	public AMFDataObj getObject(String name)
	{
		AMFData data = members.get(name);
		return data instanceof AMFDataObj ? (AMFDataObj) data : null;
	}

	public AMFDataArray getArray(String name)
	{
		AMFData data = members.get(name);
		return data instanceof AMFDataArray ? (AMFDataArray) data : null;
	}

	public Object getValue()
	{
		// Returns the live map, not a copy, so changes made through it bypass order.
		return members;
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
				// The object is registered before its members are read, so it gets its index
				// before any nested object does.
				context.addObject(this);
				// Fewer than 3 bytes cannot hold a name length and a marker, so the loop stops
				// there even without an end marker.
				while (serBuffer.remaining() >= 3)
				{
					int propertyNameLength = serBuffer.getShort() & 0xFFFF;
					// A zero-length name ends the object only when isObjEnd also agrees; otherwise
					// it is read as an empty-named member.
					if (propertyNameLength == 0 && isObjEnd(serBuffer, context))
						break;
					byte[] nameBytes = new byte[propertyNameLength];
					serBuffer.get(nameBytes);
					String propertyName = AMF3Utils.fromUTF8(nameBytes);
					AMFData amfdata = AMFData.deserializeInnerObject(serBuffer, context);
					if (amfdata == null)
						break;
					put(propertyName, amfdata);
				}
			}
			else
				deserializeAMF3(serBuffer, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: " + e.toString());
		}
	}

	private void deserializeAMF3(ByteBuffer serBuffer, AMFDataContextDeserialize context)
	{
		// The header may already have been read by the caller and parked in the context; taking it
		// clears the slot so it is used only once.
		int ref = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(serBuffer);
		// If bit 0 is clear, the header is a reference to the object at ref >> 1, and that
		// object's members are copied in. The values are shared between the two objects, not
		// duplicated.
		if ((ref & 1) == 0)
		{
			// reference to an object already read: copy its members
			AMFData data = context.getObject(ref >> 1);
			if (data instanceof AMFDataObj)
			{
				AMFDataObj src = (AMFDataObj) data;
				className = src.className;
				for (Iterator<String> iterator = src.order.iterator(); iterator.hasNext();)
				{
					String name = iterator.next();
					put(name, src.members.get(name));
				}
			}
			return;
		}

		AMF3Utils.Traits traits;
		// If bit 1 is clear, the traits were sent earlier and are looked up at ref >> 2; an
		// unknown index falls back to empty traits.
		if ((ref & 2) == 0)
		{
			traits = context.getTraits(ref >> 2);
			if (traits == null)
				traits = new AMF3Utils.Traits();
		}
		else
		{
			traits = new AMF3Utils.Traits();
			// For inline traits, bit 2 marks externalizable, bit 3 marks dynamic and the rest is
			// the sealed member count. For example, 0x1B gives dynamic, not externalizable, with 1
			// sealed member.
			traits.externalizable = (ref & 4) != 0;
			traits.dynamic = (ref & 8) != 0;
			int count = ref >> 4;
			traits.className = AMF3Utils.deserializeString(serBuffer, context);
			for (int i = 0; i < count; i++)
				traits.members.add(AMF3Utils.deserializeString(serBuffer, context));
			// The traits are added only after their strings are read, so traits indices follow the
			// order in which inline traits finish.
			context.addTraits(traits);
		}
		if (traits.className.length() > 0)
			className = traits.className;
		// Registered before the members are read, so a nested reference back to this object
		// resolves.
		context.addObject(this);

		if (traits.externalizable)
		{
			// externalizable wrappers (collections, proxies) carry one inner value
			AMFData inner = AMFData.deserializeInnerObject(serBuffer, context);
			// Only an inner object's members are kept; any other inner value is dropped.
			if (inner instanceof AMFDataObj)
			{
				AMFDataObj src = (AMFDataObj) inner;
				for (Iterator<String> iterator = src.order.iterator(); iterator.hasNext();)
				{
					String name = iterator.next();
					put(name, src.members.get(name));
				}
			}
			return;
		}

		// Sealed values arrive in the order the traits list their names, with no names on the
		// wire.
		for (Iterator<String> iterator = traits.members.iterator(); iterator.hasNext();)
		{
			String name = iterator.next();
			AMFData amfdata = AMFData.deserializeInnerObject(serBuffer, context);
			if (amfdata != null)
				put(name, amfdata);
		}
		if (traits.dynamic)
		{
			// Dynamic members are name/value pairs that end at an empty name; an exhausted buffer
			// also ends the loop.
			while (serBuffer.hasRemaining())
			{
				String name = AMF3Utils.deserializeString(serBuffer, context);
				if (name.length() == 0)
					break;
				AMFData amfdata = AMFData.deserializeInnerObject(serBuffer, context);
				if (amfdata != null)
					put(name, amfdata);
			}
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
				if (className != null && className.length() > 0)
				{
					outBuffer.write(DATA_TYPE_TYPED_OBJECT);
					// Typed objects carry their class name right after the marker.
					outBuffer.writeUTF(className);
				}
				else
					outBuffer.write(DATA_TYPE_OBJECT);
				for (Iterator<String> iterator = order.iterator(); iterator.hasNext();)
				{
					String name = iterator.next();
					outBuffer.writeUTF(name);
					members.get(name).serialize(outBuffer, context);
				}
				// An empty name followed by the end marker closes the AMF0 object.
				outBuffer.writeShort(0);
				outBuffer.write(DATA_TYPE_OBJECT_END);
			}
			else
			{
				outBuffer.write(AMF3_TYPE_OBJECT);
				// The reference check comes before anything else is written, so a repeat of the
				// same instance costs only the marker and a reference; index 3 writes 6.
				int objRef = context.getObjectReference(this);
				if (objRef >= 0)
				{
					AMF3Utils.serializeInt(outBuffer, objRef << 1);
					return;
				}
				String traitsName = className == null ? "" : className;
				// Traits are keyed only by class name, so every later object of the same class, or
				// every unnamed object, reuses the first traits entry as (index << 2) | 1; index 1
				// writes 5.
				int traitsRef = context.getTraitsReference(traitsName);
				if (traitsRef >= 0)
					AMF3Utils.serializeInt(outBuffer, (traitsRef << 2) | 1);
				else
				{
					// inline traits, dynamic, no sealed members
					AMF3Utils.serializeInt(outBuffer, 0x0B);
					// The class name follows the header and is empty for an anonymous object.
					context.writeString(outBuffer, traitsName);
				}
				for (Iterator<String> iterator = order.iterator(); iterator.hasNext();)
				{
					String name = iterator.next();
					// Empty names are skipped because an empty name marks the end of the dynamic
					// members.
					if (name.length() == 0)
						continue;
					context.writeString(outBuffer, name);
					members.get(name).serialize(outBuffer, context);
				}
				// The empty string ends the dynamic member list, matching the reader's loop.
				AMF3Utils.serializeZeroLengthString(outBuffer);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize: " + e.toString());
		}
	}

	public String toString()
	{
		StringBuffer output = new StringBuffer();
		output.append("{");
		int x = 0;
		for (Iterator<String> iterator = order.iterator(); iterator.hasNext();)
		{
			String name = iterator.next();
			AMFData data = members.get(name);
			if (x > 0)
				output.append(", ");
			output.append(name).append(": ").append(data == null ? null : data.toString());
			x++;
		}
		output.append("}");
		return output.toString();
	}
}

/*
 * Holds one named slot of a shared object: its AMF value, a slot version, the owning object's
 * version, and the last operation and client id recorded against it. Values arrive either as raw
 * AMF bytes through setData, which deserializes them, or already decoded. A null or empty input
 * becomes an empty AMFDataItem rather than null. flush writes the slot as indented text lines,
 * with the value serialized as AMF3 and Base64-encoded. The static load reads such an element
 * back, rebuilding the slot through the same constructor and setters.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot
{
	/**
	 * Both default to 0 and change only through their setters. load restores lastOperation but not
	 * lastClientId.
	 */
	int lastOperation = 0;
	int lastClientId = 0;

	String name;
	AMFData data;
	/**
	 * slotVersion counts changes to this slot via incSlotVersion. soVersion is reset to 0 by init
	 * whatever the arguments.
	 */
	int slotVersion;
	int soVersion;

	public SharedObjectSlot(String slotName)
	{
		init(slotName, null, 0);
	}

	/**
	 * Despite the parameter name, the string becomes the slot name. A null value becomes an empty
	 * AMFDataItem.
	 */
	public SharedObjectSlot(String soName, AMFData slotValue)
	{
		init(soName, slotValue, 0);
	}

	/**
	 * Resets name, value, slotVersion and soVersion together. lastOperation and lastClientId are
	 * left as they are.
	 */
	public void init(String slotName, AMFData slotValue, int slotVersion)
	{
		name = slotName;

		soVersion = 0;
		if (slotValue == null)
			data = new AMFDataItem();
		else
			data = slotValue;

		this.slotVersion = slotVersion;
	}

	public AMFData getData()
	{
		return data;
	}

	public void setData(byte[] pValue)
	{
		setData(pValue, null);
	}

	/**
	 * Null and zero-length payloads both give an empty AMFDataItem, so getData is non-null after
	 * either.
	 */
	public void setData(byte[] pValue, AMFDataContextDeserialize contextDeserialize)
	{
		if (pValue == null)
			data = new AMFDataItem();
		else if (pValue.length == 0)
			data = new AMFDataItem();
		else
		{
			ByteBuffer byteBuffer = ByteBuffer.wrap(pValue);

			// data is cleared first, so if deserialization throws, the slot is left holding null
			// rather than its previous value. flush has a separate branch for that null.
			data = null;
			try
			{
				// With no context supplied, a fresh one is created for this payload alone.
				if (contextDeserialize == null)
					contextDeserialize = AMFData.createContextDeserialize();
				
				data = AMFData.deserializeInnerObject(byteBuffer, contextDeserialize);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 36 - 30) + e.toString());
				e.printStackTrace();
			}
		}
	}

	public void setData(AMFData data)
	{
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public int getSlotVersion()
	{
		return slotVersion;
	}

	public void setSlotVersion(int slotVersion)
	{
		this.slotVersion = slotVersion;
	}

	public void incSlotVersion()
	{
		slotVersion++;
	}

	public int getSoVersion()
	{
		return soVersion;
	}

	public void setSoVersion(int soVersion)
	{
		this.soVersion = soVersion;
	}

	public int getLastOperation()
	{
		return lastOperation;
	}

	public void setLastOperation(int lastOperation)
	{
		this.lastOperation = lastOperation;
	}

	public int getLastClientId()
	{
		return lastClientId;
	}

	public void setLastClientId(int lastClientId)
	{
		this.lastClientId = lastClientId;
	}

	/**
	 * Writes name, slot version, object version, last operation, last client id and then the data,
	 * one per line, each prefixed by indent. Any exception is logged, so a slot may be only partly
	 * written.
	 */
	public void flush(PrintWriter osw, String indent)
	{
		try
		{
			osw.println(indent + FileChunk.lastIndexOf(18 - 31, "") + name + Base64.endsWith("", 742 / 210));
			osw.println(indent + FileChunk.lastIndexOf(202 / 51, "") + slotVersion + Base64.endsWith("", -32 - 17));
			osw.println(indent + FileChunk.lastIndexOf(14 + 115, "") + soVersion + FileChunk.lastIndexOf(-61 - 48, ""));
			osw.println(indent + Base64.endsWith("", 714 / 162) + lastOperation + Base64.endsWith("", 62 - -60));
			osw.println(indent + Base64.endsWith("", 1498 / 218) + lastClientId + FileChunk.lastIndexOf(23 * 23, ""));

			if (data == null)
				osw.println(indent + Base64.endsWith("", -61 - 50));
			else
			{
				AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(3);
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				// The AMF3 type marker is written ahead of the value, and the serialize context is
				// created for version 3 to match it.
				dos.write(AMFData.DATA_TYPE_AMF3);
				data.serialize(dos, contextSerialize);

				byte[] bytes = baos.toByteArray();

				// base64 starts as a fallback text, which is kept if encoding throws, so a data
				// line is still written.
				String base64 = FileChunk.lastIndexOf(-2 - -47, "");
				try
				{
					if (bytes != null)
						base64 = Base64.encodeBytes(bytes);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.endsWith("", 715 / 164) + e.toString());
				}
				osw.println(indent + FileChunk.lastIndexOf(10 + 126, "") + base64 + FileChunk.lastIndexOf(116 + 96, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(FileChunk.lastIndexOf(35 * 9, "") + e.toString());
		}
	}

	/**
	 * Returns null unless all six child nodes are present and the numeric fields parse as
	 * integers. Any exception in the outer block is logged and also gives null.
	 */
	public static SharedObjectSlot load(Element slotElem)
	{
		SharedObjectSlot soSlot = null;
		try
		{
			Node slotNameElem = XMLUtils.getNodeByTagName(slotElem, Base64.endsWith("", 1171 / 247));
			Node slotVersionElem = XMLUtils.getNodeByTagName(slotElem, Base64.endsWith("", 35 * 3));
			Node soVersionElem = XMLUtils.getNodeByTagName(slotElem, Base64.endsWith("", 37 - -7));
			Node lastOperationElem = XMLUtils.getNodeByTagName(slotElem, Base64.endsWith("", 68 + 110));
			Node lastClientIdElem = XMLUtils.getNodeByTagName(slotElem, Base64.endsWith("", 407 / 61));
			Node dataElem = XMLUtils.getNodeByTagName(slotElem, Base64.endsWith("", 617 / 95));

			if (slotNameElem != null && slotVersionElem != null && soVersionElem != null && lastOperationElem != null && lastClientIdElem != null && dataElem != null)
			{
				String name = XMLUtils.getNodeValue(slotNameElem);
				String slotVersionStr = XMLUtils.getNodeValue(slotVersionElem);
				String soVersionStr = XMLUtils.getNodeValue(soVersionElem);
				String lastOperationStr = XMLUtils.getNodeValue(lastOperationElem);
				String lastClientIdStr = XMLUtils.getNodeValue(lastClientIdElem);
				String base64 = XMLUtils.getNodeValue(dataElem);

				int slotVersion = Integer.parseInt(slotVersionStr);
				int soVersion = Integer.parseInt(soVersionStr);
				int lastOperation = Integer.parseInt(lastOperationStr);
				Integer.parseInt(lastClientIdStr);

				AMFData data = null;
				// When the stored data equals this marker text, data stays null and the
				// constructor substitutes an empty AMFDataItem.
				if (!base64.equals(FileChunk.lastIndexOf(12 + 25, "")))
				{
					byte[] bytes = null;
					try
					{
						bytes = Base64.decode(base64);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.endsWith("", -4 - 9) + e.toString());
					}

					// A Base64 failure leaves bytes null. The slot then gets an empty value rather
					// than aborting the whole load.
					if (bytes != null)
					{
						if (bytes == null)
							data = new AMFDataItem();
						else if (bytes.length == 0)
							data = new AMFDataItem();
						else
						{
							ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);

							try
							{
								AMFDataContextDeserialize contextDeserialize = AMFData.createContextDeserialize();
								
								// A failure here likewise leaves data null, which the constructor
								// turns into an empty AMFDataItem.
								data = AMFData.deserializeInnerObject(byteBuffer, contextDeserialize);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(805 / 184, "") + e.toString());
								e.printStackTrace();
							}
						}
					}
				}

				// The constructor calls init, which zeroes soVersion and slotVersion, so the
				// stored versions must be applied afterwards through the setters.
				soSlot = new SharedObjectSlot(name, data);
				soSlot.setSlotVersion(slotVersion);
				soSlot.setSoVersion(soVersion);
				soSlot.setLastOperation(lastOperation);

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(Base64.endsWith("", -16 - 23) + e.toString());
		}

		return soSlot;
	}
}

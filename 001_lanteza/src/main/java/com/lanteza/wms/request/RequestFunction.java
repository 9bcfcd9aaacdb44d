/*
 * Assembles one incoming message from chunk payloads and decodes its AMF body on demand. The
 * receiver sets size, type, source and timecode and calls addData once per chunk; isPartial stays
 * true until the received count reaches size. getMessage parses the bytes and caches the result
 * until more data arrives.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

/**
 * One received RTMP message (command, data or shared object), assembled from its chunks.
 */
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = -1;
	private int headerSize = 0;
	private byte[] data = null;
	/**
	 * Bytes received so far; the data array may be longer than this.
	 */
	private int level = 0;
	private AMFDataList message = null;

	public RequestFunction()
	{
	}

	/** Appends payload bytes */
	public void addData(byte[] buffer, int offset, int len)
	{
		if (data == null)
			data = new byte[Math.max(size, len)];
		if (level + len > data.length)
		{
			byte[] newData = new byte[level + len];
			System.arraycopy(data, 0, newData, 0, level);
			data = newData;
		}
		System.arraycopy(buffer, offset, data, level, len);
		level += len;
		message = null;
	}

	/** True while fewer bytes than the message size have arrived */
	public boolean isPartial()
	{
		return level < size;
	}

	public byte[] getData()
	{
		if (data == null)
			return new byte[0];
		// A full array is returned itself, not copied, so callers share it with this object.
		if (data.length == level)
			return data;
		byte[] ret = new byte[level];
		System.arraycopy(data, 0, ret, 0, level);
		return ret;
	}

	/**
	 * The AMF values of a command or data message. AMF3 messages (17, 15) start with a format byte.
	 */
	public AMFDataList getMessage()
	{
		if (message == null && data != null && level > 0)
		{
			try
			{
				int offset = (type == 17 || type == 15) ? 1 : 0;
				// A one-byte AMF3 message has nothing after its format byte, so message stays
				// null.
				if (level > offset)
					message = new AMFDataList(ByteBuffer.wrap(data, offset, level - offset));
			}
			catch (Exception e)
			{
				// On a parse error message stays null, so the next call parses again.
				WMSLoggerFactory.getLogger(RequestFunction.class).error("RequestFunction.getMessage: " + e.toString());
			}
		}
		return message;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public String toString()
	{
		return "RequestFunction type:" + type + " src:" + src + " size:" + size + " tc:" + timecode;
	}
}

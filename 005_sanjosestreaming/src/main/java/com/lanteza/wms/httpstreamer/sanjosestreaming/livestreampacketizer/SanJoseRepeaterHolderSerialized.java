/*
 * Plain carrier whose public fields the producer sets directly, with the getters only reading
 * them; the header and the payload are each an array, offset and length, so both can point into
 * larger arrays.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

/**
 * A repeater item ready to be sent to an edge: the serialized item header and the payload
 * bytes that follow it, with the packet type and timecode to send them under.
 */
public class SanJoseRepeaterHolderSerialized
{
	public long timecode = 0;
	public int type = 0;
	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;
	public byte[] data = null;
	public int doffset = 0;
	public int dlen = 0;

	public long getTimecode()
	{
		return timecode;
	}

	public int getType()
	{
		return type;
	}

	public byte[] getHeader()
	{
		return header;
	}

	public int getHoffset()
	{
		return hoffset;
	}

	public int getHlen()
	{
		return hlen;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDoffset()
	{
		return doffset;
	}

	public int getDlen()
	{
		return dlen;
	}
}

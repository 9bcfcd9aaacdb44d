/*
 * Carries one holder as sent to edge servers: packet type, timecode and header bytes taken as
 * header[hoffset..hoffset+hlen]. toString leaves the bytes out.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

/**
 * A DVR repeater holder in the form sent to the edge servers: the packet type, its timecode
 * and the serialized header bytes (header[hoffset..hoffset+hlen]).
 */
public class DvrRepeaterHolderSerialized
{
	public int type = 0;
	public long timecode = 0;
	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;

	public DvrRepeaterHolderSerialized()
	{
	}

	public String toString()
	{
		return "{type:" + type + " timecode:" + timecode + " hlen:" + hlen + "}";
	}
}

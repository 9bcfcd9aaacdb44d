/*
 * Holds one matching of DVR time, packet time and UTC time, and reads and writes it in a fixed
 * binary layout with an optional UTF-8 name. getTime picks one of the three times by time scale,
 * which lets the manifest time map and the chunk spans convert between scales.
 */
package com.lanteza.wms.dvr;

import java.nio.ByteBuffer;

/**
 * One point of the mapping between DVR time, packet time and UTC (wall clock) time.
 * A new record is made each time the packet time line of a recorded stream is reset.
 */
public class TimeMapRecord
{
	protected static final byte SERIALIZE_VERSION = 1;

	public long dvrTime = 0;
	public long packetTimecode = 0;
	public long utcTimecode = 0;
	public String name = null;

	public TimeMapRecord()
	{
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode)
	{
		this(dvrTime, packetTimecode, utcTimecode, null);
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode, String name)
	{
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = utcTimecode;
		this.name = name;
	}

	private byte[] getNameBytes()
	{
		// Null and empty names both give null, so both serialize with length 0 and read back as a
		// null name.
		if (name == null || name.length() == 0)
			return null;
		try
		{
			return name.getBytes("UTF-8");
		}
		catch (Exception e)
		{
			return name.getBytes();
		}
	}

	/**
	 * byte version, long dvrTime, long packetTimecode, long utcTimecode, int nameLength, bytes name
	 */
	public int getSerializeSize()
	{
		byte[] nameBytes = getNameBytes();
		// Example: name "cam" gives 1 + 8 + 8 + 8 + 4 + 3 = 32 bytes; a null or empty name gives
		// 29.
		return 1 + 8 + 8 + 8 + 4 + (nameBytes == null ? 0 : nameBytes.length);
	}

	/**
	 * Serialize into the buffer at the given offset. Returns the offset after the record.
	 */
	public int serialize(byte[] b, int offset)
	{
		byte[] nameBytes = getNameBytes();
		// The wrapped buffer starts at position offset, so the returned position is an absolute
		// index into b: offset 10 with no name returns 39. If b is too short, ByteBuffer throws
		// BufferOverflowException partway through. Numbers are big-endian, the ByteBuffer default.
		ByteBuffer bb = ByteBuffer.wrap(b, offset, b.length - offset);
		bb.put(SERIALIZE_VERSION);
		bb.putLong(dvrTime);
		bb.putLong(packetTimecode);
		bb.putLong(utcTimecode);
		if (nameBytes == null)
			bb.putInt(0);
		else
		{
			bb.putInt(nameBytes.length);
			bb.put(nameBytes);
		}
		return bb.position();
	}

	public void deserialize(byte[] b, int offset, int len)
	{
		ByteBuffer bb = ByteBuffer.wrap(b, offset, len);
		// Steps past the version byte without checking its value.
		bb.get();
		dvrTime = bb.getLong();
		packetTimecode = bb.getLong();
		utcTimecode = bb.getLong();
		// Cleared first so a reused record keeps no earlier name when the stored length is 0.
		name = null;
		int nameLen = bb.getInt();
		if (nameLen > 0)
		{
			byte[] nameBytes = new byte[nameLen];
			bb.get(nameBytes);
			try
			{
				name = new String(nameBytes, "UTF-8");
			}
			catch (Exception e)
			{
				name = new String(nameBytes);
			}
		}
	}

	/**
	 * Time of this record in the given time scale
	 */
	public long getTime(IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return packetTimecode;
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return utcTimecode;
		// Null or any other scale falls through to DVR time.
		return dvrTime;
	}

	public String toString()
	{
		return "{dvr:" + dvrTime + " packet:" + packetTimecode + " utc:" + utcTimecode + (name == null ? "" : " name:" + name) + "}";
	}
}

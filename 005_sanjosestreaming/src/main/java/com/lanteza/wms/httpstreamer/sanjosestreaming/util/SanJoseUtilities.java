/*
 * Static helpers for fragment and bootstrap writers; the two constants are the FLV tag header
 * length and the length of the trailing size field that holderToRTMPBlock writes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

/**
 * Helpers for building fragments and bootstrap boxes.
 */
public class SanJoseUtilities
{
	public static final int FLVTAGHEADERSIZE = 11;
	public static final int FLVTAGFOOTERSIZE = 4;

	// length of a string in a bootstrap box: its bytes and the terminating zero
	public static int getABSTStringLength(String str)
	{
		// Counts bytes in the platform default charset, so "abc" gives 4 and null gives 1, only
		// the zero.
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	/**
	 * Turns a packet holder into the FLV tag stored in a fragment's mdat: an 11 byte tag header
	 * (type, payload size, timecode with its extension byte, stream id), the payload and the
	 * 4 byte size of the whole tag. Returns null when the holder carries no packet.
	 */
	public static byte[] holderToRTMPBlock(SanJosePacketHolder packetHolder)
	{
		if (packetHolder == null)
			return null;

		AMFPacket packet = packetHolder.getPacket();
		if (packet == null)
			return null;

		byte[] payload = packet.getData();
		// The size is clamped to the array: a packet claiming 120 bytes over a 100 byte array
		// copies 100, and a null array yields an empty 15 byte tag.
		int size = packet.getSize();
		if (payload == null)
			size = 0;
		else if (size > payload.length)
			size = payload.length;

		long timecode = packetHolder.getTimecode();
		int type = packetHolder.getType();

		byte[] data = new byte[FLVTAGHEADERSIZE + size + FLVTAGFOOTERSIZE];
		int i = 0;
		data[i++] = (byte)type;
		data[i++] = (byte)(0xFF & (size >> 16));
		data[i++] = (byte)(0xFF & (size >> 8));
		data[i++] = (byte)(0xFF & size);

		// Lower 24 bits big-endian, then bits 24 to 31 as the extension byte: timecode 0x01234567
		// is written 23 45 67 01.
		data[i++] = (byte)(0xFF & (timecode >> 16));
		data[i++] = (byte)(0xFF & (timecode >> 8));
		data[i++] = (byte)(0xFF & timecode);
		data[i++] = (byte)(0xFF & (timecode >> 24));

		data[i++] = 0;
		data[i++] = 0;
		data[i++] = 0;

		if (size > 0)
			System.arraycopy(payload, 0, data, i, size);
		i += size;

		// Counts header and payload but not itself: a 100 byte payload gives 111, stored in a 115
		// byte array.
		int tagSize = size + FLVTAGHEADERSIZE;
		data[i++] = (byte)(0xFF & (tagSize >> 24));
		data[i++] = (byte)(0xFF & (tagSize >> 16));
		data[i++] = (byte)(0xFF & (tagSize >> 8));
		data[i++] = (byte)(0xFF & tagSize);

		return data;
	}
}

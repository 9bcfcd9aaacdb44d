/*
 * The array is public and shared, so writing into it would change the stuffing for every user.
 */
package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

// Stuffing bytes (0xFF) for MPEG-TS adaptation fields, at least one transport packet long
public class RTPMPEGTSFill
{
	public static final byte[] FILL = new byte[188];

	static
	{
		Arrays.fill(FILL, (byte)0xFF);
	}
}

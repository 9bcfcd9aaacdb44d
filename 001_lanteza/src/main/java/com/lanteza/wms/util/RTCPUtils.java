/*
 * Builds RTCP sender report bytes by copying a template and writing the sender fields into it, and
 * converts wall-clock milliseconds to 64-bit NTP timestamps.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils
{
	protected static final long msb0baseTime = 2085978496000L;	// 2036-02-07, 06:28:16 UTC
	protected static final long msb1baseTime = -2208988800000L;		// 1900-01-01, 00:00:00 UTC
	// SSRC 4bytes at offset 4
	public static final byte[] SR_PACKET = {};
	
	/**
	 * After the copy, the fields are written big-field-by-field at fixed offsets: SSRC at 4 (4
	 * bytes), NTP timestamp at 8 (8 bytes), RTP timestamp at 16, packet count at 20 and octet
	 * count at 24 (4 bytes each).
	 */
	public static byte[] createSenderReport(RTPTrack rtpTrack, long ntpTimestamp, long rtpTimestamp, long packetCount, long octetCount)
	{
		byte[] data = null;
		try
		{
			data = new byte[SR_PACKET.length];
			System.arraycopy(SR_PACKET, 0, data, 0, data.length);

			int dataOffset = 4;
			BufferUtils.longToByteArray(rtpTrack.getSSRC(), data, dataOffset, 4);
			dataOffset+=4;
			BufferUtils.longToByteArray(ntpTimestamp, data, dataOffset, 8);
			dataOffset+=8;
			BufferUtils.longToByteArray(rtpTimestamp, data, dataOffset, 4);
			dataOffset+=4;
			BufferUtils.longToByteArray(packetCount, data, dataOffset, 4);
			dataOffset+=4;
			BufferUtils.longToByteArray(octetCount, data, dataOffset, 4);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPUtils.class).error(Base64.endsWith("", (9*33))+e.toString());
			e.printStackTrace();
		}
		
		return data;
	}

	/**
	 * Takes milliseconds since 1970; times before msb0baseTime count from 1900 and set the top
	 * seconds bit, later times count from msb0baseTime with that bit clear.
	 */
	public static long toNtpTime(long wallClockTime)
	{
		boolean useBase1 = wallClockTime < msb0baseTime;

		long baseTime;
		if( useBase1 )
			baseTime = wallClockTime - msb1baseTime;
		else
			baseTime = wallClockTime - msb0baseTime;

		long seconds = baseTime / 1000L;
		// The millisecond remainder is scaled to a 32-bit fraction, so 500 ms gives 2^31.
		long fraction = ((baseTime % 1000) * ((long)1<<32)) / 1000L;

		// For wallClockTime 0, baseTime is 2208988800000, seconds 2208988800 and fraction 0; that
		// seconds value already exceeds 2^31, so the OR changes nothing.
		if( useBase1 )
			seconds |= 0x80000000L;

		// Time is now stored in high-order and low-order bytes
		long time = (seconds<<32) | fraction;
		return time;
	}
	
}

/*
 * set keeps the last raw sequence number and adds the signed distance from it. As a result, value
 * follows the latest packet, and it moves back for a late packet. longValue is -1 before the first
 * packet.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

// Extends the 16 bit RTP sequence number of incoming packets to a continuous 64 bit value across wraps
public class RTPSequence
{
	private long value = -1;
	private long lastSeq = -1;

	public RTPSequence()
	{
	}

	public void handleRTPPacket(RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (buffer == null || length < 4)
			return;
		int seq = ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
		set(seq);
	}

	public void set(int seq)
	{
		if (lastSeq == -1)
		{
			value = seq;
		}
		else
		{
			int delta = (int)(seq - lastSeq);
			// From 65535 to 0, delta -65535 becomes +1. From 5 to a late 65534, delta 65529
			// becomes -7.
			if (delta < -0x8000)
				delta += 0x10000;
			else if (delta > 0x8000)
				delta -= 0x10000;
			value += delta;
		}
		lastSeq = seq;
	}

	public long longValue()
	{
		return value;
	}
}

/*
 * A plain holder with public fields; both fields stay null until a caller fills them.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.List;

// The H.264 parameter sets (one SPS, any number of PPS) found in a packet
public class RTPPacketCodecConfigInfo
{
	public byte[] sps = null;
	public List<byte[]> ppss = null;

	public RTPPacketCodecConfigInfo()
	{
	}
}

/*
 * init stores the context and reads the report interval. sendRTCP uses the time of the last report
 * to decide whether a new one is due. When it is, buildReport writes a compound packet, a 28 byte
 * sender report followed by a padded SDES, and passes it to the track. Packet and octet counts
 * come from the packetizer, and the NTP time comes from the track's RTPStream.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

// Sends an RTCP sender report with a CNAME source description (RFC 3550 6.4.1, 6.5) for the
// track a packetizer feeds, before the first packet and then at a fixed interval
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final String PROP_INTERVAL = "";
	public static final int DEFAULT_INTERVAL = 5000;

	private IApplicationInstance appInstance = null;
	private RTPSession rtpSession = null;
	private IRTPPacketizer packetizer = null;
	/**
	 * Milliseconds between reports; a value of 0 or less means only the first report is ever sent.
	 */
	private int interval = DEFAULT_INTERVAL;
	/**
	 * Stays -1 until the first report, so the first call for an RTCP track always sends.
	 */
	private long lastSendTime = -1;

	public RTPPacketizerRTCPSender()
	{
	}

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		this.appInstance = appInstance;
		this.rtpSession = rtpSession;
		this.packetizer = packetizer;
		if (appInstance != null)
		{
			WMSProperties props = appInstance.getRTPProperties();
			if (props != null)
				interval = props.getPropertyInt(PROP_INTERVAL, interval);
		}
	}

	public int sendRTCP(OutputStream os, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long absTimecode)
	{
		int writeCount = 0;
		try
		{
			if (rtpTrack == null || !rtpTrack.isRTCP())
				return 0;

			long now = System.currentTimeMillis();
			if (lastSendTime != -1 && (interval <= 0 || (now - lastSendTime) < interval))
				return 0;
			// Set before building the report, so a failed send still waits a full interval before
			// the next try.
			lastSendTime = now;

			// A null argument falls back to the packetizer given to init.
			if (packetizer == null)
				packetizer = this.packetizer;

			byte[] report = buildReport(packetizer, rtpTrack, absTimecode);
			writeCount = rtpTrack.sendRCTPMessage(os, report, 0, report.length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSender.class).error("RTPPacketizerRTCPSender.sendRTCP: " + e.toString());
		}
		return writeCount;
	}

	private final byte[] buildReport(IRTPPacketizer packetizer, RTPTrack rtpTrack, long absTimecode)
	{
		long ssrc = rtpTrack.getSSRC();
		int timescale = rtpTrack.getTimescale();
		// 90000 is used when the track has no timescale.
		if (timescale <= 0)
			timescale = 90000;

		RTPStream rtpStream = rtpTrack.getRTPStream();
		long ntpTime = rtpStream == null ? 0 : rtpStream.getNormalizedNTPTimecode(absTimecode);
		// Milliseconds scaled to the track clock; for example, 2000 ms at 90000 Hz gives 180000,
		// and the value is cut to 32 bits when written.
		long rtpTimestamp = (absTimecode * timescale) / 1000L;

		byte[] cname = Long.toHexString(ssrc).getBytes();
		// Header 4, SSRC 4, item type and length 2, name, then at least one zero byte. An 8
		// character name gives 19 bytes, padded to 20, for a 48 byte buffer.
		int sdesLen = 4 + 4 + 2 + cname.length + 1;
		int sdesPadded = (sdesLen + 3) & ~3;

		byte[] buf = new byte[28 + sdesPadded];

		// sender report without report blocks
		buf[0] = (byte)0x80;
		buf[1] = (byte)200;
		// Version 2 with no report blocks; the length is in 32 bit words minus one, so 28 bytes
		// gives 6.
		BufferUtils.longToByteArray(6, buf, 2, 2);
		BufferUtils.longToByteArray(ssrc, buf, 4, 4);
		// The upper half of the 64 bit NTP value goes in the seconds word and the lower half in
		// the fraction word.
		BufferUtils.longToByteArray((ntpTime >>> 32) & 0xFFFFFFFFL, buf, 8, 4);
		BufferUtils.longToByteArray(ntpTime & 0xFFFFFFFFL, buf, 12, 4);
		BufferUtils.longToByteArray(rtpTimestamp & 0xFFFFFFFFL, buf, 16, 4);
		// Packet and octet counts are cut to their low 32 bits.
		BufferUtils.longToByteArray(packetizer == null ? 0 : packetizer.getPacketCount() & 0xFFFFFFFFL, buf, 20, 4);
		BufferUtils.longToByteArray(packetizer == null ? 0 : packetizer.getRTCPOctetCount() & 0xFFFFFFFFL, buf, 24, 4);

		// source description with one CNAME item
		int pos = 28;
		buf[pos] = (byte)0x81;
		buf[pos + 1] = (byte)202;
		// Version 2 with one chunk; for a 20 byte SDES the length field is 4.
		BufferUtils.longToByteArray((sdesPadded / 4) - 1, buf, pos + 2, 2);
		BufferUtils.longToByteArray(ssrc, buf, pos + 4, 4);
		// Item type 1 is CNAME; the length byte fits, since a hex long has at most 16 characters.
		buf[pos + 8] = 1;
		buf[pos + 9] = (byte)cname.length;
		System.arraycopy(cname, 0, buf, pos + 10, cname.length);
		// the rest stays zero: end of item list and padding

		return buf;
	}
}

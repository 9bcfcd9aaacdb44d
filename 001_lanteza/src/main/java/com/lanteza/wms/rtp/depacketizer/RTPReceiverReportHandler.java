/*
 * handleRTPPacket updates the counters from each packet header. When REPORT_INTERVAL ms have
 * passed, it builds a report and sends it. RTCPHandler supplies the last sender report through
 * setLastSenderReport, which lets the report carry LSR and DLSR. The public methods synchronize on
 * the handler, so both paths share the fields under one lock.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSSRCGeneratorSingleton;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

// Keeps the reception statistics of one incoming RTP track (RFC 3550 appendix A.3 and A.8) and
// sends RTCP receiver reports to the sender when the track has its own RTCP port
public class RTPReceiverReportHandler
{
	public static final int REPORT_INTERVAL = 5000;
	private static final int RTP_SEQ_MOD = 1 << 16;

	/**
	 * This handler's own SSRC, drawn from RTPSSRCGeneratorSingleton when the first report is
	 * built.
	 */
	private long reporterSSRC = -1;
	private long senderSSRC = 0;
	private boolean first = true;
	private int maxSeq = 0;
	/**
	 * Holds the number of sequence wraps times 65536, so cycles + maxSeq is the extended highest
	 * sequence number.
	 */
	private long cycles = 0;
	private int baseSeq = 0;
	private long received = 0;
	/**
	 * Values as of the previous report; their differences give the loss fraction for the latest
	 * interval.
	 */
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	/**
	 * Last transit time in RTP clock units; it stays -1 until a packet arrives on a track with a
	 * known timescale.
	 */
	private long transit = -1;
	private double jitter = 0;
	private long lastReportTime = -1;
	private long lastSenderReport = 0;
	private long lastSenderReportTime = -1;

	public RTPReceiverReportHandler()
	{
	}

	// the middle 32 bits of the NTP time of the last sender report and when it came (RTCPHandler)
	public synchronized void setLastSenderReport(long lastSenderReport, long receiveTime)
	{
		this.lastSenderReport = lastSenderReport;
		this.lastSenderReportTime = receiveTime;
	}

	public synchronized void handleRTPPacket(SocketAddress senderAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		try
		{
			if (data == null || length < 12)
				return;

			// Header fields: sequence number in bytes 2-3, timestamp in 4-7 and sender SSRC in
			// 8-11. Every packet overwrites the SSRC.
			int seq = ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
			long timestamp = BufferUtils.byteArrayToLong(data, offset + 4, 4);
			senderSSRC = BufferUtils.byteArrayToLong(data, offset + 8, 4);
			long now = System.currentTimeMillis();

			if (first)
			{
				baseSeq = seq;
				maxSeq = seq;
				first = false;
				lastReportTime = now;
			}
			else
			{
				// For example, maxSeq 65530 and seq 3 give delta 9, so the packet is ahead.
				// Because 3 < 65530 this is a wrap, and cycles grows by 65536.
				int delta = (seq - maxSeq + RTP_SEQ_MOD) % RTP_SEQ_MOD;
				// A packet more than half the range behind maxSeq still counts as received but
				// leaves maxSeq unchanged; a duplicate (delta 0) also counts.
				if (delta < 0x8000)
				{
					if (seq < maxSeq)
						cycles += RTP_SEQ_MOD;
					maxSeq = seq;
				}
			}
			received++;

			int timescale = track == null ? 0 : track.getTimescale();
			if (timescale > 0)
			{
				// Arrival time in RTP clock units; at 8000 Hz, for example, each ms is 8 units.
				// The change in transit updates the jitter by J += (|D| - J) / 16.
				long arrival = (now * timescale) / 1000L;
				long packetTransit = arrival - timestamp;
				if (transit != -1)
				{
					// Casting the difference to int stops a 32 bit timestamp wrap from showing up
					// as a huge jump.
					long d = Math.abs((long)(int)(packetTransit - transit));
					jitter += (d - jitter) / 16.0;
				}
				transit = packetTransit;
			}

			// lastReportTime moves forward even when sendReport returns without sending anything.
			if (track != null && (now - lastReportTime) >= REPORT_INTERVAL)
			{
				lastReportTime = now;
				sendReport(track);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPReceiverReportHandler.class).error("RTPReceiverReportHandler.handleRTPPacket: " + e.toString());
		}
	}

	private final long getExtendedHighestSeq()
	{
		return cycles + maxSeq;
	}

	// builds an RTCP receiver report with one report block (RFC 3550 6.4.2)
	private final byte[] buildReport()
	{
		if (reporterSSRC == -1)
			reporterSSRC = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();

		long extendedMax = getExtendedHighestSeq();
		// For example, baseSeq 100 with one wrap and maxSeq 100 gives an extended max of 65636 and
		// 65537 expected.
		long expected = extendedMax - baseSeq + 1;
		long lost = expected - received;
		// Cumulative loss goes into a signed 24 bit field, so it is clamped; it turns negative
		// when duplicates push received above expected.
		if (lost > 0x7FFFFF)
			lost = 0x7FFFFF;
		else if (lost < -0x800000)
			lost = -0x800000;

		long expectedInterval = expected - expectedPrior;
		expectedPrior = expected;
		long receivedInterval = received - receivedPrior;
		receivedPrior = received;
		long lostInterval = expectedInterval - receivedInterval;
		int fraction = 0;
		// For example, 100 expected and 90 received since the last report means 10 lost, giving
		// fraction 10*256/100 = 25. It is 0 when nothing was lost.
		if (expectedInterval > 0 && lostInterval > 0)
			fraction = (int)((lostInterval << 8) / expectedInterval);

		byte[] buf = new byte[32];
		buf[0] = (byte)0x81;
		buf[1] = (byte)201;
		BufferUtils.longToByteArray(7, buf, 2, 2);
		BufferUtils.longToByteArray(reporterSSRC, buf, 4, 4);
		BufferUtils.longToByteArray(senderSSRC, buf, 8, 4);
		buf[12] = (byte)(fraction & 0xFF);
		BufferUtils.longToByteArray(lost & 0xFFFFFF, buf, 13, 3);
		BufferUtils.longToByteArray(extendedMax & 0xFFFFFFFFL, buf, 16, 4);
		BufferUtils.longToByteArray(((long)jitter) & 0xFFFFFFFFL, buf, 20, 4);
		// LSR and DLSR (in 1/65536 s) stay zero until a sender report has come
		if (lastSenderReportTime >= 0)
		{
			// DLSR is in 1/65536 s, so 500 ms since the sender report gives 32768.
			BufferUtils.longToByteArray(lastSenderReport, buf, 24, 4);
			BufferUtils.longToByteArray(((System.currentTimeMillis() - lastSenderReportTime) * 65536L / 1000L) & 0xFFFFFFFFL, buf, 28, 4);
		}
		return buf;
	}

	private final void sendReport(RTPTrack track)
	{
		RTPStream rtpStream = track.getRTPStream();
		// Only tracks with their own RTCP port and destination get reports, never interleaved
		// ones. buildReport runs only past these checks, so the interval counters span the time
		// since the last report actually sent.
		if (track.isInterleaved() || track.getRTCPPort() == null || track.getRTCPOutAddress() == null)
			return;
		if (rtpStream == null || rtpStream.getSession() == null)
			return;
		byte[] report = buildReport();
		track.sendRCTPMessage(null, report, 0, report.length);
	}
}

/*
 * handleRTCPPacket walks a compound RTCP packet and hands off two kinds of sub-packet. Sender
 * reports anchor RTP time to a wall clock and also go to the receiver report handler. Source
 * descriptions go to the registered listeners. For each media packet a depacketizer calls
 * isTimeSyncReady and then convertTimeSyncTimecode. That order matters, because the conversion
 * reads the method, stream and timestamps that isTimeSyncReady stored.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

// Parses the incoming RTCP packets of one track (sender reports, source descriptions) and maps the
// track's RTP timestamps to stream timecodes in milliseconds according to the stream's A/V sync method
public class RTCPHandler
{
	/**
	 * RTCP packet type values for a sender report and a source description.
	 */
	public static final int RTCP_SR = 200;
	public static final int RTCP_SDES = 202;

	public static final String SDES_CNAME = "";
	public static final String SDES_NAME = "";
	public static final String SDES_EMAIL = "";
	public static final String SDES_PHONE = "";
	public static final String SDES_LOC = "";
	public static final String SDES_TOOL = "";
	public static final String SDES_NOTE = "";
	public static final String SDES_PRIV = "";

	/**
	 * Indexed by SDES item type. Type 0 ends an item list and is never looked up, types 1 to 8 map
	 * to the names above, and handleSDES names higher types by their number.
	 */
	private static final String[] SDES_NAMES = {null, SDES_CNAME, SDES_NAME, SDES_EMAIL, SDES_PHONE, SDES_LOC, SDES_TOOL, SDES_NOTE, SDES_PRIV};

	// milliseconds between 1900-01-01 (NTP epoch) and 1970-01-01
	private static final long NTP_EPOCH_OFFSET = 2208988800000L;

	// wall clock base (milliseconds) shared by all tracks of one stream so audio and video line up
	private static Map<RTPStream, Long> streamBaseTimes = new WeakHashMap<RTPStream, Long>();

	private IRTPDePacketizer dePacketizer = null;
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();
	/**
	 * Guards the sender report and timing fields below, which both the RTCP path and the
	 * per-packet calls use; streamBaseTimes has its own lock.
	 */
	private Object lock = new Object();

	private boolean srReceived = false;
	private long srWallClock = -1;
	private long srTimestamp = -1;
	/**
	 * Written by isTimeSyncReady and read by convertTimeSyncTimecode, so they reflect the last
	 * track passed in.
	 */
	private int currentSyncMethod = RTPStream.AVSYNCMETHODS_SENDERREPORT;
	private RTPStream currentStream = null;

	/**
	 * Latest packet timestamp; extendTimestamp unwraps sender report timestamps against it.
	 */
	private long lastTimestamp = -1;
	private long firstTimestamp = -1;
	private long firstWallClock = -1;
	private long firstPacketTime = -1;
	private boolean fallbackToSystemClock = false;

	public RTCPHandler(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public void addEventListener(IRTCPEventNotify eventListener)
	{
		synchronized(eventListeners)
		{
			if (!eventListeners.contains(eventListener))
				eventListeners.add(eventListener);
		}
	}

	public void handleRTCPPacket(SocketAddress senderAddress, RTPTrack track, byte[] data, int offset, int dataSize)
	{
		try
		{
			int pos = offset;
			int end = offset + dataSize;
			while (pos + 4 <= end)
			{
				int first = data[pos] & 0xFF;
				// The top two bits must be version 2; the first header that fails this ends
				// parsing of the rest of the packet.
				if (((first >> 6) & 0x03) != 2)
					break;
				int count = first & 0x1F;
				int packetType = data[pos + 1] & 0xFF;
				// The header length counts 32 bit words minus one; for example, 6 gives 28 bytes,
				// the size of a sender report with no blocks.
				int packetLen = (((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF)) * 4 + 4;
				// A length that runs past the buffer is cut to the bytes present, so handlers read
				// only real data and the loop ends.
				if (pos + packetLen > end)
					packetLen = end - pos;

				switch (packetType)
				{
				case RTCP_SR:
					handleSenderReport(track, data, pos, packetLen);
					break;
				case RTCP_SDES:
					handleSDES(track, data, pos, packetLen, count);
					break;
				default:
					break;
				}
				pos += packetLen;
			}
		}
		catch (Exception e)
		{
			// A failure stops the loop, so sub-packets after the failing one are skipped.
			WMSLoggerFactory.getLogger(RTCPHandler.class).error("RTCPHandler.handleRTCPPacket: " + e.toString());
		}
	}

	private final void handleSenderReport(RTPTrack track, byte[] data, int pos, int len)
	{
		if (len < 28)
			return;

		long ntpSeconds = BufferUtils.byteArrayToLong(data, pos + 8, 4);
		long ntpFraction = BufferUtils.byteArrayToLong(data, pos + 12, 4);
		long rtpTimestamp = BufferUtils.byteArrayToLong(data, pos + 16, 4);
		// NTP seconds and a 1/2^32 fraction become Unix milliseconds; for example, a fraction of
		// 0x80000000 adds 500 ms.
		long wallClock = (ntpSeconds * 1000L) + ((ntpFraction * 1000L) >>> 32) - NTP_EPOCH_OFFSET;

		RTPStream rtpStream = track == null ? null : track.getRTPStream();
		boolean resync = rtpStream != null && rtpStream.isResyncAudioVideoOnSR();

		synchronized(lock)
		{
			// Only the first sender report sets the anchor, unless the stream asks to resync on
			// every report.
			if (!srReceived || resync)
			{
				srWallClock = wallClock;
				// Unwrapped against the latest packet timestamp so that it lines up with the
				// extended timestamps given to convertTimeSyncTimecode.
				srTimestamp = extendTimestamp(rtpTimestamp);
				srReceived = true;
			}
		}

		// the track's receiver reports echo this sender report (LSR) and the delay since it came (DLSR)
		RTPReceiverReportHandler receiverReportHandler = dePacketizer == null ? null : dePacketizer.getReceiverReportHandler();
		if (receiverReportHandler != null)
			receiverReportHandler.setLastSenderReport(((ntpSeconds & 0xFFFF) << 16) | (ntpFraction >>> 16), System.currentTimeMillis());
	}

	private final void handleSDES(RTPTrack track, byte[] data, int pos, int len, int count)
	{
		int end = pos + len;
		// Chunks follow the 4 byte header. Each chunk is an SSRC followed by items of type, length
		// and text, and count is the chunk count from the header.
		int chunkPos = pos + 4;
		for (int c = 0; c < count && chunkPos + 4 <= end; c++)
		{
			long ssrc = BufferUtils.byteArrayToLong(data, chunkPos, 4);
			int itemPos = chunkPos + 4;
			Map<String, String> rtcpInfo = new HashMap<String, String>();
			while (itemPos < end)
			{
				int itemType = data[itemPos] & 0xFF;
				if (itemType == 0)
				{
					// end of the item list, skip to the next 32 bit boundary
					itemPos++;
					// Padding is counted from the start of the RTCP packet. If the zero byte
					// leaves the position 3 bytes past a word boundary, one more byte is skipped.
					while (((itemPos - pos) % 4) != 0)
						itemPos++;
					break;
				}
				// A truncated item ends this chunk, and because chunkPos then reaches the end, it
				// also ends the packet.
				if (itemPos + 2 > end)
				{
					itemPos = end;
					break;
				}
				int itemLen = data[itemPos + 1] & 0xFF;
				if (itemPos + 2 + itemLen > end)
				{
					itemPos = end;
					break;
				}
				String value = new String(data, itemPos + 2, itemLen);
				// Type 1 is stored under SDES_CNAME and type 9 under "9"; when a type repeats
				// within a chunk, the last value wins.
				String name = itemType < SDES_NAMES.length ? SDES_NAMES[itemType] : ("" + itemType);
				rtcpInfo.put(name, value);
				itemPos += 2 + itemLen;
			}
			chunkPos = itemPos;
			if (!rtcpInfo.isEmpty())
				notifySDES(track, ssrc, rtcpInfo);
		}
	}

	private final void notifySDES(RTPTrack track, long ssrc, Map<String, String> rtcpInfo)
	{
		List<IRTCPEventNotify> listeners = null;
		synchronized(eventListeners)
		{
			// Listeners are called from a copy, so the list lock is not held during callbacks, and
			// one failing listener does not stop the rest.
			listeners = new ArrayList<IRTCPEventNotify>(eventListeners);
		}
		for (IRTCPEventNotify listener : listeners)
		{
			try
			{
				listener.onSDES(track, ssrc, rtcpInfo);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).error("RTCPHandler.notifySDES: " + e.toString());
			}
		}
	}

	// places a 32 bit RTP timestamp next to the last (rollover extended) timestamp seen on the track
	private final long extendTimestamp(long timestamp32)
	{
		if (lastTimestamp < 0)
			return timestamp32;
		// The signed 32 bit difference picks the nearest unwrapped value. For example, last
		// 0x100000010 and new 0xFFFFFFF0 give delta -32 and result 0xFFFFFFF0, which lies before
		// the wrap.
		int delta = (int)(timestamp32 - (lastTimestamp & 0xFFFFFFFFL));
		return lastTimestamp + delta;
	}

	private final int getAVSyncMethod(RTPTrack track)
	{
		RTPStream rtpStream = track == null ? null : track.getRTPStream();
		return rtpStream == null ? RTPStream.AVSYNCMETHODS_SENDERREPORT : rtpStream.getAVSyncMethod();
	}

	// true once the timestamps of this track can be turned into stream timecodes
	public boolean isTimeSyncReady(RTPTrack track, long timestamp)
	{
		long now = System.currentTimeMillis();
		int avSyncMethod = getAVSyncMethod(track);
		RTPStream rtpStream = track == null ? null : track.getRTPStream();

		synchronized(lock)
		{
			currentSyncMethod = avSyncMethod;
			currentStream = rtpStream;
			lastTimestamp = timestamp;
			if (firstTimestamp < 0)
			{
				firstTimestamp = timestamp;
				firstWallClock = now;
				firstPacketTime = now;
			}

			// These two methods never wait for RTCP.
			if (avSyncMethod == RTPStream.AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == RTPStream.AVSYNCMETHODS_RTPTIMECODE)
				return true;

			if (srReceived)
				return true;

			// A limit of 0 or less, or no stream at all, means waiting for a sender report with no
			// end. With 3000, a track whose first packet came 3001 ms ago switches to first-packet
			// timing.
			int maxWait = rtpStream == null ? 0 : rtpStream.getMaxRTCPWaitTime();
			if (maxWait > 0 && (now - firstPacketTime) > maxWait)
			{
				// The warning is logged once, and the fallback stays on even if a sender report
				// arrives later.
				if (!fallbackToSystemClock)
					WMSLoggerFactory.getLogger(RTCPHandler.class).warn("RTCPHandler: no RTCP sender report within " + maxWait + "ms, timing from the system clock");
				fallbackToSystemClock = true;
				return true;
			}
		}
		return false;
	}

	// converts a (rollover extended) RTP timestamp to a stream timecode in milliseconds
	public long convertTimeSyncTimecode(long timestamp, int timescale)
	{
		// A missing timescale makes the method treat timestamps as milliseconds.
		if (timescale <= 0)
			timescale = 1000;

		int avSyncMethod = RTPStream.AVSYNCMETHODS_SENDERREPORT;
		RTPStream rtpStream = null;

		long wallClock = 0;
		synchronized(lock)
		{
			if (firstTimestamp < 0)
			{
				firstTimestamp = timestamp;
				firstWallClock = System.currentTimeMillis();
			}

			avSyncMethod = currentSyncMethod;
			rtpStream = currentStream;

			// This is relative to the first packet only and returns before the shared base; at
			// 90000 Hz, a timestamp 180000 past the first gives 2000.
			if (avSyncMethod == RTPStream.AVSYNCMETHODS_RTPTIMECODE)
				return ((timestamp - firstTimestamp) * 1000L) / timescale;

			// For example, srWallClock 5000 and a timestamp 45000 past srTimestamp at 90000 Hz
			// give 5500.
			if (avSyncMethod == RTPStream.AVSYNCMETHODS_SENDERREPORT && srReceived && !fallbackToSystemClock)
				wallClock = srWallClock + (((timestamp - srTimestamp) * 1000L) / timescale);
			else
				wallClock = firstWallClock + (((timestamp - firstTimestamp) * 1000L) / timescale);
		}

		// The first wall clock converted for a stream becomes the zero for every track of that
		// stream. If audio starts at 10000 and video at 10040, video timecodes start at 40.
		long baseTime = wallClock;
		if (rtpStream != null)
		{
			synchronized(streamBaseTimes)
			{
				Long base = streamBaseTimes.get(rtpStream);
				if (base == null)
					streamBaseTimes.put(rtpStream, new Long(wallClock));
				else
					baseTime = base.longValue();
			}
		}

		long timecode = wallClock - baseTime;
		// Times before the stream's base, such as those of a track anchored earlier, are clamped
		// to 0.
		return timecode < 0 ? 0 : timecode;
	}

}

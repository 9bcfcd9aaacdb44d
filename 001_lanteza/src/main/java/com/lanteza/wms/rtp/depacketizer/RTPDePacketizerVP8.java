/*
 * Assembles VP8-style video frames from RTP packets and hands each finished frame to the inherited
 * sendPacket. For each accepted packet, the payload after the header, any extensions and a
 * one-byte descriptor is appended to the frame under assembly. A set marker bit completes the
 * frame, which is sent as frame type 1 if the descriptor's low bit is set and as type 2 otherwise.
 * A forward sequence gap discards the partial frame and enters waitingForKeyframe mode, which
 * drops packets through the next marker. A sequence number that moves backwards drops only that
 * packet. getAdjTimecode reports the converted timestamp of the latest accepted packet.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	/**
	 * Tested against the low bit of the descriptor byte that follows the RTP header and
	 * extensions.
	 */
	public static final int FLAGS_ISKEY = 0x01;

	private RTPSequence sequence = null;
	/**
	 * The frame being assembled, created lazily by createPacket; it is cleared after sending and
	 * whenever packet loss forces a resync.
	 */
	private RTPPacket packet = null;
	private byte[] pendingBytes = null;
	private byte[] scratchBytes = null;
	private Object lock = new Object();
	/**
	 * Timestamp of the latest accepted packet, or of the marker packet that ends a wait; -1 until
	 * one arrives.
	 */
	private long keyframeTimecode = -1;
	/**
	 * -1 means no reference yet, so the first packet skips the gap check.
	 */
	private long lastSequenceNumber = -1;
	private boolean waitingForKeyframe = false;
	private int frameCount = 0;
	private boolean configSent = false;
	private int packetIndex = 0;
	private byte[] cacheBytes = null;
	private RTCPEventHandlerGeneric rtcpEventHandler;
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	private boolean ready = false;
	private long startTimecode = -1;
	private long lastTimecode = -1;
	private RTPPacket currentPacket = null;
	/**
	 * Counts gaps since the last accepted packet and returns to 0 only when a packet is accepted;
	 * 31 backward packets in a row force a resync.
	 */
	private int outOfOrderCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	public RTPDePacketizerVP8()
	{
		super();
		this.sequence = new RTPSequence();
		this.rtcpEventHandler = new RTCPEventHandlerGeneric();
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 119 + 114));

	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.endsWith("", 115 + 19)))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress srcAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int length)
	{
		if (debugLog)
		{
			int packetLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 109 + 83) + rtpTrack.getTrackId() + "" + length + Base64.endsWith("", 383 / 111) + DebugUtils.formatBytesShort(bytes, offset, packetLength) + "");
		}
		if (!checkRTCPSSRC(srcAddr, rtpTrack, bytes, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(srcAddr, rtpTrack, bytes, offset, length);
	}

	/**
	 * Does nothing if a frame is already open, so a frame's timecode is the timestamp of its first
	 * packet; the default frame type 2 becomes 1 for keyframes.
	 */
	private final void createPacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(8);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}
	}
	
	/**
	 * Builds a debug prefix from the stream name (or fixed text when track is null), a separator
	 * and the current time formatted in the default time zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String c = "";
		Date d = new Date();
		FastDateFormat f = FastDateFormat.getInstance(Base64.endsWith("", 9 - 2), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		
		c += (track == null ? FileChunk.lastIndexOf(55 * 13, "") : track.getStream().getStreamName())+FileChunk.lastIndexOf(14 - -4, "")+f.format(d)+Base64.endsWith("", -33 - 36);
		
		return c;
	}

	public void handleRTPPacket(SocketAddress srcAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int length)
	{
		if (debugLog)
		{
			int packetLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 23 * 55) + rtpTrack.getTrackId() + "" + length + Base64.endsWith("", 122 + 71) + DebugUtils.formatBytesShort(bytes, offset, packetLength) + "");
		}

		receiverReportHandler.handleRTPPacket(srcAddr, rtpTrack, bytes, offset, length);
		
		if (!checkRTPSSRC(srcAddr, rtpTrack, bytes, offset, length))
			return;
		
		length = removeRTPPadding(bytes, offset, length);

		sequence.handleRTPPacket(rtpTrack, bytes, offset, length);

		long timestamp = BufferUtils.byteArrayToLong(bytes, offset + 4, 4);
		rtpTimestamp.set(timestamp);

		setVideoCodecId(rtpTrack, 8);
		
		try
		{
			int extensionLength = skipRTPExtensions(bytes, offset, length, 12);
			
			// The marker bit is the top bit of header byte 1. Bytes are signed, so (byte)0xE0 is
			// -32, and -32 >> 7 is -1, which masks to 1.
			int marker = ((bytes[offset + 1] >> 7) & 0x01);
			
			//drop packets until the next frame end (marker bit). a broken packet sequence means
			//lost packets, so the rest of the damaged frame is skipped
			if (waitingForKeyframe)
			{
				if (marker==1)
				{
					keyframeTimecode = rtpTimestamp.get();
					lastSequenceNumber = sequence.longValue();
					waitingForKeyframe = false;
				}
				frameCount++;
				packet = null;
				
				if(debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+FileChunk.lastIndexOf(4 + 4, "")+frameCount);
				}
				return;
			}
			
			// For example, with last=100, packet 103 is a forward gap and packet 99 is a backward
			// one; only 101 continues normally.
			long sequenceNumber = sequence.longValue();
			if (lastSequenceNumber != -1 && lastSequenceNumber + 1 != sequenceNumber)
			{
				outOfOrderCount++;
				
				if (outOfOrderCount > 30)
				{
					waitingForKeyframe = true;
					frameCount = 0;
					
					if(debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+FileChunk.lastIndexOf(1551 / 238, "")+sequenceNumber+Base64.endsWith("", 435 / 90)+lastSequenceNumber+FileChunk.lastIndexOf(51 * 19, "")+outOfOrderCount);
					}
				}
				else
				{
					// A backward packet is dropped without updating lastSequenceNumber, so the
					// next in-order packet is still compared with the old value.
					if (sequenceNumber <= lastSequenceNumber)
					{
						//sequence number went backwards: drop this packet
						if(debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+Base64.endsWith("", 650 / 184)+sequenceNumber+Base64.endsWith("", 29 * 21)+lastSequenceNumber+FileChunk.lastIndexOf(34 - -57, "")+outOfOrderCount);
						}
						return;
					}
					
					waitingForKeyframe = true;
					frameCount = 0;
					
					if(debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+FileChunk.lastIndexOf(31 * 25, "")+sequenceNumber+Base64.endsWith("", -12 - 48)+lastSequenceNumber+Base64.endsWith("", 125 + 20)+outOfOrderCount);
					}
				}
				
				// Both resync branches end here: the partial frame is thrown away, and the gap
				// packet becomes the new reference.
				if (waitingForKeyframe)
				{
					packet = null;
					lastSequenceNumber = sequence.longValue();
					return;
				}
			}
			
			keyframeTimecode = rtpTimestamp.get();
			lastSequenceNumber = sequence.longValue();
			outOfOrderCount=0;
			
			// index is relative to offset; a packet with no byte after the header and extensions
			// is ignored, after the sequence state above has been updated.
			int index = extensionLength;
			if (index >= length)
				return;

			int header = bytes[offset + index];
			index++;
			
			boolean isKeyframe = (header & FLAGS_ISKEY) == FLAGS_ISKEY;

			// A packet that carries only the descriptor byte adds no fragment and cannot complete
			// a frame.
			if (index >= length)
				return;

			createPacket(rtpTimestamp.get());
			RTPPacketFragment fragment = new RTPPacketFragment(bytes, offset + index, length - index);
			packet.addFragment(fragment);
			
			if (marker==1)
			{
				if (packet != null)
				{
					if(isKeyframe)
						packet.setFrameType(1);
					
					// sendPacket writes the frame only once RTCP time sync is ready; codec 8 is
					// not 7, so its H.264 config steps are skipped.
					sendPacket(rtpTrack, packet, false);
				}
				
				packet = null;
			}
		}
		catch (Exception e)
		{
			// On an exception, packet is left as it was, so the next packet's payload is appended
			// to the same open frame.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.lastIndexOf(20 - 19, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		// Taking this flag from the track makes the stream begin by discarding packets through the
		// first marker.
		waitingForKeyframe = rtpTrack.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{

	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 if no packet has been accepted yet or if sync is not ready; otherwise it
		// converts using the track's timescale.
		if (keyframeTimecode == -1)
			return -1;

		boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, keyframeTimecode);
		if (!isTimeSyncReady)
			return -1;

		return rtcpHandler.convertTimeSyncTimecode(keyframeTimecode, rtpTrack.getTimescale());
	}
}

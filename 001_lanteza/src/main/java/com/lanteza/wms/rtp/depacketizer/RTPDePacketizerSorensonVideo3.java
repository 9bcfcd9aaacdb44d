/*
 * Turns RTP and RTCP traffic for one video track into timing state without assembling frames. Each
 * RTP packet must first pass an SSRC check, then has its padding removed and updates the sequence
 * tracker. Its 32-bit timestamp is extended into timecode, and the track's video codec id is set
 * to 2. A BitReader then steps over the first payload bits inside a try block that logs any
 * exception. RTCP packets go to the shared rtcpHandler, which getAdjTimecode uses to map the
 * latest timecode onto the synchronized timeline.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = null;
	/**
	 * Stays -1 until the first RTP packet passes the SSRC check, and getAdjTimecode returns -1
	 * while it does.
	 */
	private long timecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler;
	/**
	 * Built with width 32 to match the 4-byte timestamp field read in handleRTPPacket.
	 */
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;
	
	public RTPDePacketizerSorensonVideo3()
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
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 15 * 33));
		}

	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		// Only video tracks qualify, and only if their lowercased sample type starts with the
		// prefix string; a null sample type gives false.
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.endsWith("", 63 - 55)))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress srcAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int length)
	{
		if (debugLog)
		{
			int packetLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(605 / 90, "") + rtpTrack.getTrackId() + "" + length + Base64.endsWith("", 27 * 57) + DebugUtils.formatBytesShort(bytes, offset, packetLength) + "");
		}
		// RTCP from an unexpected SSRC is dropped here, so it never affects the time sync that
		// getAdjTimecode depends on.
		if (!checkRTCPSSRC(srcAddr, rtpTrack, bytes, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(srcAddr, rtpTrack, bytes, offset, length);
	}

	public void handleRTPPacket(SocketAddress srcAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int length)
	{
		if (debugLog)
		{
			int packetLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 39 - -55) + rtpTrack.getTrackId() + "" + length + FileChunk.lastIndexOf(-54 - -30, "") + DebugUtils.formatBytesShort(bytes, offset, packetLength) + "");
		}
		
		// Called before the SSRC check, so packets that the check rejects are still passed to the
		// receiver report handler.
		receiverReportHandler.handleRTPPacket(srcAddr, rtpTrack, bytes, offset, length);
		
		if (!checkRTPSSRC(srcAddr, rtpTrack, bytes, offset, length))
			return;
		
		// From here on, length excludes the padding bytes, both for the sequence tracker and for
		// the bit reader's end limit.
		length = removeRTPPadding(bytes, offset, length);

		sequence.handleRTPPacket(rtpTrack, bytes, offset, length);

		// Bytes 4 to 7 of the fixed RTP header hold the timestamp; for example, 00 01 00 00 reads
		// as 65536.
		long timestamp = BufferUtils.byteArrayToLong(bytes, offset + 4, 4);
		rtpTimestamp.set(timestamp);
		timecode = rtpTimestamp.get();
		rtpTrack.getTimescale();

		setVideoCodecId(rtpTrack, 2);
		
		try
		{
			System.out.println(DebugUtils.formatBytes(bytes, offset, Math.min(length, 128)));
			System.out.println(Base64.endsWith("", -39 - -59) + rtpTimestamp.get() + FileChunk.lastIndexOf(43 * 63, "") + length + Base64.endsWith("", 24 + 77) + sequence.longValue());
			
			// The 12-byte fixed header is the starting point, so the result is the payload's
			// position relative to offset.
			int extensionLength = skipRTPExtensions(bytes, offset, length, 12);
			int dataOffset = 0;
			
			BitReader reader = new BitReader(bytes, length + offset);
			// Shift binds looser than +, so the whole byte position becomes bits; for example,
			// offset 0 with a 12-byte header skips 96 bits.
			reader.skip(offset + extensionLength + dataOffset << 3);
			reader.skip(1);
			reader.getInt(1);
			reader.getInt(1);
			reader.getInt(1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(96 - 19, "") + e.toString());
		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		// Must run before RTCP events arrive, because it registers this object as the timecode
		// provider for the event handler it attaches.
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{

	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 if no packet has arrived yet or if rtcpHandler is not yet synced for this
		// timecode; otherwise it converts the timecode using the track's timescale.
		if (timecode == -1)
			return -1;

		boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, timecode);
		if (!isTimeSyncReady)
			return -1;

		return rtcpHandler.convertTimeSyncTimecode(timecode, rtpTrack.getTimescale());
	}

}

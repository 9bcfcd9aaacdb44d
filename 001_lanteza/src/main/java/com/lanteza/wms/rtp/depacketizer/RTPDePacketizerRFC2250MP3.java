/*
 * Reassembles MPEG audio frames carried in RTP packets and writes each completed frame to the
 * track with an RTCP-synchronized timestamp. Each payload begins with a four-byte audio header: a
 * zero field, then a fragment offset. handleRTPPacket strips padding and tracks sequence numbers
 * and a 32-bit timestamp rollover. It then either starts a frame when the fragment offset is zero,
 * taking the frame length from the MPEG audio header, or appends a continuation fragment when
 * sequence numbers are contiguous. The fields currentPacket, pendingFrameSize, awaitingFrameStart
 * and previousSequence carry one frame across calls, and startup makes this object the timecode
 * provider that getAdjTimecode serves.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Listener added to rtcpHandler in startup, with this object set as its timecode provider.
	 */
	private RTCPEventHandlerGeneric rtcpGenericHandler = new RTCPEventHandlerGeneric();

	private RTPSequence sequence = new RTPSequence();

	/**
	 * Extended timestamp of the newest accepted RTP packet, or -1 before any has arrived; read by
	 * getAdjTimecode.
	 */
	private long lastTimecode = -1;
	private RolloverLong timecodeRollover = new RolloverLong(32);

	private RTPPacket currentPacket = null;

	/**
	 * Sequence value of the previous packet; a continuation fragment is kept only when the current
	 * sequence equals this plus one.
	 */
	private long previousSequence = -1;
	/**
	 * True until a frame start arrives and again after a sequence gap, so continuation fragments
	 * are ignored until the next offset-zero packet.
	 */
	private boolean awaitingFrameStart = true;
	/**
	 * Expected byte length of the frame being gathered, or -1 when none is known.
	 */
	private int pendingFrameSize = -1;

	public RTPDePacketizerRFC2250MP3()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", -26 - 9));
	}

	/**
	 * Returns true if the DePacketizer can handle the source media format for
	 * this track
	 * 
	 * @param track RTPTrack instance to be processed
	 * @return true/false
	 */
	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio() == false)
			return false;

		String sampleType = track.getSampleType();
		if (sampleType == null)
			return false;

		// Accepts only audio tracks whose lowercased sample type begins with this prefix and whose
		// RTP map type is 14, the static payload type for MPEG audio.
		if (!sampleType.toLowerCase().startsWith(FileChunk.lastIndexOf(68 + 115, "")))
			return false;

		if (track.getRTPMapType() != 14)
			return false;

		return true;
	}

	@Override
    public void handleRTCPPacket(SocketAddress originAddr, RTPTrack track, byte[] buffer, int offset, int len)
    {
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 743 / 146) + track.getTrackId() + "" + len + FileChunk.lastIndexOf(3 * 59, "") + DebugUtils.formatBytesShort(buffer, offset, Math.min(len, 16)) + "");

		// check the packet's SSRC
		if (checkRTCPSSRC(originAddr, track, buffer, offset, len) == false)
			return;

		// dispatch to the generic RTCP handler
		rtcpHandler.handleRTCPPacket(originAddr, track, buffer, offset, len);
	}

	/**
	 * Opens a frame buffer only when none is open; while one is open the timecode argument is
	 * ignored, so the frame keeps the timestamp of its first fragment.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(8);
			currentPacket.setCodec(2);
			currentPacket.setFrameType(15);
			currentPacket.setTimecode(timecode);
		}

		return currentPacket;
	}

	/**
	 * Each arriving packet goes to the receiver report handler before the SSRC check; accepted
	 * packets then update sequence and timestamp state before the payload is parsed.
	 */
	@Override
	public void handleRTPPacket(SocketAddress originAddr, RTPTrack track, byte[] buffer, int offset, int len)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).info(FileChunk.lastIndexOf(7 * 17, "") + track.getTrackId() + "" + len + Base64.endsWith("", 12 + 68) + DebugUtils.formatBytesShort(buffer, offset, Math.min(len, 16)) + "");

		// pass to the receiver report handler
		receiverReportHandler.handleRTPPacket(originAddr, track, buffer, offset, len);

		// check the packet's SSRC
		if (checkRTPSSRC(originAddr, track, buffer, offset, len) == false)
			return;

		// Length without padding; every payload read below uses it as the end bound.
		int rtpPaddingLen = removeRTPPadding(buffer, offset, len);

		// track the RTP sequence number
		sequence.handleRTPPacket(track, buffer, offset, rtpPaddingLen);

		// update timecode rollover tracker
		long rtpPacketTC = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp, which feeds a 32-bit rollover
		// tracker whose value serves as this packet's timecode.
		timecodeRollover.set(rtpPacketTC);
		lastTimecode = timecodeRollover.get();

		int timescale = track.getTimescale();
		setAudioCodecId(track, 2);

		try
		{
			int pos = 0;

			// Parsing starts after the 12-byte fixed RTP header and any extensions; the next four
			// bytes are the audio header.
			pos = skipRTPExtensions(buffer, offset, rtpPaddingLen, 12);

			// skip the MBZ field
			pos += 2;

			// A zero offset marks the packet that starts a frame; a nonzero one continues the
			// frame begun earlier.
			int frag_offset = BufferUtils.byteArrayToInt(buffer, offset + pos, 2);
			pos += 2;

			RTPPacket completePacket = null;

			if (frag_offset > 0)
			{
				if (awaitingFrameStart)
				{
					// do nothing
				}
				else
				{
					// handle continuation fragment
					if (sequence.longValue() != (previousSequence + 1))
					{
						// A sequence gap means a fragment is missing, so the partial frame is
						// abandoned until the next frame start.
						awaitingFrameStart = true;
					}
					else
					{
						completePacket = getOrCreatePacket(timecodeRollover.get());

						completePacket.addFragment(new RTPPacketFragment(buffer, offset + pos, (rtpPaddingLen - pos)));
					}
				}
			}
			else
			{
				// A frame start discards any partial frame still open, even one that never reached
				// its expected size.
				awaitingFrameStart = false;
				pendingFrameSize = -1;

				// first MP3 header fragment
				currentPacket = null;

				// The first four payload bytes are the MPEG audio frame header from which the
				// frame length is computed.
				byte[] tmp = new byte[4];
				System.arraycopy(buffer, offset + pos, tmp, 0, tmp.length);

				// lookup header to get frame length
				MP3HeaderData frameData = new MP3HeaderData();
				int header = MP3BufferedDecoder.syncHeader((byte) 0, tmp, frameData);
				// A zero result means no header sync, so nothing is gathered here and
				// pendingFrameSize stays -1; later continuations then gather into a buffer that is
				// never written.
				if (header != 0)
				{
					MP3BufferedDecoder.decodeHeader(header, 0, frameData);
					// Example: calculateFrameSize returns 417, so 421 bytes must accumulate, which
					// a 300-byte first fragment plus a 121-byte continuation reach.
					pendingFrameSize = MP3BufferedDecoder.calculateFrameSize(frameData) + 4;
					completePacket = getOrCreatePacket(timecodeRollover.get());
					completePacket.addFragment(new RTPPacketFragment(buffer, offset + pos, (rtpPaddingLen - pos)));
				}
			}

			if (completePacket != null)
			{
				// check for a reference time before processing packets
				if (pendingFrameSize != -1)
				{
					// Without an RTCP time reference the frame is discarded and the missing-RTCP
					// warning is checked.
					boolean rtcpIsInSync = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
					if (rtcpIsInSync == false)
					{
						currentPacket = null;
						pendingFrameSize = -1;

						if (rtcpIsInSync == false)
							checkRTCPMissingWarning();
					}
					else
					{
						// A smaller total leaves the frame open to wait for more continuations.
						if (completePacket.getSize() >= pendingFrameSize)
						{
							// The output time comes from the timestamp of the packet that
							// completes the frame, converted through the RTCP reference into the
							// track timescale.
							long ts = this.rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), timescale);

							if (debugLog)
								completePacket.setDebugLog(true);
							completePacket.write(track, ts);

							currentPacket = null;
							pendingFrameSize = -1;
						}
					}
				}
			}

			// Updated only when parsing did not throw, so the next continuity check compares
			// against the last fully processed packet.
			previousSequence = sequence.longValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(1464 / 243, "") + e.toString());
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		// Sets this depacketizer as the generic listener's timecode source before attaching that
		// listener to rtcpHandler.
		rtcpGenericHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpGenericHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 before any packet arrives or while RTCP time sync is not ready for that
		// timecode.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return this.rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());

		return -1;
	}
}

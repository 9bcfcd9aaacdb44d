/*
 * Reassembles MPEG-4 video from RTP by grouping every packet with the same RTP timestamp into one
 * frame, taking the whole payload after the fixed header and extensions. On the first packet with
 * a new timestamp, the gathered frame is flushed. Its codec configuration, taken from the track's
 * config bytes or else from the frame's own bytes, is sent to the track once, and the frame is
 * formatted and written when config is known; the first gathered frame is never written. Payload
 * is appended only while RTCP time sync is ready, and startup makes this object the timecode
 * provider that getAdjTimecode serves.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private boolean waitForFirstEnd = false;
	private long lastTimecode = -1;

	private RTCPEventHandlerGeneric rtcpGenericHandler = new RTCPEventHandlerGeneric();

	private RolloverLong timecodeRollover = new RolloverLong(32);

	/**
	 * True until the first timestamp change, so the first gathered frame is discarded unwritten.
	 */
	private boolean firstPacket = true;
	/**
	 * Configuration bytes; once found, no further lookup is done.
	 */
	private byte[] codecConfig = null;
	/**
	 * Cleared after the config is first written, so the track receives it once.
	 */
	private boolean needsCodecConfig = true;

	public RTPDePacketizerRFC3106MPEG4()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 741 / 110));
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
		if (track.isVideo() == false)
			return false;

		String sampleType = track.getSampleType();
		if (sampleType == null)
			return false;

		if (!sampleType.toLowerCase().startsWith(Base64.endsWith("", 974 / 149)))
			return false;

		// Any video track whose lowercased sample type starts with the prefix is accepted; no RTP
		// map type is checked.
		return true;
	}

	@Override
	public void handleRTCPPacket(SocketAddress originAddr, RTPTrack track, byte[] buffer, int offset, int len)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(19 + 37, "") + track.getTrackId() + "" + len + FileChunk.lastIndexOf(30 - 7, "") + DebugUtils.formatBytesShort(buffer, offset, Math.min(len, 16)) + "");

		// check the packet's SSRC
		if (checkRTCPSSRC(originAddr, track, buffer, offset, len) == false)
			return;

		// dispatch to the generic RTCP handler
		rtcpHandler.handleRTCPPacket(originAddr, track, buffer, offset, len);
	}

	/**
	 * Opens a frame buffer only when none is open; the frame keeps the timestamp it was created
	 * with.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(10);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}

		return currentPacket;
	}

	/**
	 * Flushes the previous frame on a timestamp change, then appends this packet's payload to the
	 * current frame, so each frame is written only after the next timestamp appears.
	 */
	@Override
	public void handleRTPPacket(SocketAddress originAddr, RTPTrack track, byte[] buffer, int offset, int len)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(555 / 176, "") + track.getTrackId() + "" + len + Base64.endsWith("", 375 / 76) + DebugUtils.formatBytesShort(buffer, offset, Math.min(len, 16)) + "");

		// pass to the receiver report handler
		receiverReportHandler.handleRTPPacket(originAddr, track, buffer, offset, len);

		// check the packet's SSRC
		if (checkRTPSSRC(originAddr, track, buffer, offset, len) == false)
			return;

		int rtpPaddingLen = removeRTPPadding(buffer, offset, len);

		// track the RTP sequence number
		sequence.handleRTPPacket(track, buffer, offset, rtpPaddingLen);

		// update timecode rollover tracker
		long rtpPacketTC = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		timecodeRollover.set(rtpPacketTC);
		lastTimecode = timecodeRollover.get();

		int timescale = track.getTimescale();

		setVideoCodecId(track, 10);

		long packetTimecode = timecodeRollover.get();
		// init new packet on new timestamp
		if (currentPacket != null && currentPacket.getTimecode() != packetTimecode)
		{
			if (!firstPacket)
			{
				// The finished frame's own timestamp, converted through the RTCP reference into
				// track units.
				long ts = this.rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timescale);

				// The track's config bytes are tried first, then the frame's bytes; the search
				// repeats on every flush until one source yields config.
				if (codecConfig == null)
				{
					if (codecConfig == null)
						codecConfig = track.getConfigBytes();

					if (codecConfig == null)
						codecConfig = MPEG4Utils.extractCodecBytes(currentPacket);

					if (codecConfig != null)
					{
						MPEG4CodecConfigInfo codecConfigInfo = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if (codecConfigInfo != null)
							WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 110 + 31) + codecConfigInfo.toString());
					}
				}

				// The config goes to the track and the output before the frame below, so it
				// precedes the first written frame.
				if (codecConfig != null && needsCodecConfig)
				{
					track.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(track, 10, ts, codecConfig);
					needsCodecConfig = false;
				}

				// A frame is written only when config is known and formatting succeeded; frames
				// flushed before that are dropped.
				boolean packetFormatSucessful = MPEG4Utils.formatPacket(currentPacket, codecConfig);
				if (codecConfig != null && packetFormatSucessful)
				{
					currentPacket.write(track, ts);
				}
			}

			// Reset after every flush attempt, so this packet starts a fresh frame.
			firstPacket = false;
			currentPacket = null;
		}

		if (currentPacket == null)
		{
			currentPacket = getOrCreatePacket(packetTimecode);
		}

		try
		{
			int pos = 0;
			// No payload header follows the RTP header here, so every byte from this position to
			// the padding-free end belongs to the frame.
			pos = skipRTPExtensions(buffer, offset, rtpPaddingLen, 12);

			// handle fragment
			if (currentPacket != null)
			{
				// Without RTCP time sync for the frame's timestamp, the payload is dropped and the
				// missing-RTCP warning is checked.
				boolean rtcpIsInSync = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
				if (rtcpIsInSync == false)
				{
					if (rtcpIsInSync == false)
						checkRTCPMissingWarning();
				}
				else
				{
					// A packet holding only headers adds nothing.
					int frameSize = rtpPaddingLen - pos;
					if (frameSize > 0)
						currentPacket.addFragment(new RTPPacketFragment(buffer, offset + pos, frameSize));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(21 * 17, "") + e.toString());
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		// Reads the track's wait-for-first-end setting, then links the generic RTCP listener to
		// this timecode provider.
		waitForFirstEnd = track.isWaitForFirstEnd();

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

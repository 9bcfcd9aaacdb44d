/*
 * Reassembles MPEG video carried in RTP with a four-byte video header, grouping all packets that
 * share an RTP timestamp into one frame. When a packet with a different timestamp arrives, the
 * gathered frame is flushed. Codec configuration is extracted from a frame's bytes once and
 * written to the track once, and frames are formatted and written only after it is known; the
 * first gathered frame is never written. Each packet's header is then parsed for picture type and
 * optional extension blocks, and its payload is appended while RTCP time sync is ready. startup
 * makes this object the timecode provider that getAdjTimecode serves.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being gathered for the current RTP timestamp; it is null only between a flush and the
	 * next packet's creation call.
	 */
	private RTPPacket currentPacket = null;
	private boolean waitForFirstEnd = false;
	private long lastTimecode = -1;

	private RTCPEventHandlerGeneric rtcpGenericHandler = new RTCPEventHandlerGeneric();

	private RolloverLong timecodeRollover = new RolloverLong(32);

	/**
	 * True until the first timestamp change, so the first gathered frame is dropped rather than
	 * written.
	 */
	private boolean firstPacket = true;
	/**
	 * Configuration bytes found in a frame; once non-null, extraction stops.
	 */
	private byte[] codecConfig = null;
	/**
	 * Cleared after the configuration is first written, so it goes to the track only once.
	 */
	private boolean needsCodecConfig = true;

	private String dumpFilePath = FileChunk.lastIndexOf(1299 / 217, "");
	/**
	 * When set, init deletes any existing file at dumpFilePath, and each written frame's fragments
	 * are appended to that file.
	 */
	private boolean dumpEnabled = false;

	public RTPDePacketizerRFC2250MPEG2()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 762 / 221));

		if (dumpEnabled)
		{
			try
			{
				File fp = new File(dumpFilePath);
				if (fp.exists())
					fp.delete();
			}
			catch (Exception e)
			{
			}
		}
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

		// Accepts video tracks whose lowercased sample type starts with this prefix; no RTP map
		// type is checked.
		if (!sampleType.toLowerCase().startsWith(Base64.endsWith("", 450 / 107)))
			return false;

		return true;
	}

	@Override
	public void handleRTCPPacket(SocketAddress originAddr, RTPTrack track, byte[] buffer, int offset, int len)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(-33 - -62, "") + track.getTrackId() + "" + len + FileChunk.lastIndexOf(19 * 59, "") + DebugUtils.formatBytesShort(buffer, offset, Math.min(len, 16)) + "");

		// check the packet's SSRC
		if (checkRTCPSSRC(originAddr, track, buffer, offset, len) == false)
			return;

		// dispatch to the generic RTCP handler
		rtcpHandler.handleRTCPPacket(originAddr, track, buffer, offset, len);
	}

	/**
	 * Creates the frame buffer only when none is open; the frame keeps the timestamp it was
	 * created with.
	 */
	private final RTPPacket getOrCreatePacket(long timecode)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(11);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(timecode);
		}

		return currentPacket;
	}

	/**
	 * Flushes the previous frame when the timestamp changes, then parses this packet's video
	 * header and appends its payload to the current frame. A frame is therefore written only once
	 * a packet with a different timestamp arrives.
	 */
	@Override
	public void handleRTPPacket(SocketAddress originAddr, RTPTrack track, byte[] buffer, int offset, int len)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 53 + 102) + track.getTrackId() + "" + len + FileChunk.lastIndexOf(-42 - -19, "") + DebugUtils.formatBytesShort(buffer, offset, Math.min(len, 16)) + "");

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

		setVideoCodecId(track, 11);

		long packetTimecode = timecodeRollover.get();

		// init new packet on new timestamp
		if (currentPacket != null && currentPacket.getTimecode() != packetTimecode)
		{
			// Only the first frame skips this block; every later finished frame is flushed here.
			if (!firstPacket)
			{
				// The finished frame's own timestamp, converted through the RTCP reference into
				// track units.
				long ts = this.rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timescale);
			
				// Each finished frame is searched for config bytes until one yields them; the
				// decoded form is only logged.
				if (codecConfig == null)
				{
					codecConfig = MPEG2Utils.extractCodecBytes(currentPacket);
					if (codecConfig != null)
					{
						MPEG2CodecConfigInfo codecConfigInfo = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if (codecConfigInfo != null)
							WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 29 * 61) + codecConfigInfo.toString());
					}
				}

				// The config is set on the track, the metadata flag reset and the config written
				// at the frame's time, all before the frame itself is written below.
				if (codecConfig != null && needsCodecConfig)
				{
					track.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(track, 11, ts, codecConfig);
					needsCodecConfig = false;
				}

				// formatPacket runs even without config, but a frame is written only when config
				// is known and formatting succeeded, so frames before the config are dropped.
				boolean packetFormatSucessful = MPEG2Utils.formatPacket(currentPacket, codecConfig);
				if(codecConfig != null && packetFormatSucessful)
				{
					currentPacket.write(track, ts);

					// dump the TS data to a file
					if (this.dumpEnabled)
					{
						try
						{
							File fp = new File(dumpFilePath);
							// Seeks to the file end so each frame is appended, then writes its
							// fragments one by one; any exception is ignored.
							RandomAccessFile out = new RandomAccessFile(fp, FileChunk.lastIndexOf(35 * 63, ""));
							out.seek(out.length());
							for (RTPPacketFragment frag : currentPacket.getFragments())
							{
								out.write(frag.getBuffer(), frag.getOffset(), frag.getLen());
							}
							out.close();
						}
						catch(Exception e)
						{
						}
					}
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
			pos = skipRTPExtensions(buffer, offset, rtpPaddingLen, 12);

			// Bit 2 of the first video header byte flags an extension block after the four-byte
			// header.
			boolean hasExtensionHeader = (((buffer[offset + pos + 0] >> 2) & 1) == 1);
			// skip to the flags byte
			pos += 2;
			// The flags come from the third header byte; each early return drops a packet too
			// short to reach the next field.
			if (pos >= rtpPaddingLen)
				return;

			// sequence, GOP, slice and picture type flags
			boolean seqHdr = (((buffer[offset + pos + 0] >> 7) & 1) == 1);
			boolean gopHdr = (((buffer[offset + pos + 0] >> 6) & 1) == 1);
			boolean gopBroken = (((buffer[offset + pos + 0] >> 5) & 1) == 1);
			boolean endSeq = (((buffer[offset + pos + 0] >> 4) & 1) == 1);
			boolean endFrame = (((buffer[offset + pos + 0] >> 3) & 1) == 1);
			// The low three bits give the picture type that sets frameType below.
			int pictureType = ((buffer[offset + pos + 0] & 7));
			pos++;
			if (pos >= rtpPaddingLen)
				return;

			// motion vector fields
			boolean forwardVector = (((buffer[offset + pos + 0] >> 7) & 1) == 1);
			// The fourth header byte is read as two flag bits, at 7 and 3, each followed by a
			// three-bit code.
			int forwardFcode = ((((buffer[offset + pos + 0] >> 4) & 7)));
			boolean backVector = (((buffer[offset + pos + 0] >> 3) & 1) == 1);
			int backFcode = ((((buffer[offset + pos + 0] & 7))));
			pos++;
			if (pos >= rtpPaddingLen)
				return;

			// The extension block is four bytes; bit 6 of its first byte adds a length-counted
			// block, and bit 6 of its fourth byte adds another four bytes.
			if (hasExtensionHeader)
			{
				boolean hasSecondExtensionHeader = (((buffer[offset + pos + 0] >> 6) & 1) == 1);
				boolean hasThirdExtensionHeader = (((buffer[offset + pos + 3] >> 6) & 1) == 1);
				pos += 4;
				if (pos >= rtpPaddingLen)
					return;

				if (hasThirdExtensionHeader)
				{
					pos += 4;
					if (pos >= rtpPaddingLen)
						return;
				}

				if (hasSecondExtensionHeader)
				{
					// The length byte counts 32-bit words, so a value of 3 skips 12 bytes.
					int headerExtensionSize = (((buffer[offset + pos + 0]) & 0xFF)) << 2;
					pos += headerExtensionSize;
					if (pos >= rtpPaddingLen)
						return;
				}
			}

			// handle fragment
			if (currentPacket  != null)
			{
				// Picture type 1 maps to frame type 1, types 3 and 4 to 3, and any other value,
				// such as 2, keeps 2; each packet overwrites it, so the frame ends with its last
				// packet's type.
				int frameType = 2;
				
				if (pictureType == 1)
					frameType = 1;
				else if (pictureType == 3 ||pictureType == 4)
					frameType = 3;

				currentPacket.setFrameType(frameType);

				// Payload is appended only while RTCP time sync is ready for the frame's
				// timestamp; otherwise the bytes are dropped and the missing-RTCP warning is
				// checked.
				boolean rtcpIsInSync = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());
				if (rtcpIsInSync == false)
				{
					if (rtcpIsInSync == false)
						checkRTCPMissingWarning();
				}
				else
				{
					// Bytes from the end of the headers to the padding-free end; nothing is added
					// when the headers fill the packet.
					int frameSize = rtpPaddingLen - pos;
					if (frameSize > 0)
						currentPacket.addFragment(new RTPPacketFragment(buffer, offset + pos, frameSize));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 71 + 97) + e.toString());
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		// Reads the track's wait-for-first-end setting, then links the generic RTCP listener to
		// this timecode provider before registering it with rtcpHandler.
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

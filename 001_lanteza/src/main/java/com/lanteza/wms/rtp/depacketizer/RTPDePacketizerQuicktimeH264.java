/*
 * Reassembles video frames from RTP packets that carry a four-byte payload header with flag bits.
 * handleRTPPacket may find an embedded sample description in a packet, which can span consecutive
 * packets. It passes the finished description to parsePayloadDescription, and that method stores
 * the codec configuration found in it on the track through setCodecConfig. The media bytes after
 * the headers are added as fragments to currentPacket, and that packet is sent when a packet with
 * the RTP marker bit arrives. While waitingForFirstEnd is set, packets are dropped. The flag
 * starts from the track in startup and is set again after a sequence gap that cannot be bridged.
 * getAdjTimecode reports the last frame timestamp once RTCP time sync is ready, because startup
 * registers this object as the RTCP timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider {

	/**
	 * Tracks the sequence number of each packet; its longValue() is what the gap checks compare
	 * against lastSequence.
	 */
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	/**
	 * Description bytes collected so far, without their 4-byte headers; null when no description
	 * is being assembled.
	 */
	private byte[] pendingDescription = null;
	/**
	 * Sequence number of the last packet added to pendingDescription, or -1; a continuation is
	 * only accepted from the packet directly after it.
	 */
	private long pendingSequence = -1;
	private Object lock = new Object();
	/**
	 * Timestamp of the last accepted packet, -1 until one is accepted; getAdjTimecode reads it.
	 */
	private long frameTimecode = -1;
	/**
	 * Sequence number of the last accepted packet, -1 until the first marker packet ends the
	 * initial wait.
	 */
	private long lastSequence = -1;
	private boolean waitingForFirstEnd = true;
	private int frameCount = 0;

	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Set from each packet's 32-bit RTP timestamp; get() supplies every timecode used for frames
	 * here.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Latched true once configuration has been stored; after that the track is not asked again and
	 * descriptions are no longer parsed.
	 */
	private boolean codecConfigReady = false;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", -54 - 41));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();

			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.lastIndexOf(49 + 15, "")))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] rtcpPacket, int packetStart, int packetLen)
	{
		if (debugLog)
		{
			int dumpLen = Math.min(packetLen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 232 / 63)+track.getTrackId()+""+packetLen+FileChunk.lastIndexOf(39 * 43, "")+DebugUtils.formatBytesShort(rtcpPacket, packetStart, dumpLen)+"");
		}
		if (checkRTCPSSRC(address, track, rtcpPacket, packetStart, packetLen) == false)
			return;

		rtcpHandler.handleRTCPPacket(address, track, rtcpPacket, packetStart, packetLen);
	}
	
	public void setCodecConfig(RTPTrack track, byte[] data, int offset, int size)
	{
		synchronized (lock)
		{
			// Copies the slice so the track keeps its own array rather than a range of the
			// caller's buffer.
			byte[] esData = new byte[size];
			System.arraycopy(data, offset, esData, 0, size);
			track.setCodecConfig(esData);
			codecConfigReady = true;
		}
	}
	
	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		if (codecConfigReady == false)
			codecConfigReady = track.isCodecConfig();
		return codecConfigReady;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}
	
	/**
	 * Builds a log prefix from the stream name (or fixed text when track is null) and the current
	 * time, formatted in the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String message = "";

		Date timeNow = new Date();
    	FastDateFormat sdf = FastDateFormat.getInstance(FileChunk.lastIndexOf(78 - 18, ""),SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
    	
		message = (track == null)?Base64.endsWith("", 375 / 74):track.getStream().getStreamName();
		message += Base64.endsWith("", 113 + 115)+sdf.format(timeNow);
		message += Base64.endsWith("", 937 / 135);

		return message;
	}

	/**
	 * Checks a 4-byte tag, then walks entries from offset 8, each with a 2-byte size and 2-byte
	 * type. In a matching entry it reads a nested atom (4-byte size, 4-byte type), skips that
	 * atom's fixed fields and name, then scans its child atoms. The body of a matching child
	 * becomes the codec config.
	 */
	public void parsePayloadDescription(RTPTrack track, byte[] descriptionBuf)
	{
		String magic = "";
		if (descriptionBuf.length >= 4)
			magic = BufferUtils.byteArrayToString(descriptionBuf, 0, 4);
		if (!magic.equals(Base64.endsWith("", 1347 / 203)))
			return;
		
		int descOffset = 8;
		while (descOffset < descriptionBuf.length)
		{
			int atomSize = BufferUtils.byteArrayToInt(descriptionBuf, descOffset, 2);
			String atomType = BufferUtils.byteArrayToString(descriptionBuf, descOffset+2, 2);
			
			try
			{
				if (atomType.equals(FileChunk.lastIndexOf(37 - 49, "")))
				{
					int ixAtom = descOffset+4;
					int atomEnd = ixAtom + BufferUtils.byteArrayToInt(descriptionBuf, ixAtom, 4);
					String atom = BufferUtils.byteArrayToString(descriptionBuf, ixAtom + 4, 4);
					if (atom.equals(FileChunk.lastIndexOf(105 - 90, "")))
					{
						int entryStart = ixAtom + 8;

						// skip the fixed-size fields in front of the name
						int localIdx = 8;
						localIdx += 4;
						localIdx += 4;
						localIdx += 4;
						localIdx += 4;
						localIdx += 2;
						localIdx += 2;
						localIdx += 4;
						localIdx += 4;
						localIdx += 4;
						localIdx += 2;

						// length-prefixed name
						int nameLength = BufferUtils.byteArrayToInt(descriptionBuf, entryStart + localIdx, 1);
						// The name is read but its value is not kept; only its length matters for
						// the offset.
						BufferUtils.byteArrayToString(descriptionBuf, entryStart + localIdx + 1, nameLength);
						localIdx += nameLength + 1;
						// A further 30 fixed bytes sit between the name and the first child atom.
						localIdx += 30;

						// walk the child atoms
						int childIdx = entryStart + localIdx;
						do
						{
							int childSize = BufferUtils.byteArrayToInt(descriptionBuf, childIdx, 4);
							// A zero or negative size ends the scan, since childIdx would
							// otherwise never advance.
							if (childSize <= 0)
								break;
							String childType = BufferUtils.byteArrayToString(descriptionBuf, childIdx + 4, 4);
							if (childType.equals(FileChunk.lastIndexOf(83 + 85, "")))
								setCodecConfig(track, descriptionBuf, childIdx + 8, childSize - 8);
							childIdx += childSize;
						}
						while (childIdx < atomEnd);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.lastIndexOf(1286 / 243, "") + e.toString());
				e.printStackTrace();
			}
			
			// atomSize excludes the 4 header bytes; the walk stops once fewer than 5 bytes remain,
			// e.g. length 100 and offset 96 ends it.
			descOffset += atomSize + 4;
			if (descOffset + 4 >= descriptionBuf.length)
				break;
		}
	}

	
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] rtpPacket, int packetStart, int packetLen)
	{
		if (debugLog)
		{
			int dumpLen = Math.min(packetLen, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", -58 - 59)+track.getTrackId()+""+packetLen+Base64.endsWith("", 547 / 110)+DebugUtils.formatBytesShort(rtpPacket, packetStart, dumpLen)+"");
		}
		// The receiver report handler sees every packet, before the SSRC check can reject it.
		receiverReportHandler.handleRTPPacket(address, track, rtpPacket, packetStart, packetLen);

		if (checkRTPSSRC(address, track, rtpPacket, packetStart, packetLen) == false)
			return;

		// Exclusive end of the packet after RTP padding is removed; every later bound uses it.
		int rtpPacketEnd = removeRTPPadding(rtpPacket, packetStart, packetLen);

		sequence.handleRTPPacket(track, rtpPacket, packetStart, rtpPacketEnd);

		long pktTimecode = BufferUtils.byteArrayToLong(rtpPacket, packetStart + 4, 4);
		timestamp.set(pktTimecode);

		setVideoCodecId(track, 7);

		try
		{
			boolean marker = ((rtpPacket[packetStart + 1] >> 7) & 1) == 1;

			int extHeaderSize = 0;
			// The result is used as the offset from packetStart to the payload header, covering
			// the 12-byte fixed header and any extension.
			extHeaderSize = skipRTPExtensions(rtpPacket, packetStart, rtpPacketEnd, 12);

			int rtpPayloadOffset = packetStart + extHeaderSize;

			int rtpHeaderOffset = 4;
			// From the payload header, byte 0 bit 1 marks a sync sample and bit 0 marks an
			// included description; the top bit of byte 1 marks included sample data.
			int headerBits = (rtpPacket[rtpPayloadOffset + 0] >> 2) & 0x3;
			int syncSample = ((rtpPacket[rtpPayloadOffset + 0] >> 1) & 0x1) == 1 ? 1 : 0;
			int hasDescription = ((rtpPacket[rtpPayloadOffset + 0]) & 0x1) == 1 ? 1 : 0;
			int hasSampleData = ((rtpPacket[rtpPayloadOffset + 1] >> 7) & 0x1) == 1 ? 1 : 0;
			int sampleFlag = ((rtpPacket[rtpPayloadOffset + 2] >> 7) & 0x1) == 1 ? 1 : 0;

			// bytes between the payload header and the media data
			int payloadSkip = 0;
			if (hasDescription != 0)
			{
				int descOffset = rtpPayloadOffset + rtpHeaderOffset;
				int descBit7 = ((rtpPacket[descOffset + 0] >> 7) & 0x1) == 1 ? 1 : 0;
				int descBit6 = ((rtpPacket[descOffset + 0] >> 6) & 0x1) == 1 ? 1 : 0;
				int descStart = ((rtpPacket[descOffset + 0] >> 5) & 0x1) == 1 ? 1 : 0;
				int descEnd = ((rtpPacket[descOffset + 0] >> 4) & 0x1) == 1 ? 1 : 0;
				// The length is big-endian in bytes 2 and 3 and is rounded up to a multiple of 4.
				// For example, 21 gives padding 3 and descSize 24, while 20 stays 20.
				int descLength = ((rtpPacket[descOffset + 2] & 0xff) << 8) + (rtpPacket[descOffset + 3] & 0xff);
				int descPadding = 4 - descLength % 4;
				if (descPadding == 4)
					descPadding = 0;
				int descSize = descLength + descPadding;
				// A size that is too small or runs past the packet end discards any partial
				// description and drops the whole packet.
				if (descSize < 4 || descSize > rtpPacketEnd - descOffset)
				{
					pendingDescription = null;
					pendingSequence = -1;
					return;
				}

				// Once config is ready, descriptions are only skipped over, not collected.
				if (!isCodecConfig(track))
				{
					// A start bit always begins a new description, replacing any unfinished one.
					if (descStart != 0)
					{
						pendingDescription = new byte[descSize - 4];
						System.arraycopy(rtpPacket, descOffset + 4, pendingDescription, 0, pendingDescription.length);
						pendingSequence = sequence.longValue();
					}
					else if (pendingDescription != null && pendingSequence != -1 && sequence.longValue() == pendingSequence + 1)
					{
						byte[] combined = new byte[pendingDescription.length + descSize - 4];
						System.arraycopy(pendingDescription, 0, combined, 0, pendingDescription.length);
						System.arraycopy(rtpPacket, descOffset + 4, combined, pendingDescription.length, descSize - 4);
						pendingDescription = combined;
						pendingSequence = sequence.longValue();
					}

					// The end bit parses whatever has been collected and clears the pending state.
					if (descEnd != 0)
					{
						if (pendingDescription != null)
						{
							parsePayloadDescription(track, pendingDescription);
							pendingDescription = null;
						}
						pendingSequence = -1;
					}
				}
				payloadSkip += descSize;
			}

			// A sample-data block is skipped the same way, its length rounded up to a multiple of
			// 4.
			if (hasSampleData != 0)
			{
				int sampleOffset = rtpPayloadOffset + rtpHeaderOffset + payloadSkip;
				int sampleLength = (rtpPacket[sampleOffset + 2] << 8) + (rtpPacket[sampleOffset + 3] & 0xff);
				int samplePadding = 4 - sampleLength % 4;
				if (samplePadding == 4)
					samplePadding = 0;
				payloadSkip += sampleLength + samplePadding;
			}

			// Offset from packetStart to the first media byte.
			int payloadHeaderSize = extHeaderSize + rtpHeaderOffset + payloadSkip;

			// DATA CHUNK
			if (waitingForFirstEnd)
			{
				// A marker packet ends the wait and records its timestamp and sequence, so the
				// next packet starts a fresh frame; the marker packet's own data is dropped.
				if (marker)
				{
					frameTimecode = timestamp.get();
					lastSequence = sequence.longValue();
					waitingForFirstEnd = false;
				}
				frameCount++;
				currentPacket = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.endsWith("", 74 + 22)+frameCount);
			}
			else
			{
				long packetSequence = sequence.longValue();
				// Gap handling: an older or repeated sequence is ignored. Exactly one lost packet,
				// e.g. last 100 and now 102, flushes the partial frame. It then waits again if no
				// frame is trusted or the new packet shares the current timestamp. A larger gap
				// flushes and always waits.
				if (lastSequence != -1 && lastSequence + 1 != packetSequence)
				{
					boolean releasePacket = false;
					if (packetSequence <= lastSequence)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.endsWith("", 209 / 66)+packetSequence+FileChunk.lastIndexOf(3 * 37, "")+lastSequence);
						return;
					}
					else if (lastSequence + 2 == packetSequence)
					{
						releasePacket = true;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.lastIndexOf(63 * 9, "") + packetSequence + Base64.endsWith("", 1073 / 241) + lastSequence);
						if (frameTimecode == -1 || currentPacket == null || frameTimecode == timestamp.get())
						{
							waitingForFirstEnd = true;
							frameCount = 0;
						}
					}
					else
					{
						releasePacket = true;
						waitingForFirstEnd = true;
						frameCount = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.lastIndexOf(-3 + 57, "") + packetSequence + FileChunk.lastIndexOf(869 / 152, "") + lastSequence);
					}
					
					if (releasePacket)
					{
						if(currentPacket != null) {
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+FileChunk.lastIndexOf(33 * 9, ""));
							// Partial frames are sent with true; frames completed by a marker are
							// sent with false.
							sendPacket(track, currentPacket, true);
						}
						currentPacket = null;
					}
					
					if (waitingForFirstEnd)
					{
						currentPacket = null;
						return;
					}
				}
				// Only packets that pass the gap checks update frameTimecode and lastSequence.
				frameTimecode = timestamp.get();
				lastSequence = sequence.longValue();

				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(39 - 13, "")+(rtpPacketEnd - payloadHeaderSize) + FileChunk.lastIndexOf(-15 + 65, "") + timestamp + Base64.endsWith("", 86 + 108) + marker+Base64.endsWith("", 856 / 221)+sequence.longValue());
				
				// A packet with no bytes past its headers adds nothing, but its marker still
				// completes the frame.
				if (payloadHeaderSize < rtpPacketEnd)
				{
					if (currentPacket == null)
					{
						// The first packet of a frame fixes its frame type, 1 for a sync sample
						// and 2 otherwise, and its timecode.
						int frameType = (syncSample != 0 ? 1 : 2);
						currentPacket = new RTPPacket();
						currentPacket.setType(9);
						currentPacket.setCodec(7);
						currentPacket.setFrameType(frameType);
						currentPacket.setTimecode(timestamp.get());
					}
					
					// The fragment covers the bytes from the end of the headers to rtpPacketEnd.
					RTPPacketFragment fragment = new RTPPacketFragment(rtpPacket, packetStart + payloadHeaderSize, rtpPacketEnd - payloadHeaderSize);
					currentPacket.addFragment(fragment);
				}

				if (marker)
				{
					if(currentPacket != null) {
						sendPacket(track,currentPacket,false);
						currentPacket = null;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.lastIndexOf(5 * 5, "") + e.toString());
			e.printStackTrace();
		}

	}

	public void startup(RTPTrack track)
	{
		// Must run before packets arrive for getAdjTimecode to be used through the RTCP event
		// handler.
		waitingForFirstEnd = track.isWaitForFirstEnd();

		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		setupAppInstanceRTCPEventHandler(this,rtcpHandler,track);
	}
	
	public void shutdown(RTPTrack track)
	{
		
	}
	
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has been accepted and RTCP time sync covers its timestamp.
		if (frameTimecode != -1L && rtcpHandler.isTimeSyncReady(track,frameTimecode))
			return rtcpHandler.convertTimeSyncTimecode(frameTimecode, track.getTimescale());
		return -1l;
	}
}

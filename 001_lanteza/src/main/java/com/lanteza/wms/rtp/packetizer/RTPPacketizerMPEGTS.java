/*
 * Converts audio and video AMF packets into 188-byte MPEG transport stream packets, packs them
 * into blocks of a configurable number of TS packets, and sends each block through the transport
 * track, with a 12-byte RTP header in front when isRTPWrapped is set. handleAMFPacket is the entry
 * point: on its first call it loads settings from the stream properties, then writes PAT and PMT
 * about every 90 ms of wall-clock time. Audio frames are gathered in waitingAAC until enough exist
 * for one PES packet; video NAL units are rewritten with start codes and sent as one or more PES
 * packets. startTSPacket, sendBlock and flushBlock share block, pcount and pptr, and every TS
 * packet is written at pptr right after startTSPacket. extractStreamInfo should run before packets
 * arrive so that the PMT carries the codec stream types and the audio path knows whether to carry
 * the PCR.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates a stream of audio and video packets in an MPEG Transport Stream.  The transport stream packets are
 * grouped into blocks which are optionally wrapped in RTP packets.
 */
public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer {
	/**
	 * Compared against differences of System.currentTimeMillis, so this is in milliseconds.
	 */
	public static final int PATINTERVAL = 90;
	/**
	 * Integer arithmetic gives 90 * 40 / 100 = 36.
	 */
	public static final int PCRINTERVAL = PATINTERVAL * 40 / 100;
	/**
	 * Fixed TS packet size; pptr and every length check move in units of this value.
	 */
	public static final int TS_PACKETLEN = 188;
	/**
	 * Reserved at the start of a block only when isRTPWrapped is set.
	 */
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;
	/**
	 * Default block size: 7 * 188 = 1316 bytes of TS data, or 1328 with the RTP header.
	 */
	public static final int TS_PACKETPERBLOCK = 7;
	/**
	 * Default number of audio frames grouped into one audio PES packet.
	 */
	public static final int TS_AUDIOGROUPCOUNT = 3;

	/**
	 * Looked up lazily from the RTP stream; all TS output goes to this track, not to the rtpTrack
	 * passed to handleAMFPacket.
	 */
	protected RTPTrack transportTrack = null;
	/**
	 * Wall-clock time in ms of the last PAT/PMT; -1 forces one on the first packet.
	 */
	protected long lastPAT = -1;

	/**
	 * Current output block; pcount is the number of TS packets started in it and pptr is the byte
	 * offset of the packet now being written.
	 */
	protected byte block[] = null;
	protected int pcount = 0;
	protected int pptr = 0;

	/**
	 * PIDs and PES stream IDs can be overridden through stream properties; 0xE0 and 0xC0 are the
	 * first MPEG video and audio stream IDs.
	 */
	protected int videoPID = 0x100;
	protected byte videoStreamID = (byte) 0xE0;
	/**
	 * Stays -1 until extractStreamInfo sees a video packet; while it is -1 the audio PES packets
	 * carry the PCR.
	 */
	protected int videoCodec = -1;

	protected int audioPID = 0x101;
	protected int dataPID = 0x102;
	protected byte audioStreamID = (byte) 0xC0;
	protected int audioCodec = -1;
	protected int audioObjectType = -1;

	/**
	 * Per-PID continuity counters; -1 makes the first packet use 1, and only the low 4 bits reach
	 * the header.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	/**
	 * Shared by PAT and PMT and raised once per pair.
	 */
	protected long patCCounter = 0;

	/**
	 * Set from an AAC config packet; raw AAC frames are dropped until it exists.
	 */
	protected AACFrame aacFrame = null;
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Millisecond timecodes that computePCRTimecode combines into the PCR.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastPCRTimecode = -1;

	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;

	/**
	 * Audio frames waiting to be written as one PES packet.
	 */
	protected WaitingAAC waitingAAC = new WaitingAAC();

	protected boolean inited = false;
	/**
	 * Milliseconds subtracted from the PCR so the clock runs behind the PTS values it accompanies.
	 */
	protected int pcrBufferTime = 750;
	protected boolean mpegtsFlushEveryPacket = false;
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	/**
	 * When set, PES length fields are written as 0 and the video PES size cap is lifted.
	 */
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;

	/**
	 * lastAACTimecode counts samples at lastAACSampleRate, not milliseconds.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean debugAACTimecodes = false;

	protected boolean moreAccurateTimecodes = true;

	/**
	 * When 0 or more, these replace the stream types derived from the codecs in the PMT.
	 */
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;

	/**
	 * Initializes a new instance.
	 */
	public RTPPacketizerMPEGTS() {
		super();
		// 33 is the static RTP payload type for MPEG-2 transport streams.
		this.sdpTypeId = 33;
	}

	/**
	 * Marks the start of a new MPEG-TS packet.  If no block has been allocated or if the
	 * current block is full, then sendBlock is called to send the previous block and a 
	 * new block is allocated for the packet. Otherwise the packet counter and block
	 * offset is incremented.
	 */
	private final void startTSPacket(OutputStream out, RTPTrack rtpTrack, long timecode) {
		// A new block is needed on first use or once mpegtsPacketsPerBlock packets are in it; the
		// full block is sent first.
		if (block == null || pcount >= mpegtsPacketsPerBlock) {
			if (block != null)
				sendBlock(out, rtpTrack, false, timecode);
			// With RTP and 7 packets per block this allocates 12 + 1316 = 1328 bytes.
			block = new byte[(isRTPWrapped ? TS_RTPHEADER : 0) + mpegtsPacketsPerBlock * TS_PACKETLEN];
			pcount = 0;
			// pcount ends at 1 because this call starts the block's first packet, which is written
			// right after the reserved header space.
			pcount++;
			pptr = (isRTPWrapped ? TS_RTPHEADER : 0);
		}
		else {
			// Same block: the next packet starts 188 bytes after the previous one.
			pcount++;
			pptr += TS_PACKETLEN;
		}
	}

	/**
	 * Sends the block then sets it to null
	 */
	private final void flushBlock(OutputStream out, RTPTrack rtpTrack, boolean isFirst, long timecode) {
		// Clearing block makes the next startTSPacket allocate a fresh buffer rather than append
		// to one already sent.
		if (block != null)
			sendBlock(out, rtpTrack, isFirst, timecode);
		block = null;
	}

	/**
	 * Calls fillHeader to write the RTP header into the block, then sends it to the client.
	 */
	private final void sendBlock(OutputStream out, RTPTrack rtpTrack, boolean isFirst, long timecode) {
		if (block != null) {
			if (isRTPWrapped) {
				// Each block gets its own RTP header and sequence number, with the marker bit
				// false.
				long ssrc = rtpTrack.getSSRC();
				fillHeader(block, false, sequence, timecode, ssrc, sdpTypeId);
				sequence++;
			}
			// Only started packets are sent, so a flushed block with 3 packets under RTP sends 12
			// + 564 = 576 bytes.
			int len = (isRTPWrapped ? TS_RTPHEADER : 0) + pcount * TS_PACKETLEN;
			rtpTrack.sendRTPMessage(out, block, 0, len);
		}
	}

	/**
	 * Writes the PAT and PMT packets into the block.
	 */
	private final int writePATAndPMT(OutputStream out, IMediaStream stream, RTPTrack rtpTrack, long timecode) {
		int sent = 0;

		// The PAT and PMT each take a whole TS packet in the current block.
		startTSPacket(out, transportTrack, timecode);
		sent += TS_PACKETLEN;
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);

		sent += TS_PACKETLEN;
		// Stream types come from the codec fields that extractStreamInfo sets; the property
		// overrides below take precedence.
		int vstrmType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int astrmType = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);

		if (audioStreamType >= 0)
			astrmType = audioStreamType;
		if (videoStreamType >= 0)
			vstrmType = videoStreamType;

		startTSPacket(out, transportTrack, timecode);
		sent += TS_PACKETLEN;
		// The PMT reuses patCCounter and lists both the video and audio PIDs.
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, videoPID, audioPID, vstrmType, astrmType);
		sent += TS_PACKETLEN;
		patCCounter++;

		return sent;
	}

	/**
	 * Takes the lower of the last audio and video timecodes, or whichever exists, raises it to
	 * lastPCRTimecode if it falls below, clamps it at 0, then subtracts pcrBufferTime when large
	 * enough. Example: audio 2000, video 1800, last 1000 gives min 1800, then 1800 - 750 = 1050,
	 * which is stored. A value of 500 is below 750 and passes through unchanged.
	 */
	private final long computePCRTimecode() {
		long pcrTimecode = -1;
		if (lastAudioTimecode >= 0 && lastVideoTimecode >= 0)
			pcrTimecode = Math.min(lastAudioTimecode, lastVideoTimecode);
		else if (lastAudioTimecode >= 0)
			pcrTimecode = lastAudioTimecode;
		else if (lastVideoTimecode >= 0)
			pcrTimecode = lastVideoTimecode;

		if (lastPCRTimecode != -1 && pcrTimecode < lastPCRTimecode)
			pcrTimecode = lastPCRTimecode;

		if (pcrTimecode < 0)
			pcrTimecode = 0;

		if (pcrTimecode >= pcrBufferTime)
			pcrTimecode -= pcrBufferTime;

		lastPCRTimecode = pcrTimecode;
		return pcrTimecode;
	}

	/**
	 * Handles the AMF packet and sends the packet in an MPEG-TS message.
	 */
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack rtpTrack, AMFPacket inPacket, long timecode) {
		int sent = 0;

		// Milliseconds to 90 kHz ticks: 1000 ms becomes 90000.
		long ctimecode = timecode * 90;
		// timecode used when the block is flushed at the end
		long sendTimecode = ctimecode;

		/**
		 * If config variables are set then apply them to this instance
		 */
		if (!inited) {
			// Properties are read only once; inited is set even when no stream or properties
			// exist, so the defaults stay.
			if (stream == null)
				stream = rtpTrack.getRTPStream().getStream();
			if (stream != null) {
				WMSProperties props = stream.getProperties();
				if (props != null) {
					// Each lookup keeps the current field as its default; pcrBufferTime is read
					// under two keys, and the second wins when present.
					this.pcrBufferTime = props.getPropertyInt(Base64.endsWith("", 17 - -46), pcrBufferTime);
					this.pcrBufferTime = props.getPropertyInt(FileChunk.lastIndexOf(-64 - -26, ""), pcrBufferTime);
					this.mpegtsPacketsPerBlock = props.getPropertyInt(FileChunk.lastIndexOf(561 / 94, ""), mpegtsPacketsPerBlock);
					this.mpegtsAudioGroupCount = props.getPropertyInt(FileChunk.lastIndexOf(40 + 86, ""), mpegtsAudioGroupCount);
					this.mpegtsFlushEveryPacket = props.getPropertyBoolean(FileChunk.lastIndexOf(31 + 110, ""), mpegtsFlushEveryPacket);
					this.debugAACTimecodes = props.getPropertyBoolean(Base64.endsWith("", -44 - -50), debugAACTimecodes);
					this.mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(FileChunk.lastIndexOf(58 - 39, ""), mpegtsAlwaysSendZeroPacketLen);
					this.moreAccurateTimecodes = props.getPropertyBoolean(FileChunk.lastIndexOf(54 + 104, ""), moreAccurateTimecodes);
					this.videoPID = props.getPropertyInt(Base64.endsWith("", 96 + 96), videoPID);
					// Only the low byte of the configured stream ID is kept.
					this.videoStreamID = (byte) (props.getPropertyInt(FileChunk.lastIndexOf(-10 - 37, ""), videoStreamID) & 0xff);
					this.videoStreamType = props.getPropertyInt(FileChunk.lastIndexOf(33 * 59, ""), videoStreamType);
					this.audioPID = props.getPropertyInt(Base64.endsWith("", 17 * 25), audioPID);
					this.audioStreamID = (byte) (props.getPropertyInt(FileChunk.lastIndexOf(63 * 53, ""), audioStreamID) & 0xff);
					this.audioStreamType = props.getPropertyInt(FileChunk.lastIndexOf(50 - -37, ""), audioStreamType);

					if (mpegtsFlushEveryPacket) {
						WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info(FileChunk.lastIndexOf(53 * 19, "") + mpegtsFlushEveryPacket);
					}
				}
			}
			inited = true;
		}

		long now = System.currentTimeMillis();
		// The cadence follows wall-clock time, not media time: with packets every 40 ms, PAT/PMT
		// go out at 0, 120, 240 ms and so on.
		if (lastPAT == -1 || now - lastPAT > PATINTERVAL) {
			lastPAT = now;
			sent += writePATAndPMT(out, stream, rtpTrack, ctimecode);
		}

		// When the track is not found, the packet is skipped below, although any PAT/PMT written
		// above stays in the block.
		if (transportTrack == null)
			transportTrack = rtpTrack.getRTPStream().getTrack(FileChunk.lastIndexOf(93 - 62, ""));

		handlePacket: {
			if (transportTrack == null)
				break handlePacket;
			rtpTrack.getRTPStream();

			// At least the codec byte and the packet-type byte are needed.
			if (inPacket.getSize() < 2)
				break handlePacket;

			// Type 8 is audio and type 9 is video, as in FLV tags.
			int itype = inPacket.getType();
			int firstByte = inPacket.getFirstByte();
			int pktType = inPacket.getSecondByte();

			/**
			 * Handle audio
			 */
			if (itype == 8) {
				byte[] b = inPacket.getData();
				int blen = inPacket.getSize();

				int fcodec = FLVUtils.getAudioCodec(firstByte);

				// 10 is AAC
				if (fcodec == 10 && pktType != 1) {
					if (pktType == 0)
						aacFrame = AACUtils.decodeAACCodecConfig(b, 2);
					break handlePacket;
				}
				else if (fcodec == 10 && aacFrame == null)
					break handlePacket;

				// Skips the two-byte audio tag header before raw AAC data.
				int flen = 2;

				// if AAC
				if (fcodec == 10) {

					// Builds timestamps from a running sample count rather than rounded ms.
					// Example at 44100 Hz with 1024-sample frames: a first packet at 1000 ms sets
					// 44100 samples; the next at 1023 ms gives 45124 samples, about 1023 ms, so
					// the drift is 0 and ctimecode becomes round(45124 * 90000 / 44100) = 92090
					// instead of 92070. A drift over 1 ms resets the count from the packet
					// timecode.
					if (moreAccurateTimecodes) {
						if (lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate()) {
							lastAACSampleRate = aacFrame.getSampleRate();
							lastAACTimecode = Math.round((timecode * lastAACSampleRate / 1000.0));
						}
						else {
							long nextAACTimecode = lastAACTimecode + aacFrame.getSampleCount();
							long currentTimecodeOffset = Math.round(nextAACTimecode * 1000.0 / lastAACSampleRate);
							int tcDrift = (int) Math.abs(currentTimecodeOffset - timecode);
							if (debugAACTimecodes)
								System.out.println(FileChunk.lastIndexOf(408 / 81, "") + tcDrift + Base64.endsWith("", 396 / 77) + currentTimecodeOffset + "" + timecode + "" + lastAACSampleRate);
							if (tcDrift > 1) {
								lastAACTimecode = Math.round((timecode * lastAACSampleRate / 1000.0));
								if (debugAACTimecodes)
									System.out.println(FileChunk.lastIndexOf(-49 - 16, "") + tcDrift + Base64.endsWith("", 1142 / 194) + lastAACTimecode);
							}
							else {
								ctimecode = Math.round((double) (nextAACTimecode * 90000L) / lastAACSampleRate);
								lastAACTimecode = nextAACTimecode;
							}
						}
					}

					// Frame size includes the 7-byte header built next, which goes in front of
					// each raw frame.
					aacFrame.setSize(blen - flen + 7);
					byte[] dtshdr = new byte[7];
					AACUtils.frameToDTSBuffer(aacFrame, dtshdr, 0);

					waitingAAC.fragments.add(new RTPPacketFragment(dtshdr, 0, dtshdr.length));
					waitingAAC.totalLength += dtshdr.length;
					waitingAAC.fragments.add(new RTPPacketFragment(b, flen, blen - flen));
					waitingAAC.totalLength += blen - flen;

					waitingAAC.frameCount++;
					if (waitingAAC.firstTimecode == -1) {
						waitingAAC.firstTimecode = timecode;
						waitingAAC.firstTimestamp = ctimecode;
					}
					waitingAAC.lastTimecode = timecode;
					waitingAAC.lastTimestamp = ctimecode;
				}
				// 2 is MP3
				else if (fcodec == 2) {
					// MP3 data follows a single header byte, and no extra header is added.
					waitingAAC.fragments.add(new RTPPacketFragment(b, 1, blen - 1));
					waitingAAC.totalLength += blen - 1;
					waitingAAC.frameCount++;
					if (waitingAAC.firstTimecode == -1) {
						waitingAAC.firstTimecode = timecode;
						waitingAAC.firstTimestamp = ctimecode;
					}

					waitingAAC.lastTimecode = timecode;
					waitingAAC.lastTimestamp = ctimecode;
				}
				else
					break handlePacket;

				/**
				 * Wait until we have a full PES packet before we send it
				 */
				if (waitingAAC.frameCount < mpegtsAudioGroupCount)
					break handlePacket;

				// The group is full; its first frame's timecode feeds the PCR calculation.
				lastAudioTimecode = waitingAAC.firstTimecode;
				int totalLen = waitingAAC.totalLength;
				long firstTimecode90 = waitingAAC.firstTimestamp;
				// Audio never sets haveTimecodes, so its PES header carries a PTS only: 9 + 5 = 14
				// bytes.
				boolean haveTimecodes = false;
				int payloadWritten = 0;
				RTPPacketFragment f = waitingAAC.fragments.remove(0);
				int fptr = 0;
				int foff = f.getOffset();
				int flen2 = f.getLen();
				byte[] fbuf = f.getBuffer();
				boolean isFirstPacket = true;
				boolean usePCR = false;
				long pcrTimecode90 = firstTimecode90;

				// Without video, the first TS packet of each audio PES carries the PCR; usePCR is
				// cleared after one packet.
				if (videoCodec == -1) {
					pcrTimecode90 = computePCRTimecode();
					usePCR = true;
				}

				// Each pass writes one TS packet, so a PES larger than one packet spans several.
				do {
					sendTimecode = firstTimecode90;
					startTSPacket(out, transportTrack, sendTimecode);

					sent += TS_PACKETLEN;

					// write position inside the current TS packet, which starts at pptr
					int wptr = pptr;
					/*
					 * MPEG TS Begin
					 */
					block[wptr++] = TS_SYNCBYTE; // Packet Sync Byte
					// 0x40 marks the start of a PES; the 13-bit PID is split across two bytes.
					block[wptr++] = (byte) ((isFirstPacket ? 0x40 : 0) + (0x1F & (audioPID >> 8))); // Payload Unit Start Indicator // PID
					block[wptr++] = (byte) (audioPID & 0xFF);

					if (audioCCounter == -1)
						audioCCounter = 1;
					else
						audioCCounter++;

					// 0x10 means payload only; counter 17 is written as 0x11.
					block[wptr++] = (byte) (0x10 + (audioCCounter & 0x0F)); // Adaptation Field Control // Continuity Counter

					int pesHeaderLen = (isFirstPacket ? 9 + (haveTimecodes ? 10 : 5) : 0);
					// First packet without PCR: 188 - 4 - 14 = 170 bytes of payload room.
					int pesPayloadLen = (TS_PACKETLEN - (wptr - pptr)) - pesHeaderLen;
					if (pesPayloadLen > totalLen - payloadWritten)
						pesPayloadLen = totalLen - payloadWritten;

					if (usePCR) {
						// Set the Adaptation Field Control to include an adaptation field and payload
						block[pptr + 3] |= 0x20;

						// The 8 bytes cover the adaptation length byte, the flags byte and 6 PCR
						// bytes. Example with 100 payload bytes: stuffing = 188 - (4 + 100 + 14 +
						// 8) = 62, and the length byte is 7 + 62 = 69.
						int pcrLen = 8;
						int pcrPayloadLen = TS_PACKETLEN - (wptr - pptr) - pesHeaderLen - pcrLen;
						if (pcrPayloadLen > totalLen - payloadWritten)
							pcrPayloadLen = totalLen - payloadWritten;
						int stuffingLen = TS_PACKETLEN - ((wptr - pptr) + pcrPayloadLen + pesHeaderLen + pcrLen);
						if (stuffingLen < 0)
							stuffingLen = 0;

						block[wptr++] = (byte) ((pcrLen - 1 + stuffingLen) & 0xFF);
						// 0x10 flags a PCR; 0x80 adds the discontinuity flag on the first audio
						// packet.
						block[wptr++] = (byte) (isFirstAudioPacket ? 0x90 : 0x10);

						// The PCR base is ms * 90; shifting left 7 puts its 33 bits in bytes 3 to
						// 7, with the lowest base bit as the top bit of byte 7, and 0x7E fills the
						// bits after it.
						byte[] pcrBytes = BufferUtils.longToByteArray((pcrTimecode90 * 90) << 7);
						block[wptr + 4] = (byte) ((pcrBytes[7] & 0x80) + 0x7E);
						block[wptr + 3] = (byte) (pcrBytes[6] & 0xFF);
						block[wptr + 2] = (byte) (pcrBytes[5] & 0xFF);
						block[wptr + 1] = (byte) (pcrBytes[4] & 0xFF);
						block[wptr + 0] = (byte) (pcrBytes[3] & 0xFF);

						wptr += 6; // skip PCR
						if (stuffingLen > 0) {
							// Stuffing is copied from RTPMPEGTSFill.FILL.
							System.arraycopy(RTPMPEGTSFill.FILL, 0, block, wptr, stuffingLen);
							wptr += stuffingLen;
						}

						// Recomputed because the adaptation field now takes space.
						pesPayloadLen = (TS_PACKETLEN - (wptr - pptr) - pesHeaderLen);
						if (pesPayloadLen > totalLen - payloadWritten)
							pesPayloadLen = totalLen - payloadWritten;
					}
					else {
						// set padding bytes
						if (wptr - pptr + pesPayloadLen + pesHeaderLen < TS_PACKETLEN) {
							// Short final packet: the adaptation field takes up the slack.
							// Example: 40 bytes left in a later packet gives padding 188 - 44 =
							// 144, written as length byte 143, flags byte 0 and 142 fill bytes.
							// Padding of 1 becomes a single zero length byte.
							int paddingLen = (TS_PACKETLEN - (wptr - pptr + pesPayloadLen + pesHeaderLen));
							// Set the Adaptation Field Control to include an adaptation field and payload
							block[pptr + 3] |= 0x20;
							if (paddingLen > 1) {
								paddingLen--;
								block[wptr++] = (byte) (paddingLen & 0xFF);
								block[wptr++] = 0;
								if (--paddingLen > 0)
									System.arraycopy(RTPMPEGTSFill.FILL, 0, block, wptr, paddingLen);
								wptr += paddingLen;
							}
							else
								block[wptr++] = 0; // single byte
						}
					}
					usePCR = false;

					if (isFirstPacket) {
						// PES start code prefix 00 00 01, then the stream ID.
						block[wptr++] = 0;
						block[wptr++] = 0;
						block[wptr++] = 1;
						block[wptr++] = audioStreamID;
						// Counts the bytes after the length field: 3 flag/length bytes, 5 PTS
						// bytes and the payload, so 1200 payload bytes give 1208.
						int pesPacketLen = 3;
						if (haveTimecodes)
							pesPacketLen += 10;
						else
							pesPacketLen += 5;
						pesPacketLen += totalLen;
						if (mpegtsAlwaysSendZeroPacketLen) {
							pesPacketLen = 0;
						}
						BufferUtils.intToByteArray(pesPacketLen, block, wptr, 2);
						wptr += 2;

						// 0x80 sets the fixed marker bits; the next byte flags PTS only, and 5 is
						// the header data length.
						block[wptr++] = (byte) 0x80; // flags
						block[wptr++] = (byte) (haveTimecodes ? 0xC0 : 0x80); // flags
						block[wptr++] = (byte) (haveTimecodes ? 10 : 5); // timestamp

						// PTS
						long pts = firstTimecode90;
						// Packs the 33-bit PTS into 5 bytes with marker bits; 90000 becomes 0x21
						// 0x00 0x05 0xBF 0x21.
						block[wptr + 4] = (byte) (1 + ((pts & (0x00007FL)) << 1));
						pts >>= 7;
						block[wptr + 3] = (byte) (pts & (0x0000FFL));
						pts >>= 8;
						block[wptr + 2] = (byte) (1 + ((pts & (0x00007FL)) << 1));
						pts >>= 7;
						block[wptr + 1] = (byte) (pts & (0x0000FFL));
						block[wptr + 0] = (byte) (1 + (((pts >> 8) & (0x000007L)) << 1) + (haveTimecodes ? 0x30 : 0x20));
						wptr += 5;

						if (haveTimecodes) {
							// DTS
							long dts = firstTimecode90;
							block[wptr + 4] = (byte) (1 + ((dts & (0x00007FL)) << 1));
							dts >>= 7;
							block[wptr + 3] = (byte) (dts & (0x0000FFL));
							dts >>= 8;
							block[wptr + 2] = (byte) (1 + ((dts & (0x00007FL)) << 1));
							dts >>= 7;
							block[wptr + 1] = (byte) (dts & (0x0000FFL));
							// The 0x10 prefix marks this field as the DTS that follows a PTS.
							block[wptr + 0] = (byte) (1 + (((dts >> 8) & (0x000007L)) << 1) + (haveTimecodes ? 0x10 : 0x20));
							wptr += 5;
						}
					}

					// Copies across fragment boundaries until the TS packet is full or the whole
					// group is written.
					do {
						int frag = pesPayloadLen;
						if (frag > flen2 - fptr)
							frag = flen2 - fptr;
						System.arraycopy(fbuf, foff + fptr, block, wptr, frag);
						fptr += frag;
						wptr += frag;
						payloadWritten += frag;
						pesPayloadLen -= frag;

						// When the last fragment is used up, payloadWritten has reached totalLen,
						// so both loops end.
						if (fptr >= flen2) {
							fptr = 0;
							if (waitingAAC.fragments.size() > 0) {
								f = waitingAAC.fragments.remove(0);
								foff = f.getOffset();
								flen2 = f.getLen();
								fbuf = f.getBuffer();
							}
						}
					} while (wptr - pptr < TS_PACKETLEN && payloadWritten < totalLen);
					isFirstPacket = false;
					isFirstAudioPacket = false;
				} while (payloadWritten < totalLen);
				// Empties the group so the next audio frame starts a new PES.
				waitingAAC.clear();
			}

			/**
			 * Handle video
			 */
			if (itype == 9) {

				// Feeds computePCRTimecode, together with lastAudioTimecode.
				lastVideoTimecode = timecode;

				int fcodec = FLVUtils.getVideoCodec(firstByte);
				byte[] b = inPacket.getData();
				int blen = inPacket.getSize();
				// Skips the five-byte video tag header: codec byte, packet type and three-byte
				// composition offset.
				int pos = 5;

				// 7 is H.264; anything that is not an H.264 codec config packet is packetized
				if (fcodec != 7 || pktType == 1) {
					int fullLen = 0;
					RTPPacketFragment f;

					// A non-zero composition offset adds a separate DTS. Example: timecode 1000
					// and offset 80 give PTS (1000 + 80) * 90 = 97200 and DTS 90000.
					int videoTimecode = FLVUtils.getVideoTimecodeOffset(b);
					ctimecode = timecode * 90;
					long deltaTimecode90 = videoTimecode == 0 ? ctimecode : (timecode + videoTimecode) * 90;
					boolean haveTimecode = videoTimecode != 0;

					int nextPos = 0;
					List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
					// Each NAL unit gets this 4-byte start code in place of its length prefix.
					byte[] haFrag = new byte[] { 0, 0, 0, 1 };

					boolean haveSPS = false;
					boolean havePPS = false;
					boolean haveAUD = false;

					// 65522 payload bytes plus 13 header bytes make 65535, the largest 16-bit PES
					// length.
					int maxLen = 0xFFF2;
					int frameCount = 0;
					// Each NAL unit is read as a 4-byte length and its body; a non-positive length
					// or one that runs past the data ends the scan.
					while (pos + 4 <= blen) {
						int nallen = BufferUtils.byteArrayToInt(b, pos, 4);
						nextPos = pos + 4;
						pos += 4 + nallen;
						if (nallen <= 0 || pos > blen)
							break;
						// The low 5 bits give the NAL type: 7 SPS, 8 PPS, 9 access unit delimiter.
						int nalType = b[nextPos] & 0x1F;
						if (nalType == 7)
							haveSPS = true;
						else if (nalType == 8)
							havePPS = true;
						else if (nalType == 9)
							haveAUD = true;
						f = new RTPPacketFragment(haFrag, 0, haFrag.length);
						fragments.add(f);
						f = new RTPPacketFragment(b, nextPos, nallen);
						fragments.add(f);
						fullLen += nallen + haFrag.length;
						frameCount++;
						nextPos += nallen;
						if (nextPos >= blen)
							break;
					}

					// FLV frame type 1 is a keyframe; it sets the delimiter byte and the random
					// access flag.
					int ftype = FLVUtils.getFrameType(firstByte);
					int idx = 0;

					if (!haveAUD) {
						if (!haveAUD) {
							byte[] auDelimiter = new byte[] { 0, 0, 0, 1, 9, 0 };
							if (ftype == 1)
								auDelimiter[5] = (byte) 0x10;
							else if (ftype == 3)
								auDelimiter[5] = (byte) 0x50;
							else
								auDelimiter[5] = (byte) 0x30;
							// The delimiter goes first, and idx tracks where the SPS and PPS are
							// inserted after it.
							fragments.add(idx, new RTPPacketFragment(auDelimiter, 0, auDelimiter.length));
							idx++;
							fullLen += auDelimiter.length;
							frameCount++;
						}
					}
					else
						idx += 2; // move it pass the AUD

					// Keyframes missing an SPS or PPS get them from the stored config, each with a
					// start code, giving AUD, SPS, PPS..., then the slices.
					if (ftype == 1 && (!havePPS || !haveAUD)) {
						if (ftype == 1 && !haveSPS && h264CodecConfigPart != null && h264CodecConfigPart.sps != null) {
							byte[] auDelimiter = new byte[] { 0, 0, 0, 1 };
							fragments.add(idx, new RTPPacketFragment(auDelimiter, 0, auDelimiter.length));
							idx++;
							fragments.add(idx, new RTPPacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
							idx++;
							fullLen += h264CodecConfigPart.sps.length + auDelimiter.length;
							frameCount++;
						}
						if (ftype == 1 && !havePPS && h264CodecConfigPart != null && h264CodecConfigPart.ppss != null) {
							for (byte[] pps : h264CodecConfigPart.ppss) {
								byte[] auDelimiter = new byte[] { 0, 0, 0, 1 };
								fragments.add(idx, new RTPPacketFragment(auDelimiter, 0, auDelimiter.length));
								idx++;
								fragments.add(idx, new RTPPacketFragment(pps, 0, pps.length));
								idx++;
								fullLen += pps.length + auDelimiter.length;
								frameCount++;
							}
						}
					}

					if (frameCount > 0) {
						int payloadWritten = 0;
						f = fragments.remove(0);
						int fptr = 0;
						int foff = f.getOffset();
						int flen2 = f.getLen();
						byte[] fbuf = f.getBuffer();

						// Every PES of this access unit reuses one PCR value.
						long pcrTimecode90 = computePCRTimecode();

						int pnts = 0;
						if (mpegtsAlwaysSendZeroPacketLen) {
							// With zero lengths the field no longer limits size, so the whole
							// access unit becomes one PES.
							maxLen = Integer.MAX_VALUE;
						}

						// Splits the access unit into PES packets of at most maxLen: 150000 bytes
						// become 65522, 65522 and 18956.
						do {
							// each PES packet starts with a PCR in its first TS packet
							boolean isFirstPacket = true;
							boolean usePCR = true;
							int pesWritten = 0;
							int pnlen = fullLen - payloadWritten;
							if (pnlen > maxLen)
								pnlen = maxLen;

							// The first PES gets 0x84, which sets data alignment; later ones get
							// 0x80.
							pnts++;
							do {
								sendTimecode = ctimecode;
								startTSPacket(out, transportTrack, sendTimecode);
								sent += TS_PACKETLEN;

								// write position inside the current TS packet, which starts at pptr
								int wptr = pptr;
								/*
								 * MPEG TS Begin
								 */
								block[wptr++] = TS_SYNCBYTE; // Packet Sync Byte
								block[wptr++] = (byte) ((isFirstPacket ? 0x40 : 0) + (0x1F & (videoPID >> 8))); // Payload Unit Start Indicator // PID
								block[wptr++] = (byte) (videoPID & 0xFF);
								if (videoCCounter == -1)
									videoCCounter = 1;
								else
									videoCCounter++;
								block[wptr++] = (byte) (0x10 + (videoCCounter & 0x0F)); // Adaptation Field Control // Continuity Counter

								int pesHeaderLen = (isFirstPacket ? 9 + (haveTimecode ? 10 : 5) : 0);
								int pesPayloadLen = (TS_PACKETLEN - (wptr - pptr)) - pesHeaderLen;
								if (pesPayloadLen > pnlen - pesWritten)
									pesPayloadLen = pnlen - pesWritten;

								// Every video PES starts with a PCR in its first TS packet, with
								// stuffing when the payload is short.
								if (usePCR) {
									// Set the Adaptation Field Control to include an adaptation field and payload
									block[pptr + 3] |= 0x20;

									int pcrLen = 8;
									int pcrPayloadLen = TS_PACKETLEN - (wptr - pptr) - pesHeaderLen - pcrLen;
									if (pcrPayloadLen > pnlen - pesWritten)
										pcrPayloadLen = pnlen - pesWritten;
									int stuffingLen = 0;
									if (wptr - pptr + pcrPayloadLen + pesHeaderLen + pcrLen < TS_PACKETLEN)
										stuffingLen = (TS_PACKETLEN - (wptr - pptr + pcrPayloadLen + pesHeaderLen + pcrLen));

									block[wptr++] = (byte) ((pcrLen - 1 + stuffingLen) & 0xFF);
									// 0x10 flags the PCR, 0x80 the first video packet's
									// discontinuity, and 0x40 random access on keyframes.
									block[wptr++] = (byte) ((isFirstVideoPacket ? 0x90 : 0x10) | (ftype == 1 ? 0x40 : 0x00)); // random access indicator on key frames

									byte[] pcrBytes = BufferUtils.longToByteArray((pcrTimecode90 * 90) << 7);
									block[wptr + 4] = (byte) ((pcrBytes[7] & 0x80) + 0x7E);
									block[wptr + 3] = (byte) (pcrBytes[6] & 0xFF);
									block[wptr + 2] = (byte) (pcrBytes[5] & 0xFF);
									block[wptr + 1] = (byte) (pcrBytes[4] & 0xFF);
									block[wptr + 0] = (byte) (pcrBytes[3] & 0xFF);

									wptr += 6; // skip PCR
									if (stuffingLen > 0) {
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block, wptr, stuffingLen);
										wptr += stuffingLen;
									}

									pesPayloadLen = (TS_PACKETLEN - (wptr - pptr) - pesHeaderLen);
									if (pesPayloadLen > pnlen - pesWritten)
										pesPayloadLen = pnlen - pesWritten;
								}
								else {
									// set padding bytes
									if (wptr - pptr + pesPayloadLen + pesHeaderLen < TS_PACKETLEN) {
										int paddingLen = (TS_PACKETLEN - (wptr - pptr + pesPayloadLen + pesHeaderLen));
										// Set the Adaptation Field Control to include an adaptation field and payload
										block[pptr + 3] |= 0x20;
										if (paddingLen > 1) {
											paddingLen--;
											block[wptr++] = (byte) (paddingLen & 0xFF);
											block[wptr++] = 0;
											if (--paddingLen > 0)
												System.arraycopy(RTPMPEGTSFill.FILL, 0, block, wptr, paddingLen);
											wptr += paddingLen;
										}
										else
											block[wptr++] = 0; // single byte
									}
								}
								usePCR = false;

								if (isFirstPacket) {
									block[wptr++] = 0x0;
									block[wptr++] = 0x0;
									block[wptr++] = 0x1;
									block[wptr++] = videoStreamID;
									int pesPacketLen = 3;
									if (haveTimecode)
										pesPacketLen += 10;
									else
										pesPacketLen += 5;

									pesPacketLen += pnlen;
									if (mpegtsAlwaysSendZeroPacketLen) {
										pesPacketLen = 0;
									}

									// Only prints a message when the length exceeds the 16-bit
									// field; the write below proceeds anyway.
									if (pesPacketLen >= 65536) {
										System.out.println(FileChunk.lastIndexOf(42 + 29, "") + pesPacketLen);
									}

									BufferUtils.intToByteArray(pesPacketLen, block, wptr, 2);
									wptr += 2;

									block[wptr++] = (byte) (pnts > 1 ? 0x80 : 0x84);
									block[wptr++] = (byte) (haveTimecode ? 0xC0 : 0x80);
									block[wptr++] = (byte) (haveTimecode ? 10 : 5);

									// PTS
									long pts = deltaTimecode90;
									block[wptr + 4] = (byte) (1 + ((pts & (0x00007FL)) << 1));
									pts >>= 7;
									block[wptr + 3] = (byte) (pts & (0x0000FFL));
									pts >>= 8;
									block[wptr + 2] = (byte) (1 + ((pts & (0x00007FL)) << 1));
									pts >>= 7;
									block[wptr + 1] = (byte) (pts & (0x0000FFL));
									block[wptr + 0] = (byte) (1 + (((pts >> 8) & (0x000007L)) << 1) + (haveTimecode ? 0x30 : 0x20));
									wptr += 5;

									if (haveTimecode) {
										// DTS
										long dts = ctimecode;
										block[wptr + 4] = (byte) (1 + ((dts & (0x00007FL)) << 1));
										dts >>= 7;
										block[wptr + 3] = (byte) (dts & (0x0000FFL));
										dts >>= 8;
										block[wptr + 2] = (byte) (1 + ((dts & (0x00007FL)) << 1));
										dts >>= 7;
										block[wptr + 1] = (byte) (dts & (0x0000FFL));
										block[wptr + 0] = (byte) (1 + (((dts >> 8) & (0x000007L)) << 1) + (haveTimecode ? 0x10 : 0x20));
										wptr += 5;
									}
								}

								do {
									int frag = pesPayloadLen;
									if (frag > flen2 - fptr)
										frag = flen2 - fptr;
									System.arraycopy(fbuf, foff + fptr, block, wptr, frag);
									fptr += frag;
									wptr += frag;
									payloadWritten += frag;
									pesPayloadLen -= frag;
									pesWritten += frag;

									if (fptr >= flen2) {
										fptr = 0;
										if (fragments.size() > 0) {
											f = fragments.remove(0);
											foff = f.getOffset();
											flen2 = f.getLen();
											fbuf = f.getBuffer();
										}
									}
								} while (wptr - pptr < TS_PACKETLEN && pesWritten < pnlen && payloadWritten < fullLen);

								isFirstPacket = false;
								isFirstVideoPacket = false;
							} while (pesWritten < pnlen && payloadWritten < fullLen);

						} while (payloadWritten < fullLen);
					}
				}
				else if (pktType == 0) {
					// Keeps the SPS and PPS so they can be injected into later keyframes that lack
					// them.
					h264CodecConfigPart = H264Utils.breakApartAVCC(b, 5, blen - 5);
					H264Utils.decodeAVCC(b, 5);
				}
			}
		}

		// physically send the block
		if (transportTrack != null && sent > 0 && mpegtsFlushEveryPacket)
			flushBlock(out, transportTrack, false, sendTimecode);

		// Unless flush-every-packet is set, TS packets stay in the block until a later
		// startTSPacket finds it full.
		return sent;
	}

	/**
	 * Does nothing.
	 */
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack rtpTrack) {
		// Any partial block stays in place and goes out only when later packets fill it.
		return 0;
	}

	/**
	 * One pending audio PES: timecodes are in ms and timestamps are in 90 kHz ticks.
	 */
	class WaitingAAC {
		long firstTimecode = -1;
		long firstTimestamp = -1;
		long lastTimecode = -1;
		long lastTimestamp = -1;
		int frameCount = 0;
		int totalLength = 0;
		List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();

		/**
		 * The timestamps are not reset here, but the firstTimecode check rewrites firstTimestamp
		 * with the next frame.
		 */
		public void clear() {
			firstTimecode = -1;
			lastTimecode = -1;
			frameCount = 0;
			totalLength = 0;
			fragments.clear();
		}
	}

	@Override
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket videoPacket, AMFPacket audioPacket) {
		if (videoPacket != null) {
			if (videoPacket.getType() == 8) {
				audioCodec = FLVUtils.getAudioCodec(videoPacket);
				if (audioCodec == 10 && audioPacket != null && audioPacket.getSize() > 2) {
					byte[] b = audioPacket.getData();
					if (b != null) {
						AACFrame f = AACUtils.decodeAACCodecConfig(b, 2);
						if (f != null)
							audioObjectType = f.getProfileObjectType();
					}
				}
			}
			else if (videoPacket.getType() == 9)
				videoCodec = FLVUtils.getVideoCodec(videoPacket);
		}
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket audioPacket, AMFPacket videoPacket, int packetizerVersion, int wowzaVersion) {

		// Builds the SDP attributes from sdpTypeId and the 90 kHz clock; on an exception the error
		// is logged and the buffer stays empty.
		StringBuffer buff = new StringBuffer();
		int timescale = 90000;
		try {
			buff.append(Base64.endsWith("", -26 - 25) + sdpTypeId + FileChunk.lastIndexOf(427 / 69, "") + timescale + Base64.endsWith("", 43 * 13));
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.endsWith("", 34 + 108) + e.toString());
		}

		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(buff.toString());
		rtpDescribeInfo.setTimescale(timescale);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);

		return rtpDescribeInfo;
	}
}

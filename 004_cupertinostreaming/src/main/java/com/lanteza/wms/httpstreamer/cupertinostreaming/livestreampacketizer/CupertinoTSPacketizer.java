/*
 * Keeps per-PID counters, the last H.264 decoder configuration and the last AAC configuration as
 * instance state, so all packets of one stream must pass through the same instance in decode
 * order. A transport stream segment starts with getTSHeader, which also stores the codec ids that
 * decide where the PCR goes, followed by the video, audio and data methods for each packet or
 * group. An audio only segment starts with getAudioID3TagHeader, followed by the raw frame
 * methods. Every media path builds elementary stream bytes, wraps them in one PES with buildPES
 * and cuts that into 188-byte packets with writeTS, while the PAT and PMT go through writePSI with
 * a CRC from writeCRC.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Turns FLV style media packets into the bytes of a Cupertino segment:
 * MPEG-2 transport stream packets (H.264 video as Annex B PES, AAC audio as ADTS PES, MP3 audio
 * PES, ID3 timed metadata PES), or, for audio only segments, raw ADTS/MP3 frames preceded by an
 * ID3 tag that holds the transport stream timestamp.
 *
 * Codec ids are the FLV ones: video 7 H.264; audio 10 AAC, 2 MP3. Timecodes are 90 kHz.
 * Continuity counters run on from call to call, so consecutive segments of one packetizer
 * form one continuous transport stream.
 */
public class CupertinoTSPacketizer
{
	/**
	 * A transport stream packet is 188 bytes, and 184 of them follow the 4-byte header when there
	 * is no adaptation field.
	 */
	public static final int TS_PACKETSIZE = 188;
	public static final int TS_PAYLOADSIZE = 184;

	public static final int PID_PAT = 0x0000;
	public static final int PID_PMT = 0x0100;
	public static final int PID_VIDEO = 0x0101;
	public static final int PID_AUDIO = 0x0102;
	public static final int PID_ID3 = 0x0103;

	public static final int PROGRAM_NUMBER = 1;

	public static final int STREAMTYPE_H264 = 0x1B;
	public static final int STREAMTYPE_AAC = 0x0F;
	public static final int STREAMTYPE_MP3 = 0x03;
	public static final int STREAMTYPE_METADATA = 0x15;

	public static final int STREAMID_VIDEO = 0xE0;
	public static final int STREAMID_AUDIO = 0xC0;
	public static final int STREAMID_PRIVATE1 = 0xBD;

	/**
	 * PTS, DTS and PCR base are 33-bit values, so every timestamp is masked to wrap at 2^33 ticks,
	 * about 26.5 hours at 90 kHz.
	 */
	private static final long TIMESTAMP_MASK = 0x1FFFFFFFFL;

	// the identifier of the ID3 metadata format in the PMT descriptors
	private static final byte[] ID3_FORMAT = {'I', 'D', '3', ' '};
	private static final byte[] ID3_TAG = {'I', 'D', '3'};
	private static final byte[] ID3_PRIV = {'P', 'R', 'I', 'V'};
	// the owner of the PRIV frame that carries the transport stream timestamp of an audio only segment
	private static final byte[] ID3_TSTIMESTAMP_OWNER = {'c', 'o', 'm', '.', 'a', 'p', 'p', 'l', 'e', '.',
		's', 't', 'r', 'e', 'a', 'm', 'i', 'n', 'g', '.',
		't', 'r', 'a', 'n', 's', 'p', 'o', 'r', 't', 'S', 't', 'r', 'e', 'a', 'm', 'T', 'i', 'm', 'e', 's', 't', 'a', 'm', 'p'};

	private static final byte[] STARTCODE = {0x00, 0x00, 0x00, 0x01};
	/**
	 * NAL_AUD is a start code, a NAL header of type 9 and a primary_pic_type byte that allows any
	 * slice type.
	 */
	private static final byte[] NAL_AUD = {0x00, 0x00, 0x00, 0x01, 0x09, (byte)0xF0};

	/**
	 * Lookup table for the MPEG-2 CRC-32 (polynomial 0x04C11DB7, most significant bit first, not
	 * reflected), built once per class load; entry i is the register after shifting byte i through
	 * eight steps.
	 */
	private static final int[] CRC_TABLE = new int[256];
	static
	{
		for (int i = 0; i < 256; i++)
		{
			int crc = i << 24;
			for (int j = 0; j < 8; j++)
			{
				if ((crc & 0x80000000) != 0)
					crc = (crc << 1) ^ 0x04C11DB7;
				else
					crc <<= 1;
			}
			CRC_TABLE[i] = crc;
		}
	}

	/**
	 * One 4-bit counter per 13-bit PID, indexed directly by the PID value, so any PID passed to
	 * writePSI or writeTS must be below 0x2000.
	 */
	private int[] continuityCounters = new int[0x2000];

	/**
	 * Defaults assume H.264 and AAC until getTSHeader overwrites them; buildPMT and
	 * audioPacketsToTS read these fields.
	 */
	private int videoCodecId = 7;
	private int audioCodecId = 10;

	private H264CodecConfigParts videoConfig = null;

	/**
	 * Used by every ADTS header. The defaults (object type 2, sampling index 4, two channels)
	 * apply until a config is ingested, and aacConfigKnown then stops the holder's codec info from
	 * being read again.
	 */
	private int aacObjectType = 2;
	private int aacSampleRateIndex = 4;
	private int aacChannelConfig = 2;
	private boolean aacConfigKnown = false;

	private boolean forceH264BaselineProfile = false;
	/**
	 * Only values 1 to 4 take effect in writeADTSHeader; -1 or any other value keeps the ingested
	 * object type.
	 */
	private int forceAACProfile = -1;

	public CupertinoTSPacketizer()
	{
	}

	// -----------------------------------------------------------------------------
	// ### headers

	/**
	 * Returns the PAT and PMT packets that open a transport stream segment holding the given
	 * video and audio codecs (-1: none) and an ID3 timed metadata stream.
	 */
	public byte[] getTSHeader(int videoCodecId, int audioCodecId)
	{
		// These stored ids outlive this call: buildPMT uses them right away, and audioPacketsToTS
		// later reads videoCodecId to decide whether audio carries the PCR.
		this.videoCodecId = videoCodecId;
		this.audioCodecId = audioCodecId;

		ByteArrayOutputStream out = new ByteArrayOutputStream(2 * TS_PACKETSIZE);
		writePSI(out, PID_PAT, buildPAT());
		writePSI(out, PID_PMT, buildPMT());
		return out.toByteArray();
	}

	/**
	 * Returns the ID3 tag that opens an audio only segment: a PRIV frame holding the 33 bit
	 * transport stream timestamp of the segment's first sample.
	 */
	public byte[] getAudioID3TagHeader(long timecode90)
	{
		// The PRIV body is the owner string, its zero terminator and an 8-byte big-endian
		// timestamp: 44 + 1 + 8 = 53 bytes. The 10-byte frame header makes 63, the size written in
		// the tag header, and the 10-byte tag header makes the array 73 bytes.
		int privLen = ID3_TSTIMESTAMP_OWNER.length + 1 + 8;
		int frameLen = 10 + privLen;
		byte[] tag = new byte[10 + frameLen];
		int pos = 0;

		System.arraycopy(ID3_TAG, 0, tag, pos, ID3_TAG.length);
		pos += ID3_TAG.length;
		tag[pos++] = 0x04; // version 2.4.0
		tag[pos++] = 0x00;
		tag[pos++] = 0x00; // flags
		// ID3v2 tag and frame sizes are syncsafe, and the tag size excludes its own 10-byte
		// header.
		pos = writeSyncSafe(tag, pos, frameLen);

		System.arraycopy(ID3_PRIV, 0, tag, pos, ID3_PRIV.length);
		pos += ID3_PRIV.length;
		pos = writeSyncSafe(tag, pos, privLen);
		tag[pos++] = 0x00;
		tag[pos++] = 0x00; // frame flags

		System.arraycopy(ID3_TSTIMESTAMP_OWNER, 0, tag, pos, ID3_TSTIMESTAMP_OWNER.length);
		pos += ID3_TSTIMESTAMP_OWNER.length;
		tag[pos++] = 0x00;

		// Only the low 33 bits survive, so the first three of the eight bytes are always zero.
		long ts = timecode90 & TIMESTAMP_MASK;
		for (int i = 7; i >= 0; i--)
			tag[pos++] = (byte)((ts >> (8 * i)) & 0xFF);

		return tag;
	}

	// -----------------------------------------------------------------------------
	// ### video

	/**
	 * Takes the H.264 decoder configuration (an FLV AVC sequence header) for the following frames.
	 */
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		if (packet == null)
			return;
		byte[] data = packet.getData();
		int size = packet.getSize();
		// Bytes 0 to 4 are the FLV video tag header (frame type and codec, AVC packet type,
		// composition time), so at least one avcC byte must follow.
		if (data == null || size <= 5)
			return;

		// A config that fails to parse leaves the previous videoConfig in place.
		H264CodecConfigParts parts = H264Utils.breakApartAVCC(data, 5, size - 5);
		if (parts != null)
			this.videoConfig = parts;
		else
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).warn("videoCodecConfigIngest: bad avcC (" + size + ")");
	}

	/**
	 * Returns the transport stream packets of one H.264 frame: a PES holding an access unit
	 * delimiter, the SPS/PPS before a key frame and the frame's NAL units, all start code delimited.
	 */
	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null)
			return null;
		byte[] data = packet.getData();
		int size = packet.getSize();
		if (data == null || size <= 5)
			return null;

		// data[1] is the AVC packet type: 1 is coded frames, and 0 is a sequence header, which is
		// ingested and yields no output; any other value is dropped.
		if ((data[1] & 0xFF) != 1)
		{
			if ((data[1] & 0xFF) == 0)
				videoCodecConfigIngest(packet);
			return null;
		}

		// The 24-bit composition offset is signed milliseconds; with bit 23 set, the value is
		// negative, e.g. 0xFFFFF6 becomes -10.
		int cts = ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
		if ((cts & 0x800000) != 0)
			cts |= 0xFF000000;

		// A frame counts as key when the holder says so or the FLV frame type nibble is 1.
		boolean isKey = holder.isKey() || ((data[0] >> 4) & 0x0F) == 1;

		byte[] es = toAnnexB(data, 5, size - 5, isKey);
		if (es == null)
			return null;

		// DTS is the holder's 90 kHz time, and PTS adds the offset in 90 kHz ticks: timecode90
		// 900000 with cts 40 gives PTS 903600. With cts 0 both are equal, and buildPES then writes
		// PTS only.
		long dts = holder.getTimecode90() & TIMESTAMP_MASK;
		long pts = (holder.getTimecode90() + (cts * 90L)) & TIMESTAMP_MASK;

		byte[] pes = buildPES(STREAMID_VIDEO, es, pts, dts, true, false);

		// Initial capacity estimate only; the stream grows if the packets need more room.
		ByteArrayOutputStream out = new ByteArrayOutputStream(pes.length + (pes.length / TS_PAYLOADSIZE + 2) * 4 + 16);
		// The first packet carries the DTS as PCR and, on key frames, the random access indicator.
		writeTS(out, PID_VIDEO, pes, 0, pes.length, true, dts, isKey);
		return out.toByteArray();
	}

	private final byte[] toAnnexB(byte[] data, int offset, int len, boolean isKey)
	{
		// Without a config, length prefixes are taken as 4 bytes.
		int nalLengthSize = videoConfig != null ? videoConfig.nalLengthSize : 4;

		ByteArrayOutputStream out = new ByteArrayOutputStream(len + 64);
		// Every access unit starts with the one delimiter written here, which is why delimiters
		// found in the input are skipped below.
		out.write(NAL_AUD, 0, NAL_AUD.length);

		boolean hasSPS = false;
		boolean paramsWritten = false;
		int pos = offset;
		int end = offset + len;
		while (pos + nalLengthSize <= end)
		{
			int nalLen = 0;
			for (int i = 0; i < nalLengthSize; i++)
				nalLen = (nalLen << 8) | (data[pos + i] & 0xFF);
			pos += nalLengthSize;
			// Parsing stops at the first zero, negative or overrunning length; NAL units already
			// copied are kept and the rest of the frame is dropped.
			if (nalLen <= 0 || pos + nalLen > end)
				break;

			int nalType = data[pos] & 0x1F;
			if (nalType == H264Utils.NALTYPE_AUD)
			{
				pos += nalLen;
				continue;
			}
			// hasSPS is set only by an SPS that comes before the first slice, so a key frame that
			// carries its own parameter sets gets no injected copy; the stored sets are injected
			// at most once per frame.
			if (nalType == H264Utils.NALTYPE_SPS)
				hasSPS = true;

			// the parameter sets go before the first slice of a key frame
			if (isKey && !hasSPS && !paramsWritten && (nalType == H264Utils.NALTYPE_IDR || nalType == H264Utils.NALTYPE_SLICE))
			{
				writeParameterSets(out);
				paramsWritten = true;
			}

			out.write(STARTCODE, 0, STARTCODE.length);
			// In-band SPS units are rewritten too when the baseline override is on; forceBaseline
			// keeps the length, so nalLen bytes are still written.
			if (nalType == H264Utils.NALTYPE_SPS && forceH264BaselineProfile)
				out.write(forceBaseline(data, pos, nalLen), 0, nalLen);
			else
				out.write(data, pos, nalLen);
			pos += nalLen;
		}

		// Output holding nothing but the delimiter means no usable NAL unit, and the caller drops
		// the frame.
		if (out.size() <= NAL_AUD.length)
			return null;
		return out.toByteArray();
	}

	private final void writeParameterSets(ByteArrayOutputStream out)
	{
		// Without a stored SPS nothing is injected, PPS included.
		if (videoConfig == null || videoConfig.sps == null)
			return;

		byte[] sps = videoConfig.sps;
		if (forceH264BaselineProfile)
			sps = forceBaseline(sps, 0, sps.length);
		out.write(STARTCODE, 0, STARTCODE.length);
		out.write(sps, 0, sps.length);

		for (byte[] pps : videoConfig.ppss)
		{
			out.write(STARTCODE, 0, STARTCODE.length);
			out.write(pps, 0, pps.length);
		}
	}

	/**
	 * Returns a copy of a SPS that announces the constrained baseline profile.
	 */
	private final byte[] forceBaseline(byte[] sps, int offset, int len)
	{
		byte[] ret = new byte[len];
		System.arraycopy(sps, offset, ret, 0, len);
		if (len > 2)
		{
			// Byte 0 is the NAL header, byte 1 is profile_idc (66 is baseline), and byte 2 holds
			// the constraint flags, where 0xC0 sets constraint_set0 and constraint_set1.
			ret[1] = 66;
			ret[2] = (byte)(ret[2] | 0xC0);
		}
		return ret;
	}

	// -----------------------------------------------------------------------------
	// ### audio

	/**
	 * Returns the transport stream packets of a group of audio packets (AAC as ADTS frames or MP3
	 * frames) as one PES.
	 */
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		// A single-element array serves as an out parameter for the time of the first emitted
		// frame.
		long[] firstTimecode = new long[]{-1};
		byte[] es = audioPacketsToFrames(holders, firstTimecode);
		if (es == null)
			return null;

		// Audio gets a PTS only; passing -1 as DTS makes buildPES leave DTS out.
		long pts = firstTimecode[0] & TIMESTAMP_MASK;
		byte[] pes = buildPES(STREAMID_AUDIO, es, pts, -1, false, true);

		// Audio carries the PCR, and flags its first packet as a random access point, only when
		// the latest getTSHeader named no H.264 video, matching the PCR PID buildPMT chose then.
		boolean pcr = (videoCodecId != 7);
		ByteArrayOutputStream out = new ByteArrayOutputStream(pes.length + (pes.length / TS_PAYLOADSIZE + 2) * 4 + 16);
		writeTS(out, PID_AUDIO, pes, 0, pes.length, pcr, pts, pcr);
		return out.toByteArray();
	}

	/**
	 * Returns the ADTS frames of a group of AAC packets (audio only segments).
	 */
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		// No timestamp out parameter is needed, because raw frames have no PES header to carry
		// one.
		return audioPacketsToFrames(holders, null);
	}

	/**
	 * Returns the MP3 frames of a group of MP3 packets (audio only segments).
	 */
	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		return audioPacketsToFrames(holders, null);
	}

	private final byte[] audioPacketsToFrames(List<CupertinoPacketHolder> holders, long[] firstTimecode)
	{
		if (holders == null || holders.size() == 0)
			return null;

		ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null)
				continue;
			byte[] data = packet.getData();
			int size = packet.getSize();
			if (data == null || size < 2)
				continue;

			// The high nibble of FLV audio byte 0 is the codec id. AAC data starts at byte 2,
			// after the AAC packet type, and other codecs start at byte 1.
			int codec = (data[0] >> 4) & 0x0F;
			if (codec == 10)
			{
				// Before the first AAC config is known, the holder's codec info can supply it, so
				// ADTS headers are right even when the group holds no sequence header packet.
				if (!aacConfigKnown)
					audioCodecConfigFromHolder(holder);

				// Sequence headers update the AAC settings for the following frames and produce no
				// bytes.
				if (holder.isCodecConfig() || (data[1] & 0xFF) == 0)
				{
					audioCodecConfigIngest(data, 2, size - 2);
					continue;
				}
				int frameLen = size - 2;
				if (frameLen <= 0)
					continue;
				writeADTSHeader(out, frameLen);
				out.write(data, 2, frameLen);
			}
			else
			{
				if (holder.isCodecConfig())
					continue;
				out.write(data, 1, size - 1);
			}

			// Recorded only after frame bytes are written, so skipped and config packets never set
			// the PES timestamp.
			if (firstTimecode != null && firstTimecode[0] < 0)
				firstTimecode[0] = holder.getTimecode90();
		}

		if (out.size() == 0)
			return null;
		if (firstTimecode != null && firstTimecode[0] < 0)
			firstTimecode[0] = holders.get(0).getTimecode90();
		return out.toByteArray();
	}

	private final void audioCodecConfigFromHolder(CupertinoPacketHolder holder)
	{
		IMediaCodecInfo codecInfo = holder.getCodecInfo();
		if (codecInfo instanceof MediaCodecInfoAudio)
		{
			byte[] config = ((MediaCodecInfoAudio)codecInfo).getCodecConfig();
			if (config != null)
				audioCodecConfigIngest(config, 0, config.length);
		}
	}

	/**
	 * Reads an AAC AudioSpecificConfig: object type, sampling frequency index and channels.
	 */
	private final void audioCodecConfigIngest(byte[] data, int offset, int len)
	{
		if (len < 2)
			return;

		int b0 = data[offset] & 0xFF;
		int b1 = data[offset + 1] & 0xFF;
		// AudioSpecificConfig starts with 5 bits of object type, 4 bits of sampling frequency
		// index and 4 bits of channel configuration; bytes 0x12 0x10 give object type 2, index 4
		// and 2 channels.
		int objectType = b0 >> 3;
		int srIndex = ((b0 & 0x07) << 1) | (b1 >> 7);
		int channels = (b1 >> 3) & 0x0F;

		// HE-AAC (SBR/PS) signalled explicitly: the ADTS header describes the core AAC stream
		if ((objectType == 5 || objectType == 29) && len >= 4)
		{
			int bits = ((b1 & 0x07) << 13) | ((data[offset + 2] & 0xFF) << 5) | ((data[offset + 3] & 0xFF) >> 3);
			objectType = bits & 0x1F;
		}

		// ADTS holds the profile in two bits, so only object types 1 to 4 fit and anything else
		// falls back to 2; an out-of-range index falls back to 4, and out-of-range channels to 2.
		if (objectType < 1 || objectType > 4)
			objectType = 2;
		if (srIndex > 12)
			srIndex = 4;
		if (channels < 1 || channels > 7)
			channels = 2;

		aacObjectType = objectType;
		aacSampleRateIndex = srIndex;
		aacChannelConfig = channels;
		aacConfigKnown = true;
	}

	private final void writeADTSHeader(ByteArrayOutputStream out, int frameLen)
	{
		// The ADTS profile field is the object type minus one.
		int objectType = (forceAACProfile > 0 && forceAACProfile <= 4) ? forceAACProfile : aacObjectType;
		int profile = objectType - 1;
		// The 13-bit ADTS frame length includes the 7-byte header: a 371-byte frame gives 378,
		// written as 0 in the top two bits, then 0x2F, then 0x5F with the fullness bits.
		int fullLen = frameLen + 7;

		out.write(0xFF);
		// 0xF1 holds the last sync bits, MPEG-4, layer 0 and no CRC, so the header stays 7 bytes.
		out.write(0xF1);
		out.write(((profile & 0x03) << 6) | ((aacSampleRateIndex & 0x0F) << 2) | ((aacChannelConfig >> 2) & 0x01));
		out.write(((aacChannelConfig & 0x03) << 6) | ((fullLen >> 11) & 0x03));
		out.write((fullLen >> 3) & 0xFF);
		// Buffer fullness is all ones (0x7FF) across these two bytes, and the low two bits of 0xFC
		// say one raw data block per frame.
		out.write(((fullLen & 0x07) << 5) | 0x1F);
		out.write(0xFC);
	}

	// -----------------------------------------------------------------------------
	// ### timed metadata

	/**
	 * Returns the transport stream packets of an ID3 tag carried as timed metadata.
	 */
	public byte[] dataPacketsToTS(ID3Frames id3Frames, long timecode90)
	{
		byte[] tag = serializeID3(id3Frames);
		if (tag == null)
			return null;

		long pts = timecode90 & TIMESTAMP_MASK;
		// Timed ID3 goes into a private stream 1 PES, data aligned and with a PTS only; its
		// packets carry neither PCR nor random access flag.
		byte[] pes = buildPES(STREAMID_PRIVATE1, tag, pts, -1, false, true);

		ByteArrayOutputStream out = new ByteArrayOutputStream(pes.length + (pes.length / TS_PAYLOADSIZE + 2) * 4 + 16);
		writeTS(out, PID_ID3, pes, 0, pes.length, false, 0, false);
		return out.toByteArray();
	}

	/**
	 * Returns an ID3 tag placed between the frames of an AAC audio only segment.
	 */
	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		return serializeID3(id3Frames);
	}

	/**
	 * Returns an ID3 tag placed between the frames of a MP3 audio only segment.
	 */
	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		return serializeID3(id3Frames);
	}

	private final byte[] serializeID3(ID3Frames id3Frames)
	{
		if (id3Frames == null || id3Frames.isEmpty())
			return null;
		byte[] tag = id3Frames.serialize(true, false, 0);
		if (tag == null || tag.length == 0)
			return null;
		return tag;
	}

	// -----------------------------------------------------------------------------
	// ### settings

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	// -----------------------------------------------------------------------------
	// ### transport stream

	private final byte[] buildPAT()
	{
		// A PAT section is 3 header bytes plus a section length of 13 (5 fixed bytes, one 4-byte
		// program entry, 4 CRC bytes), so 16 bytes.
		byte[] section = new byte[16];
		int pos = 0;
		section[pos++] = 0x00; // table id
		int sectionLength = 5 + 4 + 4;
		// 0xB0 sets the section syntax indicator and reserved bits above the 12-bit length.
		section[pos++] = (byte)(0xB0 | ((sectionLength >> 8) & 0x0F));
		section[pos++] = (byte)(sectionLength & 0xFF);
		section[pos++] = 0x00;
		section[pos++] = 0x01; // transport stream id
		// 0xC1 holds reserved bits, version 0 and current_next_indicator 1; the next two bytes are
		// section number and last section number 0.
		section[pos++] = (byte)0xC1; // version 0, current
		section[pos++] = 0x00;
		section[pos++] = 0x00;
		section[pos++] = (byte)((PROGRAM_NUMBER >> 8) & 0xFF);
		section[pos++] = (byte)(PROGRAM_NUMBER & 0xFF);
		section[pos++] = (byte)(0xE0 | ((PID_PMT >> 8) & 0x1F));
		section[pos++] = (byte)(PID_PMT & 0xFF);
		// The CRC covers bytes 0 to 11 and fills bytes 12 to 15.
		pos = writeCRC(section, 0, pos);
		return section;
	}

	private final byte[] buildPMT()
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream(64);

		// PCR rides on video when it is H.264, otherwise on audio, the same choice
		// audioPacketsToTS makes.
		int pcrPid = (videoCodecId == 7) ? PID_VIDEO : PID_AUDIO;
		body.write(0xE0 | ((pcrPid >> 8) & 0x1F));
		body.write(pcrPid & 0xFF);

		// program info: metadata pointer descriptor of the ID3 stream
		byte[] pointerDesc = new byte[17];
		int p = 0;
		pointerDesc[p++] = 0x25;
		pointerDesc[p++] = 15;
		pointerDesc[p++] = (byte)0xFF;
		pointerDesc[p++] = (byte)0xFF;
		System.arraycopy(ID3_FORMAT, 0, pointerDesc, p, 4);
		p += 4;
		pointerDesc[p++] = (byte)0xFF;
		System.arraycopy(ID3_FORMAT, 0, pointerDesc, p, 4);
		p += 4;
		pointerDesc[p++] = 0x00; // metadata service id
		pointerDesc[p++] = 0x0F; // no locator record, carried in this transport stream
		pointerDesc[p++] = (byte)((PROGRAM_NUMBER >> 8) & 0xFF);
		pointerDesc[p++] = (byte)(PROGRAM_NUMBER & 0xFF);
		body.write(0xF0 | ((pointerDesc.length >> 8) & 0x0F));
		body.write(pointerDesc.length & 0xFF);
		body.write(pointerDesc, 0, pointerDesc.length);

		// Elementary stream entries are written only for H.264 video and for AAC or MP3 audio,
		// while the ID3 stream is always listed.
		if (videoCodecId == 7)
			writeESInfo(body, STREAMTYPE_H264, PID_VIDEO, null);

		if (audioCodecId == 10)
			writeESInfo(body, STREAMTYPE_AAC, PID_AUDIO, null);
		else if (audioCodecId == 2)
			writeESInfo(body, STREAMTYPE_MP3, PID_AUDIO, null);

		// Metadata descriptor: tag 0x26 with 13 body bytes, 15 in all.
		byte[] metadataDesc = new byte[15];
		p = 0;
		metadataDesc[p++] = 0x26;
		metadataDesc[p++] = 13;
		metadataDesc[p++] = (byte)0xFF;
		metadataDesc[p++] = (byte)0xFF;
		System.arraycopy(ID3_FORMAT, 0, metadataDesc, p, 4);
		p += 4;
		metadataDesc[p++] = (byte)0xFF;
		System.arraycopy(ID3_FORMAT, 0, metadataDesc, p, 4);
		p += 4;
		metadataDesc[p++] = 0x00; // metadata service id
		metadataDesc[p++] = 0x0F; // no decoder config, no DSM-CC
		writeESInfo(body, STREAMTYPE_METADATA, PID_ID3, metadataDesc);

		byte[] bodyBytes = body.toByteArray();
		// With H.264, AAC and ID3, the body is 2 + 2 + 17 + 5 + 5 + 20 = 51 bytes, so the section
		// length is 60 and the section 63 bytes, inside the 183 that writePSI can hold.
		int sectionLength = 5 + bodyBytes.length + 4;
		byte[] section = new byte[3 + sectionLength];
		int pos = 0;
		section[pos++] = 0x02; // table id
		section[pos++] = (byte)(0xB0 | ((sectionLength >> 8) & 0x0F));
		section[pos++] = (byte)(sectionLength & 0xFF);
		section[pos++] = (byte)((PROGRAM_NUMBER >> 8) & 0xFF);
		section[pos++] = (byte)(PROGRAM_NUMBER & 0xFF);
		section[pos++] = (byte)0xC1;
		section[pos++] = 0x00;
		section[pos++] = 0x00;
		System.arraycopy(bodyBytes, 0, section, pos, bodyBytes.length);
		pos += bodyBytes.length;
		writeCRC(section, 0, pos);
		return section;
	}

	private final void writeESInfo(ByteArrayOutputStream body, int streamType, int pid, byte[] descriptors)
	{
		int descLen = descriptors == null ? 0 : descriptors.length;
		body.write(streamType);
		body.write(0xE0 | ((pid >> 8) & 0x1F));
		body.write(pid & 0xFF);
		body.write(0xF0 | ((descLen >> 8) & 0x0F));
		body.write(descLen & 0xFF);
		if (descLen > 0)
			body.write(descriptors, 0, descLen);
	}

	private static final int writeCRC(byte[] buf, int offset, int end)
	{
		// Starts at all ones with no final inversion; each step feeds the top register byte xor
		// the next data byte through the table. buf needs four free bytes at end.
		int crc = 0xFFFFFFFF;
		for (int i = offset; i < end; i++)
			crc = (crc << 8) ^ CRC_TABLE[((crc >>> 24) ^ buf[i]) & 0xFF];
		buf[end] = (byte)((crc >>> 24) & 0xFF);
		buf[end + 1] = (byte)((crc >>> 16) & 0xFF);
		buf[end + 2] = (byte)((crc >>> 8) & 0xFF);
		buf[end + 3] = (byte)(crc & 0xFF);
		return end + 4;
	}

	/**
	 * Writes a table section in one transport stream packet (pointer field, section, 0xFF fill).
	 */
	private final void writePSI(ByteArrayOutputStream out, int pid, byte[] section)
	{
		byte[] pkt = new byte[TS_PACKETSIZE];
		pkt[0] = 0x47;
		pkt[1] = (byte)(0x40 | ((pid >> 8) & 0x1F));
		pkt[2] = (byte)(pid & 0xFF);
		// Payload unit start is set and adaptation field control is payload only (0x10), so
		// pointer field 0 places the section right after it.
		pkt[3] = (byte)(0x10 | nextContinuityCounter(pid));
		pkt[4] = 0x00; // pointer field
		// Sections longer than 183 bytes are cut, so every section must fit in one packet.
		int len = Math.min(section.length, TS_PACKETSIZE - 5);
		System.arraycopy(section, 0, pkt, 5, len);
		for (int i = 5 + len; i < TS_PACKETSIZE; i++)
			pkt[i] = (byte)0xFF;
		out.write(pkt, 0, TS_PACKETSIZE);
	}

	private final int nextContinuityCounter(int pid)
	{
		// Returns the current value and advances it modulo 16, so the first packet on a PID gets
		// 0.
		int cc = continuityCounters[pid];
		continuityCounters[pid] = (cc + 1) & 0x0F;
		return cc;
	}

	/**
	 * Builds a PES packet: start code, stream id, length (0 for video: unbounded), flags, PTS and
	 * (when given) DTS, then the elementary stream bytes.
	 */
	private final byte[] buildPES(int streamId, byte[] es, long pts, long dts, boolean isVideo, boolean dataAligned)
	{
		// DTS is written only when it is given and differs from PTS; video with a zero composition
		// offset gets PTS only.
		boolean hasDTS = dts >= 0 && dts != pts;
		int headerDataLen = hasDTS ? 10 : 5;
		// The PES length counts everything after the length field: 3 flag and length bytes, the
		// timestamp bytes and the payload. 1000 audio bytes with PTS only give 1008 and a
		// 1014-byte array.
		int pesLen = 3 + headerDataLen + es.length;

		byte[] pes = new byte[9 + headerDataLen + es.length];
		int pos = 0;
		pes[pos++] = 0x00;
		pes[pos++] = 0x00;
		pes[pos++] = 0x01;
		pes[pos++] = (byte)streamId;
		// Video always gets length 0, as does any PES too long for 16 bits.
		if (isVideo || pesLen > 0xFFFF)
			pesLen = 0;
		pes[pos++] = (byte)((pesLen >> 8) & 0xFF);
		pes[pos++] = (byte)(pesLen & 0xFF);
		// 0x80 is the '10' marker and 0x84 adds the data alignment indicator; in the next byte
		// 0xC0 flags PTS and DTS, 0x80 PTS only.
		pes[pos++] = (byte)(dataAligned || isVideo ? 0x84 : 0x80);
		pes[pos++] = (byte)(hasDTS ? 0xC0 : 0x80);
		pes[pos++] = (byte)headerDataLen;
		pos = writeTimestamp(pes, pos, hasDTS ? 0x03 : 0x02, pts);
		if (hasDTS)
			pos = writeTimestamp(pes, pos, 0x01, dts);
		System.arraycopy(es, 0, pes, pos, es.length);
		return pes;
	}

	private static final int writeTimestamp(byte[] buf, int pos, int prefix, long ts)
	{
		ts &= TIMESTAMP_MASK;
		// 33 bits spread over 5 bytes: bits 32-30 under a 4-bit prefix (2 for PTS only, 3 for PTS
		// before DTS, 1 for DTS), then two groups of 15 bits, each group followed by a marker bit
		// of 1.
		buf[pos++] = (byte)((prefix << 4) | (int)((ts >> 29) & 0x0E) | 0x01);
		buf[pos++] = (byte)((ts >> 22) & 0xFF);
		buf[pos++] = (byte)(((ts >> 14) & 0xFE) | 0x01);
		buf[pos++] = (byte)((ts >> 7) & 0xFF);
		buf[pos++] = (byte)(((ts << 1) & 0xFE) | 0x01);
		return pos;
	}

	/**
	 * Splits a PES packet into transport stream packets; the first one carries the PCR and the
	 * random access flag when asked, the last one is filled up with adaptation field stuffing.
	 */
	private final void writeTS(ByteArrayOutputStream out, int pid, byte[] data, int offset, int len, boolean withPCR, long pcrBase, boolean randomAccess)
	{
		byte[] pkt = new byte[TS_PACKETSIZE];
		int pos = offset;
		int end = offset + len;
		boolean first = true;
		// Runs at least once, so even empty data yields one packet carrying the adaptation field.
		while (first || pos < end)
		{
			boolean pcr = first && withPCR;
			boolean rai = first && randomAccess;
			boolean hasAF = pcr || rai;
			// afBody is the adaptation field length excluding its length byte: one flags byte plus
			// six PCR bytes. With PCR and random access, the first packet holds 184 - 8 = 176
			// payload bytes.
			int afBody = hasAF ? (1 + (pcr ? 6 : 0)) : 0;
			int available = TS_PAYLOADSIZE - (hasAF ? 1 + afBody : 0);
			int remaining = end - pos;
			int payload = Math.min(remaining, available);
			int stuffing = available - payload;

			// A short last packet is padded inside the adaptation field. An existing field just
			// grows; otherwise the new length byte uses up one stuffing byte, so 100 remaining
			// bytes give afBody 83 (a zero flags byte and 82 0xFF), while 183 remaining give
			// afBody 0 and only the length byte.
			if (stuffing > 0)
			{
				if (hasAF)
					afBody += stuffing;
				else
				{
					hasAF = true;
					afBody = stuffing - 1;
				}
			}

			int i = 0;
			pkt[i++] = 0x47;
			pkt[i++] = (byte)((first ? 0x40 : 0x00) | ((pid >> 8) & 0x1F));
			pkt[i++] = (byte)(pid & 0xFF);
			// 0x30 signals adaptation field plus payload and 0x10 payload only; the counter
			// advances for each packet of this PID.
			pkt[i++] = (byte)((hasAF ? 0x30 : 0x10) | nextContinuityCounter(pid));

			if (hasAF)
			{
				int afStart = i;
				pkt[i++] = (byte)afBody;
				if (afBody > 0)
				{
					pkt[i++] = (byte)((rai ? 0x40 : 0x00) | (pcr ? 0x10 : 0x00));
					if (pcr)
					{
						long base = pcrBase & TIMESTAMP_MASK;
						// The 33-bit PCR base comes first, then six reserved 1 bits and a 9-bit
						// extension of 0.
						pkt[i++] = (byte)((base >> 25) & 0xFF);
						pkt[i++] = (byte)((base >> 17) & 0xFF);
						pkt[i++] = (byte)((base >> 9) & 0xFF);
						pkt[i++] = (byte)((base >> 1) & 0xFF);
						pkt[i++] = (byte)(((base & 0x01) << 7) | 0x7E);
						pkt[i++] = 0x00;
					}
					while (i < afStart + 1 + afBody)
						pkt[i++] = (byte)0xFF;
				}
			}

			System.arraycopy(data, pos, pkt, i, payload);
			pos += payload;
			// Each packet fills all 188 bytes with header, adaptation field and payload, so
			// reusing pkt leaves no stale bytes.
			out.write(pkt, 0, TS_PACKETSIZE);
			first = false;
		}
	}

	private static final int writeSyncSafe(byte[] buf, int pos, int value)
	{
		// Seven bits per byte with the top bit clear, 28 bits at most; 200 becomes 00 00 01 48.
		buf[pos++] = (byte)((value >> 21) & 0x7F);
		buf[pos++] = (byte)((value >> 14) & 0x7F);
		buf[pos++] = (byte)((value >> 7) & 0x7F);
		buf[pos++] = (byte)(value & 0x7F);
		return pos;
	}
}

/*
 * Converts between the forms that H.264 codec config and video frames take: it splits avcC
 * records, decodes the first SPS into H264CodecConfigInfo, builds avcC and Smooth Streaming
 * private data, and reframes NAL units. SPS decoding runs through unescapeRBSP and then the
 * RBSPReader bit cursor with its Exp-Golomb reads. Every frame helper starts from findNALUnits,
 * which accepts length-prefixed, start-code-delimited or mixed frames and yields {offset, length}
 * pairs into the caller's buffer. The callers then rewrite prefixes, classify the frame, collect
 * SPS/PPS or emit start-code fragments. All methods are static and keep no state.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * H.264 helpers: avcC records, sequence parameter sets and NAL unit framing
 */
public class H264Utils
{
	public static final int NALTYPE_SLICE = 1;
	public static final int NALTYPE_SLICE_DPA = 2;
	public static final int NALTYPE_SLICE_DPB = 3;
	public static final int NALTYPE_SLICE_DPC = 4;
	public static final int NALTYPE_IDR = 5;
	public static final int NALTYPE_SEI = 6;
	public static final int NALTYPE_SPS = 7;
	public static final int NALTYPE_PPS = 8;
	public static final int NALTYPE_AUD = 9;
	public static final int NALTYPE_END_SEQ = 10;
	public static final int NALTYPE_END_STREAM = 11;
	public static final int NALTYPE_FILLER = 12;

	/**
	 * Four-byte start code placed in front of every NAL unit that this class emits in start-code
	 * form.
	 */
	public static final byte[] STARTCODE = {0x00, 0x00, 0x00, 0x01};

	/**
	 * Indexed by aspect_ratio_idc; decodeSPS handles index 255 (explicit size) and any index
	 * beyond the table separately.
	 */
	private static final int[][] SAMPLE_ASPECT_RATIOS = {
		{0, 0}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}, {24, 11}, {20, 11}, {32, 11},
		{80, 33}, {18, 11}, {15, 11}, {64, 33}, {160, 99}, {4, 3}, {3, 2}, {2, 1}
	};

	// -----------------------------------------------------------------------------
	// ### names

	public static String profileIDCToString(int profileIDC)
	{
		switch (profileIDC)
		{
		case 44:
			return "CAVLC444";
		case 66:
			return "Baseline";
		case 77:
			return "Main";
		case 83:
			return "ScalableBaseline";
		case 86:
			return "ScalableHigh";
		case 88:
			return "Extended";
		case 100:
			return "High";
		case 110:
			return "High10";
		case 118:
			return "MultiviewHigh";
		case 122:
			return "High422";
		case 128:
			return "StereoHigh";
		case 244:
			return "High444";
		}
		// Unknown profiles fall back to their decimal number.
		return profileIDC+"";
	}

	public static String levelIDCToString(int levelIDC)
	{
		// Level 9 is the special level 1b; every other level encodes major*10+minor, so 31 gives
		// "3.1".
		if (levelIDC == 9)
			return "1b";
		if (levelIDC <= 0)
			return levelIDC+"";
		return (levelIDC/10)+"."+(levelIDC%10);
	}

	public static String nalUnitTypeToStr(int nalUnitType)
	{
		// Only the low five bits (nal_unit_type) count, so a full header byte such as 0x65 maps to
		// idr.
		switch (nalUnitType & 0x1f)
		{
		case 0:
			return "unspecified";
		case NALTYPE_SLICE:
			return "slice";
		case NALTYPE_SLICE_DPA:
			return "slice-dpa";
		case NALTYPE_SLICE_DPB:
			return "slice-dpb";
		case NALTYPE_SLICE_DPC:
			return "slice-dpc";
		case NALTYPE_IDR:
			return "idr";
		case NALTYPE_SEI:
			return "sei";
		case NALTYPE_SPS:
			return "sps";
		case NALTYPE_PPS:
			return "pps";
		case NALTYPE_AUD:
			return "aud";
		case NALTYPE_END_SEQ:
			return "end-seq";
		case NALTYPE_END_STREAM:
			return "end-stream";
		case NALTYPE_FILLER:
			return "filler";
		case 24:
			return "stap-a";
		case 25:
			return "stap-b";
		case 26:
			return "mtap16";
		case 27:
			return "mtap24";
		case 28:
			return "fu-a";
		case 29:
			return "fu-b";
		}
		return "type-"+(nalUnitType & 0x1f);
	}

	// -----------------------------------------------------------------------------
	// ### avcC

	/**
	 * Splits an avcC record (AVCDecoderConfigurationRecord) into its parts
	 */
	public static H264CodecConfigParts breakApartAVCC(byte[] data, int offset, int len)
	{
		// Returns null here and on any later truncation; callers treat null as an undecodable
		// record.
		if (data == null || len < 7 || offset + len > data.length)
			return null;

		int end = offset + len;
		H264CodecConfigParts parts = new H264CodecConfigParts();
		try
		{
			int pos = offset;
			pos++; // configurationVersion
			parts.profileLevel = new byte[]{data[pos], data[pos+1], data[pos+2]};
			pos += 3;
			// The low two bits store the size minus one, so 0xFF gives 4-byte prefixes and 0xFC
			// gives 1-byte prefixes.
			parts.nalLengthSize = (data[pos] & 0x03) + 1;
			pos++;

			// The low five bits hold the SPS count; the high bits are reserved.
			int numSPS = data[pos] & 0x1f;
			pos++;
			for (int i=0;i<numSPS;i++)
			{
				// Truncation inside the SPS list rejects the whole record, unlike the PPS list
				// below, where truncation only stops reading.
				if (pos + 2 > end)
					return null;
				// 16-bit big-endian length, so bytes 00 19 give 25.
				int spsLen = ((data[pos] & 0xff) << 8) + (data[pos+1] & 0xff);
				pos += 2;
				if (pos + spsLen > end)
					return null;
				byte[] sps = new byte[spsLen];
				System.arraycopy(data, pos, sps, 0, spsLen);
				pos += spsLen;
				// Only the first SPS is kept; later entries are read only to advance pos.
				if (parts.sps == null)
					parts.sps = sps;
			}

			// A record that ends right after the SPS list is accepted with an empty PPS list.
			if (pos < end)
			{
				int numPPS = data[pos] & 0xff;
				pos++;
				for (int i=0;i<numPPS;i++)
				{
					if (pos + 2 > end)
						break;
					int ppsLen = ((data[pos] & 0xff) << 8) + (data[pos+1] & 0xff);
					pos += 2;
					if (pos + ppsLen > end)
						break;
					byte[] pps = new byte[ppsLen];
					System.arraycopy(data, pos, pps, 0, ppsLen);
					pos += ppsLen;
					parts.ppss.add(pps);
				}
			}
		}
		catch (Exception e)
		{
			// Index errors from reads past the array are reported the same way as explicit
			// truncation.
			return null;
		}

		// A record with zero SPS entries is rejected even when PPS entries were parsed.
		if (parts.sps == null)
			return null;

		return parts;
	}

	public static H264CodecConfigInfo decodeAVCC(byte[] data)
	{
		if (data == null)
			return null;
		return decodeAVCC(data, 0);
	}

	/**
	 * Decodes the first sequence parameter set of an avcC record
	 */
	public static H264CodecConfigInfo decodeAVCC(byte[] data, int offset)
	{
		if (data == null || offset >= data.length)
			return null;

		H264CodecConfigParts parts = breakApartAVCC(data, offset, data.length - offset);
		if (parts == null)
			return null;

		// decodeSPS returns null only for an SPS shorter than four bytes; in that case profile,
		// constraint flags and level come from the avcC header instead.
		H264CodecConfigInfo info = decodeSPS(parts.sps, 0, parts.sps.length);
		if (info == null)
		{
			info = new H264CodecConfigInfo();
			info.profileIDC = parts.profileLevel[0] & 0xff;
			info.constraintFlags = parts.profileLevel[1] & 0xff;
			info.levelIDC = parts.profileLevel[2] & 0xff;
		}
		// Always taken from the avcC header, on the fallback path as well.
		info.nalLengthSize = parts.nalLengthSize;
		return info;
	}

	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo codecConfigInfo)
	{
		return codecConfigInfoToAVCC(codecConfigInfo, null);
	}

	/**
	 * Builds an avcC record from SPS and PPS NAL units
	 */
	public static byte[] codecConfigInfoToAVCC(RTPPacketCodecConfigInfo codecConfigInfo, byte[] profileLevel)
	{
		// Requires an SPS of at least four bytes (NAL header plus profile, constraint and level
		// bytes) and at least one PPS; anything less returns null.
		if (codecConfigInfo == null || codecConfigInfo.sps == null || codecConfigInfo.sps.length < 4 || codecConfigInfo.ppss == null || codecConfigInfo.ppss.size() <= 0)
			return null;
		return RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevel);
	}

	/**
	 * Smooth Streaming CodecPrivateData: SPS and PPS each behind a four byte start code
	 */
	public static byte[] configPartsToSmoothPrivateData(H264CodecConfigParts parts)
	{
		if (parts == null || parts.sps == null)
			return null;

		// Runs in two passes: the sizes are summed first so the output is allocated once, then the
		// bytes are copied in.
		int size = STARTCODE.length + parts.sps.length;
		if (parts.ppss != null)
		{
			for (byte[] pps : parts.ppss)
				size += STARTCODE.length + pps.length;
		}

		byte[] ret = new byte[size];
		int pos = 0;
		System.arraycopy(STARTCODE, 0, ret, pos, STARTCODE.length);
		pos += STARTCODE.length;
		System.arraycopy(parts.sps, 0, ret, pos, parts.sps.length);
		pos += parts.sps.length;
		if (parts.ppss != null)
		{
			for (byte[] pps : parts.ppss)
			{
				System.arraycopy(STARTCODE, 0, ret, pos, STARTCODE.length);
				pos += STARTCODE.length;
				System.arraycopy(pps, 0, ret, pos, pps.length);
				pos += pps.length;
			}
		}
		return ret;
	}

	// -----------------------------------------------------------------------------
	// ### SPS

	/**
	 * Decodes a sequence parameter set NAL unit (NAL header byte included)
	 */
	private static H264CodecConfigInfo decodeSPS(byte[] data, int offset, int len)
	{
		if (data == null || len < 4)
			return null;

		H264CodecConfigInfo info = new H264CodecConfigInfo();
		try
		{
			// Skips the one-byte NAL header and strips emulation prevention bytes before bit
			// reading, so 00 00 03 sequences don't shift the fields.
			byte[] rbsp = unescapeRBSP(data, offset + 1, len - 1);
			RBSPReader in = new RBSPReader(rbsp);

			info.profileIDC = in.getBits(8);
			info.constraintFlags = in.getBits(8);
			info.levelIDC = in.getBits(8);
			info.spsId = in.getUE();

			int p = info.profileIDC;
			// These profiles carry chroma format, bit depths and scaling matrices before
			// log2_max_frame_num; all other profiles keep the 4:2:0, 8-bit defaults.
			if (p == 100 || p == 110 || p == 122 || p == 244 || p == 44 || p == 83 || p == 86 || p == 118 || p == 128 || p == 138 || p == 139 || p == 134 || p == 135)
			{
				info.chromaFormatIDC = in.getUE();
				if (info.chromaFormatIDC == 3)
					in.getBits(1); // separate_colour_plane_flag
				info.bitDepthLuma = in.getUE() + 8;
				info.bitDepthChroma = in.getUE() + 8;
				in.getBits(1); // qpprime_y_zero_transform_bypass_flag
				if (in.getBits(1) == 1) // seq_scaling_matrix_present_flag
				{
					// Six 4x4 lists plus two 8x8 lists, or six 8x8 lists for 4:4:4; the check i<6
					// picks the 16-entry size.
					int count = info.chromaFormatIDC != 3 ? 8 : 12;
					for (int i=0;i<count;i++)
					{
						if (in.getBits(1) == 1)
							skipScalingList(in, i < 6 ? 16 : 64);
					}
				}
			}

			// Stored minus four, so a coded value of 0 means 4 bits.
			info.log2MaxFrameNum = in.getUE() + 4;
			info.pocType = in.getUE();
			if (info.pocType == 0)
				info.log2MaxPocLsb = in.getUE() + 4;
			else if (info.pocType == 1)
			{
				in.getBits(1); // delta_pic_order_always_zero_flag
				in.getSE(); // offset_for_non_ref_pic
				in.getSE(); // offset_for_top_to_bottom_field
				// Each cycle entry is a signed offset that only needs skipping.
				int cycle = in.getUE();
				for (int i=0;i<cycle;i++)
					in.getSE();
			}

			info.refFrames = in.getUE();
			in.getBits(1); // gaps_in_frame_num_value_allowed_flag
			info.mbWidth = in.getUE() + 1;
			// Counted in map units; with field coding (frameMbsOnly false) each unit covers two
			// macroblock rows, hence the doubling below.
			int mapUnitsHeight = in.getUE() + 1;
			info.frameMbsOnly = in.getBits(1) == 1;
			if (!info.frameMbsOnly)
				in.getBits(1); // mb_adaptive_frame_field_flag
			info.mbHeight = mapUnitsHeight * (info.frameMbsOnly ? 1 : 2);
			in.getBits(1); // direct_8x8_inference_flag
			if (in.getBits(1) == 1) // frame_cropping_flag
			{
				info.cropLeft = in.getUE();
				info.cropRight = in.getUE();
				info.cropTop = in.getUE();
				info.cropBottom = in.getUE();
			}

			// Crop offsets count in chroma-sized units: 4:2:0 uses 2x2 (2x4 for fields), 4:2:2
			// uses 2x1, and other formats use 1x1 (1x2 for fields).
			int cropUnitX = 1;
			int cropUnitY = info.frameMbsOnly ? 1 : 2;
			if (info.chromaFormatIDC == 1)
			{
				cropUnitX = 2;
				cropUnitY *= 2;
			}
			else if (info.chromaFormatIDC == 2)
				cropUnitX = 2;

			// Worked case: 1080p is coded as 120x68 macroblocks (1920x1088) with cropBottom 4 in
			// frame-only 4:2:0, giving 1088 - 2*4 = 1080.
			info.width = (info.mbWidth * 16) - (cropUnitX * (info.cropLeft + info.cropRight));
			info.height = (info.mbHeight * 16) - (cropUnitY * (info.cropTop + info.cropBottom));
			info.displayWidth = info.width;
			info.displayHeight = info.height;

			// The remaining() guard lets an SPS that ends right after cropping skip the VUI
			// without throwing.
			if (in.remaining() > 0 && in.getBits(1) == 1) // vui_parameters_present_flag
			{
				if (in.getBits(1) == 1) // aspect_ratio_info_present_flag
				{
					info.aspectRatioIDC = in.getBits(8);
					// 255 means an explicit 16-bit width and height follow; other indexes beyond
					// the table keep the 1:1 default.
					if (info.aspectRatioIDC == 255)
					{
						info.sarWidth = in.getBits(16);
						info.sarHeight = in.getBits(16);
					}
					else if (info.aspectRatioIDC < SAMPLE_ASPECT_RATIOS.length)
					{
						info.sarWidth = SAMPLE_ASPECT_RATIOS[info.aspectRatioIDC][0];
						info.sarHeight = SAMPLE_ASPECT_RATIOS[info.aspectRatioIDC][1];
					}
				}
				if (in.getBits(1) == 1) // overscan_info_present_flag
					in.getBits(1);
				if (in.getBits(1) == 1) // video_signal_type_present_flag
				{
					// Skips video_format and video_full_range_flag.
					in.getBits(3);
					in.getBits(1);
					if (in.getBits(1) == 1) // colour_description_present_flag
						in.getBits(24);
				}
				if (in.getBits(1) == 1) // chroma_loc_info_present_flag
				{
					in.getUE();
					in.getUE();
				}
				info.timingInfoPresent = in.getBits(1) == 1;
				if (info.timingInfoPresent)
				{
					// The 32-bit unsigned values need the long reader, because getBits would wrap
					// them into negative ints.
					info.numUnitsInTick = in.getBitsLong(32);
					info.timeScale = in.getBitsLong(32);
					info.fixedFrameRate = in.getBits(1) == 1;
					// Counts two ticks per frame, so timeScale 60000 with numUnitsInTick 1001
					// gives 60000/2002 = 29.97 fps.
					if (info.numUnitsInTick > 0 && info.timeScale > 0)
						info.frameRate = (double)info.timeScale / (double)(2 * info.numUnitsInTick);
				}
			}
		}
		catch (Exception e)
		{
			// truncated SPS: keep what has been read
		}

		// Runs after the catch so that a partially decoded SPS still gets its display width; for
		// example, 1440x1080 with SAR 4:3 displays 1920 wide. The long cast keeps width*sarWidth
		// from overflowing with 16-bit SAR values.
		if (info.aspectRatioIDC > 0 && info.sarWidth > 0 && info.sarHeight > 0 && info.sarWidth != info.sarHeight)
			info.displayWidth = (int)(((long)info.width * info.sarWidth) / info.sarHeight);

		return info;
	}

	private static void skipScalingList(RBSPReader in, int size)
	{
		// Parses the list only to advance the reader and discards the values.
		int lastScale = 8;
		int nextScale = 8;
		for (int j=0;j<size;j++)
		{
			// Once nextScale reaches 0, no further deltas are read, so the remaining entries
			// consume no bits.
			if (nextScale != 0)
			{
				int delta = in.getSE();
				// The delta wraps modulo 256; adding 256 keeps the operand of % non-negative for
				// negative deltas down to -(lastScale+256).
				nextScale = (lastScale + delta + 256) % 256;
			}
			lastScale = (nextScale == 0) ? lastScale : nextScale;
		}
	}

	/**
	 * Removes emulation prevention bytes (00 00 03 -> 00 00)
	 */
	private static byte[] unescapeRBSP(byte[] data, int offset, int len)
	{
		// The output is never longer than len, so the buffer is allocated at full size and trimmed
		// only when something was removed.
		byte[] out = new byte[len];
		int outPos = 0;
		int zeros = 0;
		for (int i=0;i<len;i++)
		{
			byte b = data[offset+i];
			// After two zeros a 03 is dropped and the zero count reset, so 00 00 03 00 00 03 loses
			// both 03 bytes, while the byte after each 03 is copied as is.
			if (zeros >= 2 && b == 0x03)
			{
				zeros = 0;
				continue;
			}
			out[outPos++] = b;
			zeros = (b == 0) ? zeros + 1 : 0;
		}
		if (outPos == len)
			return out;
		byte[] ret = new byte[outPos];
		System.arraycopy(out, 0, ret, 0, outPos);
		return ret;
	}

	/**
	 * MSB-first bit cursor over an unescaped RBSP; every read throws once past the end, which is
	 * how decodeSPS stops at truncation.
	 */
	private static class RBSPReader
	{
		private byte[] buf = null;
		private int bitPos = 0;

		RBSPReader(byte[] buf)
		{
			this.buf = buf;
		}

		int remaining()
		{
			return (buf.length * 8) - bitPos;
		}

		int getBit()
		{
			if (bitPos >= buf.length * 8)
				throw new IndexOutOfBoundsException();
			// bitPos>>3 picks the byte and 7-(bitPos&7) picks the bit counted from the top, so
			// bitPos 10 reads bit 5 of byte 1 (the third bit from the top).
			int bit = (buf[bitPos >> 3] >> (7 - (bitPos & 0x07))) & 0x01;
			bitPos++;
			return bit;
		}

		int getBits(int count)
		{
			return (int)getBitsLong(count);
		}

		long getBitsLong(int count)
		{
			long ret = 0;
			for (int i=0;i<count;i++)
				ret = (ret << 1) | getBit();
			return ret;
		}

		/**
		 * Exp-Golomb decoding: count the leading zeros n, then the value is 2^n - 1 plus the next
		 * n bits, so bits 00101 give 3 + 1 = 4.
		 */
		int getUE()
		{
			int zeros = 0;
			while (getBit() == 0)
			{
				zeros++;
				// More than 31 leading zeros cannot fit an int and are treated as corrupt data.
				if (zeros > 31)
					throw new IllegalStateException();
			}
			return (int)(((1L << zeros) - 1) + getBitsLong(zeros));
		}

		int getSE()
		{
			int v = getUE();
			// Maps odd codes to positive values and even codes to non-positive ones: 1→1, 2→-1,
			// 3→2, 4→-2.
			return (v & 0x01) == 1 ? (v + 1) / 2 : -(v / 2);
		}
	}

	// -----------------------------------------------------------------------------
	// ### NAL unit framing

	private static boolean isStartCode(byte[] buf, int pos, int end)
	{
		// Accepts both the 3-byte 00 00 01 and the 4-byte 00 00 00 01 forms, each only when it
		// fits before end.
		if (pos + 3 <= end && buf[pos] == 0 && buf[pos+1] == 0 && buf[pos+2] == 1)
			return true;
		if (pos + 4 <= end && buf[pos] == 0 && buf[pos+1] == 0 && buf[pos+2] == 0 && buf[pos+3] == 1)
			return true;
		return false;
	}

	private static int startCodeLen(byte[] buf, int pos)
	{
		// Valid only right after isStartCode returned true; a third byte of 1 means the short
		// form.
		return buf[pos+2] == 1 ? 3 : 4;
	}

	/**
	 * Splits a start code delimited region into NAL units ({offset, length} pairs)
	 */
	private static void splitStartCodes(byte[] buf, int offset, int end, List<int[]> nals)
	{
		// Bytes before the first start code also count as a NAL unit, and zero-length gaps between
		// adjacent start codes are dropped.
		int pos = offset;
		int nalStart = offset;
		while (pos < end)
		{
			if (isStartCode(buf, pos, end))
			{
				if (pos > nalStart)
					nals.add(new int[]{nalStart, pos - nalStart});
				// Jumps past the whole start code so its own zero bytes are not scanned again.
				pos += startCodeLen(buf, pos);
				nalStart = pos;
				continue;
			}
			pos++;
		}
		if (end > nalStart)
			nals.add(new int[]{nalStart, end - nalStart});
	}

	/**
	 * Finds the NAL units in a frame that may be length prefixed, start code delimited or a mix of both
	 */
	private static List<int[]> findNALUnits(byte[] buf, int offset, int len, int nalLengthSize)
	{
		List<int[]> nals = new ArrayList<int[]>();
		int end = offset + len;
		int pos = offset;
		while (pos < end)
		{
			int nalLen = -1;
			if (pos + nalLengthSize <= end)
			{
				nalLen = 0;
				for (int i=0;i<nalLengthSize;i++)
					nalLen = (nalLen << 8) | (buf[pos+i] & 0xff);
			}

			// A prefix is trusted only when it is positive, fits in the buffer and the next byte
			// has forbidden_zero_bit clear; for example, 00 00 00 0A 65 with size 4 gives a
			// 10-byte NAL unit starting at 65.
			if (nalLen > 0 && pos + nalLengthSize + nalLen <= end && (buf[pos+nalLengthSize] & 0x80) == 0)
			{
				int nalStart = pos + nalLengthSize;
				// A length-prefixed block that itself starts with a start code is split further,
				// which handles mixed framing.
				if (isStartCode(buf, nalStart, nalStart + nalLen))
					splitStartCodes(buf, nalStart, nalStart + nalLen, nals);
				else
					nals.add(new int[]{nalStart, nalLen});
				pos = nalStart + nalLen;
			}
			else
			{
				// Once one prefix fails, the whole remainder is scanned for start codes, and
				// length parsing never resumes.
				splitStartCodes(buf, pos, end, nals);
				break;
			}
		}
		return nals;
	}

	/**
	 * Rewrites a video packet whose NAL units are a mix of length prefixed and start code delimited
	 * ones so that every NAL unit carries a length prefix of nalLengthSize bytes. The bytes before
	 * offset (the FLV video header) are copied unchanged.
	 */
	public static byte[] fixH264VideoNALLenStartcodeMix(byte[] data, int offset, int len, int nalLengthSize)
	{
		List<int[]> nals = findNALUnits(data, offset, len, nalLengthSize);

		// Output size is the untouched header plus, for each NAL unit, a fresh prefix and its
		// payload; start codes are not copied.
		int size = offset;
		for (int[] nal : nals)
			size += nalLengthSize + nal[1];

		byte[] ret = new byte[size];
		System.arraycopy(data, 0, ret, 0, offset);
		int pos = offset;
		for (int[] nal : nals)
		{
			int nalLen = nal[1];
			// Writes the big-endian prefix from the last byte back, so length 300 with size 4
			// gives 00 00 01 2C.
			for (int i=nalLengthSize-1;i>=0;i--)
			{
				ret[pos+i] = (byte)(nalLen & 0xff);
				nalLen >>= 8;
			}
			pos += nalLengthSize;
			System.arraycopy(data, nal[0], ret, pos, nal[1]);
			pos += nal[1];
		}
		return ret;
	}

	/**
	 * Frame type (FLV: 1 key, 2 inter, 3 disposable inter) from the slices of a frame
	 * of four byte length prefixed NAL units; -1 if it holds no slice
	 */
	public static int extractFrameType(byte[] data, int offset, int len)
	{
		int frameType = -1;
		List<int[]> nals = findNALUnits(data, offset, len, 4);
		for (int[] nal : nals)
		{
			if (nal[1] <= 0)
				continue;
			int header = data[nal[0]] & 0xff;
			int nalType = header & 0x1f;
			// An IDR slice anywhere makes the frame a key frame at once.
			if (nalType == NALTYPE_IDR)
				return 1;
			if (nalType >= NALTYPE_SLICE && nalType <= NALTYPE_SLICE_DPA)
			{
				// nal_ref_idc 0 marks a non-reference slice, which is disposable; among several
				// slices the lowest type wins, so any reference slice makes the frame 2.
				int refIDC = (header >> 5) & 0x03;
				int type = refIDC == 0 ? 3 : 2;
				if (frameType == -1 || type < frameType)
					frameType = type;
			}
		}
		return frameType;
	}

	/**
	 * Collects the SPS and PPS NAL units found in a frame
	 */
	public static RTPPacketCodecConfigInfo extractCodecConfigFromFrame(byte[] data, int offset, int len)
	{
		if (data == null || len <= 0)
			return null;

		// Always parsed with four-byte prefixes.
		List<int[]> nals = findNALUnits(data, offset, len, 4);
		RTPPacketCodecConfigInfo ret = new RTPPacketCodecConfigInfo();
		for (int[] nal : nals)
		{
			if (nal[1] <= 0)
				continue;
			int nalType = data[nal[0]] & 0x1f;
			if (nalType == NALTYPE_SPS || nalType == NALTYPE_PPS)
			{
				byte[] nalBytes = new byte[nal[1]];
				System.arraycopy(data, nal[0], nalBytes, 0, nal[1]);
				if (nalType == NALTYPE_SPS)
				{
					// Only the first SPS is kept, while every PPS is kept in order.
					if (ret.sps == null)
						ret.sps = nalBytes;
				}
				else
				{
					if (ret.ppss == null)
						ret.ppss = new ArrayList<byte[]>();
					ret.ppss.add(nalBytes);
				}
			}
		}

		// Needs both an SPS and a PPS, so a frame holding only one of them returns null.
		if (ret.sps == null || ret.ppss == null)
			return null;
		return ret;
	}

	/**
	 * Converts a frame of length prefixed NAL units into start code delimited NAL units.
	 * Key frames that carry no SPS/PPS get those of the codec config placed in front of
	 * their first slice.
	 */
	public static RTPPacketFragmentList breakH264PacketIntoDelimitedNALUnits(byte[] data, int offset, int len, int frameType, H264CodecConfigParts codecConfigParts)
	{
		// Four-byte prefixes are assumed when no config parts are given.
		int nalLengthSize = codecConfigParts != null ? codecConfigParts.nalLengthSize : 4;
		List<int[]> nals = findNALUnits(data, offset, len, nalLengthSize);

		boolean haveSPS = false;
		boolean havePPS = false;
		for (int[] nal : nals)
		{
			if (nal[1] <= 0)
				continue;
			int nalType = data[nal[0]] & 0x1f;
			if (nalType == NALTYPE_SPS)
				haveSPS = true;
			else if (nalType == NALTYPE_PPS)
				havePPS = true;
		}

		// Config is injected only into key frames (frameType 1) and only when the frame lacks an
		// SPS or a PPS; a frame holding just one of them still gets the full set.
		boolean insertConfig = frameType == 1 && codecConfigParts != null && codecConfigParts.sps != null && !(haveSPS && havePPS);

		RTPPacketFragmentList ret = new RTPPacketFragmentList();
		for (int[] nal : nals)
		{
			if (nal[1] <= 0)
				continue;
			int nalType = data[nal[0]] & 0x1f;
			// Insertion waits until past any leading AUD and SEI units, so they stay first, and
			// goes in front of the first other NAL unit.
			if (insertConfig && nalType != NALTYPE_AUD && nalType != NALTYPE_SEI)
			{
				ret.addPacketFragment(new RTPPacketFragment(STARTCODE, 0, STARTCODE.length));
				ret.addPacketFragment(new RTPPacketFragment(codecConfigParts.sps, 0, codecConfigParts.sps.length));
				if (codecConfigParts.ppss != null)
				{
					for (byte[] pps : codecConfigParts.ppss)
					{
						ret.addPacketFragment(new RTPPacketFragment(STARTCODE, 0, STARTCODE.length));
						ret.addPacketFragment(new RTPPacketFragment(pps, 0, pps.length));
					}
				}
				insertConfig = false;
			}
			// Each NAL unit is emitted as a start code fragment followed by its payload range in
			// data.
			ret.addPacketFragment(new RTPPacketFragment(STARTCODE, 0, STARTCODE.length));
			ret.addPacketFragment(new RTPPacketFragment(data, nal[0], nal[1]));
		}
		return ret;
	}
}

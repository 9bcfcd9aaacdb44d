/*
 * Parses MPEG-4 Part 2 elementary stream headers. decodeConfigBytes scans for start codes, takes
 * profile and level from the visual object sequence header, and hands the first video object layer
 * to decodeVOL, a bit-level reader that fills MPEG4CodecConfigInfo. The packet helpers work on
 * RTPPacket bytes: extractCodecBytes cuts out the header bytes in front of the first VOP or GOV,
 * and formatPacket classifies the VOP coding type and collapses the packet into one fragment.
 * Start codes here are always 00 00 01 followed by a code byte.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

/**
 * MPEG-4 Part 2 video: visual object sequence / video object layer headers and VOP framing
 */
public class MPEG4Utils
{
	public static final int STARTCODE_VOS = 0xB0;
	public static final int STARTCODE_GOV = 0xB3;
	public static final int STARTCODE_VOP = 0xB6;

	/**
	 * Indexed by aspect_ratio_info; the value 15 instead means an explicit 8-bit width and height
	 * follow.
	 */
	public static final int[][] PIXEL_ASPECT = {
		{0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}
	};

	private static boolean isStartCode(byte[] data, int pos, int end)
	{
		// Requires the code byte after 00 00 01 to lie before end, so callers can read
		// data[pos+3].
		return pos + 3 < end && data[pos] == 0x00 && data[pos+1] == 0x00 && data[pos+2] == 0x01;
	}

	private static boolean isVOLStartCode(int code)
	{
		// Each code from 0x20 to 0x2F starts a video object layer.
		return code >= 0x20 && code <= 0x2F;
	}

	/**
	 * Returns the bits needed to hold value, at least one: 29999 needs 15, and 0 still gives 1. It
	 * sets the width of the vop_time_increment field.
	 */
	private static int bitsFor(int value)
	{
		int bits = 0;
		while (value > 0)
		{
			bits++;
			value >>= 1;
		}
		return Math.max(bits, 1);
	}

	/**
	 * Decodes the visual object sequence header and the first video object layer header found in data
	 */
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] data, int start, int len)
	{
		MPEG4CodecConfigInfo outInfo = new MPEG4CodecConfigInfo();
		int end = start + len;

		// The scan stops at the first VOL, so a VOS header that appears after it is never seen.
		for (int pos = start; pos < end - 4; pos++)
		{
			if (!isStartCode(data, pos, end))
				continue;

			int code = data[pos+3] & 0xff;
			if (code == STARTCODE_VOS && pos + 4 < end)
			{
				outInfo.profile_and_level_indication = data[pos+4] & 0xff;
				outInfo.profile = (outInfo.profile_and_level_indication >> 4) & 0x0f;
				outInfo.level = outInfo.profile_and_level_indication & 0x0f;
			}
			else if (isVOLStartCode(code))
			{
				// The VOL gets everything from after its start code to the end of data, since its
				// own length isn't known in advance.
				int volLen = end - (pos + 4);
				if (volLen <= 0)
					break;
				byte[] vol = new byte[volLen];
				System.arraycopy(data, pos + 4, vol, 0, volLen);
				decodeVOL(outInfo, vol);
				break;
			}
		}

		outInfo.displayWidth = outInfo.frameWidth;
		outInfo.displayHeight = outInfo.frameHeight;
		// Only the width is stretched by the pixel aspect; for example, 720 wide with 10:11
		// displays as 654.
		if (outInfo.aspect_ratio_info_num > 0 && outInfo.aspect_ratio_info_den > 0 && outInfo.aspect_ratio_info_num != outInfo.aspect_ratio_info_den)
			outInfo.displayWidth = (outInfo.frameWidth * outInfo.aspect_ratio_info_num) / outInfo.aspect_ratio_info_den;

		return outInfo;
	}

	private static void decodeVOL(MPEG4CodecConfigInfo outInfo, byte[] vol)
	{
		try
		{
			BitReader bitin = new BitReader(vol);
			bitin.skip(1); // random_accessible_vol
			outInfo.vo_type = bitin.getInt(8);
			// vo_ver_id defaults to 1 when no layer identifier is present, and it decides below
			// whether the shape extension bits exist.
			if (bitin.getInt(1) > 0) // is_object_layer_identifier
			{
				outInfo.vo_ver_id = bitin.getInt(4);
				bitin.skip(3); // video_object_layer_priority
			}
			else
				outInfo.vo_ver_id = 1;

			outInfo.aspect_ratio_info = bitin.getInt(4);
			if (outInfo.aspect_ratio_info == 15)
			{
				outInfo.aspect_ratio_info_num = bitin.getInt(8);
				outInfo.aspect_ratio_info_den = bitin.getInt(8);
			}
			else if (outInfo.aspect_ratio_info < PIXEL_ASPECT.length)
			{
				outInfo.aspect_ratio_info_num = PIXEL_ASPECT[outInfo.aspect_ratio_info][0];
				outInfo.aspect_ratio_info_den = PIXEL_ASPECT[outInfo.aspect_ratio_info][1];
			}

			outInfo.vol_control_parameters = bitin.getInt(1);
			if (outInfo.vol_control_parameters > 0)
			{
				bitin.skip(2); // chroma_format
				bitin.skip(1); // low_delay
				if (bitin.getInt(1) > 0) // vbv_parameters
				{
					bitin.skip(15 + 1 + 15 + 1); // bit_rate
					bitin.skip(15 + 1 + 3); // vbv_buffer_size
					bitin.skip(11 + 1 + 15 + 1); // vbv_occupancy
				}
			}

			outInfo.shape = bitin.getInt(2);
			if (outInfo.shape == 3 && outInfo.vo_ver_id != 1)
				bitin.skip(4); // video_object_layer_shape_extension

			bitin.skip(1); // marker
			outInfo.time_base_den = bitin.getInt(16); // vop_time_increment_resolution
			bitin.skip(1); // marker
			outInfo.fixed_vop_rate = bitin.getInt(1);
			if (outInfo.fixed_vop_rate > 0)
				outInfo.time_base_num = bitin.getInt(bitsFor(outInfo.time_base_den - 1));

			if (outInfo.time_base_den > 0 && outInfo.time_base_num > 0)
				outInfo.frameRate = (double)outInfo.time_base_den / (double)outInfo.time_base_num;

			// Size is read only for the rectangular shape, so other shapes leave width and height
			// at 0.
			if (outInfo.shape == 0) // rectangular
			{
				bitin.skip(1); // marker
				outInfo.frameWidth = bitin.getInt(13);
				bitin.skip(1); // marker
				outInfo.frameHeight = bitin.getInt(13);
				bitin.skip(1); // marker
				// Stored as progressive, the inverse of the interlaced bit just read.
				outInfo.progressive_frame = bitin.getInt(1) > 0 ? 0 : 1; // interlaced
			}
		}
		catch (Exception e)
		{
			// truncated header: keep what has been read
		}
	}

	/**
	 * Returns the configuration headers (everything in front of the first VOP) of a packet
	 * holding a VOL header, or null
	 */
	public static byte[] extractCodecBytes(RTPPacket rtpPacket)
	{
		int len = rtpPacket.getSize();
		byte[] bytes = rtpPacket.toArray();

		if (bytes == null)
			return null;

		boolean haveVOL = false;
		int configEnd = -1;
		int configStart = -1;
		// The config starts at the first start code and ends at the first VOP or GOV; without a
		// VOL in between, the method returns null.
		for (int pos = 0; pos < len - 4; pos++)
		{
			if (!isStartCode(bytes, pos, len))
				continue;

			int code = bytes[pos+3] & 0xff;
			if (code == STARTCODE_VOP || code == STARTCODE_GOV)
			{
				configEnd = pos;
				break;
			}
			if (configStart < 0)
				configStart = pos;
			if (isVOLStartCode(code))
				haveVOL = true;
		}

		if (!haveVOL || configStart < 0)
			return null;
		// When no VOP or GOV is found, the config runs to the end of the packet.
		if (configEnd < 0)
			configEnd = len;

		byte[] out = new byte[configEnd - configStart];
		System.arraycopy(bytes, configStart, out, 0, out.length);
		return out;
	}

	/**
	 * Sets the frame type of a packet from its VOP coding type (I: key, P: inter, B: disposable)
	 * and joins its fragments into one
	 */
	public static boolean formatPacket(RTPPacket rtpPacket, byte[] codecConfig)
	{
		int len = rtpPacket.getSize();
		byte[] bytes = rtpPacket.toArray();

		if (bytes == null)
			return false;

		// Defaults to inter when no VOP header is found.
		int frameType = 2;
		for (int pos = 0; pos < len - 4; pos++)
		{
			if (isStartCode(bytes, pos, len) && (bytes[pos+3] & 0xff) == STARTCODE_VOP)
			{
				// vop_coding_type is the top two bits after the VOP start code: 0 is I, 1 is P, 2
				// is B, and 3 stays inter.
				int codingType = (bytes[pos+4] >> 6) & 0x03;
				if (codingType == 0)
					frameType = 1;
				else if (codingType == 2)
					frameType = 3;
				break;
			}
		}
		rtpPacket.setFrameType(frameType);

		// Replaces all fragments with a single one covering the joined bytes from toArray.
		rtpPacket.clearFragments();
		rtpPacket.addFragment(new RTPPacketFragment(bytes, 0, len));

		return true;
	}
}

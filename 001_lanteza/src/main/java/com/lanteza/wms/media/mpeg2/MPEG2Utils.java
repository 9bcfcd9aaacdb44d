/*
 * Finds MPEG-2 video start codes (00 00 01 xx) in raw byte buffers and RTP packets and acts on
 * them. decodeConfigBytes parses a sequence header plus extension into MPEG2CodecConfigInfo.
 * extractCodecBytes copies the sequence header and the extension that follows it out of a packet
 * as config bytes. The first formatPacket splits a packet with several pictures into one packet
 * per picture and sets frame types and timecodes; the second only tags a packet. Frame type is 1
 * for picture_coding_type 1, 3 for types 3 or 4, otherwise 2.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
	// -----------------------------------------------------------------------------
	// ### Public Constants

    static long noValueMarker = -1;

	/**
	 * Rows of {num, den} indexed by the 4-bit aspect_ratio_information; the lookup is
	 * bounds-checked, so codes past the last row leave the aspect fields at 0.
	 */
	public static final int[][] ff_mpeg2_aspect = {
	};

	public static final double[] ff_mpeg1_aspect = {
			0,
			1.0000,
			0.6735,
			0.7031,
			0.7615,
			0.8055,
			0.8437,
			0.8935,
			0.9157,
			0.9815,
			1.0255,
			1.0695,
			1.0950,
			1.1575,
			1.2015
	};

	/**
	 * {num, den} indexed by the 4-bit frame_rate_code, e.g. 7 gives 60000/1001 ≈ 59.94; row 0 has
	 * den 0, which decodeConfigBytes skips and formatPacket replaces with 25/1.
	 */
	public static final int[][] ff_frame_rate_tab = {
		{ 0, 0 }, { 24000, 1001 }, { 24, 1 }, { 25, 1 }, { 30000, 1001 }, { 30, 1 }, { 50, 1 }, { 60000, 1001 }, { 60, 1 }
	};

	// -----------------------------------------------------------------------------
	// ### public extract codec configuration data methods

	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] data, int start, int len)
	{
		// Fields stay 0 or false when no sequence header (00 00 01 B3) is found.
		MPEG2CodecConfigInfo outInfo = new MPEG2CodecConfigInfo();

		// Stopping 5 short of len keeps every read up to pos+3 in range; each header found is
		// parsed again and overwrites earlier values, so the last full one wins.
		for (int pos = 0; pos < len - 5; pos++)
		{
			if (data[pos + start + 0] == 0x00 && data[pos + start + 1] == 0x00 && data[pos + start + 2] == 0x01 && data[pos + start + 3] == (byte) 0xB3)
			{
				int dataLen = len-(pos + 4);
				if (dataLen <= 0)
					break;

				// Copying everything after the start code lets the BitReader begin at bit 0 of
				// horizontal_size.
				byte[] seqHdr = new byte[dataLen];
				System.arraycopy(data, (pos + start + 4), seqHdr, 0, seqHdr.length);

				BitReader bitin = new BitReader(seqHdr);
				// Example: bytes 2D 02 40 give width 0x2D0 = 720 and height 0x240 = 576.
				outInfo.frameWidth = bitin.getInt(12); //width
				outInfo.frameHeight = bitin.getInt(12); //height
				outInfo.aspect_ratio_info = bitin.getInt(4); //aspect_ratio_info
				if (outInfo.aspect_ratio_info < ff_mpeg2_aspect.length)
				{
					outInfo.aspect_num = ff_mpeg2_aspect[outInfo.aspect_ratio_info][0];
					outInfo.aspect_den = ff_mpeg2_aspect[outInfo.aspect_ratio_info][1];
				}
				outInfo.frame_rate_index = bitin.getInt(4); //frame_rate_info

				if (outInfo.frame_rate_index < ff_frame_rate_tab.length)
				{
					if (ff_frame_rate_tab[outInfo.frame_rate_index][1] > 0)
						outInfo.frameRate = (double) ff_frame_rate_tab[outInfo.frame_rate_index][0] / (double) ff_frame_rate_tab[outInfo.frame_rate_index][1];
				}

				// Moves past bit_rate and vbv_buffer_size so the two quantizer-matrix flags line
				// up.
				bitin.skip(18 + 1 + 10); // bit_rate, marker, vbv_buffer_size
				bitin.skip(1); // constrained_parameter_flag

				int load_intra_quantizer_matrix = bitin.getInt(1);
				if (load_intra_quantizer_matrix > 0)
					bitin.skip(8 * 64);
				// This flag follows the intra matrix, so the 512-bit skip above must happen first.
				int load_non_intra_quantizer_matrix = bitin.getInt(1);
				if (load_non_intra_quantizer_matrix > 0)
					bitin.skip(8 * 64);

				// With no bits left the scan ends. Otherwise the next 32 bits must be 00 00 01 B5
				// (extension right after the header); any other start code is ignored.
				if (bitin.remaining() > 0)
				{
					bitin.getInt(16);
					int extHdr = bitin.getInt(16);
					if (extHdr == 0x01B5)
					{
						// Skips the extension identifier; the next 8 bits are
						// profile_and_level_indication, read as escape bit, 3-bit profile and
						// 4-bit level.
						bitin.skip(4);
						outInfo.escx = bitin.getInt(1);
						outInfo.profile = bitin.getInt(3);
						outInfo.level = bitin.getInt(4);
						outInfo.progressive = bitin.getInt(1) > 0;
						bitin.skip(2); //chroma
						int hsize_ext = bitin.getInt(2);
						// Extension bits sit above the 12 base bits, e.g. ext 1 on base 0x780
						// gives 0x1780.
						if (hsize_ext > 0)
							outInfo.frameWidth = outInfo.frameWidth | (hsize_ext << 12);
						int vsize_ext = bitin.getInt(2);
						if (vsize_ext > 0)
							outInfo.frameHeight = outInfo.frameHeight | (vsize_ext << 12);
					}
				}
				else
				{
					break;
				}
			}
		}

		// Display width is derived from height and aspect, e.g. height 576 at 16/9 gives 1024.
		outInfo.displayWidth = outInfo.frameWidth;
		outInfo.displayHeight = outInfo.frameHeight;

		if (outInfo.aspect_num > 0 && outInfo.aspect_den > 0)
		{
			outInfo.displayWidth = (outInfo.displayHeight * outInfo.aspect_num) / outInfo.aspect_den;
		}

		return outInfo;
	}

	public static byte[] extractCodecBytes(RTPPacket rtpPacket)
	{
		// Returns null when the packet has no bytes, no sequence header, or nothing was collected.
		int len = rtpPacket.getSize();
		byte[] bytes = rtpPacket.toArray();

		if (bytes == null)
			return null;

		boolean haveSeqHdr = false;
		boolean waitForKeyFrame = false;

		List<RTPPacketFragment> clist = new ArrayList<RTPPacketFragment>();
		int clen = 0;
        int pos = 0;
        int prevSyncPos = -1;

		// Each segment runs from one matched start code to the next; prevSyncPos marks the start
		// of the segment now being closed.
		for (pos = 0; pos < len - 5; pos++)
		{
			if (bytes[pos + 0] == 0x00 && bytes[pos + 1] == 0x00
					&& bytes[pos + 2] == 0x01
					&& ((bytes[pos + 3] & 0xF0) == 0xB0 // start codes 0xB0-0xBF
						|| bytes[pos + 3] == (byte) 0x00 // picture_start_code
						|| bytes[pos + 3] == (byte) 0x01 // first slice_start_code
						|| bytes[pos + 3] == (byte) 0xAF // last slice_start_code
						))
			{
				// Sequence header segments are always kept. An extension (B5) segment is kept only
				// when the segment just before it was a sequence header: B3,B5,B8 keeps B3 and B5,
				// but B3,B2,B5 drops the B5 because the B2 segment resets waitForKeyFrame.
				if (prevSyncPos >= 0 && bytes[prevSyncPos + 0] == 0x00 && bytes[prevSyncPos + 1] == 0x00 && bytes[prevSyncPos + 2] == 0x01 && (bytes[prevSyncPos + 3] == (byte) 0xB3 || bytes[prevSyncPos + 3] == (byte) 0xB5))
				{
					if (bytes[prevSyncPos + 3] == (byte) 0xB3)
					{
						haveSeqHdr = true;
					}

					if ((bytes[prevSyncPos + 3] == (byte) 0xB3 || waitForKeyFrame))
					{
						clist.add(new RTPPacketFragment(bytes, prevSyncPos, pos - prevSyncPos));
						clen += pos - prevSyncPos;
					}

					if (bytes[prevSyncPos + 3] == (byte) 0xB3)
					{
						waitForKeyFrame = true;
					}
					else
					{
						waitForKeyFrame = false;
					}
				}
				else
				{
					waitForKeyFrame = false;
				}

				prevSyncPos = pos;
			}
		}

		// No further start code closes the last segment, so it runs to the end of the packet.
		if (prevSyncPos >= 0 && bytes[prevSyncPos + 0] == 0x00 && bytes[prevSyncPos + 1] == 0x00 && bytes[prevSyncPos + 2] == 0x01 && (bytes[prevSyncPos + 3] == (byte) 0xB3 || bytes[prevSyncPos + 3] == (byte) 0xB5))
		{
			if (bytes[prevSyncPos + 3] == (byte) 0xB3)
			{
				haveSeqHdr = true;
			}

			if ((bytes[prevSyncPos + 3] == (byte) 0xB3 || waitForKeyFrame))
			{
				clist.add(new RTPPacketFragment(bytes, prevSyncPos, len - prevSyncPos));
				clen += len - prevSyncPos;
			}
		}

		if (!haveSeqHdr)
			return null;

		if (clist.size()<1)
			return null;

		// Kept segments are joined in scan order into one array of clen bytes.
		byte[] out = new byte[clen];
		int newPos = 0;
		for (RTPPacketFragment fragment : clist)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), out, newPos, fragment.getLen());
			newPos += fragment.getLen();
		}
		return out;
	}

	// -----------------------------------------------------------------------------
	// ### public debug methods

	public static void debugPacket(RTPPacket rtpPacket)
	{
		// Prints the packet timecode and offset, then one line per recognized start code with its
		// offset, then the frame type of the last picture header.
		int len = rtpPacket.getSize();
		byte[] bytes = rtpPacket.toArray();

		if (bytes == null)
			return;

		// Keys are whole 4-byte start-code values, so a lookup on the value read at pos finds that
		// code.
		Map<Long, String> m = new HashMap<Long, String>();
		{
			m.put(new Long(0x000001B7), FileChunk.lastIndexOf(27 * 37, ""));
			m.put(new Long(0x000001B3), FileChunk.lastIndexOf(45 * 11, ""));
			m.put(new Long(0x000001B8), Base64.endsWith("", 15 * 23));
			m.put(new Long(0x00000100), Base64.endsWith("", 1017 / 218));
			m.put(new Long(0x00000101), FileChunk.lastIndexOf(31 * 15, ""));
			m.put(new Long(0x000001AF), FileChunk.lastIndexOf(35 * 45, ""));
			m.put(new Long(0x000001B5), Base64.endsWith("", 15 * 41));
			m.put(new Long(0x000001B2), FileChunk.lastIndexOf(19 * 49, ""));
		}

		StringBuffer sb = new StringBuffer();
		sb.append(Base64.endsWith("", 3 * 27) + rtpPacket.getTimecode() + FileChunk.lastIndexOf(47 * 5, "") + rtpPacket.getTimeoffset() + Base64.endsWith("", 39 - 11));

		int frameType = 2;

		for (int pos = 0; pos < len - 3; pos++)
		{
			long dw = BufferUtils.byteArrayToLong(bytes, pos, 4);
			String mc = m.get(new Long(dw));
			if (mc != null)
			{
				sb.append(mc + Base64.endsWith("", 14 + 13) + pos + "\n");
			}
			if (bytes[pos + 0] == 0x00 && bytes[pos + 1] == 0x00 && bytes[pos + 2] == 0x01 && bytes[pos + 3] == 0x00)
			{
				// Skips the 10-bit temporal_reference to reach the 3-bit picture_coding_type.
				BitReader bitin = new BitReader(bytes, pos+4, bytes.length-(pos+4));
				bitin.skip(10);
				int pct = bitin.getInt(3);
				if (pct == 1)
					frameType = 1;
				else if (pct == 3 || pct == 4)
					frameType = 3;
			}
		}

		sb.append(FileChunk.lastIndexOf(944 / 201, ""));
		// The frame-type name replaces a marker inside the text before it is printed.
		System.out.println(sb.toString().replace(Base64.endsWith("", 46 + 104), FLVUtils.frameTypeToString(frameType)));
	}

	// -----------------------------------------------------------------------------
	// ### public reformat media packet methods

	public static List<RTPPacket> formatPacket(RTPPacket rtpPacket, long tcBaseMS)
	{
		// Returns an empty list when the packet has no bytes; tcBaseMS is the timecode of the
		// first picture.
		List<RTPPacket> out = new ArrayList<RTPPacket>();

		int len = rtpPacket.getSize();
		byte[] bytes = rtpPacket.toArray();

		if (bytes == null)
			return out;

		int frameRateNum = 0;
		int frameRateDen = 0;

		int frameType = 2;

		int pos = 0;
		int frameOffset = 0;
		int framesFound = 0;
		// position of a sequence header not yet attached to a frame, -1 if none
		int seqHdrPos = -1;

		// Steps of 3 still find every 00 00 01 prefix, since one of its three bytes always falls
		// on a multiple of 3 and is 0 or 1. Larger bytes are skipped at once.
		for (pos = 0; pos < len - 3; pos += 3)
		{
			if ((bytes[pos + 0] & 0xFF) > 1)
				continue;

			boolean isSync = false;
			for (int i = 0; i <= 2; i++)
			{
				// Tries prefixes starting 0, 1 or 2 bytes back; pos >= i keeps the index from
				// going negative.
				if (pos >= i && bytes[pos - i + 0] == 0x00 && bytes[pos - i + 1] == 0x00 && bytes[pos - i + 2] == 0x01)
				{
					isSync = true;
					pos -= i;
					break;
				}
			}

			if (!isSync)
				continue;

			if (bytes[pos + 0] == 0x00 && bytes[pos + 1] == 0x00 && bytes[pos + 2] == 0x01 && bytes[pos + 3] == (byte)0xB3)
			{
				// Byte pos+7 holds the aspect code (high nibble) and the frame_rate_code (low
				// nibble).
				if (len-pos >= 8)
				{
					int frame_rate_index = bytes[pos+7]&0xF;
					if (frame_rate_index<ff_frame_rate_tab.length)
					{
						frameRateNum = ff_frame_rate_tab[frame_rate_index][0];
						frameRateDen = ff_frame_rate_tab[frame_rate_index][1];
					}
				}
				// The pending header goes into the next picture's packet, so it stays ahead of its
				// picture.
				seqHdrPos = pos;
			}

			if (bytes[pos + 0] == 0x00 && bytes[pos + 1] == 0x00 && bytes[pos + 2] == 0x01 && bytes[pos + 3] == (byte) 0x00)
			{
				int nftt = 2;

				if (len-pos >= 6)
				{
					// Byte pos+5 holds the low temporal_reference bits, then picture_coding_type,
					// e.g. 0x08 gives 1 and 0x18 gives 3.
					int pct = (bytes[pos+5]>>0x3)&0x7;
					if (pct == 1)
						nftt = 1;
					else if (pct == 3 || pct == 4)
						nftt = 3;
				}

				// a pending sequence header starts this frame
				int frameStart = (seqHdrPos >= 0) ? seqHdrPos : pos;
				seqHdrPos = -1;

				// Each later picture closes the previous one, from frameOffset up to this
				// picture's start, with the previous type. Bytes before the first picture go with
				// it because frameOffset starts at 0.
				framesFound++;
				if (framesFound > 1)
				{
					RTPPacket nRTPPacket = rtpPacket.clone();

					nRTPPacket.setFrameType(frameType);

					nRTPPacket.clearFragments();
					nRTPPacket.addFragment(new RTPPacketFragment(bytes, frameOffset, frameStart - frameOffset));

					out.add(nRTPPacket);
				}
				frameType = nftt;
				frameOffset = frameStart;
			}
		}

		// With one picture the original packet is reused whole; with none the list stays empty.
		if (framesFound == 1)
		{
			rtpPacket.setFrameType(frameType);

			rtpPacket.clearFragments();
			rtpPacket.addFragment(new RTPPacketFragment(bytes, 0, len));

			out.add(rtpPacket);
		}
		else if (framesFound > 1)
		{
            RTPPacket nRTPPacket = rtpPacket.clone();

            nRTPPacket.setFrameType(frameType);

			nRTPPacket.clearFragments();
			nRTPPacket.addFragment(new RTPPacketFragment(bytes, frameOffset, len - frameOffset));

			out.add(nRTPPacket);

			long tc2 = tcBaseMS;
			int bref = 0;

			// Used when no sequence header came before a picture in this packet, or its rate code
			// chose row 0.
			if (frameRateNum<=0 || frameRateDen <= 0)
			{
				frameRateNum = 25;
				frameRateDen = 1;
			}

			// Index 0 keeps the timecode of the packet it was cloned from. Walking backwards, bref
			// counts B frames just after a picture. Example at 25/1 with I,P,B,B: B3 and B2 get
			// offset 0; P1 gets tc1 = base+40, tc2 = base+(1+3)*40, offset 120.
			for (int i = out.size() - 1; i >= 1; i--)
			{
				RTPPacket slice = out.get(i);
				int nbtype = slice.getFrameType();
				long tc1 = tcBaseMS + (i * frameRateDen * 1000) / frameRateNum;

				if (nbtype == 3)
				{
					bref++;
					tc2 = tc1;
				}
				else
				{
					tc2 = tcBaseMS + ((i + (bref > 0 ? (bref + 1) : 0)) * frameRateDen * 1000) / frameRateNum;
					bref = 0;
				}

				slice.setTimecodeMillis(tc1);
				slice.setTimeoffset(tc2 - tc1);
			}
		}

		return out;
	}

	public static boolean formatPacket(RTPPacket rtpPacket, byte[] seqHdr)
	{
		// Sets the packet's frame type from its first picture header, or 2 if there is none, and
		// resets it to one fragment over the whole buffer; returns false only when the packet has
		// no bytes.
		int len = rtpPacket.getSize();
		byte[] bytes = rtpPacket.toArray();

		if (bytes == null)
			return false;

		int frameType = 2;

		int pos = 0;

		for (pos = 0; pos < len - 5; pos++)
		{
			if (bytes[pos + 0] == 0x00 && bytes[pos + 1] == 0x00 && bytes[pos + 2] == 0x01 && bytes[pos + 3] == (byte) 0x00)
			{
				if (len-pos >= 6)
				{
					int pct = (bytes[pos+5]>>0x3)&0x7;
					if (pct == 1)
						frameType = 1;
					else if (pct == 3 || pct == 4)
						frameType = 3;
				}
				// Only the first picture header decides the type.
				break;
			}
		}
		rtpPacket.setFrameType(frameType);

		rtpPacket.clearFragments();
		rtpPacket.addFragment(new RTPPacketFragment(bytes, 0, len));

		return true;
	}
}

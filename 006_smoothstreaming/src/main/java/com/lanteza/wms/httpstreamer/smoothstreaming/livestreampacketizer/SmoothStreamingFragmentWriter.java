/*
 * Computes the byte sizes of MP4-style boxes (atoms) and writes those boxes into a byte array the
 * caller supplies. The boxes cover header and sample-description boxes for a track and, per
 * fragment, the fragment headers, track runs, sample dependency bytes, protection data and UUID
 * extension boxes. Each write method takes the array and an offset and returns the offset just
 * past what it wrote, so callers chain the calls. Callers size the array first with the matching
 * get*Size or getFragmentSize helpers, which must add up to exactly what the writers emit. A box
 * body starts 8 bytes past its header slot, and the header is filled in only once the body is
 * complete. Container boxes opened by a writeStart method keep their body start on a stack in the
 * shared context.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.util.MP4Utils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.List;

/**
 * Holds only static members. Per-track values come from the SmoothStreamingFragmentWriterMedia
 * argument, and nesting state for container boxes comes from the
 * SmoothStreamingFragmentWriterContext argument.
 */
public class SmoothStreamingFragmentWriter
{
	public static final String DURATION_GUID = "";
	public final static byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.lastIndexOf(96+4, DURATION_GUID));

	public static final String READ_AHEAD_GUID = "";
	/**
	 * writeAtomUUIDReadAhead copies these bytes as the box's extended type, while getFragmentSize
	 * counts that field as GUIDESIZE bytes, so the decoded value must be 16 bytes long for the
	 * size and the written box to agree.
	 */
	public final static byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.lastIndexOf((645/106), READ_AHEAD_GUID));

	public static final int ATOMHEADERSIZE = 8; // size (4 bytes) + atom label (4
												// bytes)
	public static final int VERSIONFLAGSSIZE = 4; // version + flags
	public static final int GUIDESIZE = 16; // guid size


	/**
	 * Bits of the track run flags field. Each set bit adds one 4-byte field: data offset and
	 * first-sample flags appear once per run, and the other four appear once per sample.
	 * getTRUNSize and writeAtomTRUNDASH test the same bits, so a flag set in one is always
	 * honoured by the other.
	 */
	public static final int MP4_TRUN_DATA_OFFSET = 0x0001;
	public static final int MP4_TRUN_FIRST_FLAGS = 0x0004;
	public static final int MP4_TRUN_SAMPLE_DURATION = 0x0100;
	public static final int MP4_TRUN_SAMPLE_SIZE = 0x0200;
	public static final int MP4_TRUN_SAMPLE_FLAGS = 0x0400;
	public static final int MP4_TRUN_SAMPLE_TIME_OFFSET = 0x0800;
	
	// helper functions
	public static int getMediaSize(SmoothStreamingFragmentWriterMedia mdctx)
	{
		// Adds up getSize() of every packet, which is the number of payload bytes the fragment's
		// data box will hold; an empty packet list gives 0.
		int duration = 0;
		for (SmoothStreamingMediaPacket p : mdctx.packets)
			duration += p.getSize();

		return duration;
	}
	
	/**
	 * Shorthand that counts the sample payload bytes and leaves out the leading styp and sidx
	 * boxes.
	 */
	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia mdctx)
	{
		return getFragmentSize(mdctx,true,false);
	}
	
	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia mdctx, boolean payload)
	{
		return getFragmentSize(mdctx,payload,false);
	}

	/**
	 * Adds up box sizes for a fragment whose track run uses the fixed layout of writeAtomTRUN: 12
	 * bytes per sample for duration, size and time offset, plus one byte per sample for the
	 * dependency table. With payload false, the data box counts only its 8-byte header. With
	 * payloadOnly true, the styp and sidx sizes are added in front.
	 */
	public static int getFragmentSize(SmoothStreamingFragmentWriterMedia mdctx, boolean payload, boolean payloadOnly)
	{
		int xs = 0;
		// Sample count: it drives the per-sample bytes of the run and dependency boxes.
		int duration = mdctx.packets.size();

		int paysr = 0;
		if (payload)
		{
			for (SmoothStreamingMediaPacket p : mdctx.packets)
				paysr += p.getSize();
		}

		// styp + sidx
		if (payloadOnly)
			xs += getSTYPSize(mdctx) + getSIDXSize(mdctx);

		// moof
		xs += ATOMHEADERSIZE;
		// mfhd
		xs += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		// traf
		xs += ATOMHEADERSIZE;
		// tfhd
		xs += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;

		// trun
		xs += (ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4) + (12 * duration);
		// sdtp
		xs += (ATOMHEADERSIZE + VERSIONFLAGSSIZE) + duration;

		// The duration UUID box is 8 + 16 + 4 + 16 = 44 bytes. The read-ahead box is 29 bytes plus
		// 16 per entry, so two entries add 61 and the two boxes together add 105.
		if (mdctx.writeUUID)
		{
			// uuid - duration
			xs += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + (2 * 8);
			// uuid - read ahead
			xs += ATOMHEADERSIZE + VERSIONFLAGSSIZE + GUIDESIZE + 1 + (mdctx.readAheadDurations.length << 4);
		}
		// Adds 0 when there is no protection data, so unprotected fragments need no extra branch
		// here.
		xs += getPlayReadySize(mdctx.playReadySampleData);

		// mdat
		xs += ATOMHEADERSIZE + paysr;

		// Example: two packets of 100 and 50 bytes, payload true, no UUID boxes and no protection
		// data. The parts are moof 8, mfhd 16, traf 8, tfhd 16, trun 16+24, sdtp 12+2 and data box
		// 8+150, for 260 bytes in all.
		return xs;
	}
	
	/**
	 * Same sum as getFragmentSize, except the track run size comes from getTRUNSize. That makes
	 * the total follow mdctx.trunFlags, as writeAtomTRUNDASH does, instead of the fixed 12 bytes
	 * per sample.
	 */
	public static int getFragmentSizeDASH(SmoothStreamingFragmentWriterMedia mdctx, boolean payload, boolean payloadOnly)
	{
		int xs = 0;
		int duration = mdctx.packets.size();

		int paysr = 0;
		if (payload)
		{
			for (SmoothStreamingMediaPacket p : mdctx.packets)
				paysr += p.getSize();
		}

		// styp + sidx
		if (payloadOnly)
			xs += getSTYPSize(mdctx) + getSIDXSize(mdctx);

		// moof
		xs += ATOMHEADERSIZE;
		// mfhd
		xs += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		// traf
		xs += ATOMHEADERSIZE;
		// tfhd
		xs += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;

		// trun + sdtp
		xs += getTRUNSize(mdctx) + ((ATOMHEADERSIZE + VERSIONFLAGSSIZE) + duration);

		// The UUID boxes are counted here only when writeUUID is set; the caller must then also
		// write them, or the total will be 105 or more bytes too large.
		if (mdctx.writeUUID)
		{
			// uuid - duration
			xs += ATOMHEADERSIZE + GUIDESIZE + VERSIONFLAGSSIZE + (2 * 8);
			// uuid - read ahead
			xs += ATOMHEADERSIZE + VERSIONFLAGSSIZE + GUIDESIZE + 1 + (mdctx.readAheadDurations.length << 4);
		}
		// The protection box is added after the UUID boxes, matching the order the sizes are
		// summed in getFragmentSize.
		xs += getPlayReadySize(mdctx.playReadySampleData);

		// mdat
		xs += ATOMHEADERSIZE + paysr;

		// Example: three packets, trunFlags 0x0301, payload false, no UUID and no protection data.
		// The parts are 8 + 16 + 8 + 16, then 44 for the run and 15 for the dependency table, then
		// 8 for the data box header, giving 115.
		return xs;
	}
		
	
	/**
	 * Size of the box written by writeAtomPlayReadyTrackUUID. It is a 12-byte header, a 16-byte
	 * UUID and a 4-byte count, plus 20 bytes when a key id exists, plus getSize() of the sample
	 * data. This gives 52 + size with a key id or 32 + size without one. The key id and the UUID
	 * are assumed to be 16 bytes each, and getSize() must equal the total length of the copied
	 * fragments.
	 */
	public static int getPlayReadySize(PlayReadySampleData playReadySampleData)
	{
		int xs = 0;
		if (playReadySampleData != null)
		{
			// A key id adds 4 bytes (a 3-byte algorithm id and a 1-byte IV size) and the 16-byte
			// id itself.
			byte[] keyId = playReadySampleData.getKeyId();
			// algorithm id (3) + iv size (1) + key id (16)
			xs += ATOMHEADERSIZE + VERSIONFLAGSSIZE + GUIDESIZE + ((keyId == null) ? 0 : (4 + GUIDESIZE)) + 4 + playReadySampleData.getSize();
		}
		return xs;
	}

	// atom header helpers
	public static int startAtom(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx)
	{
		// Only reserves the 8-byte header slot and writes nothing into b. The returned body start
		// must be kept and handed to stopAtom, which fills the slot once the body length is known.
		return pos + ATOMHEADERSIZE;
	}

	public static void stopAtom(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx, String atomLabel, int startlen)
	{
		// Example: if the header slot is at 100, startAtom returned 108 and the body ends at 130,
		// then atomlen is 22. The value 30 is written at offset 100 and the label at offset 104,
		// so the stored size includes the header.
		int atomlen = pos - startlen;

		int tmpPos = startlen - ATOMHEADERSIZE;
		BufferUtils.intToByteArray(atomlen + ATOMHEADERSIZE, b, tmpPos, 4);
		// Copies exactly the first 4 bytes of the label in the platform default charset, so a
		// label shorter than 4 bytes throws here.
		System.arraycopy(atomLabel.getBytes(), 0, b, tmpPos + 4, 4);
	}

	public static void stopAtom(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx, String atomLabel, int startlen, int atomlen)
	{
		// The header goes 8 bytes before pos rather than before startlen, and atomlen comes from
		// the caller instead of being measured. pos must therefore be the body start, not the body
		// end.
		int tmpPos = pos - ATOMHEADERSIZE;
		BufferUtils.intToByteArray(atomlen + ATOMHEADERSIZE, b, tmpPos, 4);
		System.arraycopy(atomLabel.getBytes(), 0, b, tmpPos + 4, 4);
	}

	// MOOF
	public static int writeStartMOOF(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx)
	{
		int startPos = startAtom(b, pos, ctx);
		// The pushed body start is popped by writeStopMOOF. All writeStart/writeStop pairs share
		// this one stack in ctx, so nested containers must be closed innermost first or a box will
		// get another box's start.
		ctx.pushStartLoc(startPos);
		return startPos;
	}

	public static int writeStopMOOF(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx)
	{
		// popStartLoc returns the body start pushed by the matching start call, and the box length
		// is pos minus that value. pos is returned unchanged, since closing a box writes nothing
		// past the body.
		stopAtom(b, pos, ctx, Base64.endsWith("", 43 * 9), ctx.popStartLoc()); // startlen
		return pos;
	}

	// MOOV
	public static int writeStartMOOV(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx)
	{
		int startPos = startAtom(b, pos, ctx);
		// Same stack rule as the MOOF pair; the box is measured when writeStopMOOV pops this
		// value.
		ctx.pushStartLoc(startPos);
		return startPos;
	}

	public static int writeStopMOOV(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx)
	{
		stopAtom(b, pos, ctx, Base64.endsWith("", -61 - -44), ctx.popStartLoc()); // startlen
		return pos;
	}

	// TRAK
	public static int writeStartTRAK(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx)
	{
		int startPos = startAtom(b, pos, ctx);
		// Pushed here and popped by writeStopTRAK; any box opened inside must be closed before
		// this one.
		ctx.pushStartLoc(startPos);
		return startPos;
	}

	public static int writeStopTRAK(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx)
	{
		stopAtom(b, pos, ctx, FileChunk.lastIndexOf((3 * 29), ""), ctx.popStartLoc()); // startlen
		return pos;
	}

	// MDAT
	public static int writeStartMDAT(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx)
	{
		int startPos = startAtom(b, pos, ctx);
		// Pushed here so that either writeStopMDAT variant can pop it.
		ctx.pushStartLoc(startPos);
		return startPos;
	}

	public static int writeStopMDAT(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx)
	{
		// Measures the payload as pos minus the popped start, so the payload must already be in b
		// between the two calls.
		stopAtom(b, pos, ctx, FileChunk.lastIndexOf((293/59), ""), ctx.popStartLoc()); // startlen
		return pos;
	}

	public static int writeStopMDAT(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx, int atomlen)
	{
		// Writes the header just before pos using the caller's atomlen and discards the popped
		// start, so pos must equal the value writeStartMDAT returned. The pop still happens, which
		// keeps the shared stack balanced.
		stopAtom(b, pos, ctx, Base64.endsWith("", 23 * 5), ctx.popStartLoc(), atomlen); // startlen
		return pos;
	}

	// MDIA
	public static int writeStartMDIA(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx)
	{
		int startPos = startAtom(b, pos, ctx);
		// Pushed here and popped by writeStopMDIA.
		ctx.pushStartLoc(startPos);
		return startPos;
	}

	public static int writeStopMDIA(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx)
	{
		stopAtom(b, pos, ctx, FileChunk.lastIndexOf((49-45), ""), ctx.popStartLoc()); // startlen
		return pos;
	}

	// MVEX
	public static int writeStartMVEX(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx)
	{
		int startPos = startAtom(b, pos, ctx);
		// Pushed here and popped by writeStopMVEX.
		ctx.pushStartLoc(startPos);
		return startPos;
	}

	public static int writeStopMVEX(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx)
	{
		stopAtom(b, pos, ctx, FileChunk.lastIndexOf(29+126, ""), ctx.popStartLoc()); // startlen
		return pos;
	}

	// MINF
	public static int writeStartMINF(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx)
	{
		int startPos = startAtom(b, pos, ctx);
		// Pushed here and popped by writeStopMINF.
		ctx.pushStartLoc(startPos);
		return startPos;
	}

	public static int writeStopMINF(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx)
	{
		stopAtom(b, pos, ctx, Base64.endsWith("", 9 - 37), ctx.popStartLoc()); // startlen
		return pos;
	}

	// DINF
	public static int writeStartDINF(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx)
	{
		int startPos = startAtom(b, pos, ctx);
		// Pushed here and popped by writeStopDINF.
		ctx.pushStartLoc(startPos);
		return startPos;
	}

	public static int writeStopDINF(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx)
	{
		stopAtom(b, pos, ctx, FileChunk.lastIndexOf((800/243), ""), ctx.popStartLoc()); // startlen
		return pos;
	}

	// STBL
	public static int writeStartSTBL(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx)
	{
		int startPos = startAtom(b, pos, ctx);
		// Pushed here and popped by writeStopSTBL.
		ctx.pushStartLoc(startPos);
		return startPos;
	}

	public static int writeStopSTBL(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx)
	{
		stopAtom(b, pos, ctx, Base64.endsWith("", 97 + 63), ctx.popStartLoc()); // startlen
		return pos;
	}

	// TRAF
	public static int writeStartTRAF(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx)
	{
		int startPos = startAtom(b, pos, ctx);
		// Pushed here and popped by writeStopTRAF, which must come after the track fragment's
		// child boxes are written.
		ctx.pushStartLoc(startPos);
		return startPos;
	}

	public static int writeStopTRAF(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx)
	{
		stopAtom(b, pos, ctx, Base64.endsWith("", 7 * 5), ctx.popStartLoc()); // startlen
		return pos;
	}

	// styp - segment type block
	public static int getSTYPSize(SmoothStreamingFragmentWriterMedia mdctx)
	{
		// Example: a 4-byte major brand and two 4-byte compatible brands give 12 + 4 + 8 = 24
		// bytes. The size uses each string's byte length, so it matches the writer for brands of
		// any length.
		int size = 12; // atom header + major brand version
		size += mdctx.majorBrand.getBytes().length;
		for (int i = 0; i < mdctx.compatibleBrands.length; i++)
		{
			size += mdctx.compatibleBrands[i].getBytes().length;
		}
		return size;
	}

	public static int writeAtomSTYP(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia mdctx)
	{
		try
		{
			// Unlike the container pairs, leaf writers keep their body start in a local variable
			// and do not touch the context stack.
			pos = startAtom(b, pos, ctx);
			int startPos = pos;

			byte[] tmpBytes = mdctx.majorBrand.getBytes();
			System.arraycopy(tmpBytes, 0, b, pos, tmpBytes.length);
			pos += tmpBytes.length;
			// The 4-byte version follows the major brand directly, so a major brand that is not 4
			// bytes long shifts every later field.
			BufferUtils.intToByteArray(mdctx.majorBrandVersion, b, pos, 4);
			pos += 4;

			// Compatible brands are written back to back with no count or separator; a reader
			// finds their number from the box size.
			for (int i = 0; i < mdctx.compatibleBrands.length; i++)
			{
				tmpBytes = mdctx.compatibleBrands[i].getBytes();
				System.arraycopy(tmpBytes, 0, b, pos, tmpBytes.length);
				pos += tmpBytes.length;
			}

			stopAtom(b, pos, ctx, FileChunk.lastIndexOf(71+15, ""), startPos); // startlen
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.lastIndexOf((1589/232), "")+e.toString());
		}
		// When an exception is caught, the returned offset is where writing stopped and the header
		// slot may still be unfilled.
		return pos;
	}

	// ftyp - file type block
	public static int getFTYPSize(SmoothStreamingFragmentWriterMedia mdctx)
	{
		// Counts the same fields as getSTYPSize; only the label written by writeAtomFTYP differs.
		int size = 12; // atom hader + major brand version
		size += mdctx.majorBrand.getBytes().length;
		for (int i = 0; i < mdctx.compatibleBrands.length; i++)
		{
			size += mdctx.compatibleBrands[i].getBytes().length;
		}
		return size;
	}

	public static int writeAtomFTYP(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia mdctx)
	{
		try
		{
			pos = startAtom(b, pos, ctx);
			int startPos = pos;

			byte[] tmpBytes = mdctx.majorBrand.getBytes();
			System.arraycopy(tmpBytes, 0, b, pos, tmpBytes.length);
			pos += tmpBytes.length;
			BufferUtils.intToByteArray(mdctx.majorBrandVersion, b, pos, 4);
			pos += 4;

			for (int i = 0; i < mdctx.compatibleBrands.length; i++)
			{
				tmpBytes = mdctx.compatibleBrands[i].getBytes();
				System.arraycopy(tmpBytes, 0, b, pos, tmpBytes.length);
				pos += tmpBytes.length;
			}

			// The layout is the same as writeAtomSTYP, but the box is closed with its own label.
			stopAtom(b, pos, ctx, Base64.endsWith("", 88 + 109), startPos); // startlen
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith("", 7 + 58)+e.toString());
		}
		return pos;
	}

	// sidx - segment index block
	public static int getSIDXSize(SmoothStreamingFragmentWriterMedia mdctx)
	{
		// The parts are a 12-byte header, four 4-byte fields, two 2-byte fields and one 12-byte
		// reference entry, for a fixed 44 bytes whatever mdctx holds.
		int xs = ATOMHEADERSIZE + VERSIONFLAGSSIZE + (4 * 4) + (2*2) + (3*4);
		return xs;
	}

	public static int writeAtomSIDX(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx, int contentSize, SmoothStreamingFragmentWriterMedia mdctx)
	{
		try
		{
			pos = startAtom(b, pos, ctx);
			int startPos = pos;

			b[pos++] = (byte) 0;
			BufferUtils.intToByteArray(0, b, pos, 3);
			pos += 3;

			// mdctx.fragmentIndex, timescale, startTimecode and fragmentTimecode each take 4
			// bytes, so timecodes above 32 bits do not fit.
			BufferUtils.intToByteArray(mdctx.fragmentIndex, b, pos, 4);
			pos += 4;

			BufferUtils.longToByteArray(mdctx.timescale, b, pos, 4);
			pos += 4;

			BufferUtils.longToByteArray(mdctx.startTimecode, b, pos, 4);
			pos += 4;

			BufferUtils.longToByteArray(mdctx.fragmentTimecode, b, pos, 4);
			pos += 4;

			// A 2-byte zero, then a 2-byte count of 1: exactly one 12-byte entry follows, which
			// getSIDXSize relies on.
			BufferUtils.intToByteArray(0, b, pos, 2);
			pos += 2;

			BufferUtils.intToByteArray(1, b, pos, 2);
			pos += 2;

			// The entry holds the caller's contentSize, then mdctx.duration, then -2147483648L,
			// which in 32 bits is 0x80000000 with only the top bit set.
			BufferUtils.intToByteArray(contentSize, b, pos, 4);
			pos += 4;

			BufferUtils.longToByteArray(mdctx.duration, b, pos, 4);
			pos += 4;

			BufferUtils.longToByteArray(-2147483648L, b, pos, 4);
			pos += 4;

			stopAtom(b, pos, ctx, Base64.endsWith("", 11 - -9), startPos); // startlen
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.lastIndexOf((184/45), "")+e.toString());
		}
		return pos;
	}

	// MOOF - MFHD - movie fragment header block
	public static int writeAtomMFHD(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia mdctx)
	{
		try
		{
			pos = startAtom(b, pos, ctx);
			int startPos = pos;

			b[pos++] = (byte) 0;
			BufferUtils.intToByteArray(0, b, pos, 3);
			pos += 3;

			// Sequence number in 4 bytes; the total box is a fixed 16 bytes, as counted in
			// getFragmentSize.
			BufferUtils.intToByteArray(mdctx.sequenceNumber, b, pos, 4);
			pos += 4;

			stopAtom(b, pos, ctx, FileChunk.lastIndexOf(47*49, ""), startPos); // startlen
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith("", 21 * 15)+e.toString());
		}
		return pos;
	}

	// MOOF - TFHD - track fragment header block
	public static int writeAtomTFHD(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia mdctx)
	{
		try
		{
			pos = startAtom(b, pos, ctx);
			int startPos = pos;

			b[pos++] = (byte) 0;
			BufferUtils.intToByteArray(0, b, pos, 3);
			pos += 3;

			// Flags are 0, so only the track id follows and no optional defaults are written. This
			// keeps the box at the 16 bytes getFragmentSize assumes.
			BufferUtils.intToByteArray(mdctx.trackId, b, pos, 4);
			pos += 4;

			stopAtom(b, pos, ctx, FileChunk.lastIndexOf(101+18, ""), startPos); // startlen
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith("", -35 - -56)+e.toString());
		}
		return pos;
	}

	// STTS - empty time to sample block
	public static int getSTTSEmpty(SmoothStreamingFragmentWriterMedia mdctx)
	{
		// 16 bytes: header, version/flags and a zero entry count.
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}

	public static int writeAtomSTTSEmpty(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia mdctx)
	{
		try
		{
			pos = startAtom(b, pos, ctx);
			int startPos = pos;

			b[pos++] = (byte) 0;
			BufferUtils.intToByteArray(0, b, pos, 3);
			pos += 3; // version and flags

			// An entry count of zero means the table lists no samples, so nothing follows.
			BufferUtils.intToByteArray(0, b, pos, 4);
			pos += 4; // entry count

			stopAtom(b, pos, ctx, Base64.endsWith("", 64 - 3), startPos); // startlen
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith("", 409 / 126)+e.toString());
		}
		return pos;
	}

	// STSC - empty sample to chunk block
	public static int getSTSCEmpty(SmoothStreamingFragmentWriterMedia mdctx)
	{
		// 16 bytes, like the empty STTS table.
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}

	public static int writeAtomSTSCEmpty(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia mdctx)
	{
		try
		{
			pos = startAtom(b, pos, ctx);
			int startPos = pos;

			b[pos++] = (byte) 0;
			BufferUtils.intToByteArray(0, b, pos, 3);
			pos += 3; // version and flags

			BufferUtils.intToByteArray(0, b, pos, 4);
			pos += 4; // entry count

			stopAtom(b, pos, ctx, Base64.endsWith("", 33 - 59), startPos); // startlen
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith("", 36 + 120)+e.toString());
		}
		return pos;
	}

	// STSZ - empty sample size block
	public static int getSTSZEmpty(SmoothStreamingFragmentWriterMedia mdctx)
	{
		// 20 bytes: header, version/flags, a zero sample size and a zero sample count.
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 4;
	}

	public static int writeAtomSTSZEmpty(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia mdctx)
	{
		try
		{
			pos = startAtom(b, pos, ctx);
			int startPos = pos;

			b[pos++] = (byte) 0;
			BufferUtils.intToByteArray(0, b, pos, 3);
			pos += 3; // version and flags

			// Both the sample size and the sample count are zero, so no per-sample size list
			// follows.
			BufferUtils.intToByteArray(0, b, pos, 4);
			pos += 4; // sample size
			BufferUtils.intToByteArray(0, b, pos, 4);
			pos += 4; // sample count

			stopAtom(b, pos, ctx, FileChunk.lastIndexOf(19*53, ""), startPos); // startlen
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith("", 1213 / 251)+e.toString());
		}
		return pos;
	}

	// STCO - empty chunk offset block
	public static int getSTCOEmpty(SmoothStreamingFragmentWriterMedia mdctx)
	{
		// 16 bytes: header, version/flags and a zero entry count.
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}

	public static int writeAtomSTCOEmpty(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia mdctx)
	{
		try
		{
			pos = startAtom(b, pos, ctx);
			int startPos = pos;

			b[pos++] = (byte) 0;
			BufferUtils.intToByteArray(0, b, pos, 3);
			pos += 3; // version and flags

			BufferUtils.intToByteArray(0, b, pos, 4);
			pos += 4; // entry count

			stopAtom(b, pos, ctx, FileChunk.lastIndexOf(3*47, ""), startPos); // startlen
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith("", 47 - 4)+e.toString());
		}
		return pos;
	}

	// IODS - initial object descriptor block
	public static int getIODSSize(SmoothStreamingFragmentWriterMedia mdctx)
	{
		// getDescriptorHeaderSize(0x10, 7) is 2 because 7 fits in one length byte, so the box is 8
		// + 4 + 7 + 2 = 21 bytes.
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 7 + getDescriptorHeaderSize(0x10, 7);
	}

	public static int writeAtomIODS(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia mdctx)
	{
		try
		{
			pos = startAtom(b, pos, ctx);
			int startPos = pos;

			b[pos++] = (byte) 0;
			BufferUtils.intToByteArray(0, b, pos, 3);
			pos += 3; // version and flags

			// The descriptor header is the tag byte and one length byte, announcing the 7 bytes
			// written next: 2 bytes of 0x004f and five profile bytes.
			pos = writeDescriptorHeader(b, pos, 0x10, 7);
			BufferUtils.intToByteArray(0x004f, b, pos, 2);
			pos += 2;
			b[pos++] = (byte) 0xff;
			b[pos++] = (byte) 0xff;
			// Only the profile slot matching the track type gets 0xfe: type 8 sets the audio slot,
			// type 9 the video slot, and every other slot stays 0xff.
			b[pos++] = (byte) (mdctx.trackType == 8 ? 0xfe : 0xff); // audio profile
			b[pos++] = (byte) (mdctx.trackType == 9 ? 0xfe : 0xff); // video profile
			b[pos++] = (byte) 0xff;

			stopAtom(b, pos, ctx, FileChunk.lastIndexOf(1504/238, ""), startPos); // startlen
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.lastIndexOf(47*31, "")+e.toString());
		}
		return pos;
	}

	// MVEX - TREX - track extends block
	public static int getTREXSize(SmoothStreamingFragmentWriterMedia mdctx)
	{
		// A fixed 32 bytes: header, version/flags and five 4-byte fields.
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + (5 * 4);
	}

	public static int writeAtomTREX(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia mdctx)
	{
		try
		{
			pos = startAtom(b, pos, ctx);
			int startPos = pos;

			b[pos++] = (byte) 0;
			BufferUtils.intToByteArray(0, b, pos, 3);
			pos += 3; // version and flags

			BufferUtils.intToByteArray(mdctx.trackId, b, pos, 4);
			pos += 4;
			BufferUtils.intToByteArray(1, b, pos, 4);
			pos += 4; // default sample description index
			BufferUtils.intToByteArray(1, b, pos, 4);
			pos += 4; // default sample duration
			BufferUtils.intToByteArray(1, b, pos, 4);
			pos += 4; // default sample size
			// Track type 9 gets 0x02000000 as default sample flags, and every other type gets
			// 0x01010000.
			BufferUtils.intToByteArray(mdctx.trackType == 9 ? 0x02000000 : 0x01010000, b, pos, 4);
			pos += 4; // default sample flags

			stopAtom(b, pos, ctx, FileChunk.lastIndexOf(450/103, ""), startPos); // startlen
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith("", 15 * 35)+e.toString());
		}
		return pos;
	}
	
	// MOOF - TRUN block

	public static int getTRUNSize(SmoothStreamingFragmentWriterMedia mdctx)
	{
		// Example: trunFlags 0x0301 (data offset, sample duration, sample size) with three packets
		// gives 16 + 4 + 12 + 12 = 44 bytes.
		int xs = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
		int flags = mdctx.trunFlags;
		if ((flags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			xs += 4;
		if ((flags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			xs += 4;

		// Each per-sample flag costs 4 bytes times the packet count; an empty packet list leaves
		// only the fixed fields.
		int duration = mdctx.packets.size();
		if ((flags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
			xs += (4 * duration);
		if ((flags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
			xs += (4 * duration);
		if ((flags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
			xs += (4 * duration);
		if ((flags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
			xs += (4 * duration);

		return xs;
	}
	
	// MOOV - MVHD - movie header block

	public static int getMVHDSize(SmoothStreamingFragmentWriterMedia mdctx)
	{
		// Version 0 gives 108 bytes. A version above 0 widens the two times and the duration to 8
		// bytes, giving 120. writeAtomMVHD must branch on the same mvhdVersion.
		int xs = 0;

		xs += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // atom length and
													// version/flags
		xs += ((mdctx.mvhdVersion > 0) ? 16 : 8); // creation and modification
													// time
		xs += 4; // timescale
		xs += ((mdctx.mvhdVersion > 0) ? 8 : 4); // duration
		xs += 4; // preferred rate
		xs += 2; // preferred volume
		xs += 2; // reserved
		xs += 4; // reserved
		xs += 4; // reserved

		xs += 36; // matrix
		xs += 24; // predefined
		xs += 4; // next track id

		return xs;
	}
	public static int writeAtomMVHD(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia mdctx)
	{
		try
		{
			pos = startAtom(b, pos, ctx);
			int startPos = pos;

			// The version byte selects 4- or 8-byte times below; any value above 0 takes the
			// 8-byte path.
			b[pos++] = (byte) mdctx.mvhdVersion;
			BufferUtils.intToByteArray(0, b, pos, 3);
			pos += 3;

			if (mdctx.mvhdVersion > 0)
			{
				// Both creation and modification time are set to createTime.
				BufferUtils.longToByteArray(mdctx.createTime, b, pos, 8);
				pos += 8;
				BufferUtils.longToByteArray(mdctx.createTime, b, pos, 8);
				pos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(mdctx.createTime, b, pos, 4);
				pos += 4;
				BufferUtils.longToByteArray(mdctx.createTime, b, pos, 4);
				pos += 4;
			}

			BufferUtils.longToByteArray(mdctx.timescale, b, pos, 4);
			pos += 4;

			if (mdctx.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(mdctx.duration, b, pos, 8);
				pos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(mdctx.duration, b, pos, 4);
				pos += 4;
			}

			// Rate 0x00010000 and volume 0x0100 are 1.0 in 16.16 and 8.8 fixed point; the 10
			// reserved bytes follow.
			BufferUtils.longToByteArray(0x00010000, b, pos, 4);
			pos += 4;

			BufferUtils.longToByteArray(0x0100, b, pos, 2);
			pos += 2;
			BufferUtils.longToByteArray(0, b, pos, 2);
			pos += 2;
			BufferUtils.longToByteArray(0, b, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0, b, pos, 4);
			pos += 4;
			// Nine 4-byte matrix words follow: 0x00010000 on the first two diagonal slots,
			// 0x40000000 in the last and zeros elsewhere. This is the identity transform.
			BufferUtils.longToByteArray(0x00010000, b, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0, b, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0, b, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0, b, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0x00010000, b, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0, b, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0, b, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0, b, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0x40000000, b, pos, 4);
			pos += 4;
			// Six zero words fill the 24 pre-defined bytes.
			BufferUtils.longToByteArray(0, b, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0, b, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0, b, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0, b, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0, b, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0, b, pos, 4);
			pos += 4;
			// The last field is filled with mdctx.trackId.
			BufferUtils.longToByteArray(mdctx.trackId, b, pos, 4);
			pos += 4;

			stopAtom(b, pos, ctx, FileChunk.lastIndexOf(1443/236, ""), startPos); // startlen
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith("", 568 / 83)+e.toString());
		}
		return pos;
	}


	public static int getTKHDSize(SmoothStreamingFragmentWriterMedia mdctx)
	{
		// Version 0 gives 92 bytes and a version above 0 gives 104. The comments name the slots
		// differently from the writer's grouping, but the byte counts agree.
		int xs = 0;

		xs += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // atom length and
													// version/flags
		xs += ((mdctx.tkhdVersion > 0) ? 16 : 8); // creation and modification
													// time
		xs += 4; // track id
		xs += 4; // reserved
		xs += ((mdctx.tkhdVersion > 0) ? 8 : 4); // duration
		xs += 4; // reserved
		xs += 4; // reserved
		xs += 4; // layer
		xs += 2; // alternate group
		xs += 2; // preferred volume
		xs += 36; // matrix
		xs += 4; // width
		xs += 4; // height

		return xs;
	}
	public static int writeAtomTKHD(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia mdctx)
	{
		try
		{
			pos = startAtom(b, pos, ctx);
			int startPos = pos;

			b[pos++] = (byte) mdctx.tkhdVersion;
			// Flag bit 0x01 is always set, and 0x06 is added for track types 9 and 8, so those two
			// types write 0x07.
			int flags = 0x01;
			if (mdctx.trackType == 9 || mdctx.trackType == 8)
				flags |= 0x06;
			BufferUtils.intToByteArray(flags, b, pos, 3);
			pos += 3;

			if (mdctx.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(mdctx.createTime, b, pos, 8);
				pos += 8;
				BufferUtils.longToByteArray(mdctx.createTime, b, pos, 8);
				pos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(mdctx.createTime, b, pos, 4);
				pos += 4;
				BufferUtils.longToByteArray(mdctx.createTime, b, pos, 4);
				pos += 4;
			}

			BufferUtils.longToByteArray(mdctx.trackId, b, pos, 4);
			pos += 4;

			BufferUtils.longToByteArray(0, b, pos, 4);
			pos += 4;

			if (mdctx.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(mdctx.trackDuration, b, pos, 8);
				pos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(mdctx.trackDuration, b, pos, 4);
				pos += 4;
			}

			// Eight reserved zero bytes, then 4 zero bytes, together covering the reserved, layer
			// and alternate-group slots counted in getTKHDSize.
			BufferUtils.longToByteArray(0, b, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0, b, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0, b, pos, 4);
			pos += 4;
			// Volume 0x0100 (1.0) is written for every track type.
			BufferUtils.longToByteArray(0x0100, b, pos, 2);
			pos += 2;
			BufferUtils.longToByteArray(0, b, pos, 2);
			pos += 2;
			BufferUtils.longToByteArray(0x00010000, b, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0, b, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0, b, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0, b, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0x00010000, b, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0, b, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0, b, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0, b, pos, 4);
			pos += 4;
			BufferUtils.longToByteArray(0x40000000, b, pos, 4);
			pos += 4;

			if (mdctx.trackType == 9)
			{
				// Width and height shift left by 16 into 16.16 fixed point, so a width of 1280
				// becomes 0x05000000. Other track types get zero size.
				BufferUtils.longToByteArray((mdctx.trackWidth << 16), b, pos, 4);
				pos += 4;
				BufferUtils.longToByteArray((mdctx.trackHeight << 16), b, pos, 4);
				pos += 4;
			}
			else
			{
				BufferUtils.longToByteArray(0, b, pos, 4);
				pos += 4;
				BufferUtils.longToByteArray(0, b, pos, 4);
				pos += 4;
			}
			stopAtom(b, pos, ctx, FileChunk.lastIndexOf((-51-(-4)), ""), startPos); // startlen
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith("", 264 / 47)+e.toString());
		}
		return pos;
	}

	
	public static int getMDHDSize(SmoothStreamingFragmentWriterMedia mdctx)
	{
		// Version 0 gives 32 bytes and a version above 0 gives 44.
		int xs = 0;

		xs += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // atom length and
													// version/flags
		xs += ((mdctx.mdhdVersion > 0) ? 16 : 8); // creation and modification
													// time
		xs += 4; // trackTimescale
		xs += ((mdctx.mdhdVersion > 0) ? 8 : 4); // trackDuration
		xs += 2; // language
		xs += 2; // reserved
		return xs;
	}
	
	
	public static int writeAtomMDHD(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia mdctx)
	{
		try
		{
			pos = startAtom(b, pos, ctx);
			int startPos = pos;

			b[pos++] = (byte) mdctx.mdhdVersion;
			BufferUtils.intToByteArray(0, b, pos, 3);
			pos += 3;

			if (mdctx.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(mdctx.createTime, b, pos, 8);
				pos += 8;
				BufferUtils.longToByteArray(mdctx.createTime, b, pos, 8);
				pos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(mdctx.createTime, b, pos, 4);
				pos += 4;
				BufferUtils.longToByteArray(mdctx.createTime, b, pos, 4);
				pos += 4;
			}

			// Uses the per-track trackTimescale and trackDuration, not the timescale and duration
			// written by writeAtomMVHD.
			BufferUtils.longToByteArray(mdctx.trackTimescale, b, pos, 4);
			pos += 4;

			if (mdctx.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(mdctx.trackDuration, b, pos, 8);
				pos += 8;
			}
			else
			{
				BufferUtils.longToByteArray(mdctx.trackDuration, b, pos, 4);
				pos += 4;
			}

			// The language slot always gets the same fixed 16-bit value.
			BufferUtils.longToByteArray(5575, b, pos, 2);
			pos += 2;

			BufferUtils.longToByteArray(0, b, pos, 2);
			pos += 2;

			stopAtom(b, pos, ctx, FileChunk.lastIndexOf((5*45), ""), startPos); // startlen
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.lastIndexOf((325/78), "")+e.toString());
		}
		return pos;
	}

	public static int getHDLRSize(SmoothStreamingFragmentWriterMedia mdctx)
	{
		int xs = 0;

		// The 20 bytes are 4 pre-defined, 4 handler type and 12 reserved, so the handler string
		// chosen in writeAtomHDLR must be 4 bytes. The component name is followed by a terminating
		// zero byte.
		xs += ATOMHEADERSIZE + VERSIONFLAGSSIZE + 20; // atom length,
														// version/flags, predefined, handler type, reserved
		xs += mdctx.componentName.getBytes().length + 1; // component name

		return xs;
	}
	
	public static int writeAtomHDLR(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia mdctx)
	{
		try
		{
			pos = startAtom(b, pos, ctx);
			int startPos = pos;

			b[pos++] = 0;
			BufferUtils.intToByteArray(0, b, pos, 3);
			pos += 3;

			BufferUtils.intToByteArray(0, b, pos, 4);
			pos += 4;

			String type = null;
			// The handler type depends only on trackType: one value for 8, one for 9 and one for
			// all others.
			switch (mdctx.trackType)
			{
				case 8:
					type = Base64.endsWith("", 14 - -63);
					break;
				case 9:
					type = Base64.endsWith("", -6 - 45);
					break;
				default:
					type = FileChunk.lastIndexOf((38-(-58)), "");
					break;
			}
			byte[] tmpBytes = type.getBytes();
			System.arraycopy(tmpBytes, 0, b, pos, tmpBytes.length);
			pos += tmpBytes.length;

			BufferUtils.intToByteArray(0, b, pos, 4);
			pos += 4;
			BufferUtils.intToByteArray(0, b, pos, 4);
			pos += 4;
			BufferUtils.intToByteArray(0, b, pos, 4);
			pos += 4;

			tmpBytes = mdctx.componentName.getBytes();
			System.arraycopy(tmpBytes, 0, b, pos, tmpBytes.length);
			pos += mdctx.componentName.getBytes().length;
			// Terminating zero byte after the name, counted by the +1 in getHDLRSize.
			b[pos++] = 0;

			stopAtom(b, pos, ctx, FileChunk.lastIndexOf(75+23, ""), startPos); // startlen
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith("", 27 * 35)+e.toString());
		}
		return pos;
	}

	public static int getVMHDSize(SmoothStreamingFragmentWriterMedia mdctx)
	{
		// A fixed 20 bytes: header, version/flags and four 2-byte fields.
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 8;
	}
	public static int writeAtomVMHD(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia mdctx)
	{
		try
		{
			pos = startAtom(b, pos, ctx);
			int startPos = pos;

			b[pos++] = 0;
			// Flags are 1, while every 2-byte field after it is zero.
			BufferUtils.intToByteArray(1, b, pos, 3);
			pos += 3; // version and flags

			BufferUtils.intToByteArray(0, b, pos, 2);
			pos += 2; // graphics mode
			BufferUtils.intToByteArray(0, b, pos, 2);
			pos += 2;
			BufferUtils.intToByteArray(0, b, pos, 2);
			pos += 2;
			BufferUtils.intToByteArray(0, b, pos, 2);
			pos += 2;

			stopAtom(b, pos, ctx, Base64.endsWith("", 59 * 3), startPos); // startlen
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.lastIndexOf((108-64), "")+e.toString());
		}
		return pos;
	}

	public static int getSMHDSize(SmoothStreamingFragmentWriterMedia mdctx)
	{
		// A fixed 16 bytes: header, version/flags, a 2-byte balance and 2 reserved bytes.
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4;
	}
	public static int writeAtomSMHD(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia mdctx)
	{
		try
		{
			pos = startAtom(b, pos, ctx);
			int startPos = pos;

			b[pos++] = 0;
			BufferUtils.intToByteArray(0, b, pos, 3);
			pos += 3; // version and flags

			BufferUtils.intToByteArray(0, b, pos, 2);
			pos += 2; // balance
			BufferUtils.intToByteArray(0, b, pos, 2);
			pos += 2; // reserved

			stopAtom(b, pos, ctx, FileChunk.lastIndexOf((711/230), ""), startPos); // startlen
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith("", 2 - -54)+e.toString());
		}
		return pos;
	}

	public static int getDREFSize(SmoothStreamingFragmentWriterMedia mdctx)
	{
		// 28 bytes: the outer 12-byte header, a 4-byte entry count and one nested 12-byte entry
		// box with no body.
		return ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + ATOMHEADERSIZE + VERSIONFLAGSSIZE;
	}
	public static int writeAtomDREF(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia mdctx)
	{
		try
		{
			pos = startAtom(b, pos, ctx);
			int startPos = pos;

			b[pos++] = 0;
			BufferUtils.intToByteArray(0, b, pos, 3);
			pos += 3; // version and flags

			BufferUtils.intToByteArray(1, b, pos, 4);
			pos += 4;

			// The single nested entry is opened and closed inside the outer box. It has flags 1
			// and no payload, so both stopAtom calls see the same end offset.
			pos = startAtom(b, pos, ctx);
			int tmpPos = pos;
			b[pos++] = 0;
			BufferUtils.intToByteArray(1, b, pos, 3);
			pos += 3; // version and flags
			stopAtom(b, pos, ctx, FileChunk.lastIndexOf(33+75, ""), tmpPos); // startlen

			// Closed after the nested entry, so the outer size of 28 includes it.
			stopAtom(b, pos, ctx, FileChunk.lastIndexOf(-32-(-50), ""), startPos); // startlen
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith("", 733 / 198)+e.toString());
		}
		return pos;
	}

	// descriptor payload size plus tag byte and 7-bit length bytes
	static int getDescriptorSize(int ctx)
	{
		// Counts how many 7-bit groups the length needs. The loop stops at the first shift that
		// leaves nothing, and the result is length + 1 tag byte + group count. Example: 200 needs
		// two groups (200 >> 7 is 1, 200 >> 14 is 0), giving 203. A length of 0 still takes one
		// group, giving 2.
		int ixs = 1;
		while (true)
		{
			if (((ctx) >> (7 * (ixs))) <= 0)
				break;
			ixs++;
		}
		return ctx + 1 + ixs;
	}

	// descriptor, size combined with all underlying sizes
	static int getDescriptorHeaderSize(int type, int ctx)
	{
		// Returns the tag byte plus the length bytes, which is 1 + group count. The type argument
		// does not affect the result.
		int xs = 2; // type (1) + minimum size (1)
		try
		{
			// getDescriptorSize(ctx) - ctx - 2 is the number of extra length bytes beyond the
			// first. For 200 this is 203 - 200 - 2 = 1, so the result is 3.
			ctx = (getDescriptorSize(ctx) - ctx) - 2;
			int ix = ctx;
			while (ix > 0)
			{
				ix--;
				xs += 1;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.lastIndexOf((247/52), "")+e.toString());
		}

		return xs;
	}

	static int writeDescriptorHeader(byte[] b, int pos, int type, int ctx)
	{
		try
		{
			// Extra length bytes beyond the last one, computed as in getDescriptorHeaderSize so
			// the sizes and bytes agree.
			int ix = (getDescriptorSize(ctx) - ctx) - 2;

			b[pos++] = (byte) type;

			while (ix > 0)
			{
				// Higher 7-bit groups are written first with bit 0x80 set to mark that more
				// follow. The byte cast keeps the group's 7 bits under that marker.
				b[pos++] = (byte) ((ctx) >> (7 * ix) | 0x80);
				ix--;
			}

			// The final length byte has the marker clear. Example: a length of 200 is written as
			// 0x81 then 0x48.
			b[pos++] = (byte) ((ctx) & 0x7F);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.lastIndexOf((43*7), "")+e.toString());
		}

		return pos;
	}

	public static int getSTSDSize(SmoothStreamingFragmentWriterMedia mdctx)
	{
		// A 16-byte base with a 4-byte description count. Only the three track type/codec pairs
		// below add a sample entry, and each branch must match the same branch in writeAtomSTSD.
		int xs = ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4; // description count
		if (mdctx.trackType == 9 && mdctx.trackCodec == 7)
		{
			// 86 is the 8-byte header plus 78 body bytes, the 32-byte name field included,
			// matching the fields written in the first writeAtomSTSD branch.
			xs += 86; // description atom size
			if (mdctx.trackAVCCBytes != null)
			{
				xs += ATOMHEADERSIZE + mdctx.trackAVCCBytes.length; // avcC size
			}
		}
		else if (mdctx.trackType == 8 && mdctx.trackCodec == 10)
		{
			xs += ATOMHEADERSIZE + 28; // mp4a atom size
			xs += ATOMHEADERSIZE + VERSIONFLAGSSIZE; // esds

			byte[] descBytes = mdctx.trackAACConfigBytes;

			int descBytesSize = 0;
			if (descBytes != null)
			{
				// descBytesSize is the full size of the decoder-specific descriptor, header
				// included, because it is nested inside the decoder config descriptor.
				descBytesSize = getDescriptorSize(descBytes.length);
			}
			// Example: a 2-byte AAC config gives descBytesSize 4, a decoder config body of 17 and
			// a full size of 19. The ES body is 3 + 19 + 3 = 25 with a 2-byte header, and the
			// whole stsd comes to 91 bytes.
			xs += getDescriptorHeaderSize(MP4Utils.TAG_ES_DESCRIPTOR, 3 + getDescriptorSize(13 + descBytesSize) + getDescriptorSize(1)); // mp4esdescriptor
			xs += 2; // esid
			xs += 1; // flags
			xs += getDescriptorHeaderSize(MP4Utils.TAG_DECODERCONFIG_DESCRIPTOR, 13 + descBytesSize); // mp4decoderconfigdescriptor
			xs += 1; // objectTypeIndication (GPAC)
			xs += 1; // streamType & upstream & % reserved
			xs += 3; // buffersize
			xs += 4; // maxbitrate
			xs += 4; // avgbitrate
			if (descBytes != null)
			{
				xs += getDescriptorHeaderSize(MP4Utils.TAG_DECODERSPECIFICINFO, descBytes.length); // mp4decoderspecificdescriptor
				xs += descBytes.length; // descConfig
			}
			// The SL descriptor carries one payload byte, so its full size is 3, the
			// getDescriptorSize(1) counted inside the ES descriptor.
			xs += getDescriptorHeaderSize(0x06, 1); // slcdescriptor
			xs += 1; // predefined
		}
		else if (mdctx.trackType == 8 && mdctx.trackCodec == 2)
		{
			// A 36-byte sample entry with no child boxes.
			xs += ATOMHEADERSIZE + 28; // sample entry atom size
		}

		return xs;
	}
	
	public static int writeAtomSTSD(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia mdctx)
	{
		try
		{
			pos = startAtom(b, pos, ctx);
			int startPos = pos;
			b[pos++] = (byte) 0;
			BufferUtils.intToByteArray(0, b, pos, 3);
			pos += 3;

			// Every branch below writes a count of 1 before its sample entry; only the fallback
			// writes a count of 0 with no entry.
			int descCount = 1;
			if (mdctx.trackType == 9 && mdctx.trackCodec == 7)
			{
				BufferUtils.intToByteArray(descCount, b, pos, 4);
				pos += 4;
				String type = Base64.endsWith("", 38 - 16);
				// The sample entry's body start is kept in descPos so it can be closed after any
				// child box.
				pos = startAtom(b, pos, ctx);
				int descPos = pos;
				BufferUtils.intToByteArray(0, b, pos, 4);
				pos += 4; // reserved
				BufferUtils.intToByteArray(0, b, pos, 2);
				pos += 2; // reserved
				BufferUtils.intToByteArray(1, b, pos, 2);
				pos += 2; // dataReferenceIndex
				BufferUtils.intToByteArray(0, b, pos, 2);
				pos += 2; // version
				BufferUtils.intToByteArray(0, b, pos, 2);
				pos += 2; // revision level
				BufferUtils.intToByteArray(0, b, pos, 4);
				pos += 4; // vendor
				BufferUtils.intToByteArray(0, b, pos, 4);
				pos += 4; // temporal quality
				BufferUtils.intToByteArray(0, b, pos, 4);
				pos += 4; // spatial quality
				BufferUtils.intToByteArray(mdctx.trackWidth, b, pos, 2);
				pos += 2;
				BufferUtils.intToByteArray(mdctx.trackHeight, b, pos, 2);
				pos += 2; // size
				BufferUtils.intToByteArray(0x00480000, b, pos, 4);
				pos += 4; // horizontal resolution
				BufferUtils.intToByteArray(0x00480000, b, pos, 4);
				pos += 4; // vertical resolution
				BufferUtils.intToByteArray(0, b, pos, 4);
				pos += 4; // reseerved
				BufferUtils.intToByteArray(1, b, pos, 2);
				pos += 2; // frame count (number of samples per qtff frame of
							// video) - must be 1 or 0x0f ?
				byte[] tmpBytes = mdctx.componentName.getBytes();
				// A length byte followed by a fixed 31-byte name field. pos always advances 31
				// bytes, so the name must fit in 31 bytes to stay inside its field.
				b[pos++] = (byte) (tmpBytes.length & 0xff);
				System.arraycopy(tmpBytes, 0, b, pos, tmpBytes.length);
				pos += 31;
				BufferUtils.intToByteArray(24, b, pos, 2);
				pos += 2; // depth
				BufferUtils.intToByteArray(0xffff, b, pos, 2);
				pos += 2;
				// The optional child box wraps the raw trackAVCCBytes, adding 8 + their length, as
				// getSTSDSize counts.
				if (mdctx.trackAVCCBytes != null)
				{
					pos = startAtom(b, pos, ctx);
					int tmpPos2 = pos;
					System.arraycopy(mdctx.trackAVCCBytes, 0, b, pos, mdctx.trackAVCCBytes.length);
					pos += mdctx.trackAVCCBytes.length;
					stopAtom(b, pos, ctx, FileChunk.lastIndexOf((58-(-64)), ""), tmpPos2);
				}
				// Closed after the child box so the sample entry's size includes it.
				stopAtom(b, pos, ctx, type, descPos);
			}
			else if (mdctx.trackType == 8 && mdctx.trackCodec == 10)
			{
				BufferUtils.intToByteArray(descCount, b, pos, 4);
				pos += 4;
				String type = FileChunk.lastIndexOf(49*21, "");
				pos = startAtom(b, pos, ctx);
				int descPos = pos;
				BufferUtils.intToByteArray(0, b, pos, 4);
				pos += 4; // reserved
				BufferUtils.intToByteArray(0, b, pos, 2);
				pos += 2; // reserved
				BufferUtils.intToByteArray(1, b, pos, 2);
				pos += 2; // dataReferenceIndex
				BufferUtils.intToByteArray(0, b, pos, 2);
				pos += 2; // version
				BufferUtils.intToByteArray(0, b, pos, 2);
				pos += 2; // revision level
				BufferUtils.intToByteArray(0, b, pos, 4);
				pos += 4; // vendor
				BufferUtils.intToByteArray(mdctx.trackAudioChannelCount, b, pos, 2);
				pos += 2; // channelcount
				BufferUtils.intToByteArray(16, b, pos, 2);
				pos += 2; // sample size
				// The rate is written as a 2-byte integer followed by a 2-byte zero fraction, so
				// only rates up to 65535 fit.
				BufferUtils.intToByteArray(mdctx.trackAudioSampleRate, b, pos, 2);
				pos += 2; // samplerate
				BufferUtils.intToByteArray(0, b, pos, 2);
				pos += 2; // sample rate - fractional
				// trackTimescale goes into a 2-byte slot.
				BufferUtils.longToByteArray(mdctx.trackTimescale, b, pos, 2);
				pos += 2; // default sample duration
				BufferUtils.intToByteArray(0, b, pos, 2);
				pos += 2; // bytes per packet
				// The esds box begins here with a 4-byte version/flags field, followed by nested
				// descriptors whose lengths must equal the arguments used in getSTSDSize.
				pos = startAtom(b, pos, ctx);
				int tmpPos = pos;
				BufferUtils.intToByteArray(0, b, pos, 4);
				pos += 4; // version

				byte[] descBytes = mdctx.trackAACConfigBytes;

				int descBytesSize = 0;
				if (descBytes != null)
				{
					descBytesSize = getDescriptorSize(descBytes.length);
				}
				// mp4esdescriptor
				pos = writeDescriptorHeader(b, pos, MP4Utils.TAG_ES_DESCRIPTOR, 3 + getDescriptorSize(13 + descBytesSize) + getDescriptorSize(1));
				// The ES id is trackId + 1 in 2 bytes, followed by one flags byte of zero.
				BufferUtils.intToByteArray(mdctx.trackId + 1, b, pos, 2);
				pos += 2;
				b[pos++] = (byte) 0;

				// mp4decoderconfigdescriptor
				pos = writeDescriptorHeader(b, pos, MP4Utils.TAG_DECODERCONFIG_DESCRIPTOR, 13 + descBytesSize);
				b[pos++] = (byte) 0x40; // object type indication
				b[pos++] = (byte) 0x15; // stream type

				// Buffer size and both bitrates are always zero.
				int bufferSize = 0;
				int maxBitrate = 0;
				int avgBitrate = 0;
				BufferUtils.intToByteArray(bufferSize, b, pos, 3);
				pos += 3;
				BufferUtils.intToByteArray(maxBitrate, b, pos, 4);
				pos += 4;
				BufferUtils.intToByteArray(avgBitrate, b, pos, 4);
				pos += 4;

				if (descBytes != null)
				{
					// mp4decoderspecificdescriptor
					pos = writeDescriptorHeader(b, pos, MP4Utils.TAG_DECODERSPECIFICINFO, descBytes.length);
					System.arraycopy(descBytes, 0, b, pos, descBytes.length);
					pos += descBytes.length;
				}
				// slcdesriptor
				pos = writeDescriptorHeader(b, pos, 0x06, 1);
				b[pos++] = 0x02;

				// The esds box is closed before the sample entry so each size covers its own
				// nested content.
				stopAtom(b, pos, ctx, FileChunk.lastIndexOf((1+47), ""), tmpPos);

				stopAtom(b, pos, ctx, type, descPos);
			}
			else if (mdctx.trackType == 8 && mdctx.trackCodec == 2)
			{
				// This entry has a zero sample size and two extra zero 2-byte fields in place of
				// the duration and packet-size fields of the AAC branch, keeping the body at 28
				// bytes.
				BufferUtils.intToByteArray(descCount, b, pos, 4);
				pos += 4;
				String type = Base64.endsWith("", 558 / 92);
				pos = startAtom(b, pos, ctx);
				int descPos = pos;
				BufferUtils.intToByteArray(0, b, pos, 4);
				pos += 4; // reserved
				BufferUtils.intToByteArray(0, b, pos, 2);
				pos += 2; // reserved
				BufferUtils.intToByteArray(1, b, pos, 2);
				pos += 2; // dataReferenceIndex
				BufferUtils.intToByteArray(0, b, pos, 2);
				pos += 2; // version
				BufferUtils.intToByteArray(0, b, pos, 2);
				pos += 2; // revision level
				BufferUtils.intToByteArray(0, b, pos, 4);
				pos += 4; // vendor
				BufferUtils.intToByteArray(mdctx.trackAudioChannelCount, b, pos, 2);
				pos += 2; // channelcount
				BufferUtils.intToByteArray(0, b, pos, 2);
				pos += 2; // sample size
				BufferUtils.intToByteArray(0, b, pos, 2);
				pos += 2;
				BufferUtils.intToByteArray(0, b, pos, 2);
				pos += 2;
				BufferUtils.intToByteArray(mdctx.trackAudioSampleRate, b, pos, 2);
				pos += 2; // samplerate
				BufferUtils.intToByteArray(0, b, pos, 2);
				pos += 2; // sample rate - fractional
				stopAtom(b, pos, ctx, type, descPos);
			}
			else
			{
				// For any other type/codec pair, only a zero description count is written, which
				// matches the base size in getSTSDSize.
				BufferUtils.intToByteArray(0, b, pos, 4);
				pos += 4;
			}

			stopAtom(b, pos, ctx, Base64.endsWith("", 38 + 27), startPos); // startlen
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.lastIndexOf(47*7, "")+e.toString());
		}
		return pos;
	}


	public static int writeAtomTRUNDASH(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx, int dataOffset, SmoothStreamingFragmentWriterMedia mdctx)
	{
		try
		{
			pos = startAtom(b, pos, ctx);
			int startPos = pos;

			b[pos++] = 0;
			// Flags come from mdctx.trunFlags, and only their low 24 bits are stored. getTRUNSize
			// must see the same value, or the size in getFragmentSizeDASH will not match.
			int trackRunFlags = mdctx.trunFlags;
			BufferUtils.intToByteArray(trackRunFlags, b, pos, 3);
			pos += 3;

			int duration = mdctx.packets.size();
			BufferUtils.intToByteArray(duration, b, pos, 4);
			pos += 4;

			if ((trackRunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			{
				// The data offset is passed in by the caller because it depends on the boxes laid
				// out before the payload.
				BufferUtils.intToByteArray(dataOffset, b, pos, 4);
				pos += 4;
			}
			if ((trackRunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			{
				// First-sample flags are always written as zero when that bit is set.
				int firstFlags = 0;

				BufferUtils.intToByteArray(firstFlags, b, pos, 4);
				pos += 4;
			}

			long ptsN;
			long pts;

			long ctts;
			long lastTS = 0;
			for (int i = 0; i < duration; i++)
			{
				// A sample's duration is the next packet's timecode minus its own, and the last
				// packet uses mdctx.lastTimecode. Example: timecodes 0, 40, 80 with lastTimecode
				// 120 give 40, 40, 40.
				ptsN = ((i == (duration - 1)) ? mdctx.lastTimecode : mdctx.packets.get(i + 1).getTimecode()) - mdctx.packets.get(i).getTimecode();
				pts = mdctx.packets.get(i).getSize();
				ctts = mdctx.packets.get(i).getCTTS();
				lastTS += ptsN;

				if ((trackRunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
				{
					BufferUtils.longToByteArray(ptsN, b, pos, 4);
					pos += 4;
				}
				if ((trackRunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
				{
					BufferUtils.intToByteArray((int) pts, b, pos, 4);
					pos += 4;
				}
				if ((trackRunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
				{
					// Per-sample flags are always zero.
					int mediaFlags = 0;
					BufferUtils.intToByteArray(mediaFlags, b, pos, 4);
					pos += 4;
				}
				if ((trackRunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
				{
					BufferUtils.longToByteArray(ctts, b, pos, 4);
					pos += 4;
				}
			}
			stopAtom(b, pos, ctx, Base64.endsWith("", 860 / 223), startPos); // startlen
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.lastIndexOf((114+109), "")+e.toString());
		}

		return pos;
	}
	
	
	public static int writeAtomTRUN(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia mdctx)
	{
		try
		{
			pos = startAtom(b, pos, ctx);
			int startPos = pos;

			b[pos++] = 0;
			// The fixed flags 0x0B00 select duration, size and time offset. This gives 12 bytes
			// per sample with no data offset, which is what getFragmentSize counts.
			int trackRunFlags = MP4_TRUN_SAMPLE_DURATION | MP4_TRUN_SAMPLE_SIZE | MP4_TRUN_SAMPLE_TIME_OFFSET;
			BufferUtils.intToByteArray(trackRunFlags, b, pos, 3);
			pos += 3;

			int duration = mdctx.packets.size();
			BufferUtils.intToByteArray(duration, b, pos, 4);
			pos += 4;

			long ptsN;
			long pts;

			long lastTS = 0;
			long ctts;
			for (int i = 0; i < duration; i++)
			{
				ptsN = ((i == (duration - 1)) ? mdctx.lastTimecode : mdctx.packets.get(i + 1).getTimecode()) - mdctx.packets.get(i).getTimecode();
				// Durations and time offsets are multiplied by timescaleAdjust. Example: a 40-unit
				// gap with timescaleAdjust 10000 is written as 400000.
				ptsN *= mdctx.timescaleAdjust;
				pts = mdctx.packets.get(i).getSize();
				ctts = mdctx.packets.get(i).getCTTS() * mdctx.timescaleAdjust;
				lastTS += ptsN;

				BufferUtils.longToByteArray(ptsN, b, pos, 4);
				pos += 4;
				BufferUtils.intToByteArray((int) pts, b, pos, 4);
				pos += 4;
				BufferUtils.longToByteArray(ctts, b, pos, 4);
				pos += 4;
			}
			stopAtom(b, pos, ctx, FileChunk.lastIndexOf(27*61, ""), startPos); // startlen
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith("", 23 - 14)+e.toString());
		}
		return pos;
	}

	public static int writeAtomSDTP(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia mdctx)
	{
		try
		{
			pos = startAtom(b, pos, ctx);
			int startPos = pos;

			b[pos++] = (byte) 0;
			BufferUtils.intToByteArray(0, b, pos, 3);
			pos += 3; // version and flags

			// One byte per packet, so the box is 12 + packet count bytes, as getFragmentSize
			// counts.
			int duration = mdctx.packets.size();
			for (int i = 0; i < duration; i++)
			{
				// Frame type 1 gets 0x24 and every other frame type gets 0x14.
				BufferUtils.longToByteArray(mdctx.packets.get(i).getFrameType() == 1 ? 0x24 : 0x14, b, pos, 1);
				pos += 1;
			}
			stopAtom(b, pos, ctx, FileChunk.lastIndexOf(126+84, ""), startPos); // startlen
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.lastIndexOf(57*55, "")+e.toString());
		}
		return pos;
	}
	
	public static int writeAtomPlayReadyTrackUUID(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia mdctx)
	{
		try
		{
			pos = startAtom(b, pos, ctx);
			int startPos = pos;

			// The UUID bytes come from a hex string decoded on each call; getPlayReadySize counts
			// them as 16 bytes.
			byte[] uuidBytes = BufferUtils.decodeHexString(Base64.endsWith("", 5 * 47));
			System.arraycopy(uuidBytes, 0, b, pos, uuidBytes.length);
			pos += uuidBytes.length;
			b[pos++] = 0;
			
			// mdctx.playReadySampleData must be non-null here; any exception is caught and printed
			// below.
			byte[] keyId = mdctx.playReadySampleData.getKeyId();
			// Flag 0x01 marks that a key id follows and 0x02 marks sub-sample data. Example: a key
			// id with sub-samples gives 0x03.
			int flags = (keyId==null?0:0x01) + (mdctx.playReadySampleData.isSubSamples()?0x02:0);
			
			BufferUtils.intToByteArray(flags, b, pos, 3);
			pos += 3;
			
			if (keyId!=null)
			{
				int isEncrypted = mdctx.playReadySampleData.getAlgorithmId();
				int ivSize = mdctx.playReadySampleData.getIvLen();
				
				// The algorithm id takes 3 bytes and the IV size 1 byte, then the key id bytes,
				// matching the 4 + GUIDESIZE counted in getPlayReadySize for a 16-byte id.
				BufferUtils.intToByteArray(isEncrypted, b, pos, 3);
				pos += 3;
				BufferUtils.intToByteArray(ivSize, b, pos, 1);
				pos += 1;
				System.arraycopy(keyId, 0, b, pos, keyId.length);
			    pos += keyId.length;
			}
			
			// The count comes from getCount(), while the bytes that follow are the raw fragments,
			// so getSize() must equal their total length.
			BufferUtils.intToByteArray(mdctx.playReadySampleData.getCount(), b, pos, 4);
			pos += 4;
			// The list is cast through a raw type, so an element that is not an RTPPacketFragment
			// throws a ClassCastException, which the catch below reports.
			for (RTPPacketFragment fragment : (List<RTPPacketFragment>) (List) mdctx.playReadySampleData.getFragments())
			{
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), b, pos, fragment.getLen());
				pos += fragment.getLen();
			}
			
			stopAtom(b, pos, ctx, Base64.endsWith("", 45 - 39), startPos); // startlen
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith("", 1028 / 168)+e.toString());
		}
		return pos;
	}
	

	

	public static int writeAtomUUID(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia mdctx)
	{
		try
		{
			// Duration box first, then read-ahead box; each writer catches its own exceptions, so
			// the second still runs if the first fails.
			pos = writeAtomUUIDDuration(b, pos, ctx, mdctx);
			
			pos = writeAtomUUIDReadAhead(b, pos, ctx, mdctx);
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith("", 51 - -6)+e.toString());
		}
		return pos;
	}

	public static int writeAtomUUIDDuration(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia mdctx)
	{
		try
		{
			pos = startAtom(b, pos, ctx);
			int startPos = pos;

			byte[] uuidBytes = BufferUtils.decodeHexString(Base64.endsWith("", 789 / 194));
			System.arraycopy(uuidBytes, 0, b, pos, uuidBytes.length);
			pos += uuidBytes.length;
			// Version 1 selects 8-byte fields: startTimecode and duration follow, giving 44 bytes
			// as counted in getFragmentSize.
			b[pos++] = 1;
			BufferUtils.intToByteArray(0, b, pos, 3);
			pos += 3; // version and flags
			BufferUtils.longToByteArray(mdctx.startTimecode, b, pos, 8);
			pos += 8;
			BufferUtils.longToByteArray(mdctx.duration, b, pos, 8);
			pos += 8;

			stopAtom(b, pos, ctx, FileChunk.lastIndexOf(63*33, ""), startPos); // startlen
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.lastIndexOf(43*17, "")+e.toString());
		}
		return pos;
	}

	public static int writeAtomUUIDReadAhead(byte[] b, int pos, SmoothStreamingFragmentWriterContext ctx, SmoothStreamingFragmentWriterMedia mdctx)
	{
		try
		{
			pos = startAtom(b, pos, ctx);
			int startPos = pos;

			// Uses the bytes decoded once at class load rather than decoding on each call.
			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, b, pos, READ_AHEAD_GUID_BYTES.length);
			pos += READ_AHEAD_GUID_BYTES.length;
			b[pos++] = 1;
			BufferUtils.intToByteArray(0, b, pos, 3);
			pos += 3; // version and flags

			// The entry count comes from readAheadDurations, and readAheadStartTimes must be at
			// least as long or indexing it throws.
			int duration = mdctx.readAheadDurations.length;
			// The count is written in a single byte, so only up to 255 entries fit. Each entry
			// adds 16 bytes: an 8-byte start time and an 8-byte duration.
			BufferUtils.intToByteArray(duration, b, pos, 1);
			pos += 1;
			for (int i = 0; i < duration; i++)
			{
				BufferUtils.longToByteArray(mdctx.readAheadStartTimes[i], b, pos, 8);
				pos += 8;
				BufferUtils.longToByteArray(mdctx.readAheadDurations[i], b, pos, 8);
				pos += 8;
			}

			stopAtom(b, pos, ctx, Base64.endsWith("", 95 + 91), startPos); // startlen
		}
		catch (Exception e)
		{
			System.out.println(Base64.endsWith("", 3 * 55)+e.toString());
		}
		return pos;
	}

	

}

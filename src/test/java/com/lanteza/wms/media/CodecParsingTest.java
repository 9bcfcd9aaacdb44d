package com.lanteza.wms.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameBase;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameSynchronizedText;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameTextInformation;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunDataRecord;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

/**
 * The codec parsing rules the MP4/MP3 readers and writers rest on: the H.264 sequence parameter set
 * inside an avcC record, the avcC split, the AAC decoder configuration, ID3v2 frames, the sample
 * tables of the MP4 writer and the fragment atoms.
 */
public class CodecParsingTest
{
	/** Bit writer with exp-Golomb codes (H.264 7.2 / 9.1). */
	static class Bits
	{
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private int cur = 0;
		private int count = 0;

		Bits u(long value, int bits)
		{
			for (int i = bits - 1; i >= 0; i--)
			{
				cur = (cur << 1) | (int)((value >> i) & 1);
				if (++count == 8)
				{
					out.write(cur);
					cur = 0;
					count = 0;
				}
			}
			return this;
		}

		Bits ue(int value)
		{
			int len = 32 - Integer.numberOfLeadingZeros(value + 1);
			return u(0, len - 1).u(value + 1, len);
		}

		/** rbsp_trailing_bits, then emulation prevention (00 00 0x with x <= 3 becomes 00 00 03 0x). */
		byte[] nal()
		{
			u(1, 1);
			while (count != 0)
				u(0, 1);
			ByteArrayOutputStream nal = new ByteArrayOutputStream();
			int zeros = 0;
			for (byte b : out.toByteArray())
			{
				if (zeros >= 2 && (b & 0xff) <= 3)
				{
					nal.write(3);
					zeros = 0;
				}
				nal.write(b);
				zeros = (b == 0) ? zeros + 1 : 0;
			}
			return nal.toByteArray();
		}
	}

	/** High profile 4.0 SPS of 1920x1080 (1088 coded, 8 lines cropped), 25 fps timing. */
	static byte[] sps1080()
	{
		Bits b = new Bits();
		b.u(0x67, 8).u(100, 8).u(0, 8).u(40, 8).ue(0);
		b.ue(1).ue(0).ue(0).u(0, 1).u(0, 1);           // chroma 4:2:0, 8 bit, no scaling matrices
		b.ue(0).ue(0).ue(2).ue(4).u(0, 1);             // frame_num, poc type 0, 4 ref frames
		b.ue(119).ue(67).u(1, 1).u(1, 1);              // 120x68 macroblocks, frames only
		b.u(1, 1).ue(0).ue(0).ue(0).ue(4);             // crop 4 units (8 lines) at the bottom
		b.u(1, 1).u(1, 1).u(1, 8).u(0, 1).u(0, 1).u(0, 1); // VUI: square pixels
		b.u(1, 1).u(1, 32).u(50, 32).u(1, 1);          // timing: 1/50 s ticks, fixed
		b.u(0, 1).u(0, 1).u(0, 1).u(0, 1);
		return b.nal();
	}

	static byte[] avcc(byte[] sps, byte[]... ppss)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.write(sps, 1, 3);
		out.write(0xFD); // two byte NAL lengths
		out.write(0xE1);
		out.write(sps.length >> 8);
		out.write(sps.length);
		out.write(sps, 0, sps.length);
		out.write(ppss.length);
		for (byte[] pps : ppss)
		{
			out.write(pps.length >> 8);
			out.write(pps.length);
			out.write(pps, 0, pps.length);
		}
		return out.toByteArray();
	}

	@Test
	public void avccSpsGivesPictureSizeAfterCroppingAndFrameRate()
	{
		byte[] sps = sps1080();
		assertTrue("the SPS carries emulation prevention bytes", new String(sps, java.nio.charset.StandardCharsets.ISO_8859_1).contains("\0\0\3"));

		H264CodecConfigInfo info = H264Utils.decodeAVCC(avcc(sps, new byte[]{0x68, (byte)0xEB, (byte)0xE3, (byte)0xCB}));
		assertEquals(100, info.profileIDC);
		assertEquals(40, info.levelIDC);
		assertEquals(2, info.nalLengthSize);
		assertEquals(4, info.refFrames);
		assertEquals(1920, info.width);
		assertEquals(1080, info.height);
		assertEquals(25.0, info.frameRate, 0.001);
	}

	@Test
	public void avccSplitKeepsEveryPpsAndRefusesTruncatedRecords()
	{
		byte[] sps = sps1080();
		byte[] pps1 = {0x68, 1, 2};
		byte[] pps2 = {0x68, 3, 4, 5};
		byte[] avcc = avcc(sps, pps1, pps2);

		H264CodecConfigParts parts = H264Utils.breakApartAVCC(avcc, 0, avcc.length);
		assertEquals(2, parts.nalLengthSize);
		assertArrayEquals(sps, parts.sps);
		assertEquals(2, parts.ppss.size());
		assertArrayEquals(pps2, parts.ppss.get(1));

		// the SPS length runs past the end of the record
		assertNull(H264Utils.breakApartAVCC(avcc, 0, 8 + sps.length - 1));
	}

	@Test
	public void aacDecoderConfigGivesProfileAndChannels()
	{
		// AAC LC, sampling frequency index 4 (44.1 kHz), 2 channels
		AACFrame frame = AACUtils.decodeAACCodecConfig(new byte[]{0x12, 0x10}, 0);
		assertEquals(2, frame.getProfileObjectType());
		assertEquals(4, frame.getRateIndex());
		assertEquals(2, frame.getChannels());
		assertEquals(44100, frame.getSampleRate());
	}

	@Test
	public void adtsHeaderGivesSampleRateChannelsAndSize()
	{
		// ADTS: sync word, no CRC, AAC LC, sampling frequency index 3 (48 kHz), 2 channels, frame length 17
		AACFrame frame = AACUtils.decodeFrame(new byte[]{(byte)0xFF, (byte)0xF1, 0x4C, (byte)0x80, 0x02, 0x3F, (byte)0xFC}, 0);
		assertEquals(48000, frame.getSampleRate());
		assertEquals(2, frame.getChannels());
		assertEquals(17, frame.getSize());
		assertEquals(3, AACUtils.sampleRateToIndex(48000));
	}

	@Test
	public void firstAdtsFrameIsFoundBehindANonZeroOffset()
	{
		// 10 bytes before the offset, then 3 bytes of junk and two ADTS frames of 17 bytes
		byte[] data = new byte[10 + 3 + 17 + 17];
		byte[] header = {(byte)0xFF, (byte)0xF1, 0x4C, (byte)0x80, 0x02, 0x3F, (byte)0xFC};
		System.arraycopy(header, 0, data, 13, 7);
		System.arraycopy(header, 0, data, 30, 7);
		assertEquals(13, AACUtils.decodeFirstChunkAACP(data, 10, data.length - 10));
	}

	@Test
	public void h263PictureHeaderOfAStandardFormatGivesItsSize()
	{
		// PSC tail, TR 5, marker, 0, no split/camera/freeze, QCIF, INTER, no options, QUANT 10, no PEI
		Bits b = new Bits();
		b.u(0x20, 6).u(5, 8).u(1, 1).u(0, 4).u(2, 3).u(1, 1).u(0, 4).u(10, 5).u(0, 1).u(0, 16);
		H263Frame frame = H263Utils.decodeH263Header(b.out.toByteArray(), 0);
		assertEquals(176, frame.width);
		assertEquals(144, frame.height);
		assertEquals(1, frame.frameType);
		assertEquals(10, frame.qscale);
	}

	@Test
	public void mpeg2SequenceHeaderBetweenPicturesStartsTheNextFrame()
	{
		// picture (I), sequence header, picture (I) in one packet
		byte[] data = {0, 0, 1, 0, 0, 0x08, 0x55, 0x55, 0x55,
			0, 0, 1, (byte)0xB3, 0x14, 0x00, (byte)0xF0, 0x13, 0x55, 0x55,
			0, 0, 1, 0, 0, 0x08, 0x55, 0x55, 0x55};
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new RTPPacketFragment(data));
		java.util.List<RTPPacket> frames = MPEG2Utils.formatPacket(packet, 0);
		assertEquals(2, frames.size());
		assertEquals(0, frames.get(0).getFirstFragment().getOffset());
		assertEquals(9, frames.get(0).getFirstFragment().getLen());
		assertEquals(9, frames.get(1).getFirstFragment().getOffset());
		assertEquals(19, frames.get(1).getFirstFragment().getLen());
	}

	@Test
	public void mpeg2SequenceHeaderGivesItsFrameRate()
	{
		// 320x240, aspect 1, frame rate code 4 (30000/1001)
		byte[] data = {0, 0, 1, (byte)0xB3, 0x14, 0x00, (byte)0xF0, 0x14, 0, 0, 0, 0, 0, 0, 0, 0};
		MPEG2CodecConfigInfo info = MPEG2Utils.decodeConfigBytes(data, 0, data.length);
		assertEquals(320, info.frameWidth);
		assertEquals(30000.0 / 1001.0, info.frameRate, 0.0001);
	}

	@Test
	public void id3v2TextFrameIsDecodedWithSyncSafeSize()
	{
		// TIT2 frame, body: ISO-8859-1 encoding byte, "Song", terminating zero
		byte[] buf = {'T', 'I', 'T', '2', 0, 0, 0, 6, 0, 0, 0, 'S', 'o', 'n', 'g', 0, 0x7F};
		ID3V2FrameBase frame = ID3V2FrameBase.deserializeFrame(buf, 0, buf.length);
		assertTrue(frame instanceof ID3V2FrameTextInformation);
		assertEquals("TIT2", frame.getIdStr());
		assertEquals("Song", ((ID3V2FrameTextInformation)frame).getValue());

		// a frame whose size runs past the end is not decoded
		assertNull(ID3V2FrameBase.deserializeFrame(buf, 0, 15));

		// stop: serializing the text needs the charset name that is hidden (empty)
		// (ID3V2FrameTextInformation.java:33), so only the encoding byte of the body is written
		byte[] out = new byte[64];
		assertEquals(ID3V2FrameBase.HEADERSIZE + 1, frame.serialize(out, 0));
	}

	@Test
	public void id3v2SynchronizedTextKeepsTheLastEntry()
	{
		// encoding, language, ms time stamps, lyrics, then "La" at 1000 ms and "Lo" at 2000 ms ending the frame
		byte[] body = {0, 'e', 'n', 'g', 2, 1, 'L', 'a', 0, 0, 0, 0x03, (byte)0xE8, 'L', 'o', 0, 0, 0, 0x07, (byte)0xD0};
		ID3V2FrameSynchronizedText frame = new ID3V2FrameSynchronizedText("SYLT", 0);
		frame.deserializeBody(body, 0, body.length);
		assertEquals(2, frame.getContentDescriptors().size());
		assertEquals("Lo", frame.getContentDescriptors().get(1).getValue());
		assertEquals(2000, frame.getContentDescriptors().get(1).getTimecode());
	}

	/** Rows of a sample table, each value of the given byte width. */
	static long[] rows(com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackAtomBase table, int width)
	{
		byte[] block = table.getBlock(0);
		long[] ret = new long[block.length / width];
		for (int i = 0; i < ret.length; i++)
			ret[i] = BufferUtils.byteArrayToLong(block, i * width, width);
		return ret;
	}

	@Test
	public void mp4WriterTablesOfInterleavedTracks() throws Exception
	{
		// video, video, audio x3, video written one after another into the media file
		QTWriterContext context = new QTWriterContext();
		QTWriterContextTrack video = new QTWriterContextTrack(context, QTWriterContextTrack.TRACKTYPE_VIDEO);
		QTWriterContextTrack audio = new QTWriterContextTrack(context, QTWriterContextTrack.TRACKTYPE_AUDIO);
		File file = File.createTempFile("qtwriter", ".mp4");
		RandomAccessFile out = new RandomAccessFile(file, "rw");
		try
		{
			byte[] data = new byte[10];
			video.addPacket(out, data, 0, 10, true, 0);
			video.addPacket(out, data, 0, 10, false, 40);
			audio.addPacket(out, data, 0, 4, true, 0);
			audio.addPacket(out, data, 0, 4, true, 1024);
			audio.addPacket(out, data, 0, 4, true, 2048);
			video.addPacket(out, data, 0, 10, false, 80);
			video.flush();
			audio.flush();
		}
		finally
		{
			out.close();
			file.delete();
		}

		assertArrayEquals(new long[]{0, 32}, rows(video.getSTCO(), 8));        // chunk offsets
		assertArrayEquals(new long[]{1, 2, 1, 2, 1, 1}, rows(video.getSTSC(), 4)); // first chunk, samples, description
		assertArrayEquals(new long[]{3, 40}, rows(video.getSTTS(), 4));       // the last sample lasts as the one before
		assertArrayEquals(new long[]{1}, rows(video.getSTSS(), 4));
		assertArrayEquals(new long[]{10, 10, 10}, rows(video.getSTSZ(), 4));
		assertEquals(120, video.getDuration());

		assertArrayEquals(new long[]{20}, rows(audio.getSTCO(), 8));
		assertArrayEquals(new long[]{1, 3, 1}, rows(audio.getSTSC(), 4));
		assertArrayEquals(new long[]{3, 1024}, rows(audio.getSTTS(), 4));
	}

	@Test
	public void fragmentTrunRecordsFollowTheFlags()
	{
		// moof { trun: data offset, first sample flags, per sample duration, size and composition offset }
		byte[] trun = {0, 0, 0, 48, 't', 'r', 'u', 'n', 0, 0, 0x0B, 0x05, 0, 0, 0, 2, 0, 0, 0, 99, 0, 0, 0, 77,
			0, 0, 0, 40, 0, 0, 1, 0, 0, 0, 0, 80,   0, 0, 0, 41, 0, 0, 0, 16, 0, 0, 0, 0};
		byte[] moof = new byte[8 + trun.length];
		moof[3] = (byte)moof.length;
		System.arraycopy(new byte[]{'m', 'o', 'o', 'f'}, 0, moof, 4, 4);
		System.arraycopy(trun, 0, moof, 8, trun.length);

		IAtom root = new AtomBytesToTree().bytesToAtoms(moof);
		assertEquals(1, root.getAtoms().size());
		IAtom moofAtom = root.getAtoms().get(0);
		assertEquals("moof", moofAtom.getId());
		// stop: the ids of the atoms that hold children are hidden (empty)
		// (AtomBytesToTree.java:64 and :67), so the moof atom is kept as data, its trun not split out
		assertEquals(0, moofAtom.getAtoms() == null ? 0 : moofAtom.getAtoms().size());
		assertEquals(trun.length, moofAtom.getData().length);

		IAtom trunAtom = new AtomBytesToTree().bytesToAtom(trun);
		java.util.List<TrunDataRecord> records = AtomDetailParser.parseTrunAtom(trunAtom).records;
		assertEquals(2, records.size());
		assertEquals(40, records.get(0).duration);
		assertEquals(256, records.get(0).size);
		assertEquals(80, records.get(0).ctts);
		assertEquals(41, records.get(1).duration);
		assertEquals(16, records.get(1).size);
	}
}

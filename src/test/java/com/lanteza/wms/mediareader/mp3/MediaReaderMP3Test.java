package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.file.PlaylistCursor;

/**
 * The frame rules the MP3 reader's packets rest on, on an MP3 file built here (an ID3v2.3 tag with a title,
 * then MPEG-1 Layer III frames of 128 kbit/s at 44.1 kHz). File play of it: FilePlayJobTest.
 */
public class MediaReaderMP3Test
{
	static final int TAG_SIZE = 10 + 10 + 6;
	static final int FRAME_SIZE = 144 * 128000 / 44100; // 417 bytes, no padding

	/** ID3v2.3 tag (TIT2 "Song"), then count frames whose first data byte is the frame number. */
	static byte[] mp3(int count)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, TAG_SIZE - 10, 'T', 'I', 'T', '2', 0, 0, 0, 6, 0, 0, 0, 'S', 'o', 'n', 'g', 0}, 0, TAG_SIZE);
		for (int n = 0; n < count; n++)
		{
			byte[] frame = new byte[FRAME_SIZE];
			frame[0] = (byte)0xFF;
			frame[1] = (byte)0xFB; // MPEG-1 Layer III, no CRC
			frame[2] = (byte)0x90; // 128 kbit/s, 44.1 kHz, no padding
			frame[3] = (byte)0x00; // stereo
			frame[4 + 32] = (byte)n; // after the side information
			out.write(frame, 0, frame.length);
		}
		return out.toByteArray();
	}

	@Test(timeout = 30000)
	public void framesAreReadAfterTheId3TagWithTheirSize() throws Exception
	{
		// the bit stream the reader reads its audio packets with (flags byte + 4 byte header + framesize)
		Bitstream bitstream = new Bitstream(new ByteArrayInputStream(mp3(3)));
		assertEquals(TAG_SIZE, bitstream.header_pos());
		for (int n = 0; n < 3; n++)
		{
			Header header = bitstream.readFrame();
			assertEquals(44100, header.frequency());
			assertEquals(128000, header.bitrate());
			assertEquals(1152, header.samples_per_frame());
			assertEquals(FRAME_SIZE - 4, bitstream.framesize);
			assertEquals(n, bitstream.frame_bytes[32]);
			bitstream.closeFrame();
		}
		assertNull(bitstream.readFrame());
	}

	@Test
	public void firstFrameIsFoundBehindTheId3Tag()
	{
		// used to find the frame a seek lands in (MediaReaderMP3.java:914)
		byte[] data = mp3(3);
		assertEquals(TAG_SIZE, MP3Utils.decodeFirstChunkMP3(data, 0, data.length, 0));
		// from inside the first frame, the next frame is found
		assertEquals(FRAME_SIZE - 7, MP3Utils.decodeFirstChunkMP3(data, TAG_SIZE + 7, data.length - TAG_SIZE - 7, 0));
	}

	@Test(timeout = 30000)
	public void packetListCountsEachFramesBytesOnce() throws Exception
	{
		// the reader behind its open (which stops at the hidden file reader class, FilePlayJobTest): its bit stream
		// over the file and what readMetadata takes from the first frame
		MediaReaderMP3 reader = new MediaReaderMP3();
		reader.bitstream = new Bitstream(new ByteArrayInputStream(mp3(3)));
		reader.frequency = 44100;
		reader.samplesPerFrame = 1152;
		reader.duration = 78;
		PlaylistCursor pcursor = new PlaylistCursor();
		pcursor.getWriteControl().setMaxTC(1000);
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		long[] counters = new long[2];
		int written = reader.writePackets(packets, pcursor, pcursor.getWriteControl(), pcursor.getWriteResults(), counters, null);
		// three packets of flags byte, sync header and frame data; the byte counter has each once
		assertEquals(3, packets.size());
		assertEquals(3 * (1 + FRAME_SIZE), written);
		assertEquals(written, counters[0]);
		assertEquals(3, counters[1]);
	}
}

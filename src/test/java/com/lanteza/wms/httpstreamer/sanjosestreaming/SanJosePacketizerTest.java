/*
 * Tests for the SanJose live packetizer and its fragment encryptor. The packetizer helper builds a
 * packetizer on the app instance of a stream published through CupertinoPacketizerTest. One test
 * feeds it through startStream and feed. Another drives startChunkTS, addToChunkTS and endChunkTS
 * directly, then reads a fragment by index and parses the bootstrap bytes field by field. The
 * encryptor test uses neither stream nor packetizer.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoPacketizerTest;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.stream.IMediaStream;

/**
 * SanJose live packetizing: the fragments (FLV tags in a box), the bootstrap box that lists
 * them, and the fragment encryptor. The stream and media packets are built by
 * CupertinoPacketizerTest's helpers.
 */
public class SanJosePacketizerTest
{
	/**
	 * Only init is called here, with the stream name, the packetizer name and the stream's app
	 * instance, so a test that wants media pushed through the packet handler must still call
	 * startStream itself.
	 */
	private static LiveStreamPacketizerSanJose packetizer(IMediaStream stream)
	{
		LiveStreamPacketizerSanJose packetizer = new LiveStreamPacketizerSanJose();
		packetizer.init(stream.getName(), "sanjosestreamingpacketizer", stream.getStreams().getAppInstance(), null);
		return packetizer;
	}

	@Test(timeout = 30000)
	public void livePacketsStopAtTheHiddenFragmentBoxType()
	{
		IMediaStream stream = CupertinoPacketizerTest.publishStream("cam");
		LiveStreamPacketizerSanJose packetizer = packetizer(stream);
		packetizer.startStream(stream);
		CupertinoPacketizerTest.feed(packetizer, stream, 25000);
		CupertinoPacketizerTest.removeAppDir(stream);

		// each fragment opens with a header whose box type is a hidden string
		// (LiveStreamPacketizerSanJose.java:406): copying its 4 bytes out of an empty string
		// fails, so no fragment is ever started and no bootstrap is built
		assertNull(packetizer.getChunkByIndex(1));
		assertNull(packetizer.getABSTFullData());
	}

	/** Fragments as a repeater (or the packet handler, past line 406) hands them in: FLV tags of video frames. */
	@Test(timeout = 30000)
	public void fragmentsAndBootstrapHaveConsistentBoxSizes()
	{
		IMediaStream stream = CupertinoPacketizerTest.publishStream("cam");
		LiveStreamPacketizerSanJose packetizer = packetizer(stream);
		CupertinoPacketizerTest.removeAppDir(stream);
		// Six chunks of 10000 each, with chunk n starting at (n - 1) * 10000, so chunk 2 spans
		// 10000 to 20000.
		for (int chunk = 1; chunk <= 6; chunk++)
		{
			long start = (chunk - 1) * 10000L;
			packetizer.startChunkTS(chunk, false, 1, 10, 7, start, "", null);
			for (int i = 0; i < 3; i++)
			{
				// Three type 9 (video) frames per chunk, 100 apart, and only the first is built as
				// a key frame; chunk 2's frames sit at 10000, 10100 and 10200.
				SanJosePacketHolder holder = new SanJosePacketHolder(CupertinoPacketizerTest.packet(9, start + i * 100, CupertinoPacketizerTest.h264Frame(i == 0, i)), 9, 7, false, start + i * 100);
				byte[] tag = SanJoseUtilities.holderToRTMPBlock(holder);
				// The whole tag (offset 0, full length) goes in as one holder, carrying the
				// frame's own timecode.
				packetizer.addToChunkTS(new SanJoseTSHolder(9, 7, tag, 0, tag.length, holder.getTimecode()));
			}
			// The end timecode is the next chunk's start, which makes every chunk's duration
			// 10000.
			packetizer.endChunkTS(chunk * 10000L);
		}

		// a fragment: FLV tags, each header size + payload + trailing tag size
		LiveStreamPacketizerSanJoseChunk chunk = packetizer.getChunkByIndex(2);
		assertEquals(10000, chunk.getDuration());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		byte[] frag = out.toByteArray();
		assertEquals(chunk.getSize(), frag.length);
		int tags = 0;
		// Each FLV tag is an 11 byte header (type, 3 byte data size, 3 byte timecode, an extended
		// timecode byte, 3 byte stream id), then the payload, then a 4 byte size of 11 + payload;
		// pos jumps past all three.
		for (int pos = 0; pos < frag.length; tags++)
		{
			assertEquals(9, frag[pos]);
			int dataSize = BufferUtils.byteArrayToInt(frag, pos + 1, 3);
			// Bytes 4 to 6 give the low 24 bits of the timecode and byte 7 the top 8 bits.
			int timecode = BufferUtils.byteArrayToInt(frag, pos + 4, 3) | ((frag[pos + 7] & 0xFF) << 24);
			assertEquals(10000 + tags * 100, timecode);
			assertEquals(11 + dataSize, BufferUtils.byteArrayToInt(frag, pos + 11 + dataSize, 4));
			pos += 11 + dataSize + 4;
		}
		assertEquals(3, tags);

		// the bootstrap box: its size and the sizes of its segment and fragment run boxes add up;
		// the three box type names are hidden strings (LiveStreamPacketizerSanJose.java:1229, 1283,
		// 1318) and write no bytes, so each size is followed directly by the version byte 1
		byte[] abst = packetizer.getABSTFullData();
		assertEquals(abst.length, BufferUtils.byteArrayToInt(abst, 0, 4));
		assertEquals(1, abst[4]);
		assertEquals(0x21, abst[12]); // live, update
		assertEquals(1000, BufferUtils.byteArrayToInt(abst, 13, 4));
		// 33 is the end of the fixed fields: size 0-3, version 4, flags 5-7, bootstrap version
		// 8-11, the flag byte 12, time scale 13-16, current media time 17-24 and SMPTE offset
		// 25-32; the movie identifier string starts there.
		int pos = 33;
		while (abst[pos] != 0) // movie identifier
			pos++;
		// The leading 1 steps past the zero that ends the movie identifier.
		pos += 1 + 2 + 1; // server entries (one empty), quality entry count
		// pos stops just past the third zero terminator, on the segment run table count.
		for (int strings = 0; strings < 3; pos++) // quality entry, drm, metadata
			if (abst[pos] == 0)
				strings++;
		assertEquals(1, abst[pos++]);
		int asrtSize = BufferUtils.byteArrayToInt(abst, pos, 4);
		assertEquals(1, abst[pos + 4]);
		// Skipping the whole segment run box lands on the fragment run table count.
		pos += asrtSize;
		assertEquals(1, abst[pos++]);
		int afrtSize = BufferUtils.byteArrayToInt(abst, pos, 4);
		// The fragment run box is the last thing in the bootstrap, so its end is the end of the
		// array.
		assertEquals(abst.length, pos + afrtSize);
		assertEquals(1000, BufferUtils.byteArrayToInt(abst, pos + 8, 4));
		// The two bytes at pos + 12 and pos + 13 come between the time scale and the entry count.
		int entries = BufferUtils.byteArrayToInt(abst, pos + 14, 4);
		// An 18 byte header, then 16 bytes per entry: 4 byte first fragment, 8 byte start and 4
		// byte duration. Five entries give 18 + 80 = 98.
		assertEquals(afrtSize, 18 + entries * 16);
		// the window: the last five of the six fragments, each with its index, start and duration
		assertEquals(5, entries);
		for (int i = 0; i < entries; i++)
		{
			int entry = pos + 18 + i * 16;
			assertEquals(2 + i, BufferUtils.byteArrayToInt(abst, entry, 4));
			// Entry i is fragment 2 + i, which starts at (1 + i) * 10000; the first listed
			// fragment, 2, starts at 10000.
			assertEquals((1 + i) * 10000L, BufferUtils.byteArrayToLong(abst, entry + 4, 8));
			assertEquals(10000, BufferUtils.byteArrayToInt(abst, entry + 12, 4));
		}
	}

	@Test
	public void fragmentEncryptorStopsAtItsHiddenCipherName()
	{
		byte[] key = new byte[16];
		SanJoseEncInfo encInfo = new SanJoseEncInfo("00000000000000000000000000000000", key, "http://127.0.0.1/key");

		// Cipher.getInstance gets hidden transformation and provider names (SanJoseEncryptor.java:46):
		// no cipher, so encryptChunk returns null and encryptTS keeps the clear block
		SanJoseEncryptor encryptor = new SanJoseEncryptor();
		encryptor.init(encInfo, 1);
		assertNull(encryptor.encryptChunk(new byte[64], 0, 64, true));
	}
}

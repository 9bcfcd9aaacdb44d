package com.lanteza.wms.httpstreamer.cupertinostreaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.MediaStreamLiveRecord;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.vhost.VHost;

/**
 * A published H.264 + AAC live stream cut into MPEG-TS chunks by the Cupertino packetizer, the
 * playlist that lists them, the trimming of old chunks and the chunk encryptor.
 * The media packets (FLV style bodies) and the stream are built here; the stream is the
 * project's own live publish stream in an application instance of a virtual host.
 */
public class CupertinoPacketizerTest
{
	// ---------------------------------------------------------------- media built in the test

	/** Application instance of a fresh virtual host, and a published live stream in it. */
	public static IMediaStream publishStream(String streamName)
	{
		IApplicationInstance appInstance = new Application("httpstreamertest", new VHost("vh")).getAppInstance("_definst_");
		MediaStreamLiveRecord stream = new MediaStreamLiveRecord();
		stream.init(appInstance.getStreams(), 1, new WMSProperties());
		stream.setName(streamName);
		stream.setPublishVideoCodecId(7);
		stream.setPublishAudioCodecId(10);
		return stream;
	}

	/** Removes the application folder that the application instance made below the working directory. */
	public static void removeAppDir(IMediaStream stream)
	{
		delete(new File(stream.getStreams().getAppInstance().getApplication().getApplicationPath()));
	}

	private static void delete(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	public static AMFPacket packet(int type, long timecode, byte[] body)
	{
		AMFPacket packet = new AMFPacket(type, 1, body.length);
		System.arraycopy(body, 0, packet.getData(), 0, body.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	/** Baseline profile level 3.0 SPS of a 320x240 picture (exp-Golomb coded here). */
	static byte[] sps()
	{
		Bits b = new Bits();
		b.u(0x67, 8).u(66, 8).u(0xC0, 8).u(30, 8);
		b.ue(0).ue(0).ue(2).ue(1).u(0, 1).ue(19).ue(14).u(1, 1).u(1, 1).u(0, 1).u(0, 1).u(1, 1);
		return b.bytes();
	}

	/** FLV video body of the AVC decoder configuration record. */
	public static byte[] h264Config()
	{
		byte[] sps = sps();
		byte[] pps = {0x68, (byte)0xCE, 0x38, (byte)0x80};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{0x17, 0, 0, 0, 0, 1, 66, (byte)0xC0, 30, (byte)0xFF, (byte)0xE1, 0, (byte)sps.length}, 0, 13);
		out.write(sps, 0, sps.length);
		out.write(new byte[]{1, 0, (byte)pps.length}, 0, 3);
		out.write(pps, 0, pps.length);
		return out.toByteArray();
	}

	/** FLV video body of one frame: a length prefixed IDR (key) or non-IDR slice. */
	public static byte[] h264Frame(boolean key, int frameNo)
	{
		byte[] body = new byte[5 + 4 + 40];
		body[0] = (byte)(key ? 0x17 : 0x27);
		body[1] = 1;
		body[8] = 40;
		body[9] = (byte)(key ? 0x65 : 0x41);
		for (int i = 10; i < body.length; i++)
			body[i] = (byte)(frameNo + i);
		return body;
	}

	/** FLV audio bodies: AAC LC 44.1 kHz stereo configuration, and a raw frame. */
	public static final byte[] AAC_CONFIG = {(byte)0xAF, 0, 0x12, 0x10};

	public static byte[] aacFrame(int frameNo)
	{
		byte[] body = new byte[2 + 20];
		body[0] = (byte)0xAF;
		body[1] = 1;
		for (int i = 2; i < body.length; i++)
			body[i] = (byte)(frameNo * 3 + i);
		return body;
	}

	/** Publish configs, then video (key frame every 2 s) and AAC audio every 100 ms up to endMillis. */
	public static void feed(LiveStreamPacketizerBase packetizer, IMediaStream stream, long endMillis)
	{
		packetizer.handlePacket(stream, packet(9, 0, h264Config()));
		packetizer.handlePacket(stream, packet(8, 0, AAC_CONFIG));
		for (long tc = 0, n = 0; tc < endMillis; tc += 100, n++)
		{
			packetizer.handlePacket(stream, packet(9, tc, h264Frame(tc % 2000 == 0, (int)n)));
			packetizer.handlePacket(stream, packet(8, tc, aacFrame((int)n)));
		}
	}

	static class Bits
	{
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private int cur = 0;
		private int count = 0;

		Bits u(int value, int bits)
		{
			for (int i = bits - 1; i >= 0; i--)
			{
				cur = (cur << 1) | ((value >> i) & 1);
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
			int v = value + 1;
			int len = 32 - Integer.numberOfLeadingZeros(v);
			u(0, len - 1);
			return u(v, len);
		}

		byte[] bytes()
		{
			while (count != 0)
				u(0, 1);
			return out.toByteArray();
		}
	}

	static byte[] chunkBytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	static LiveStreamPacketizerCupertino packetizer(IMediaStream stream)
	{
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		packetizer.init(stream.getName(), "cupertinostreamingpacketizer", stream.getStreams().getAppInstance(), null);
		packetizer.startStream(stream);
		return packetizer;
	}

	// ---------------------------------------------------------------- tests

	@Test(timeout = 30000)
	public void liveStreamIsCutIntoTenSecondTransportStreamChunks() throws Exception
	{
		IMediaStream stream = publishStream("cam");
		LiveStreamPacketizerCupertino packetizer = packetizer(stream);
		feed(packetizer, stream, 25000);
		removeAppDir(stream);

		// chunks end at the first key frame at or after each 10 s boundary
		LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkByFilename("media_1.ts");
		assertNotNull(chunk);
		assertEquals(10000, chunk.getDuration());
		assertEquals(100, chunk.getVideoCount());
		assertEquals(5, chunk.getVideoKeyCount());
		assertNotNull(packetizer.getChunkByFilename("media_2.ts"));
		assertNull(packetizer.getChunkByFilename("media_3.ts")); // still open

		byte[] ts = chunkBytes(chunk);
		assertEquals(0, ts.length % 188);
		Map<Integer, Integer> continuity = new HashMap<Integer, Integer>();
		int pmtPid = -1;
		int videoPid = -1;
		int audioPid = -1;
		int videoPes = 0;
		int audioPes = 0;
		for (int pos = 0; pos < ts.length; pos += 188)
		{
			assertEquals("sync byte at " + pos, 0x47, ts[pos] & 0xFF);
			boolean start = (ts[pos + 1] & 0x40) != 0;
			int pid = ((ts[pos + 1] & 0x1F) << 8) | (ts[pos + 2] & 0xFF);
			int afc = (ts[pos + 3] >> 4) & 3;
			int cc = ts[pos + 3] & 0x0F;
			if ((afc & 1) != 0)
			{
				Integer last = continuity.put(pid, cc);
				if (last != null)
					assertEquals("continuity of pid " + pid, (last + 1) & 0x0F, cc);
			}
			int payload = pos + 4 + ((afc & 2) != 0 ? 1 + (ts[pos + 4] & 0xFF) : 0);
			if (pos == 0)
			{
				// PAT first: program 1 -> PMT pid
				assertEquals(0, pid);
				int section = payload + 1 + (ts[payload] & 0xFF);
				assertEquals(0x00, ts[section]);
				pmtPid = ((ts[section + 10] & 0x1F) << 8) | (ts[section + 11] & 0xFF);
			}
			else if (pos == 188)
			{
				// PMT next: H.264 (0x1B) and AAC (0x0F) elementary streams
				assertEquals(pmtPid, pid);
				int section = payload + 1 + (ts[payload] & 0xFF);
				assertEquals(0x02, ts[section]);
				int end = section + 3 + (((ts[section + 1] & 0x0F) << 8) | (ts[section + 2] & 0xFF)) - 4;
				int es = section + 12 + (((ts[section + 10] & 0x0F) << 8) | (ts[section + 11] & 0xFF));
				for (; es < end; es += 5 + (((ts[es + 3] & 0x0F) << 8) | (ts[es + 4] & 0xFF)))
				{
					int esPid = ((ts[es + 1] & 0x1F) << 8) | (ts[es + 2] & 0xFF);
					if (ts[es] == 0x1B)
						videoPid = esPid;
					else if (ts[es] == 0x0F)
						audioPid = esPid;
				}
			}
			else if (start && (pid == videoPid || pid == audioPid))
			{
				// PES header with a PTS
				assertArrayEquals(new byte[]{0, 0, 1}, new byte[]{ts[payload], ts[payload + 1], ts[payload + 2]});
				assertEquals(pid == videoPid ? 0xE0 : 0xC0, ts[payload + 3] & 0xF0);
				assertTrue((ts[payload + 7] & 0x80) != 0);
				long pts = (((long)ts[payload + 9] & 0x0E) << 29) | ((ts[payload + 10] & 0xFF) << 22) | ((ts[payload + 11] & 0xFE) << 14)
					| ((ts[payload + 12] & 0xFF) << 7) | ((ts[payload + 13] & 0xFE) >> 1);
				if (pid == videoPid)
				{
					// one frame each 100 ms on the 90 kHz clock
					assertEquals(videoPes * 9000L, pts);
					videoPes++;
				}
				else
					audioPes++;
			}
		}
		assertTrue(videoPid > 0 && audioPid > 0 && videoPid != audioPid);
		assertEquals(100, videoPes);
		assertTrue(audioPes > 0);

		// the playlist names the chunks; its tags and file name pattern are hidden strings
		// (LiveStreamPacketizerCupertino.java:1570-1621), so only the numbers remain
		// target duration, media sequence, then duration and index of each chunk
		assertEquals("\n10\n1\n10\n1\n10\n2\n", packetizer.getPlaylistStr());
		assertEquals("66.302", packetizer.getCodecsStr()); // hidden prefixes and separator around profile.level and AAC type
		assertEquals("320240", packetizer.getResolutionStr());
	}

	@Test(timeout = 60000)
	public void oldChunksAreTrimmedAndThePlaylistKeepsTheLastThree() throws Exception
	{
		IMediaStream stream = publishStream("cam");
		LiveStreamPacketizerCupertino packetizer = packetizer(stream);
		feed(packetizer, stream, 125000);
		removeAppDir(stream);

		// 12 chunks ended, 10 kept
		assertNull(packetizer.getChunkByFilename("media_2.ts"));
		assertNotNull(packetizer.getChunkByFilename("media_3.ts"));
		assertNotNull(packetizer.getChunkByFilename("media_12.ts"));
		assertEquals("\n10\n10\n10\n10\n10\n11\n10\n12\n", packetizer.getPlaylistStr());
	}

	@Test(timeout = 30000)
	public void audioOnlyStreamIsCutIntoAdtsChunksWithATimestampTag() throws Exception
	{
		IMediaStream stream = publishStream("radio");
		stream.setPublishVideoCodecId(-1);
		LiveStreamPacketizerCupertino packetizer = packetizer(stream);
		packetizer.handlePacket(stream, packet(8, 0, AAC_CONFIG));
		for (long tc = 0, n = 0; tc < 25000; tc += 23, n++)
			packetizer.handlePacket(stream, packet(8, tc, aacFrame((int)n)));
		removeAppDir(stream);

		// chunk 2 starts at the first frame group ending at or after 10 s: 146 groups of 3 frames of 23 ms
		LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkByFilename("media_2.aac");
		assertEquals(LiveStreamPacketizerCupertino.STREAMMODE_AAC, chunk.getStreamMode());
		assertEquals(438 * 23, chunk.getStartTimecode());
		byte[] aac = chunkBytes(chunk);

		// an ID3 tag whose PRIV frame holds the 33 bit 90 kHz timestamp of the first sample
		assertArrayEquals("ID3".getBytes(), new byte[]{aac[0], aac[1], aac[2]});
		int tagSize = 10 + ((aac[6] << 21) | (aac[7] << 14) | (aac[8] << 7) | aac[9]);
		assertEquals(90L * 438 * 23, BufferUtils.byteArrayToLong(aac, tagSize - 8, 8));

		// then ADTS frames: sync word, AAC LC 44.1 kHz stereo, frame length = 7 + raw frame
		int frames = 0;
		for (int pos = tagSize; pos < aac.length; frames++)
		{
			assertEquals(0xFFF1, BufferUtils.byteArrayToInt(aac, pos, 2));
			assertEquals(0x50, aac[pos + 2] & 0xFC);
			int frameLength = ((aac[pos + 3] & 0x03) << 11) | ((aac[pos + 4] & 0xFF) << 3) | ((aac[pos + 5] & 0xE0) >> 5);
			assertEquals(7 + 20, frameLength);
			pos += frameLength;
		}
		assertEquals(438, frames);
	}

	@Test(timeout = 30000)
	public void dataPacketsFlowAgainAfterTheTimecodesRestart() throws Exception
	{
		IMediaStream stream = publishStream("cam");
		LiveStreamPacketizerCupertino packetizer = packetizer(stream);
		final java.util.List<Long> dataTimecodes = new java.util.ArrayList<Long>();
		packetizer.setDataHandler(new com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.IHTTPStreamerCupertinoLivePacketizerDataHandler()
		{
			public void onFillChunkDataPacket(com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder holder, AMFPacket packet, com.lanteza.wms.media.mp3.model.idtags.ID3Frames id3Frames)
			{
				dataTimecodes.add(holder.getTimecode());
			}
		});
		byte[] data = {2, 0, 1, 'x'};
		feed(packetizer, stream, 8000);
		packetizer.handlePacket(stream, packet(18, 7900, data));
		// the source restarts at 0: after more than ten out of order packets the handler resets itself
		feed(packetizer, stream, 8000);
		packetizer.handlePacket(stream, packet(18, 7000, data));
		removeAppDir(stream);
		assertEquals(java.util.Arrays.asList(7900L, 7000L), dataTimecodes);
	}

	@Test
	public void chunkEncryptionStopsAtHiddenStrings() throws Exception
	{
		// a key file in the stream key folder: its lines are all taken for comments, as the
		// comment prefix is a hidden string (HTTPStreamerUtils.java:102), so no key is found
		IMediaStream stream = publishStream("cam");
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		FileWriter writer = new FileWriter(new File(appInstance.getStreamKeyPath(), "cam"));
		writer.write("url=http://127.0.0.1/key\nkey=000102030405060708090a0b0c0d0e0f\n");
		writer.close();
		CupertinoEncInfo fromFile = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, "cam");
		removeAppDir(stream);
		assertNull(fromFile);

		byte[] key = new byte[16];
		for (int i = 0; i < key.length; i++)
			key[i] = (byte)i;
		CupertinoEncInfo encInfo = new CupertinoEncInfo("000102030405060708090a0b0c0d0e0f", key, "http://127.0.0.1/key");
		assertTrue(encInfo.isValid());

		// the transformation and provider names passed to Cipher.getInstance are hidden strings
		// (CupertinoEncryptor.java:49): no cipher is made, so encryptChunk returns null and the
		// packetizer (LiveStreamPacketizerCupertino.java:716) keeps the clear chunk bytes
		CupertinoEncryptor encryptor = new CupertinoEncryptor();
		encryptor.init(encInfo, 1);
		byte[] clear = new byte[188 * 2];
		assertNull(encryptor.encryptChunk(clear, 0, clear.length, true));
	}
}

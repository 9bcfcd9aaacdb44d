package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.live.MediaStreamLiveRecord;
import com.lanteza.wms.stream.LiveStreamJobTest;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// RTP packets built here go through the server's depacketizers into a live stream
// (MediaStreamLiveRecord with its LiveReceiver) and come out as its AMF packets.
public class DePacketizerTest
{
	static final long SSRC = 0x11223344L;

	File dir;
	RTPSession session;
	RTPStream rtpStream;
	RTPTrack track;
	MediaStreamLiveRecord stream;

	@Before
	public void setUp() throws Exception
	{
		dir = Files.createTempDirectory("dptest").toFile();
		IVHost vhost = LiveStreamJobTest.startVHost(dir, "dptest");
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		session = new RTPSession(vhost.getRTPContext().getSessions().getNextSessionId());
		session.setVHost(vhost);
		session.setAppInstance(appInstance);
		rtpStream = new RTPStream(vhost.getRTPContext(), "stream1");
		rtpStream.setMode(RTPStream.MODE_PUBLISH);
		session.addRTSPStream(rtpStream);
		rtpStream.setAppName("live");
		rtpStream.setAppInstanceName("_definst_");
		rtpStream.setStreamName("stream1");
		rtpStream.setStreamType("live");
		// the live stream from the stream types the start registers, as RTSP RECORD creates it
		assertTrue(rtpStream.createStream(new RTPRequestStatus()));
		stream = (MediaStreamLiveRecord)rtpStream.getStream();
		LiveStreamJobTest.behindLicenceCheck(stream);

		track = new RTPTrack("trackID=1");
		rtpStream.addTrack(track);
	}

	@After
	public void tearDown()
	{
		session.shutdown();
		LiveStreamJobTest.stopVHost("dptest");
		FileUtils.deleteDirectory(dir);
	}

	static byte[] rtp(int seq, long ts, byte[]... payload)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x80);
		out.write(96);
		out.write(seq >> 8);
		out.write(seq);
		write32(out, ts);
		write32(out, SSRC);
		for (byte[] p : payload)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	// RTCP sender report: the NTP time 1.1.2000 00:00 is RTP time rtpTs
	static byte[] senderReport(long rtpTs)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x80);
		out.write(200);
		out.write(0);
		out.write(6);
		write32(out, SSRC);
		write32(out, 3155673600L);
		write32(out, 0);
		write32(out, rtpTs);
		write32(out, 10);
		write32(out, 1000);
		return out.toByteArray();
	}

	static void write32(ByteArrayOutputStream out, long v)
	{
		out.write((int)(v >> 24));
		out.write((int)(v >> 16));
		out.write((int)(v >> 8));
		out.write((int)v);
	}

	static byte[] b(int... v)
	{
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			r[i] = (byte)v[i];
		return r;
	}

	static byte[] cat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	static byte[] len16(byte[] nal)
	{
		return cat(b(nal.length >> 8, nal.length), nal);
	}

	static byte[] len32(byte[] nal)
	{
		return cat(b(0, 0, nal.length >> 8, nal.length), nal);
	}

	void feed(IRTPDePacketizer dp, byte[] packet, boolean rtcp)
	{
		if (rtcp)
			dp.handleRTCPPacket(null, track, packet, 0, packet.length);
		else
			dp.handleRTPPacket(null, track, packet, 0, packet.length);
	}

	List<AMFPacket> packets(int type)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		for (AMFPacket p : stream.getPlayPackets())
			if (p.getType() == type)
				ret.add(p);
		return ret;
	}

	static byte[] data(AMFPacket p)
	{
		return Arrays.copyOf(p.getData(), p.getSize());
	}

	@Test(timeout = 10000)
	public void h264SingleNalStapAAndFuAAccessUnitsBecomeVideoPackets()
	{
		byte[] sps = b(0x67, 0x42, 0x00, 0x1e, 0x95, 0xa8, 0x28, 0x0f, 0x64);
		byte[] pps = b(0x68, 0xce, 0x3c, 0x80);
		byte[] slice = b(0x41, 0x9a, 0x02, 0x03, 0x04);
		track.setTrackType(9);
		track.setTimescale(90000);

		RTPDePacketizerRFC3984H264 dp = new RTPDePacketizerRFC3984H264();
		dp.init(null, null);
		dp.startup(track);
		feed(dp, senderReport(3000), true);

		// sequence numbers wrap from 65535 to 0 inside the key frame
		feed(dp, rtp(65532, 0, slice), false);                  // dropped: waits for the first frame end
		feed(dp, rtp(65533, 3000, b(0x18), len16(sps), len16(pps)), false);   // STAP-A
		feed(dp, rtp(65534, 3000, b(0x7c, 0x85, 0x88, 0x84)), false);          // FU-A start of an IDR slice
		feed(dp, rtp(65535, 3000, b(0x7c, 0x05, 0x21, 0x22)), false);
		feed(dp, rtp(0, 3000, b(0x7c, 0x45, 0x31)), false);                    // FU-A end
		// single NAL units; the live stream flushes its packets once 50 ms of stream time have passed
		for (int i = 1; i <= 6; i++)
			feed(dp, rtp(i, 3000 + i * 3000, slice), false);

		List<AMFPacket> video = packets(9);
		assertTrue(video.size() >= 3);
		byte[] config = data(video.get(0));
		assertArrayEquals(b(0x17, 0, 0, 0, 0, 1, 0x42, 0x00, 0x1e), Arrays.copyOf(config, 9));
		assertArrayEquals(cat(b(0x17, 1, 0, 0, 0), len32(sps), len32(pps), len32(b(0x65, 0x88, 0x84, 0x21, 0x22, 0x31))), data(video.get(1)));
		assertArrayEquals(cat(b(0x27, 1, 0, 0, 0), len32(slice)), data(video.get(2)));
		assertNotNull(track.getCodecConfig());
		// 3000 ticks of 90 kHz after the key frame, on the sender report's timeline
		assertEquals(33, video.get(2).getAbsTimecode() - video.get(1).getAbsTimecode());

		// an RTCP source description goes to the stream as a data event at the track's current time; the
		// event's name is a hidden string (RTCPEventHandlerGeneric.java:16) and coincides with the data frame
		// name the live receiver takes out (LiveReceiver.java:1389-1392): the event is not passed on
		feed(dp, cat(senderReport(3000), b(0x81, 202, 0, 3, 0x11, 0x22, 0x33, 0x44, 1, 4), "cam1".getBytes(), b(0, 0)), true);
		boolean found = false;
		for (AMFPacket p : packets(18))
			found |= new String(data(p)).contains("cam1");
		assertFalse(found);
	}

	@Test(timeout = 10000)
	public void h264WaitsForSenderReportBeforeWriting()
	{
		track.setTrackType(9);
		track.setTimescale(90000);
		RTPDePacketizerRFC3984H264 dp = new RTPDePacketizerRFC3984H264();
		dp.init(null, null);
		dp.startup(track);
		for (int i = 0; i < 5; i++)
			feed(dp, rtp(i, i * 3000, b(0x18), len16(b(0x67, 0x42, 0x00, 0x1e, 0x95)), len16(b(0x68, 0xce)), len16(b(0x65, 0x88))), false);
		assertEquals(0, packets(9).size());
	}

	@Test(timeout = 10000)
	public void mp3FragmentsOfOneFrameBecomeOneAudioPacket()
	{
		track.setTrackType(8);
		track.setTimescale(90000);
		RTPDePacketizerRFC2250MP3 dp = new RTPDePacketizerRFC2250MP3();
		dp.init(null, null);
		dp.startup(track);
		feed(dp, senderReport(0), true);

		// MPEG-1 layer III, 128 kbit/s, 44.1 kHz: 417 byte frame, sent in two RFC 2250 fragments
		byte[] frame = new byte[417];
		frame[0] = (byte)0xff;
		frame[1] = (byte)0xfb;
		frame[2] = (byte)0x90;
		for (int i = 4; i < frame.length; i++)
			frame[i] = (byte)i;
		feed(dp, rtp(1, 0, b(0, 0, 0, 0), Arrays.copyOfRange(frame, 0, 300)), false);
		feed(dp, rtp(2, 0, b(0, 0, 300 >> 8, 300 & 0xff), Arrays.copyOfRange(frame, 300, 417)), false);
		// a continuation whose start was lost is dropped
		feed(dp, rtp(4, 4000, b(0, 0, 0, 100), Arrays.copyOfRange(frame, 100, 417)), false);
		feed(dp, rtp(5, 9000, b(0, 0, 0, 0), frame), false);

		List<AMFPacket> audio = packets(8);
		assertEquals(2, audio.size());
		assertArrayEquals(cat(b(0x2f), frame), data(audio.get(0)));
		assertEquals(100, audio.get(1).getAbsTimecode() - audio.get(0).getAbsTimecode());
	}

	@Test(timeout = 10000)
	public void aacStopsAtHiddenTrackInfoNames()
	{
		track.setTrackType(8);
		track.setTimescale(44100);
		RTPDePacketizerMPEG4AAC dp = new RTPDePacketizerMPEG4AAC();
		dp.init(null, null);
		dp.startup(track);
		feed(dp, senderReport(0), true);
		// AAC-hbr: AU-headers-length 16 bits, one AU header (13 bit size, 3 bit index), one AU
		byte[] au = new byte[]{0x21, 0x10, 0x04, 0x60, (byte)0x8c};
		feed(dp, rtp(1, 0, b(0, 16, au.length >> 5, (au.length << 3) & 0xff), au), false);
		feed(dp, rtp(2, 1024, b(0, 16, au.length >> 5, (au.length << 3) & 0xff), au), false);
		// RTPDePacketizerMPEG4AAC.java:122-139 read sizelength, indexlength... from the track info under
		// hidden names; without them the AU header layout is unknown and no audio packet is written
		assertEquals(0, packets(8).size());
	}
	@Test(timeout = 10000)
	public void h264AccessUnitDelimiterWithAnISliceMakesAKeyFrame()
	{
		byte[] sps = b(0x67, 0x42, 0x00, 0x1e, 0x95, 0xa8, 0x28, 0x0f, 0x64);
		byte[] pps = b(0x68, 0xce, 0x3c, 0x80);
		byte[] aud = b(0x09, 0xf0, 0, 0, 0, 1, 0x41, 0x88, 0x84, 0x21);   // a non-IDR I slice after a start code
		byte[] slice = b(0x41, 0x9a, 0x02, 0x03, 0x04);
		track.setTrackType(9);
		track.setTimescale(90000);
		RTPDePacketizerRFC3984H264 dp = new RTPDePacketizerRFC3984H264();
		dp.init(null, null);
		dp.startup(track);
		feed(dp, senderReport(3000), true);
		feed(dp, rtp(1, 0, slice), false);
		feed(dp, rtp(2, 3000, b(0x18), len16(sps), len16(pps), len16(aud)), false);
		for (int i = 3; i <= 8; i++)
			feed(dp, rtp(i, i * 3000, slice), false);
		assertArrayEquals(cat(b(0x17, 1, 0, 0, 0), len32(sps), len32(pps), len32(aud)), data(packets(9).get(1)));
	}

	@Test(timeout = 10000)
	public void g711ALawGivesRTCPEventsTheTimecodeOfItsLastPacket()
	{
		track.setTrackType(8);
		track.setTimescale(8000);
		track.setChannelCount(1);
		RTPDePacketizerG711ALaw dp = new RTPDePacketizerG711ALaw();
		dp.init(null, null);
		dp.startup(track);
		feed(dp, senderReport(0), true);
		for (int i = 0; i < 10; i++)
			feed(dp, rtp(i, i * 160, new byte[160]), false);
		// 9 packets of 20 ms after the first
		assertEquals(packets(8).get(0).getAbsTimecode() + 180, dp.getAdjTimecode(track));
		// the other depacketizers that give RTCP events their timecode, after one packet
		for (IRTPDePacketizer other : new IRTPDePacketizer[] {new RTPDePacketizerRFC2250MP3(), new RTPDePacketizerRFC2250MPEG2(),
			new RTPDePacketizerRFC3106MPEG4(), new RTPDePacketizerScreenCodec(), new RTPDePacketizerSpeex(), new RTPDePacketizerSorensonVideo3()})
		{
			other.init(null, null);
			other.startup(track);
			feed(other, senderReport(0), true);
			feed(other, rtp(0, 800, new byte[16]), false);
			assertTrue(other.getClass().getSimpleName(), ((IRTPTimecodeProvider)other).getAdjTimecode(track) != -1);
		}
	}

	@Test(timeout = 10000)
	public void latmWithoutMuxConfigSendsTheDefaultCodecConfig()
	{
		track.setTrackType(8);
		track.setTimescale(32000);
		RTPDePacketizerMPEG4LATM dp = new RTPDePacketizerMPEG4LATM();
		dp.init(null, null);
		dp.startup(track);
		feed(dp, senderReport(0), true);
		byte[] au = b(0x21, 0x10, 0x04, 0x60, 0x8c);
		for (int i = 0; i < 4; i++)
			feed(dp, rtp(i, i * 1024, b(au.length), au), false);
		List<AMFPacket> audio = packets(8);
		// AAC LC, 32 kHz, stereo
		assertArrayEquals(b(0xaf, 0, 0x12, 0x90), data(audio.get(0)));
		assertArrayEquals(cat(b(0xaf, 1), au), data(audio.get(1)));
	}

	@Test(timeout = 10000)
	public void h263FrameIsWrittenWhenTheNextOneStarts()
	{
		track.setTrackType(9);
		track.setTimescale(90000);
		RTPDePacketizerRFC2190H263 dp = new RTPDePacketizerRFC2190H263();
		dp.init(null, null);
		dp.startup(track);
		feed(dp, senderReport(0), true);
		byte[] pic = b(0x80, 0x02, 0x1c, 0x33);
		// P bit set: the two zero bytes of the picture start code are left out
		for (int i = 0; i < 6; i++)
			feed(dp, rtp(i, i * 3000, b(0x04, 0), pic), false);
		List<AMFPacket> video = packets(9);
		assertTrue(video.size() >= 2);
		assertArrayEquals(cat(b(0x29, 0, 0), pic), data(video.get(0)));
		assertEquals(33, video.get(1).getAbsTimecode() - video.get(0).getAbsTimecode());
		assertTrue(dp.getAdjTimecode(track) != -1);
	}

	@Test(timeout = 10000)
	public void mpegtsReChunkDropsHeldBytesWhenContinuityIsLost()
	{
		final List<byte[]> out = new ArrayList<byte[]>();
		RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption w = new RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption();
		w.setDePacketizer(new RTPDePacketizerMPEGTS()
		{
			public void handleRTPPacket(SocketAddress addr, RTPTrack t, byte[] buf, int offset, int len)
			{
				out.add(Arrays.copyOfRange(buf, offset, offset + len));
			}
		});
		// two and a half TS packets; then, after a loss, packets of whole TS packets that do not continue them
		byte[] first = new byte[2 * 188 + 100];
		first[0] = first[188] = first[376] = 0x47;
		byte[] aligned = new byte[2 * 188];
		aligned[0] = aligned[188] = 0x47;
		aligned[1] = aligned[189] = 0x11;
		w.handleRTPPacket(null, track, first, 0, first.length);
		for (int i = 0; i < 41; i++)
			w.handleRTPPacket(null, track, aligned, 0, aligned.length);
		assertEquals(2, out.size());
		assertArrayEquals(Arrays.copyOf(first, 376), out.get(0));
		assertArrayEquals(aligned, out.get(1));
	}

	@Test(timeout = 10000)
	public void dataPacketWritesItsFragments()
	{
		byte[] amf = b(2, 0, 3, 'c', 'u', 'e', 0, 0x3f, 0xf0, 0, 0, 0, 0, 0, 0);   // "cue", 1.0
		for (int tc = 0; tc <= 200; tc += 100)
		{
			RTPPacket p = new RTPPacket();
			p.setType(18);
			p.addFragment(new RTPPacketFragment(amf, 0, 6));
			p.addFragment(new RTPPacketFragment(amf, 6, amf.length - 6));
			p.write(track, tc);
		}
		assertArrayEquals(amf, data(packets(18).get(0)));
	}
}

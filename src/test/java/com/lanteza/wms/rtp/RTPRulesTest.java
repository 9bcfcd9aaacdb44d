package com.lanteza.wms.rtp;

import static org.junit.Assert.*;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.depacketizer.RTCPHandler;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.rtp.depacketizer.RTPSequence;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.module.RTPSAPListener;
import com.lanteza.wms.util.RTPUtils;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;

// The rules the depacketizers rest on: sequence number extension, packet fragment lists, RTCP sender
// report parsing and the mapping of RTP timestamps to stream timecodes.
public class RTPRulesTest
{
	// 1.1.2000 00:00:00 UTC in NTP seconds
	static final long NTP_2000 = 3155673600L;

	static void write32(ByteArrayOutputStream out, long v)
	{
		out.write((int)(v >> 24));
		out.write((int)(v >> 16));
		out.write((int)(v >> 8));
		out.write((int)v);
	}

	static void senderReport(ByteArrayOutputStream out, long ntpSeconds, long ntpFraction, long rtpTs)
	{
		out.write(0x80);
		out.write(200);
		out.write(0);
		out.write(6);
		write32(out, 0x1234);
		write32(out, ntpSeconds);
		write32(out, ntpFraction);
		write32(out, rtpTs);
		write32(out, 1);
		write32(out, 100);
	}

	static void handle(RTCPHandler handler, RTPTrack track, ByteArrayOutputStream out)
	{
		byte[] data = out.toByteArray();
		handler.handleRTCPPacket(null, track, data, 0, data.length);
	}

	static RTPTrack track(RTPStream stream, String id)
	{
		RTPTrack track = new RTPTrack(id);
		stream.addTrack(track);
		return track;
	}

	@Test
	public void sequenceNumbersContinueAcrossTheWrap()
	{
		RTPSequence seq = new RTPSequence();
		long[] expected = {65534, 65535, 65536, 65537, 65536, 65538};
		int[] in = {65534, 65535, 0, 1, 0, 2};
		for (int i = 0; i < in.length; i++)
		{
			seq.handleRTPPacket(null, new byte[]{(byte)0x80, 96, (byte)(in[i] >> 8), (byte)in[i]}, 0, 4);
			assertEquals(expected[i], seq.longValue());
		}
	}

	@Test
	public void fragmentListJoinsFragmentsAndSkipsEmptiedOnes()
	{
		byte[] buf = {9, 1, 2, 3, 9};
		RTPPacketFragmentList list = new RTPPacketFragmentList();
		list.addPacketFragment(new RTPPacketFragment(buf, 1, 3));
		RTPPacketFragment trimmed = new RTPPacketFragment(buf, 0, 5);
		list.addPacketFragment(trimmed);
		trimmed.setLen(0);
		RTPPacketFragmentList other = new RTPPacketFragmentList();
		other.addPacketFragment(new byte[]{4, 5});
		list.addPacketFragments(other);
		assertEquals(5, list.size());
		assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, list.toByteArray());
	}

	@Test
	public void senderReportInACompoundPacketMapsTimestampsToTimecodes()
	{
		RTPStream stream = new RTPStream(null, "s");
		RTPTrack video = track(stream, "video");
		RTCPHandler handler = new RTCPHandler(null);
		assertFalse(handler.isTimeSyncReady(video, 1000));

		// receiver report (skipped by its length), then the sender report
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x80);
		out.write(201);
		out.write(0);
		out.write(1);
		write32(out, 0x99);
		senderReport(out, NTP_2000, 0, 1000);
		handle(handler, video, out);

		assertTrue(handler.isTimeSyncReady(video, 1000));
		assertEquals(0, handler.convertTimeSyncTimecode(1000, 90000));
		assertEquals(1000, handler.convertTimeSyncTimecode(91000, 90000));
		assertEquals(500, handler.convertTimeSyncTimecode(46000, 90000));
	}

	@Test
	public void tracksOfOneStreamShareTheSenderReportTimeline()
	{
		RTPStream stream = new RTPStream(null, "s");
		RTPTrack video = track(stream, "video");
		RTPTrack audio = track(stream, "audio");
		RTCPHandler videoHandler = new RTCPHandler(null);
		RTCPHandler audioHandler = new RTCPHandler(null);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		senderReport(out, NTP_2000, 0, 1000);
		handle(videoHandler, video, out);
		out = new ByteArrayOutputStream();
		// half a second (NTP fraction 2^31) later the audio clock reads 5000
		senderReport(out, NTP_2000, 0x80000000L, 5000);
		handle(audioHandler, audio, out);

		assertTrue(videoHandler.isTimeSyncReady(video, 1000));
		assertEquals(0, videoHandler.convertTimeSyncTimecode(1000, 90000));
		assertTrue(audioHandler.isTimeSyncReady(audio, 5000));
		assertEquals(500, audioHandler.convertTimeSyncTimecode(5000, 48000));
		assertEquals(1500, audioHandler.convertTimeSyncTimecode(5000 + 48000, 48000));
	}

	@Test
	public void senderReportAfterThe32BitTimestampWrapStaysOnTheTimeline()
	{
		RTPStream stream = new RTPStream(null, "s");
		RTPTrack video = track(stream, "video");
		RTPTrack audio = track(stream, "audio");
		RTCPHandler videoHandler = new RTCPHandler(null);
		RTCPHandler audioHandler = new RTCPHandler(null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		senderReport(out, NTP_2000, 0, 1000);
		handle(videoHandler, video, out);
		assertTrue(videoHandler.isTimeSyncReady(video, 1000));
		assertEquals(0, videoHandler.convertTimeSyncTimecode(1000, 90000));

		long beforeWrap = 0xFFFFFFFFL - 899;
		assertFalse(audioHandler.isTimeSyncReady(audio, beforeWrap));
		// one second later the audio report's 32 bit RTP time 100 lies 1000 ticks after the last timestamp
		out = new ByteArrayOutputStream();
		senderReport(out, NTP_2000 + 1, 0, 100);
		handle(audioHandler, audio, out);
		assertTrue(audioHandler.isTimeSyncReady(audio, beforeWrap + 1000));
		assertEquals(1000, audioHandler.convertTimeSyncTimecode(beforeWrap + 1000, 48000));
	}

	@Test
	public void withoutSenderReportTheSyncMethodsDecide() throws Exception
	{
		RTPStream stream = new RTPStream(null, "s");
		RTPTrack video = track(stream, "video");
		stream.setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		RTCPHandler handler = new RTCPHandler(null);
		assertTrue(handler.isTimeSyncReady(video, 9000));
		assertEquals(2000, handler.convertTimeSyncTimecode(9000 + 180000, 90000));

		// sender report method: not ready until the maximum RTCP wait time has passed
		RTPStream stream2 = new RTPStream(null, "s2");
		RTPTrack video2 = track(stream2, "video");
		stream2.setMaxRTCPWaitTime(50);
		RTCPHandler handler2 = new RTCPHandler(null);
		assertFalse(handler2.isTimeSyncReady(video2, 0));
		Thread.sleep(100);
		assertTrue(handler2.isTimeSyncReady(video2, 0));
	}

	@Test
	public void h264CodecConfigPacketIsASequenceHeader()
	{
		byte[] pkt = RTPUtils.formatH264CodecConfigPacket(new byte[]{0x67, 0x42, 0, 0x1e}, Arrays.asList(new byte[]{0x68, (byte)0xce}), null);
		AMFPacket packet = new AMFPacket(9, 0, pkt.length);
		packet.addData(pkt, 0, pkt.length);
		assertTrue(FLVUtils.isVideoCodecConfig(packet));
	}

	@Test(timeout = 10000)
	public void sapAnnouncementPayloadStartsAfterTheAuthenticationData() throws Exception
	{
		RTPSAPListener listener = new RTPSAPListener();
		listener.start();
		// no authentication data, message id hash 0xabcd, IPv4 origin, then the payload
		byte[] sap = new byte[40];
		sap[0] = 0x20;
		sap[2] = (byte)0xab;
		sap[3] = (byte)0xcd;
		DatagramSocket socket = new DatagramSocket();
		// the payload is reached; its charset name is hidden (RTPSAPListener line 89), which stops the listener there
		for (int i = 0; i < 30 && listener.isRunning(); i++)
		{
			socket.send(new DatagramPacket(sap, sap.length, InetAddress.getByName("127.0.0.1"), 9875));
			Thread.sleep(100);
		}
		socket.close();
		boolean running = listener.isRunning();
		listener.quit();
		assertFalse(running);
	}
}

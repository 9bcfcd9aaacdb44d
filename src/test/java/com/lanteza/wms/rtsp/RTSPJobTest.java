package com.lanteza.wms.rtsp;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoJobTest;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.depacketizer.RTCPHandler;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerBase;
import com.lanteza.wms.rtp.depacketizer.RTPReceiverReportHandler;
import com.lanteza.wms.rtp.model.RTPPacketizerItem;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEG4AAC;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC2250MP3;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC3984H264;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.LiveStreamJobTest;
import com.lanteza.wms.stream.record.MediaStreamRecord;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * RTSP jobs on a started virtual host: a client connects to a port bound as Server.bindHostPorts binds it
 * (the server's codec and handler). Every connection stops at the licence check in
 * ServerHandler.handleMessage, so the tests take the decoded messages there and hand them to
 * RTSPRequestAdapter as ServerHandler.dispatchRequest does after the check.
 */
public class RTSPJobTest
{
	static final String VHOST = "rtspjobvh";

	File dir;
	IVHost vhost;
	HostPort hostPort = new HostPort();
	SocketAcceptor acceptor;
	Socket socket;
	final BlockingQueue<RtmpRequestMessage> received = new LinkedBlockingQueue<RtmpRequestMessage>();
	final BlockingQueue<IoSession> sessions = new LinkedBlockingQueue<IoSession>();

	@Before
	public void setUp() throws Exception
	{
		dir = Files.createTempDirectory("rtspjob").toFile();
		vhost = LiveStreamJobTest.startVHost(dir, VHOST);
		vhost.getApplication("live").getAppInstance("_definst_").setStreamType("live");
		ServerHandler handler = new ServerHandler(VHOST, false, hostPort, Server.getInstance())
		{
			public void sessionOpened(IoSession session) throws Exception
			{
				super.sessionOpened(session);
				sessions.add(session);
			}

			public void messageReceived(IoSession session, Object message)
			{
				received.add((RtmpRequestMessage)message);
			}
		};
		acceptor = new SocketAcceptor();
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		config.setThreadModel(ThreadModel.MANUAL);
		config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
		ServerSocket free = new ServerSocket(0);
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", free.getLocalPort());
		free.close();
		acceptor.bind(address, handler, config);
		socket = new Socket(address.getAddress(), address.getPort());
		socket.setSoTimeout(10000);
	}

	@After
	public void tearDown() throws Exception
	{
		socket.close();
		acceptor.unbindAll();
		LiveStreamJobTest.stopVHost(VHOST);
		FileUtils.deleteDirectory(dir);
	}

	RtmpRequestMessage send(String text) throws Exception
	{
		socket.getOutputStream().write(text.getBytes("ISO-8859-1"));
		socket.getOutputStream().flush();
		RtmpRequestMessage message = received.poll(10, TimeUnit.SECONDS);
		assertNotNull(message);
		return message;
	}

	/** As the decoder marks the messages of an RTSP connection (RtmpRequestDecoder.java:328) and dispatchRequest hands them on. */
	RtmpResponseMessage dispatch(RtmpRequestMessage message, int protocol) throws Exception
	{
		message.getSessionInfo().setProtocol(protocol);
		message.setProtocol(protocol);
		message.setType(2);
		message.setVHostName(VHOST);
		message.setVHost(vhost);
		message.setHostPort(hostPort);
		RtmpResponseMessage response = new RtmpResponseMessage(VHOST);
		RTSPRequestAdapter.service(sessions.poll(10, TimeUnit.SECONDS), message, response);
		return response;
	}

	@Test(timeout = 30000)
	public void describeAnnounceAndAuthorizedRequestsStopAtTheHeaderCharset() throws Exception
	{
		String url = "rtsp://127.0.0.1:" + socket.getPort() + "/live/cam";
		RtmpRequestMessage describe = send("DESCRIBE " + url + " RTSP/1.0\r\nCSeq: 2\r\nAuthorization: Digest username=\"u\"\r\n\r\n");
		// the protocol signatures are hidden strings (RtmpRequestDecoder.java:25-45): RtmpRequestDecoder.java:95 takes
		// the connection for RTMP
		assertEquals(1, describe.getProtocol());
		// the start chose heap buffers: the adapter reads the received bytes through array() (RTSPRequestAdapter.java:438)
		assertFalse(describe.getBody().isDirect());

		RtmpResponseMessage response = dispatch(describe, 34);
		// RTSPRequestMessage.java:281 decodes the header with a hidden charset name: no method, no URL; getSession then
		// meets the missing URL (RTSPRequestAdapter.java:109, caught at :699): no RTP session, no answer, no
		// authentication handler is asked (so neither SETUP/PLAY nor ANNOUNCE/RECORD nor the digest check is reached)
		assertTrue(vhost.getRTPContext().getSessions().getSessionIds().isEmpty());
		assertEquals(0, response.getBodyLength());
		assertFalse(describe.getSessionInfo().isLeftover());
		// past that stop the session would take its authentication handlers from the application's RTSP authentication
		// methods, hidden names by default (ApplicationInstance.java:171) that the virtual host's authentication list,
		// read from a file (VHost.java:740), does not hold: no handler, every request but OPTIONS and GET_PARAMETER
		// is answered 403 (RTSPRequestAdapter.java:602-608), and the digest check with its password file is never asked
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		assertNull(AuthenticationFactory.createInstance(appInstance, appInstance.getRTPPlayAuthenticationMethod()));

		// an interleaved frame ($, channel, length) before SETUP has no handler: it is skipped whole; half a frame
		// is kept for the next read
		RtmpRequestMessage frames = send("$\0\0\4abcd$\1\0\10ab");
		response = dispatch(frames, 34);
		assertEquals(0, response.getBodyLength());
		assertTrue(frames.getSessionInfo().isLeftover());
		assertEquals(6, frames.getSessionInfo().getLeftovers().get(0).len);
	}

	@Test(timeout = 30000)
	public void rtspOverHttpTunnelClosesTheConnectionWithoutItsSessionCookie() throws Exception
	{
		RtmpRequestMessage get = send("GET /live/cam HTTP/1.0\r\nx-sessioncookie: a1b2\r\nAccept: application/x-rtsp-tunnelled\r\n\r\n");
		assertEquals(1, get.getProtocol());
		// the tunnel's GET (protocol 38): the session cookie header is read with a hidden charset
		// (RTSPRequestMessage.java:120), RTSPTunnelingSession.java:97 finds no cookie and RTSPRequestAdapter.java:1044
		// closes the connection; the POST that would carry the RTSP requests finds no tunnel
		RtmpResponseMessage response = dispatch(get, 38);
		assertEquals(0, response.getBodyLength());
		assertNull(get.getSessionInfo().getRTSPTunnelingSessionId());
		InputStream in = socket.getInputStream();
		assertEquals(-1, in.read());
	}

	@Test(timeout = 30000)
	public void rtpPlayOfAPublishedLiveStreamSendsVideoWithTheTimecodesOfItsPackets() throws Exception
	{
		// behind the parsing stop: the playing RTP stream that DESCRIBE builds for a live stream published over RTMP
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		IClient[] c = new IClient[1];
		int pubId = LiveStreamJobTest.connectAndCreateStream(vhost, appInstance, c);
		ModuleCore.publish(c[0], LiveStreamJobTest.function(pubId), LiveStreamJobTest.call("publish", "cam", "live"));
		IMediaStream published = appInstance.getStreams().getStream("cam");
		assertNotNull(published);
		LiveStreamJobTest.behindLicenceCheck(published);
		// H.264 and AAC with their configurations, a key frame each 2 s, a frame each 100 ms
		CupertinoJobTest.feed(published, 0, 1000);
		RTPSession rtpSession = new RTPSession(vhost.getRTPContext().getSessions().getNextSessionId());
		rtpSession.setVHost(vhost);
		vhost.getRTPContext().getSessions().addSession(rtpSession);
		rtpSession.setAppInstance(appInstance);
		RTPStream rtpStream = playingRTPStream(rtpSession, "1");
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			assertTrue(rtpStream.createStream(status));
			// a playing RTP stream gets the stream type of a hidden name (RTPStream.java:727): the empty key, which holds
			// the file type, not the RTP play type the start registers; nor is it live (RTPStream.java:980)
			assertTrue(rtpStream.getStream() instanceof MediaStreamRecord);
			assertFalse(rtpStream.getStream().getPlayer() instanceof MediaStreamRTPPlay);
			assertFalse(rtpStream.isLive());
			// so the session description is built from a file reader, which opens no file (its reader class name is
			// hidden, RandomAccessReaderFactory.java:17) and fails at MediaReaderH264.java:2077: no SDP, no SETUP/PLAY
			try
			{
				rtpStream.describe(rtpSession, status);
				fail("described a live stream as a file");
			}
			catch (NullPointerException e)
			{
			}

			// behind these stops: a play stream of the start's RTP play type (createStream takes the RTP stream's own
			// type where it does not play, RTPStream.java:722-724), taken for live
			RTPStream live = playingRTPStream(rtpSession, "2");
			live.setStreamType("rtpplay");
			live.setMode(RTPStream.MODE_PUBLISH);
			assertTrue(live.createStream(status));
			live.setMode(RTPStream.MODE_PLAY);
			live.setLive(true);
			assertTrue(live.getStream().getPlayer() instanceof MediaStreamRTPPlay);
			// DESCRIBE finds the published audio and video, but RTPContext.java:44-51 name their packetizers with
			// hidden class names: no track is added
			live.describe(rtpSession, status);
			assertTrue(live.getTrackNames().isEmpty());
			// behind that stop, the tracks DESCRIBE adds, with the packetizers of the classes RTPContext names, set up
			// interleaved (SETUP's Transport header can't be parsed either)
			RTPTrack audio = interleavedTrack(live, appInstance, rtpSession, 8, new RTPPacketizerItem(RTPPacketizerMPEG4AAC.class.getName()), 0);
			RTPTrack video = interleavedTrack(live, appInstance, rtpSession, 9, new RTPPacketizerItem(RTPPacketizerRFC3984H264.class.getName()), 2);
			video.setTimescale(90000);
			live.play(status);
			CupertinoJobTest.feed(published, 1000, 3000);
			RtmpResponseMessage response = new RtmpResponseMessage(VHOST);
			live.idle(null, response);

			// PLAY's RTP-Info points at the last packets: the video starts at the next key frame (2000 ms), and each RTP
			// packet carries its frame's timecode at 90 kHz
			byte[] out = new byte[response.getBodyLength()];
			response.getBody().get(out);
			List<Long> videoTimestamps = new ArrayList<Long>();
			int audioPackets = 0;
			for (int pos = 0; pos + 4 <= out.length; pos += 4 + BufferUtils.byteArrayToInt(out, pos + 2, 2))
			{
				assertEquals('$', out[pos]);
				if (out[pos + 1] == 0)
					audioPackets++;
				else if (out[pos + 1] == 2)
					videoTimestamps.add(BufferUtils.byteArrayToLong(out, pos + 8, 4));
			}
			List<Long> expected = new ArrayList<Long>();
			for (long tc = 2000; tc < 3000; tc += 100)
				expected.add(tc * 90);
			assertEquals(expected, videoTimestamps);
			// the AAC packetizer takes its rate from the configuration of the stream being played, and sends the audio
			Field timescale = RTPPacketizerMPEG4AAC.class.getDeclaredField("timescale");
			timescale.setAccessible(true);
			assertEquals(44100, timescale.getInt(audio.getRTPPacketizer()));
			assertEquals(6, audioPackets);
		}
		finally
		{
			rtpSession.shutdown();
		}
	}

	@Test(timeout = 30000)
	public void mp3FrameLargerThanAnRTPPacketCarriesItsFragmentOffsets() throws Exception
	{
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		RTPSession rtpSession = new RTPSession(vhost.getRTPContext().getSessions().getNextSessionId());
		rtpSession.setVHost(vhost);
		rtpSession.setAppInstance(appInstance);
		RTPTrack track = interleavedTrack(playingRTPStream(rtpSession, "1"), appInstance, rtpSession, 8, new RTPPacketizerItem(RTPPacketizerRFC2250MP3.class.getName()), 0);
		AMFPacket frame = new AMFPacket(8, 0, 1501);
		frame.addData(new byte[] {0x2f}, 0, 1);
		frame.addData(new byte[1500], 0, 1500);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		track.getRTPPacketizer().handleAMFPacket(out, null, track, frame, 0);
		// two RTP packets of channel 0: the MPEG audio header's fragment offset after the RTP header, 1356 bytes apart
		List<Integer> offsets = new ArrayList<Integer>();
		byte[] b = out.toByteArray();
		for (int pos = 0; pos + 4 <= b.length; pos += 4 + BufferUtils.byteArrayToInt(b, pos + 2, 2))
			if (b[pos + 1] == 0)
				offsets.add(BufferUtils.byteArrayToInt(b, pos + 4 + 14, 2));
		assertEquals(java.util.Arrays.asList(0, 1356), offsets);
	}

	/** An RTP stream of the session that plays the stream "cam" of the application "live", as DESCRIBE makes it. */
	static RTPStream playingRTPStream(RTPSession rtpSession, String streamId)
	{
		RTPStream rtpStream = new RTPStream(rtpSession.getVHost().getRTPContext(), streamId);
		rtpStream.setMode(RTPStream.MODE_PLAY);
		rtpSession.addRTSPStream(rtpStream);
		rtpStream.setAppName("live");
		rtpStream.setAppInstanceName("_definst_");
		rtpStream.setStreamName("cam");
		return rtpStream;
	}

	/** A track of the RTP stream with the packetizer of the item, its RTP and RTCP interleaved on the channel and the next. */
	static RTPTrack interleavedTrack(RTPStream rtpStream, IApplicationInstance appInstance, RTPSession rtpSession, int type, RTPPacketizerItem packetizer, int channel)
	{
		RTPTrack track = new RTPTrack("trackID=" + type);
		rtpStream.addTrack(track);
		track.setTrackType(type);
		track.setRTPPacketizer(packetizer.getInstance(appInstance, rtpSession));
		track.setInterleaved(true);
		track.setRTPOutPortNum(channel);
		track.setRTCPOutPortNum(channel + 1);
		return track;
	}

	@Test(timeout = 30000)
	public void recordedRtpOverUdpBecomesALiveStreamAPlayerReceives() throws Exception
	{
		// behind the stops above: the publishing RTP stream that ANNOUNCE/SETUP/RECORD build, with the calls
		// RTPMediaCaster.openRTPSession makes for one (the SDP and Transport headers can't be parsed); the UDP port
		// sharing manager as Server.start sets it up
		Server.getInstance().getUDPPortSharingManager().init(Server.getInstance());
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		RTPSession rtpSession = new RTPSession(vhost.getRTPContext().getSessions().getNextSessionId());
		rtpSession.setVHost(vhost);
		vhost.getRTPContext().getSessions().addSession(rtpSession);
		RTPStream rtpStream = new RTPStream(vhost.getRTPContext(), "cam");
		rtpStream.setMode(RTPStream.MODE_PUBLISH);
		rtpSession.addRTSPStream(rtpStream);
		rtpSession.setAppInstance(appInstance);
		rtpStream.setAppName("live");
		rtpStream.setAppInstanceName("_definst_");
		rtpStream.setStreamName("cam");
		rtpStream.setStreamType("live");
		RTPTrack video = new RTPTrack("trackID=1");
		rtpStream.addTrack(video);
		video.setTrackType(9);
		video.setTimescale(90000);
		DatagramSocket sender = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			rtpStream.announce(status);
			// the depacketizers the start registers are offered the track in turn; the track's sample type is empty
			// (RTPTrack.java:80, the SDP is not read) and the MPEG-TS one, first, tests it against hidden prefixes
			// (RTPDePacketizerMPEGTS.java:246): it takes every track. Behind that stop the track names the H.264 one.
			assertEquals("RTPDePacketizerMPEGTS", video.getRTPDePacketizerName());
			video.setRTPDePacketizerName("RTPDePacketizerRFC3984H264");
			assertTrue(rtpStream.createStream(status));
			// the stream type's live flag is read under a hidden name (RTPStream.java:980): the stream is not taken for
			// live, and createStream also opens a file reader for its name (RTPStream.java:747), which finds no file
			assertFalse(rtpStream.isLive());
			// the sender's RTCP port, as the client_port of SETUP's Transport header would give it: receiver reports go there
			rtpStream.setOutHost("127.0.0.1");
			video.setRTCPOutPortNum(sender.getLocalPort());
			video.setup(status, null);
			video.record(status, false);
			rtpStream.record(status);
			IMediaStream published = appInstance.getStreams().getStream("cam");
			assertSame(rtpStream.getStream(), published);
			LiveStreamJobTest.behindLicenceCheck(published);

			IClient[] c = new IClient[1];
			int playId = LiveStreamJobTest.connectAndCreateStream(vhost, appInstance, c);
			ModuleCore.play(c[0], LiveStreamJobTest.function(playId), LiveStreamJobTest.call("play", "cam"));
			IMediaStream playing = appInstance.getStreams().getStream(c[0], playId);

			InetAddress local = InetAddress.getByName("127.0.0.1");
			byte[] sr = senderReport(3000);
			long firstPacket = System.currentTimeMillis();
			sender.send(new DatagramPacket(sr, sr.length, local, video.getRTCPInPortNum()));
			// the timecodes come from the sender report, and the two ports are handled apart: RTP packets handled
			// before the report are dropped (RTCPHandler.isTimeSyncReady), so the packets go once it is in
			Field rtcpHandler = RTPDePacketizerBase.class.getDeclaredField("rtcpHandler");
			Field srReceived = RTCPHandler.class.getDeclaredField("srReceived");
			rtcpHandler.setAccessible(true);
			srReceived.setAccessible(true);
			while (!srReceived.getBoolean(rtcpHandler.get(video.getRTPDePacketizer())))
				Thread.sleep(5);
			// the depacketizer drops packets until a frame ends; then a key frame (STAP-A: SPS, PPS, IDR slice) and slices
			byte[][] frames = {rtp(1, 0, 0x41, 0x9a, 0x02), rtp(2, 3000, 0x18, 0, 5, 0x67, 0x42, 0, 0x1e, 0x95, 0, 2, 0x68, 0xce, 0, 3, 0x65, 0x88, 0x84)};
			for (int i = 0; i < 9; i++)
			{
				byte[] packet = i < 2 ? frames[i] : rtp(i + 1, (i + 1) * 3000, 0x41, 0x9a, 0x02);
				sender.send(new DatagramPacket(packet, packet.length, local, video.getRTPInPortNum()));
				Thread.sleep(10);
			}
			long end = System.currentTimeMillis() + 10000;
			while (published.getPlayPackets().size() < 3 && System.currentTimeMillis() < end)
				Thread.sleep(20);
			List<AMFPacket> packets = published.getPlayPackets();
			assertTrue(packets.size() >= 3);
			assertEquals(0x17, packets.get(1).getData()[0]);
			assertEquals(0x27, packets.get(2).getData()[0]);

			ResponseStreams responses = new ResponseStreams();
			responses.addStreamResponse(playing);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			assertTrue(responses.output(out, (Client)c[0]) > 0);
			assertTrue(LiveStreamJobTest.contains(out.toByteArray(), new byte[]{0x65, (byte)0x88, (byte)0x84}));

			// the first RTP packet after the report interval sends a receiver report, which echoes the sender report:
			// LSR is the middle of its NTP time, DLSR the delay since it came (1/65536 s)
			Thread.sleep(Math.max(0, firstPacket + RTPReceiverReportHandler.REPORT_INTERVAL - System.currentTimeMillis()));
			sender.setSoTimeout(200);
			DatagramPacket rr = new DatagramPacket(new byte[100], 100);
			for (int seq = 10; ; seq++)
			{
				byte[] next = rtp(seq, seq * 3000, 0x41, 0x9a, 0x02);
				sender.send(new DatagramPacket(next, next.length, local, video.getRTPInPortNum()));
				try
				{
					sender.receive(rr);
					break;
				}
				catch (SocketTimeoutException e)
				{
					assertTrue(seq < 60);
				}
			}
			assertEquals(201, rr.getData()[1] & 0xff);
			assertEquals(32, rr.getLength());
			assertEquals(((3155673600L & 0xffff) << 16), BufferUtils.byteArrayToLong(rr.getData(), 24, 4));
			long dlsr = BufferUtils.byteArrayToLong(rr.getData(), 28, 4);
			assertTrue(dlsr >= (RTPReceiverReportHandler.REPORT_INTERVAL * 65536L) / 1000 && dlsr < 20 * 65536L);
		}
		finally
		{
			sender.close();
			video.unbind();
			rtpSession.shutdown();
		}
	}

	static byte[] rtp(int seq, long ts, int... payload)
	{
		byte[] p = new byte[12 + payload.length];
		p[0] = (byte)0x80;
		p[1] = 96;
		p[2] = (byte)(seq >> 8);
		p[3] = (byte)seq;
		BufferUtils.longToByteArray(ts, p, 4, 4);
		BufferUtils.longToByteArray(0x11223344L, p, 8, 4);
		for (int i = 0; i < payload.length; i++)
			p[12 + i] = (byte)payload[i];
		return p;
	}

	// RTCP sender report: the NTP time 1.1.2000 00:00 is RTP time rtpTs
	static byte[] senderReport(long rtpTs)
	{
		byte[] p = new byte[28];
		p[0] = (byte)0x80;
		p[1] = (byte)200;
		p[3] = 6;
		BufferUtils.longToByteArray(0x11223344L, p, 4, 4);
		BufferUtils.longToByteArray(3155673600L, p, 8, 4);
		BufferUtils.longToByteArray(rtpTs, p, 16, 4);
		return p;
	}
}

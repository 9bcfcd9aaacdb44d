package com.lanteza.wms.transport.udp;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.depacketizer.RTPReceiverReportHandler;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport2;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.LiveStreamJobTest;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.lanteza.util.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// A publishing RTP track binds its RTP/RTCP port pair on a started virtual host; datagrams sent to it on
// 127.0.0.1 reach the track's handler.
public class UDPTransportTest
{
	File home;
	IVHost vhost;
	RTPSession session;
	RTPStream rtpStream;
	RTPTrack track;
	DatagramSocket sender;

	@Before
	public void setUp() throws Exception
	{
		home = Files.createTempDirectory("udptest").toFile();
		// the port sharing manager on the server's port manager, as Server.start does before its licence check;
		// the virtual host as the server starts it (Server.registerParts chooses heap byte buffers)
		Server.getInstance().getUDPPortSharingManager().init(Server.getInstance());
		vhost = LiveStreamJobTest.startVHost(home, "udptest");

		session = new RTPSession("session1");
		session.setVHost(vhost);
		rtpStream = new RTPStream(vhost.getRTPContext(), "stream1");
		rtpStream.setSession(session);
		rtpStream.setMode(RTPStream.MODE_PUBLISH);
		track = new RTPTrack("trackID=1");
		rtpStream.addTrack(track);
		sender = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
	}

	@After
	public void tearDown()
	{
		if (track != null)
			track.unbind();
		if (sender != null)
			sender.close();
		if (vhost != null)
			LiveStreamJobTest.stopVHost("udptest");
		FileUtils.deleteDirectory(home);
	}

	long bytesIn()
	{
		return session.getIOPerformanceCounter().getMessagesInBytes();
	}

	@Test(timeout = 20000)
	public void rtpAndRtcpDatagramsOnLoopbackReachTheTrack() throws Exception
	{
		track.bind();
		int rtpPort = track.getRTPInPortNum();
		assertTrue(rtpPort > 0);
		assertEquals(0, rtpPort % 2);
		assertEquals(rtpPort + 1, track.getRTCPInPortNum());

		byte[] rtp = new byte[100];
		rtp[0] = (byte)0x80;
		rtp[1] = 96;
		sender.send(new DatagramPacket(rtp, rtp.length, InetAddress.getByName("127.0.0.1"), rtpPort));
		byte[] rtcp = new byte[28];
		rtcp[0] = (byte)0x80;
		rtcp[1] = (byte)200;
		rtcp[3] = 6;
		sender.send(new DatagramPacket(rtcp, rtcp.length, InetAddress.getByName("127.0.0.1"), rtpPort + 1));

		long end = System.currentTimeMillis() + 10000;
		while (bytesIn() < 128 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(128, bytesIn());
	}

	static byte[] rtp(int seq)
	{
		byte[] p = new byte[14];
		p[0] = (byte)0x80;
		p[1] = 96;
		p[2] = (byte)(seq >> 8);
		p[3] = (byte)seq;
		p[8] = 0x0a;
		p[11] = 0x0b;
		p[12] = 0x41;
		return p;
	}

	@Test(timeout = 20000)
	public void receiverReportGoesBackToTheSenderOnTheRTCPPort() throws Exception
	{
		rtpStream.setOutHost("127.0.0.1");
		track.setTrackType(9);
		track.setTimescale(90000);
		track.setRTCPOutPortNum(sender.getLocalPort());
		track.bind();
		// the sender's first RTCP datagram opens the RTCP port's session
		byte[] sdes = new byte[]{(byte)0x81, (byte)202, 0, 1, 0x0a, 0, 0, 0x0b};
		sender.send(new DatagramPacket(sdes, sdes.length, InetAddress.getByName("127.0.0.1"), track.getRTCPInPortNum()));
		long end = System.currentTimeMillis() + 5000;
		while (bytesIn() < sdes.length && System.currentTimeMillis() < end)
			Thread.sleep(20);

		RTPDePacketizerRFC3984H264 dp = new RTPDePacketizerRFC3984H264();
		dp.init(vhost.getRTPContext(), null);
		dp.startup(track);
		// sequence numbers 65534, 65535, 1, 2: the number 0 is lost
		for (int seq : new int[]{65534, 65535, 1})
			dp.handleRTPPacket(null, track, rtp(seq), 0, 14);
		Thread.sleep(RTPReceiverReportHandler.REPORT_INTERVAL + 100);
		dp.handleRTPPacket(null, track, rtp(2), 0, 14);

		sender.setSoTimeout(5000);
		DatagramPacket in = new DatagramPacket(new byte[100], 100);
		sender.receive(in);
		byte[] rr = in.getData();
		assertEquals(32, in.getLength());
		assertEquals(0x81, rr[0] & 0xff);
		assertEquals(201, rr[1] & 0xff);
		assertEquals(0x0a00000bL, BufferUtils.byteArrayToLong(rr, 8, 4));
		assertEquals(256 / 5, rr[12] & 0xff);
		assertEquals(1, BufferUtils.byteArrayToLong(rr, 13, 3));
		assertEquals(65536 + 2, BufferUtils.byteArrayToLong(rr, 16, 4));
	}

	@Test
	public void portPairsAndAddressesAreHandedOutOnceUntilReleased()
	{
		UDPPortManager pm = new UDPPortManager();
		int auto = pm.acquireUDPPortPair();
		assertEquals(0, auto % 2);
		assertTrue(pm.isPortAutoAssigned(auto + 1));
		assertTrue(pm.acquireUDPPortPair() != auto);
		assertEquals(-1, pm.acquireUDPPortPair(auto + 1));
		pm.releaseUDPPortPair(auto + 1);
		assertEquals(auto, pm.acquireUDPPortPair(auto));
		assertFalse(pm.isPortAutoAssigned(auto));

		InetSocketAddress address = new InetSocketAddress("127.0.0.1", auto);
		assertTrue(pm.acquireSocketAddress(address));
		assertFalse(pm.acquireSocketAddress(new InetSocketAddress("127.0.0.1", auto)));
		assertTrue(pm.releaseSocketAddress(address));
		assertTrue(pm.acquireSocketAddress(address));
	}

	@Test(timeout = 20000)
	public void multicastDatagramsReachTheirGroupAndAFailedBindGivesNoConnection() throws Exception
	{
		InetAddress group = InetAddress.getByName("239.255.42.99");
		MulticastSocket receiver = new MulticastSocket(0);
		int port = receiver.getLocalPort();
		receiver.joinGroup(group);
		receiver.setSoTimeout(5000);

		// a datagram sent to the group reaches the handler of the group bound on a shared listener port
		final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		RTPMulticastTransport2 transport = new RTPMulticastTransport2();
		transport.bind(new RTPUDPDatagramConfig(), new IUDPMessageHandler() {
			public void sessionOpened(IUDPTransportSession session) {}
			public void sessionClosed(IUDPTransportSession session) {}
			public void handleMessage(SocketAddress remoteAddress, Object message) { received.add(message); }
		}, group.getHostAddress(), port, null, 0, 0);

		// an outgoing multicast connection sends to its group and port
		MulticastOutgoing outgoing = new MulticastOutgoing();
		outgoing.init(1, vhost);
		IUDPTransportOutgoingConnection connection = outgoing.connect(new RTPUDPDatagramConfig(), group.getHostAddress(), port);
		connection.sendMessage(new byte[]{1, 2, 3}, 0, 3);
		DatagramPacket in = new DatagramPacket(new byte[10], 10);
		receiver.receive(in);
		assertEquals(3, in.getLength());
		assertNotNull(received.poll(5, TimeUnit.SECONDS));
		outgoing.disconnect(connection);
		transport.unbindAll();
		receiver.close();

		// the port is in use on the given host and on the wildcard address
		UnicastIncoming incoming = new UnicastIncoming();
		incoming.init(1, vhost);
		assertNull(incoming.bind(null, null, "127.0.0.1", sender.getLocalPort()));
		assertEquals(0, incoming.getConnectionCount());
	}
}

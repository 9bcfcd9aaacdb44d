package com.lanteza.wms.mediacaster;

import static org.junit.Assert.*;

import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.mediacaster.rtp.RTPMediaCaster;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.module.ModuleMediaCasterStreamMonitorAdvanced;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.LiveStreamJobTest;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Media casters pull streams into a started virtual host: the application instance starts one by
 * stream name and caster type (as the startup streams and the stream manager do), and a player of a
 * media caster stream type starts one through MediaStreamMediaCasterPlay. The sources are sockets on
 * 127.0.0.1 that record what the casters send.
 */
public class MediaCasterJobTest
{
	static final String VHOST = "mcjobvh";

	File dir;
	IVHost vhost;
	IApplicationInstance appInstance;
	ServerSocket source;

	@Before
	public void setUp() throws Exception
	{
		dir = Files.createTempDirectory("mcjob").toFile();
		vhost = LiveStreamJobTest.startVHost(dir, VHOST);
		appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		appInstance.setStreamType("live");
		source = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		source.setSoTimeout(3000);
	}

	@After
	public void tearDown() throws Exception
	{
		source.close();
		appInstance.getMediaCasterStreams().shutdown(false);
		LiveStreamJobTest.stopVHost(VHOST);
		FileUtils.deleteDirectory(dir);
	}

	MediaCasterStreamItem onlyCaster()
	{
		MediaCasterStreamMap casters = appInstance.getMediaCasterStreams();
		assertEquals(1, casters.getMediaCasterNames().size());
		return casters.getMediaCaster(casters.getMediaCasterNames().get(0));
	}

	String accepted() throws Exception
	{
		Socket s = null;
		try
		{
			s = source.accept();
		}
		catch (SocketTimeoutException e)
		{
			return null;
		}
		s.setSoTimeout(3000);
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		InputStream in = s.getInputStream();
		byte[] buf = new byte[1024];
		try
		{
			for (int n; (n = in.read(buf)) > 0; )
				got.write(buf, 0, n);
		}
		catch (SocketTimeoutException e)
		{
		}
		s.close();
		return got.toString("ISO-8859-1");
	}

	@Test(timeout = 30000)
	public void rtpCasterStopsAtItsHiddenDataProviderBeforeReachingTheSource() throws Exception
	{
		// an RTSP source: the caster would describe the stream at this address
		assertTrue(appInstance.startMediaCasterStream("rtsp://127.0.0.1:" + source.getLocalPort() + "/live/cam", "rtp"));
		MediaCasterStreamItem item = onlyCaster();
		assertTrue(item.getMediaCaster() instanceof RTPMediaCaster);
		// the class of the session description provider is a hidden string (RTPMediaCaster.java:38, its property name
		// too, :70): Class.forName("") fails (:82), getStreamInfo returns null (:102) and the reconnect thread ends on it
		// (RTPMediaCaster.java:548). No connection, no RTP session, no stream. Names udp://... (MPEG-TS or RTP sent to a
		// port, job 3) take the same path, so neither unicast nor multicast ports are ever bound.
		assertNull(accepted());
		assertTrue(vhost.getRTPContext().getSessions().getSessionIds().isEmpty());
		assertNull(item.getMediaCaster().getStream());
		// the attempt that ended on it leaves the caster free to try again
		RTPMediaCaster caster = (RTPMediaCaster)item.getMediaCaster();
		long firstAttempt = caster.getConnectLastAttempt();
		for (int i = 0; i < 50 && caster.getConnectLastAttempt() == firstAttempt; i++)
		{
			Thread.sleep(200);
			caster.forceReset();
		}
		assertTrue(caster.getConnectLastAttempt() > firstAttempt);
	}

	@Test(timeout = 30000)
	public void shoutcastCasterSendsABareRequestAndDropsTheAnswer() throws Exception
	{
		String name = "http://127.0.0.1:" + source.getLocalPort() + "/stream";
		assertTrue(appInstance.startMediaCasterStream(name, "shoutcast"));
		MediaCasterStreamItem item = onlyCaster();
		IMediaStream stream = item.getMediaCaster().getStream();
		assertSame(stream, appInstance.getStreams().getStream(name));

		Socket s = source.accept();
		try
		{
			s.setSoTimeout(5000);
			byte[] buf = new byte[100];
			int n = s.getInputStream().read(buf);
			// the request line, its header names and line ends are hidden (ShoutCastSessionHandler.java:44-50):
			// the caster sends the path and its own address only, which no Shoutcast server answers
			assertEquals("/stream127.0.0.1", new String(buf, 0, n, "ISO-8859-1"));
			// answered anyway (an ICY header and MP3 frames), the connection's attributes, stored under hidden names
			// that coincide (MediaCasterSessionHandler.java:32-46), give no queue (:79): the caster closes the connection
			byte[] frame = new byte[417];
			frame[0] = (byte)0xff;
			frame[1] = (byte)0xfb;
			frame[2] = (byte)0x90;
			try
			{
				s.getOutputStream().write("ICY 200 OK\r\ncontent-type: audio/mpeg\r\n\r\n".getBytes("ISO-8859-1"));
				for (int i = 0; i < 10; i++)
					s.getOutputStream().write(frame);
				s.getOutputStream().flush();
				assertEquals(-1, s.getInputStream().read(buf));
			}
			catch (java.net.SocketException e)
			{
				// the caster closed the connection while the answer was still being written
			}
			assertTrue(stream.getPlayPackets().isEmpty());
		}
		finally
		{
			s.close();
		}
	}

	@Test(timeout = 30000)
	public void shoutcastDecoderKeepsTheConnectionThroughOccasionalBadFrames() throws Exception
	{
		assertTrue(appInstance.startMediaCasterStream("http://127.0.0.1:" + source.getLocalPort() + "/stream", "shoutcast"));
		Socket s = source.accept();
		s.setSoTimeout(3000);
		s.getInputStream().read(new byte[100]);
		// the caster's own decoder gets no data (its queue is lost, MediaCasterSessionHandler.java:79): one of its own
		// takes an empty header block, then six times thirty good MP3 frames and one bad frame header (bitrate index 0)
		ShoutCastDecoder decoder = new ShoutCastDecoder((ShoutCastReceiver)onlyCaster().getMediaCaster(), null);
		decoder.addData(new byte[] { 10, 10, 10, 10 }, 0, 4);
		byte[] data = new byte[30 * 417 + 4];
		for (int i = 0; i <= 30; i++)
			System.arraycopy(new byte[] { (byte)0xff, (byte)0xfb, (byte)(i < 30 ? 0x90 : 0) }, 0, data, i * 417, 3);
		for (int i = 0; i < 6; i++)
			decoder.addData(data, 0, data.length);
		// good frames between the bad ones: no forced reset, the caster's connection stays open
		try
		{
			s.getInputStream().read();
			fail("connection closed");
		}
		catch (SocketTimeoutException e)
		{
		}
		s.close();
	}

	@Test(timeout = 30000)
	public void shoutcastCasterReconnectsAfterAFailedAttempt() throws Exception
	{
		final java.util.concurrent.Semaphore starts = new java.util.concurrent.Semaphore(0);
		final java.util.concurrent.atomic.AtomicInteger count = new java.util.concurrent.atomic.AtomicInteger();
		appInstance.addMediaCasterListener(new IMediaCasterNotify2()
		{
			public void onConnectStart(IMediaCaster mediaCaster)
			{
				starts.release();
				if (count.incrementAndGet() == 1)
					throw new IllegalStateException("first attempt fails");
			}
			public void onConnectSuccess(IMediaCaster mediaCaster) {}
			public void onConnectFailure(IMediaCaster mediaCaster) {}
			public void onStreamStart(IMediaCaster mediaCaster) {}
			public void onStreamStop(IMediaCaster mediaCaster) {}
			public void onMediaCasterCreate(IMediaCaster mediaCaster) {}
			public void onMediaCasterDestroy(IMediaCaster mediaCaster) {}
			public void onRegisterPlayer(IMediaCaster mediaCaster, com.lanteza.wms.stream.IMediaStreamPlay player) {}
			public void onUnRegisterPlayer(IMediaCaster mediaCaster, com.lanteza.wms.stream.IMediaStreamPlay player) {}
			public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream) {}
		});
		assertTrue(appInstance.startMediaCasterStream("http://127.0.0.1:" + source.getLocalPort() + "/stream", "shoutcast"));
		ShoutCastReceiver caster = (ShoutCastReceiver)onlyCaster().getMediaCaster();
		assertTrue(starts.tryAcquire(10, java.util.concurrent.TimeUnit.SECONDS));
		// the first attempt threw: a reset schedules a new attempt once that reconnect thread has ended
		boolean again = false;
		for (int i = 0; i < 50 && !again; i++)
		{
			caster.resetConnection();
			again = starts.tryAcquire(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		assertTrue(again);
	}

	@Test(timeout = 30000)
	public void streamMonitorKeepsACasterOfAHealthyStreamValid() throws Exception
	{
		new ModuleMediaCasterStreamMonitorAdvanced().onAppStart(appInstance);
		assertTrue(appInstance.startMediaCasterStream("http://127.0.0.1:" + source.getLocalPort() + "/stream", "shoutcast"));
		MediaCaster caster = (MediaCaster)onlyCaster().getMediaCaster();
		// a stream within its start timeout is "not started", a healthy state: the caster stays valid
		assertTrue(caster.validateMediaCaster());
	}

	@Test(timeout = 30000)
	public void liveRepeaterFindsNoServerInItsUrl() throws Exception
	{
		String name = "rtmp://127.0.0.1:" + source.getLocalPort() + "/live/cam";
		assertTrue(appInstance.startMediaCasterStream(name, "liverepeater"));
		MediaCasterStreamItem item = onlyCaster();
		assertTrue(item.getMediaCaster() instanceof LiveMediaStreamReceiver);
		assertNotNull(item.getMediaCaster().getStream());
		// the URL is split into its alternatives at a hidden separator (LiveMediaStreamURL.java:132): single characters,
		// none with a host, so no URL (:230) and LiveMediaStreamReceiver.java:140 never connects
		assertNull(LiveMediaStreamURL.decodeURL(name));
		assertNull(accepted());
	}

	@Test(timeout = 30000)
	public void playerOfAMediaCasterStreamStartsTheDefaultCaster() throws Exception
	{
		appInstance.setStreamType("mediacaster");
		IClient[] c = new IClient[1];
		int playId = LiveStreamJobTest.connectAndCreateStream(vhost, appInstance, c);
		String name = "rtsp://127.0.0.1:" + source.getLocalPort() + "/live/cam";
		ModuleCore.play(c[0], LiveStreamJobTest.function(playId), LiveStreamJobTest.call("play", name));
		IMediaStream playing = appInstance.getStreams().getStream(c[0], playId);
		assertTrue(playing.getPlayer() instanceof MediaStreamMediaCasterPlay);
		// the caster type of the stream type is read under a hidden name, default hidden (MediaStreamMediaCasterPlay.java:20,
		// :29): the caster registered under the empty name, the RTP one, starts for the played name and stops as above
		MediaCasterStreamItem item = onlyCaster();
		assertEquals(name, appInstance.getMediaCasterStreams().getMediaCasterNames().get(0));
		assertTrue(item.getMediaCaster() instanceof RTPMediaCaster);
		assertEquals(1, item.getPlayerCount());
		assertFalse(((MediaStreamMediaCasterPlay)playing.getPlayer()).play());
	}
}

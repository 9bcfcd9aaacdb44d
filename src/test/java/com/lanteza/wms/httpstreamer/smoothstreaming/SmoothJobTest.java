package com.lanteza.wms.httpstreamer.smoothstreaming;

import static org.junit.Assert.*;

import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoJobTest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.MediaReaderH264SmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.SmoothStreamerIndexBaseFrag;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerAdapterSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater.SmoothStreamerLiveRepeaterReceiver;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.multicast.SmoothStreamingMulticastAuthorizers;
import com.lanteza.wms.mediareader.h264.MediaReaderH264Test;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.LiveStreamJobTest;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.mina.common.IoSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Smooth jobs through the server as its start joins them (the helpers of CupertinoJobTest). The multicast
 * authorizers are tested only with a group name that does not resolve: with a group they bind port 9430 on every
 * interface, join the group and echo to it on the default interface, which can't be kept to loopback.
 */
public class SmoothJobTest
{
	private File dir;
	private Socket client;
	private IVHost vhost;

	@Before
	public void setUp() throws Exception
	{
		dir = Files.createTempDirectory("smoothjob").toFile();
		vhost = CupertinoJobTest.startVHost(dir, "smoothjobvh");
		client = new Socket();
	}

	@After
	public void tearDown() throws Exception
	{
		client.close();
		LiveStreamJobTest.stopVHost("smoothjobvh");
		FileUtils.deleteDirectory(dir);
	}

	@Test(timeout = 30000)
	public void fileManifestStopsAtTheHeaderAndTheMediaReader() throws Exception
	{
		IoSession session = CupertinoJobTest.connect(vhost, client);
		// the registered adapter answers every request 404: the request has no header (HTTPRequest.java:191)
		assertTrue(vhost.getHTTPStreamerAdapter("smooth") instanceof HTTPStreamerAdapterSmoothStreamer);
		RtmpResponseMessage response = CupertinoJobTest.get(vhost, session, "smooth", "vod/_definst_/sample.mp4/Manifest");
		assertEquals(404, response.getResponseCode());

		// behind it, the application context the streamer item names and the session's file index
		// (HTTPStreamerAdapterSmoothStreamer.java:764)
		new File(vhost.getHomePath() + "vod").mkdirs();
		IApplicationInstance appInstance = vhost.getApplication("vod").getAppInstance("_definst_");
		Files.write(new File(appInstance.getStreamStoragePath(), "sample.mp4").toPath(), new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
		IHTTPStreamerApplicationContext appContext = appInstance.getHTTPStreamerApplicationContext("smooth", true);
		assertTrue(appContext instanceof HTTPStreamerApplicationContextSmoothStreamer);
		HTTPStreamerSessionSmoothStreamer httpSession = new HTTPStreamerSessionSmoothStreamer();
		httpSession.setAppInstance(appInstance);
		IHTTPStreamerSmoothStreamerIndex index = httpSession.getIndex(httpSession, appContext, "", "sample.mp4", 0, 0);
		// the index entry asks for the reader under the extension and a hidden suffix, that is the plain key
		// (HTTPStreamerSmoothStreamerIndexEntry.java:193): the Cupertino MP4 reader, no Smooth one. The manifest keeps
		// the values its hidden names leave: major version 2, minor version 1, duration 0, and no stream; no fragment
		assertEquals("210\n", index.getPlaylistStr());
		assertNull(index.getFragment(9, 0, 0, true));
	}

	@Test(timeout = 30000)
	public void fileIndexEntryIndexesTheFileAndStopsAtTheBoxNames() throws Exception
	{
		new File(vhost.getHomePath() + "vod").mkdirs();
		IApplicationInstance appInstance = vhost.getApplication("vod").getAppInstance("_definst_");
		MediaReaderH264Test.mp4(new File(appInstance.getStreamStoragePath()), "sample.mp4");
		HTTPStreamerSessionSmoothStreamer httpSession = new HTTPStreamerSessionSmoothStreamer();
		httpSession.setAppInstance(appInstance);
		// behind the hidden suffix of the reader name (HTTPStreamerSmoothStreamerIndexEntry.java:193, the empty key at run
		// time): an entry whose extension is the id the start registers the Smooth reader under
		HTTPStreamerSmoothStreamerIndexEntry entry = new HTTPStreamerSmoothStreamerIndexEntry("sample.mp4", "smooth", "");
		entry.setVideo(true);
		entry.setAudio(true);
		// behind the hidden file reader class (MediaReaderH264.java:96, :147), the reader's open stops at the hidden
		// file mode: the entry has neither video nor audio
		MediaReaderH264Test.fileReaderBehindTheStop(appInstance);
		entry.open(httpSession, appInstance, 2, 1);
		MediaReaderH264SmoothStreamer reader = (MediaReaderH264SmoothStreamer)entry.getMediaReader();
		assertFalse(reader.isOpen());
		assertFalse(entry.isVideo() || entry.isAudio());

		// behind the stops, the reader over the file indexes it for the entry (as open does,
		// HTTPStreamerSmoothStreamerIndexEntry.java:208): a video fragment at each key frame, audio fragments each
		// 2 s (100 ns units), the tracks' durations and bitrates, and the file's SPS and PPS as codec data
		MediaReaderH264Test.openBehindTheStops(reader);
		reader.indexEntry(entry);
		assertTrue(entry.isVideo() && entry.isAudio());
		for (List<SmoothStreamerIndexBaseFrag> frags : Arrays.asList(entry.getVideoFrags(), entry.getAudioFrags()))
		{
			assertEquals(2, frags.size());
			assertEquals(0, frags.get(0).timecode);
			assertEquals(20000000, frags.get(1).timecode);
		}
		assertEquals(40000000, entry.getMediaInfoVideo().getVideoTrackDuration());
		assertEquals(40000000, entry.getMediaInfoAudio().getAudioTrackDuration());
		assertEquals(20 * MediaReaderH264Test.videoSample(0).length * 2, entry.getMediaInfoVideo().getVideoBitrate());
		assertEquals(40 * MediaReaderH264Test.audioSample(0).length * 2, entry.getMediaInfoAudio().getAudioBitrate());
		byte[] privateData = entry.getMediaInfoVideo().getVideoCodecPrivateData();
		assertEquals(0x67, privateData[4]);

		// a fragment's boxes are closed under their hidden names (SmoothStreamingFragmentWriter.java:167, as the live
		// packetizer's are): no fragment is made
		assertNull(entry.getVideoFragment(20000000, false));
		assertNull(entry.getAudioFragment(0, false));
	}

	@Test(timeout = 30000)
	public void publishedLiveStreamMakesNoFragment() throws Exception
	{
		IMediaStream stream = CupertinoJobTest.publish(vhost, "smooth");
		CupertinoJobTest.feed(stream, 0, 9000);
		LiveStreamPacketizerSmoothStreaming packetizer = (LiveStreamPacketizerSmoothStreaming)CupertinoJobTest.packetized(stream, "smooth");
		// the packetizer the adapter looks up (HTTPStreamerAdapterSmoothStreamer.java:653) gets the packets, but
		// stores no fragment (hidden box names, SmoothStreamingFragmentWriter.java:167): nothing to serve
		assertNotNull(packetizer);
		assertNull(packetizer.getVideoPacket(0, false));
		assertNull(packetizer.getAudioPacket(0, false));
		assertEquals(0, packetizer.getPlaylistDuration());
	}

	@Test(timeout = 30000)
	public void liveRepeaterStopsAtTheEdgeStreamName() throws Exception
	{
		IMediaStream stream = CupertinoJobTest.edgeStream(vhost, "smoothrepeater");
		IApplicationInstance edge = stream.getStreams().getAppInstance();
		// the edge starts no pull: no stream type, so no media caster (HTTPStreamerApplicationContextBase.java:27-28)
		assertNull(edge.getHTTPStreamerApplicationContext("smooth", true).getRepeaterMediaCasterDef());
		// the origin has no repeater player to send with (there is none for Smooth)
		assertNull(vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef("smoothrepeater").getLiveRepeaterPlayerClass());
		// and the edge's receiver fails on the media caster id of the stream name (MediaCasterItem.java:117-122)
		try
		{
			new SmoothStreamerLiveRepeaterReceiver().init(stream);
			fail("receiver parsed the stream name");
		}
		catch (StringIndexOutOfBoundsException e)
		{
		}
	}

	@Test(timeout = 30000)
	public void dvrStoreIsServedAsAManifest() throws Exception
	{
		IDvrStreamStore store = CupertinoJobTest.dvrStore(vhost, dir);
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		Field field = HTTPStreamerAdapterBase.class.getDeclaredField("dvrPlayerAdapter");
		field.setAccessible(true);
		DvrPlayerAdapterSmoothStreaming playerAdapter = (DvrPlayerAdapterSmoothStreaming)field.get(vhost.getHTTPStreamerAdapter("smooth"));
		byte[] manifest = playerAdapter.getAbsolutePlaylist(appInstance.getHTTPStreamerApplicationContext("smooth", true), store, new DvrPlaylistRequest());
		// (HTTPStreamerAdapterSmoothStreamer.java:789) every element of the manifest is written with a hidden format
		// string (DvrPlayerAdapterSmoothStreaming.java:61-125): String.format leaves nothing but the line breaks
		char[] lines = new char[28];
		java.util.Arrays.fill(lines, '\n');
		assertEquals(new String(lines), new String(manifest));
		((com.lanteza.wms.dvr.DvrStreamManagerBase)store.getDvrManager()).shutdown();
	}

	private static final String UNKNOWN_GROUP = "smoothgroup.invalid";

	@Test(timeout = 30000)
	public void multicastAuthorizerOfAnUnknownGroupStartsNoThread()
	{
		SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
		long id = authorizers.acquireAuthorizer(UNKNOWN_GROUP);
		try
		{
			// no socket to receive on: the thread would only throw and log, without end
			assertEquals(Thread.State.NEW, authorizers.getAuthorizer(id).getState());
		}
		finally
		{
			authorizers.releaseAuthorizer(id);
		}
	}

	@Test(timeout = 30000)
	public void secondAcquireOfAGroupWaitsForItsInit() throws Exception
	{
		final SmoothStreamingMulticastAuthorizers authorizers = SmoothStreamingMulticastAuthorizers.getInstance();
		final long[] ids = new long[2];
		final CountDownLatch inInit = new CountDownLatch(1);
		final CountDownLatch secondDone = new CountDownLatch(1);
		final Thread first = new Thread(() -> ids[0] = authorizers.acquireAuthorizer(UNKNOWN_GROUP));
		Thread second = new Thread(() -> { ids[1] = authorizers.acquireAuthorizer(UNKNOWN_GROUP); secondDone.countDown(); });
		// the first acquire is held in its authorizer's init, where it logs the group it could not join
		Server.logNotifier = (level, message, stream, category, eventDesc, streamId, userData) -> {
			if (Thread.currentThread() == first && level == Level.ERROR && inInit.getCount() > 0)
			{
				inInit.countDown();
				try { secondDone.await(2, TimeUnit.SECONDS); } catch (InterruptedException e) {}
			}
		};
		try
		{
			first.start();
			assertTrue(inInit.await(5, TimeUnit.SECONDS));
			second.start();
			// the second acquire of the group gets the same authorizer only once its init is done
			assertFalse(secondDone.await(1, TimeUnit.SECONDS));
			first.join();
			second.join();
			assertSame(authorizers.getAuthorizer(ids[0]), authorizers.getAuthorizer(ids[1]));
		}
		finally
		{
			Server.logNotifier = null;
			first.join();
			second.join();
			authorizers.releaseAuthorizer(ids[0]);
			authorizers.releaseAuthorizer(ids[1]);
		}
	}
}

/*
 * Drives the SanJose streamer through a running VHost started with CupertinoJobTest's helpers. It
 * covers an HTTP request for a file manifest, a published live stream and its packetizer, an edge
 * stream for the live repeater, and a DVR store turned into a manifest and a bootstrap box. setUp
 * gives each test a fresh temporary folder, VHost and unconnected client socket. tearDown closes
 * the socket, stops the VHost by the same name and deletes the folder, in that order. The
 * assertions record where each path stops giving output: a 404, null chunk, bootstrap and key, or
 * an exception from the repeater receiver.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming;

import static org.junit.Assert.*;

import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoJobTest;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerAdapterSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater.SanJoseStreamerLiveRepeaterPlayer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater.SanJoseStreamerLiveRepeaterReceiver;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.LiveStreamJobTest;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileWriter;
import java.net.Socket;
import java.nio.file.Files;

import org.apache.mina.common.IoSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * SanJose jobs through the server as its start joins them (the helpers of CupertinoJobTest: a virtual host
 * on a loopback port, a connected client, requests handed to the adapters behind the licence check).
 */
public class SanJoseJobTest
{
	private File dir;
	private Socket client;
	private IVHost vhost;

	@Before
	public void setUp() throws Exception
	{
		dir = Files.createTempDirectory("sanjosejob").toFile();
		vhost = CupertinoJobTest.startVHost(dir, "sanjosejobvh");
		// Left unconnected here; CupertinoJobTest.connect gets it in the tests that need a client.
		client = new Socket();
	}

	@After
	public void tearDown() throws Exception
	{
		client.close();
		// Stopped by the name startVHost was given, so the two strings must stay the same.
		LiveStreamJobTest.stopVHost("sanjosejobvh");
		FileUtils.deleteDirectory(dir);
	}

	@Test(timeout = 30000)
	public void fileManifestStopsAtTheHeaderAndTheMediaReader() throws Exception
	{
		IoSession session = CupertinoJobTest.connect(vhost, client);
		// the registered adapter answers every request 404: the request has no header (HTTPRequest.java:191),
		// so no URL (HTTPStreamerAdapterSanJoseStreamer.java:359)
		assertTrue(vhost.getHTTPStreamerAdapter("sanjose") instanceof HTTPStreamerAdapterSanJoseStreamer);
		RtmpResponseMessage response = CupertinoJobTest.get(vhost, session, "sanjose", "vod/_definst_/sample.mp4/manifest.f4m");
		assertEquals(404, response.getResponseCode());

		// behind it, the application context the streamer item names and the session's file index (:1072)
		new File(vhost.getHomePath() + "vod").mkdirs();
		IApplicationInstance appInstance = vhost.getApplication("vod").getAppInstance("_definst_");
		// An 8 byte MP4 box of size 8 and type ftyp: a file with an MP4 header and no media.
		Files.write(new File(appInstance.getStreamStoragePath(), "sample.mp4").toPath(), new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
		// Looked up under the same sanjose name the adapter is registered under.
		IHTTPStreamerApplicationContext appContext = appInstance.getHTTPStreamerApplicationContext("sanjose", true);
		assertTrue(appContext instanceof HTTPStreamerApplicationContextSanJoseStreamer);
		HTTPStreamerSessionSanJose httpSession = new HTTPStreamerSessionSanJose();
		httpSession.setAppInstance(appInstance);
		IHTTPStreamerSanJoseIndex index = httpSession.getIndex(appContext, httpSession, "sample.mp4", "", "sample.mp4", 0, 0);
		// the item cuts the file name at a hidden parameter marker, at its first character (HTTPStreamerSanJoseIndexItem
		// .java:187-192), and asks for the reader under the extension and a hidden suffix, that is the plain key
		// (:195): the vhost's MP4 reader, no SanJose reader. No fragment is indexed: no bootstrap, no fragment
		HTTPStreamerSanJoseIndex fileIndex = (HTTPStreamerSanJoseIndex)index;
		assertNull(fileIndex.getABSTData("sample.mp4"));
		assertNull(fileIndex.getChunk(0, 0));
	}

	@Test(timeout = 30000)
	public void publishedLiveStreamMakesNoFragmentAndReadsNoKey() throws Exception
	{
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		// Written before the stream is published, so it is already there when the stream starts.
		FileWriter writer = new FileWriter(new File(appInstance.getStreamKeyPath(), "cam"));
		writer.write("sanjosestreaming-aes128-key: 000102030405060708090a0b0c0d0e0f\n");
		writer.close();
		IMediaStream stream = CupertinoJobTest.publish(vhost, "sanjose");
		CupertinoJobTest.feed(stream, 0, 25000);
		// The packetizer registered for the stream under sanjose, cast to the SanJose class for
		// its fragment, bootstrap and key getters.
		LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)CupertinoJobTest.packetized(stream, "sanjose");
		// the packetizer the adapter looks up (HTTPStreamerAdapterSanJoseStreamer.java:598) gets the packets, but
		// makes no fragment (hidden box type, LiveStreamPacketizerSanJose.java:406): no bootstrap to serve
		assertNotNull(packetizer);
		assertNull(packetizer.getChunkByIndex(1));
		assertNull(packetizer.getABSTFullData());
		// the key file's lines are all taken for comments (HTTPStreamerUtils.java:102): no key, nothing for
		// SanJoseEncryptor to do (its cipher name is hidden too, SanJoseEncryptor.java:46)
		assertNull(packetizer.getEncryptionInfo());
	}

	@Test(timeout = 30000)
	public void liveRepeaterStopsAtTheEdgeStreamName() throws Exception
	{
		// the origin's repeater player the start registers is made for origin play streams; it takes the
		// repeater steps from the origin packetizer, which has no fragment to give (see above)
		assertEquals(SanJoseStreamerLiveRepeaterPlayer.class.getName(), vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef("sanjoserepeater").getLiveRepeaterPlayerClass());
		// An edge stream set up for the sanjoserepeater packetizer name.
		IMediaStream stream = CupertinoJobTest.edgeStream(vhost, "sanjoserepeater");
		IApplicationInstance edge = stream.getStreams().getAppInstance();
		// the edge starts no pull: no stream type, so no media caster (HTTPStreamerApplicationContextBase.java:27-28)
		assertNull(edge.getHTTPStreamerApplicationContext("sanjose", true).getRepeaterMediaCasterDef());
		// and its receiver fails on the media caster id of the stream name (MediaCasterItem.java:117-122)
		try
		{
			// The exception is the expected outcome; the empty catch lets the test pass.
			new SanJoseStreamerLiveRepeaterReceiver().init(stream);
			fail("receiver parsed the stream name");
		}
		catch (StringIndexOutOfBoundsException e)
		{
		}
	}

	@Test(timeout = 30000)
	public void dvrStoreIsServedAsManifestAndBootstrap() throws Exception
	{
		IDvrStreamStore store = CupertinoJobTest.dvrStore(vhost, dir);
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		IHTTPStreamerApplicationContext appContext = appInstance.getHTTPStreamerApplicationContext("sanjose", true);
		// The DVR player adapter is read from the private dvrPlayerAdapter field by reflection,
		// with access checks turned off for that field.
		java.lang.reflect.Field field = HTTPStreamerAdapterBase.class.getDeclaredField("dvrPlayerAdapter");
		field.setAccessible(true);
		DvrPlayerAdapterSanJose playerAdapter = (DvrPlayerAdapterSanJose)field.get(vhost.getHTTPStreamerAdapter("sanjose"));
		String manifest = playerAdapter.getPlaylistF4M(appContext, store, new DvrPlaylistRequest());
		// Each call gets its own default request.
		byte[] bootstrap = playerAdapter.getPlaylistAbst(appContext, store, new DvrPlaylistRequest());
		// the manifest: the element and attribute names are hidden, the values remain: the store's name, its
		// duration (20 s) and two bitrates
		assertEquals("\ncam.0\n\n\n\n20\n125000\n125000\n", manifest);
		// the bootstrap box: its size, then (the box type is hidden) version 1, ..., the store name as movie id,
		// ..., and the fragment run: first fragment 1, from 0 ms, 2000 ms each
		assertEquals(bootstrap.length, com.lanteza.util.BufferUtils.byteArrayToInt(bootstrap, 0, 4));
		assertEquals(1, bootstrap[4]);
		// The movie id is stored as a zero terminated string, hence the trailing \0 in the search.
		assertTrue(new String(bootstrap, "ISO-8859-1").contains("cam.0\0"));
		// The last 4 bytes are the duration of the fragment run entry, 2000 ms per fragment.
		assertEquals(2000, com.lanteza.util.BufferUtils.byteArrayToInt(bootstrap, bootstrap.length - 4, 4));
		((com.lanteza.wms.dvr.DvrStreamManagerBase)store.getDvrManager()).shutdown();
	}
}

package com.lanteza.wms.httpstreamer.cupertinostreaming;

import static org.junit.Assert.*;

import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrRecordingTest;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.impl.DvrStreamManager;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderH264Cupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater.CupertinoStreamerLiveRepeaterReceiver;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.h264.MediaReaderH264Test;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.LiveStreamJobTest;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.live.LiveStreamPacketizerRunner;
import com.lanteza.wms.stream.live.MediaStreamLiveRecord;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Cupertino jobs through the server as its start joins them: a virtual host started with a host port,
 * an HTTP client connected to it, its requests handed to the HTTP streamer adapters behind the licence
 * check. The SanJose and Smooth job tests use its helpers.
 */
public class CupertinoJobTest
{
	private File dir;
	private Socket client;
	IVHost vhost;
	IoSession session;

	/** Starts a virtual host listening on a free loopback port (the host port the start adds when its configuration has none). */
	public static IVHost startVHost(File dir, String name) throws Exception
	{
		try (ServerSocket probe = new ServerSocket(0))
		{
			System.setProperty(Server.PROP_PORT, "" + probe.getLocalPort());
		}
		try
		{
			return LiveStreamJobTest.startVHost(dir, name);
		}
		finally
		{
			System.clearProperty(Server.PROP_PORT);
		}
	}

	/** Connects a client to the virtual host's port: returns the server's session of that connection. */
	public static IoSession connect(IVHost vhost, Socket socket) throws Exception
	{
		socket.connect(new InetSocketAddress("127.0.0.1", vhost.getHostPortsList().get(0).getPort()), 5000);
		long end = System.currentTimeMillis() + 5000;
		while (((VHost)vhost).getSessions().isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		return (IoSession)((VHost)vhost).getSessions().get(0);
	}

	/**
	 * An HTTP GET as the decoder hands it on for an HTTP streamer session (protocol 37: RtmpRequestDecoder
	 * .populateMessage, RtmpRequestMessage.decodeHeader), served as ServerHandler.dispatchRequest does it
	 * after the licence check: by the adapter the path leads to, or the one named.
	 */
	public static RtmpResponseMessage get(IVHost vhost, IoSession session, String adapterId, String path)
	{
		byte[] bytes = ("GET /" + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes();
		HostPort hostPort = vhost.getHostPortsList().get(0);
		RtmpRequestMessage request = new RtmpRequestMessage();
		request.setSessionInfo((RtmpSessionInfo)session.getAttribute(""));
		request.setProtocol(37);
		request.setBody(ByteBuffer.wrap(bytes));
		request.setHeaderLength(bytes.length);
		request.setPath(path);
		request.decodeHeader(vhost, null, null, hostPort, path);
		request.setVHost(vhost);
		request.setHostPort(hostPort);
		IHTTPStreamerAdapter adapter = adapterId == null ? request.getHTTPStreamerAdapter() : vhost.getHTTPStreamerAdapter(adapterId);
		RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
		adapter.service(session, request, response);
		return response;
	}

	/**
	 * A live stream "cam" published to the application "live" by an RTMP client, behind the licence check
	 * of its first packet, with the packetizer runner LiveReceiver.initPacketizerRunner would give it for
	 * the packetizer named (LiveReceiver.java:385).
	 */
	public static IMediaStream publish(IVHost vhost, String packetizer) throws Exception
	{
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		appInstance.setStreamType("live");
		IClient[] c = new IClient[1];
		int id = LiveStreamJobTest.connectAndCreateStream(vhost, appInstance, c);
		ModuleCore.publish(c[0], LiveStreamJobTest.function(id), LiveStreamJobTest.call("publish", "cam", "live"));
		IMediaStream stream = appInstance.getStreams().getStream(c[0], id);
		LiveStreamJobTest.behindLicenceCheck(stream);
		Object receiver = field(MediaStreamLiveRecord.class, "liveReceiver").get(stream);
		Field runnerField = field(LiveReceiver.class, "packetizerRunner");
		// the application's packetizer list is split at a hidden separator, one name a character
		// (LiveReceiver.java:358): no packetizer runs for the stream
		assertNull(runnerField.get(receiver));
		LiveStreamPacketizerRunner runner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
		Map<String, ILiveStreamPacketizer> packetizers = new HashMap<String, ILiveStreamPacketizer>();
		packetizers.put(packetizer, null);
		runner.setLiveStreamPacketizers(packetizers);
		runnerField.set(receiver, runner);
		return stream;
	}

	/** Feeds H.264 + AAC packets (key frame each 2 s) to the published stream as the RTMP reader does. */
	public static void feed(IMediaStream stream, long from, long to)
	{
		if (from == 0)
		{
			LiveStreamJobTest.feed(stream, 9, 0, CupertinoPacketizerTest.h264Config());
			LiveStreamJobTest.feed(stream, 8, 0, CupertinoPacketizerTest.AAC_CONFIG);
		}
		for (long tc = from; tc < to; tc += 100)
		{
			LiveStreamJobTest.feed(stream, 9, tc, CupertinoPacketizerTest.h264Frame(tc % 2000 == 0, (int)(tc / 100)));
			LiveStreamJobTest.feed(stream, 8, tc, CupertinoPacketizerTest.aacFrame((int)(tc / 100)));
		}
	}

	static Field field(Class<?> c, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Waits (bounded) until the stream's packetizer runner has handed every packet on: returns the packetizer it made. */
	public static ILiveStreamPacketizer packetized(IMediaStream stream, String packetizer) throws Exception
	{
		Object runner = field(LiveReceiver.class, "packetizerRunner").get(field(MediaStreamLiveRecord.class, "liveReceiver").get(stream));
		List<?> queue = (List<?>)field(LiveStreamPacketizerRunner.class, "packetQueue").get(runner);
		Field running = field(LiveStreamPacketizerRunner.class, "running");
		Object lock = field(LiveStreamPacketizerRunner.class, "lock").get(runner);
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10))
			synchronized(lock)
			{
				if (queue.isEmpty() && !running.getBoolean(runner))
					break;
			}
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), packetizer, false);
	}

	/** A live stream of the edge application fed by its live repeater media caster, with the repeater packetizer named. */
	public static IMediaStream edgeStream(IVHost vhost, String repeater)
	{
		new File(vhost.getHomePath() + "edge").mkdirs();
		IApplicationInstance edge = vhost.getApplication("edge").getAppInstance("_definst_");
		MediaStreamLiveRecord stream = new MediaStreamLiveRecord();
		stream.init(edge.getStreams(), 1, new WMSProperties());
		stream.setName("cam");
		stream.setLiveStreamPacketizer(repeater);
		return stream;
	}

	/**
	 * A DVR store of the live stream "cam", made by the store class the start registers, holding ten 2 s chunks
	 * of video and audio in its manifest (as DvrStreamStoreBase.storeChunks adds them: a time map and a codec
	 * entry first: H.264 320x240 and AAC with their configurations). The manifest's store folder is the temp folder.
	 */
	public static IDvrStreamStore dvrStore(IVHost vhost, File dir)
	{
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		// as the application's configuration would set it up
		appInstance.getDvrApplicationContext().setStoreName("dvrstore");
		appInstance.getDvrApplicationContext().setStorageDir(dir.getAbsolutePath());
		appInstance.setDvrRecorderList("dvr");
		// the DVR classes' settings are hidden: the test hands them in (DvrRecordingTest.dvrStreamManager)
		DvrStreamManager manager = DvrRecordingTest.dvrStreamManager();
		manager.init("cam", "dvrstreamingpacketizer", appInstance, null);
		IDvrStreamStore store = manager.loadArchivedStore("cam.0", new DvrManifestHolder("cam"));
		IDvrManifest manifest = store.getManifest();
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		long utc = 1000000;
		entries.add(new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), 0, 0, 0, utc, new TimeMapRecord(0, 0, utc)));
		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setCodecId(7);
		video.setDisplayWidth(320);
		video.setDisplayHeight(240);
		byte[] config = CupertinoPacketizerTest.h264Config();
		video.setCodecConfig(Arrays.copyOfRange(config, 5, config.length));
		MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
		audio.setCodecId(10);
		audio.setCodecConfig(new byte[]{0x12, 0x10});
		entries.add(new DvrManifestCodecEntry(manifest.getNextCodecIndex(), 0, 0, utc, audio, video));
		for (int i = 0; i < 10; i++)
			for (int type : new int[]{9, 8})
				entries.add(new DvrManifestChunkEntry(type, i, i * 2000L, i * 2000L + 2000, i * 2000L, utc + i * 2000L, new DvrChunkArtifact("", type + "-" + i, 1000)));
		store.addManifestEntries(entries);
		return store;
	}

	@Before
	public void setUp() throws Exception
	{
		dir = Files.createTempDirectory("cupertinojob").toFile();
		vhost = startVHost(dir, "cupertinojobvh");
		client = new Socket();
		session = connect(vhost, client);
	}

	@After
	public void tearDown() throws Exception
	{
		client.close();
		LiveStreamJobTest.stopVHost("cupertinojobvh");
		FileUtils.deleteDirectory(dir);
	}

	@Test(timeout = 30000)
	public void httpRequestsStopAtTheDecoderAndAtTheHeaderCharset() throws Exception
	{
		RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute("");
		client.getOutputStream().write("GET /live/_definst_/cam/playlist.m3u8 HTTP/1.1\r\n\r\n".getBytes());
		long end = System.currentTimeMillis() + 5000;
		while (info.getProtocol() == 0 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		// the HTTP method signatures are hidden strings (RtmpRequestDecoder.java:25-44): a GET is taken for RTMP
		assertEquals(1, info.getProtocol());

		// behind it, as for protocol 37: every path leads to the first adapter of the host port (the filters
		// match any path), which answers 404, as HTTPRequest.java:191 reads the header with a hidden charset
		// name: the request has no header, so no URL (HTTPStreamerAdapterCupertinoStreamer.java:464)
		RtmpResponseMessage response = get(vhost, session, null, "live/_definst_/cam/playlist.m3u8");
		assertTrue(vhost.getHTTPStreamerAdapter("cupertino") instanceof HTTPStreamerAdapterCupertinoStreamer);
		assertEquals(404, response.getResponseCode());
		assertEquals(0, response.getBodyLength());
		assertFalse(info.isPendingRequest());
	}

	@Test(timeout = 30000)
	public void publishedLiveStreamIsPacketizedForTheAdapter() throws Exception
	{
		IMediaStream stream = publish(vhost, "cupertino");
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		feed(stream, 0, 25000);
		// the packetizer the adapter looks the stream up under (its item's packetizer name,
		// HTTPStreamerAdapterCupertinoStreamer.java:1144) holds the playlist and the chunks it would send
		LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)packetized(stream, "cupertino");
		assertFalse(packetizer.isEmptyPlaylist());
		assertEquals("\n10\n1\n10\n1\n10\n2\n", packetizer.getPlaylistStr());
		LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkByFilename("media_1.ts");
		assertEquals(10000, chunk.getDuration());
		assertEquals(0x47, CupertinoPacketizerTest.chunkBytes(chunk)[0] & 0xFF);
		// but the adapter does not take the application for a live one: its packetizer list is split at a
		// hidden separator too (ApplicationInstance.java:2649)
		appInstance.setLiveStreamPacketizerList("cupertino");
		assertFalse(vhost.getHTTPStreamerAdapter("cupertino").isLive(appInstance));
	}

	@Test(timeout = 30000)
	public void keyFileInTheKeyFolderLeavesLiveChunksClear() throws Exception
	{
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		FileWriter writer = new FileWriter(new File(appInstance.getStreamKeyPath(), "cam"));
		writer.write("cupertinostreaming-aes128-key: 000102030405060708090a0b0c0d0e0f\ncupertinostreaming-aes128-url: http://127.0.0.1/key\n");
		writer.close();
		IMediaStream stream = publish(vhost, "cupertino");
		feed(stream, 0, 25000);
		LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)packetized(stream, "cupertino");
		// the packetizer reads the key file as it starts (LiveStreamPacketizerCupertino.java:328), but every line is
		// taken for a comment (hidden prefix, HTTPStreamerUtils.java:102): no key, so the playlist names none and
		// the chunks are sent clear (a key would still stop at the hidden cipher name, CupertinoEncryptor.java:49)
		LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkByFilename("media_1.ts");
		assertEquals("", chunk.getEncUrl());
		assertEquals(0x47, CupertinoPacketizerTest.chunkBytes(chunk)[0] & 0xFF);
		assertEquals("\n10\n1\n10\n1\n10\n2\n", packetizer.getPlaylistStr());
	}

	@Test(timeout = 30000)
	public void fileChunkComesFromTheCupertinoReader() throws Exception
	{
		new File(vhost.getHomePath() + "vod").mkdirs();
		IApplicationInstance appInstance = vhost.getApplication("vod").getAppInstance("_definst_");
		MediaReaderH264Test.mp4(new File(appInstance.getStreamStoragePath()), "sample.mp4");
		HTTPStreamerAdapterCupertinoStreamer adapter = (HTTPStreamerAdapterCupertinoStreamer)vhost.getHTTPStreamerAdapter("cupertino");
		// the application's HTTP streamer list is split at a hidden separator (ApplicationInstance.java:2734):
		// the adapter finds no application context for it (HTTPStreamerAdapterBase.java:593)
		appInstance.setHTTPStreamerList("cupertino");
		assertNull(adapter.getHTTPStreamerAppContext(vhost, "vod", "_definst_", "cupertino", true));

		// behind it, the context the vhost's streamer item names, and the session's file index (onPlaylist,
		// HTTPStreamerAdapterCupertinoStreamer.java:788)
		IHTTPStreamerApplicationContext appContext = appInstance.getHTTPStreamerApplicationContext("cupertino", true);
		assertTrue(appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer);
		HTTPStreamerSessionCupertino httpSession = new HTTPStreamerSessionCupertino();
		httpSession.setAppInstance(appInstance);
		assertTrue(HTTPStreamerSessionCupertino.doesFileExist(appContext, "sample.mp4", "", "sample.mp4"));
		// an empty name is the content folder itself, which is no file
		assertFalse(HTTPStreamerSessionCupertino.doesFileExist(appContext, "", "", ""));
		// the file index asks for the reader under the extension and a hidden suffix (HTTPStreamerCupertinoIndexFile
		// .java:194), that is under the empty key: the Cupertino MP4 reader. Its init finds no file reader class (hidden
		// name, MediaReaderH264.java:96, :147) and its open then fails (:155): the index keeps no reader. Behind that,
		// its open stops at the hidden file mode: the index has no chunk, its playlist only the target duration
		MediaReaderH264Test.fileReaderBehindTheStop(appInstance);
		IHTTPStreamerCupertinoIndex index = httpSession.getIndex(appContext, httpSession, "sample.mp4", "", "sample.mp4", 0, 0);
		MediaReaderH264Cupertino reader = (MediaReaderH264Cupertino)((HTTPStreamerCupertinoIndexFile)index).getMediaReader();
		assertFalse(reader.isOpen());
		assertNull(index.getChunk("media_1.ts", false));
		assertEquals("10\n", index.getPlaylistStr(false));
		assertTrue(httpSession.containsIndex("sample.mp4|0|0"));

		// behind the stops, the reader over the file indexes it again (as getIndex does, HTTPStreamerSessionCupertino
		// .java:158): one chunk for the 4 s, whose TS packets carry the file's first key frame
		MediaReaderH264Test.openBehindTheStops(reader);
		((HTTPStreamerCupertinoIndexFile)index).indexFile(httpSession);
		LiveStreamPacketizerCupertinoChunk chunk = index.getChunk("media_1.ts", false);
		assertEquals(4000, chunk.getDuration());
		byte[] bytes = CupertinoPacketizerTest.chunkBytes(chunk);
		assertEquals(0x47, bytes[0] & 0xFF);
		byte[] keyFrame = MediaReaderH264Test.videoSample(0);
		assertTrue(new String(bytes, "ISO-8859-1").contains(new String(keyFrame, 4, keyFrame.length - 4, "ISO-8859-1")));
	}

	@Test(timeout = 30000)
	public void edgeRepeaterHasNoOriginToPullFrom() throws Exception
	{
		IMediaStream stream = edgeStream(vhost, "cupertinorepeater");
		IApplicationInstance edge = stream.getStreams().getAppInstance();
		// the edge would pull the stream with the media caster its stream type names, but the stream type's
		// property name is hidden (HTTPStreamerApplicationContextBase.java:27-28): no stream type, no media caster,
		// so the adapter starts no pull (HTTPStreamerAdapterBase.java:317)
		IHTTPStreamerApplicationContext appContext = edge.getHTTPStreamerApplicationContext("cupertino", true);
		assertNull(appContext.getRepeaterMediaCasterDef());
		// and the origin has nothing to send: the Cupertino repeater names no player class (the code has
		// none), so MediaStreamHTTPStreamerRepeaterOriginPlay.initLiveStreamRepeating finds none
		assertNull(vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef("cupertinorepeater").getLiveRepeaterPlayerClass());

		// the edge's receiver, made for the edge stream, parses the media caster id of the stream name: its
		// marker and separators are hidden (MediaCasterItem.java:117-122), so every name fails there
		try
		{
			new CupertinoStreamerLiveRepeaterReceiver().init(stream);
			fail("receiver parsed the stream name");
		}
		catch (StringIndexOutOfBoundsException e)
		{
		}
		assertNull(edge.getStreams().getLiveStreamPacketizer("cam", "cupertinorepeater", false));
	}

	@Test(timeout = 30000)
	public void dvrStoreIsServedAsAnAbsolutePlaylist() throws Exception
	{
		IDvrStreamStore store = dvrStore(vhost, dir);
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		Object playerAdapter = field(HTTPStreamerAdapterBase.class, "dvrPlayerAdapter").get(vhost.getHTTPStreamerAdapter("cupertino"));
		// the DVR query parameter's name is hidden (HTTPStreamerAdapterBase.java:224): a request is a DVR one
		// only when a parameter has an empty name; behind it, the adapter's DVR player adapter gives the playlist
		// of the whole store (HTTPStreamerAdapterCupertinoStreamer.java:1121)
		byte[] playlist = ((DvrPlayerAdapterCupertino)playerAdapter).getAbsolutePlaylist(
			appInstance.getHTTPStreamerApplicationContext("cupertino", true), store, new DvrPlaylistRequest(), null);
		// target duration (DvrPlayerAdapterCupertino.computeTargetDuration takes 2 s to 3), first sequence number,
		// then the duration of each chunk; the tags and the chunk URLs are hidden strings, so only the numbers remain
		StringBuilder expected = new StringBuilder("3\n0\n");
		for (int i = 0; i < 10; i++)
			expected.append("2\n\n");
		assertEquals(expected.toString(), new String(playlist));
		((DvrStreamManagerBase)store.getDvrManager()).shutdown();
	}

	@Test(timeout = 30000)
	public void dvrRepeaterCarriesEntriesOfMoreThan64K() throws Exception
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int i = 0; i < 1200; i++)
			entries.add(new DvrManifestChunkEntry(9, i, i * 2000L, i * 2000L + 2000, i * 2000L, i * 2000L, new DvrChunkArtifact("", "9-" + i, 1000)));
		DvrRepeaterHolderSerialized sent = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, 1, "cam", entries).serialize(null);
		assertTrue(sent.hlen > 65535);
		DvrRepeaterHolder received = DvrRepeaterHolder.deserialize(sent.header, sent.hoffset, sent.hlen);
		assertEquals(1200, received.getManifestEntries().size());
	}
}

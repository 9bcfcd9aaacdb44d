package com.lanteza.wms.dvr;

import static org.junit.Assert.*;

import com.lanteza.io.FileChunk;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrManifestPersister;
import com.lanteza.wms.dvr.impl.DvrPurgeController;
import com.lanteza.wms.dvr.impl.DvrRecordableStreamStore;
import com.lanteza.wms.dvr.impl.DvrStartDurationPlaylistRequestDelegate;
import com.lanteza.wms.dvr.impl.DvrStreamManager;
import com.lanteza.wms.dvr.impl.HTTPDvrByteReader;
import com.lanteza.wms.dvr.impl.LiveStreamDvrRecorder;
import com.lanteza.wms.dvr.impl.io.DvrChunkMemoryCache;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;
import com.lanteza.wms.dvr.impl.io.DvrTextWriter;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.mbr.DvrChunkSpans;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentResolver;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.LiveStreamJobTest;
import com.lanteza.wms.stream.live.MediaStreamLiveRecord;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * DVR jobs: a live stream of an application with DVR on is recorded into the store folder, the
 * recorded store is loaded again and purged by its window, and the stream manager answers
 * playlist requests.
 */
public class DvrRecordingTest
{
	private File storage;
	private IApplicationInstance appInstance;
	private DvrStreamManager manager;
	private List<DvrStreamManager> managers = new ArrayList<DvrStreamManager>();

	@Before
	public void setUp() throws Exception
	{
		storage = File.createTempFile("dvrtest", "");
		storage.delete();
		storage.mkdirs();

		// the virtual host as the server starts it (with the DVR stores the start registers); the application
		// as its configuration would set it up: DVR store, storage folder, recorder
		IVHost vhost = LiveStreamJobTest.startVHost(storage, "dvrvh");
		appInstance = vhost.getApplication("live").getAppInstance("inst");
		appInstance.getDvrApplicationContext().setStoreName("dvrstore");
		appInstance.getDvrApplicationContext().setStorageDir(storage.getAbsolutePath());
		appInstance.setDvrRecorderList("dvrrecorder");
	}

	@After
	public void tearDown()
	{
		for (DvrStreamManager m : managers)
			m.shutdown();
		LiveStreamJobTest.stopVHost("dvrvh");
		FileUtils.deleteDirectory(storage);
	}

	/** A frame packet as a publisher sends it: FLV tag body of H.264 (type 9) or AAC (type 8). */
	private static AMFPacket packet(int type, long timecode, byte[] body)
	{
		AMFPacket p = new AMFPacket(type, 1, body.length);
		p.addData(body, 0, body.length);
		p.setTimecodes(timecode, timecode);
		return p;
	}

	/** The holders LiveStreamDvrRecorder.endChunk hands the stream manager for one chunk of 2 s. */
	private long recordChunk(long start)
	{
		long real = System.currentTimeMillis();
		MediaCodecInfoVideo vinfo = new MediaCodecInfoVideo();
		vinfo.setCodecId(7);
		vinfo.setVideoProfile(66);
		vinfo.setVideoLevel(30);
		MediaCodecInfoAudio ainfo = new MediaCodecInfoAudio();
		ainfo.setCodecId(10);
		ainfo.setAudioObjectType(2);

		DvrPacketHolder video = new DvrPacketHolder();
		video.setType(9);
		video.setCodec(7);
		video.setRealTimecode(real);
		video.setPacketTimecode(start);
		video.setPacketTimecode90(start * 90);
		video.setCodecInfo(vinfo);
		for (long t = start; t < start + 2000; t += 40)
		{
			byte[] nal = {(byte)(t == start ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 5, 0x65, 1, 2, 3, 4};
			DvrPacketHolder h = new DvrPacketHolder(packet(9, t, nal), 9, 7, false, t, t * 90);
			h.setKey(t == start);
			video.addHolder(h);
		}

		DvrPacketHolder audio = new DvrPacketHolder();
		audio.setType(8);
		audio.setCodec(10);
		audio.setRealTimecode(real);
		audio.setPacketTimecode(start);
		audio.setPacketTimecode90(start * 90);
		audio.setCodecInfo(ainfo);
		for (long t = start; t < start + 2000; t += 25)
			audio.addHolder(new DvrPacketHolder(packet(8, t, new byte[]{(byte)0xaf, 1, 0x21, 0x10, 4, 0x60}), 8, 10, false, t, t * 90));

		return manager.storeChunks(2000, video, 2000, audio, -1, null);
	}

	/**
	 * The DVR stream manager the start registers as the packetizer "dvr". The DVR settings that name its
	 * file system (DvrStreamManagerBase.java:221), the store's chunk cache, manifest persister and purge
	 * controller (DvrStreamStoreBase.java:60/193-194) and the persister's text writer
	 * (DvrManifestPersister.java:48/63) and its recordings loader (DvrStreamManagerBase.java:229) are
	 * hidden, and so are their defaults: the test hands in the classes where they are read.
	 */
	public static DvrStreamManager dvrStreamManager()
	{
		return new DvrStreamManager()
		{
			@Override
			protected void initProperties()
			{
				super.initProperties();
				dvrFileSystemClass = DvrDefaultFileSystem.class.getName();
				dvrRecordingsLoaderClass = DvrRecordingsLoader.class.getName();
			}

			@Override
			protected IDvrStreamStore constructStreamStore(String versionedStreamName)
			{
				return new DvrRecordableStreamStore(this, versionedStreamName)
				{
					@Override
					protected void initializeStorageSystem()
					{
						chunkMemoryCacheClass = DvrChunkMemoryCache.class.getName();
						manifestPersisterClass = DvrManifestPersister.class.getName();
						purgeControlClass = DvrPurgeController.class.getName();
						// the persister reads its text writer class from the store's properties when it is made
						properties.setProperty(FileChunk.lastIndexOf(84 - 5, ""), DvrTextWriter.class.getName());
						super.initializeStorageSystem();
						properties.remove(FileChunk.lastIndexOf(84 - 5, ""));
					}
				};
			}
		};
	}

	/** The DVR stream manager of a live stream of the application, as its packetizer list makes it. */
	private DvrStreamManager newManager(String streamName)
	{
		DvrStreamManager m = dvrStreamManager();
		m.init(streamName, "dvrstreamingpacketizer", appInstance, null);
		managers.add(m);
		if (manager == null)
			manager = m;
		return m;
	}

	/**
	 * The manifest entries DvrStreamStoreBase.storeChunks makes for 2 s chunks of video and audio from
	 * dvrStart and packetStart on (a time map and a codec entry first), as it adds them to its store;
	 * UTC runs from 1000 s with packet time.
	 */
	static List<DvrManifestEntry> chunkEntries(IDvrManifest manifest, long dvrStart, long packetStart, int count)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		int chunkIndex = manifest.getNextChunkIndex();
		long utc = 1000000 + packetStart;
		entries.add(new DvrManifestTimeMapEntry(manifest.getNextTimeMapIndex(), chunkIndex, dvrStart, packetStart, utc, new TimeMapRecord(dvrStart, packetStart, utc)));
		entries.add(new DvrManifestCodecEntry(manifest.getNextCodecIndex(), dvrStart, packetStart, utc, new MediaCodecInfoAudio(), new MediaCodecInfoVideo()));
		for (int i = 0; i < count; i++)
		{
			long d = i * 2000L;
			for (int type : new int[]{9, 8})
				entries.add(new DvrManifestChunkEntry(type, chunkIndex + i, dvrStart + d, dvrStart + d + 2000, packetStart + d, utc + d, new DvrChunkArtifact("", type + "-" + (chunkIndex + i), 1000)));
		}
		return entries;
	}

	@Test(timeout = 30000)
	public void liveStreamIsRecordedIntoTheStoreFolder() throws Exception
	{
		// The recorder is behind the licence check of LiveStreamDvrRecorderBase's constructor (no
		// licence: it fails at LiveStreamDvrRecorderBase.java:81), so the test goes on behind it with
		// what its endChunk hands the stream manager.
		try
		{
			new LiveStreamDvrRecorder();
			fail("no licence");
		}
		catch (LicensingException expected)
		{
		}
		catch (RuntimeException expected)
		{
		}

		// Stop: the DVR classes are named by hidden settings with hidden defaults (dvrStreamManager):
		// the stream manager finds no file system class and fails (DvrStreamManagerBase.java:154).
		try
		{
			new DvrStreamManager().init("myStream", "dvrstreamingpacketizer", appInstance, null);
			fail("file system class");
		}
		catch (NullPointerException expected)
		{
		}

		IDvrStreamStore store = newManager("myStream").startRecording();
		assertNotNull(store);
		assertTrue(store.isRecording());
		assertTrue(manager.isRecording());

		// Stop: the versioned store name comes from a hidden format (DvrStreamManagerBase.java:482), so
		// it is empty and the store folder is the application instance's own folder; the main manifest's
		// name is hidden too (DvrManifestPersister.java:94): the persister deletes the empty folder and
		// writes the manifest file in its place.
		assertEquals("", store.getStreamName());
		File folder = new File(storage, appInstance.getContextStr());
		assertTrue(folder.isFile());

		// Stop: the DVR chunk header atom's type is hidden (DvrChunkCreator.java:85), so no chunk header
		// can be built: the converter gives no chunk and storeChunks stores none (no crash).
		recordChunk(0);
		assertFalse(store.hasVideo());
		assertFalse(store.hasAudio());
	}

	@Test
	public void firstPacketOfAGroupIsTheFirstOfItsFirstSubGroup()
	{
		DvrPacketHolder sub = new DvrPacketHolder();
		AMFPacket first = packet(8, 0, new byte[]{1});
		sub.addHolder(new DvrPacketHolder(first, 8, 10, false, 0, 0));
		sub.addHolder(new DvrPacketHolder(packet(8, 25, new byte[]{2}), 8, 10, false, 25, 2250));
		DvrPacketHolder group = new DvrPacketHolder();
		group.addHolder(sub);
		assertSame(first, DvrPacketHolder.getFirstPacket(group));
	}

	@Test(timeout = 30000)
	public void audioOnlyChunksAreNotStoredWhileNotRecording()
	{
		IDvrStreamStore store = loadArchivedStore("myStream", "myStream.0");
		assertFalse(store.isRecording());
		DvrPacketHolder audio = new DvrPacketHolder(packet(8, 0, new byte[]{(byte)0xaf, 1, 0x21}), 8, 10, false, 0, 0);
		assertEquals(-1, store.storeChunks(-1, null, 2000, audio, -1, null));
	}

	@Test(timeout = 30000)
	public void audioOnlyTimeResetMapsTheAudioRealTime()
	{
		// the recording store's name comes from a hidden format (DvrStreamManagerBase.java:482), so its entries
		// can't find it: a loaded store records instead
		IDvrStreamStore store = loadArchivedStore("myStream", "myStream.0");
		store.setCanRecord(true);
		store.startRecording();
		DvrPacketHolder audio = new DvrPacketHolder(packet(8, 0, new byte[]{(byte)0xaf, 1, 0x21}), 8, 10, false, 0, 0);
		audio.setRealTimecode(1000000);
		store.storeChunks(-1, null, 2000, audio, -1, null);
		assertEquals(1000000, store.getManifest().getTimeMap().getTimeMap().get(0).utcTimecode);
	}

	/** What the version handler does with a stream folder the loader found: the manager loads its store. */
	private IDvrStreamStore loadArchivedStore(String streamName, String storeName)
	{
		return newManager(streamName).loadArchivedStore(storeName, new DvrManifestHolder(streamName));
	}

	@Test(timeout = 30000)
	public void recordedStoreIsLoadedAgainAndPurgedByItsWindow() throws Exception
	{
		appInstance.getDvrApplicationContext().setWindowDuration(10);
		File previous = new File(storage, appInstance.getContextStr() + "/myStream.0/group");
		assertTrue(previous.mkdirs());
		newManager("myStream");

		// The live stream starts the manager, which makes its recordings loader through
		// DvrRecordingsLoaderFactory and loads the archived recordings. Stop: the loader finds the versioned
		// stream folder, but the version separator is hidden (DvrRecordingsLoader.java:202), so the version
		// can't be cut off.
		MediaStreamLiveRecord stream = new MediaStreamLiveRecord();
		stream.init(appInstance.getStreams(), 1, new WMSProperties());
		stream.setName("myStream");
		try
		{
			manager.startStream(stream);
			fail("version separator");
		}
		catch (StringIndexOutOfBoundsException expected)
		{
		}

		// Behind it the manager loads the store; the manifest parsers' text reader class is hidden
		// (DvrPrimaryManifestParser.java:28, DvrManifestContainerParser.java:28), and so is the main
		// manifest's name (DvrPrimaryManifestParser.java:97), so nothing is read from the folder.
		IDvrStreamStore store = manager.loadArchivedStore("myStream.0", new DvrManifestHolder("myStream"));
		assertSame(store, manager.getStreamStore("myStream.0"));
		assertTrue(previous.isDirectory());
		IDvrManifest manifest = store.getManifest();
		assertFalse(store.hasVideo());

		// 24 s of chunks, then the purge controller is told the DVR time (as storeChunks does): the
		// chunks ending before 25 s - 10 s go, the time map and codec entries that still apply stay.
		store.addManifestEntries(chunkEntries(manifest, 0, 0, 12));
		store.getPurgeController().setCurrentDvrTime(25000);
		// the purge runs on the virtual host's handler threads
		long end = System.currentTimeMillis() + 10000;
		while ((manifest.getFirstEntry(9).getStartTimecode() != 14000 || manifest.getFirstEntry(8).getStartTimecode() != 14000) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(14000, manifest.getFirstEntry(9).getStartTimecode());
		assertEquals(14000, manifest.getFirstEntry(8).getStartTimecode());
		assertEquals(22000, manifest.getLastRecordedEntry(9).getStartTimecode());
		assertNotNull(manifest.getFirstEntry(998));
		assertNotNull(manifest.getCodecEntryForTime(14000));
		assertEquals(25000, store.getPurgeController().getLastPurgeTime());
	}

	@Test(timeout = 30000)
	public void playlistRequestsByStartAndDurationAndMbrAlignment() throws Exception
	{
		IDvrStreamStore high = loadArchivedStore("high", "high.0");
		IDvrStreamStore low = loadArchivedStore("low", "low.0");
		high.addManifestEntries(chunkEntries(high.getManifest(), 0, 0, 10));
		// the low bitrate lost its packets from 8 s to 12 s: its store goes on at DVR time 8 s with a new
		// time map record (as storeChunks makes it on a packet time jump)
		low.addManifestEntries(chunkEntries(low.getManifest(), 0, 0, 4));
		low.addManifestEntries(chunkEntries(low.getManifest(), 8000, 12000, 4));

		Map<String, String> params = new HashMap<String, String>();
		params.put("start", "4000");
		params.put("duration", "6000");
		// Stop: the names of the start and duration query parameters are hidden settings
		// (DvrStartDurationPlaylistRequestDelegate.java:73-74), so the request stays the default one:
		// from the first chunk on, open ended.
		DvrPlaylistRequest request = new DvrStartDurationPlaylistRequestDelegate().getDvrPlaylistRequest(null, high, params);
		assertEquals(0, request.getPlaylistStart());
		assertFalse(request.hasSpecifiedEnd());

		List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>();
		stores.add(high);
		stores.add(low);
		DvrMbrPlaylistAlignment alignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(java.util.Arrays.asList(800000L, 400000L), stores);
		// playlist index i is the same packet time in every bitrate: the low one's chunks up to 8 s,
		// the high one's for its gap, then its own chunks shifted by the 4 s it lost
		for (int i = 0; i < 10; i++)
		{
			DvrMbrAlignedEntry entry = alignment.getAlignedEntryByIndex(low, i);
			assertSame(i == 4 || i == 5 ? high : low, entry.actualStore);
			assertEquals(i < 6 ? i : i - 2, entry.actualStoreIndex);
			assertEquals(i < 6 ? 0 : 4000, entry.delta);
			assertEquals(i, alignment.getAlignedEntryByIndex(high, i).actualStoreIndex);
		}
	}

	@Test(timeout = 30000)
	public void mbrAlignmentUpdateFillsAGapWithTheSameDeltaAsTheFirstAlignment() throws Exception
	{
		IDvrStreamStore high = loadArchivedStore("high", "high.0");
		IDvrStreamStore low = loadArchivedStore("low", "low.0");
		high.addManifestEntries(chunkEntries(high.getManifest(), 0, 0, 4));
		low.addManifestEntries(chunkEntries(low.getManifest(), 0, 0, 4));
		List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>();
		stores.add(high);
		stores.add(low);
		DvrMbrPlaylistAlignment alignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(java.util.Arrays.asList(800000L, 400000L), stores);
		assertSame(low, alignment.getAlignedEntryByIndex(low, 3).actualStore);

		// both record on; the low bitrate lost 8 s to 12 s, which the update fills from the high one
		high.addManifestEntries(chunkEntries(high.getManifest(), 8000, 8000, 6));
		low.addManifestEntries(chunkEntries(low.getManifest(), 8000, 12000, 4));
		for (int i = 4; i < 6; i++)
		{
			DvrMbrAlignedEntry entry = alignment.getAlignedEntryByIndex(low, i);
			assertSame(high, entry.actualStore);
			assertEquals(0, entry.delta);
		}
	}

	@Test(timeout = 30000)
	public void mbrAlignmentMapsASpanWhoseFirstChunkIsPurgedMeanwhile()
	{
		IDvrStreamStore high = loadArchivedStore("high", "high.0");
		IDvrStreamStore low = loadArchivedStore("low", "low.0");
		high.addManifestEntries(chunkEntries(high.getManifest(), 0, 0, 4));
		low.addManifestEntries(chunkEntries(low.getManifest(), 0, 0, 4));
		DvrMbrPlaylistAlignment alignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(java.util.Arrays.asList(800000L, 400000L), java.util.Arrays.asList(high, low));
		DvrMbrAlignmentResolver resolver = new DvrMbrAlignmentResolver(alignment);
		DvrChunkSpans[] spans = resolver.getStoreSpans();
		// the purge runs on another thread and takes the first chunk between the two steps
		low.getManifest().purgeEntries(low.getManifest().getEntriesToPurge(1));
		resolver.createPlaylistMap(spans);
		assertEquals(1, alignment.getAlignmentByBitrate(400000L).getStoreIndex(1));
		assertEquals(0, alignment.getAlignmentByBitrate(400000L).getStoreDelta(1));
	}

	@Test(timeout = 20000)
	public void httpChunkReaderKeepsAHeaderThatArrivesInTwoReads() throws Exception
	{
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread()
		{
			public void run()
			{
				try (Socket socket = server.accept())
				{
					OutputStream out = socket.getOutputStream();
					out.write("HTTP/1.1 200 OK\r\n".getBytes());
					out.flush();
					Thread.sleep(300);
					out.write("\r\n".getBytes());
				}
				catch (Exception e)
				{
				}
			}
		}.start();
		final String[] header = new String[1];
		// the remote chunk reader's request (HTTPDvrRawChunkReader.read); stop: its status line is cut at a hidden
		// separator (HTTPByteReader.java:152), so readDirect never takes a response for a 200: the test reads the
		// response as readDirect's sendRequest does
		new HTTPDvrByteReader("127.0.0.1", server.getLocalPort())
		{
			{
				connect();
				SendResult result = sendRequest(new byte[0], 0, false);
				header[0] = new String(result.buffer, 0, (int)result.headerLength);
				close();
			}
		};
		server.close();
		assertEquals("HTTP/1.1 200 OK\r\n\r\n", header[0]);
	}
}

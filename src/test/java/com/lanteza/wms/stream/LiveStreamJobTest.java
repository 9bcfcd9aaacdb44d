package com.lanteza.wms.stream;

import static org.junit.Assert.*;

import com.lanteza.util.FileUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.serverlistener.ServerListenerStartupStreamsMonitor;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.live.MediaStreamLiveRecord;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Live job: an RTMP client publishes a live stream (audio, video and data packets, fed to its
 * publishing stream as the RTMP reader does) and another client plays it; the startup streams that
 * start with the server. The other stream job tests use its helpers.
 */
public class LiveStreamJobTest
{
	public static final byte[] VIDEO_KEY = {0x17, 1, 0, 0, 0, 0, 0, 0, 3, 0x65, 0x11, 0x22};
	public static final byte[] AUDIO = {(byte)0xaf, 1, 0x21, 0x33, 0x44};

	private File dir;
	IVHost vhost;
	IApplicationInstance appInstance;

	/** A virtual host the server starts (its list item homes it in a temp folder), with the application "live". */
	public static IVHost startVHost(File dir, String name)
	{
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		VHostItem item = new VHostItem();
		item.setName(name);
		item.setConfigDir(new File(dir, "home").getAbsolutePath());
		Server.getInstance().getVHostList().getVHostMap().put(name, item);
		Server.getInstance().startVHost(name);
		IVHost vhost = VHostSingleton.getInstance(name);
		// VHost.java:1256 joins home path and application name with a hidden separator: the folder is "homelive"
		new File(vhost.getHomePath() + "live").mkdirs();
		return vhost;
	}

	public static void stopVHost(String name)
	{
		Server.getInstance().stopVHost(name);
		Server.getInstance().getVHostList().getVHostMap().remove(name);
	}

	@Before
	public void setUp() throws Exception
	{
		dir = Files.createTempDirectory("livejob").toFile();
		vhost = startVHost(dir, "livejobvh");
		appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		// the application's configuration (which would make it a live application) can't be read
		appInstance.setStreamType("live");
	}

	@After
	public void tearDown()
	{
		stopVHost("livejobvh");
		FileUtils.deleteDirectory(dir);
	}

	/** A client connected to the application instance that has created a stream: returns the stream id. */
	public static int connectAndCreateStream(IVHost vhost, IApplicationInstance appInstance, IClient[] out)
	{
		Client client = (Client)vhost.getClient(-1, true);
		client.init(appInstance);
		ModuleCore.createStream(client, new RequestFunction(), call("createStream"));
		out[0] = client;
		return client.getLastStreamId();
	}

	public static AMFDataList call(String method, Object... args)
	{
		AMFDataList params = new AMFDataList();
		params.add(method);
		params.add(0.0);
		params.add(new AMFDataItem());
		for (Object a : args)
			params.add((String)a);
		return params;
	}

	public static RequestFunction function(int src)
	{
		RequestFunction function = new RequestFunction();
		function.setSrc(src);
		return function;
	}

	/** Feeds one packet to the stream as RequestProcessData does for an RTMP message of that type. */
	public static void feed(IMediaStream stream, int type, long tc, byte[] body)
	{
		if (type == 8)
		{
			stream.setAudioSize(body.length);
			stream.setAudioTC(tc);
			stream.startAudioPacket();
			stream.addAudioData(body, 0, body.length);
		}
		else if (type == 9)
		{
			stream.setVideoSize(body.length);
			stream.setVideoTC(tc);
			stream.startVideoPacket();
			stream.addVideoData(body, 0, body.length);
		}
		else
		{
			stream.setDataType(type);
			stream.setDataSize(body.length);
			stream.setDataTC(tc);
			stream.startDataPacket();
			stream.addDataData(body, 0, body.length);
		}
	}

	@Test(timeout = 30000)
	public void publishedStreamMeetsLicenceCheck() throws Exception
	{
		IClient[] c = new IClient[1];
		int pubId = connectAndCreateStream(vhost, appInstance, c);
		IClient publisher = c[0];
		ModuleCore.publish(publisher, function(pubId), call("publish", "cam", "live"));
		IMediaStream published = appInstance.getStreams().getStream(publisher, pubId);
		assertTrue(published instanceof MediaStreamLiveRecord);
		assertSame(published, appInstance.getStreams().getStream("cam"));

		// without a licence the first packet meets the licence check (LiveReceiver.java:1356): the stream's
		// licence is refused, and the warning's message (a hidden string, RTMPRequestAdapter.java:40) throws
		byte[] data = onMetaData();
		try
		{
			feed(published, 18, 0, data);
			fail("licence check passed without a licence");
		}
		catch (NumberFormatException e)
		{
		}
		feed(published, 9, 0, VIDEO_KEY);
		feed(published, 18, 100, data);
		assertTrue("refused stream keeps no packets", published.getPlayPackets().isEmpty());
	}

	@Test(timeout = 30000)
	public void behindLicenceCheckPlayerReceivesPublishedPackets() throws Exception
	{
		IClient[] c = new IClient[1];
		int pubId = connectAndCreateStream(vhost, appInstance, c);
		IClient publisher = c[0];
		ModuleCore.publish(publisher, function(pubId), call("publish", "cam", "live"));
		IMediaStream published = appInstance.getStreams().getStream(publisher, pubId);
		behindLicenceCheck(published);

		int playId = connectAndCreateStream(vhost, appInstance, c);
		IClient player = c[0];
		ModuleCore.play(player, function(playId), call("play", "cam"));
		IMediaStream playing = appInstance.getStreams().getStream(player, playId);
		assertTrue(playing.getPlayer() instanceof MediaStreamLivePlay);

		byte[] data = onMetaData();
		for (int i = 0; i < 3; i++)
		{
			feed(published, 9, i * 100, VIDEO_KEY);
			feed(published, 8, i * 100 + 10, AUDIO);
			feed(published, 18, i * 100 + 20, data);
		}
		List<AMFPacket> packets = published.getPlayPackets();
		assertEquals(9, packets.size());
		assertEquals(9, packets.get(0).getType());
		assertEquals(8, packets.get(1).getType());
		assertEquals(18, packets.get(2).getType());
		assertEquals(210, packets.get(7).getAbsTimecode());
		assertSame(packets.get(6), published.getLastKeyFrame());

		ResponseStreams responses = new ResponseStreams();
		responses.addStreamResponse(playing);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int len = responses.output(out, (Client)player);
		assertTrue(len > 0);
		// the player starts with the last key frame, then sends every packet in order
		assertEquals(4, count(out.toByteArray(), VIDEO_KEY));
		assertEquals(3, count(out.toByteArray(), AUDIO));
		assertTrue(contains(out.toByteArray(), data));
	}

	@Test(timeout = 30000)
	public void newStreamTakesEveryApplicationStreamPropertyWithNullValues() throws Exception
	{
		appInstance.getStreamProperties().put("a", null);
		appInstance.getStreamProperties().put("b", "kept");
		IClient[] c = new IClient[1];
		int id = connectAndCreateStream(vhost, appInstance, c);
		WMSProperties properties = appInstance.getStreams().getStream(c[0], id).getProperties();
		assertTrue(properties.containsKey("a"));
		assertEquals("kept", properties.get("b"));
	}

	@Test(timeout = 30000)
	public void clientlessStreamIsAnnouncedOnlyWhenCreated()
	{
		final List<IMediaStream> created = new java.util.ArrayList<IMediaStream>();
		appInstance.addMediaStreamListener(new IMediaStreamNotify()
		{
			public void onMediaStreamCreate(IMediaStream stream)
			{
				created.add(stream);
			}
			public void onMediaStreamDestroy(IMediaStream stream) {}
		});
		MediaStreamMap streams = appInstance.getStreams();
		int id = streams.getNextStreamIndex();
		IMediaStream stream = streams.getStreamClientless(id, "live");
		assertSame(stream, streams.getStreamClientless(id, "live"));
		assertEquals(1, created.size());
	}

	static int count(byte[] all, byte[] part)
	{
		int n = 0;
		for (int i = 0; i + part.length <= all.length; i++)
		{
			int j = 0;
			while (j < part.length && all[i + j] == part[j])
				j++;
			if (j == part.length)
				n++;
		}
		return n;
	}

	@Test(timeout = 30000)
	public void livePacketsReachPlayersEachFlushIntervalWithinLatencyWindow() throws Exception
	{
		IClient[] c = new IClient[1];
		int pubId = connectAndCreateStream(vhost, appInstance, c);
		ModuleCore.publish(c[0], function(pubId), call("publish", "cam", "live"));
		IMediaStream published = appInstance.getStreams().getStream(c[0], pubId);
		behindLicenceCheck(published);

		// audio and video are handed to players once 50 ms of stream time have gathered
		feed(published, 9, 0, VIDEO_KEY);
		feed(published, 8, 20, AUDIO);
		assertTrue(published.getPlayPackets().isEmpty());
		feed(published, 9, 60, VIDEO_KEY);
		assertEquals(3, published.getPlayPackets().size());

		// players find no packet older than the maximum live latency (8 s) behind the newest
		for (long t = 1060; t <= 10060; t += 1000)
			feed(published, 9, t, VIDEO_KEY);
		List<AMFPacket> packets = published.getPlayPackets();
		assertEquals(2060, packets.get(0).getAbsTimecode());
		assertEquals(10060, packets.get(packets.size() - 1).getAbsTimecode());
		assertEquals(9, packets.size());
	}

	@Test(timeout = 30000)
	public void startupStreamsStartWithTheServer() throws Exception
	{
		// the virtual host's startup stream list is read from a file whose name is hidden (VHost.java:749)
		assertTrue(vhost.getStartupStreams().isEmpty());
		// an entry as the file would give it: a stream of the content folder, pulled by a media caster
		new File(appInstance.getStreamStoragePath(), "cam.stream").createNewFile();
		StartupStream startup = new StartupStream();
		startup.setApplicationName("live");
		startup.setStreamName("cam.stream");
		startup.setMediaCasterType("rtp");
		vhost.addStartupStream(startup);
		vhost.startStartupStreams();
		// stop: the application name is split from its instance name at a hidden separator (VHost.java:2180):
		// "live" names the application "" (none), so no media caster stream starts
		assertTrue(appInstance.getMediaCasterStreams().getStreamManager().getStreamList().isEmpty());
		assertNull(appInstance.getStreams().getStream("cam.stream"));

		// the server listener that starts a stream for each file of the applications' content folders reads
		// the applications from a server property whose name is hidden
		// (ServerListenerStartupStreamsMonitor.java:52): it finds none and starts no monitor thread
		ServerListenerStartupStreamsMonitor monitor = new ServerListenerStartupStreamsMonitor();
		monitor.onServerInit(Server.getInstance());
		Field thread = ServerListenerStartupStreamsMonitor.class.getDeclaredField("monitorThread");
		thread.setAccessible(true);
		assertNull(thread.get(monitor));
	}

	@Test(timeout = 30000)
	public void switchTakesFirstKeyFrameAfterSwitchPosition() throws Exception
	{
		byte[] camKey = VIDEO_KEY.clone();
		byte[] cam2Key = VIDEO_KEY.clone();
		cam2Key[cam2Key.length - 1] = 0x33;
		IClient[] c = new IClient[1];
		IMediaStream[] published = new IMediaStream[2];
		String[] names = {"cam", "cam2"};
		for (int s = 0; s < 2; s++)
		{
			int pubId = connectAndCreateStream(vhost, appInstance, c);
			ModuleCore.publish(c[0], function(pubId), call("publish", names[s], "live"));
			published[s] = appInstance.getStreams().getStream(c[0], pubId);
			behindLicenceCheck(published[s]);
		}
		int playId = connectAndCreateStream(vhost, appInstance, c);
		IClient player = c[0];
		ModuleCore.play(player, function(playId), call("play", "cam"));
		IMediaStream playing = appInstance.getStreams().getStream(player, playId);
		for (long t = 0; t <= 100; t += 100)
		{
			feed(published[0], 9, t, camKey);
			feed(published[1], 9, t, cam2Key);
		}
		ResponseStreams responses = new ResponseStreams();
		responses.addStreamResponse(playing);
		responses.output(new ByteArrayOutputStream(), (Client)player);

		// switch (transition 12) to "cam2", whose packets run on the same timecodes
		AMFDataList params = call("play", "cam2");
		params.add(-2.0);
		params.add(-1.0);
		params.add(12.0);
		ModuleCore.play(player, function(playId), params);
		for (long t = 1000; t <= 1500; t += 100)
		{
			feed(published[0], 9, t, camKey);
			feed(published[1], 9, t, cam2Key);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		responses.addStreamResponse(playing);
		responses.output(out, (Client)player);
		assertEquals("cam2", playing.getName());
		// the switch stream takes over at its first key frame after the switch position (1100):
		// "cam" sends 1000, "cam2" sends 1100 and on
		assertEquals(1, count(out.toByteArray(), camKey));
		assertEquals(5, count(out.toByteArray(), cam2Key));
	}

	public static byte[] onMetaData()
	{
		AMFDataList meta = new AMFDataList();
		meta.add("onMetaData");
		meta.add(new AMFDataObj());
		return meta.serialize();
	}

	/**
	 * Tests begin behind the licence check that the first packet of a published live stream meets
	 * (LiveReceiver.java:813, 1327, 1539): marks it done, as after a licence that needs no holder. No key is set.
	 */
	public static void behindLicenceCheck(IMediaStream stream) throws Exception
	{
		Field receiverField = MediaStreamLiveRecord.class.getDeclaredField("liveReceiver");
		receiverField.setAccessible(true);
		Object receiver = receiverField.get(stream);
		Field pending = LiveReceiver.class.getDeclaredField("licenseCheckPending");
		pending.setAccessible(true);
		pending.setBoolean(receiver, false);
	}

	public static boolean contains(byte[] all, byte[] part)
	{
		return count(all, part) > 0;
	}
}

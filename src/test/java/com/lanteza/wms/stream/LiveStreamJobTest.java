package com.lanteza.wms.stream;

import static org.junit.Assert.*;

import com.lanteza.util.FileUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.live.MediaStreamLiveRecord;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Live job: an RTMP client publishes a live stream (audio, video and data packets, fed to its
 * publishing stream as the RTMP reader does) and another client plays it.
 */
public class LiveStreamJobTest
{
	static final byte[] VIDEO_KEY = {0x17, 1, 0, 0, 0, 0, 0, 0, 3, 0x65, 0x11, 0x22};
	static final byte[] AUDIO = {(byte)0xaf, 1, 0x21, 0x33, 0x44};

	private File dir;
	IVHost vhost;
	IApplicationInstance appInstance;

	/** A virtual host the server starts (its list item homes it in a temp folder), with the application "live". */
	static IVHost startVHost(File dir, String name)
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

	static void stopVHost(String name)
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
	static int connectAndCreateStream(IVHost vhost, IApplicationInstance appInstance, IClient[] out)
	{
		Client client = (Client)vhost.getClient(-1, true);
		client.init(appInstance);
		ModuleCore.createStream(client, new RequestFunction(), call("createStream"));
		out[0] = client;
		return client.getLastStreamId();
	}

	static AMFDataList call(String method, Object... args)
	{
		AMFDataList params = new AMFDataList();
		params.add(method);
		params.add(0.0);
		params.add(new AMFDataItem());
		for (Object a : args)
			params.add((String)a);
		return params;
	}

	static RequestFunction function(int src)
	{
		RequestFunction function = new RequestFunction();
		function.setSrc(src);
		return function;
	}

	/** Feeds one packet to the stream as RequestProcessData does for an RTMP message of that type. */
	static void feed(IMediaStream stream, int type, long tc, byte[] body)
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
	public void clientPublishesLiveStreamAnotherPlaysIt() throws Exception
	{
		IClient[] c = new IClient[1];
		int pubId = connectAndCreateStream(vhost, appInstance, c);
		IClient publisher = c[0];
		ModuleCore.publish(publisher, function(pubId), call("publish", "cam", "live"));
		IMediaStream published = appInstance.getStreams().getStream(publisher, pubId);
		assertTrue(published instanceof MediaStreamLiveRecord);
		assertSame(published, appInstance.getStreams().getStream("cam"));

		int playId = connectAndCreateStream(vhost, appInstance, c);
		IClient player = c[0];
		ModuleCore.play(player, function(playId), call("play", "cam"));
		IMediaStream playing = appInstance.getStreams().getStream(player, playId);
		assertTrue(playing.getPlayer() instanceof MediaStreamLivePlay);

		AMFDataList meta = new AMFDataList();
		meta.add("onMetaData");
		byte[] data = meta.serialize();
		for (int i = 0; i < 3; i++)
		{
			feed(published, 18, i * 100, data);
			feed(published, 9, i * 100, VIDEO_KEY);
			feed(published, 8, i * 100 + 10, AUDIO);
		}
		feed(published, 18, 400, data);

		System.out.println("play packets " + published.getPlayPackets().size());
		ResponseStreams responses = new ResponseStreams();
		responses.addStreamResponse(playing);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int len = responses.output(out, (Client)player);
		System.out.println("len " + len + " " + out.size());
	}
}

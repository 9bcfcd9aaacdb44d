/*
 * Tests server-side publishing on a virtual host that each test starts in a fresh temporary
 * directory, then stops and deletes. The livePublisher helper publishes a Publisher under a name
 * in the live application instance's stream map. The first test feeds that publisher video, audio
 * and data packets and checks them twice: through the publisher's own counters, and in the
 * response written for a client that plays the name. The second test mixes a live publisher and a
 * file into one Stream and waits in a timed loop for the copied packets to arrive.
 */
package com.lanteza.wms.stream.publish;

import static org.junit.Assert.*;

import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.LiveStreamJobTest;
import com.lanteza.wms.stream.live.MediaStreamLiveRecord;
import com.lanteza.wms.stream.record.MediaStreamRecord;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Server-side publishing job: a Publisher publishes packets as a live stream that a client plays,
 * and a Stream plays a playlist of live streams and files into one stream.
 */
public class PublishJobTest
{
	/**
	 * Temporary home handed to startVHost; tearDown deletes it after the host is stopped.
	 */
	private File dir;
	private IVHost vhost;
	private IApplicationInstance appInstance;

	@Before
	public void setUp() throws Exception
	{
		dir = Files.createTempDirectory("publishjob").toFile();
		vhost = LiveStreamJobTest.startVHost(dir, "publishjobvh");
		appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		appInstance.setStreamType("live");
	}

	@After
	public void tearDown()
	{
		LiveStreamJobTest.stopVHost("publishjobvh");
		FileUtils.deleteDirectory(dir);
	}

	private Publisher livePublisher(String name) throws Exception
	{
		Publisher publisher = Publisher.createInstance(vhost, "live", "_definst_");
		// its default stream type is hidden (Publisher.java:22): the live type is chosen as an application would
		publisher.setStreamType("live");
		// The stream is created by publish, so the type has to be set before this call; the
		// instanceof check then confirms a live record stream was made.
		publisher.publish(name);
		assertTrue(publisher.getStream() instanceof MediaStreamLiveRecord);
		LiveStreamJobTest.behindLicenceCheck(publisher.getStream());
		return publisher;
	}

	@Test(timeout = 30000)
	public void publisherPacketsReachPlayer() throws Exception
	{
		Publisher publisher = livePublisher("pub");
		// The publisher's stream is the same object the application finds by name, so a player
		// asking for "pub" gets this stream.
		assertSame(publisher.getStream(), appInstance.getStreams().getStream("pub"));

		IClient[] c = new IClient[1];
		// A one-element array lets the helper hand back the connected client alongside the stream
		// id it returns.
		int id = LiveStreamJobTest.connectAndCreateStream(vhost, appInstance, c);
		ModuleCore.play(c[0], LiveStreamJobTest.function(id), LiveStreamJobTest.call("play", "pub"));
		IMediaStream playing = appInstance.getStreams().getStream(c[0], id);

		byte[] data = LiveStreamJobTest.onMetaData();
		// Three rounds at 100 ms steps give nine packets; within a round the video, audio and data
		// packets are 0, 10 and 20 ms apart.
		for (int i = 0; i < 3; i++)
		{
			publisher.addVideoData(LiveStreamJobTest.VIDEO_KEY, i * 100);
			publisher.addAudioData(LiveStreamJobTest.AUDIO, i * 100 + 10);
			publisher.addDataData(data, i * 100 + 20);
		}
		// The highest timecode is the last data packet's, 2 * 100 + 20 = 220.
		assertEquals(220, publisher.getMaxTimecode());
		assertEquals(9, publisher.getStream().getPlayPackets().size());

		ResponseStreams responses = new ResponseStreams();
		responses.addStreamResponse(playing);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writing the player's stream response into the client's output shows that the published
		// video and audio bytes travel to the player.
		responses.output(out, (Client)c[0]);
		assertTrue(LiveStreamJobTest.contains(out.toByteArray(), LiveStreamJobTest.VIDEO_KEY));
		assertTrue(LiveStreamJobTest.contains(out.toByteArray(), LiveStreamJobTest.AUDIO));

		// Unpublishing takes the name out of the map; close then releases the publisher itself.
		publisher.unpublish();
		assertNull(appInstance.getStreams().getStream("pub"));
		publisher.close();
	}

	@Test(timeout = 30000)
	public void streamPlaysPlaylistOfLiveStreamAndFile() throws Exception
	{
		Publisher cam = livePublisher("cam");
		byte[] data = LiveStreamJobTest.onMetaData();
		cam.addVideoData(LiveStreamJobTest.VIDEO_KEY, 0);
		cam.addAudioData(LiveStreamJobTest.AUDIO, 10);
		cam.addDataData(data, 20);

		// Creating the Stream publishes "mix" at once, so its publisher's stream can be checked
		// before any playlist item is added.
		Stream stream = Stream.createInstance(appInstance, "mix");
		Publisher publisher = stream.getPublisher();
		// the publisher's stream type is hidden (Publisher.java:22) and Stream publishes at once: the mixed
		// stream is of the default type, a recorded (file) stream, not a live one
		assertTrue(publisher.getStream() instanceof MediaStreamRecord);
		assertFalse(publisher.getStream() instanceof MediaStreamLiveRecord);
		assertSame(publisher.getStream(), appInstance.getStreams().getStream("mix"));

		// the live item for one second, then the file
		stream.play("cam", 0, 1, true);
		stream.play("clip.mp4", 0, -1, false);
		// The loop feeds the live source every 50 ms, with timecodes rising by 100. It stops when
		// the mixed publisher reports a video timecode of zero or more, or when five seconds pass.
		long end = System.currentTimeMillis() + 5000;
		for (long t = 100; publisher.getLastVideoTimecode() < 0 && System.currentTimeMillis() < end; t += 100)
		{
			cam.addVideoData(LiveStreamJobTest.VIDEO_KEY, t);
			cam.addDataData(data, t + 20);
			Thread.sleep(50);
		}
		// the live stream's new packets were copied into the stream, from its own timecode 0
		assertEquals(0, publisher.getLastVideoTimecode());

		// the file item's provider: the reader for the default extension is the MP4 reader, whose file stream
		// class name is hidden (MediaReaderH264.java:147): it does not open, and the item ends at once
		PublishingProviderMediaReader file = new PublishingProviderMediaReader(publisher, 0, "clip.mp4");
		// A second provider for the same file is built here so its play result can be read
		// directly; false means the item does not run.
		assertFalse(file.play(publisher));
		// The playlist is closed and waited for before the live source it reads from is
		// unpublished.
		stream.closeAndWait();
		cam.unpublish();
		cam.close();
	}
}

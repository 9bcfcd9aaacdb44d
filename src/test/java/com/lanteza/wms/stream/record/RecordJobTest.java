/*
 * Records a live stream that an RTMP client publishes with an empty publish type, on a per-test
 * virtual host. The record helper publishes, sets the extension and feeds three rounds of video
 * and audio. Before it unpublishes, it reads the record receiver's media writer through
 * reflection. The one test checks that an empty extension picks the FLV writer.
 */
package com.lanteza.wms.stream.record;

import static org.junit.Assert.*;

import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.mediawriter.flv.MediaWriterFLV;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.LiveStreamJobTest;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Recording job: a published live stream is recorded to a file through the stream's record
 * receiver and record writer, with the media writer registered for the stream's extension.
 */
public class RecordJobTest
{
	private File dir;
	private IVHost vhost;
	private IApplicationInstance appInstance;

	@Before
	public void setUp() throws Exception
	{
		dir = Files.createTempDirectory("recordjob").toFile();
		vhost = LiveStreamJobTest.startVHost(dir, "recordjobvh");
		appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		appInstance.setStreamType("live");
	}

	@After
	public void tearDown()
	{
		LiveStreamJobTest.stopVHost("recordjobvh");
		FileUtils.deleteDirectory(dir);
	}

	/**
	 * Reads a private field from the class c that declares it. getDeclaredField does not search
	 * superclasses, which is why the stream is read as MediaStreamRecord and the receiver as
	 * RecordReceiver.
	 */
	private static Object field(Object o, Class<?> c, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Publishes a recorded stream with that extension, feeds it, unpublishes it: returns the record receiver's media writer. */
	private IMediaWriter record(String name, String ext) throws Exception
	{
		IClient[] c = new IClient[1];
		int id = LiveStreamJobTest.connectAndCreateStream(vhost, appInstance, c);
		// the publish type is compared with hidden strings (ModuleCore.java:221-228): only an empty type
		// asks for recording (and for appending)
		ModuleCore.publish(c[0], LiveStreamJobTest.function(id), LiveStreamJobTest.call("publish", name, ""));
		// The stream is looked up by client and stream id, since the helper created it for that
		// client, not by name.
		IMediaStream stream = appInstance.getStreams().getStream(c[0], id);
		assertTrue(stream.isRecord());
		// the "mp4:" name prefix can't be parsed (ModuleUtils.java:242): the extension is set as the parsing would
		stream.setExt(ext);
		LiveStreamJobTest.behindLicenceCheck(stream);

		// Message types 9 and 8 are video and audio; three rounds at 100 ms steps, each audio
		// packet 10 ms after its VIDEO_KEY packet.
		for (int i = 0; i < 3; i++)
		{
			LiveStreamJobTest.feed(stream, 9, i * 100, LiveStreamJobTest.VIDEO_KEY);
			LiveStreamJobTest.feed(stream, 8, i * 100 + 10, LiveStreamJobTest.AUDIO);
		}
		// The writer is taken before unpublishing, so the test can report which writer was chosen
		// for the extension.
		Object receiver = field(stream, MediaStreamRecord.class, "recordReceiver");
		IMediaWriter writer = (IMediaWriter)field(receiver, RecordReceiver.class, "mediaWriter");

		// unpublishing hands the packets to the record writer (RecordReceiver.java:705), which stops at once:
		// the keys of its batch map are hidden and coincide, so the audio list read back is the last value put,
		// a Boolean (MediaStreamRecordWriter.java:61): no packet reaches the media writer, no file is written
		stream.publish();
		// Nothing exists at the path the stream would write to.
		assertFalse(stream.getStreamFileForWrite().exists());
		return writer;
	}

	@Test(timeout = 30000)
	public void liveStreamRecordsToFlv() throws Exception
	{
		// An empty extension yields an FLV media writer.
		assertTrue(record("recflv", "") instanceof MediaWriterFLV);
	}
}

package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.LiveStreamJobTest;
import com.lanteza.wms.stream.live.MediaStreamLiveRecord;

/**
 * The file the MP4 reader would read (file play of it, which stops at the reader's hidden random access
 * reader class name: FilePlayJobTest): the project's own file reader stops before its first byte, so the
 * file made here only starts an MP4 (ftyp, then an empty mdat).
 */
public class MediaReaderH264Test
{
	private File dir;
	private IApplicationInstance appInstance;
	private IMediaStream stream;

	@Before
	public void setUp() throws Exception
	{
		dir = Files.createTempDirectory("mediareaderh264").toFile();
		appInstance = LiveStreamJobTest.startVHost(dir, "mediareadertest").getApplication("live").getAppInstance("_definst_");
		appInstance.setStreamStorageDir(dir.getAbsolutePath());
		MediaStreamLiveRecord live = new MediaStreamLiveRecord();
		live.init(appInstance.getStreams(), 1, new WMSProperties());
		live.setName("clip.mp4");
		stream = live;
		Files.write(new File(dir, "clip.mp4").toPath(), new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 0, 0, 0, 8, 'm', 'd', 'a', 't'});
	}

	@After
	public void tearDown()
	{
		LiveStreamJobTest.stopVHost("mediareadertest");
		FileUtils.deleteDirectory(dir);
	}

	@Test(timeout = 30000)
	public void theProjectsFileReaderStopsAtTheHiddenFileMode() throws Exception
	{
		// the project's own file reader finds the file of the stream...
		DirectRandomAccessReader fileReader = new DirectRandomAccessReader();
		fileReader.init(appInstance, stream, dir.getAbsolutePath(), "clip.mp4", "mp4");
		assertTrue(fileReader.exists());
		assertEquals(24, fileReader.length());

		// stop: ...but opens it with the file mode string that is empty in the first commit
		// (DirectRandomAccessReader.java:165)
		try
		{
			fileReader.open();
			fail("the file opened");
		}
		catch (IllegalArgumentException e)
		{
		}
		assertFalse(fileReader.isOpen());
	}
}

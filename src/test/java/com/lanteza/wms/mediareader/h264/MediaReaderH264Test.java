package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.live.MediaStreamLiveRecord;
import com.lanteza.wms.vhost.VHost;

/**
 * File play of an MP4 file: the MP4 reader set up as the media reader factory sets it up, then opened.
 * The job stops before the first byte of the file is read (see the test), so the file made here only
 * starts an MP4 (ftyp, then an empty mdat).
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
		appInstance = new Application("mediareadertest", new VHost("vh")).getAppInstance("_definst_");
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
		delete(dir);
		delete(new File(appInstance.getApplication().getApplicationPath()));
	}

	private static void delete(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	@Test(timeout = 30000)
	public void openingAnMp4FileStopsAtTheHiddenReaderClassName() throws Exception
	{
		MediaReaderH264 reader = new MediaReaderH264();
		MediaReaderItem item = new MediaReaderItem("mp4", MediaReaderH264.class.getName());
		item.setFileExtension("mp4");
		reader.setMediaReaderItem(item);
		reader.setProperties(new WMSProperties());
		reader.init(appInstance, stream, "mp4", dir.getAbsolutePath(), "clip");

		// stop: the name of the random access reader class is empty in the first commit
		// (MediaReaderH264.java:96), so RandomAccessReaderFactory.createInstance finds no class
		// (RandomAccessReaderFactory.java:17) and the reader has no file stream: open() fails at its first
		// line (MediaReaderH264.java:156), before duration, codec configuration or packets are read
		assertNull(RandomAccessReaderFactory.createInstance(appInstance, "", dir.getAbsolutePath(), "clip", "mp4", stream));
		try
		{
			reader.open("mp4", "clip");
			fail("open() has a file stream");
		}
		catch (NullPointerException e)
		{
		}
		assertFalse(reader.isOpen());
		assertEquals(0, reader.getDuration()); // no duration: its own reader is missing too (MediaReaderH264.java:469)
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

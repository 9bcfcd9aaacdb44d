package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.live.MediaStreamLiveRecord;
import com.lanteza.wms.vhost.VHost;

/**
 * File play of an MP3 file (an ID3v2.3 tag with a title, then MPEG-1 Layer III frames of 128 kbit/s at
 * 44.1 kHz, built here): the MP3 reader set up as the media reader factory sets it up, then opened; and
 * the frame rules its packets rest on.
 */
public class MediaReaderMP3Test
{
	static final int TAG_SIZE = 10 + 10 + 6;
	static final int FRAME_SIZE = 144 * 128000 / 44100; // 417 bytes, no padding

	/** ID3v2.3 tag (TIT2 "Song"), then count frames whose first data byte is the frame number. */
	static byte[] mp3(int count)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, TAG_SIZE - 10, 'T', 'I', 'T', '2', 0, 0, 0, 6, 0, 0, 0, 'S', 'o', 'n', 'g', 0}, 0, TAG_SIZE);
		for (int n = 0; n < count; n++)
		{
			byte[] frame = new byte[FRAME_SIZE];
			frame[0] = (byte)0xFF;
			frame[1] = (byte)0xFB; // MPEG-1 Layer III, no CRC
			frame[2] = (byte)0x90; // 128 kbit/s, 44.1 kHz, no padding
			frame[3] = (byte)0x00; // stereo
			frame[4 + 32] = (byte)n; // after the side information
			out.write(frame, 0, frame.length);
		}
		return out.toByteArray();
	}

	private File dir;
	private IApplicationInstance appInstance;
	private IMediaStream stream;

	@Before
	public void setUp() throws Exception
	{
		dir = Files.createTempDirectory("mediareadermp3").toFile();
		appInstance = new Application("mediareadermp3test", new VHost("vh")).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(dir.getAbsolutePath());
		MediaStreamLiveRecord live = new MediaStreamLiveRecord();
		live.init(appInstance.getStreams(), 1, new WMSProperties());
		live.setName("song.mp3");
		stream = live;
		Files.write(new File(dir, "song.mp3").toPath(), mp3(3));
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
	public void openingAnMp3FileStopsAtTheHiddenReaderClassName() throws Exception
	{
		MediaReaderMP3 reader = new MediaReaderMP3();
		MediaReaderItem item = new MediaReaderItem("mp3", MediaReaderMP3.class.getName());
		item.setFileExtension("mp3");
		reader.setMediaReaderItem(item);
		reader.setProperties(new WMSProperties());

		// stop: the name of the random access reader class is empty in the first commit
		// (MediaReaderMP3.java:89), so RandomAccessReaderFactory.createInstance finds no class
		// (RandomAccessReaderFactory.java:17) and the read-ahead wrapper made around the missing file stream
		// fails in init() (MediaReaderMP3.java:164, ScheduledRandomAccessReaderWrapper.java:38), before the
		// frames or the ID3 tags (MediaReaderMP3.java:433) are read. (With the project's own file reader the
		// job would stop at DirectRandomAccessReader.java:165.)
		try
		{
			reader.init(appInstance, stream, "mp3", dir.getAbsolutePath(), "song");
			fail("init() has a file stream");
		}
		catch (NullPointerException e)
		{
		}
		assertFalse(reader.isOpen());
	}

	@Test(timeout = 30000)
	public void framesAreReadAfterTheId3TagWithTheirSize() throws Exception
	{
		// the bit stream the reader reads its audio packets with (flags byte + 4 byte header + framesize)
		Bitstream bitstream = new Bitstream(new ByteArrayInputStream(mp3(3)));
		assertEquals(TAG_SIZE, bitstream.header_pos());
		for (int n = 0; n < 3; n++)
		{
			Header header = bitstream.readFrame();
			assertEquals(44100, header.frequency());
			assertEquals(128000, header.bitrate());
			assertEquals(1152, header.samples_per_frame());
			assertEquals(FRAME_SIZE - 4, bitstream.framesize);
			assertEquals(n, bitstream.frame_bytes[32]);
			bitstream.closeFrame();
		}
		assertNull(bitstream.readFrame());
	}

	@Test
	public void firstFrameIsFoundBehindTheId3Tag()
	{
		// used to find the frame a seek lands in (MediaReaderMP3.java:914)
		byte[] data = mp3(3);
		assertEquals(TAG_SIZE, MP3Utils.decodeFirstChunkMP3(data, 0, data.length, 0));
		// from inside the first frame, the next frame is found
		assertEquals(FRAME_SIZE - 7, MP3Utils.decodeFirstChunkMP3(data, TAG_SIZE + 7, data.length - TAG_SIZE - 7, 0));
	}
}

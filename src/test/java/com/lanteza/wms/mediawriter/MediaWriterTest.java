package com.lanteza.wms.mediawriter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediawriter.flv.MediaWriterFLV;
import com.lanteza.wms.mediawriter.h264.MediaWriterH264;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.LiveStreamJobTest;
import com.lanteza.wms.stream.live.MediaStreamLiveRecord;

/**
 * Recording: the packets of a published H.264 + AAC stream handed to the FLV and MP4 writers in the
 * batches the record receiver gives them (audio, video and data lists with their timecodes).
 */
public class MediaWriterTest
{
	static final byte[] AVC_CONFIG = {0x17, 0, 0, 0, 0, 1, 66, (byte)0xC0, 30, (byte)0xFF, (byte)0xE1, 0, 9,
		0x67, 66, (byte)0xC0, 30, (byte)0xDA, 0x05, 0x07, (byte)0xEC, 0x04, 1, 0, 4, 0x68, (byte)0xCE, 0x38, (byte)0x80};
	static final byte[] AAC_CONFIG = {(byte)0xAF, 0, 0x12, 0x10};

	private File dir;
	private IApplicationInstance appInstance;
	private IMediaStream stream;

	@Before
	public void setUp() throws Exception
	{
		dir = Files.createTempDirectory("mediawriter").toFile();
		appInstance = LiveStreamJobTest.startVHost(dir, "mediawritertest").getApplication("live").getAppInstance("_definst_");
		appInstance.setStreamStorageDir(dir.getAbsolutePath());
		MediaStreamLiveRecord live = new MediaStreamLiveRecord();
		live.init(appInstance.getStreams(), 1, new WMSProperties());
		live.setName("rec");
		live.setPublishVideoCodecId(7);
		live.setPublishAudioCodecId(10);
		stream = live;
	}

	@After
	public void tearDown()
	{
		LiveStreamJobTest.stopVHost("mediawritertest");
		FileUtils.deleteDirectory(dir);
	}

	static byte[] videoFrame(boolean key, int n)
	{
		byte[] body = new byte[5 + 4 + 12];
		body[0] = (byte)(key ? 0x17 : 0x27);
		body[1] = 1;
		body[8] = 12;
		body[9] = (byte)(key ? 0x65 : 0x41);
		body[10] = (byte)n;
		return body;
	}

	static byte[] audioFrame(int n)
	{
		return new byte[]{(byte)0xAF, 1, 0x21, (byte)n, 0, 0};
	}

	/**
	 * One batch: configs, then 10 video frames (a key frame first) and 10 AAC frames 40 ms apart; as the
	 * record receiver gives them, each timecode is the time since the previous packet of its kind.
	 */
	static List[] batch()
	{
		List[] lists = new List[7];
		for (int i = 0; i < lists.length; i++)
			lists[i] = new ArrayList();
		lists[0].add(ByteBuffer.wrap(AAC_CONFIG));
		lists[3].add(0L);
		lists[1].add(ByteBuffer.wrap(AVC_CONFIG));
		lists[4].add(0L);
		for (int n = 0; n < 10; n++)
		{
			lists[0].add(ByteBuffer.wrap(audioFrame(n)));
			lists[3].add(n == 0 ? 0L : 40L);
			lists[1].add(ByteBuffer.wrap(videoFrame(n == 0, n)));
			lists[4].add(n == 0 ? 0L : 40L);
		}
		return lists;
	}

	static void write(IMediaWriter writer, IMediaStream stream)
	{
		List[] l = batch();
		writer.setParent(stream);
		writer.writePackets(l[0], l[1], l[2], l[3], l[4], l[5], l[6], true, true);
	}

	@Test(timeout = 30000)
	public void flvWriterWritesTheRecordedPacketsAsFlvTags() throws Exception
	{
		write(new MediaWriterFLV(), stream);
		// the duration is then written into onMetaData through a file opened with the mode string that is
		// hidden (empty) (FLVUtils.java:1157): that step is logged and skipped

		byte[] flv = Files.readAllBytes(stream.getStreamFileForWrite().toPath());
		assertEquals("FLV", new String(flv, 0, 3, "ISO-8859-1"));

		// walk the tags after the 9 byte header and the first previous-tag-size
		int pos = 9 + 4, audio = 0, video = 0;
		long lastVideoTC = -1;
		byte[] lastVideo = null;
		while (pos + 11 <= flv.length)
		{
			int type = flv[pos];
			int size = ((flv[pos+1] & 0xff) << 16) | ((flv[pos+2] & 0xff) << 8) | (flv[pos+3] & 0xff);
			long tc = ((flv[pos+4] & 0xff) << 16) | ((flv[pos+5] & 0xff) << 8) | (flv[pos+6] & 0xff) | ((flv[pos+7] & 0xff) << 24);
			if (type == 8 && size > 0)
				audio++;
			if (type == 9)
			{
				video++;
				lastVideoTC = tc;
				lastVideo = new byte[size];
				System.arraycopy(flv, pos + 11, lastVideo, 0, size);
			}
			int prevSize = ((flv[pos+11+size] & 0xff) << 24) | ((flv[pos+12+size] & 0xff) << 16) | ((flv[pos+13+size] & 0xff) << 8) | (flv[pos+14+size] & 0xff);
			assertEquals(11 + size, prevSize);
			pos += 11 + size + 4;
		}
		assertEquals(flv.length, pos);
		assertEquals(11, audio);
		assertEquals(11, video);
		assertEquals(360, lastVideoTC);
		assertArrayEquals(videoFrame(false, 9), lastVideo);
	}

	@Test(timeout = 30000)
	public void mp4WriterStopsAtTheHiddenFileMode() throws Exception
	{
		write(new MediaWriterH264(), stream);

		// stop: the output file is opened with the file mode string that is hidden (empty)
		// (MediaWriterH264.java:338, new WowzaRandomAccessFile(outFile, "")); the IllegalArgumentException
		// is logged and no MP4 file is written, so MediaReaderH264 has nothing to read back
		assertFalse(stream.getStreamFileForWrite().exists());
	}

	@Test(timeout = 10000)
	public void preformattedSampleDescriptionsCountAnEntryRunningToTheEnd()
	{
		// an entry of 12 bytes, then one whose size field is 0: it runs to the end of the block
		byte[] block = new byte[12 + 20];
		block[3] = 12;
		QTWriterContextTrackCodecConfig config = new QTWriterContextTrackCodecConfig();
		config.setBytes(block);
		assertEquals(2, config.getItemCount());
	}

	@Test(timeout = 10000)
	public void appendedSampleSizesKeepTheLoadedSamplesOfTheSameSize() throws Exception
	{
		// the file appended to had 5 audio samples of 6 bytes each (no size table); 3 more of 6 bytes follow
		QTWriterContext ctx = new QTWriterContext();
		ctx.setIsAppend(true);
		QTWriterContextTrack track = ctx.getAudioTrack();
		track.setAppendSampleCount(5);
		RandomAccessFile out = new RandomAccessFile(new File(dir, "append.mp4"), "rw");
		try
		{
			for (int n = 0; n < 3; n++)
				track.addPacket(out, audioFrame(n), 0, 6, true, n * 1024, 0);
			long atomStart = out.getFilePointer();
			QTWriterUtils.writeAtomSTSZ(out, ctx, track);

			// after the 8 byte header and version/flags: sample size, sample count, then a table if the size is 0
			out.seek(atomStart + 12);
			long sampleSize = out.readInt();
			int sampleCount = out.readInt();
			assertEquals(8, sampleCount);
			for (int i = 0; i < sampleCount; i++)
				assertEquals(6, sampleSize != 0 ? sampleSize : out.readInt());
		}
		finally
		{
			out.close();
		}
	}
}

package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.httpstreamer.cupertinostreaming.CupertinoPacketizerTest;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.hint.QTHintEntries;
import com.lanteza.wms.mediareader.h264.hint.QTHintEntry;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.LiveStreamJobTest;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.file.PlaylistCursor;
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

	/** The samples of the small MP4 that mp4 writes: 4 s of H.264 (a frame each 200 ms, key frames at 0 and 2 s) and AAC (a frame each 100 ms). */
	public static byte[] videoSample(int i)
	{
		byte[] body = CupertinoPacketizerTest.h264Frame(i % 10 == 0, i);
		return Arrays.copyOfRange(body, 5, body.length);
	}

	public static byte[] audioSample(int i)
	{
		byte[] body = CupertinoPacketizerTest.aacFrame(i);
		return Arrays.copyOfRange(body, 2, body.length);
	}

	/**
	 * Writes the small MP4 into folder dir: ftyp, then an mdat with the 20 video samples and the 40 audio samples.
	 * Its moov is not written: no parser reads it (openBehindTheStops hands in its parse).
	 */
	public static void mp4(File dir, String name) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0});
		out.write(ByteBuffer.allocate(8).putInt(8 + 20 * videoSample(0).length + 40 * audioSample(0).length).put("mdat".getBytes()).array());
		for (int i = 0; i < 20; i++)
			out.write(videoSample(i));
		for (int i = 0; i < 40; i++)
			out.write(audioSample(i));
		Files.write(new File(dir, name).toPath(), out.toByteArray());
	}

	/** A sample table as the parser reads it from its box: the entries' big endian 32 bit fields. */
	private static byte[] entries(int... values)
	{
		ByteBuffer bytes = ByteBuffer.allocate(values.length * 4);
		for (int value : values)
			bytes.putInt(value);
		return bytes.array();
	}

	private static FastIntDirect table(int entrySize, int... values)
	{
		FastIntDirect table = new FastIntDirect();
		table.setEntrySize(entrySize);
		table.setData(entries(values));
		return table;
	}

	private static FastLongDirect longTable(int... values)
	{
		FastLongDirect table = new FastLongDirect();
		table.setEntrySize(4);
		table.setDataSize(4);
		table.setData(entries(values));
		return table;
	}

	/** A track of the small MP4 as the parser would give it: one chunk of count samples of size bytes, delta ms apart. */
	private static QTAtomtrak trak(String minfType, String dataType, int count, int delta, int size, int offset, FastLongDirect syncSamples)
	{
		QTAtomstbl stbl = new QTAtomstbl("stbl", 0, 0, 8);
		stbl.addDataType(dataType);
		stbl.setTimeToSample(table(8, count, delta));
		stbl.setSampleSize(size);
		stbl.setSampleToChunk(table(12, 1, count, 1));
		stbl.setChunkOffsets(longTable(offset));
		stbl.setSyncSamples(syncSamples);
		QTAtomminf minf = new QTAtomminf("minf", 0, 0, 8);
		minf.setMinfType(minfType);
		minf.setStblAtom(stbl);
		QTAtommdia mdia = new QTAtommdia("mdia", 0, 0, 8);
		mdia.setTimescale(1000);
		mdia.setDuration(count * delta);
		mdia.setMinfAtom(minf);
		QTAtomtrak trak = new QTAtomtrak("trak", 0, 0, 8);
		trak.setMdiaAtom(mdia);
		return trak;
	}

	/**
	 * Behind the hidden random access reader class (MediaReaderH264.java:96, :147): each MP4 reader the application
	 * instance makes gets the project's file reader class, as the reader's properties would name it. Its open then
	 * stops at the hidden file mode (DirectRandomAccessReader.java:165) instead of at no file reader (:155).
	 */
	public static void fileReaderBehindTheStop(IApplicationInstance appInstance)
	{
		((ApplicationInstance)appInstance).addMediaReaderListener(new IMediaReaderActionNotify()
		{
			public void onMediaReaderCreate(IMediaReader mediaReader)
			{
				if (mediaReader instanceof MediaReaderH264)
					((MediaReaderH264)mediaReader).randomAccessReaderClass = DirectRandomAccessReader.class.getName();
			}

			public void onMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
			{
			}

			public void onMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
			{
			}

			public void onMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
			{
			}

			public void onMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
			{
			}
		});
	}

	/**
	 * Opens an MP4 reader over the small MP4 that mp4 wrote, as open would with a working file reader and parser:
	 * behind the hidden file mode (DirectRandomAccessReader.java:165), its file reader opened for reading; behind
	 * the hidden charset and atom types of the parser (QTUtils.java:88, :160) and the hidden media types of the
	 * tracks (QTAtommoov.java:16-17), the parse of the file's moov (timescale 1000, 320x240 video with its avcC
	 * record, AAC with its configuration). Then what open does after the parse: the cursor and the metadata.
	 */
	public static void openBehindTheStops(MediaReaderH264 reader) throws Exception
	{
		Field randomFile = DirectRandomAccessReader.class.getDeclaredField("randomFile");
		randomFile.setAccessible(true);
		randomFile.set(reader.videoFileStream, new RandomAccessFile(reader.videoFileStream.getPath(), "r"));
		reader.length = reader.videoFileStream.length();

		int videoSize = videoSample(0).length;
		QTAtomtrak video = trak(QTAtommoov.MINFTYPES_VIDEO[0], "avc1", 20, 200, videoSize, 24, longTable(1, 11));
		QTAtomstbl stbl = video.getMdiaAtom().getMinfAtom().getStblAtom();
		stbl.setFrameWidth(320);
		stbl.setFrameHeight(240);
		stbl.setDisplayWidth(320);
		stbl.setDisplayHeight(240);
		byte[] config = CupertinoPacketizerTest.h264Config();
		AVCCData avcc = new AVCCData();
		avcc.setAvccBytes(Arrays.copyOfRange(config, 5, config.length));
		avcc.setAvcProfile(66);
		avcc.setAvcLevel(30);
		stbl.addAVCCData(avcc);
		QTAtomtrak audio = trak(QTAtommoov.MINFTYPES_AUDIO[0], "mp4a", 40, 100, audioSample(0).length, 24 + 20 * videoSize, null);
		ESDSData esds = new ESDSData();
		esds.specData = Arrays.copyOfRange(CupertinoPacketizerTest.AAC_CONFIG, 2, 4);
		audio.getMdiaAtom().getMinfAtom().getStblAtom().addESDSData(esds);
		audio.getMdiaAtom().getMinfAtom().getStblAtom().setAudioChannels(2);

		QTAtommoov moov = new QTAtommoov("moov", 0, 0, 8);
		moov.addTrak(video);
		moov.addTrak(audio);
		reader.container = new QTMediaContainer("", 0, reader.length, 0);
		reader.container.setMoovAtom(moov);
		reader.cursor = new H264Cursor(video, audio, null, 2);
		reader.readMetadata();
	}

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

		// stop: ...but opens it with the file mode string that is hidden (empty)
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

	@Test(timeout = 30000)
	public void reverseFastPlayStepsBackFromTheKeyFrame() throws Exception
	{
		// the MP4 reader the application makes for the stream's file, opened behind the stops
		MediaReaderH264Test.mp4(dir, "clip.mp4");
		fileReaderBehindTheStop(appInstance);
		MediaReaderH264 reader = (MediaReaderH264)MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), "mp4");
		reader.init(appInstance, stream, "mp4", dir.getAbsolutePath(), "clip.mp4");
		openBehindTheStops(reader);
		// at the key frame of 2 s (video sample 10, audio sample 20), the client asks for fast play backwards
		reader.setStreamPosition(new H264StreamPosition(20, 10, -1));
		FastPlaySettings reverse = new FastPlaySettings()
		{
			{
				direction = -1;
				multiplier = 0.5;
			}
		};
		PlaylistCursor pcursor = new PlaylistCursor();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		reader.writePackets(stream, out, new AMFObj(4, 0), new AMFObj(5, 0), new AMFObj(6, 0), pcursor, pcursor.getWriteControl(), pcursor.getWriteResults(), new long[8], reverse, false);
		// the key frame is sent, then the reader steps back to the frame before it (forward play would go on to 11)
		assertEquals(1, pcursor.getWriteResults().getVideoPackets());
		assertEquals(9, ((H264StreamPosition)reader.getStreamPosition()).getVideoSample());
	}

	@Test
	public void hintPacketWithANoOpEntryKeepsTheFollowingEntries()
	{
		// an RTP hint sample of two packets: the first has a no-op entry then a sample entry (100 bytes of sample 5
		// at offset 10), the second an immediate entry; each data entry is 16 bytes
		ByteBuffer hint = ByteBuffer.allocate(4 + 12 + 16 + 16 + 12 + 16);
		hint.putShort((short)2).putShort((short)0);
		hint.putInt(0).put((byte)0).put((byte)96).putShort((short)1).putShort((short)0).putShort((short)2);
		hint.put(new byte[16]);
		hint.put(QTHintEntry.DATAMODE_SAMPLE).put((byte)0).putShort((short)100).putInt(5).putInt(10).putShort((short)1).putShort((short)1);
		hint.putInt(0).put((byte)0).put((byte)96).putShort((short)2).putShort((short)0).putShort((short)1);
		hint.put(QTHintEntry.DATAMODE_IMMEDIATE).put((byte)4).put(new byte[]{1, 2, 3, 4}).put(new byte[10]);

		QTHintEntries entries = new QTHintEntries();
		entries.parseEntry(hint.array(), 0, hint.capacity());
		assertEquals(2, entries.entryCount);
		assertEquals(QTHintEntry.DATAMODE_NOOP, entries.hintEntries[0].dataEntries[0].dataSource);
		assertEquals(QTHintEntry.DATAMODE_SAMPLE, entries.hintEntries[0].dataEntries[1].dataSource);
		assertEquals(100, entries.hintEntries[0].dataEntries[1].length);
		assertEquals(4, entries.hintEntries[0].dataEntries[1].sampleNumber);
		assertEquals(10, entries.hintEntries[0].dataEntries[1].offset);
		assertEquals(2, entries.hintEntries[1].seqNum);
		assertEquals(QTHintEntry.DATAMODE_IMMEDIATE, entries.hintEntries[1].dataEntries[0].dataSource);
		assertEquals(4, entries.hintEntries[1].dataEntries[0].dataSize);
	}
}

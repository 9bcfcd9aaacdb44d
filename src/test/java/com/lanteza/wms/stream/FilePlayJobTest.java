package com.lanteza.wms.stream;

import static org.junit.Assert.*;

import com.lanteza.util.FileUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.stream.file.MediaStreamFilePlay;
import com.lanteza.wms.stream.file.PlaylistPlayer;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * File play job: a client plays a file of the application's content folder through the stream's
 * file player (MediaStreamFilePlay) and its playlist player, with seek and pause.
 */
public class FilePlayJobTest
{
	private File dir;
	private IVHost vhost;
	private IApplicationInstance appInstance;
	private File content;

	@Before
	public void setUp() throws Exception
	{
		dir = Files.createTempDirectory("fileplayjob").toFile();
		vhost = LiveStreamJobTest.startVHost(dir, "fileplayjobvh");
		appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		content = new File(appInstance.getStreamStoragePath());
		// the start of an MP4 (ftyp, empty mdat) and of an MP3 (two frame headers): the job stops before they are read
		Files.write(new File(content, "clip.mp4").toPath(), new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 0, 0, 0, 8, 'm', 'd', 'a', 't'});
		byte[] mp3 = new byte[836];
		for (int i = 0; i < 2; i++)
		{
			mp3[i * 418] = (byte)0xff;
			mp3[i * 418 + 1] = (byte)0xfb;
			mp3[i * 418 + 2] = (byte)0x90;
			mp3[i * 418 + 3] = 0x64;
		}
		Files.write(new File(content, "song.mp3").toPath(), mp3);
	}

	@After
	public void tearDown()
	{
		LiveStreamJobTest.stopVHost("fileplayjobvh");
		FileUtils.deleteDirectory(dir);
	}

	private IMediaStream playStream(IClient[] c)
	{
		int id = LiveStreamJobTest.connectAndCreateStream(vhost, appInstance, c);
		// joined as ModuleConnect.connect joins a client it accepts (its application instance, ModuleConnect.java:228-229,
		// then :344), behind the licence check of the connection validator between them (:230): a client that is not
		// connected quits every play cycle (PlaylistPlayer.java:1042)
		c[0].setIsConnected(true);
		return appInstance.getStreams().getStream(c[0], id);
	}

	private static Object field(Object o, Class<?> c, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Lets the stream's player write what it has for the client, as the client's response does. */
	private static int output(IMediaStream stream)
	{
		ResponseStreams responses = new ResponseStreams();
		responses.addStreamResponse(stream);
		return responses.output(new ByteArrayOutputStream(), (Client)stream.getClient());
	}

	private static IMediaReader reader(IMediaStream stream) throws Exception
	{
		Object playlistPlayer = field(stream.getPlayer(), MediaStreamFilePlay.class, "playlistPlayer");
		return (IMediaReader)field(playlistPlayer, PlaylistPlayer.class, "reader");
	}

	@Test(timeout = 30000)
	public void clientPlaysMp4FileWithPauseAndSeek() throws Exception
	{
		IClient[] c = new IClient[1];
		IMediaStream stream = playStream(c);
		assertTrue(stream.getPlayer() instanceof MediaStreamFilePlay);
		ModuleCore.play(c[0], LiveStreamJobTest.function(stream.getSrc()), LiveStreamJobTest.call("play", "clip.mp4"));
		assertEquals("clip.mp4", stream.getName());
		assertTrue(stream.isOpen());
		assertEquals(1, ((MediaStreamFilePlay)stream.getPlayer()).getPlaylist().size());

		// the name's "mp4:" prefix is parsed with hidden strings (ModuleUtils.java:242): every name keeps
		// the default extension, and the playlist player takes the reader registered for it, the MP4 reader
		output(stream);
		IMediaReader reader = reader(stream);
		assertTrue(reader instanceof MediaReaderH264);
		// stop: the reader's random access reader class name is hidden (MediaReaderH264.java:147,
		// RandomAccessReaderFactory.java:17): open() has no file stream (MediaReaderH264.java:155), the player
		// catches it and moves past the node: nothing of the file is sent
		assertFalse(reader.isOpen());

		// pause and unpause reach the playlist player and the stream's play state (the pause's log line
		// then fails: the log value keys are hidden and coincide, PlaylistPlayer.java:240; ModuleCore catches it)
		AMFDataList pause = LiveStreamJobTest.call("pause");
		pause.add(true);
		pause.add(0.0);
		ModuleCore.pause(c[0], LiveStreamJobTest.function(stream.getSrc()), pause);
		assertFalse(stream.isPlaying());
		assertEquals(0, output(stream));
		pause = LiveStreamJobTest.call("pause");
		pause.add(false);
		pause.add(0.0);
		ModuleCore.pause(c[0], LiveStreamJobTest.function(stream.getSrc()), pause);
		assertTrue(stream.isPlaying());

		AMFDataList seek = LiveStreamJobTest.call("seek");
		seek.add(2000.0);
		ModuleCore.seek(c[0], LiveStreamJobTest.function(stream.getSrc()), seek);
		// the seek reopens the node's reader first (PlaylistPlayer.java:1681) and stops where play stopped
		assertFalse(reader(stream).isOpen());
		assertEquals(0, output(stream));
	}

	@Test(timeout = 30000)
	public void clientPlaysMp3File() throws Exception
	{
		IClient[] c = new IClient[1];
		IMediaStream stream = playStream(c);
		// what ModuleCore.playStream does once the name is decoded to its "mp3" extension
		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName("song", null, "mp3", "", 0.0, -1.0, 1);
		stream.getPlayer().startPlay();
		output(stream);
		assertTrue(MediaReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), "mp3") instanceof MediaReaderMP3);
		// stop: the MP3 reader's init finds no random access reader class (hidden name, MediaReaderMP3.java:161)
		// and fails on the missing file stream (MediaReaderMP3.java:164): the player keeps no reader
		assertNull(reader(stream));
		assertEquals(0, output(stream));
	}
}

/*
 * Plays on-demand files for a stream by keeping a playlist of requested items and passing every
 * playback command to one playlist player built over that playlist. Name requests change the
 * playlist itself under the parent stream's lock. Play, seek, pause, buffer, length and size
 * requests go straight to the player. The player only exists after init, so until then most calls
 * do nothing and the value getters return 0 or false.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

/**
 * The player of a file (video on demand) stream: it keeps the stream's playlist and hands the
 * play, seek and pause requests to a playlist player. A play with reset (1 or 3) starts a new
 * playlist, a play without reset (0 or 2) adds the item to the playlist.
 */
public class MediaStreamFilePlay extends MediaStreamPlay
{
	/**
	 * Passed to the playlist player in init; setName and stopName change this same object
	 * afterwards.
	 */
	protected Playlist playlist = new Playlist();
	protected PlaylistPlayer playlistPlayer = null;
	/**
	 * Defaults to true and keeps that value when the parent stream has no properties.
	 */
	protected boolean throttled = true;

	public MediaStreamFilePlay()
	{
	}

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		super.init(parent, streams);

		WMSProperties props = parent.getProperties();
		if (props != null)
			throttled = props.getPropertyBoolean("", throttled);

		// Created last, from the playlist field and the stream passed in; the null checks in the
		// methods below cover calls made before init.
		playlistPlayer = new PlaylistPlayer(playlist, parent);
	}

	public boolean isThrottled()
	{
		return throttled;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setName(String name, String pathName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		// Locking the parent stream makes the clear and the add one step for any other code that
		// also locks it, since the playlist's own locking only covers one call at a time. Example:
		// with two items queued, reset 2 gives three items and reset 3 leaves only the new one.
		synchronized(parent)
		{
			if (playReset == 1 || playReset == 3)
				playlist.clear();
			playlist.add(new PlaylistNode(name, streamExt, queryStr, playStart, playLen, playReset));
		}
	}

	public void switchName(String name, String pathName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		playlistPlayer.switchName(name, pathName, streamExt, queryStr, playStart, playLen, playReset);
	}

	public void stopName(String name, String pathName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		synchronized(parent)
		{
			// Clearing and then resetting with a seek to zero under the same lock leaves the
			// player reset with an empty playlist.
			playlist.clear();
			playlistPlayer.reset(true);
		}
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] streamInfo)
	{
		// Before init nothing is written and 0 is returned.
		if (playlistPlayer == null)
			return 0;
		return playlistPlayer.play(parent, out, audioObj, videoObj, dataObj, streamInfo);
	}

	public boolean play()
	{
		return playlistPlayer != null && playlistPlayer.play();
	}

	public void shutdown()
	{
		if (playlistPlayer != null)
			playlistPlayer.shutdown();
	}

	public void close()
	{
		// Close does exactly what shutdown does; the playlist itself is left in place.
		shutdown();
	}

	public void reset(boolean seekToZero)
	{
		if (playlistPlayer != null)
			playlistPlayer.reset(seekToZero);
	}

	public void resetNoLookup()
	{
		// Always resets with seekToZero true.
		reset(true);
	}

	public void seek(int position)
	{
		if (playlistPlayer != null)
			playlistPlayer.seek(position);
	}

	public void pause(int pause, long position)
	{
		if (playlistPlayer != null)
			playlistPlayer.pause(pause, position);
	}

	public void pauseRaw(int pause, long position)
	{
		if (playlistPlayer != null)
			playlistPlayer.pauseRaw(pause, position);
	}

	public void setBufferTime(int bufferTime)
	{
		if (playlistPlayer != null)
			playlistPlayer.setBufferTime(bufferTime);
	}

	public void interruptPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.interruptPlay();
	}

	public void startPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.startPlay();
	}

	public void switchPlay()
	{
		if (playlistPlayer != null)
			playlistPlayer.switchPlay();
	}

	public double length()
	{
		// 0 before init, as for size.
		return (playlistPlayer == null) ? 0 : playlistPlayer.length();
	}

	public long size()
	{
		return (playlistPlayer == null) ? 0 : playlistPlayer.size();
	}

	public void updateLoggingValues()
	{
		if (playlistPlayer != null)
			playlistPlayer.updateLoggingValues();
	}
}

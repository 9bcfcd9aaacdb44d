/*
 * Forwards every play, pause, seek, naming, logging and lifecycle call of a media stream player to
 * one ILivePlayer held in a protected field, so the playing logic lives in that player rather than
 * in this stream class. The subclass fills the field, and init then runs the base initialisation
 * followed by the player's own init with the same stream and map. Return values come straight from
 * the player, with nothing added here.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

/**
 * Base of the players of live streams: every request is handed to the live player that the
 * subclass sets before init (a live player, or a null player for a repeater that gets its
 * player later).
 */
public abstract class MediaStreamLivePlayAbstract extends MediaStreamPlay
{
	/**
	 * Stays null until a subclass assigns it. init accepts null, but every forwarding method below
	 * calls it directly, so it must be set before any of them runs.
	 */
	protected ILivePlayer player = null;

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		// The base class is set up before the player, so the player's init runs against an already
		// initialised base.
		super.init(stream, streams);
		if (player != null)
			player.init(stream, streams);
	}

	public int play(OutputStream outputStream, AMFObj audioPacketHdr, AMFObj videoPacketHdr, AMFObj dataPacketHdr, long[] streamInfo)
	{
		// The frame count or status comes from the player unchanged; this class does no handling
		// of its own.
		return player.play(outputStream, audioPacketHdr, videoPacketHdr, dataPacketHdr, streamInfo);
	}

	public boolean play()
	{
		return player.play();
	}

	public int play(IMediaStream stream, OutputStream outputStream, AMFObj audioPacketHdr, AMFObj videoPacketHdr, AMFObj dataPacketHdr, long[] streamInfo)
	{
		// This overload names the source stream explicitly and passes it through untouched.
		return player.play(stream, outputStream, audioPacketHdr, videoPacketHdr, dataPacketHdr, streamInfo);
	}

	public boolean play(IMediaStream stream)
	{
		return player.play(stream);
	}

	public void close()
	{
		player.close();
	}

	public void resetNoLookup()
	{
		player.resetNoLookup();
	}

	public void reset(boolean sendPlayStop)
	{
		player.reset(sendPlayStop);
	}

	public void pause(int position, long timecode)
	{
		player.pause(position, timecode);
	}

	public void pauseRaw(int position, long timecode)
	{
		player.pauseRaw(position, timecode);
	}

	public void seek(int position)
	{
		player.seek(position);
	}

	public void setBufferTime(int bufferTime)
	{
		player.setBufferTime(bufferTime);
	}

	public void shutdown()
	{
		player.shutdown();
	}

	/**
	 * Name, path, uri, query string and the play range and transition go to the player unchanged;
	 * switchName and stopName below follow the same pattern.
	 */
	public void setName(String name, String pathName, String uri, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.setName(name, pathName, uri, queryStr, playStart, playLen, playTransition);
	}

	public void switchName(String name, String pathName, String uri, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.switchName(name, pathName, uri, queryStr, playStart, playLen, playTransition);
	}

	public void stopName(String name, String pathName, String uri, String queryStr, double playStart, double playLen, int playTransition)
	{
		player.stopName(name, pathName, uri, queryStr, playStart, playLen, playTransition);
	}

	public void startPlay()
	{
		player.startPlay();
	}

	public void switchPlay()
	{
		player.switchPlay();
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}

	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}
}

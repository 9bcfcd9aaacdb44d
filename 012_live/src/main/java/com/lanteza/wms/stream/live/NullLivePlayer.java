/*
 * Implements ILivePlayer with every method doing nothing, so a forwarding player can hold it and
 * pass calls on without a null check. The play calls report no progress: the int forms return 0
 * and the boolean forms return false. Length, size and timecode offset read as 0, while the last
 * sent video, audio and data timecodes read as -1.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * A live player that plays nothing: the stand-in of a repeater player until the real player
 * class is known.
 */
public class NullLivePlayer implements ILivePlayer
{
	public NullLivePlayer()
	{
	}

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
	}

	public int play(OutputStream outputStream, AMFObj audioPacketHdr, AMFObj videoPacketHdr, AMFObj dataPacketHdr, long[] streamInfo)
	{
		return 0;
	}

	public boolean play()
	{
		// false tells the caller that nothing was played.
		return false;
	}

	public int play(IMediaStream stream, OutputStream outputStream, AMFObj audioPacketHdr, AMFObj videoPacketHdr, AMFObj dataPacketHdr, long[] streamInfo)
	{
		return 0;
	}

	public boolean play(IMediaStream stream)
	{
		return false;
	}

	public void close()
	{
	}

	public void resetNoLookup()
	{
	}

	public void reset(boolean sendPlayStop)
	{
	}

	public void pause(int position, long timecode)
	{
	}

	public void pauseRaw(int position, long timecode)
	{
	}

	public void seek(int position)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	public void shutdown()
	{
	}

	public void setName(String name, String pathName, String uri, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void switchName(String name, String pathName, String uri, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void stopName(String name, String pathName, String uri, String queryStr, double playStart, double playLen, int playTransition)
	{
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void interruptPlay()
	{
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}

	public long getLastTimecodeOffset()
	{
		return 0;
	}

	public long getLastSentVideoTC()
	{
		// The value -1 marks that no video timecode has been sent, keeping it apart from a real
		// timecode of 0.
		return -1;
	}

	public long getLastSentAudioTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	public int getLastVideoFilter()
	{
		// Returns the constant 7 whatever the state; nothing here changes it.
		return 7;
	}
}

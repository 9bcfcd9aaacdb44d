/*
 * Supplies a player for HTTP-streamed media that keeps the parent and the stream map from init but
 * does nothing else. Play reports zero or false, the control calls have empty bodies, length and
 * size are zero, and the timecode and filter queries return -1.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

public class MediaStreamHTTPStreamerPlay extends MediaStreamPlay 
{
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
	}

	/**
	 * Protected overload that takes an explicit stream and returns the same fixed 0 as the public
	 * form.
	 */
	protected int play(IMediaStream stream, OutputStream outputStream, AMFObj aMFSessionObj, AMFObj aMFObj, AMFObj aMFDataObj, long[] lSendInfo)
	{
		return 0;
	}

	/**
	 * Returns 0 without writing to outputStream or reading the AMF objects or lSendInfo.
	 */
	public int play(OutputStream outputStream, AMFObj aMFSessionObj, AMFObj aMFObj, AMFObj aMFDataObj, long[] lSendInfo)
	{
		return 0;
	}

	protected boolean play(IMediaStream stream)
	{
		return false;
	}
	
	/**
	 * Always false, so a caller that checks the result sees playback as not started.
	 */
	public boolean play()
	{
		return false;
	}

	public void resetNoLookup()
	{
	}

	public void close()
	{
	}

	public void reset(boolean flag)
	{
	}

	public void pause(int pause, long pos)
	{
	}

	public void pauseRaw(int pause, long pos)
	{
	}

	public void seek(int pos)
	{
	}

	/**
	 * Passes the value to the base, whose setBufferTime has an empty body, so buffer time has no
	 * effect on this player.
	 */
	public void setBufferTime(int ms)
	{
		super.setBufferTime(ms);
	}

	public void shutdown()
	{
	}

	public void stopName(String streamName, String keepTime, String keepChannel, String offset, double trimStart, double trimEnd, int sendType) 
	{
	}

	public void switchName(String streamName, String keepTime, String keepChannel, String offset, double trimStart, double trimEnd, int sendType) 
	{
	}

	public void setName(String streamName, String keepTime, String keepChannel, String offset, double trimStart, double trimEnd, int sendType) 
	{
	}

	public void interruptPlay() 
	{
	}

	public void startPlay() 
	{
	}

	public void switchPlay() 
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
	
	/**
	 * -1 is the "no value" result shared by the three sent-timecode getters, this offset getter
	 * and the filter getter.
	 */
	public long getLastTimecodeOffset()
	{
		return -1;
	}

	public long getLastSentVideoTC()
	{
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
		return -1;
	}
}

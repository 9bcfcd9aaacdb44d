/*
 * Declares what a live stream player offers. It covers setup against a stream and its stream map,
 * and play in a writing form that returns an int and a form that returns a boolean, each also in a
 * variant that takes a stream. It also covers pause, seek, buffer and name requests, and getters
 * for the last sent timecode per track and the last video filter.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streams);
	public int play(OutputStream outputStream, AMFObj audioPacketHdr, AMFObj videoPacketHdr, AMFObj dataPacketHdr, long[] streamInfo);
	public boolean play();
	public int play(IMediaStream stream, OutputStream outputStream, AMFObj audioPacketHdr, AMFObj videoPacketHdr, AMFObj dataPacketHdr, long[] streamInfo);
	public boolean play(IMediaStream stream);
	public void close();
	public void resetNoLookup();
	public void reset(boolean sendPlayStop);
	public void pause(int position, long timecode);
	public void pauseRaw(int position, long timecode);
	public void seek(int position);
	public void setBufferTime(int bufferTime);
	public void shutdown();
	/**
	 * The name calls take the same seven parameters as the file player's, with the last one named
	 * here as a transition rather than a reset.
	 */
	public void setName(String name, String pathName, String uri, String queryStr, double playStart, double playLen, int playTransition);
	public void switchName(String name, String pathName, String uri, String queryStr, double playStart, double playLen, int playTransition);
	public void stopName(String name, String pathName, String uri, String queryStr, double playStart, double playLen, int playTransition);
	public void startPlay();
	public void switchPlay();
	public void interruptPlay();
	public void updateLoggingValues();
	public double length();
	public long size();
	public long getLastTimecodeOffset();
	public long getLastSentVideoTC();
	public long getLastSentAudioTC();
	public long getLastSentDataTC();
	public int getLastVideoFilter();
}

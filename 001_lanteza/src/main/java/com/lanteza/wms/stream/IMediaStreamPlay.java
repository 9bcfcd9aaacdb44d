/*
 * Contract for the play side of a stream. init binds it to a parent stream and the stream map, and
 * names are set, switched or stopped with start, length and transition values. play writes audio,
 * video and data through an output stream, while the other methods handle pause, seek, buffer
 * time, reset and shutdown.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public interface IMediaStreamPlay
{
	public void init(IMediaStream parent, MediaStreamMap streams);
	public IMediaStream getParent();
	public void shutdown();
	public void reset(boolean sendPlayStop);
	public void resetNoLookup();
	/**
	 * streamInfo is an array, so play can hand values back to the caller by setting its elements.
	 */
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] streamInfo);
	public boolean play();
	public void seek(int position);
	public void pause(int pause, long position);
	public void pauseRaw(int pause, long position);
	public void setBufferTime(int bufferTime);
	public void setName(String name, String pathName, String uri, String queryStr, double playStart, double playLen, int playTransition);
	public void switchName(String name, String pathName, String uri, String queryStr, double playStart, double playLen, int playTransition);
	public void stopName(String name, String pathName, String uri, String queryStr, double playStart, double playLen, int playTransition);
	public void close();
	public void interruptPlay();
	public void startPlay();
	public void switchPlay();
	public double length();
	public long size();
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater);
	public void updateLoggingValues();
}

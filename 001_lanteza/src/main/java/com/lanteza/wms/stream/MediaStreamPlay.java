package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public abstract class MediaStreamPlay implements IMediaStreamPlay {

	protected IMediaStream parent = null;
	protected MediaStreamMap streams = null;
	
	/* 
	 * Initializer
	 */
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams= streams;
	}
	   
	/* Returns this object's parent.
	 */
	public IMediaStream getParent()
	{
		return parent;
	}

	/* Shuts down the player.  Implementations are defined by the derived classes
	 */
	public abstract void shutdown();

	/* Resets the player.  Implementations are defined by the derived classes
	 */
	public abstract void reset(boolean flag);

	/* Resets the player without a lookup.  Implementations are defined by the derived classes
	 */
	public abstract void resetNoLookup();

	/* Plays the stream.  Implementations are defined by the derived classes
	 */
	public abstract int play(OutputStream outputStream, AMFObj aMFSessionObj, AMFObj aMFObj, AMFObj aMFDataObj, long[] lSendInfo);

	/* Plays the stream.  Implementations are defined by the derived classes
	 */
	public abstract boolean play();

	/* Seek to the position.  Implementations are defined by the derived classes
	 */
	public abstract void seek(int pos);

	/* Pause the stream.  Implementations are defined by the derived classes
	 */
	public abstract void pause(int pause, long pos);

	/* Pause the stream.  Implementations are defined by the derived classes
	 */
	public abstract void pauseRaw(int pause, long pos);

	public void setBufferTime(int ms) {}

   	/* Sets the play name
	 */
	public abstract void setName(String streamName, String keepTime, String keepChannel, String offset, double trimStart, double trimEnd, int sendType);

	/* Switches name to the name given
	 */
	public abstract void switchName(String streamName, String keepTime, String keepChannel, String offset, double trimStart, double trimEnd, int sendType);

	/* Stops the stream named by the stream name given
	 */
	public abstract void stopName(String streamName, String keepTime, String keepChannel, String offset, double trimStart, double trimEnd, int sendType);

	/* Closes the stream
	 */
	public abstract void close();

	/* Signals the Player to interrupt the stream
	 */
	public abstract void interruptPlay();

	/* Starts the play on this stream
	 */
	public abstract void startPlay();

	/* Switches to the play for the stream
	 */
	public abstract void switchPlay();

	/* Returns the length of the stream
	 */
	public abstract double length();

	/* Returns the size of the stream
	 */
	public abstract long size();

	public void initLiveStreamRepeating(String appName, String streamName) {}
}

/*
 * Adapts the generic play interface to RTP. init creates an RTPPlayer bound to this player, and
 * the reset, seek and pause calls become resets or clock restarts of that player. The name and
 * play-switch calls do nothing here; what is played is taken from the parent's RTP stream.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

/**
 * The player of an RTSP/RTP play stream: it hands the play to an RTP player, which sends the
 * live or file packets through the RTP stream's packetizers.
 */
public class MediaStreamRTPPlay extends MediaStreamPlay
{
	protected RTPPlayer rtpPlayer = null;

	public MediaStreamRTPPlay()
	{
	}

	/**
	 * Must run before any other call, because every other method uses the RTP player created here.
	 */
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		super.init(parent, streams);
		rtpPlayer = new RTPPlayer(this);
	}

	public RTPPlayer getInternalPlayer()
	{
		return rtpPlayer;
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		rtpPlayer.setRTPTargetAudioPacketSeq(seq);
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		rtpPlayer.setRTPTargetVideoPacketSeq(seq);
	}

	/**
	 * The AMF objects are ignored; the RTP player also adds the bytes written to playInfo[0].
	 */
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] playInfo)
	{
		return rtpPlayer.play(out, playInfo);
	}

	/**
	 * Reports whether there is something to play. For live, that is a published stream with the
	 * RTP stream's name in this stream map; for a file, an open media reader.
	 */
	public boolean play()
	{
		RTPStream rtpStream = (parent == null) ? null : parent.getRTPStream();
		if (rtpStream == null)
			return false;
		if (rtpStream.isLive())
			return streams.getStream(rtpStream.getStreamName()) != null;
		return rtpStream.getMediaReader() != null && rtpStream.getMediaReader().isOpen();
	}

	public void shutdown()
	{
		rtpPlayer.reset();
	}

	public void close()
	{
		rtpPlayer.reset();
	}

	public void reset(boolean sendPlayStop)
	{
		rtpPlayer.reset();
	}

	public void resetNoLookup()
	{
		rtpPlayer.reset();
	}

	/**
	 * Restarts the real-time clock at the seek position, so file packets are paced from there.
	 */
	public void seek(int position)
	{
		rtpPlayer.resetVODThrottling(position);
	}

	public void pause(int pause, long position)
	{
		// Only an unpause (0) has an effect, restarting the clock at the resume position; a pause
		// leaves the player as it is.
		if (pause == 0)
			rtpPlayer.resetVODThrottling(position);
	}

	public void pauseRaw(int pause, long position)
	{
		pause(pause, position);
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

	/**
	 * Divides the reader's duration by 1000. Live streams and streams without a reader report 0.
	 */
	public double length()
	{
		RTPStream rtpStream = (parent == null) ? null : parent.getRTPStream();
		if (rtpStream != null && !rtpStream.isLive() && rtpStream.getMediaReader() != null)
			return rtpStream.getMediaReader().getDuration() / 1000.0;
		return 0;
	}

	public long size()
	{
		RTPStream rtpStream = (parent == null) ? null : parent.getRTPStream();
		if (rtpStream != null && !rtpStream.isLive() && rtpStream.getMediaReader() != null)
			return rtpStream.getMediaReader().getLength();
		return 0;
	}
}

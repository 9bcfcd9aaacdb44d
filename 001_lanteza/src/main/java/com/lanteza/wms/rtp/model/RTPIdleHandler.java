/*
 * onIdle reaches the session's stream through getRTSPStream. If the media stream is playing and
 * has a player, onIdle calls play once with no output stream and an eight-slot result array. The
 * idle time argument is not used.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.IIdleNotify;

// Drives the player of an RTP session that sends a stream to a fixed destination (no RTSP
// connection whose idle events would do it): each idle tick lets the player send what is due
public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void onIdle(long idleTime)
	{
		try
		{
			RTPSession rtpSession = this.rtpSession;
			if (rtpSession == null)
				return;
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream == null)
				return;

			// Holding the stream lock keeps the play call from running at the same time as writers
			// that take the same lock, such as RTCPEventHandlerGeneric.
			synchronized(rtpStream.getStreamLock())
			{
				IMediaStream stream = rtpStream.getStream();
				if (stream == null || !stream.isPlaying())
					return;
				IMediaStreamPlay player = stream.getPlayer();
				if (player == null)
					return;
				long[] playResults = new long[8];
				player.play((java.io.OutputStream)null, null, null, null, playResults);
			}
		}
		catch (Exception e)
		{
			// Errors are only logged, and the next idle tick calls play again.
			WMSLoggerFactory.getLogger(RTPIdleHandler.class).error("RTPIdleHandler.onIdle: " + e.toString());
		}
	}
}

/*
 * Plays a live stream by handing the inherited forwarding base a LivePlayer built around this
 * stream object.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * The player of a live stream: a live player that reads the packets of the published stream
 * of the same name.
 */
public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	public MediaStreamLivePlay()
	{
	}

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		// This must be set before super.init, because the base initialises the player only when
		// the field is non-null.
		player = new LivePlayer(this);
		super.init(stream, streams);
	}
}

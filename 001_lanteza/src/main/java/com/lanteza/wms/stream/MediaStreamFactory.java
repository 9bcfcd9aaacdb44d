/*
 * Looks up the stream type's definition in the virtual host and creates its base class by
 * reflection with the no-argument constructor. It initialises that stream with the stream map, the
 * source and the definition's properties. When the definition names a player class, it then
 * creates that player and links it to the stream.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Creates a stream of a stream type of the virtual host: the stream class and, when the type
 * names one, its player class, joined to each other.
 */
public class MediaStreamFactory
{
	/**
	 * Returns null for an unknown type or a missing virtual host. When a later step throws, the
	 * error is logged and the stream built so far is returned, which is null if creating it
	 * failed.
	 */
	public static IMediaStream createStream(String streamType, MediaStreamMap streams, int src)
	{
		IMediaStream stream = null;

		try
		{
			IVHost vhost = streams.getVHost();
			StreamItem streamDef = (vhost == null || vhost.getStreamTypes() == null) ? null : vhost.getStreamTypes().getStreamDef(streamType);
			if (streamDef == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream: unknown stream type: "+streamType);
				return null;
			}

			stream = (IMediaStream)Class.forName(streamDef.getBaseClass()).newInstance();
			stream.setStreamType(streamType);
			stream.init(streams, src, streamDef.getProperties());

			String playClass = streamDef.getPlayClass();
			if (playClass != null && playClass.length() > 0)
			{
				IMediaStreamPlay player = (IMediaStreamPlay)Class.forName(playClass).newInstance();
				// The stream holds the player before the player's init runs, so the link is set in
				// both directions once init returns.
				stream.setPlayer(player);
				player.init(stream, streams);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream: "+streamType+": "+e.toString());
		}

		return stream;
	}
}

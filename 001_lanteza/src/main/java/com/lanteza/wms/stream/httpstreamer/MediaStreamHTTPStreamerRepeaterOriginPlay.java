/*
 * Plays a live stream for a repeater origin, starting with a player that does nothing. When
 * repeating begins for a stream, it swaps in the player class named by that stream's packetizer
 * definition. The lookup goes from the parent's stream map to app instance, virtual host,
 * packetizer list and definition. A null at any step keeps the current player, and errors are
 * logged, not thrown. The flow matches the receiver setup in the repeater buffer, with a player in
 * place of a receiver.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract 
{
	public MediaStreamHTTPStreamerRepeaterOriginPlay()
    {
    }
    
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		// player is assigned before super.init, so it already holds the null player while the base
		// initialises.
		player = new NullLivePlayer();
		super.init(stream, streams);
	}

	public void initLiveStreamRepeating(String appName, String streamName)
	{
		super.initLiveStreamRepeating(appName, streamName);
		
		try
		{
			// Reads the app instance through the parent stream, so init must have run first; with
			// no parent, the NullPointerException is caught and logged by the outer catch.
			IApplicationInstance appInstance = getParent().getStreams().getAppInstance();
			if (appInstance != null)
			{
				IVHost virtualHost = appInstance.getVHost();
				if (virtualHost != null)
				{
					LiveStreamPacketizerList lspl = virtualHost.getLiveStreamPacketizerList();
					if (lspl != null)
					{
						LiveStreamPacketizerItem liveStreamPacketizerItem = lspl.getLiveStreamPacketizerDef(streamName);
						// No packetizer definition for this stream name: warn and keep the current
						// player.
						if (liveStreamPacketizerItem == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.lastIndexOf(23 * 5, "")+streamName);
							return;
						}

						String livePlayerClass = liveStreamPacketizerItem.getLiveRepeaterPlayerClass();
						if (livePlayerClass == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.lastIndexOf(1222 / 239, "")+livePlayerClass);
							return;
						}

						WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(FileChunk.lastIndexOf(45 - -27, "")+livePlayerClass);
						
						ILivePlayer newLivePlayer = null;

						try
						{
							// A missing class lands in the catch below, which leaves newLivePlayer
							// null so the check after it warns and returns.
							Class<?> receiverClass = Class.forName(livePlayerClass);
							if (receiverClass == null)
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.lastIndexOf(-42 - -55, "")+livePlayerClass);
								return;
							}

							// Needs a public no-argument constructor; a class that is not an
							// ILivePlayer fails the cast and is logged by the catch.
							newLivePlayer = (ILivePlayer)receiverClass.newInstance();
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.endsWith("", 50 + 39)+e.toString());
						}
						
						if (newLivePlayer == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.endsWith("", 27 * 43)+livePlayerClass);
							return;
						}

						// The current player is replaced only after the new one is built.
						player = newLivePlayer;
						
						// The new player gets the parent and stream map fields this object holds
						// from the base.
						player.init(parent, streams);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.endsWith("", 82 - 17)+e.toString());
		}
	}
}

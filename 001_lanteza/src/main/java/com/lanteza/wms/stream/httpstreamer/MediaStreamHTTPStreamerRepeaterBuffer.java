/*
 * Acts as a live stream buffer that starts with a receiver that discards input. When repeating is
 * set up for a stream, it swaps in the receiver class named by that stream's packetizer
 * definition. The lookup goes from app instance to virtual host, packetizer list, definition and
 * then class name. A missing step keeps the current receiver, and failures are logged, not thrown.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract {

	public MediaStreamHTTPStreamerRepeaterBuffer()
    {
    }
    
	public void init(MediaStreamMap streams, int clientId, WMSProperties connectionProperties)
	{
		// liveReceiver is assigned before super.init, so it already holds the null receiver while
		// the base initialises; it stays so unless initLiveStreamRepeating replaces it.
		liveReceiver = new NullLiveReceiver();

		super.init(streams, clientId, connectionProperties);
	}

	public void initLiveStreamRepeating(String appName, String streamName)
	{
		// The base setup runs first; the receiver swap below happens only after it returns.
		super.initLiveStreamRepeating(appName, streamName);
		
		try
		{
			// A null app instance, virtual host or packetizer list ends the method without any log
			// entry.
			IApplicationInstance appInstance = getStreams().getAppInstance();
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
						// receiver.
						if (liveStreamPacketizerItem == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.endsWith("", 30 + 27)+streamName);
							return;
						}

						String liveReceiverClass = liveStreamPacketizerItem.getLiveRepeaterReceiverClass();
						if (liveReceiverClass == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.lastIndexOf(59 * 53, "")+liveReceiverClass);
							return;
						}

						WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(FileChunk.lastIndexOf(469 / 137, "")+liveReceiverClass);
						
						ILiveReceiver newLiveReceiver = null;

						try
						{
							// A missing class or a failed construction is caught below and leaves
							// newLiveReceiver null, which the following check turns into a warning
							// and a return.
							Class<?> receiverClass = Class.forName(liveReceiverClass);
							if (receiverClass == null)
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.lastIndexOf(57 * 63, "")+liveReceiverClass);
								return;
							}

							// Needs a public no-argument constructor; a class that is not an
							// ILiveReceiver fails the cast, which the catch logs.
							newLiveReceiver = (ILiveReceiver)receiverClass.newInstance();
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.endsWith("", 49 - -58)+e.toString());
						}
						
						if (newLiveReceiver == null)
						{
							WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.endsWith("", 1192 / 208)+liveReceiverClass);
							return;
						}

						// The current receiver is replaced only once the new one is built, and
						// init(this) then links it back to this buffer.
						liveReceiver = newLiveReceiver;
						
						liveReceiver.init(this);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(FileChunk.lastIndexOf(53 * 21, "")+e.toString());
		}
	}
	
}

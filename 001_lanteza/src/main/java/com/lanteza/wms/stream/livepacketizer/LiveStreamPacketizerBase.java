/*
 * Handles the packetizer contract's bookkeeping, so subclasses only supply the three internal
 * handlers. init merges the properties, reads the timeouts and registers with the idle workers.
 * Each start, reset and packet refreshes the last-update time before the subclass sees it. The
 * idle callback checks that time at most once per check interval. Two separate locks guard the
 * timeout state and the start stream.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

/**
 * Base of the live stream packetizers. It holds the stream and packetizer names, the
 * application instance and the merged properties (packetizer definition, then application
 * instance packetizer properties), hands the stream's start, reset and packets to the
 * subclass and removes the packetizer from the stream map once no packet arrived within the
 * startup or update timeout (checked from the virtual host's idle workers). Repeaters never
 * time out.
 */
public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify
{
	protected IApplicationInstance appInstance = null;
	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected String streamName = null;
	protected String packetizerName = null;
	protected String contextStr = "";
	protected WMSProperties properties = new WMSProperties();
	protected int liveStreamPacketizerId = 0;
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;
	protected boolean isActive = true;
	protected IMediaStream startStream = null;

	/**
	 * These are milliseconds when touch is given System.currentTimeMillis. The packetizer times
	 * out after five minutes with no packets once one has arrived, or after one minute before any
	 * packet arrives; checks run 250 apart.
	 */
	protected int streamTimeout = 5 * 60 * 1000;
	protected int streamStartupTimeout = 1 * 60 * 1000;
	protected int checkTimeoutInterval = 250;
	/**
	 * -1 until the first touch; checkTimeout uses this to choose between the startup timeout and
	 * the update timeout.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected Object timeoutLock = new Object();
	protected Object streamLock = new Object();
	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;

	/**
	 * Called after the base has refreshed the update time; the base holds none of its locks during
	 * these calls.
	 */
	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);

	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;

		// Definition properties go in first and the application instance's second. When both set
		// the same key, the application value wins.
		if (liveStreamPacketizerItem != null)
		{
			properties.putAll(liveStreamPacketizerItem.getProperties());
			isRepeater = liveStreamPacketizerItem.isRepeater();
		}
		if (appInstance != null)
		{
			WMSProperties appProps = appInstance.getLiveStreamPacketizerProperties();
			if (appProps != null)
				properties.putAll(appProps);
			contextStr = appInstance.getContextStr()+"/"+streamName+"/"+packetizerName;
		}
		else
			contextStr = streamName+"/"+packetizerName;

		// Each value is read from the merged properties, and the field's default stays when the
		// key is absent.
		streamTimeout = properties.getPropertyInt(Base64.endsWith("", 148 / 49), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(FileChunk.lastIndexOf(53 * 31, ""), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(FileChunk.lastIndexOf(23 * 9, ""), checkTimeoutInterval);

		// Registration is what makes onIdle run; without an idle worker pool nothing ever times
		// out.
		if (appInstance != null && appInstance.getVHost() != null && appInstance.getVHost().getIdleWorkers() != null)
			appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	public void shutdown()
	{
		// Clearing isActive under the timeout lock makes every later checkTimeout return before
		// deciding on a timeout.
		synchronized(timeoutLock)
		{
			isActive = false;
		}
		try
		{
			// A failure to unregister is logged, not thrown, so shutdown always completes.
			if (appInstance != null && appInstance.getVHost() != null && appInstance.getVHost().getIdleWorkers() != null)
				appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error("LiveStreamPacketizerBase.shutdown["+contextStr+"]: "+e.toString());
		}
	}

	public void startStream(IMediaStream stream)
	{
		synchronized(streamLock)
		{
			this.startStream = stream;
		}
		// Touching marks the stream as updated, so from here on the update timeout applies rather
		// than the startup one.
		touch(System.currentTimeMillis());
		internalStartStream(stream);
	}

	public void resetStream(IMediaStream stream)
	{
		synchronized(streamLock)
		{
			this.startStream = stream;
		}
		touch(System.currentTimeMillis());
		internalResetStream(stream);
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch(System.currentTimeMillis());
		internalHandlePacket(stream, packet);
	}

	public IMediaStream getStartStream()
	{
		synchronized(streamLock)
		{
			return startStream;
		}
	}

	public void onIdle(long timerCount)
	{
		// Throttles the checks. With an interval of 250 and a last check at 1000, a count of 1200
		// skips the check and 1250 runs it.
		if (lastCheckTime == -1 || (timerCount - lastCheckTime) >= checkTimeoutInterval)
		{
			lastCheckTime = timerCount;
			checkTimeout(timerCount);
		}
	}

	protected void checkTimeout(long timerCount)
	{
		if (isRepeater || isRepeaterEdge)
			return;

		boolean isTimeout = false;
		synchronized(timeoutLock)
		{
			if (!isActive)
				return;

			// Before any touch, the first check only records the start time. A later check times
			// out once more than the startup timeout has passed: with start 0 and a timeout of
			// 60000, a count of 60001 times out.
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = timerCount;
				else if ((timerCount - lastStreamStartTime) > streamStartupTimeout)
					isTimeout = true;
			}
			else if ((timerCount - lastStreamUpdate) > streamTimeout)
				isTimeout = true;
		}

		// The removal runs outside the timeout lock. touch stores its argument and this method
		// subtracts it from the idle count, so both values must come from the same clock.
		if (isTimeout && appInstance != null)
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}

	public void touch(long timerCount)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate = timerCount;
		}
	}

	public int getLiveStreamPacketizerId()
	{
		return liveStreamPacketizerId;
	}

	public void setLiveStreamPacketizerId(int liveStreamPacketizerId)
	{
		this.liveStreamPacketizerId = liveStreamPacketizerId;
	}

	public String getPacketizerName()
	{
		return packetizerName;
	}

	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getContextStr()
	{
		return contextStr;
	}

	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}

	/**
	 * The base keeps no repeater sequence and always answers -1.
	 */
	public long getRepeaterLastSeqence()
	{
		return -1;
	}

	public String toString()
	{
		return getClass().getName()+"["+contextStr+"]";
	}

	public boolean isPacketizeAudio()
	{
		return packetizeAudio;
	}

	public boolean isPacketizeVideo()
	{
		return packetizeVideo;
	}

	public boolean isPacketizeData()
	{
		return packetizeData;
	}
}

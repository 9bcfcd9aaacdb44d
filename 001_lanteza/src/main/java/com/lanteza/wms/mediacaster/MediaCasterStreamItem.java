/*
 * Tracks one media caster stream and the caster that serves it. The caster is created lazily
 * through MediaCasterFactory when a player registers or the item is acquired. The application
 * instance is told about creation, player changes and destruction. Registered players, a lock
 * count and the last activity time together decide idleness, and doWatchdog shuts an idle caster
 * down after the keep-alive time. init must run before anything creates the caster, because
 * creation uses the definition and stream map it stores.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem
{
	private String mediaCasterId = "";
	private String streamExt = Base64.endsWith("4?\"", 83+31);
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	private MediaCasterItem mediaCasterItem = null;
	private MediaCasterStreamMap streamMap = null;
	private IMediaCaster mediaCaster = null;
	private boolean shutdownOnRelease = false;
	private boolean valid = true;
	/**
	 * Each player appears at most once; registerPlayer checks before adding.
	 */
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	/**
	 * acquire raises this and release lowers it. While it is above zero, doWatchdog never treats
	 * the stream as idle, so every acquire needs a matching release.
	 */
	private int lockCount = 0;
	/**
	 * Stays 0 until an unregister, a release or acquireAndRelease sets it. doWatchdog ignores idle
	 * time while the value is 0.
	 */
	private long lastActivityTime = 0;
	private Object lock = new Object();
	private long uniqueId = -1;

	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}

	public Object getLock()
	{
		return lock;
	}

	public long getUniqueId()
	{
		return uniqueId;
	}
	
	public boolean isValid()
	{
		boolean r = false;
		synchronized(lock)
		{
			r = valid;
		}
		return r;
	}
	
	public void setValid(boolean valid)
	{
		synchronized(lock)
		{
			this.valid = valid;
		}
	}
	
	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterItem, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterItem = mediaCasterItem;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}
	
	public IMediaCaster getMediaCaster()
	{
		IMediaCaster mc = null;
		synchronized(lock)
		{
			mc = mediaCaster;
		}
		return mc;
	}
	
	/**
	 * Creation runs inside the lock, so concurrent callers cannot build two casters. With create
	 * false this only returns the current caster, which may be null. If the factory returns null,
	 * the field stays null and the next call with create true tries again.
	 */
	private final IMediaCaster getOrCreateMediaCaster(boolean create)
	{
		IMediaCaster mc = null;
		synchronized(lock)
		{
			if (mediaCaster == null && create)
			{
				mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterItem, streamMap.getApplicationInstance(), mediaCasterId, streamExt);
				((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterCreate(mediaCaster);
			}
			mc = mediaCaster;
		}
		return mc;
	}
	
	public void registerPlayer(IMediaStreamPlay player)
	{
		// Returns without tracking the player when no caster could be created. Registration with
		// the caster and the notification happen outside the lock.
		IMediaCaster ms = getOrCreateMediaCaster(true);
		if (ms == null)
			return;
		
		synchronized(lock)
		{
			if(!players.contains(player))
				players.add(player);
		}
		ms.registerPlayer(player);

		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterRegisterPlayer(ms, player);
	}
	
	public void unregisterPlayer(IMediaStreamPlay player)
	{
		IMediaCaster mc = getOrCreateMediaCaster(false);
		if (mc == null)
			return;
		
		synchronized(lock)
		{
			if(players.contains(player))
				players.remove(player);
			
			// Stamping the time here starts the keep-alive countdown from the moment a player
			// leaves.
			lastActivityTime = System.currentTimeMillis();
		}
		
		mc.unregisterPlayer(player);
		
		((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterUnRegisterPlayer(mc, player);
	}
	
	/**
	 * With keep-alive 2000, no players, lock count 0 and last activity at 10000: at 12500 the gap
	 * of 2500 exceeds 2000, so the item is invalidated, shut down and true is returned. At 11500
	 * the decision is left to the caster's own doWatchdog. Returns false when no caster exists.
	 */
	public boolean doWatchdog()
	{
		IMediaCaster ms = getOrCreateMediaCaster(false);
		if (ms == null)
			return false;
		
		boolean isIdle = false;
		long curTime = System.currentTimeMillis();
		int ct = mediaCasterItem.getKeepAliveTime();

		synchronized(lock)
		{
			// The idle check and the clearing of valid happen under the same lock.
			if (lockCount == 0 && players.size() == 0 && ct > 0 && lastActivityTime > 0  && (curTime - lastActivityTime) > ct)
			{
				isIdle = true;
				valid = false;
			}
		}
		
		if (isIdle)
			shutdown(false);
		else
			isIdle = ms.doWatchdog();
		
		return isIdle;
	}
	
	
	public void reset()
	{
		IMediaCaster mc = getOrCreateMediaCaster(false);
		if (mc == null)
			return;
		
		mc.forceReset();
	}
	
	/**
	 * Invalidates the item and drops its players before stopping the caster. Exceptions from the
	 * caster's shutdown and from the destroy notification are ignored, so the notification is
	 * still sent even when shutdown fails.
	 */
	public void shutdown(boolean isStop)
	{
		IMediaCaster mc = getOrCreateMediaCaster(false);
		if (mc == null)
			return;
		
		synchronized(lock)
		{
			valid = false;
			players.clear();
		}
		
		try
		{
			mc.shutdown(isStop);
		}
		catch(Exception e) {};
		
		try
		{
			((ApplicationInstance)streamMap.getApplicationInstance()).notifyMediaCasterDestroy(mc);
		} 
		catch(Exception e) {};
	}
	
	public int getPlayerCount()
	{
		int len = 0;
        synchronized(lock)
        {
        	len = players.size();
        }
		return len;
	}
	
	public int getLockCount()
	{
		int len = 0;
        synchronized(lock)
        {
        	len = lockCount;
        }
		return len;
	}
	
	/**
	 * Marks activity and creates the caster without raising the lock count, so the watchdog may
	 * shut it down once the keep-alive time has passed.
	 */
	public void acquireAndRelease()
	{
		synchronized(lock)
		{
			lastActivityTime = System.currentTimeMillis();
		}
		getOrCreateMediaCaster(true);
	}
	
	public void acquire()
	{
		synchronized(lock)
		{
			lockCount++;
		}
		getOrCreateMediaCaster(true);
	}
	
	/**
	 * Also stamps activity, so idle time is counted from the last release.
	 */
	public void release()
	{
		synchronized(lock)
		{
			lockCount--;
			lastActivityTime = System.currentTimeMillis();
		}
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	public boolean isShutdownOnRelease()
	{
		return shutdownOnRelease;
	}
	
	public void setShutdownOnRelease(boolean shutdownOnRelease)
	{
		this.shutdownOnRelease = shutdownOnRelease;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
}

/*
 * Keeps the registry of media caster items for one application instance, keyed by an id string
 * built from stream name, packetizer and repeater. A second map links a player source key to the
 * id its player is registered with. The acquire overloads split the requested name, resolve a
 * caster definition when needed, and go through getOrCreateMediaCaster, which reuses a valid entry
 * or builds a new one with a fresh unique id. Player registration moves a play stream between
 * casters when its id changes, and release, remove and doWatchdog take entries out. Both maps are
 * guarded by the application's client read-write lock, while item watchdog and shutdown calls run
 * outside it on snapshot lists.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap 
{
	private IApplicationInstance application = null;
	/**
	 * Caster id (from MediaCasterItem.getIdString) to the live item; an entry marked invalid stays
	 * here until getOrCreateMediaCaster replaces it or a removal path drops it.
	 */
	private Map<String,MediaCasterStreamItem> mediaCasters = new HashMap<String,MediaCasterStreamItem>();
	/**
	 * Player source key (see getPlayerSrcKey) to the caster id that player was last registered
	 * with; keys of zero or below are never stored.
	 */
	private Map<Long,String> srcToMediaCaster = new HashMap<Long,String>();
	/**
	 * Not owned by this map: the constructor takes the application's clients lock, so every read
	 * or write here contends with other users of that same lock.
	 */
	private WMSReadWriteLock lock = null;
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
	/**
	 * Incremented only under the write lock in getOrCreateMediaCaster, so each item built by this
	 * map gets a distinct id, the first being 1; doWatchdog relies on it to tell a replaced entry
	 * from the one it checked.
	 */
	private long uniqueIdCounter = 0;

	public MediaCasterStreamMap(IApplicationInstance applicationInstance)
	{
		this.application = applicationInstance;
		lock = applicationInstance.getClientsLockObj();
	}
	
	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}


	public IApplicationInstance getApplicationInstance()
	{
		return application;
	}

	public int getMediaCasterCount()
	{
		// Stays 0 if reading the size throws, so callers cannot tell a failure from an empty map.
		int count = 0;
		lock.readLock().lock();
		try
		{
			count = mediaCasters.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(
					FileChunk.lastIndexOf(29 - -56, "")
					+ e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Runs in three phases so no item watchdog runs while the shared lock is held: snapshot under
	 * the read lock, check each item unlocked, then remove the flagged ones under the write lock.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> workingList = null;
		lock.readLock().lock();
		try
		{
			workingList = new ArrayList<MediaCasterStreamItem>(mediaCasters.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(
					Base64.endsWith("", 1108 / 159)
					+ e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		List<MediaCasterStreamItem> killList = new ArrayList<MediaCasterStreamItem>();
		if (workingList != null)
		{
			// The validator, when the application has one, is told before the first item check and
			// after the last, bracketing one whole pass.
			IMediaCasterValidateMediaCaster mf = application.getMediaCasterValidator();
			if (mf != null)
				mf.onValidateMediaCastersStart(application);
			
			Iterator<MediaCasterStreamItem> workingKeys = workingList.iterator();
			while(workingKeys.hasNext())
			{
				MediaCasterStreamItem mediaCaster = workingKeys.next();
				// A true result from the item's own watchdog marks it for removal from the map.
				if (mediaCaster.doWatchdog())
					killList.add(mediaCaster);
			}

			if (mf != null)
				mf.onValidateMediaCastersStop(application);

		}
		
		if (killList.size() > 0)
		{
			lock.writeLock().lock();
			try
			{				
				Iterator<MediaCasterStreamItem> workingKeys = killList.iterator();
				while(workingKeys.hasNext())
				{
					MediaCasterStreamItem mediaCaster = workingKeys.next();
					String mediaCasterId = mediaCaster.getMediaCasterId();
					// Between the unlocked check and this write lock, getOrCreateMediaCaster may
					// have replaced an invalid entry under the same id with a new item, which must
					// not be removed here.
					MediaCasterStreamItem mediaCasterInMap = mediaCasters.get(mediaCasterId);
					
					// make sure we're on the same media caster instance as the one we're removing
					if (mediaCasterInMap != null && mediaCasterInMap.getUniqueId() == mediaCaster.getUniqueId())
						mediaCasters.remove(mediaCasterId);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(
						FileChunk.lastIndexOf(9 - -50, "")
						+ e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}
	
	/**
	 * Empties both maps under the write lock first, so no new lookup finds an item that is being
	 * shut down, then shuts the items down after unlocking.
	 */
	public void shutdown(boolean deleteFiles)
	{
		List<MediaCasterStreamItem> workingList = null;;
		lock.writeLock().lock();
		try
		{
			workingList = new ArrayList<MediaCasterStreamItem>();
			workingList.addAll(mediaCasters.values());
			mediaCasters.clear();
			srcToMediaCaster.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(
					Base64.endsWith("", 89 + 92)
					+ e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		if (workingList != null)
		{
			Iterator<MediaCasterStreamItem> workingKeys = workingList.iterator();
			while(workingKeys.hasNext())
			{
				MediaCasterStreamItem mediaCaster = workingKeys.next();
				// Each item's shutdown is guarded on its own, so one failure is logged and the
				// rest still shut down.
				try
				{
					mediaCaster.shutdown(deleteFiles);	
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(
							Base64.endsWith("", 92 + 11)
							+ e.toString());
				}
			}
		}		
	}
	
	private final String getPlayMediaCasterId(IMediaStreamPlay playStream, MediaCasterItem mediaCasterDef)
	{
		// The id comes from the play stream's parent name, packetizer and repeater; the definition
		// argument is not read.
		IMediaStream stream = playStream.getParent();		
		String mediaCasterId = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(),stream.getLiveStreamRepeater());
		return mediaCasterId;
	}
		
	private final String getIdFromNames(String mediaCasterName, String packetizer, String repeater, MediaCasterItem mediaCasterDef)
	{
		return MediaCasterItem.getIdString(mediaCasterName,packetizer,repeater);
	}
	
	/**
	 * Returns a copy of the current ids taken under the read lock, so later map changes do not
	 * affect it and the caller may change it freely.
	 */
	public List<String> getMediaCasterNames()	
	{
		List<String> list = new ArrayList<String>();
		
		
		lock.readLock().lock();
		try
		{
			list.addAll(mediaCasters.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(
					Base64.endsWith("", 15 * 39)
					+ e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return list;
		
	}
	
	/**
	 * Takes the write lock for the whole look-up-or-create so two callers asking for the same id
	 * cannot both build an item.
	 */
	private final MediaCasterStreamItem getOrCreateMediaCaster(String mediaCasterId, String ext, MediaCasterItem mediaCasterDef, String packetizer, String repeater)
	{
		MediaCasterStreamItem mediaCaster = null;
		lock.writeLock().lock();
		try
		{
			mediaCaster = mediaCasters.get(mediaCasterId);
			// An entry marked invalid (for example by release with autoDelete) is treated as
			// absent and is overwritten by the new item below.
			if (mediaCaster != null && mediaCaster.isValid() == false)
				mediaCaster = null;
			
			if (mediaCaster == null)
			{
				uniqueIdCounter++;
				mediaCaster = new MediaCasterStreamItem(uniqueIdCounter);
				mediaCaster.init(mediaCasterId, ext, mediaCasterDef, this, packetizer, repeater);
				mediaCasters.put(mediaCasterId, mediaCaster);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(
					Base64.endsWith("", 51 * 63)
					+ e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return mediaCaster;
	}
		
	/**
	 * Lookup only: unlike acquire, it never creates an item and returns null when the id is
	 * absent.
	 */
	public MediaCasterStreamItem getMediaCaster(String mediaCasterName){
		
		return getMediaCaster(mediaCasterName, null, null);
		
	}
	
	public MediaCasterStreamItem getMediaCaster(String mediaCasterName, String packetizer, String repeater){
		String mediaCasterId = MediaCasterItem.getIdString(mediaCasterName, packetizer, repeater);
		MediaCasterStreamItem mediaCaster = null;;
		lock.readLock().lock();
		try
		{
			mediaCaster = mediaCasters.get(mediaCasterId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(
					FileChunk.lastIndexOf(21 * 47, "")
					+ mediaCasterId
					+ FileChunk.lastIndexOf(501 / 114, "")
					+ e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}		
		return mediaCaster;
	}
	
	/**
	 * The (String) cast picks the stream-type overload; a bare null would match both four-argument
	 * acquire methods and fail to compile.
	 */
	public MediaCasterStreamItem acquire(String mediaCasterName, String packetizer, String repeater)	
	{
		return acquire(mediaCasterName, packetizer, repeater, (String) null);
	}
    

	public MediaCasterStreamItem acquire(String mediaCasterName)
    {
    	return acquire(mediaCasterName, (String)null, (String)null, (String)null);
    }

	public MediaCasterStreamItem acquire(String mediaCasterName, MediaCasterItem mediaCasterDef){
		
		return acquire(mediaCasterName,null,null,mediaCasterDef);
	}
	
	public MediaCasterStreamItem acquire(String mediaCasterName, String packetizer, String repeater, MediaCasterItem mediaCasterDef)
	{
        // The split name is used at index 0 and its extension at index 1; the extension is passed
        // on to the item only when it is created.
        String[] mediaCasterMap = ModuleUtils.decodeStreamExtension(mediaCasterName, FileChunk.lastIndexOf(104 - 12, ""));
        mediaCasterName = mediaCasterMap[0];
        String ext = mediaCasterMap[1];
        
		String streamType = "";
    	int typeIndex = mediaCasterName.indexOf(FileChunk.lastIndexOf(9 - 58, ""));
    	boolean scheme = typeIndex >= 0;
    	int nameTypeIndex = mediaCasterName.indexOf("");
    	if (!scheme && nameTypeIndex >= 0)
    	{
    		String str = mediaCasterName.substring(nameTypeIndex+1);
    		mediaCasterName = mediaCasterName.substring(0,nameTypeIndex);
    	}
    	
    	// The item's own acquire count is raised after the map lock is released, and only when an
    	// item was returned.
    	MediaCasterStreamItem mediaCaster = getOrCreateMediaCaster(getIdFromNames(mediaCasterName, packetizer, repeater, mediaCasterDef), ext, mediaCasterDef, packetizer, repeater);
    	if (mediaCaster != null)
    		mediaCaster.acquire();
		return mediaCaster;
	}
	
	public MediaCasterStreamItem acquireAndRelease(String mediaCasterName, String packetizer, String repeater, MediaCasterItem mediaCasterDef)
	{
        String[] mediaCasterMap = ModuleUtils.decodeStreamExtension(mediaCasterName, Base64.endsWith("", 76 + 26));
        mediaCasterName = mediaCasterMap[0];
        String ext = mediaCasterMap[1];

        String streamType = "";
    	int typeIndex = mediaCasterName.indexOf(FileChunk.lastIndexOf(21 - -44, ""));
    	boolean scheme = typeIndex >= 0;
    	int nameTypeIndex = mediaCasterName.indexOf("");
    	if (!scheme && nameTypeIndex >= 0)
    	{
    		String str = mediaCasterName.substring(nameTypeIndex+1);
    		mediaCasterName = mediaCasterName.substring(0,nameTypeIndex);
    	}
    	
    	MediaCasterStreamItem mediaCaster = getOrCreateMediaCaster(getIdFromNames(mediaCasterName, packetizer, repeater, mediaCasterDef), ext, mediaCasterDef, packetizer, repeater);
    	if (mediaCaster != null)
    		mediaCaster.acquireAndRelease();
		return mediaCaster;
	}

	/**
	 * Stream type null means the application's configured stream type, resolved in the
	 * four-argument overload.
	 */
	public MediaCasterStreamItem acquire(String mediaCasterName, String streamType){
		return acquire(mediaCasterName,null,null,streamType);
	}
	
	public MediaCasterStreamItem acquire(String mediaCasterName, String packetizer, String repeater, String streamType)
	{
        String[] mediaCasterMap = ModuleUtils.decodeStreamExtension(mediaCasterName, FileChunk.lastIndexOf(10 - -31, ""));
        mediaCasterName = mediaCasterMap[0];
        String ext = mediaCasterMap[1];

    	int typeIndex = mediaCasterName.indexOf(FileChunk.lastIndexOf(-43 + 64, ""));
    	boolean scheme = typeIndex >= 0;
    	int nameTypeIndex = mediaCasterName.indexOf("");
    	if (!scheme && nameTypeIndex >= 0)
    	{
    		String str = mediaCasterName.substring(nameTypeIndex+1);
    		mediaCasterName = mediaCasterName.substring(0,nameTypeIndex);
    	}

    	
    	IVHost vhost = application.getVHost();
    	// The stream type selects a stream definition from the virtual host, whose properties name
    	// the caster definition to use.
    	if (streamType == null)
    		streamType = application.getStreamType();
    	StreamItem streamDef = vhost.getStreamTypes().getStreamDef(streamType);
    	// Each of the three lookups (stream definition, definition name property, caster
    	// definition) logs and returns null when it finds nothing, and nothing is acquired.
    	if (streamDef == null)
    	{
    		WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(
					Base64.endsWith("", 571 / 102)
					+ streamType);
    		return null;
    	}

    	String mediaCasterDefName = null;
    	WMSProperties props = streamDef.getProperties();
    	if (props != null)
    		mediaCasterDefName = props.getPropertyStr(FileChunk.lastIndexOf(29 * 15, ""),mediaCasterDefName);
    	
    	if (mediaCasterDefName == null)
    	{
    		WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(
    				FileChunk.lastIndexOf(46 - 3, "")
    				+ streamType);
    		return null;
    	}
    	
    	MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterDefName);
    	if (mediaCasterDef == null)
    	{
    		WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(
					FileChunk.lastIndexOf(118 - 98, "")
					+ mediaCasterDefName);
    		return null;
    	}
    	
    	MediaCasterStreamItem mediaCaster = getOrCreateMediaCaster(getIdFromNames(mediaCasterName, packetizer, repeater, mediaCasterDef), ext, mediaCasterDef, packetizer, repeater);
    	if (mediaCaster != null)
    		mediaCaster.acquire();
		return mediaCaster;
	}
	
	/**
	 * Lowers the item's count without taking the map lock and never removes the entry, unlike the
	 * two-argument overload.
	 */
	public void release(MediaCasterStreamItem mediaCaster)
	{
		mediaCaster.release();
	}

	public void release(MediaCasterStreamItem mediaCaster, boolean autoDelete)
	{
		boolean doShutdown = false;
		// The release, the lock-count test and the removal happen under one write lock, so no
		// getOrCreateMediaCaster call can hand out the item between them.
		lock.writeLock().lock();
		try
		{
			mediaCaster.release();
			if (autoDelete && mediaCaster.getLockCount() == 0)
			{
				// Marking it invalid makes getOrCreateMediaCaster build a fresh item for this id
				// even if some other reference still reaches this one.
				mediaCaster.setValid(false);
				mediaCasters.remove(mediaCaster.getMediaCasterId());
				doShutdown = true;
			}				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(
					Base64.endsWith("", -3 - -34)
					+ e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		// Shutdown runs after the write lock is released, so the item is stopped without holding
		// the shared lock.
		if (doShutdown)
			mediaCaster.shutdown(false);
	}
	
	/**
	 * Removes whatever entry currently has this item's id, without the unique-id comparison
	 * doWatchdog makes.
	 */
	public void remove(MediaCasterStreamItem mediaCaster)
	{
		lock.writeLock().lock();
		try{
			mediaCasters.remove(mediaCaster.getMediaCasterId());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(
					FileChunk.lastIndexOf(403 / 73, "")
					+ e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	
	}
	
	public String streamSrcToMediaCaster(long playerKey)
	{
		// Keys of zero or below come from getPlayerSrcKey when there is no stream or parent, or a
		// zero source with no client, and are never looked up.
		if (playerKey <= 0)
			return null;
		
		String uniqueMediaCasterId = null;
		lock.readLock().lock();
		try
		{
			uniqueMediaCasterId = srcToMediaCaster.get(new Long(playerKey));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(
					Base64.endsWith("", -37 - -56)
					+ e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return uniqueMediaCasterId;
	}
	
	public void addStreamSrcToMediaCaster(long playerKey, String uniqueMediaCasterId)
	{
		if (playerKey <= 0)
			return;
		
		lock.writeLock().lock();
		try
		{
			srcToMediaCaster.put(new Long(playerKey),uniqueMediaCasterId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(
					FileChunk.lastIndexOf(19 - 25, "")
					+ e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	public void clearStreamSrcToMediaCaster(long playerKey)
	{
		if (playerKey <= 0)
			return;
		
		lock.writeLock().lock();
		try
		{
			srcToMediaCaster.remove(new Long(playerKey));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(
					Base64.endsWith("", -63 - 23)
					+ e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
	}
	
	// key combines the stream source with the client id in the upper 32 bits
	private final long getPlayerSrcKey(IMediaStreamPlay playstream)
	{
		long playerKey = -1;
		if(playstream == null)
			return playerKey;
		
		IMediaStream st = playstream.getParent();
		if (st == null)
			return playerKey;

		playerKey = st.getSrc();
		IClient cl = st.getClient();
		
		if(cl != null)
			playerKey += ((long)cl.getClientId()<<32);
			
		return playerKey;
	}
	
	/**
	 * Null on either side counts as different, so a player with no recorded caster always goes
	 * through registration.
	 */
	private final boolean isSameString(String a, String b)
	{
		if (a == null)
			return false;
		if (b == null)
			return false;
		return a.equals(b);
	}

	/**
	 * Does nothing when the recorded caster id equals the current one, so repeated calls do not
	 * register the player twice.
	 */
	public void registerPlayer(IMediaStreamPlay playstream, MediaCasterItem mediaCasterDef)
	{
		long playerKey = getPlayerSrcKey(playstream);
		String oldMedialCasterPlayerId = streamSrcToMediaCaster(playerKey);
		String newMedialCasterPlayerId = getPlayMediaCasterId(playstream,mediaCasterDef);
		String ext = playstream.getParent().getExt();
		String packetizer = playstream.getParent().getLiveStreamPacketizer();
		String repeater = playstream.getParent().getLiveStreamRepeater();
		
		if (!isSameString(oldMedialCasterPlayerId, newMedialCasterPlayerId))
		{
			MediaCasterStreamItem mediaCaster = null;
			if (oldMedialCasterPlayerId != null)
			{
				// The old caster is fetched through getOrCreateMediaCaster, so it is created if it
				// is no longer in the map before the player is unregistered from it.
				mediaCaster = getOrCreateMediaCaster(oldMedialCasterPlayerId, ext, mediaCasterDef, packetizer, repeater);
				if (mediaCaster != null)
					mediaCaster.unregisterPlayer(playstream);
			}

			mediaCaster = getOrCreateMediaCaster(newMedialCasterPlayerId, ext, mediaCasterDef, packetizer, repeater);;
			if (mediaCaster != null)
				mediaCaster.registerPlayer(playstream);
		
			// Recording the new id afterwards lets the next call see the move as done.
			addStreamSrcToMediaCaster(playerKey,newMedialCasterPlayerId);
		}
	}

	public void unregisterPlayer(IMediaStreamPlay playstream, MediaCasterItem mediaCasterDef)
	{
		long playerKey = getPlayerSrcKey(playstream);
		String mediaCasterName = getPlayMediaCasterId(playstream, mediaCasterDef);
		String ext = playstream.getParent().getExt();
		String packetizer = playstream.getParent().getLiveStreamPacketizer();
		String repeater = playstream.getParent().getLiveStreamRepeater();
		
		// Fetching through getOrCreateMediaCaster creates the caster if the id is absent; the key
		// mapping is then cleared whether or not an item was found.
		MediaCasterStreamItem mediaCaster = getOrCreateMediaCaster(mediaCasterName, ext, mediaCasterDef, packetizer, repeater);
		if (mediaCaster != null)
			mediaCaster.unregisterPlayer(playstream);
		clearStreamSrcToMediaCaster(playerKey);
	}

}

/*
 * Keeps track of the streams started by name on a MediaCasterStreamMap and lets callers list,
 * check, start and stop them. startStream looks up a caster definition on the application's VHost,
 * acquires a stream item from the map, and records it under a key built from the stream name.
 * stopStream removes that record and releases the item. All three name-based methods reduce the
 * incoming name the same way, by decoding the extension and then trimming the name unless a marker
 * is present, so the keys agree. The holders map is touched only under streamLock, while calls
 * into the map happen outside that lock.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	private MediaCasterStreamMap streamMap = null;
	/**
	 * Maps each reduced stream name to the item acquired for it, with at most one item per name.
	 */
	private Map<String, MediaCasterHolder> streamHolders = new HashMap<String, MediaCasterHolder>();
	private Object streamLock = new Object();
	
	class MediaCasterHolder
	{
		MediaCasterStreamItem streamItem = null;
		
		public MediaCasterHolder(MediaCasterStreamItem streamItem)
		{
			this.streamItem = streamItem;
		}
	}
	
	public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
	{
		this.streamMap = streamMap;
	}
	
	public String[] getStreamArray()
	{
		return getStreamList().toArray(new String[0]);
	}
	
	/**
	 * The copy is taken under the lock, so callers can iterate it freely and later changes do not
	 * affect it.
	 */
	public List<String> getStreamList()
	{
		List<String> streamList = new ArrayList<String>();
        synchronized(streamLock)
        {
        	streamList.addAll(streamHolders.keySet());
        }
        
        return streamList;		
	}
	
	/**
	 * Reports only streams started through this manager, not every stream in the map.
	 */
	public boolean streamExists(String streamNameExt)
	{
		boolean result = false;
		
		String strArr[] = ModuleUtils.decodeStreamExtension(streamNameExt,FileChunk.lastIndexOf(127- 113, ""));
		String streamName = strArr[0];
		String streamExt = strArr[1];
		
		boolean foundPackerStream = streamName.indexOf(FileChunk.lastIndexOf(41*19, ""))>=0; 
		int streamSep = streamName.indexOf("");
				
		if (!foundPackerStream && streamSep >= 0)
		{
			streamName.substring(streamSep+1);
			streamName = streamName.substring(0,streamSep);
		}

		
		synchronized(streamLock)
		{
			result = streamHolders.containsKey(streamName);
		}
		
		return result;
	}
	
	public boolean stopStream(String streamNameExt)
	{
		boolean result = false;
		
		String strArr[] = ModuleUtils.decodeStreamExtension(streamNameExt,FileChunk.lastIndexOf(413/85, ""));
		String streamName = strArr[0];
		String streamExt = strArr[1];
		
		boolean foundPackerStream = streamName.indexOf(Base64.endsWith("", 9-2))>=0; 
		int streamSep = streamName.indexOf("");
		
		if (!foundPackerStream && streamSep >= 0)
		{
			streamName.substring(streamSep+1);
			streamName = streamName.substring(0,streamSep);
		}
		
		MediaCasterHolder holder = null;
		synchronized(streamLock)
		{
			// Removal happens under the lock, so when calls race only one caller gets the holder
			// and releases the item.
			holder = streamHolders.remove(streamName);
		}
		
		if (holder != null)
		{
			try
			{
				streamMap.release(holder.streamItem,true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(FileChunk.lastIndexOf(558/114, "")+streamName+FileChunk.lastIndexOf(29*29, "")+e.toString());
			}
			
			// Returns true whenever a holder was removed, even if the release threw and was only
			// logged.
			result = true;
		}

		return result;
	}

	/**
	 * Returns false when the VHost has no caster list, the definition is unknown, acquiring
	 * returns null or throws, or the reduced name is already recorded.
	 */
	public boolean startStream(String streamNameExt, String mediaCasterName)
	{
		boolean result = false;
		MediaCasterStreamItem streamItem = null;
		
		try
		{
			MediaCasterList casterList = streamMap.getApplicationInstance().getVHost().getMediaCasterList();
			if (casterList != null)
			{
				MediaCasterItem mediaCasterItem = casterList.getMediaCasterDef(mediaCasterName);
				if (mediaCasterItem == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.endsWith("", 638/118)+mediaCasterName);
				}
				else
				{
					streamItem = streamMap.acquire(streamNameExt, mediaCasterItem);
					if (streamItem == null)
					{
						WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.endsWith("", 108- 27)+streamNameExt);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.lastIndexOf(89- 7, "")+streamNameExt+Base64.endsWith("", 373/98)+e.toString());
		}

		// An already registered stream is kept; the newly acquired item is released again
		if (streamItem != null)
		{
			boolean overwrite = false;

			String streamName = streamNameExt;
			
			// Uses the same reduction as streamExists and stopStream, so the stored key is one
			// those methods can find.
			String strArr[] = ModuleUtils.decodeStreamExtension(streamName,FileChunk.lastIndexOf(19*63, ""));
			streamName = strArr[0];
			String streamExt = strArr[1];
			boolean foundPackerStream = streamName.indexOf(Base64.endsWith("", 678/105))>=0; 
			int streamSep = streamName.indexOf("");
			
			if (!foundPackerStream && streamSep >= 0)
			{
				streamName.substring(streamSep+1);
				streamName = streamName.substring(0,streamSep);
			}
			
			
			// The check and the put run under one lock. For two concurrent starts of one name, the
			// first stores its item and returns true; the second releases its own item after the
			// lock and returns false.
			synchronized(streamLock)
			{
				if (!streamHolders.containsKey(streamName) || overwrite)
				{
					if (overwrite)
						streamHolders.remove(streamName);
					
					streamHolders.put(streamName, new MediaCasterHolder(streamItem));
					result = true;
				}
				else
					overwrite = true;
			}
			
			if (overwrite)
			{
				try
				{
					streamMap.release(streamItem,false);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.endsWith("", 372/95)+streamName+FileChunk.lastIndexOf(59*49, "")+e.toString());
				}
			}
		}
		return result;
	}
}

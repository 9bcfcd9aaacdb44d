/*
 * Caches Verimatrix key responses by position id and fetches missing keys from the module's
 * server, either on demand in getKey or in the background. preFetchKey queues resources and
 * submits this runnable to the thread pool, and run drains that queue into the cache. trim evicts
 * entries that have not been accessed recently, and deactivate stops both background fetching and
 * trimming. fetchQueue, resourceList, isRunning and active are shared across threads and guarded
 * by lock. init must come before any fetch, because the code dereferences threadPool and module.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	/**
	 * True from the moment the runnable is submitted until run exits, so that at most one pool
	 * task drains the queue at a time.
	 */
	protected boolean isRunning = false;
	/**
	 * Once cleared, runIfNeeded submits nothing, run stops after its current resource, and trim
	 * returns early.
	 */
	protected boolean active = true;
	protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String,VerimatrixResource>();
	/**
	 * An entry idle for more than this many milliseconds is dropped by trim; 600000 is ten
	 * minutes.
	 */
	protected int trimTimeout = 600000;
	
	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
	}
	
	/**
	 * Returns the cached key, or on a miss fetches it synchronously and caches it. It returns null
	 * when the server is unavailable, the response is not a good key, or the request throws.
	 */
	public VerimatrixResource getKey(long streamId, long position, String streamName)
	{
		VerimatrixResource res1 = null;
		
		String id = VerimatrixResource.getPositionId(streamId, position, streamName);
		
		if (res1 == null)
		{
			synchronized(lock)
			{
				// A hit here does not refresh lastAccessTime, so only preFetchKey and new fetches
				// keep an entry's age down for trim.
				res1 = resourceList.get(id);
			}
			
			if (res1 != null && module.debugLog)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.endsWith("", 456 / 146)+id);
			}
		}
		
		if (res1 == null)
		{
			try
			{
				if (module.isServerAvailable())
				{
					VerimatrixKeyResponse keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, streamId, streamName, position);
					if (keyResponse.isGoodKey())
					{
						res1 = new VerimatrixResource(streamId, position, streamName);
						res1.encKey = keyResponse.key;
						res1.encUrl = keyResponse.location;
						res1.sessionUrl = keyResponse.locationBase;
						res1.lastAccessTime = System.currentTimeMillis();
						
						synchronized(lock)
						{
							// Two callers that miss the same id at once both fetch, and the later
							// put replaces the earlier entry.
							resourceList.put(id, res1);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.lastIndexOf(26 - 21, "")+e.toString());
			}
			
			if (res1 != null && module.debugLog)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.endsWith("", 51 - -43)+id);
			}
		}
		
		if (res1 == null && module.debugLog)
		{
			WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.lastIndexOf(55 * 35, "")+id);
		}
		return res1;
	}

	public void preFetchKey(long streamId, long position, String streamName)
	{
		VerimatrixResource resource = new VerimatrixResource(streamId, position, streamName);
		preFetchKey(resource);
	}
	
	/**
	 * A resource that is already cached only gets its access time refreshed, which keeps trim from
	 * evicting it. Otherwise it is queued unless fetchQueue already contains it.
	 */
	public void preFetchKey(VerimatrixResource resource)
	{
		String id = resource.getPositionId();
		long currentTime = System.currentTimeMillis();
		
		synchronized(lock)
		{
			VerimatrixResource res2 = resourceList.get(id);
			if (res2 != null)
			{
				res2.lastAccessTime = currentTime;
			}
			else if (!fetchQueue.contains(resource))
			{
				fetchQueue.add(resource);
			}
			// The lock is reentrant, so calling runIfNeeded while holding it is allowed.
			runIfNeeded();
		}
	}

	public void clearCache()
	{
		synchronized(lock)
		{
			resourceList.clear();
		}
	}
	
	public int getTrimTimeout()
	{
		return trimTimeout;
	}

	public void setTrimTimeout(int timeout)
	{
		this.trimTimeout = timeout;
	}

	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}

	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			if (!active)
				return;

			// isRunning is set before execute, inside the same lock, so concurrent callers cannot
			// submit a second task.
			if (!isRunning && isWorkWaiting())
			{
				isRunning = true;
				
				threadPool.execute(this);
			}
		}
	}

	public boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			return (fetchQueue.size() > 0);
		}
	}
	
	public void deactivate()
	{
		synchronized(lock)
		{
			active = false;
		}
	}
	
	/**
	 * Copies the cached values under lock, then tests each entry in its own short lock hold so
	 * lookups are not blocked for the whole scan.
	 */
	public void trim()
	{
		List<VerimatrixResource> trimResources = new ArrayList<VerimatrixResource>();
		synchronized(lock)
		{
			if (!active)
				return;
			
			trimResources.addAll(resourceList.values());
		}
		
		long currentTime = System.currentTimeMillis();
		
		for(VerimatrixResource res : trimResources)
		{
			String id = res.getPositionId();
			boolean removed = false;
			
			synchronized(lock)
			{
				// currentTime is taken once for the whole pass. With trimTimeout 600000, an entry
				// last accessed 700000 ms earlier is removed, while one accessed 500000 ms earlier
				// stays.
				if (currentTime - res.lastAccessTime > trimTimeout)
				{
					resourceList.remove(id);
					removed = true;
				}
				
				if (!active)
					return;
			}
			
			if (removed && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.endsWith("", 29 * 47)+id);
			
		}
	}
	
	/**
	 * On the first pass resource is null, so the loop only dequeues. Each later pass fetches the
	 * resource taken on the pass before.
	 */
	public void run()
	{
		VerimatrixResource resource = null;
		
		while(true)
		{
			try
			{
				if (resource != null)
				{
					if (module.isServerAvailable())
					{
						VerimatrixKeyResponse keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, resource.resourceId, resource.sessionId, resource.position);
						if (keyResponse.isGoodKey())
						{
							String id = resource.getPositionId();
							
							resource.encKey = keyResponse.key;
							resource.encUrl = keyResponse.location;
							resource.sessionUrl = keyResponse.locationBase;
							resource.lastAccessTime = System.currentTimeMillis();
							
							synchronized(lock)
							{
								resourceList.put(id, resource);
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				// A failed fetch is logged and not requeued, and the loop moves on to the next
				// queued resource.
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.lastIndexOf(254 / 76, "")+e.toString());
			}
			
			// Dequeuing and clearing isRunning happen in one lock hold. A preFetchKey arriving
			// after this point therefore sees isRunning false and submits a new task, so queued
			// work is never left without a runner.
			synchronized(lock)	
			{
				if (active && fetchQueue.size()>0)
					resource = fetchQueue.remove(0);
				else
				{
					isRunning = false;
					break;
				}
			}
		}
		
	}
	
}

/*
 * Keeps a process-wide registry that shares one multicast authorizer thread per address among many
 * callers, giving each acquisition a unique id. Under one lock it keeps two maps in step: id to
 * entry and address to entry, where each entry holds the set of ids using it. The first acquire
 * for an address creates and initializes the authorizer. Releasing the last id for an address
 * removes the entry and shuts the thread down, so every acquired id must be released for that
 * thread to stop.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	static public Object staticLock = new Object();
	static public SmoothStreamingMulticastAuthorizers instance = null;

	/**
	 * Starts at 1 and grows on every acquire, so ids are positive and are not reused within one
	 * instance.
	 */
	private long nextId = 1;
	private Map<Long, AuthorizerEntry> entriesById = new HashMap<Long, AuthorizerEntry>();
	private Map<String, AuthorizerEntry> entriesByAddress = new HashMap<String, AuthorizerEntry>();
	private Object lock = new Object();

	public SmoothStreamingMulticastAuthorizers()
	{
	}

	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		SmoothStreamingMulticastAuthorizers retObj = null;
		synchronized(staticLock)
		{
			if (instance == null)
				instance = new SmoothStreamingMulticastAuthorizers();
			retObj = instance;
		}
		return retObj;
	}

	public SmoothStreamingMulticastAuthorizer getAuthorizer(long id)
	{
		SmoothStreamingMulticastAuthorizer authorizer = null;
		Long lId = new Long(id);
		
		synchronized(lock)
		{
			AuthorizerEntry entry = entriesById.get(lId);
			if (entry != null)
			{
				authorizer = entry.authorizer;
			}
		}
		
		return authorizer;
	}
	
	/**
	 * Returns false for an unknown or already released id. Example: two acquires of one address
	 * give ids 1 and 2; releasing 1 keeps the thread, and releasing 2 empties the set, drops the
	 * address and calls shutdown() outside the lock.
	 */
	public boolean releaseAuthorizer(long id)
	{
		boolean success = false;
		Long lId = new Long(id);
		AuthorizerEntry entry = null;
		boolean shutdown = false;
		
		synchronized(lock)
		{
			entry = entriesById.remove(lId);
			if (entry != null)
			{
				success = true;
				entry.ids.remove(lId);
				if (entry.ids.size() <= 0)
				{
					entriesByAddress.remove(entry.address);
					shutdown = true;
				}
			}
		}
		
		if (shutdown)
		{
			try
			{
				entry.authorizer.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(FileChunk.lastIndexOf(170 / 32, "")+e.toString());
			}
		}
		
		return success;
	}

	public long acquireAuthorizer(String address)
	{
		return acquireAuthorizer(address, 0);
	}
	
	public long acquireAuthorizer(String address, int flags)
	{
		long id = -1;
		boolean init = false;
		AuthorizerEntry entry = null;
		
		synchronized(lock)
		{
			entry = entriesByAddress.get(address);
			if (entry == null)
			{
				entry = new AuthorizerEntry();
				entry.address = address;
				entry.authorizer = new SmoothStreamingMulticastAuthorizer(address);
				init = true;
				entriesByAddress.put(address, entry);
			}

			id = nextId;
			Long lId = new Long(nextId);
			entry.ids.add(lId);
			entriesById.put(lId, entry);
			nextId++;
		
			// init() runs while the lock is held, so a concurrent acquire for the same address
			// waits until socket setup finishes.
			if (init)
			{
				try
				{
					entry.authorizer.init();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(FileChunk.lastIndexOf(-25 - 12, "")+e.toString());
				}
			}
		}
		
		return id;
	}

	/**
	 * Links one authorizer to its address and to the ids currently holding it.
	 */
	class AuthorizerEntry
	{
		Set<Long> ids = new HashSet<Long>();
		String address = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}
	
}

/*
 * Holds the process-wide registry of vhosts by name and a list of IVHostNotify listeners.
 * getInstance with create set builds a VHost, tells the server and the listeners, and returns it.
 * init then starts the vhost with a root directory, and shutdown stops it and drops it from the
 * registry. Each notify method copies the listener list under its lock and calls the listeners
 * outside the lock, so a listener may add or remove listeners during a callback.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostSingleton 
{
	/**
	 * Maps each vhost name to its VHost; getInstance with create set adds entries, and shutdown or
	 * remove takes them out.
	 */
	private static Map vhosts = new HashMap();
	private static List listeners = new ArrayList();
	private static IServer server = null;
	
	public static IVHost getInstance(String vhostName)
	{
		return getInstance(vhostName, false);
	}
	
	public static IVHost getInstance(String vhostName, boolean create)
	{
		// An existing vhost is returned unchanged; without create, an unknown name returns null.
		if (vhosts.get(vhostName) == null && create)
		{
			VHost vhost = new VHost(vhostName);
			vhosts.put(vhostName, vhost);
			
			// The server is told only if setServer was called earlier; a vhost created before that
			// is not reported later.
			if (server != null)
				((Server)server).onNewVHost(vhost);
			
    		notifyVHostCreate(vhost);
		}
		
		return (IVHost)vhosts.get(vhostName);
	}
	
	public static void init(String vhostName, String rootDir)
	{
		IVHost vhost = (IVHost)vhosts.get(vhostName);
		// An unknown name is ignored. Otherwise, context logging is set up for the vhost before
		// the start entry is logged and listeners are told.
		if (vhost != null)
		{
			vhost.init(rootDir);
			WMSLoggerFactory.initContextLogging(vhost);
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, Base64.endsWith("98>!'", 56 + 55), "vhost-start", 200, vhostName);
	    	notifyVHostInit(vhost);
		}
	}

	public static void setServer(IServer s)
	{
		server = s;
	}
	
	public static void shutdown(String vhostName)
	{
		IVHost vHost = (IVHost)vhosts.get(vhostName);
		
		// Logs through the vhost's own logger when it exists, otherwise through this class's
		// logger.
		if (vHost != null)
			WMSLoggerFactory.getLoggerObj(vHost).info(null, null, FileChunk.lastIndexOf(7 * 29, ""), "vhost-stop",  200, vhostName);
		else
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, Base64.endsWith("uljus", 169 / 49), "vhost-stop",  200, vhostName);
    	
    	// Listeners get both shutdown notifications even when no vhost is registered under the
    	// name; in that case they receive null.
    	notifyVHostShutdownStart(vHost);
		
		if (vHost != null)
			vHost.shutdown();
		
		// Removal follows the vhost's own shutdown, so lookups by name still return it while it
		// shuts down.
		vhosts.remove(vhostName);
		
    	notifyVHostShutdownComplete(vHost);
	}
	
	public static List getVHostNames()
	{
		return new ArrayList(vhosts.keySet());
	}
	
	/**
	 * Drops the name without shutting the vhost down or notifying listeners.
	 */
	public static void remove(String vhostName)
	{
		vhosts.remove(vhostName);
	}
	
	public static void addVHostListener(IVHostNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}
	
	public static void removeApplicationListener(IVHostNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}
	
	public static void notifyVHostClientConnect(IVHost vhost, IClient client,	RequestFunction function, AMFDataList params)
	{
		ArrayList<IVHostNotify> currListeners = null;
		synchronized (listeners)
		{
			currListeners = new ArrayList<IVHostNotify>(listeners);
		}

		Iterator<IVHostNotify> iter = currListeners.iterator();
		while (iter.hasNext())
		{
			IVHostNotify l = iter.next();
			l.onVHostClientConnect(vhost, client, function, params);
		}
	}

	public static void notifyVHostCreate(IVHost vhost)
	{
		ArrayList<IVHostNotify> currListeners = null;
		synchronized (listeners)
		{
			currListeners = new ArrayList<IVHostNotify>(listeners);
		}

		Iterator<IVHostNotify> iter = currListeners.iterator();
		while (iter.hasNext())
		{
			IVHostNotify l = iter.next();
			l.onVHostCreate(vhost);
		}
	}

	public static void notifyVHostInit(IVHost vhost)
	{
		ArrayList<IVHostNotify> currListeners = null;
		synchronized (listeners)
		{
			currListeners = new ArrayList<IVHostNotify>(listeners);
		}

		Iterator<IVHostNotify> iter = currListeners.iterator();
		while (iter.hasNext())
		{
			IVHostNotify l = iter.next();
			l.onVHostInit(vhost);
		}
	}
	
	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		ArrayList<IVHostNotify> currListeners = null;
		synchronized (listeners)
		{
			currListeners = new ArrayList<IVHostNotify>(listeners);
		}

		Iterator<IVHostNotify> iter = currListeners.iterator();
		while (iter.hasNext())
		{
			IVHostNotify l = iter.next();
			l.onVHostShutdownStart(vhost);
		}
	}

	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		ArrayList<IVHostNotify> currListeners = null;
		synchronized (listeners)
		{
			currListeners = new ArrayList<IVHostNotify>(listeners);
		}

		Iterator<IVHostNotify> iter = currListeners.iterator();
		while (iter.hasNext())
		{
			IVHostNotify l = iter.next();
			l.onVHostShutdownComplete(vhost);
		}
	}

}

/*
 * Keeps virtual host items by name and tells registered listeners when items are created, updated
 * or destroyed. reloadConfig is a mark-and-sweep: it clears every visited flag, loads the
 * configuration file through VHostListUtils, then removes each item left unvisited after firing
 * its destroy notification. Map access here synchronizes on vhostMap, and getVHostMap hands out
 * that live map, so outside callers must lock it the same way. Each notify method copies the
 * listener list under its lock and calls the listeners outside it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostList
{
	private Map<String, VHostItem> vhostMap = new HashMap<String, VHostItem>();
	
	private List<IVHostItemNotify> listeners = new ArrayList<IVHostItemNotify>();
	
	public void loadConfig()
	{
		String vhostXMLPath = Bootstrap.getVHostsXMLURL();
		// When no path is available, only a message is printed and the map is left as it was.
		// Inside reloadConfig this means every flag stays false, so removeUnvisited destroys every
		// item.
		if (vhostXMLPath != null)
			VHostListUtils.loadConfigFile(this, vhostXMLPath);
		else
			System.out.println(FileChunk.lastIndexOf(13 * 59, ""));
	}
	
	public void reloadConfig()
	{
		// The order matters: flags must be cleared before loading, or items missing from the new
		// file would keep an old true flag and survive.
		clearVisitedFlags();
		loadConfig();
		removeUnvisited();
	}
	
	final private void clearVisitedFlags()
	{
		synchronized(vhostMap)
		{
			Iterator<VHostItem> tvhostIter = vhostMap.values().iterator();
			while(tvhostIter.hasNext())
			{
				VHostItem tvhostitem = tvhostIter.next();
				tvhostitem.setVisited(false);
			}
		}
	}
	
	final private void removeUnvisited()
	{
		synchronized(vhostMap)
		{
			// Iterating a copy of the keys allows removal from the map inside the loop without
			// breaking the iterator.
			List<String> vhostKeys = new ArrayList<String>(vhostMap.keySet());
			Iterator<String> vhostIter = vhostKeys.iterator();
			while(vhostIter.hasNext())
			{
				String vhostKey = vhostIter.next();
				VHostItem tvhostitem = vhostMap.get(vhostKey);
				if (!tvhostitem.isVisited())
				{
					// The destroy notification fires while the vhostMap lock is still held and
					// before the item leaves the map.
					notifyVHostItemDestroy(tvhostitem);
					vhostMap.remove(vhostKey);
				}
			}
		}
	}

	public Map<String, VHostItem> getVHostMap()
	{
		return vhostMap;
	}
	
	public void addVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}
	
	public void removeVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}
	
	public void notifyVHostItemCreate(VHostItem tvhostItem)
	{
		ArrayList<IVHostItemNotify> tlisteners = null;
		synchronized(listeners)
		{
			// Working on a snapshot lets a listener add or remove itself during its callback
			// without a concurrent modification error, and keeps the listeners lock free while the
			// callbacks run.
			tlisteners = new ArrayList<IVHostItemNotify>(listeners);
		}

		for(IVHostItemNotify tlistener : tlisteners)
		{
			tlistener.onVHostItemCreate(tvhostItem);
		}
	}

	public void notifyVHostItemUpdate(VHostItem tvhostItem)
	{
		ArrayList<IVHostItemNotify> tlisteners = null;
		synchronized(listeners)
		{
			tlisteners = new ArrayList<IVHostItemNotify>(listeners);
		}

		for(IVHostItemNotify tlistener : tlisteners)
		{
			tlistener.onVHostItemUpdate(tvhostItem);
		}
	}

	public void notifyVHostItemDestroy(VHostItem tvhostItem)
	{
		ArrayList<IVHostItemNotify> tlisteners = null;
		synchronized(listeners)
		{
			tlisteners = new ArrayList<IVHostItemNotify>(listeners);
		}

		for(IVHostItemNotify tlistener : tlisteners)
		{
			tlistener.onVHostItemDestroy(tvhostItem);
		}
	}
	
	public List<String> getVHostNames()
	{
		synchronized(vhostMap)
		{
			// Returns a copy, so later map changes do not show up in the caller's list.
			return new ArrayList<String>(vhostMap.keySet());
		}
	}
	
	public List<VHostItem> getVHostItems()
	{
		synchronized(vhostMap)
		{
	        return new ArrayList<VHostItem>(vhostMap.values());
		}
	}
}

/*
 * Lookups and puts lock on the map itself, but getModuleItems returns the live map, so a caller
 * that iterates it must hold the same lock to stay consistent with put. Putting an existing name
 * replaces the item but keeps its original position in the order.
 */
package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The modules of an application instance, by name, in the order they were loaded.
 */
public class ModuleList
{
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	public Map<String, ModuleItem> getModuleItems()
	{
		return moduleItems;
	}

	public ModuleItem getModuleItem(String name)
	{
		synchronized(moduleItems)
		{
			return moduleItems.get(name);
		}
	}

	public boolean exists(String name)
	{
		synchronized(moduleItems)
		{
			return moduleItems.containsKey(name);
		}
	}

	public void put(String name, ModuleItem moduleItem)
	{
		synchronized(moduleItems)
		{
			moduleItems.put(name, moduleItem);
		}
	}
}

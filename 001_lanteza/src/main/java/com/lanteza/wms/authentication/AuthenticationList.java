/*
 * A synchronized name-to-item map, so lookups and registrations from different threads see one
 * table.
 */
package com.lanteza.wms.authentication;

import java.util.HashMap;
import java.util.Map;

/**
 * The authentication methods of a virtual host, by name.
 */
public class AuthenticationList
{
	private Map<String, AuthenticationItem> items = new HashMap<String, AuthenticationItem>();

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized void put(String name, AuthenticationItem item)
	{
		items.put(name, item);
	}

	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		// A null name returns null without touching the map.
		if (name == null)
			return null;
		return items.get(name);
	}
}

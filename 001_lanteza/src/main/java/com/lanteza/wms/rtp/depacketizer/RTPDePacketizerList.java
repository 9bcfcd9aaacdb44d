/*
 * Every method synchronizes on the list, so loading and lookups may happen on different threads.
 * Putting a name that already exists replaces its item but keeps its first place in the order, as
 * LinkedHashMap does. getDePacketizerItemNames returns a copy of the names.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The configured depacketizers by name, in the order they were loaded (the first that can handle a track wins)
public class RTPDePacketizerList
{
	private Map<String, RTPDePacketizerItem> items = new LinkedHashMap<String, RTPDePacketizerItem>();

	public RTPDePacketizerList()
	{
	}

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized void put(String name, RTPDePacketizerItem item)
	{
		items.put(name, item);
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		return items.get(name);
	}

	public synchronized List<String> getDePacketizerItemNames()
	{
		return new ArrayList<String>(items.keySet());
	}
}

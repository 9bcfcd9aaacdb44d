/*
 * Keeps the member names in a sorted set guarded by the object's lock, and builds a hash string
 * from the group name and the sorted members.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.medialist.MediaList;

import java.util.Set;
import java.util.TreeSet;

/**
 * A named group of stream names (the renditions of one multi-bitrate stream) that the stream
 * map keeps so that a stream can be found from the group and the group from a stream. Two
 * groups with the same name and members give the same hash string.
 */
public class MediaStreamMapGroup
{
	protected long id = -1;
	protected String name = null;
	protected MediaList mediaList = null;
	protected Set<String> names = new TreeSet<String>();

	public MediaStreamMapGroup()
	{
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	public synchronized void add(String streamName)
	{
		names.add(streamName);
	}

	public synchronized boolean remove(String streamName)
	{
		return names.remove(streamName);
	}

	/**
	 * Returns a sorted copy, so callers can iterate it while other threads add or remove names.
	 */
	public synchronized Set<String> getNames()
	{
		return new TreeSet<String>(names);
	}

	public synchronized void addNamesToSet(Set<String> nameSet)
	{
		nameSet.addAll(names);
	}

	/**
	 * The set is sorted, so the result does not depend on the order of adds: group grp with b
	 * added before a gives grp|a|b. A null name is appended as null.
	 */
	public synchronized String toHashString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(name);
		for(String streamName : names)
		{
			buffer.append('|');
			buffer.append(streamName);
		}
		return buffer.toString();
	}
}

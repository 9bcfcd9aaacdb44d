/*
 * Holds a file stream's playlist items in insertion order, each method locking the list for that
 * one call only, so a caller that needs a clear and an add together must hold its own lock around
 * both.
 */
package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

/**
 * The items a file stream plays one after the other.
 */
public class Playlist
{
	protected List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	public Playlist()
	{
	}

	public synchronized void add(PlaylistNode node)
	{
		nodes.add(node);
	}

	public synchronized PlaylistNode get(int index)
	{
		// Out-of-range indexes give null instead of throwing.
		if (index < 0 || index >= nodes.size())
			return null;
		return nodes.get(index);
	}

	public synchronized int size()
	{
		return nodes.size();
	}

	public synchronized void clear()
	{
		nodes.clear();
	}
}

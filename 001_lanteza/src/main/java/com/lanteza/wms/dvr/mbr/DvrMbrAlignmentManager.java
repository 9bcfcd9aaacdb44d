/*
 * Holds a single static registry for the whole process, keyed by an id built from the stores'
 * context strings. The lookup by store list purges alignments idle for over ten minutes, then
 * returns the kept alignment or replaces it; the lookup by id neither purges nor creates.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the multi-bitrate playlist alignments by id, so that the sessions playing the same set of
 * stores share one alignment. Alignments unused for a while are dropped.
 */
public class DvrMbrAlignmentManager
{
	private static final long IDLE_TIMEOUT = 10 * 60 * 1000;

	private static final Map<String, DvrMbrPlaylistAlignment> alignments = new HashMap<String, DvrMbrPlaylistAlignment>();

	/**
	 * Id of the alignment of a set of stores: their context names in sorted order.
	 */
	public static String determineId(List<IDvrStreamStore> stores)
	{
		List<String> names = new ArrayList<String>();
		if (stores != null)
		{
			for (IDvrStreamStore store : stores)
			{
				if (store != null)
					names.add(store.getContextStr());
			}
		}
		// Sorting makes the id independent of store order: contexts "b" and "a" give "a|b". Null
		// stores are skipped, and no stores give "".
		Collections.sort(names);

		StringBuffer id = new StringBuffer();
		for (String name : names)
		{
			if (id.length() > 0)
				id.append('|');
			id.append(name);
		}
		return id.toString();
	}

	public static DvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String id)
	{
		if (id == null)
			return null;

		synchronized (alignments)
		{
			return alignments.get(id);
		}
	}

	/**
	 * The alignment of the stores (with their bitrates, in the same order), made if there is none yet
	 * or if the one kept was made for other store instances.
	 */
	public static DvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(List<Long> bitrates, List<IDvrStreamStore> stores)
	{
		if (stores == null || stores.isEmpty())
			return null;

		String id = determineId(stores);
		synchronized (alignments)
		{
			removeIdleAlignments();

			DvrMbrPlaylistAlignment alignment = alignments.get(id);
			// Bitrates are not part of the id or of the store check, so a kept alignment is reused
			// for the same stores even with other bitrates.
			if (alignment == null || !alignment.hasSameStores(stores))
			{
				alignment = new DvrMbrPlaylistAlignment(id, bitrates, stores);
				alignments.put(id, alignment);
			}
			return alignment;
		}
	}

	private static void removeIdleAlignments()
	{
		long now = System.currentTimeMillis();
		Iterator<DvrMbrPlaylistAlignment> it = alignments.values().iterator();
		while (it.hasNext())
		{
			// Idle time comes from each alignment's getLastAccess. This purge runs only inside the
			// store-list lookup, under the registry lock.
			if (now - it.next().getLastAccess() > IDLE_TIMEOUT)
				it.remove();
		}
	}
}

/*
 * Caches chunks per manifest chunk entry in a LinkedHashMap that is ordered by access and capped
 * at 30 entries. Both operations lock on the map itself.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the most recently stored or read chunks of a DVR store in memory, so that the live edge
 * is served without reading the store again.
 */
public class DvrChunkMemoryCache implements IDvrChunkMemoryCache
{
	private static final int MAXCHUNKS = 30;

	protected IDvrStreamStore store;
	/**
	 * Access order (the true flag) moves an entry to the end on every get. removeEldestEntry then
	 * drops the least recently used entry once a put makes the size 31.
	 */
	protected Map<DvrManifestChunkEntry, DvrChunk> chunks = new LinkedHashMap<DvrManifestChunkEntry, DvrChunk>(16, 0.75f, true)
	{
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<DvrManifestChunkEntry, DvrChunk> eldest)
		{
			return size() > MAXCHUNKS;
		}
	};

	@Override
	public void init(IDvrStreamStore store)
	{
		this.store = store;
	}

	@Override
	public void addToCache(DvrManifestChunkEntry entry, DvrChunk chunk)
	{
		// Null entries or chunks are ignored. Putting an entry equal to a cached one replaces its
		// chunk and marks it as recent.
		if (entry == null || chunk == null)
			return;
		synchronized (chunks)
		{
			chunks.put(entry, chunk);
		}
	}

	@Override
	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry entry)
	{
		if (entry == null)
			return null;
		// A get reorders an access-ordered map, so reads must hold the same lock as writes.
		synchronized (chunks)
		{
			return chunks.get(entry);
		}
	}
}

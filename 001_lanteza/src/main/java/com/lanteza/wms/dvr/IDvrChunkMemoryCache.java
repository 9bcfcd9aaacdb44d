/*
 * Caches raw DVR chunks keyed by their manifest chunk entries for one stream store.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunkMemoryCache
{
	public void init(IDvrStreamStore store);
	public void addToCache(DvrManifestChunkEntry entry, DvrChunk chunk);
	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry entry);
}

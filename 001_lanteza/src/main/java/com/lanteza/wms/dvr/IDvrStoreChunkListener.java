/*
 * Called in pairs around adding a chunk and purging chunks. The post-purge call also receives the
 * entries that were removed.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrStoreChunkListener
{
	public void preChunkAdded(DvrStreamStoreBase streamStore);
	public void postChunkAdded(DvrStreamStoreBase streamStore);
	public void preChunksPurged(DvrStreamStoreBase streamStore, DvrManifestEntryRangeGroup purgeRanges);
	public void postChunksPurged(DvrStreamStoreBase streamStore, DvrManifestEntryRangeGroup purgeRanges, List<DvrManifestEntry> purgedEntries);
}

/*
 * Pairs a manifest entry with the store that holds it, so one bitrate's gap can be filled from
 * another store; toString prints an empty store name when the store is null.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * A chunk of another bitrate's store that fills a gap of a store in a multi-bitrate playlist.
 */
public class DvrMbrAlternateEntry
{
	public DvrManifestEntry entry = null;
	public IDvrStreamStore store = null;

	public DvrMbrAlternateEntry(DvrManifestEntry entry, IDvrStreamStore store)
	{
		this.entry = entry;
		this.store = store;
	}

	public String toString()
	{
		return "{alternate " + (store == null ? "" : store.getStreamName()) + " " + entry + "}";
	}
}

/*
 * Plain holder built by the alignment code that pairs a store, a chunk index in it and a time
 * shift; toString prints the store's stream name, or nothing when there is no store.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Where a chunk of an aligned multi-bitrate playlist really is: the store and chunk index to read,
 * and the time shift (delta) between the playlist time and the store's DVR time.
 */
public class DvrMbrAlignedEntry
{
	public IDvrStreamStore actualStore = null;
	public long actualStoreIndex = 0;
	public long delta = 0;

	public DvrMbrAlignedEntry(IDvrStreamStore actualStore, long actualStoreIndex, long delta)
	{
		this.actualStore = actualStore;
		this.actualStoreIndex = actualStoreIndex;
		this.delta = delta;
	}

	public String toString()
	{
		return "{aligned " + (actualStore == null ? "" : actualStore.getStreamName()) + " index:" + actualStoreIndex + " delta:" + delta + "}";
	}
}

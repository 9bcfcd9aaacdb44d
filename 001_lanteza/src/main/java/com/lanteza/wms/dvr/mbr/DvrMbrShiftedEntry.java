/*
 * Places one manifest entry in a playlist, holding its store, its index in the playlist and its
 * start and stop times there. The fields are public and are set only through the constructor
 * shown; toString prints an empty name for a null store.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * A manifest entry placed in a playlist: its store, the playlist index and the start and stop
 * time it has in the playlist (shifted from its DVR time when the playlist is aligned).
 */
public class DvrMbrShiftedEntry
{
	public IDvrStreamStore store = null;
	public DvrManifestEntry entry = null;
	public long index = 0;
	public long start = 0;
	public long stop = 0;

	public DvrMbrShiftedEntry(IDvrStreamStore store, DvrManifestEntry entry, long index, long start, long stop)
	{
		this.store = store;
		this.entry = entry;
		this.index = index;
		this.start = start;
		this.stop = stop;
	}

	public String toString()
	{
		return "{shifted " + (store == null ? "" : store.getStreamName()) + " index:" + index + " start:" + start + " stop:" + stop + " " + entry + "}";
	}
}

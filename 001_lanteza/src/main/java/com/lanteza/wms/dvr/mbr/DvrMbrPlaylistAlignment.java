/*
 * Keeps the stores of one multi-bitrate playlist keyed by bitrate, along with one alignment entry
 * per store, looked up by bitrate or by stream name. Lookups through get or getAlignedEntryByIndex
 * first call align. align builds the alignment once every store has a recorded entry, and later
 * refreshes it as the stores grow. Building and updating are done by DvrMbrAlignmentResolver,
 * which receives this object and registers entries through add. getAlignedEntryByIndex turns a
 * playlist index into a store, an index in that store and a delta, using an alternate store's
 * chunk where the alignment records one.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The alignment of the stores of a multi-bitrate DVR playlist: for each bitrate an alignment entry maps
 * the playlist indexes to chunks of its store, or, where the store has a gap, to chunks of another bitrate.
 * The alignment is made when every store has chunks and brought up to date as the stores record on.
 */
public class DvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignment> loggerClass = DvrMbrPlaylistAlignment.class;

	/**
	 * The gap size is read under this key from the first store's properties, falling back to 500
	 * when the property is absent.
	 */
	private static final String PROPKEY_MINIMUM_GAP_SIZE = "";
	private static final int DEFAULT_MINIMUM_GAP_SIZE = 500;

	private String id = null;
	/**
	 * Keys may sit above the real bitrate when bitrates repeat, because the constructor bumps
	 * duplicates; iteration runs from the lowest key up.
	 */
	private final TreeMap<Long, IDvrStreamStore> storesByBitrate = new TreeMap<Long, IDvrStreamStore>();
	private final TreeMap<Long, DvrPlaylistAlignmentEntry> alignmentsByBitrate = new TreeMap<Long, DvrPlaylistAlignmentEntry>();
	/**
	 * Both maps are filled by add and cleared together before a fresh alignment, so they stay in
	 * step.
	 */
	private final Map<String, DvrPlaylistAlignmentEntry> alignmentsByName = new HashMap<String, DvrPlaylistAlignmentEntry>();

	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	/**
	 * Passed to getLastRecordedEntry: 9 when every store has video, otherwise 8; the constructor
	 * sets it.
	 */
	private int alignmentType = 9;
	private int minimumGapSize = DEFAULT_MINIMUM_GAP_SIZE;
	private WMSProperties properties = new WMSProperties();

	/**
	 * False until createAlignment has run without throwing; if it throws, the next align retries
	 * the full build.
	 */
	private boolean aligned = false;
	/**
	 * Written under the object lock by align but read by getLastAccess without it, so it is
	 * volatile.
	 */
	private volatile long lastAccess = System.currentTimeMillis();

	public DvrMbrPlaylistAlignment(String id, List<Long> bitrates, List<IDvrStreamStore> stores)
	{
		this.id = id;

		boolean allVideo = true;
		// Only pairs present in both lists are used; a null store or null bitrate in a pair is
		// skipped.
		int count = Math.min(bitrates == null ? 0 : bitrates.size(), stores == null ? 0 : stores.size());
		for (int i = 0; i < count; i++)
		{
			IDvrStreamStore store = stores.get(i);
			Long bitrate = bitrates.get(i);
			if (store == null || bitrate == null)
				continue;

			// two stores of the same bitrate are kept apart
			long key = bitrate.longValue();
			// Duplicate bitrates move to the next free key, e.g. 800, 800, 800 become 800, 801,
			// 802.
			while (storesByBitrate.containsKey(key))
				key++;
			storesByBitrate.put(key, store);

			if (!store.hasVideo())
				allVideo = false;
		}

		if (!storesByBitrate.isEmpty())
		{
			// Properties come from the lowest-bitrate store only; the other stores' properties are
			// ignored.
			IDvrStreamStore firstStore = storesByBitrate.firstEntry().getValue();
			if (firstStore.getProperties() != null)
				properties.putAll(firstStore.getProperties());
		}

		alignmentType = allVideo ? 9 : 8;
		// The time scale is chosen from the full list passed in, including stores the loop skipped
		// for a null bitrate.
		timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
		minimumGapSize = properties.getPropertyInt(PROPKEY_MINIMUM_GAP_SIZE, DEFAULT_MINIMUM_GAP_SIZE);
	}

	public String getId()
	{
		return id;
	}

	/**
	 * Number of stores (bitrates) in this alignment
	 */
	public int size()
	{
		return storesByBitrate.size();
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	public int getAlignmentType()
	{
		return alignmentType;
	}

	public int getMinimumGapSize()
	{
		return minimumGapSize;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public Set<Long> getBitRates()
	{
		return new TreeSet<Long>(storesByBitrate.keySet());
	}

	public Set<Long> getLowerBitRates(Long bitrate)
	{
		if (bitrate == null)
			return new TreeSet<Long>();
		// Returns a copy of the keys strictly below the given one; with {300, 600, 900}, 600 gives
		// {300}. An unknown bitrate still works, as a bound.
		return new TreeSet<Long>(storesByBitrate.headMap(bitrate, false).keySet());
	}

	public Set<Long> getHigherBitRates(Long bitrate)
	{
		if (bitrate == null)
			return new TreeSet<Long>();
		// Returns a copy of the keys strictly above; with {300, 600, 900}, 600 gives {900}.
		return new TreeSet<Long>(storesByBitrate.tailMap(bitrate, false).keySet());
	}

	public IDvrStreamStore getStore(Long bitrate)
	{
		if (bitrate == null)
			return null;
		return storesByBitrate.get(bitrate);
	}

	/**
	 * Compares by size, then by each listed store being among the values; the order of the list
	 * does not matter.
	 */
	boolean hasSameStores(List<IDvrStreamStore> stores)
	{
		if (stores == null || stores.size() != storesByBitrate.size())
			return false;
		for (IDvrStreamStore store : stores)
		{
			if (!storesByBitrate.containsValue(store))
				return false;
		}
		return true;
	}

	long getLastAccess()
	{
		return lastAccess;
	}

	public synchronized void add(DvrPlaylistAlignmentEntry alignment)
	{
		if (alignment == null)
			return;
		alignmentsByBitrate.put(alignment.getBitRate(), alignment);
		alignmentsByName.put(alignment.getStreamName(), alignment);
	}

	public synchronized DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitrate)
	{
		if (bitrate == null)
			return null;
		return alignmentsByBitrate.get(bitrate);
	}

	/**
	 * Alignment entry of the named store, brought up to date first.
	 */
	public synchronized DvrPlaylistAlignmentEntry get(String streamName)
	{
		// Aligning before the lookup means the first call can return null while some store still
		// has no recorded entry.
		align();
		if (streamName == null)
			return null;
		return alignmentsByName.get(streamName);
	}

	/**
	 * Where the chunk at the playlist index of the given store really is. Without an alignment for the
	 * store the chunk is the store's own chunk at that index.
	 */
	public synchronized DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long index)
	{
		if (store == null)
			return null;

		// Going through get keeps the alignment current; the lock is reentrant, so this nested
		// synchronized call is allowed.
		DvrPlaylistAlignmentEntry alignment = get(store.getStreamName());
		if (alignment == null)
			return new DvrMbrAlignedEntry(store, index, 0);

		if (alignment.hasAlternative(index))
		{
			// Takes the first item at this playlist index that has an alternate entry, and returns
			// that store's own index with the item's delta; with no such item, the store's own
			// mapping is used.
			for (DvrPlaylistAlignmentEntry.AlignerItem item : alignment.getStoreItems())
			{
				if (item.playlistIndex == index && item.altEntry != null && item.altEntry.entry != null)
					return new DvrMbrAlignedEntry(item.altEntry.store, item.altEntry.entry.getIndex(), item.delta);
			}
		}

		return new DvrMbrAlignedEntry(store, alignment.getStoreIndex(index), alignment.getStoreDelta(index));
	}

	/**
	 * Make the alignment once every store has chunks; afterwards update it when the stores have recorded on
	 * (every store, or those still recording when others have stopped).
	 */
	private final void align()
	{
		lastAccess = System.currentTimeMillis();
		if (storesByBitrate.isEmpty())
			return;

		try
		{
			// The first build waits until every store has a recorded entry (last index >= 0), then
			// replaces whatever entries were added before.
			if (!aligned)
			{
				for (IDvrStreamStore store : storesByBitrate.values())
				{
					if (getLastIndex(store) < 0)
						return;
				}

				alignmentsByBitrate.clear();
				alignmentsByName.clear();
				new DvrMbrAlignmentResolver(this).createAlignment();
				aligned = true;
				return;
			}

			// anyAdvanced is set when some store recorded past its last aligned index, or has no
			// entry yet; lagging is set when a still-recording store has not moved. Update only
			// when something moved and no live store lags, so a stopped store never holds back the
			// others.
			boolean anyAdvanced = false;
			boolean lagging = false;
			for (Map.Entry<Long, IDvrStreamStore> storeEntry : storesByBitrate.entrySet())
			{
				IDvrStreamStore store = storeEntry.getValue();
				DvrPlaylistAlignmentEntry alignment = alignmentsByBitrate.get(storeEntry.getKey());
				int lastIndex = getLastIndex(store);
				if (alignment == null || lastIndex > alignment.getLastAlignmentStoreIndex())
					anyAdvanced = true;
				else if (store.isRecording())
					lagging = true;
			}

			if (anyAdvanced && !lagging)
				new DvrMbrAlignmentResolver(this).updateAlignment();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("DvrMbrPlaylistAlignment.align[" + id + "]: " + e.toString(), e);
		}
	}

	/**
	 * Returns -1 when the store has no manifest or no recorded entry of the alignment type, which
	 * align treats as not ready.
	 */
	private final int getLastIndex(IDvrStreamStore store)
	{
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return -1;
		DvrManifestEntry last = manifest.getLastRecordedEntry(alignmentType);
		if (last == null)
			return -1;
		return last.getIndex();
	}

	public String toString()
	{
		return "DvrMbrPlaylistAlignment{" + id + " bitrates:" + storesByBitrate.keySet() + " timeScale:" + timeScale + " type:" + alignmentType + "}";
	}
}

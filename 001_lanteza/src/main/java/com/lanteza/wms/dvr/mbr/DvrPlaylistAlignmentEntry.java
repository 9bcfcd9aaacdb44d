package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Collection;
import java.util.TreeMap;

/**
 * Stream-specific data for an alignment. Part of a DvrMbrPlaylistAlignment definition. 
 * Holds an ordered map of playlist-index to aligned items for the stream's store, as well as 
 * a map of span start times to playlist-index. Gap items may refer to alternates. 
 */
public class DvrPlaylistAlignmentEntry
{
	/**
	 * Holds mapping, alignment and alternate for one stream
	 */
	public class AlignerItem
	{
		public long playlistIndex;
		public long dvrStart;
		public long storeIndex;
		public long delta;
		public DvrMbrAlternateEntry altEntry;

		public AlignerItem(long playlistIndex, long storeIndex, long dvrStart, long delta, DvrMbrAlternateEntry altEntry)
		{
			this.playlistIndex = playlistIndex;
			this.storeIndex = storeIndex;
			this.dvrStart = dvrStart;
			this.delta = delta;
			this.altEntry = altEntry;
		}

		@Override
		public String toString()
		{
			if (altEntry == null)
				return String.format(FileChunk.lastIndexOf(35 * 29, ""),
						playlistIndex, storeIndex, dvrStart, delta);
			
			return String.format(Base64.endsWith("", 636 / 153),
					playlistIndex, dvrStart, delta, altEntry);
		}
		
	}
	
	// ref to alignment, store and stream name
	private DvrMbrPlaylistAlignment alignment; 
	private IDvrStreamStore store;           
	private String streamName;
	private long bitRate;

	// ordered map of playlistIndex -> alignmentItem
	private final TreeMap<Long, AlignerItem> storeItems = new TreeMap<Long, AlignerItem>();
	
	// map of span-times for this store - dvrstart -> playlistIndex
	private final TreeMap<Long, Long> playlistIndexByDvrStart = new TreeMap<Long, Long>();
	
	// last time we aligned this store and manifest index for next append
	private long lastAlignmentTime = 0;
	private int lastAlignmentStoreIndex = 0;
	
	// next playlist offset in assembly store 
	private int nextPlaylistIndex = 0;
	
	// time at which to start appending in assembled manifest
	private long nextPlaylistDvrTime = 0;

	/**
	 * New entry with store and bitrate
	 */
	public DvrPlaylistAlignmentEntry(DvrMbrPlaylistAlignment alignment, IDvrStreamStore store, long bitRate)
	{
		this.alignment = alignment;
		this.store = store;
		this.streamName = store.getStreamName();
		this.bitRate = bitRate;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	/**
	 * Get the aligned items for this stream (playlistIndex, storeIndex, dvrStart, delta, altEntry)
	 */
	public Collection<AlignerItem> getStoreItems()
	{
		return storeItems.values();
	}
	
	/**
	 * Get bitrate for this stream
	 */
	public Long getBitRate()
	{
		return this.bitRate;
	}
	
	/**
	 * Get store for this alignment entry
	 */
	public IDvrStreamStore getStore()
	{
		return this.store;
	}
	
	/**
	 * Set last alignment time for this stream
	 */
	public void setLastAlignmentTime(long lastAlignmentTime)
	{
		this.lastAlignmentTime = lastAlignmentTime;
	}
	
	/**
	 * Add a span to the map for the store
	 */
	public void addSpan(long playlistIndex, long storeIndex, long dvrStart, long delta)
	{
		AlignerItem item = new AlignerItem(playlistIndex, storeIndex, dvrStart, delta, null);
		storeItems.put(playlistIndex, item);
		playlistIndexByDvrStart.put(dvrStart, playlistIndex);
	}

	/**
	 * Add a gap an/or alternate to the store
	 */
	public void addGaps(long playlistIndex, DvrMbrAlternateEntry altEntry, long alternateIndex, long dvrStart, long delta)
	{
		AlignerItem item = new AlignerItem(playlistIndex, alternateIndex, dvrStart, delta, altEntry);
		storeItems.put(playlistIndex, item);
		playlistIndexByDvrStart.put(dvrStart, playlistIndex);
	}
	
	/**
	 * Check if a playlist index has an alignment item
	 */
	public boolean hasEntry(long index)
	{
		AlignerItem item = CollectionUtils.floorValue(storeItems, index);
		if (item == null)
			return false;
		
		// if there is no alt entry its valid
		return (item.altEntry == null);
	}
	
	/**
	 * Check if a playlist index has an alternate entry
	 */
	public boolean hasAlternative(long index)
	{
		AlignerItem item = storeItems.get(index);
		if (item == null)
			return false;
		
		// if no null alt entry its valid
		return (item.altEntry != null);
	}
	
	/**
	 * Get the store index for an alignment index
	 */
	public long getStoreIndex(long index)
	{
		Long floorIndex = CollectionUtils.floorKey(storeItems, index);
		if (floorIndex == null)
			return index;
		
		AlignerItem item = storeItems.get(floorIndex);
		return index - (floorIndex - item.storeIndex);
	}
	
	/**
	 * Get the store delta (difference between packet and DVR time)
	 */
	public long getStoreDelta(long index)
	{
		AlignerItem item = CollectionUtils.floorValue(storeItems, index);
		if (item == null)
			return 0;
		
		return item.delta;
	}

	/**
	 * Get the time since the last alignment
	 */
	public long getDeltaSinceLastAlignment(int index)
	{
		IDvrManifest manifest = store.getManifest();
		long time = manifest.getDvrTime(index);
		return time - lastAlignmentTime;
	}
	
	/**
	 * Mark the last alignment time in this store
	 */
	public void markLastAlignment(int playlistStartIndex, long dvrStartTime)
	{
		nextPlaylistIndex = playlistStartIndex;
		nextPlaylistDvrTime = dvrStartTime;
		
		IDvrManifest manifest = store.getManifest();
		DvrManifestEntry entry = manifest.getLastRecordedEntry(alignment.getAlignmentType());
		if (entry != null)
		{
			lastAlignmentTime = entry.getStopTimecode();
			lastAlignmentStoreIndex = entry.getIndex();
		}
	}

	/**
	 * Get the last playlist index added to storeItems
	 */
	public long getLastPlaylistIndex()
	{
		if (storeItems.isEmpty())
			return -1;
		
		return storeItems.lastKey();
	}
	
	/**
	 * Index marked as last index for this stream
	 */
	public int getLastAlignmentStoreIndex()
	{
		return lastAlignmentStoreIndex;
	}

	/**
	 * Last index marked by caller
	 */
	public int getNextPlaylistIndex()
	{
		return nextPlaylistIndex;
	}

	/**
	 * Dvr start time of the last index marked by caller
	 */
	public long getNextPlaylistDvrTime()
	{
		return nextPlaylistDvrTime;
	}

	/**
	 * Get the timescale for this playlist entry
	 */
	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return alignment.getTimeScale();
	}

	/**
	 * Display the entry toString for debugging
	 */
	public String toString()
	{
		String str = FileChunk.lastIndexOf(-49 - -5, "") + bitRate
				+ FileChunk.lastIndexOf(21 - 32, "") + streamName + Base64.endsWith("", -42 - -45);
				
		for(Long key : storeItems.keySet())
		{
			str += String.format(Base64.endsWith("", 56 - -18), key, storeItems.get(key));
		}
		
		return str;
	}
	

}

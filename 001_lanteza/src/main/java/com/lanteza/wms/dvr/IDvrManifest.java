/*
 * Manifest of a DVR stream store, organized by an int channel type. It covers adding and purging
 * entries, serialization, next-index counters, per-channel lookups by index, time or range, and
 * live-entry queries. DvrPurgeControllerBase uses getManifestChannel to build purge ranges.
 * DvrTimeScaleUtils uses getTimeMap to convert playlist requests.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrManifest
{
	public void initialize();
	public void refreshManifest();
	public void importManifest(IDvrManifest manifest, boolean fullImport);

	public void addToManifest(List<DvrManifestEntry> entries);
	/**
	 * Takes the ranges to remove and returns a list of DvrManifestEntry, the same type
	 * IDvrStoreChunkListener.postChunksPurged receives as purged entries.
	 */
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup);
	public DvrManifestEntryRangeGroup getEntriesToPurge(int startIndex);

	/**
	 * The flag selects whether the full entry list is written, and deserialize reads the manifest
	 * from a byte array.
	 */
	public byte[] serialize(boolean fullList);
	public void deserialize(byte[] manifestData);

	public DvrChannelManifest getManifestChannel(int type);
	public IDvrTimeMap getTimeMap();
	public long getDvrTime(int type);

	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();

	/**
	 * One next-index counter exists for each entry kind: chunk, codec, onMetaData and time map.
	 */
	public int getNextChunkIndex();
	public int getNextCodecIndex();
	public int getNextMetadataIndex();
	public int getNextTimeMapIndex();

	public DvrManifestCodecEntry getCodecEntryForTime(long time);
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long time);

	public DvrManifestEntry getFirstEntry(int type);
	public DvrManifestEntry getLastRecordedEntry(int type);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long startTime);
	public long getClosestStartTime(int type, long checkTime);
	public long expandStartTime(int type, long time);
	public long expandEndTime(int type, long time);

	public List<DvrManifestEntry> getRecordedEntries(int type);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime);
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime);
	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long clientStartTime, int maxBlockDuration);
	public int getNumberRecordedEntries(int type, long clientLiveTime, long firstTime);

	public List<DvrManifestEntry> getLiveEntries(int type, long clientLiveTime);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long clientLiveTime, int maxBlockDuration);
	public int getNumberLiveEntries(int type, long clientLiveTime);
}

/*
 * Keeps an in-memory catalogue of recorded entries for one channel type, ordered both by sequence
 * index and by start timecode, and answers window queries over it. Every entry is stored in two
 * maps, indexMap keyed by index and entriesByStartTime keyed by start timecode; putEntry and
 * removeEntry change both together under the object's monitor. The range queries copy a slice into
 * a fresh map or list, so callers never iterate the live maps. purge advances firstAvailableIndex
 * and minDvrStartTime and drops old entries. The live queries start from those marks and, with
 * playlist shortening on, hide the newest playlistShortenCount entries; the recorded queries see
 * everything.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class DvrChannelManifest implements IDvrChannelManifest
{
	private static final Class<DvrChannelManifest> loggerClass = DvrChannelManifest.class;
	/**
	 * Compile-time false, so any code guarded by it is dropped.
	 */
	protected static final boolean debugManifest = false;

	/**
	 * How many entries below firstAvailableIndex purge keeps; see the worked example in purge.
	 */
	private int retainedEntryCount = 10;
	/**
	 * Number of newest entries the live queries hide when supportsPlaylistShorter is true.
	 */
	private int playlistShortenCount = 2;
	/**
	 * Stop timecode of the entry most recently added, not necessarily the largest one; setDvrTime
	 * can overwrite it.
	 */
	protected long dvrTime = 0;
	protected int type;
	protected boolean supportsPlaylistShorter = false;
	/**
	 * Start timecode of the first live entry, set by purge and deserialize; the time-based live
	 * queries never look earlier than this.
	 */
	private long minDvrStartTime = 0;
	/**
	 * Index one past the latestIndex given to the last purge; getLiveIndexMap and getFirstIndex
	 * start from here.
	 */
	private int firstAvailableIndex = 0;
	/**
	 * Only used as an argument in log messages.
	 */
	protected String contextStr = "";

	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int retainedEntryCount, int playlistShortenCount)
	{
		this.type = type;
		this.retainedEntryCount = retainedEntryCount;
		this.playlistShortenCount = playlistShortenCount;
		this.supportsPlaylistShorter = supportsPlaylistShorter;
		
		if (!this.supportsPlaylistShorter)
			playlistShortenCount = 0;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	/**
	 * Holds the same entries as indexMap but keyed by start timecode. Two entries with the same
	 * start timecode but different indexes leave both in indexMap and only the later one here.
	 */
	private final TreeMap<Long, DvrManifestEntry> entriesByStartTime = new TreeMap<Long, DvrManifestEntry>();
	/**
	 * Protected so subclasses can read it; writes should go through putEntry and removeEntry so
	 * the two maps stay in step.
	 */
	protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();

	/**
	 * Adding an entry whose index or start timecode already exists replaces the old one under that
	 * key.
	 */
	public void addToManifest(DvrManifestEntry entry)
	{
		long start = entry.getStartTimecode();
		putEntry(entry.getIndex(), start, entry);
	}

	private final void putEntry(Integer index, Long start, DvrManifestEntry entry)
	{
		synchronized (this)
		{
			// Both puts and the dvrTime update happen under one lock, so a reader holding the
			// monitor never sees the maps out of step.
			indexMap.put(index, entry);
			entriesByStartTime.put(start, entry);
			dvrTime = entry.getStopTimecode();
		}
	}

	/**
	 * Returns the entries removed, in index order. It returns an empty list when the entry at
	 * latestIndex + 1 is not present yet, or when too few older entries exist. An empty indexMap
	 * makes firstKey throw; that case is logged and also yields an empty list.
	 */
	public synchronized List<DvrManifestEntry> purge(int latestIndex)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		DvrManifestEntryRange range = new DvrManifestEntryRange(this.type);
		try
		{
			int firstIndex = indexMap.firstKey();
			// remove from maps - leaving retainedEntryCount recordings
			firstAvailableIndex = latestIndex + 1;
			DvrManifestEntry firstLive = indexMap.get(firstAvailableIndex);
			if (firstLive == null)
				return removed;
			// The live time-based queries use this as their lower bound.
			minDvrStartTime = firstLive.dvrStart;

			// Example: retainedEntryCount 10 and latestIndex 20 give firstAvailableIndex 21 and
			// purgeBound 10. With a first index of 0, the inclusive range 0..10 is removed,
			// leaving 11..20 as the ten retained entries plus 21 onward.
			int purgeBound = firstAvailableIndex - retainedEntryCount - 1;
			if (purgeBound < firstIndex)
				return removed;
			int purgeStart = Math.max(purgeBound, firstIndex);
			range = new DvrManifestEntryRange(this.type, firstIndex, purgeStart);
			removed = remove(range);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.lastIndexOf(52 - -2, ""), Base64.endsWith("", 5 * 25), this.contextStr, Integer.valueOf(this.type), Integer.valueOf(latestIndex), e.getMessage()), e);
			e.printStackTrace();
		}
		return removed;
	}

	/**
	 * Walks every index in the range inclusively and removes each one present. It returns the
	 * removed entries in index order, and a null or empty range returns an empty list. Gaps are
	 * not errors: they produce one warning for the whole range, carrying the first missing index
	 * and the range bounds.
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange range)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		boolean foundFirstMissing = false;
		int firstMissingIndex = -1;
		try
		{
			if ((range == null) || (range.isEmpty()))
			{
				return removed;
			}
			synchronized (this)
			{
				int startIndex = range.getStartIndex();
				int endIndex = range.getEndIndex();
				// Both ends are inclusive.
				for (int i = startIndex; i <= endIndex; i++)
				{
					// We utilise the index map to provide the guaranteed position ordered view of entries
					DvrManifestEntry entry = this.indexMap.get(Integer.valueOf(i));
					if (entry != null)
					{
						removed.add(entry);
						removeEntry(entry);
					}
					else
					{
						if (!foundFirstMissing)
						{
							foundFirstMissing = true;
							firstMissingIndex = i;
						}
					}
				}
				// In this case, lets output the warning for the entire missing range
				if (foundFirstMissing)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 43 * 9), FileChunk.lastIndexOf(1052 / 154, ""), this.contextStr, Integer.valueOf(firstMissingIndex), Integer.valueOf(startIndex), Integer.valueOf(endIndex)));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 25 + 110), Base64.endsWith("", 74 + 8), this.contextStr, e.getMessage()), e);
		}
		return removed;
	}

	/**
	 * Removes the entry from both maps. The time map is keyed by the entry's start timecode, so
	 * any entry stored under that timecode is removed there.
	 */
	private final void removeEntry(DvrManifestEntry entry)
	{
		try
		{
			if (entry == null)
			{
				return;
			}
			synchronized (this)
			{
				int index = entry.getIndex();
				long startTimecode = entry.getStartTimecode();
				this.indexMap.remove(Integer.valueOf(index));
				this.entriesByStartTime.remove(Long.valueOf(startTimecode));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.lastIndexOf(45 + 67, ""), Base64.endsWith("", 328 / 58), this.contextStr, entry, e.getMessage()), e);
		}
	}

	public boolean isEmpty()
	{
		return this.entriesByStartTime.isEmpty();
	}

	public long getDvrTime()
	{
		return this.dvrTime;
	}

	public int getType()
	{
		return this.type;
	}

	public void setDvrTime(long time)
	{
		this.dvrTime = time;
	}

	/**
	 * Returns 0 both when the map is empty and when 0 is the highest index.
	 */
	public int getLastRecordedIndex()
	{
		if (this.indexMap.isEmpty())
			return 0;
		return this.indexMap.lastKey();
	}

	/**
	 * Same content as getRecordedIndexMap, as a list in ascending index order; the list is a copy.
	 */
	public List<DvrManifestEntry> getRecordedEntries()
	{
		List<DvrManifestEntry> list = new ArrayList();
		synchronized (this)
		{
			try
			{
				Map<Integer, DvrManifestEntry> map = getRecordedIndexMap();
				list.addAll(map.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.lastIndexOf(640 / 128, ""), FileChunk.lastIndexOf(53 * 57, ""), this.contextStr, Integer.valueOf(this.type), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Both bounds are inclusive. When firstIndex > lastIndex the list is empty.
	 */
	public List<DvrManifestEntry> getRecordedEntriesInRange(int firstIndex, int lastIndex)
	{
		List<DvrManifestEntry> list = new ArrayList();
		synchronized (this)
		{
			try
			{
				SortedMap<Integer, DvrManifestEntry> map = getEntriesInIndexRange(firstIndex, lastIndex);
				list.addAll(map.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.lastIndexOf(6 - 38, ""), Base64.endsWith("", 25 * 55), this.contextStr, Integer.valueOf(this.type), Integer.valueOf(firstIndex), Integer.valueOf(lastIndex), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Read-only view of the live map rather than a copy. It is not taken under the lock, so it
	 * reflects later adds and purges.
	 */
	public Map<Integer, DvrManifestEntry> getIndexMap()
	{
		return Collections.unmodifiableMap(this.indexMap);
	}

	/**
	 * Exact-match lookup only; it returns null when no entry starts at exactly startTime.
	 */
	public DvrManifestEntry getRecordedEntryByTimeKey(long startTime)
	{
		DvrManifestEntry currentEntry = null;
		synchronized (this)
		{
			currentEntry = this.entriesByStartTime.get(Long.valueOf(startTime));

		}

		return currentEntry;
	}

	// Entry starting exactly at the given time, else the closest one starting before it
	private final DvrManifestEntry getEntryAtOrBeforeTime(long timestamp)
	{
		DvrManifestEntry entry = null;
		synchronized (this)
		{
			try
			{
				// An exact match wins. Otherwise headMap (exclusive) gives the entries starting
				// before the timestamp. lastKey throws when there are none, and the empty catch
				// turns that into a null result.
				entry = this.entriesByStartTime.get(Long.valueOf(timestamp));
				if (entry == null)
				{
					SortedMap<Long, DvrManifestEntry> entriesBeforeTime = this.entriesByStartTime.headMap(Long.valueOf(timestamp));
					long prevTime = entriesBeforeTime.lastKey().longValue();
					entry = this.entriesByStartTime.get(Long.valueOf(prevTime));
				}
			}
			catch (Exception e)
			{
			}
		}
		return entry;
	}

	public DvrManifestEntry getRecordedEntryByIndex(int index)
	{
		DvrManifestEntry currentEntry = null;
		synchronized (this)
		{
			try
			{
				currentEntry = this.indexMap.get(Integer.valueOf(index));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.lastIndexOf(533 / 102, ""), Base64.endsWith("", 31 + 7), this.contextStr, Integer.valueOf(this.type), Integer.valueOf(index), e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return currentEntry;
	}

	/**
	 * Returns the entry with the greatest start timecode below startTime, or at startTime when
	 * inclusive is true. It returns null when none qualifies.
	 */
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long startTime, boolean inclusive)
	{
		DvrManifestEntry entry = null;
		synchronized (this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> map = getEntriesBeforeTime(startTime, inclusive);
				if (!map.isEmpty())
				{
					long key = map.lastKey().longValue();
					entry = map.get(key);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.lastIndexOf(21 * 53, ""), Base64.endsWith("", 1093 / 233), this.contextStr, Integer.valueOf(this.type), Long.valueOf(startTime), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entry;
	}

	/**
	 * Recorded entries starting at or after startTime, in time order, with no live-window limits
	 * or shortening.
	 */
	public List<DvrManifestEntry> getRecordedEntries(long startTime)
	{
		List<DvrManifestEntry> list = new ArrayList();
		synchronized (this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> map = getRecordedTimeMapTail(startTime, true);
				list.addAll(map.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 53 * 11), FileChunk.lastIndexOf(23 * 47, ""), this.contextStr, Integer.valueOf(this.type), Long.valueOf(startTime), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Start is inclusive and end is exclusive. Example: starts 0, 10, 20 with (0, 20) give the
	 * entries at 0 and 10.
	 */
	public List<DvrManifestEntry> getRecordedEntries(long startTime, long endTime)
	{
		List<DvrManifestEntry> list = new ArrayList();
		synchronized (this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> map = getRecordedTimeSubMap(startTime, true, endTime, false);
				list.addAll(map.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.lastIndexOf(3 - -3, ""), Base64.endsWith("", 114 + 104), this.contextStr, Integer.valueOf(this.type), Long.valueOf(startTime), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * subMap excludes endTime, so the two flags only remove the start key or add back the end key.
	 * When startTime > endTime the map stays empty, and with startTime == endTime only
	 * inclusiveEnd can add anything.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long startTime, boolean inclusiveStart, long endTime, boolean inclusiveEnd)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap();
		synchronized (this)
		{
			try
			{
				if (startTime <= endTime)
				{
					map.putAll(this.entriesByStartTime.subMap(Long.valueOf(startTime), Long.valueOf(endTime)));

					if ((!inclusiveStart) && (map.containsKey(Long.valueOf(startTime))))
					{
						map.remove(Long.valueOf(startTime));
					}
					if (inclusiveEnd)
					{
						DvrManifestEntry entry = this.entriesByStartTime.get(Long.valueOf(endTime));
						if (entry != null)
						{
							map.put(Long.valueOf(endTime), entry);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 76 + 14), Base64.endsWith("", -62 - 46), this.contextStr, Integer.valueOf(this.type), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * maxBlockDuration limits the number of entries, not a time span. The result is a subList view
	 * over the freshly built list. A negative limit makes subList throw; that case is logged and
	 * the unlimited list, already assigned, is returned.
	 */
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long clientStartTime, int maxBlockDuration)
	{
		List<DvrManifestEntry> list = new ArrayList();
		synchronized (this)
		{
			try
			{
				list = getRecordedEntries(clientStartTime);
				list = list.subList(0, Math.min(list.size(), maxBlockDuration));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 49 * 19), Base64.endsWith("", 6 + 38), this.contextStr, Integer.valueOf(this.type), Long.valueOf(clientStartTime), Integer.valueOf(maxBlockDuration), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Returns the start timecode nearest checkTime, or checkTime itself when the map is empty.
	 * Ties go to the later start. Example with starts 0, 10 and 20: 14 gives 10 and 15 gives 20.
	 */
	public long getClosestStartTime(long checkTime)
	{
		long entryTime = checkTime;

		synchronized (this)
		{
			try
			{
				if (this.entriesByStartTime.isEmpty())
					return checkTime;

				long lastKey = this.entriesByStartTime.lastKey().longValue();
				// If nothing starts at or after checkTime, tailMap is empty and firstKey throws.
				// The swallowed exception leaves this at the last key, so 25 resolves to 20.
				long sameOrNextTime = lastKey;
				try
				{
					sameOrNextTime = this.entriesByStartTime.tailMap(Long.valueOf(checkTime)).firstKey().longValue();
				}
				catch (Exception e)
				{
				}
				long firstKey = this.entriesByStartTime.firstKey().longValue();
				// headMap is exclusive and empty below the first key. The fallback to firstKey
				// makes -5 resolve to 0.
				long sameOrPrevTime = firstKey;
				try
				{
					SortedMap<Long, DvrManifestEntry> entriesBeforeTime = this.entriesByStartTime.headMap(Long.valueOf(checkTime));
					sameOrPrevTime = entriesBeforeTime.lastKey().longValue();
				}
				catch (Exception e)
				{
				}
				long nextDiff = Math.abs(checkTime - sameOrNextTime);
				long backDiff = Math.abs(checkTime - sameOrPrevTime);
				// An exact match shows up as nextDiff 0, because headMap never contains checkTime
				// itself.
				if ((nextDiff == 0L) || (nextDiff <= backDiff))
				{
					entryTime = sameOrNextTime;
				}
				else
				{
					entryTime = sameOrPrevTime;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.lastIndexOf(42 - -28, ""), FileChunk.lastIndexOf(15 * 25, ""), this.contextStr, Integer.valueOf(this.type), Long.valueOf(checkTime), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entryTime;
	}

	/**
	 * Entries from firstAvailableIndex onward, minus the newest playlistShortenCount when
	 * shortening is on, in index order.
	 */
	public List<DvrManifestEntry> getLiveEntries()
	{
		List<DvrManifestEntry> list = new ArrayList();
		synchronized (this)
		{
			try
			{
				SortedMap<Integer, DvrManifestEntry> map = getLiveIndexMap();
				list.addAll(map.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 657 / 144), FileChunk.lastIndexOf(53 * 27, ""), this.contextStr, Integer.valueOf(this.type), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Like getLiveEntries but starting from the caller's index instead of firstAvailableIndex.
	 */
	public List<DvrManifestEntry> getLiveTailEntries(int firstIndex)
	{
		List<DvrManifestEntry> list = new ArrayList();
		synchronized (this)
		{
			try
			{
				SortedMap<Integer, DvrManifestEntry> map = getLiveIndexTail(firstIndex);
				list.addAll(map.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.lastIndexOf(769 / 116, ""), Base64.endsWith("", 39 - 38), this.contextStr, Integer.valueOf(this.type), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * These count methods have no catch of their own. The helpers they call catch and log
	 * internally, so a failure yields a partial or empty map rather than an exception.
	 */
	public int getNumberLiveEntries(long clientLiveTime)
	{
		synchronized (this)
		{
			SortedMap<Long, DvrManifestEntry> map = getLiveTimeTail(clientLiveTime, true);
			return map.size();
		}
	}

	/**
	 * Start is inclusive and firstTime is the exclusive upper bound; shortened entries are not
	 * counted.
	 */
	public int getNumberLiveEntries(long clientLiveTime, long firstTime)
	{
		synchronized (this)
		{
			SortedMap<Long, DvrManifestEntry> map = getLiveTimeSubMap(clientLiveTime, true, firstTime, false);
			return map.size();
		}
	}

	/**
	 * Counts every recorded entry starting at or after clientLiveTime, ignoring minDvrStartTime
	 * and shortening.
	 */
	public int getNumberRecordedEntries(long clientLiveTime)
	{
		synchronized (this)
		{
			SortedMap<Long, DvrManifestEntry> map = getRecordedTimeMapTail(clientLiveTime, true);
			return map.size();
		}
	}

	public int getNumberRecordedEntries(long clientLiveTime, long firstTime)
	{
		synchronized (this)
		{
			SortedMap<Long, DvrManifestEntry> map = getRecordedTimeSubMap(clientLiveTime, true, firstTime, false);
			return map.size();
		}
	}

	/**
	 * The start is raised to minDvrStartTime when clientLiveTime is earlier, and the newest
	 * shortened entries are hidden.
	 */
	public List<DvrManifestEntry> getLiveEntries(long clientLiveTime)
	{
		List<DvrManifestEntry> list = new ArrayList();
		synchronized (this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> map = getLiveTimeTail(clientLiveTime, true);
				list.addAll(map.values());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.lastIndexOf(17 + 10, ""), Base64.endsWith("", 29 * 11), this.contextStr, Integer.valueOf(this.type), Long.valueOf(clientLiveTime), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Same count limit, negative-limit behaviour and subList view as getRecordedEntriesWithLimit.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long clientLiveTime, int maxBlockDuration)
	{
		List<DvrManifestEntry> list = new ArrayList();
		synchronized (this)
		{
			try
			{
				list = getLiveEntries(clientLiveTime);

				list = list.subList(0, Math.min(list.size(), maxBlockDuration));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.lastIndexOf(293 / 61, ""), Base64.endsWith("", 382 / 75), this.contextStr, Integer.valueOf(this.type), Long.valueOf(clientLiveTime), Integer.valueOf(maxBlockDuration), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Precondition: indexMap is not empty, otherwise firstKey throws NoSuchElementException.
	 * Taking the max covers the state before the first purge, when firstAvailableIndex is still 0.
	 */
	public int getFirstIndex()
	{
		return Math.max(this.firstAvailableIndex, indexMap.firstKey());
	}

	public DvrManifestEntry getFirstEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
				return null;
			// May be null when the index getFirstIndex returns has no entry.
			return indexMap.get(getFirstIndex());
		}
	}

	public DvrManifestEntry getLastLiveEntry()
	{
		synchronized (this)
		{
			if (indexMap.isEmpty())
				return null;
			// Steps back playlistShortenCount indexes from the highest. It returns null if that
			// index is missing, for example when fewer entries exist than the shorten count.
			int lastIndex = indexMap.lastKey();
			if (supportsPlaylistShorter)
				lastIndex -= playlistShortenCount;
			return indexMap.get(lastIndex);
		}
	}

	public DvrManifestEntry getLastRecordedEntry()
	{
		synchronized (this)
		{
			if (!this.indexMap.isEmpty())
			{
				return this.indexMap.get(this.indexMap.lastKey());
			}
			else
			{
				return (DvrManifestEntry) null;
			}
		}
	}

	/**
	 * Returns the index span of live entries that start from minDvrStartTime and lie wholly before
	 * targetTime. An empty range comes back when there are none. The indexes come from the first
	 * and last entries in time order.
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long targetTime)
	{
		SortedMap<Long, DvrManifestEntry> map = getLiveEntriesBeforeTime(targetTime);
		if (map.isEmpty())
		{
			return new DvrManifestEntryRange(this.type);
		}

		int firstIndex = map.get(map.firstKey()).index;
		int lastIndex = map.get(map.lastKey()).index;
		return new DvrManifestEntryRange(this.type, firstIndex, lastIndex);
	}

	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long targetTime, boolean omitLast)
	{
		SortedMap<Long, DvrManifestEntry> map = getLiveEntriesBeforeTime(targetTime);
		// With omitLast, fewer than two candidates give an empty range.
		if ((map.isEmpty()) || ((omitLast) && (map.size() < 2)))
		{
			return new DvrManifestEntryRange(this.type);
		}

		if (omitLast)
			map.remove(map.firstKey());

		int firstIndex = map.get(map.firstKey()).index;
		int lastIndex = map.get(map.lastKey()).index;
		return new DvrManifestEntryRange(this.type, firstIndex, lastIndex);
	}

	/**
	 * headMap excludes lastTime; inclusive adds the entry starting exactly at lastTime, if any.
	 */
	private final SortedMap<Long, DvrManifestEntry> getEntriesBeforeTime(long lastTime, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap();
		synchronized (this)
		{
			try
			{
				map.putAll(this.entriesByStartTime.headMap(Long.valueOf(lastTime)));
				if (inclusive)
				{
					DvrManifestEntry entry = this.entriesByStartTime.get(Long.valueOf(lastTime));
					if (entry != null)
					{
						map.put(Long.valueOf(lastTime), entry);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 33 - -2), Base64.endsWith("", 90 - 18), this.contextStr, Integer.valueOf(this.type), Long.valueOf(lastTime), Boolean.valueOf(inclusive), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * tailMap includes startTime, so inclusive false only has to remove that one key.
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long startTime, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap();
		synchronized (this)
		{
			try
			{
				map.putAll(this.entriesByStartTime.tailMap(Long.valueOf(startTime)));
				if ((!inclusive) && (map.containsKey(Long.valueOf(startTime))))
				{
					map.remove(Long.valueOf(startTime));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 886 / 143), FileChunk.lastIndexOf(20 + 78, ""), this.contextStr, Integer.valueOf(this.type), Long.valueOf(startTime), Boolean.valueOf(inclusive), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * subMap excludes lastIndex, so the entry at lastIndex is added back, making the range
	 * inclusive at both ends.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getEntriesInIndexRange(int firstIndex, int lastIndex)
	{
		SortedMap<Integer, DvrManifestEntry> map = new TreeMap();
		synchronized (this)
		{
			try
			{
				if (firstIndex <= lastIndex)
				{
					map.putAll(this.indexMap.subMap(Integer.valueOf(firstIndex), Integer.valueOf(lastIndex)));
					DvrManifestEntry entry = this.indexMap.get(Integer.valueOf(lastIndex));
					if (entry != null)
					{
						map.put(Integer.valueOf(lastIndex), entry);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 117 - 16), FileChunk.lastIndexOf(37 + 51, ""), this.contextStr, Integer.valueOf(this.type), Integer.valueOf(firstIndex), Integer.valueOf(lastIndex), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * tailMap from 0 copies only entries with non-negative indexes.
	 */
	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
	{
		SortedMap<Integer, DvrManifestEntry> map = new TreeMap();
		synchronized (this)
		{
			try
			{
				map.putAll(this.indexMap.tailMap(Integer.valueOf(0)));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.lastIndexOf(1091 / 220, ""), Base64.endsWith("", 42 + 34), this.contextStr, Integer.valueOf(this.type), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Builds on getTimeRangeMap, which already drops shortened entries. Only the last remaining
	 * entry is checked: it is removed when its stop timecode reaches targetTime. Example:
	 * targetTime 30 with a last entry spanning 25..30 removes it, while 20..25 would stay.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveEntriesBeforeTime(long targetTime)
	{
		SortedMap<Long, DvrManifestEntry> map;
		synchronized (this)
		{
			map = getTimeRangeMap(targetTime, false);
			try
			{
				if (!map.isEmpty())
				{
					long lastKey = map.lastKey().longValue();
					DvrManifestEntry lastEntry = map.get(Long.valueOf(lastKey));
					if (lastEntry.getStopTimecode() >= targetTime)
					{
						map.remove(Long.valueOf(lastKey));
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.lastIndexOf(760 / 125, ""), Base64.endsWith("", 49 * 61), this.contextStr, Integer.valueOf(this.type), Long.valueOf(targetTime), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return map;
	}

	private final SortedMap<Long, DvrManifestEntry> getLiveTimeTail(long startTime, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap();
		synchronized (this)
		{
			try
			{
				// Callers asking from before the live window are clamped to minDvrStartTime.
				long liveStartTime = Math.max(this.minDvrStartTime, startTime);

				map.putAll(this.entriesByStartTime.tailMap(Long.valueOf(liveStartTime)));
				if ((!inclusive) && (map.containsKey(Long.valueOf(liveStartTime))))
				{
					map.remove(Long.valueOf(liveStartTime));
				}
				if (this.supportsPlaylistShorter)
					removeShortenedEntries(map);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 51 * 7), FileChunk.lastIndexOf(71 + 61, ""), this.contextStr, Integer.valueOf(this.type), Long.valueOf(startTime), Boolean.valueOf(inclusive), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Entries starting from minDvrStartTime up to lastTime, with lastTime exclusive unless
	 * useLastTime is true. Shortening applies even when the time window is empty, but that loop
	 * stops at once on an empty map.
	 */
	private final SortedMap<Long, DvrManifestEntry> getTimeRangeMap(long lastTime, boolean useLastTime)
	{

		SortedMap<Long, DvrManifestEntry> map = new TreeMap();
		synchronized (this)
		{
			try
			{
				if (this.minDvrStartTime <= lastTime)
				{
					map.putAll(this.entriesByStartTime.subMap(Long.valueOf(this.minDvrStartTime), Long.valueOf(lastTime)));
					if (useLastTime)
					{
						DvrManifestEntry entry = this.entriesByStartTime.get(Long.valueOf(lastTime));
						if (entry != null)
						{
							map.put(Long.valueOf(lastTime), entry);
						}
					}
				}
				if (this.supportsPlaylistShorter)
					removeShortenedEntries(map);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 57 * 5), FileChunk.lastIndexOf(29 * 47, ""), this.contextStr, Integer.valueOf(this.type), Long.valueOf(lastTime), Boolean.valueOf(useLastTime), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * liveStartTime clamps the lower bound to minDvrStartTime. When it is above endTime the map
	 * stays empty.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeSubMap(long startTime, boolean inclusiveStart, long endTime, boolean inclusiveEnd)
	{
		SortedMap<Long, DvrManifestEntry> map = new TreeMap();
		synchronized (this)
		{
			try
			{
				long liveStartTime = Math.max(this.minDvrStartTime, startTime);
				if (liveStartTime <= endTime)
				{
					map.putAll(this.entriesByStartTime.subMap(Long.valueOf(liveStartTime), Long.valueOf(endTime)));

					if ((!inclusiveStart) && (map.containsKey(Long.valueOf(startTime))))
					{
						map.remove(Long.valueOf(startTime));
					}
					if (inclusiveEnd)
					{
						DvrManifestEntry entry = this.entriesByStartTime.get(Long.valueOf(endTime));
						if (entry != null)
						{
							map.put(Long.valueOf(endTime), entry);
						}
					}
				}
				if (this.supportsPlaylistShorter)
					removeShortenedEntries(map);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 41 * 27), Base64.endsWith("", -26 - -39), this.contextStr, Integer.valueOf(this.type), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return map;
	}

	// Removes from the map the entries of the last playlistShortenCount positions of the index map
	private final void removeShortenedEntries(SortedMap<Long, DvrManifestEntry> map)
	{
		int index = indexMap.size() - 1;
		// Runs at most playlistShortenCount passes and stops early once the map is empty. The
		// probed keys start at the index map's entry count minus one and go down by one each pass.
		// A probe that finds no entry, or whose start time is not in the map, still uses up a
		// pass.
		for (int i = 0; (i < playlistShortenCount) && (!map.isEmpty()); i++)
		{
			DvrManifestEntry entry = indexMap.get(index);
			if (entry != null)
			{
				long time = entry.dvrStart;
				if (map.containsKey(time))
				{
					map.remove(time);
				}
			}
			index--;
		}
	}

	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap()
	{
		return getLiveIndexTail(this.firstAvailableIndex);
	}

	/**
	 * Removes the highest playlistShortenCount index keys from the copy, or all of them if the map
	 * has fewer.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexTail(int firstIndex)
	{
		SortedMap<Integer, DvrManifestEntry> map = new TreeMap();
		synchronized (this)
		{
			try
			{
				map.putAll(this.indexMap.tailMap(Integer.valueOf(firstIndex)));
				if (this.supportsPlaylistShorter)
				{
					for (int i = 0; (i < playlistShortenCount) && (!map.isEmpty()); i++)
					{
						int lastKey = map.lastKey().intValue();
						map.remove(Integer.valueOf(lastKey));
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 109 - 35), FileChunk.lastIndexOf(545 / 90, ""), this.contextStr, Integer.valueOf(this.type), e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return map;
	}

	/**
	 * Layout: a byte 1, then type, playlistShortenCount and retainedEntryCount as ints, the
	 * shortening flag as a byte, firstAvailableIndex as an int, minDvrStartTime as a long, and an
	 * entry count. Each entry then follows as an int length and its bytes. deserialize reads the
	 * fields in this same order, so any change must be made in both. When fullList is true the
	 * count written is 0 and no entries follow. Errors are logged, not thrown, so the stream may
	 * hold a partial record.
	 */
	public void serialize(DataOutputStream stream, boolean fullList)
	{
		try
		{
			stream.writeByte(1);

			stream.writeInt(this.type);
			stream.writeInt(this.playlistShortenCount);
			stream.writeInt(this.retainedEntryCount);
			stream.writeByte(this.supportsPlaylistShorter ? 1 : 0);
			stream.writeInt(this.firstAvailableIndex);
			stream.writeLong(this.minDvrStartTime);
			if (fullList)
			{
				stream.writeInt(0);
			}
			else
			{
				Collection<DvrManifestEntry> recordedEntries = getRecordedEntries();
				if ((recordedEntries == null) || (recordedEntries.isEmpty()))
				{
					stream.writeInt(0);
				}
				else
				{
					stream.writeInt(recordedEntries.size());
					for (DvrManifestEntry entry : recordedEntries)
					{
						byte[] entryData = entry.serialize();
						stream.writeInt(entryData.length);
						stream.write(entryData);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", -62 - 43) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Wraps the stream form in a byte array; on failure the array holds whatever was written
	 * before the error.
	 */
	public byte[] serialize(boolean fullList)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baos), fullList);
		return baos.toByteArray();
	}

	public void deserialize(byte[] manifestData)
	{
		deserialize(ByteBuffer.wrap(manifestData));
	}

	/**
	 * Reads the layout that serialize writes, using ByteBuffer's big-endian default to match
	 * DataOutputStream. The leading byte is consumed to keep the reads aligned. Entries with a
	 * length of 0 or less are skipped.
	 */
	public void deserialize(ByteBuffer buffer)
	{
		try
		{
			byte version = buffer.get();

			int type = buffer.getInt();
			int playlistShortenCount = buffer.getInt();
			int retainedEntryCount = buffer.getInt();
			byte omitOldEntries = buffer.get();
			int firstAvailableIndex = buffer.getInt();
			long minDvrStartTime = buffer.getLong();
			int numEntries = buffer.getInt();

			for (int i = 0; i < numEntries; i++)
			{
				int entryByteSize = buffer.getInt();
				byte[] entryBytes = null;
				if (entryByteSize > 0)
				{
					entryBytes = new byte[entryByteSize];
					buffer.get(entryBytes, 0, entryByteSize);
					DvrManifestEntry e = DvrManifestEntryFactory.deserialize(entryBytes);
					// addToManifest updates dvrTime to each entry's stop timecode, so after
					// loading it reflects the last entry read.
					addToManifest(e);
				}
			}
			// The settings are assigned only after every entry is read. If the buffer runs short,
			// the BufferUnderflowException is logged, the old settings stay, and any entries
			// already added remain.
			this.type = type;
			this.firstAvailableIndex = firstAvailableIndex;

			this.minDvrStartTime = minDvrStartTime;
			this.supportsPlaylistShorter = (omitOldEntries != 0);
			this.playlistShortenCount = playlistShortenCount;
			this.retainedEntryCount = retainedEntryCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.lastIndexOf(59 + 104, "") + buffer.capacity() + "" + buffer.position() + Base64.endsWith("", 37 * 29) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Widens a time to the start of the entry covering it, meaning the exact match or the nearest
	 * earlier start. The time comes back unchanged when nothing starts at or before it.
	 */
	public long expandStartTime(long time)
	{
		synchronized (this)
		{
			DvrManifestEntry entry = getEntryAtOrBeforeTime(time);
			if (entry != null)
			{
				time = entry.getStartTimecode();
			}
		}
		return time;
	}

	/**
	 * Uses the same entry lookup as expandStartTime but returns that entry's stop timecode.
	 * Example: entries 0..10 and 10..20 turn 15 into 20.
	 */
	public long expandEndTime(long time)
	{
		synchronized (this)
		{
			DvrManifestEntry entry = getEntryAtOrBeforeTime(time);
			if (entry != null)
			{
				time = entry.getStopTimecode();
			}
		}
		return time;
	}
}

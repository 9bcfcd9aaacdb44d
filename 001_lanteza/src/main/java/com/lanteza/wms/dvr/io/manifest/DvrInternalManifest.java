/*
 * Keeps a DVR stream's manifest entirely in memory as one channel manifest per entry type, plus
 * counters for the next chunk, codec, metadata and time map index. Entries arrive through
 * addToManifest, importManifest or deserialize, and each of these paths both fills the channels
 * and raises the counters. getEntriesToPurge only computes index ranges; purgeEntries then removes
 * them. The channel map is guarded by locking on itself, the counters by the instance lock. The
 * inner time map reads this instance's 998 channel on every call.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRange;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.IndexRange;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The in-memory DVR manifest of a stream: one channel manifest per entry type
 * (9 video, 8 audio, 18 data chunks, 0 onMetaData, 999 codec and 998 time map entries)
 * and the time map built from the time map entries.
 */
public class DvrInternalManifest implements IDvrManifest
{
	private static final Class<DvrInternalManifest> loggerClass = DvrInternalManifest.class;

	protected static final byte SERIALIZE_VERSION = 1;

	/**
	 * The constructor and initialize create a channel for each of these; importManifest copies
	 * only these types, in this order.
	 */
	protected static final int[] CHANNEL_TYPES = {9, 8, 18, 0, 999, 998};

	/**
	 * TreeMap keeps types in ascending order, so serialize and toString visit 0, 8, 9, 18, 998,
	 * 999 whatever order the channels were added in.
	 */
	protected final Map<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();

	/**
	 * Given to each channel only when it is created; changing them later doesn't touch channels
	 * that already exist.
	 */
	protected boolean supportsPlaylistShorter = false;
	protected int retainedEntryCount = 10;
	protected int playlistShortenCount = 2;
	protected String contextStr = "";

	/**
	 * Each counter is one past the highest index seen for its family; audio, video and data share
	 * nextChunkIndex.
	 */
	private int nextChunkIndex = 0;
	private int nextCodecIndex = 0;
	private int nextMetadataIndex = 0;
	private int nextTimeMapIndex = 0;

	/**
	 * Non-static inner instance, so it always reads this manifest's current entries.
	 */
	private final DvrTimeMap timeMap = new DvrTimeMap();

	public DvrInternalManifest()
	{
		createChannels();
	}

	/**
	 * Time map of this manifest, read from its time map (998) channel.
	 */
	protected class DvrTimeMap implements IDvrTimeMap
	{
		public List<TimeMapRecord> getTimeMap()
		{
			// Builds a fresh list on each call from the 998 channel's entries, in the order the
			// channel returns them; entries of another class or without a mapping are skipped.
			List<TimeMapRecord> records = new ArrayList<TimeMapRecord>();
			DvrChannelManifest channel = getManifestChannel(998);
			if (channel == null)
				return records;

			for (DvrManifestEntry entry : channel.getRecordedEntries())
			{
				if (entry instanceof DvrManifestTimeMapEntry)
				{
					TimeMapRecord record = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
					if (record != null)
						records.add(record);
				}
			}
			return records;
		}

		public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale)
		{
			// In DVR time, the valid range runs from the earliest first chunk start up to, but not
			// including, the end DVR time; with no chunks the first time is -1 and the answer is
			// false.
			if (timeScale == null || timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
			{
				long first = getFirstChunkTime();
				return (first >= 0 && time >= first && time < getEndDvrTime());
			}
			return (findRecordContaining(getTimeMap(), time, timeScale) != null);
		}

		public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale)
		{
			if (timeScale == null || timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
				return time;

			List<TimeMapRecord> records = getTimeMap();
			// Without records there is nothing to map by, so the time is returned unchanged.
			if (records.isEmpty())
				return time;

			// Example with records A {dvr 0, packet 1000} and B {dvr 5000, packet 200} and end DVR
			// time 8000: packet 3000 lies in A's span [1000, 6000) and in B's span [200, 3200).
			// The later record wins, so the result is 5000 + 3000 - 200 = 7800.
			TimeMapRecord record = findRecordContaining(records, time, timeScale);
			if (record == null)
			{
				// outside of the recorded spans: use the last record that starts at or before the time
				for (TimeMapRecord rec : records)
				{
					if (rec.getTime(timeScale) <= time && (record == null || rec.getTime(timeScale) >= record.getTime(timeScale)))
						record = rec;
				}
				// Later records win ties at equal time. When every record starts after the time,
				// the first record is used and the result extrapolates backwards from it.
				if (record == null)
					record = records.get(0);
			}

			long dvrTime = record.dvrTime + (time - record.getTime(timeScale));
			// Example: packet 400 against a first record {dvr 0, packet 1000} gives -600, which is
			// returned as 0.
			return Math.max(dvrTime, 0);
		}

		public DvrManifestEntry getLastRecordedEntry()
		{
			DvrChannelManifest channel = getManifestChannel(998);
			if (channel == null)
				return null;
			return channel.getLastRecordedEntry();
		}

		public DvrManifestEntry getRecordedEntryStartingBeforeTime(long startTime, boolean inclusive)
		{
			DvrChannelManifest channel = getManifestChannel(998);
			if (channel == null)
				return null;
			return channel.getRecordedEntryStartingBeforeTime(startTime, inclusive);
		}

		public List<DvrManifestTimeMapEntry> getRecordedEntriesInRange(int firstIndex, int lastIndex)
		{
			List<DvrManifestTimeMapEntry> result = new ArrayList<DvrManifestTimeMapEntry>();
			DvrChannelManifest channel = getManifestChannel(998);
			if (channel == null)
				return result;

			for (DvrManifestEntry entry : channel.getRecordedEntriesInRange(firstIndex, lastIndex))
			{
				// Entries of other classes in the index range are left out of the typed list.
				if (entry instanceof DvrManifestTimeMapEntry)
					result.add((DvrManifestTimeMapEntry)entry);
			}
			return result;
		}

		/**
		 * Each record covers the DVR time up to the next record (the last one up to the end of the recording).
		 * Returns the last record whose span contains the time in the given time scale.
		 */
		private TimeMapRecord findRecordContaining(List<TimeMapRecord> records, long time, IDvrConstants.DvrTimeScale timeScale)
		{
			// Span lengths come from DVR time differences, so records whose dvrTime doesn't rise,
			// or an end DVR time below the last record's, give empty or negative spans that match
			// nothing. Every record is checked, with no early exit.
			TimeMapRecord found = null;
			long endDvrTime = getEndDvrTime();
			int count = records.size();
			for (int i = 0; i < count; i++)
			{
				TimeMapRecord record = records.get(i);
				long spanEnd = (i + 1 < count) ? records.get(i + 1).dvrTime : endDvrTime;
				long spanLength = spanEnd - record.dvrTime;
				long spanStart = record.getTime(timeScale);
				if (time >= spanStart && time < spanStart + spanLength)
					found = record;
			}
			return found;
		}
	}

	protected DvrChannelManifest createChannel(int type)
	{
		// Uses the context string and channel settings current at creation.
		DvrChannelManifest channel = new DvrChannelManifest(type, supportsPlaylistShorter, retainedEntryCount, playlistShortenCount);
		channel.setContextStr(contextStr);
		return channel;
	}

	private final void createChannels()
	{
		synchronized (channels)
		{
			for (int type : CHANNEL_TYPES)
			{
				// Only missing types are added, so calling this again keeps existing channels and
				// their entries.
				if (!channels.containsKey(type))
					channels.put(type, createChannel(type));
			}
		}
	}

	public void setContextStr(String contextStr)
	{
		// Null becomes "", and the value is pushed to every channel already created.
		this.contextStr = (contextStr == null ? "" : contextStr);
		synchronized (channels)
		{
			for (DvrChannelManifest channel : channels.values())
				channel.setContextStr(this.contextStr);
		}
	}

	public void initialize()
	{
		createChannels();
	}

	public void refreshManifest()
	{
		// nothing is kept outside of memory
	}

	public void importManifest(IDvrManifest manifest, boolean persist)
	{
		if (manifest == null)
			return;

		// Types outside CHANNEL_TYPES in the source are not copied. The entries go through
		// addEntries, so the counters advance just as with addToManifest.
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int type : CHANNEL_TYPES)
		{
			List<DvrManifestEntry> typeEntries = manifest.getRecordedEntries(type);
			if (typeEntries != null)
				entries.addAll(typeEntries);
		}
		addEntries(entries);
	}

	public void addToManifest(List<DvrManifestEntry> entries)
	{
		addEntries(entries);
	}

	/**
	 * Add the entries to their channels and move the next indexes past them.
	 */
	protected final void addEntries(List<DvrManifestEntry> entries)
	{
		if (entries == null)
			return;

		for (DvrManifestEntry entry : entries)
		{
			// Null entries are skipped; an entry of a type not seen yet gets a new channel.
			if (entry == null)
				continue;

			int type = entry.getType();
			DvrChannelManifest channel = getManifestChannel(type);
			if (channel == null)
			{
				synchronized (channels)
				{
					channel = createChannel(type);
					channels.put(type, channel);
				}
			}
			channel.addToManifest(entry);
			// The update takes the maximum, so entries added out of order or twice never move a
			// counter back.
			updateNextIndex(type, entry.getIndex());
		}
	}

	private synchronized final void updateNextIndex(int type, int index)
	{
		// Example: video index 4 followed by audio index 2 leaves nextChunkIndex at 5. Types not
		// listed here change nothing.
		switch (type)
		{
			case 8:
			case 9:
			case 18:
				nextChunkIndex = Math.max(nextChunkIndex, index + 1);
				break;
			case 0:
				nextMetadataIndex = Math.max(nextMetadataIndex, index + 1);
				break;
			case 999:
				nextCodecIndex = Math.max(nextCodecIndex, index + 1);
				break;
			case 998:
				nextTimeMapIndex = Math.max(nextTimeMapIndex, index + 1);
				break;
		}
	}

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		if (rangeGroup == null)
			return removed;

		// Ranges whose type has no channel are skipped; the result gathers whatever each channel
		// reports as removed.
		for (DvrManifestEntryRange range : rangeGroup.ranges)
		{
			DvrChannelManifest channel = getManifestChannel(range.getType());
			if (channel != null)
				removed.addAll(channel.remove(range));
		}
		return removed;
	}

	/**
	 * Ranges of all entries recorded before the chunk entry at startIndex: the chunk entries of lower index,
	 * and the codec, onMetaData and time map entries that start before that chunk except the last of each
	 * (it still applies to the chunks that are kept).
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(int startIndex)
	{
		DvrManifestEntryRangeGroup rangeGroup = new DvrManifestEntryRangeGroup();

		// Becomes the earliest start among the chunk entries at startIndex, taken across the
		// channels that have entries before it.
		long cutTime = -1;
		for (int type : new int[] {9, 8, 18})
		{
			DvrChannelManifest channel = getManifestChannel(type);
			if (channel == null || channel.isEmpty())
				continue;

			List<DvrManifestEntry> entries = channel.getRecordedEntries();
			if (entries.isEmpty())
				continue;

			DvrManifestEntry first = entries.get(0);
			// Nothing in this channel lies before startIndex.
			if (first.getIndex() >= startIndex)
				continue;

			// If this channel has no entry at startIndex, its older entries are still purged, but
			// it doesn't set cutTime.
			DvrManifestEntry keep = channel.getRecordedEntryByIndex(startIndex);
			if (keep != null && (cutTime < 0 || keep.getStartTimecode() < cutTime))
				cutTime = keep.getStartTimecode();

			addRange(rangeGroup, channel, first.getIndex(), startIndex - 1);
		}

		// Without a cut time, the codec, onMetaData and time map channels are left whole.
		if (cutTime < 0)
			return rangeGroup;

		// Example: startIndex 10 and video entries 3..15, with entry 10 starting at 40000, give
		// video range 3..9 and cutTime 40000. If the codec entry found for 40000 is index 1 and
		// the first codec entry is 0, the codec range is 0..0.
		for (int type : new int[] {999, 0, 998})
		{
			DvrChannelManifest channel = getManifestChannel(type);
			if (channel == null || channel.isEmpty())
				continue;

			// last entry that still applies at the cut time is kept
			DvrManifestEntry lastBefore = channel.getRecordedEntryStartingBeforeTime(cutTime, true);
			if (lastBefore == null)
				continue;

			List<DvrManifestEntry> entries = channel.getRecordedEntries();
			if (entries.isEmpty())
				continue;

			int firstIndex = entries.get(0).getIndex();
			if (firstIndex < lastBefore.getIndex())
				addRange(rangeGroup, channel, firstIndex, lastBefore.getIndex() - 1);
		}

		return rangeGroup;
	}

	private final void addRange(DvrManifestEntryRangeGroup rangeGroup, DvrChannelManifest channel, int firstIndex, int lastIndex)
	{
		if (lastIndex < firstIndex)
			return;

		// a range of the channel's type, set to the indexes to purge
		DvrManifestEntryRange range = channel.getLiveRangeEndingBeforeTime(Long.MIN_VALUE);
		range.setRange(new IndexRange(firstIndex, lastIndex));
		rangeGroup.addRange(range);
	}

	/**
	 * Serialize the manifest: byte version, int channel count and for each channel int type, int length, channel bytes.
	 */
	public byte[] serialize(boolean fullList)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			List<DvrChannelManifest> channelList;
			// The channel list is copied under the lock and serialized outside it. Example: one
			// channel of 20 bytes gives 1 + 4 + 4 + 4 + 20 = 33 bytes. If a channel throws, the
			// error is logged and the bytes written so far are returned.
			synchronized (channels)
			{
				channelList = new ArrayList<DvrChannelManifest>(channels.values());
			}

			dos.writeByte(SERIALIZE_VERSION);
			dos.writeInt(channelList.size());
			for (DvrChannelManifest channel : channelList)
			{
				byte[] channelBytes = channel.serialize(fullList);
				dos.writeInt(channel.getType());
				dos.writeInt(channelBytes.length);
				dos.write(channelBytes);
			}
			dos.flush();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("DvrInternalManifest.serialize[" + contextStr + "]: " + e.toString(), e);
		}
		return baos.toByteArray();
	}

	public void deserialize(byte[] manifestData)
	{
		try
		{
			ByteBuffer bb = ByteBuffer.wrap(manifestData);
			// Steps past the version byte without checking it.
			bb.get();
			int count = bb.getInt();
			for (int i = 0; i < count; i++)
			{
				int type = bb.getInt();
				int len = bb.getInt();
				byte[] channelBytes = new byte[len];
				bb.get(channelBytes);

				// Channels absent from the data keep their current entries; a type not seen yet
				// gets a new channel.
				DvrChannelManifest channel = getManifestChannel(type);
				if (channel == null)
				{
					synchronized (channels)
					{
						channel = createChannel(type);
						channels.put(type, channel);
					}
				}
				channel.deserialize(channelBytes);

				// Counters are only raised from the loaded entries, never reset.
				for (DvrManifestEntry entry : channel.getRecordedEntries())
					updateNextIndex(type, entry.getIndex());
			}
		}
		catch (Exception e)
		{
			// Truncated or malformed data stops the loop; channels read before the error keep what
			// they loaded.
			WMSLoggerFactory.getLogger(loggerClass).error("DvrInternalManifest.deserialize[" + contextStr + "]: " + e.toString(), e);
		}
	}

	public DvrChannelManifest getManifestChannel(int type)
	{
		synchronized (channels)
		{
			// Null for a type that has no channel yet; every caller below handles that case.
			return channels.get(type);
		}
	}

	public IDvrTimeMap getTimeMap()
	{
		return timeMap;
	}

	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return 0;
		// 0 when the type has no channel.
		return channel.getDvrTime();
	}

	/**
	 * End of the recording in DVR time: the latest end of the chunk channels.
	 */
	protected long getEndDvrTime()
	{
		long end = 0;
		for (int type : new int[] {9, 8, 18})
		{
			DvrChannelManifest channel = getManifestChannel(type);
			if (channel != null && !channel.isEmpty())
				end = Math.max(end, channel.getDvrTime());
		}
		return end;
	}

	/**
	 * Start of the first chunk still recorded, -1 without chunks.
	 */
	protected long getFirstChunkTime()
	{
		long first = -1;
		for (int type : new int[] {9, 8, 18})
		{
			// Takes the smallest first-entry start over audio, video and data.
			DvrManifestEntry entry = getFirstEntry(type);
			if (entry != null && (first < 0 || entry.getStartTimecode() < first))
				first = entry.getStartTimecode();
		}
		return first;
	}

	private final boolean hasEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return (channel != null && !channel.isEmpty());
	}

	public boolean hasVideo()
	{
		return hasEntries(9);
	}

	public boolean hasAudio()
	{
		return hasEntries(8);
	}

	public boolean hasData()
	{
		return hasEntries(18);
	}

	public boolean hasOnMetadata()
	{
		return hasEntries(0);
	}

	public synchronized int getNextChunkIndex()
	{
		return nextChunkIndex;
	}

	public synchronized int getNextCodecIndex()
	{
		return nextCodecIndex;
	}

	public synchronized int getNextMetadataIndex()
	{
		return nextMetadataIndex;
	}

	public synchronized int getNextTimeMapIndex()
	{
		return nextTimeMapIndex;
	}

	/**
	 * The entry of the channel that applies at the given time: the last one starting at or before it,
	 * else the first one.
	 */
	private final DvrManifestEntry getEntryForTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null || channel.isEmpty())
			return null;

		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(time, true);
		// Falls back to the first entry for times before all entries, so an entry is found
		// whenever the channel has any.
		if (entry == null)
			entry = channel.getFirstEntry();
		return entry;
	}

	public DvrManifestCodecEntry getCodecEntryForTime(long time)
	{
		DvrManifestEntry entry = getEntryForTime(999, time);
		// An entry of another class in the 999 channel gives null.
		if (entry instanceof DvrManifestCodecEntry)
			return (DvrManifestCodecEntry)entry;
		return null;
	}

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long time)
	{
		DvrManifestEntry entry = getEntryForTime(0, time);
		if (entry instanceof DvrManifestOnMetadataEntry)
			return (DvrManifestOnMetadataEntry)entry;
		return null;
	}

	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return null;
		return channel.getFirstEntry();
	}

	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return null;
		return channel.getLastRecordedEntry();
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return null;
		return channel.getRecordedEntryByIndex(index);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return null;
		return channel.getRecordedEntryByTimeKey(startTime);
	}

	public long getClosestStartTime(int type, long checkTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// Without a channel, these return the time unchanged, and the list getters below return a
		// new empty list.
		if (channel == null)
			return checkTime;
		return channel.getClosestStartTime(checkTime);
	}

	public long expandStartTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return time;
		return channel.expandStartTime(time);
	}

	public long expandEndTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return time;
		return channel.expandEndTime(time);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return new ArrayList<DvrManifestEntry>();
		return channel.getRecordedEntries();
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return new ArrayList<DvrManifestEntry>();
		return channel.getRecordedEntries(startTime);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return new ArrayList<DvrManifestEntry>();
		return channel.getRecordedEntries(startTime, endTime);
	}

	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range)
	{
		// A null or empty range returns before any channel lookup.
		if (range == null || range.isEmpty())
			return new ArrayList<DvrManifestEntry>();

		DvrChannelManifest channel = getManifestChannel(range.getType());
		if (channel == null)
			return new ArrayList<DvrManifestEntry>();
		return channel.getRecordedEntriesInRange(range.getStartIndex(), range.getEndIndex());
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long clientStartTime, int maxBlockDuration)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return new ArrayList<DvrManifestEntry>();
		return channel.getRecordedEntriesWithLimit(clientStartTime, maxBlockDuration);
	}

	public int getNumberRecordedEntries(int type, long clientLiveTime, long firstTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return 0;
		return channel.getNumberRecordedEntries(clientLiveTime, firstTime);
	}

	public List<DvrManifestEntry> getLiveEntries(int type, long clientLiveTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return new ArrayList<DvrManifestEntry>();
		return channel.getLiveEntries(clientLiveTime);
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long clientLiveTime, int maxBlockDuration)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return new ArrayList<DvrManifestEntry>();
		return channel.getLiveEntriesWithLimit(clientLiveTime, maxBlockDuration);
	}

	public int getNumberLiveEntries(int type, long clientLiveTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return 0;
		return channel.getNumberLiveEntries(clientLiveTime);
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("DvrInternalManifest[").append(contextStr).append("]");
		synchronized (channels)
		{
			for (DvrChannelManifest channel : channels.values())
			{
				// Prints each type with its index map size, for example " 9:12".
				sb.append(" ").append(channel.getType()).append(":").append(channel.getIndexMap().size());
			}
		}
		return sb.toString();
	}
}

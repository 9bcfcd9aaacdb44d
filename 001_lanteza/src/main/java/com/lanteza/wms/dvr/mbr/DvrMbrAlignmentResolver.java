/*
 * Builds a playlist alignment for every bitrate of a multi-bitrate DVR stream. The alignment maps
 * playlist positions to recorded chunks and fills holes in one rendition with chunks borrowed from
 * another. Each pass turns every store's manifest and time map into a DvrChunkSpans of contiguous
 * spans, records gaps between spans and at the edges of the common time range, and drops the gaps
 * all bitrates share. It then walks the spans and gaps to add entries to the
 * DvrPlaylistAlignmentEntry objects held by the DvrMbrPlaylistAlignment. createAlignment starts
 * from the first recorded chunks, while updateAlignment continues after each bitrate's last
 * aligned chunk.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DvrMbrAlignmentResolver
{
	/**
	 * Source of the bitrate set, stores, time scale, alignment type and minimum gap size, and the
	 * owner to which finished alignment entries are added.
	 */
	private DvrMbrPlaylistAlignment playlistAlignment;
	/**
	 * Copied once at construction. Gap subtraction and the gap-filling loops compare against this
	 * copy, while the deduce and map methods also read a fresh local value from playlistAlignment.
	 */
	private int minimumGapSize;

	/**
	 * Logging switches start false; the constructor replaces each with a property value, using the
	 * current false as the default when the property is absent.
	 */
	private boolean logSpans = false;
	private boolean logTimeMaps = false;
	private boolean logGaps = false;
	private boolean logToSystem = false;
	
	/**
	 * Logger category used by logMessage and by the warning in findAlternateEntry.
	 */
	private static final Class<DvrMbrAlignmentResolver> resolverClass = DvrMbrAlignmentResolver.class; 
	
	
	public DvrMbrAlignmentResolver(DvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;
		minimumGapSize = playlistAlignment.getMinimumGapSize();
		
		// Each flag is read from the alignment's properties; setLogging can later override all
		// four at once.
		WMSProperties properties = playlistAlignment.getProperties();
		logSpans = properties.getPropertyBoolean(Base64.endsWith("", -23 - 30), logSpans);
		logTimeMaps = properties.getPropertyBoolean(FileChunk.lastIndexOf(37 * 13, ""), logTimeMaps);
		logGaps = properties.getPropertyBoolean(FileChunk.lastIndexOf(87 + 111, ""), logGaps);
		logToSystem = properties.getPropertyBoolean(FileChunk.lastIndexOf(3 - 1, ""), logToSystem);
	}

	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	/**
	 * Replaces every logging flag, overriding whatever the constructor read from properties.
	 */
	public void setLogging(boolean logToSystem, boolean logSpans, boolean logTimeMaps, boolean logGaps)
	{
		this.logToSystem = logToSystem;
		this.logSpans = logSpans;
		this.logTimeMaps = logTimeMaps;
		this.logGaps = logGaps;
	}

	/**
	 * Full pass, and the order matters: exterior gap detection and duplicate removal work on the
	 * gap sets filled by the earlier steps, and createPlaylistMap reads the final gaps. Each call
	 * creates a fresh alignment entry per bitrate.
	 */
	public void createAlignment()
	{
		DvrChunkSpans[] spans = getStoreSpans();
		deduceInteriorGaps(spans);
		deduceExteriorGaps(spans);
		removeDuplicateGaps(spans);
		createPlaylistMap(spans);
		return;
	}

	/**
	 * Incremental pass with the same gap steps. Spans start after each bitrate's last aligned
	 * store index, and updatePlaylistMap appends to the existing entries instead of creating new
	 * ones.
	 */
	public void updateAlignment()
	{
		DvrChunkSpans[] spans = getStoreSpansUpdate();
		deduceInteriorGaps(spans);
		deduceExteriorGaps(spans);
		removeDuplicateGaps(spans);
		updatePlaylistMap(spans);
		return;
	}

	/**
	 * The array has one slot per bitrate, but a bitrate with no store is skipped without advancing
	 * j. Filled slots are therefore packed at the front and the rest stay null, which the gap
	 * methods skip.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		DvrChunkSpans storeSpans[] = new DvrChunkSpans[bitRates.size()];
		IDvrStreamStore store;
		int j = 0;
		for (Long bitrate : bitRates)
		{
			store = playlistAlignment.getStore(bitrate);
			if (store == null)
				continue;
			storeSpans[j] = buildSpansFromStore(store, playlistAlignment.getAlignmentType());
			if (logSpans)
				logSpans(Base64.endsWith("", 1427 / 234) + store.getContextStr(), storeSpans[j]);
			j++;
		}
		
		// Second logging pass walks the bitrates again with the same skip rule, so j lines up with
		// the slots filled above.
		if (logSpans)
		{
			j = 0;
			for (Long bitrate : bitRates)
			{
				store = playlistAlignment.getStore(bitrate);
				if (store == null)
					continue;
				logSpans(FileChunk.lastIndexOf(36 - -59, "") + store.getContextStr(), storeSpans[j]);
				j++;
			}
		}
		return storeSpans;
	}

	/**
	 * Same as getStoreSpans, except that each store's spans begin at the index after its existing
	 * alignment's last store index, so only chunks recorded since the previous pass are covered.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		DvrChunkSpans storeSpans[] = new DvrChunkSpans[bitRates.size()];
		DvrPlaylistAlignmentEntry alignment;
		IDvrStreamStore store;
		int j = 0;
		for (Long bitrate : bitRates)
		{
			alignment = playlistAlignment.getAlignmentByBitrate(bitrate);
			store = playlistAlignment.getStore(bitrate);
			if (store == null)
				continue;
			storeSpans[j] = buildSpansFromAlignment(alignment, store, playlistAlignment.getAlignmentType());
			if (logSpans)
				logSpans(Base64.endsWith("", 42 - 29) + store.getContextStr(), storeSpans[j]);
			j++;
		}
		
		if (logSpans)
		{
			j = 0;
			for (Long bitrate : bitRates)
			{
				store = playlistAlignment.getStore(bitrate);
				if (store == null)
					continue;
				logSpans(FileChunk.lastIndexOf(-13 - 22, "") + store.getContextStr(), storeSpans[j]);
				j++;
			}
		}
		return storeSpans;
	}

	/**
	 * Logs every span with its position in the group, then the group's current gap set.
	 */
	private final void logSpans(String label, DvrChunkSpans spans)
	{
		DvrChunkSpan span;
		int n = spans.size();
		for (int i = 0; i < n; i++)
		{
			span = spans.get(i);
			logMessage(String.format(Base64.endsWith("", 756 / 146), label, spans.identifier, i, span));
		}
		TreeSet<DvrSpanGap> gaps = spans.gaps;
		logGapSet(label + " " + spans.identifier, gaps);
	}

	private final void logGapSet(String label, TreeSet<DvrSpanGap> gaps)
	{
		for (DvrSpanGap gap : gaps)
			logMessage(String.format(FileChunk.lastIndexOf(59 - -48, ""), label, gap));
	}

	/**
	 * Holds the store's monitor throughout, so other code synchronizing on the same store cannot
	 * run while the manifest and time map are read. One span is made per recorded time-map entry,
	 * from the entry before the first chunk's start to the last recorded one. An empty group is
	 * returned when the manifest has no first or last entry.
	 */
	private final DvrChunkSpans buildSpansFromStore(IDvrStreamStore store, int alignmentType)
	{
		synchronized (store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());

			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry firstEntry = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);

			if (firstEntry == null || lastEntry == null)
				return spans;

			IDvrTimeMap timeMap = manifest.getTimeMap();
			// Starting from the time-map entry before the first chunk lets the first span cover
			// that chunk even when no mapping begins exactly at it.
			int firstIndex = ((DvrManifestTimeMapEntry)timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true)).getIndex();
			int lastIndex =((DvrManifestTimeMapEntry)timeMap.getLastRecordedEntry()).getIndex();
			
			List<DvrManifestTimeMapEntry> entries = timeMap.getRecordedEntriesInRange(firstIndex, lastIndex);

			int n = entries.size();
			// durations[i] is the length of span i and indexes[i] its first chunk index; indexes
			// has one extra slot so the last span's end can be derived.
			long durations[] = new long[n];
			long indexes[] = new long[n + 1];
			
			long startTime = firstEntry.getStartTimecode();
			indexes[0] = firstEntry.getIndex();

			DvrManifestEntry chunkEntry;
			// A span's duration runs from the previous start to this mapping's DVR time, or to its
			// own start timecode if it has no mapping. Example: first chunk at 1000, mappings at
			// 6000 and 12000, last chunk stopping at 15000 give durations 5000, 6000 and 3000.
			for (int i = 1; i < n; i++)
			{
				DvrManifestTimeMapEntry mapEntry = entries.get(i);
				TimeMapRecord timemap = mapEntry.getTimeMapping();
				long endTime = timemap == null ? mapEntry.getStartTimecode() : timemap.dvrTime;
				int chunkIndex = mapEntry.getChunkIndex();
				chunkEntry = manifest.getRecordedEntryByIndex(alignmentType, chunkIndex);
                if(logTimeMaps) logMessage(String.format(Base64.endsWith("", 24 + 121), timemap, chunkEntry));
                // The index, the previous duration and the running start are updated only when the
                // chunk exists in the manifest. Otherwise those slots keep zero and the next found
                // chunk's duration also covers the skipped time.
                if(chunkEntry != null)
                {
				indexes[i] = chunkIndex;
				durations[i - 1] = endTime - startTime;
				startTime = endTime;
			}
                }

			//End of chunk list...
			durations[n - 1] = lastEntry.getStopTimecode() - startTime;
			// One past the last chunk, so the final span's endIndex, indexes[n] - 1, is the last
			// recorded chunk.
			indexes[n] = lastEntry.getIndex() + 1;

			DvrChunkSpan chunkSpan;
			for (int i = 0; i < n; i++)
			{
				chunkSpan = DvrChunkSpan.create(entries.get(i).getTimeMapping());
				chunkSpan.duration = durations[i];
				chunkSpan.startIndex = indexes[i];
				// Each span ends just before the next span's first chunk; indexes 10 and 15 give a
				// span of chunks 10 to 14.
				chunkSpan.endIndex = indexes[i+1] - 1;
				// The first mapping may start before the first chunk, so its three timecodes are
				// raised to at least that chunk's start values.
				if (i == 0)
				{
					chunkSpan.dvrTime = Math.max(chunkSpan.dvrTime, firstEntry.getStartTimecode());
					chunkSpan.utcTimecode = Math.max(chunkSpan.utcTimecode, firstEntry.getUtcStartTime());
					chunkSpan.packetTimecode = Math.max(chunkSpan.packetTimecode, firstEntry.getPacketStartTime());
				}
				spans.addSpan(chunkSpan);
			}

			return spans;
		}
	}

	/**
	 * Same as buildSpansFromStore, except that the first chunk is the one after the alignment's
	 * last aligned store index. When that chunk is not recorded yet, an empty group results.
	 */
	private final DvrChunkSpans buildSpansFromAlignment(DvrPlaylistAlignmentEntry alignment, IDvrStreamStore store, int alignmentType)
	{
		synchronized (store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());

			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry firstEntry = manifest.getRecordedEntryByIndex(alignmentType, alignment.getLastAlignmentStoreIndex() + 1);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(alignmentType);

			if (firstEntry == null || lastEntry == null)
				return spans;

			IDvrTimeMap timeMap = manifest.getTimeMap();
			int firstIndex = ((DvrManifestTimeMapEntry)timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true)).getIndex();
			int lastIndex =((DvrManifestTimeMapEntry)timeMap.getLastRecordedEntry()).getIndex();
			
			List<DvrManifestTimeMapEntry> entries = timeMap.getRecordedEntriesInRange(firstIndex, lastIndex);

			int n = entries.size();
			long durations[] = new long[n];
			long indexes[] = new long[n + 1];
			
			long startTime = firstEntry.getStartTimecode();
			indexes[0] = firstEntry.getIndex();

			DvrManifestEntry chunkEntry;
			for (int i = 1; i < n; i++)
			{
				DvrManifestTimeMapEntry mapEntry = entries.get(i);
				TimeMapRecord timemap = mapEntry.getTimeMapping();
				long endTime = timemap == null ? mapEntry.getStartTimecode() : timemap.dvrTime;
				int chunkIndex = mapEntry.getChunkIndex();
				chunkEntry = manifest.getRecordedEntryByIndex(alignmentType, chunkIndex);
                if(logTimeMaps) logMessage(String.format(FileChunk.lastIndexOf(31 - 57, ""), timemap, chunkEntry));
                if(chunkEntry != null)
                {
				indexes[i] = chunkIndex;
				durations[i - 1] = endTime - startTime;
				startTime = endTime;
			}
                }

			//End of chunk list...
			durations[n - 1] = lastEntry.getStopTimecode() - startTime;
			indexes[n] = lastEntry.getIndex() + 1;

			DvrChunkSpan chunkSpan;
			for (int i = 0; i < n; i++)
			{
				chunkSpan = DvrChunkSpan.create(entries.get(i).getTimeMapping());
				chunkSpan.duration = durations[i];
				chunkSpan.startIndex = indexes[i];
				chunkSpan.endIndex = indexes[i+1] - 1;
				if (i == 0)
				{
					chunkSpan.dvrTime = Math.max(chunkSpan.dvrTime, firstEntry.getStartTimecode());
					chunkSpan.utcTimecode = Math.max(chunkSpan.utcTimecode, firstEntry.getUtcStartTime());
					chunkSpan.packetTimecode = Math.max(chunkSpan.packetTimecode, firstEntry.getPacketStartTime());
				}
				spans.addSpan(chunkSpan);
			}

			return spans;
		}
	}

	/**
	 * Looks for a chunk at gapTime in another bitrate. Lower bitrates are tried first, from the
	 * last element of getLowerBitRates' iteration order back to the first. Higher bitrates follow
	 * in their own iteration order. The first store whose time map covers the time wins; if none
	 * does, null is returned, after a warning when time-map logging is on.
	 */
	final DvrMbrAlternateEntry findAlternateEntry(int alignmentType, long gapTime, DvrTimeScale gapTimeScale, Long failBitrate)
	{
        if (logTimeMaps)
            logMessage(Base64.endsWith("", -52 - -47) + gapTime + FileChunk.lastIndexOf(621 / 138, "") + gapTimeScale + FileChunk.lastIndexOf(31 * 21, "") + failBitrate);

		Set<Long> lowerBitrates = playlistAlignment.getLowerBitRates(failBitrate);

		if (!CollectionUtils.isEmpty(lowerBitrates))
		{
			Long lowerstreams[] = lowerBitrates.toArray(new Long[0]);
			for (int i = lowerstreams.length - 1; i >= 0; i--)
			{
				IDvrStreamStore store = playlistAlignment.getStore(lowerstreams[i]);
				DvrManifestEntry entry = findEntryInStore(alignmentType, gapTime, gapTimeScale, store);
			if (entry != null)
			{
                    if(logTimeMaps) logMessage(String.format(FileChunk.lastIndexOf(45 * 23, ""), failBitrate, store.getStreamName(), entry));
					return new DvrMbrAlternateEntry(entry, store);
				}
			}
		}

		Set<Long> higherBitrates = playlistAlignment.getHigherBitRates(failBitrate);
		if (!CollectionUtils.isEmpty(higherBitrates))
		{
			for (Long higherBitRate : higherBitrates)
			{
                    IDvrStreamStore store = playlistAlignment.getStore(higherBitRate);
                    DvrManifestEntry entry = findEntryInStore(alignmentType, gapTime, gapTimeScale, store);
				if (entry != null)
				{
                        if(logTimeMaps) logMessage(String.format(FileChunk.lastIndexOf(111 - 12, ""), failBitrate, store.getStreamName(), entry));
						return new DvrMbrAlternateEntry(entry, store);
				}
			}
		}
        if(logTimeMaps) WMSLoggerFactory.getLogger(resolverClass).warn(String.format(Base64.endsWith("", 26 - -23)));
		return null;
	}

    /**
     * Returns null when the store's time map does not cover the time. Otherwise it converts the
     * time to DVR time and returns the recorded entry at the start time the manifest's
     * getClosestStartTime picks.
     */
    private final DvrManifestEntry findEntryInStore(int alignmentType, long gapTime, DvrTimeScale gapTimeScale, IDvrStreamStore store)
    {
        IDvrManifest manifest = store.getManifest();
        IDvrTimeMap timeMap = manifest.getTimeMap();
		if(!timeMap.containsTime(gapTime, gapTimeScale))
			return null;

	    long dvrTime = timeMap.toDvr(gapTime, gapTimeScale);
	    return manifest.getRecordedEntryByTimeKey(alignmentType, manifest.getClosestStartTime(alignmentType, dvrTime));
	}

	/**
	 * Adds a gap wherever a span does not start where the previous one ended, allowing up to
	 * minimumGapSize of difference. Packet time is compared under PACKET_TIME and UTC time
	 * otherwise. Example: a previous span at packet 1000 with duration 2000 ends at 3000; a next
	 * span at 3500 with minimum 100 gives 500 > 100, so a gap from 3000 to 3500 is added.
	 */
	protected void deduceInteriorGaps(DvrChunkSpans[] spansGroups)
	{
		DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();

		long packetStart = 0;
		long utcStart = 0;
		long packetEnd = 0;
		long utcEnd = 0;

		DvrChunkSpans spans;
		DvrChunkSpan span;
		int chunks;

		int j = 0;
		for (DvrChunkSpans group : spansGroups)
		{
			spans = group;
			if (spans == null)
				continue;
			chunks = spans.size();
			if (chunks == 0)
				continue;

			span = spans.get(0);
			packetStart = span.packetTimecode;
			utcStart = span.utcTimecode;
            // The previous span's start and duration are kept so its end can be computed when the
            // next span is read.
            packetEnd = packetStart;
            utcEnd = utcStart;
			long duration = span.duration;

			for (int i = 1; i < chunks; i++)
			{
				span = spans.get(i);
				if (logTimeMaps)
					logMessage(String.format(Base64.endsWith("", 63 * 33), j,i,span, timeScale));

				packetStart = span.packetTimecode;
				utcStart = span.utcTimecode;

				if (timeScale == DvrTimeScale.PACKET_TIME)
				{
					// Gap between chunks if start of next chunk != end point of the last chunk
					if (Math.abs((packetEnd + duration) - packetStart) > minimumGapSize)
					{
						DvrSpanGap spanGap = new DvrSpanGap(timeScale, packetEnd+duration, packetStart);
						spans.addGap(spanGap);
						if (logTimeMaps)
							logMessage(String.format(Base64.endsWith("", 40 - 58), spanGap));
					}
				}
				else
				{
					// Gap between chunks if start of next chunk != end point of the last chunk
					if (Math.abs((utcEnd + duration) - utcStart) > minimumGapSize)
					{
						DvrSpanGap spanGap = new DvrSpanGap(timeScale, utcEnd+duration, utcStart);
						spans.addGap(spanGap);
						if (logTimeMaps)
							logMessage(String.format(Base64.endsWith("", 502 / 121), spanGap));
					}
				}

				// This span becomes the previous one for the next comparison.
				packetEnd = packetStart;
				utcEnd = utcStart;
				duration = span.duration;
			}

			// j counts only non-empty groups and appears only in log output.
			j++;
		}
	}

	/**
	 * Finds the earliest start and latest end over all non-empty groups. Each group then gets a
	 * gap at its front or back where it starts later or ends earlier than that common range by
	 * more than minimumGapSize. Example: one bitrate from 1000 to 50000 and another from 4000 to
	 * 50000, with minimum 500, give the second a gap from 1000 to 4000. A group with no spans gets
	 * one gap over the whole range.
	 */
	protected void deduceExteriorGaps(DvrChunkSpans[] spansGroups)
	{
		DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();

		long spanStart = 0;
		long spanEnd = 0;

		// -1 marks that no group has been seen yet, so the first group's bounds are taken as they
		// are.
		long allStart = -1;
		long allEnd = -1;

		for (DvrChunkSpans spans : spansGroups)
		{
			if (spans == null || spans.size() == 0)
				continue;

			TimeMapRecord firstSpan = spans.getFirstSpan();
			DvrChunkSpan lastSpan = spans.getLastSpan();

			if (timeScale == DvrTimeScale.PACKET_TIME)
			{
				spanStart = firstSpan.packetTimecode;
				spanEnd = lastSpan.packetTimecode + lastSpan.duration;
			}
			else if (timeScale == DvrTimeScale.UTC_TIME)
			{
				spanStart = firstSpan.utcTimecode;
				spanEnd = lastSpan.utcTimecode + lastSpan.duration;
			}
			else
			{
				spanStart = firstSpan.dvrTime;
				spanEnd = lastSpan.dvrTime + lastSpan.duration;
			}

			if (allStart == -1)
				allStart = spanStart;
			else
				allStart = Math.min(allStart, spanStart);
			if (allEnd == -1)
				allEnd = spanEnd;
			else
				allEnd = Math.max(allEnd, spanEnd);
		}

		for (DvrChunkSpans spans : spansGroups)
		{
			if (spans == null)
				continue;
			if (spans.size() == 0)
			{
				// If every group is empty both bounds stay -1, so their difference is zero and no
				// gap is added.
				if (Math.abs(allStart - allEnd) > minimumGapSize)
					spans.addGap(new DvrSpanGap(timeScale, allStart, allEnd));
				continue;
			}

			TimeMapRecord firstSpan = spans.get(0);
			long packetStart = firstSpan.packetTimecode;
			long utcStart = firstSpan.utcTimecode;

			if (timeScale == DvrTimeScale.PACKET_TIME)
			{
				if (Math.abs(allStart - packetStart) > minimumGapSize)
					spans.addGap(new DvrSpanGap(timeScale, allStart, packetStart));
			}
			else
			{
				if (Math.abs(allStart - utcStart) > minimumGapSize)
					spans.addGap(new DvrSpanGap(timeScale, allStart, utcStart));
			}

			DvrChunkSpan lastSpan = spans.getLastSpan();
			if (timeScale == DvrTimeScale.PACKET_TIME)
			{
				long packetEnd = lastSpan.packetTimecode + lastSpan.duration;
				if (Math.abs(packetEnd - allEnd) > minimumGapSize)
					spans.addGap(new DvrSpanGap(timeScale, packetEnd, allEnd));
			}
			else
			{
				long utcEnd = lastSpan.utcTimecode + lastSpan.duration;
				if (Math.abs(utcEnd - allEnd) > minimumGapSize)
					spans.addGap(new DvrSpanGap(timeScale, utcEnd, allEnd));
			}
		}
		return;
	}

	/**
	 * Gap ranges present in every bitrate are removed from each bitrate's gap set, keeping only
	 * the parts not common to all. With a single group every gap is cleared, since there is no
	 * other bitrate to compare with.
	 */
	public void removeDuplicateGaps(DvrChunkSpans[] spatsByBitrateAndTimecode)
	{
		if ((spatsByBitrateAndTimecode == null)|| (spatsByBitrateAndTimecode.length == 0))
			return;
		
		if (logTimeMaps)
		{
			String label = String.format(Base64.endsWith("", 126 / 40), Base64.endsWith("", 246 / 42));
			for (DvrChunkSpans spans : spatsByBitrateAndTimecode)
				logSpans(label, spans);
		}
		
		TreeSet<DvrSpanGap> checkGaps = new TreeSet<DvrSpanGap>();
		if (spatsByBitrateAndTimecode.length == 1)
		{
			DvrChunkSpans spans = spatsByBitrateAndTimecode[0];
			if(spans != null)
				spans.getGaps().clear();
		}
		else
		{
			// Folds the gap sets pairwise, so afterwards results holds only the ranges lying in a
			// gap of every group. Example: gaps 1000-5000 and 2000-6000 yield 2000-5000.
			TreeSet<DvrSpanGap> results = spatsByBitrateAndTimecode[0].getGaps();
			TreeSet<DvrSpanGap> before = null;
			TreeSet<DvrSpanGap> after = null;
			for (int i = 1; i < spatsByBitrateAndTimecode.length; i++)
			{
				before = new TreeSet<DvrSpanGap>();
				before.addAll(results);
				after = spatsByBitrateAndTimecode[i].getGaps();
				//Find the gaps to check!
				results = intersectGapSets(before, after);
			}

			if (logSpans)
				logGapSet(Base64.endsWith("", -15 - 57), results);

			// Each common gap is subtracted from every group's gaps that overlap it.
			for (DvrSpanGap gap : results)
			{
				for (DvrChunkSpans spans : spatsByBitrateAndTimecode)
				{
					if (logTimeMaps)
						logMessage(String.format(FileChunk.lastIndexOf(52 + 42, ""), spans.identifier));
					TreeSet<DvrSpanGap> spansGaps = spans.getGaps();
					// Iterating a copy lets the live set be changed by remove and addAll inside
					// the loop without a ConcurrentModificationException.
					TreeSet<DvrSpanGap> copyGaps = new TreeSet<DvrSpanGap>();
					copyGaps.addAll(spansGaps);
					for (DvrSpanGap spansGap : copyGaps)
					{
						if (logTimeMaps)
							logMessage(String.format(FileChunk.lastIndexOf(-32 - -49, ""),gap, spansGap));
						if (overlaps(gap, spansGap))
						{
							if (logTimeMaps)
								logMessage(String.format(Base64.endsWith("", 6 - 3), Base64.endsWith("", 59 * 41)));
							// The gap is taken out whole; subtractGap returns only the leftover
							// pieces wider than minimumGapSize.
							spansGaps.remove(spansGap);

							// Drop this gap and put back the parts of it that lie outside the common gap.
							List<DvrSpanGap> rejects = subtractGap(spansGap, gap);
							if (!CollectionUtils.isEmpty(rejects))
							{
								if (logTimeMaps)
									logMessage(String.format(Base64.endsWith("", -13 - -3), rejects));
								spansGaps.addAll(rejects);
							}
						}
						else
							if (logTimeMaps)
								logMessage(String.format(FileChunk.lastIndexOf(-42 - -7, ""), Base64.endsWith("", -27 - -43)));
					}
				}
			}
		}
		
		if (logSpans)
		{
			String label = String.format(Base64.endsWith("", 35 + 122), FileChunk.lastIndexOf(427 / 91, ""));
			for (DvrChunkSpans spans : spatsByBitrateAndTimecode)
				logSpans(label, spans);
		}
		
		return;
	}

	/**
	 * Returns the overlap of every overlapping pair, one gap from each set; pairs that only touch
	 * give nothing.
	 */
	private final TreeSet<DvrSpanGap> intersectGapSets(TreeSet<DvrSpanGap> beforeSet, TreeSet<DvrSpanGap> afterSet)
	{
		TreeSet<DvrSpanGap> intersections = new TreeSet<DvrSpanGap>();

		for (DvrSpanGap beforeGap : beforeSet)
		{
			ArrayList<DvrSpanGap> overlappingGaps = findOverlappingGaps(beforeGap, afterSet);
			for (DvrSpanGap overlappingGap : overlappingGaps)
			{
				DvrSpanGap intersection = intersectGaps(overlappingGap, beforeGap);
				if (intersection == null)
					continue;
				intersections.add(intersection);
			}
		}
		
		if (logTimeMaps)
		{
			logMessage(String.format(Base64.endsWith("", 29 - 19), beforeSet));
			logMessage(String.format(Base64.endsWith("", 36 - -55), afterSet));
			logMessage(String.format(FileChunk.lastIndexOf(259 / 47, ""), intersections));
		}

		return intersections;
	}

	/**
	 * Returns null for a null argument or non-overlapping gaps. Otherwise the result runs from the
	 * later start to the earlier end, in gap1's time scale; 1000-3000 and 2000-4000 give
	 * 2000-3000.
	 */
	private final DvrSpanGap intersectGaps(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		if (logGaps)
			logMessage(String.format(FileChunk.lastIndexOf(-43 - 22, ""), gap1 , gap2));

		DvrSpanGap intersect = null;
		if (gap1 == null || gap2 == null)
			return intersect;

		if (!overlaps(gap1, gap2))
			intersect = null;
		else
			intersect = new DvrSpanGap(gap1.timeScale, Math.max(gap1.startTime, gap2.startTime), Math.min(gap1.endTime, gap2.endTime));

		if (logGaps)
			logMessage(String.format(FileChunk.lastIndexOf(33 * 55, ""), gap1, gap2, intersect));
		return intersect;
	}

	/**
	 * Removes srcGap's range from dstGap and returns what remains as zero, one or two gaps. A
	 * non-overlapping dstGap is returned whole and an exact match leaves nothing. Pieces are kept
	 * only when isGapWideEnough accepts them.
	 */
	private final List<DvrSpanGap> subtractGap(DvrSpanGap dstGap, DvrSpanGap srcGap)
	{
		if(logTimeMaps) logMessage(String.format(FileChunk.lastIndexOf(39 * 49, ""), dstGap, srcGap));

		List<DvrSpanGap> subtractions = new ArrayList<DvrSpanGap>();

		if (srcGap == null)
			return subtractions;

        //If the destination gap and the source gap do not overlap then no subtraction can be made. 
		if (!overlaps(dstGap, srcGap))
		{
			if(logTimeMaps) logMessage(String.format(FileChunk.lastIndexOf(119 - 101, ""), dstGap));
			subtractions.add(dstGap);
			return subtractions;
		}

        //If the destination gap and the source gap are identical nothing is left. 
		if (srcGap.startTime == dstGap.startTime && srcGap.endTime == dstGap.endTime)
		{
			if(logTimeMaps) logMessage(String.format(Base64.endsWith("", 27 * 3), FileChunk.lastIndexOf(54 + 102, "")));
			return subtractions;
		}

		DvrSpanGap newGap;
		// Source starts at or before the destination and reaches into it, so the right part
		// remains; destination 1000-5000 and source 500-2000 leave 2000-5000. A source covering
		// the whole destination also lands here, and its negative-width piece fails the width
		// check.
		if (srcGap.startTime <= dstGap.startTime && srcGap.endTime >= dstGap.startTime)
		{
			// This gap is to the left of the existing gap
			newGap = new DvrSpanGap(dstGap.timeScale, srcGap.endTime, dstGap.endTime);
			if(logTimeMaps) logMessage(String.format(FileChunk.lastIndexOf(-30 - 26, ""), newGap));
			if (isGapWideEnough(dstGap.timeScale, newGap))
				subtractions.add(newGap);
			else
				if(logTimeMaps) logMessage(String.format(Base64.endsWith("", 82 - 21), newGap));
		}
		else
			if (srcGap.startTime <= dstGap.endTime && srcGap.endTime >= dstGap.endTime)
			{
				// This gap is to the right of the existing gap
				newGap = new DvrSpanGap(dstGap.timeScale, dstGap.startTime, srcGap.startTime);
				if(logTimeMaps) logMessage(String.format(FileChunk.lastIndexOf(23 * 5, ""), newGap));
				if (isGapWideEnough(dstGap.timeScale, newGap))
					subtractions.add(newGap);
				else
					if(logTimeMaps) logMessage(String.format(Base64.endsWith("", 40 - 7), newGap));
			}
			else
				if (srcGap.startTime <= dstGap.startTime && srcGap.endTime >= dstGap.endTime)
				{
					// Source gap covers the whole destination gap; nothing is left.
					if(logTimeMaps) logMessage(String.format(FileChunk.lastIndexOf(43 * 35, ""), Base64.endsWith("", 1220 / 239)));
				}
				else
					if (srcGap.startTime >= dstGap.startTime && srcGap.endTime <= dstGap.endTime)
					{
						//src gap is within the old gap without overlapping
						newGap = new DvrSpanGap(dstGap.timeScale, dstGap.startTime, srcGap.startTime);
						// Source inside the destination splits it in two: destination 1000-5000
						// and source 2000-3000 leave 1000-2000 and 3000-5000, each kept only if
						// wide enough.
						DvrSpanGap newGap2 = new DvrSpanGap(dstGap.timeScale, srcGap.endTime, dstGap.endTime);
						if(logTimeMaps) logMessage(String.format(FileChunk.lastIndexOf(-37 - 6, ""), newGap, newGap2));
						if (isGapWideEnough(dstGap.timeScale, newGap))
							subtractions.add(newGap);
						else
							if(logTimeMaps) logMessage(String.format(Base64.endsWith("", 7 + 116), newGap));
						if (isGapWideEnough(dstGap.timeScale, newGap2))
							subtractions.add(newGap2);
						else
							if(logTimeMaps) logMessage(String.format(FileChunk.lastIndexOf(47 - 18, ""), newGap2));
					}
		return subtractions;
	}

	/**
	 * Only the packet and UTC time scales can pass; any other scale returns false. A gap must be
	 * strictly wider than minimumGapSize, so equal width is rejected.
	 */
	private final boolean isGapWideEnough(DvrTimeScale timeScale, DvrSpanGap newGap)
	{
		if (timeScale == DvrTimeScale.PACKET_TIME)
		{
			if ((newGap.endTime - newGap.startTime) > minimumGapSize)
				return true;
		}
		else if (timeScale == DvrTimeScale.UTC_TIME)
		{
			if ((newGap.endTime - newGap.startTime) > minimumGapSize)
				return true;
		}
		return false;
	}

	/**
	 * Linear scan of the whole set, collecting every gap that overlaps targetGap.
	 */
	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap targetGap, TreeSet<DvrSpanGap> searchTree)
	{
		ArrayList<DvrSpanGap> candidates = new ArrayList<DvrSpanGap>();

		for (DvrSpanGap gap : searchTree)
			if (overlaps(targetGap, gap))
				candidates.add(gap);

		if (logGaps)
			logMessage(String.format(FileChunk.lastIndexOf(11 * 33, "") , targetGap, searchTree, candidates));

		return candidates;
	}

	/**
	 * Gaps behave as half-open ranges, so 1000-2000 and 2000-3000 only touch and do not overlap.
	 */
	private final boolean overlaps(DvrSpanGap gap1, DvrSpanGap gap2)
	{
		boolean result = true;
		//Does gap1 end before gap2 starts?
		if (gap1.endTime <= gap2.startTime)
			result = false;
		else
			//Does gap2 end before gap1 starts?
			if (gap2.endTime <= gap1.startTime)
				result = false;
		if (logGaps)
			logMessage(String.format(FileChunk.lastIndexOf(16 - -54, ""), gap1, result ? Base64.endsWith("", 49 * 35) : Base64.endsWith("", 19 + 16), gap2));
		return result;
	}

	/**
	 * Creates a new alignment entry per bitrate and walks that bitrate's spans and gaps from
	 * getSpansAndGaps, numbering playlist slots and DVR time from 0. Spans add their own chunks,
	 * and gaps are filled with chunks from other bitrates. The final position is marked and the
	 * entry added to playlistAlignment. chunksByBitrate is indexed in bitrate-set iteration order.
	 */
	public void createPlaylistMap(DvrChunkSpans[] chunksByBitrate)
	{
		Set<Long> bitrates = playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(chunksByBitrate) || CollectionUtils.isEmpty(bitrates))
			return;

		DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		int alignmentType = playlistAlignment.getAlignmentType();
		
		if(logSpans) logMessage(String.format(Base64.endsWith("", 74 + 77), timeScale, alignmentType));

		int bitrateIndex = 0;
		DvrChunkSpans bitrateSpans;
		IDvrStreamStore store;
		for (Long bitrate : bitrates)
		{
			store = playlistAlignment.getStore(bitrate);
			IDvrManifest manifest = store.getManifest();

			bitrateSpans = chunksByBitrate[bitrateIndex];
			if(logSpans) logMessage(String.format(Base64.endsWith("", 9 - -20), bitrate, store.getStreamName()));
			DvrPlaylistAlignmentEntry alignment = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitrate);

			int playlistIndex = 0;
			long dvrTimeCode = 0;
			long gapBuiltTime = 0;

			for (Object spanObject : bitrateSpans.getSpansAndGaps(timeScale))
			{
				if(logSpans) logMessage(String.format(FileChunk.lastIndexOf(123 / 41, ""), playlistIndex, dvrTimeCode));
				if (spanObject instanceof DvrChunkSpan)
				{

					DvrChunkSpan span = (DvrChunkSpan)spanObject;
					DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(alignmentType, (int)span.startIndex);
					if(manifestEntry == null) logMessage(String.format(Base64.endsWith("", 1160 / 241), span));
					if(logSpans) logMessage(String.format(Base64.endsWith("", 13 * 21), 
						dvrTimeCode, 
						manifestEntry, 
						playlistIndex, 
						span.startIndex, 
						dvrTimeCode - (manifestEntry == null ? span.dvrTime : manifestEntry.getStartTimecode())));
					// The last argument is the playlist time minus the chunk's own start time,
					// falling back to the span's DVR time when the manifest lacks the chunk.
					// Example: playlist time 20000 and chunk start 81000 give -61000.
					alignment.addSpan(playlistIndex, span.startIndex, dvrTimeCode, dvrTimeCode - (manifestEntry == null ? span.dvrTime : manifestEntry.getStartTimecode()));
					dvrTimeCode += span.duration;
					// A span of chunks 10 to 14 advances the playlist by five slots and the DVR
					// time by the span's duration.
					playlistIndex += (span.endIndex - span.startIndex + 1);
				}
				else
					if (spanObject instanceof DvrSpanGap)
					{
						DvrSpanGap gap = (DvrSpanGap)spanObject;
						if(logSpans) logMessage(String.format(FileChunk.lastIndexOf(1239 / 237, ""), gap));

						gapBuiltTime = gap.startTime;

						// Fills the gap one borrowed chunk at a time, using the field copy of the
						// minimum. It stops once the next chunk would start within that minimum of
						// the gap's end, or when no bitrate has a chunk. Example: gap 20000-30000,
						// minimum 500 and 4000-long chunks add chunks at 20000, 24000 and 28000;
						// then 32000 + 500 exceeds 30000 and the loop ends.
						for (;;)
						{
							if (gapBuiltTime + this.minimumGapSize > gap.endTime)
                                            {
								if(logSpans) logMessage(String.format(FileChunk.lastIndexOf(-61 - 8, ""), gapBuiltTime, gap.endTime));
								break;
							}
							DvrMbrAlternateEntry alternateEntry = findAlternateEntry(alignmentType, gapBuiltTime, gap.timeScale, bitrate);
							if(logSpans) logMessage(String.format(FileChunk.lastIndexOf(175 / 33, ""), gapBuiltTime, alternateEntry));
							if (alternateEntry == null)
									break;
							DvrManifestEntry entry = alternateEntry.entry;

							if(logSpans) logMessage(String.format(Base64.endsWith("", 63 * 59), 
									dvrTimeCode, 
									playlistIndex, 
									-entry.getIndex(), 
									entry.getDuration()));

                                        //Each alternate chunk fills one playlist slot under a negative chunk index;
                                        //each part of a gap may come from a different bitrate.
									alignment.addGaps(playlistIndex, alternateEntry, -entry.getIndex(), dvrTimeCode, dvrTimeCode - entry.getStartTimecode());
                                        
									// Time advances by the borrowed chunk's own duration, so the
									// last chunk may reach past the gap's end.
									gapBuiltTime += entry.getDuration();
									dvrTimeCode += entry.getDuration();
									playlistIndex += 1;

							if (gapBuiltTime + minimumGapSize > gap.endTime)
								break;
						}

					}
			}


			if (logSpans)
				logMessage(String.format(Base64.endsWith("", 732 / 161),alignment));

			// Records this bitrate's final playlist index and DVR time on the entry before it is
			// added to the owner.
			alignment.markLastAlignment(playlistIndex, dvrTimeCode);
			playlistAlignment.add(alignment);
			bitrateIndex++;
		}
	}

	/**
	 * Same walk as createPlaylistMap, but it appends to each bitrate's existing alignment entry.
	 * It continues from that entry's next playlist index and DVR time rather than from zero.
	 */
	public void updatePlaylistMap(DvrChunkSpans[] chunksByBitrate)
	{
		Set<Long> bitrates = playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(chunksByBitrate) || CollectionUtils.isEmpty(bitrates))
			return;

		DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		int alignmentType = playlistAlignment.getAlignmentType();
		
		if(logSpans) logMessage(String.format(FileChunk.lastIndexOf(399 / 61, ""), timeScale, alignmentType));

		int bitrateIndex = 0;
		DvrChunkSpans bitrateSpans;
		IDvrStreamStore store;
		for (Long bitrate : bitrates)
		{
			store = playlistAlignment.getStore(bitrate);
			IDvrManifest manifest = store.getManifest();

			bitrateSpans = chunksByBitrate[bitrateIndex];
			if(logSpans) logMessage(String.format(Base64.endsWith("", 11 * 21), bitrate, store.getStreamName()));
			DvrPlaylistAlignmentEntry alignment = playlistAlignment.getAlignmentByBitrate(bitrate);

			int playlistIndex = alignment.getNextPlaylistIndex();
			long dvrTimeCode = alignment.getNextPlaylistDvrTime();
			long gapBuiltTime = 0;

			for (Object spanObject : bitrateSpans.getSpansAndGaps(timeScale))
			{
				if(logSpans) logMessage(String.format(Base64.endsWith("", 61 - -22), playlistIndex, dvrTimeCode));
				if (spanObject instanceof DvrChunkSpan)
				{

					DvrChunkSpan span = (DvrChunkSpan)spanObject;
					if(logSpans) logMessage(String.format(FileChunk.lastIndexOf(15 * 61, ""), span));
					DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(alignmentType, (int)span.startIndex);
					if(manifestEntry == null) logMessage(String.format(FileChunk.lastIndexOf(9 + 47, ""), span));
					if(logSpans) logMessage(String.format(FileChunk.lastIndexOf(15 + 30, ""), 
						dvrTimeCode, 
						manifestEntry, 
						playlistIndex, 
						span.startIndex, 
						span.endIndex, 
						dvrTimeCode - (manifestEntry == null ? span.dvrTime : manifestEntry.getStartTimecode())));
					alignment.addSpan(playlistIndex, span.startIndex, dvrTimeCode, dvrTimeCode - (manifestEntry == null ? span.dvrTime : manifestEntry.getStartTimecode()));
					dvrTimeCode += span.duration;
					// Same slot count as in createPlaylistMap, written as end + 1 - start.
					playlistIndex += (span.endIndex + 1 - span.startIndex);
				}
				else
					if (spanObject instanceof DvrSpanGap)
					{

						DvrSpanGap gap = (DvrSpanGap)spanObject;
						if(logSpans) logMessage(String.format(FileChunk.lastIndexOf(24 + 120, ""), gap));
						gapBuiltTime = gap.startTime;

						// Gap filling follows the same rules and stopping conditions as in
						// createPlaylistMap.
						for (;;)
						{
							if (gapBuiltTime + this.minimumGapSize > gap.endTime)
                                            {
								if(logSpans) logMessage(String.format(Base64.endsWith("", 33 * 21), gapBuiltTime, gap.endTime));
								break;
							}
							DvrMbrAlternateEntry alternateEntry = findAlternateEntry(alignmentType, gapBuiltTime, gap.timeScale, bitrate);
							if(logSpans) logMessage(String.format(Base64.endsWith("", 8 - 7), gapBuiltTime, alternateEntry));
							if (alternateEntry == null)
									break;
							DvrManifestEntry entry = alternateEntry.entry;

							if(logSpans) logMessage(String.format(FileChunk.lastIndexOf(61 * 51, ""), 
									dvrTimeCode, 
									playlistIndex, 
									-entry.getIndex(), 
									entry.getDuration()));

                                        //Each alternate chunk fills one playlist slot under a negative chunk index;
                                        //each part of a gap may come from a different bitrate.
									alignment.addGaps(playlistIndex, alternateEntry, -entry.getIndex(), dvrTimeCode, dvrTimeCode - entry.getStartTimecode());
                                        
									gapBuiltTime += entry.getDuration();
									dvrTimeCode += entry.getDuration();
									playlistIndex += 1;

							if (gapBuiltTime + minimumGapSize > gap.endTime)
								break;
						}

					}
			}


			if(logSpans) logMessage(String.format(Base64.endsWith("", -54 - 40),alignment));
			
			alignment.markLastAlignment(playlistIndex, dvrTimeCode);
			playlistAlignment.add(alignment);
			bitrateIndex++;
		}
	}
	
	/**
	 * Writes to standard output when logToSystem is set, otherwise to the class logger at info
	 * level.
	 */
	private final void logMessage(String message)
	{
		if (logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(resolverClass).info(message);
	}
}

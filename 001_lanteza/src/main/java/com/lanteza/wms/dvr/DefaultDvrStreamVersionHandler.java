/*
 * Decides, from a stream manager's archive strategy, which existing DVR store to record into or
 * play from, whether an archived stream version is loaded, and whether an old store is deleted.
 * Every strategy-based decision starts from getArchiveStrategy, which falls back to a fixed
 * default when the manager throws. Store selection scans the manager's store list from its last
 * entry back and takes the first store that can record or play. Archived streams are loaded either
 * only at the highest version or when a manifest flag is set, depending on the strategy.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler
{
    private static final Class<DefaultDvrStreamVersionHandler> loggerClass = DefaultDvrStreamVersionHandler.class;

	@Override
	public String getArchiveStrategy(IDvrStreamManager streamManager, String baseName)
	{
		// This default is kept only if getArchiveStrategy() throws; any value the manager returns,
		// even null, replaces it.
		String archiveStrategy = FileChunk.lastIndexOf(-31 + 61, "");
		try
		{
			archiveStrategy = streamManager.getArchiveStrategy();
		}
		catch (Exception e)
		{
			// fall back to the default strategy
		}
		return archiveStrategy;
	}

	@Override
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String baseName)
	{
		IDvrStreamStore dvrStreamStore = null;
		String archiveStrategy = getArchiveStrategy(streamManager, baseName);
		// The constant is the receiver, so a null strategy simply yields no store; under any other
		// strategy this method returns null.
		if (Base64.endsWith("", 47 * 7).equals(archiveStrategy))
		{
			List<IDvrStreamStore> streamStores = streamManager.getStreamStores();
			if (streamStores != null && streamStores.isEmpty() == false)
			{
				// Collections.reverse reorders the list returned by getStreamStores() in place, so
				// the scan starts from its last entry and stops at the first store whose
				// canRecord() is true.
				Collections.reverse(streamStores);
				Iterator<IDvrStreamStore> storesItr = streamStores.iterator();
				while(storesItr.hasNext())
				{
					IDvrStreamStore dvrStreamStoreItem = storesItr.next();
					if (dvrStreamStoreItem.canRecord())
					{
						dvrStreamStore = dvrStreamStoreItem;
						break;
					}
				}
			}
		}
		return dvrStreamStore;
	}

	@Override
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String baseName)
	{
		IDvrStreamStore dvrStreamStore = null;
		IDvrStreamStore recordingStreamStore = streamManager.getRecordingStreamStore();
		// The current recording store wins when it can play; otherwise the list is scanned from
		// its last entry as for recording, and null comes back if no store can play.
		if (recordingStreamStore != null && recordingStreamStore.canPlay())
			dvrStreamStore = recordingStreamStore;
		else
		{
			List<IDvrStreamStore> streamStores = streamManager.getStreamStores();
			if (streamStores != null && streamStores.isEmpty() == false)
			{
				Collections.reverse(streamStores);
				Iterator<IDvrStreamStore> storesItr = streamStores.iterator();
				while(storesItr.hasNext())
				{
					IDvrStreamStore dvrStreamStoreItem = storesItr.next();
					if (dvrStreamStoreItem.canPlay())
					{
						dvrStreamStore = dvrStreamStoreItem;
						break;
					}
				}
			}
		}
		return dvrStreamStore;
	}

	@Override
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String baseName, String streamName, SortedSet<Integer> sortedVersions, DvrManifestHolder manifestHolder)
	{
		boolean loaded = false;
		if (shouldLoadArchivedStream(streamManager, baseName, streamName, sortedVersions, manifestHolder))
		{
			streamManager.loadArchivedStore(streamName, manifestHolder);
			loaded = true;
		}
		else
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.lastIndexOf(901/143, ""), FileChunk.lastIndexOf(-29 - 46, ""), streamManager.getApplicationInstance().getContextStr(), streamName));

		return loaded;
	}

	@Override
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String baseName, String streamName, SortedSet<Integer> sortedVersions, DvrManifestHolder manifestHolder)
	{
		boolean shouldLoad = false;
		if (getArchiveStrategy(streamManager, baseName).equals(Base64.endsWith("", -33 - -52)))
		{
			// Under this strategy only the newest version loads: with versions {1, 2, 3}, a name
			// parsing to version 3 loads and one parsing to 2 does not. last() throws
			// NoSuchElementException on an empty set.
			int streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);
			if (sortedVersions.last() == streamVersion)
				shouldLoad = true;
		}
		else
		{
			// Under any other strategy the stream loads if either manifest property is true; both
			// default to false when absent.
			boolean firstPropertyFlag = manifestHolder.getPropertyBoolean(Base64.endsWith("", -63 - 7), false);
			boolean secondPropertyFlag = manifestHolder.getPropertyBoolean(Base64.endsWith("", 48 - 16), false);

			if (firstPropertyFlag || secondPropertyFlag)
				shouldLoad = true;
		}
		return shouldLoad;
	}

	@Override
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore oldStreamStore)
	{
		boolean shouldDelete = false;
		String archiveStrategy = getArchiveStrategy(streamManager, streamManager.getStreamBaseName());
		// Deletion is requested only under this one strategy.
		if (archiveStrategy.equals(FileChunk.lastIndexOf(582 / 94, "")))
			shouldDelete = true;
		return shouldDelete;
	}
}

/*
 * Keeps a stream store inside its DVR window. The store reports its DVR time through
 * setCurrentDvrTime. Once per purgeInterval of DVR time, and only when no earlier purge is still
 * running, the controller picks a cut time of (current time - window) and runs purge on the host's
 * handler pool. getPurgeRanges turns the cut into index ranges: chunk ranges first, then codec,
 * onMetaData and time map ranges bounded by the earliest kept chunk. The ranges go to the stream
 * manager, or to the store itself when there is no manager. All mutable timing state is guarded by
 * this object's monitor.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;

/**
 * Keeps a stream store within its DVR window: as the recorded DVR time moves on, the chunks that end
 * before (current DVR time - window) are purged, together with the codec, onMetaData and time map entries
 * that no kept chunk needs. The purge goes through the stream manager so that repeaters follow it.
 * A window of 0 keeps everything.
 */
public class DvrPurgeControllerBase implements IDvrPurgeController
{
	private static final Class<DvrPurgeControllerBase> loggerClass = DvrPurgeControllerBase.class;

	protected IDvrStreamStore streamStore = null;

	// DVR window in milliseconds (0: no purging)
	protected long dvrWindowSize = 0;

	// current DVR time of the store
	protected long currentDvrTime = 0;

	// DVR time of the last purge
	protected long lastPurgeTime = 0;

	// DVR time at which the next purge is due
	protected long nextPurgeTime = 0;

	// DVR time between two purges
	protected long purgeInterval = 10000;

	// a purge has been handed to the thread pool and has not finished yet
	private boolean purgePending = false;

	public DvrPurgeControllerBase()
	{
	}

	/**
	 * The window comes from the manager in seconds and is stored in milliseconds. A setting of 30
	 * becomes 30000, and a negative setting becomes 0, which turns purging off. With no manager
	 * the window stays 0.
	 */
	public void init(IDvrStreamStore streamStore)
	{
		this.streamStore = streamStore;

		IDvrStreamManager dvrManager = (streamStore == null ? null : streamStore.getDvrManager());
		if (dvrManager != null)
			this.dvrWindowSize = Math.max(0, dvrManager.getDvrStorageWindowSeconds()) * 1000L;

		// When called on a new controller currentDvrTime is still 0, so the first purge check
		// falls due at DVR time 10000.
		this.nextPurgeTime = this.currentDvrTime + this.purgeInterval;
	}

	public synchronized long getCurrentTime()
	{
		return currentDvrTime;
	}

	public synchronized long getLastPurgeTime()
	{
		return lastPurgeTime;
	}

	/**
	 * Called by the store (while it holds its own lock) as it records on. A due purge runs on the
	 * virtual host's handler thread pool, so that it takes the stream manager's lock outside the store's.
	 */
	public void setCurrentDvrTime(long currentDvrTime)
	{
		synchronized (this)
		{
			this.currentDvrTime = currentDvrTime;
			// The call returns after only recording the time when the window is off, the next
			// purge is not yet due, or the previous purge has not finished.
			if (dvrWindowSize <= 0 || currentDvrTime < nextPurgeTime || purgePending)
				return;

			// The next due time and the pending flag are both set under the lock, so at most one
			// purge is outstanding. Calls arriving in the meantime only update currentDvrTime.
			nextPurgeTime = currentDvrTime + purgeInterval;
			purgePending = true;
		}

		// Uses the time passed in, not the field. Example: window 60000 and time 70000 give a cut
		// at 10000. At time 10000 the cut is -50000, which purge ignores.
		final long purgeBeforeTime = currentDvrTime - dvrWindowSize;
		Runnable purgeRunnable = new Runnable()
		{
			public void run()
			{
				try
				{
					purge(purgeBeforeTime);
				}
				finally
				{
					// The flag is cleared in finally, so a purge that throws does not stop later
					// purges from being scheduled.
					synchronized (DvrPurgeControllerBase.this)
					{
						purgePending = false;
					}
				}
			}
		};

		ThreadPool threadPool = getThreadPool();
		if (threadPool != null)
			threadPool.execute(purgeRunnable);
		else
			purgeRunnable.run();
	}

	/**
	 * Walks store, manager, application instance and virtual host. Any null link along the way
	 * yields null.
	 */
	private final ThreadPool getThreadPool()
	{
		IDvrStreamManager dvrManager = (streamStore == null ? null : streamStore.getDvrManager());
		IApplicationInstance appInstance = (dvrManager == null ? null : dvrManager.getApplicationInstance());
		IVHost vhost = (appInstance == null ? null : appInstance.getVHost());
		return (vhost == null ? null : vhost.getHandlerThreadPool());
	}

	/**
	 * Purge the entries recorded before the given DVR time.
	 */
	protected void purge(long purgeBeforeTime)
	{
		// A cut at or below 0, which happens while less than one window has been recorded, purges
		// nothing.
		if (streamStore == null || purgeBeforeTime <= 0)
			return;

		try
		{
			IDvrManifest manifest = streamStore.getManifest();
			if (manifest == null)
				return;

			DvrManifestEntryRangeGroup rangeGroup = getPurgeRanges(manifest, purgeBeforeTime);
			if (rangeGroup.isEmpty())
				return;

			// set first: the manifest is persisted with it while the entries are purged
			synchronized (this)
			{
				lastPurgeTime = currentDvrTime;
			}

			IDvrStreamManager dvrManager = streamStore.getDvrManager();
			if (dvrManager != null)
				dvrManager.purgeManifestEntries(streamStore.getStreamName(), rangeGroup);
			else
				streamStore.purgeEntries(rangeGroup);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("DvrPurgeControllerBase.purge[" + streamStore.getContextStr() + "]: " + e.toString(), e);
		}
	}

	/**
	 * Ranges of the chunks (9, 8, 18) that end before the time, and of the codec, onMetaData and time map
	 * entries before the first kept chunk, keeping the last of them that still applies to it.
	 */
	protected DvrManifestEntryRangeGroup getPurgeRanges(IDvrManifest manifest, long purgeBeforeTime)
	{
		DvrManifestEntryRangeGroup rangeGroup = new DvrManifestEntryRangeGroup();

		long cutTime = -1;
		// cutTime ends up as the earliest start timecode among the first kept entries of the three
		// chunk channels, so supporting entries still needed by any channel survive.
		for (int type : new int[] {9, 8, 18})
		{
			DvrChannelManifest channel = manifest.getManifestChannel(type);
			if (channel == null || channel.isEmpty())
				continue;

			DvrManifestEntryRange range = channel.getLiveRangeEndingBeforeTime(purgeBeforeTime);
			if (range.isEmpty())
				continue;

			rangeGroup.addRange(range);

			// Fetches the entry just after the purged range. Example: purging 0..14 looks up index
			// 15, and if it starts at 11980 while another channel's first kept entry starts at
			// 12000, cutTime becomes 11980.
			DvrManifestEntry firstKept = channel.getRecordedEntryByIndex(range.getEndIndex() + 1);
			if (firstKept != null && (cutTime < 0 || firstKept.getStartTimecode() < cutTime))
				cutTime = firstKept.getStartTimecode();
		}

		// When no channel has a kept entry after its range, only the chunk ranges are returned and
		// no supporting entries are purged.
		if (cutTime < 0)
			return rangeGroup;

		for (int type : new int[] {999, 0, 998})
		{
			DvrChannelManifest channel = manifest.getManifestChannel(type);
			if (channel == null || channel.isEmpty())
				continue;

			// Finds the supporting entry that applies at cutTime; it and everything after it are
			// kept.
			DvrManifestEntry lastBefore = channel.getRecordedEntryStartingBeforeTime(cutTime, true);
			if (lastBefore == null)
				continue;

			List<DvrManifestEntry> entries = channel.getRecordedEntries();
			if (entries.isEmpty())
				continue;

			int firstIndex = entries.get(0).getIndex();
			// Example: recorded indexes 3..7 with that entry at index 6 give the range 3..5. When
			// the entry is already the first one, nothing of this type is purged.
			if (firstIndex < lastBefore.getIndex())
				rangeGroup.addRange(new DvrManifestEntryRange(type, firstIndex, lastBefore.getIndex() - 1));
		}

		return rangeGroup;
	}

	public String toString()
	{
		return "DvrPurgeControllerBase{window:" + dvrWindowSize + " current:" + currentDvrTime + " lastPurge:" + lastPurgeTime + " nextPurge:" + nextPurgeTime + "}";
	}
}

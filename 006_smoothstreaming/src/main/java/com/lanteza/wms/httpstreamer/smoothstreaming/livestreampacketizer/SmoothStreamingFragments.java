/*
 * Stores a track's finished fragments in a TreeMap keyed by start timecode, so iteration, firstKey
 * and lastKey run from oldest to newest. Every read and write runs under one lock object, and
 * getLock exposes it so callers can group several calls. Producers call addFragment and then trim
 * with the newest start. Readers ask for the time range, per-fragment times, the newest media info
 * or a fragment's bytes. Durations given in milliseconds are multiplied by 10000 before they are
 * compared with timecodes.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The live fragments of one track (8 audio, 9 video) held for playback, ordered by start
 * timecode (100 ns units). Holds at least smoothBufferMinFragmentCount fragments and about
 * smoothBufferTargetDuration milliseconds of them; the manifest window is built from the
 * newest fragments.
 */
public class SmoothStreamingFragments
{
	// size of the mdat box header at the end of a fragment header
	private static final int MDATHEADERSIZE = 8;

	private int type = 0;
	private Object lock = new Object();
	private SortedMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();

	private int smoothBufferTargetDuration = 50000;
	private int smoothManifestTargetDuration = 24000;
	private int smoothBufferMinFragmentCount = 4;
	private int smoothManifestMinFragmentCount = 4;
	private String contextStr = "";

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public int size()
	{
		synchronized(lock)
		{
			return fragments.size();
		}
	}

	public void clear()
	{
		synchronized(lock)
		{
			fragments.clear();
		}
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized(lock)
		{
			// A second fragment with the same start timecode replaces the first, so the map never
			// holds duplicate starts.
			fragments.put(new Long(startTimecode), fragment);
		}
	}

	/**
	 * Drops the oldest fragments while more than smoothBufferMinFragmentCount remain and the
	 * fragments after the oldest still cover smoothBufferTargetDuration up to latestStartTimecode.
	 */
	public void trim(long latestStartTimecode)
	{
		if (latestStartTimecode < 0)
			return;

		int removed = 0;
		synchronized(lock)
		{
			// Converts milliseconds to 100 ns units: the default 50000 ms becomes 500,000,000.
			long targetDuration = smoothBufferTargetDuration * 10000L;
			// The bound is at least 1, so the loop only runs with two or more fragments and the
			// two iter.next calls below cannot run out.
			while (fragments.size() > Math.max(smoothBufferMinFragmentCount, 1))
			{
				Iterator<Long> iter = fragments.keySet().iterator();
				Long firstKey = iter.next();
				long secondStart = iter.next().longValue();
				// The oldest fragment goes only if the rest still span the target. With the
				// defaults, a latest start of 600,000,000 and a second start of 20,000,000 give
				// 580,000,000, which is at least 500,000,000, so the first fragment is removed. A
				// second start of 150,000,000 gives 450,000,000 and ends the loop.
				if ((latestStartTimecode - secondStart) < targetDuration)
					break;
				fragments.remove(firstKey);
				removed++;
			}
		}

		if (removed > 0 && WMSLoggerFactory.getLogger(SmoothStreamingFragments.class).isDebugEnabled())
			WMSLoggerFactory.getLogger(SmoothStreamingFragments.class).debug("SmoothStreamingFragments.trim[" + contextStr + "/" + type + "]: removed " + removed);
	}

	public long getLastStartTimecode()
	{
		synchronized(lock)
		{
			// -1 marks an empty track, and trim ignores negative values, so passing this result
			// straight to trim does nothing.
			if (fragments.isEmpty())
				return -1;
			return fragments.lastKey().longValue();
		}
	}

	// total duration of the fragments held (100 ns units)
	public long getDuration()
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return 0;
			SmoothStreamingFragment first = fragments.get(fragments.firstKey());
			SmoothStreamingFragment last = fragments.get(fragments.lastKey());
			// Measured from the oldest start to the newest stop, so any gaps between fragments
			// count toward the total.
			return last.getStopTimecode() - first.getStartTimecode();
		}
	}

	/**
	 * The time range held: start of the oldest fragment, end of the newest one, and the
	 * duration covered by the newest minFragmentCount fragments. Null when empty.
	 */
	public long[] getStartStopTimecodes(int minFragmentCount)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;

			List<SmoothStreamingFragment> list = new ArrayList<SmoothStreamingFragment>(fragments.values());
			SmoothStreamingFragment first = list.get(0);
			SmoothStreamingFragment last = list.get(list.size() - 1);

			// With 10 fragments and minFragmentCount 4, minIndex is 6, so minDuration runs from
			// the start of the seventh fragment to the stop of the tenth. With fewer fragments
			// than the count, minIndex is 0.
			int minIndex = Math.max(0, list.size() - Math.max(minFragmentCount, 1));
			long minDuration = last.getStopTimecode() - list.get(minIndex).getStartTimecode();

			return new long[]{first.getStartTimecode(), last.getStopTimecode(), minDuration};
		}
	}

	/**
	 * Start and stop of each fragment that starts within [startTime, endTime), and at least
	 * the newest minFragmentCount fragments.
	 */
	public List<long[]> getTimeInfo(long startTime, long endTime, int minFragmentCount)
	{
		List<long[]> ret = new ArrayList<long[]>();
		synchronized(lock)
		{
			List<SmoothStreamingFragment> list = new ArrayList<SmoothStreamingFragment>(fragments.values());
			int size = list.size();
			// firstIndex stays at size when no fragment starts at or after startTime.
			int firstIndex = size;
			for (int i = 0; i < size; i++)
			{
				if (list.get(i).getStartTimecode() >= startTime)
				{
					firstIndex = i;
					break;
				}
			}

			int lastIndex = size;
			for (int i = firstIndex; i < size; i++)
			{
				// A negative endTime means there is no upper bound, so lastIndex stays at size.
				if (endTime >= 0 && list.get(i).getStartTimecode() >= endTime)
				{
					lastIndex = i;
					break;
				}
			}

			// When the range holds too few fragments, the window is widened to the end and back
			// far enough to hold minFragmentCount. Example: size 10, a range covering only index 8
			// and a count of 4 give firstIndex min(8, 6) = 6 and lastIndex 10. Fragments after
			// endTime are then included.
			if (lastIndex - firstIndex < minFragmentCount)
			{
				lastIndex = size;
				firstIndex = Math.min(firstIndex, Math.max(0, size - minFragmentCount));
			}

			for (int i = firstIndex; i < lastIndex; i++)
			{
				SmoothStreamingFragment fragment = list.get(i);
				ret.add(new long[]{fragment.getStartTimecode(), fragment.getStopTimecode()});
			}
		}
		return ret;
	}

	/**
	 * Both media info getters read the newest fragment and return null while the track is empty.
	 */
	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;
			return fragments.get(fragments.lastKey()).getMediaInfoAudio();
		}
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;
			return fragments.get(fragments.lastKey()).getMediaInfoVideo();
		}
	}

	public RTPPacketFragmentList getFragmentBytes(long startTimecode, boolean headerOnly)
	{
		return getFragmentBytes(startTimecode, headerOnly, 0);
	}

	/**
	 * The bytes of the fragment that starts at startTimecode (100 ns units); when there is none,
	 * of the fragment whose start is nearest within tolerance milliseconds (key frames of
	 * different renditions may not align exactly). headerOnly returns only the fragment's box
	 * header without the mdat box header. Null when no fragment matches.
	 */
	public RTPPacketFragmentList getFragmentBytes(long startTimecode, boolean headerOnly, int tolerance)
	{
		SmoothStreamingFragment fragment = null;
		synchronized(lock)
		{
			fragment = fragments.get(new Long(startTimecode));
			// The nearest start is searched only when there is no exact key, by a linear scan of
			// all keys.
			if (fragment == null && tolerance > 0)
			{
				// tolerance is in milliseconds, so 500 ms becomes 5,000,000 units. Keys ascend and
				// the test is strict, so on a tie the earlier fragment wins.
				long maxDiff = tolerance * 10000L;
				long bestDiff = Long.MAX_VALUE;
				for (Map.Entry<Long, SmoothStreamingFragment> entry : fragments.entrySet())
				{
					long diff = Math.abs(entry.getKey().longValue() - startTimecode);
					if (diff <= maxDiff && diff < bestDiff)
					{
						bestDiff = diff;
						fragment = entry.getValue();
					}
				}
			}
		}

		if (fragment == null)
			return null;

		RTPPacketFragmentList fragmentList = fragment.getFragmentList();
		if (!headerOnly)
			return fragmentList;

		// The header-only result is a new list that points into the first part's buffer. It is
		// empty, not null, when the fragment has no parts or its first part is no longer than the
		// mdat header.
		RTPPacketFragmentList headerList = new RTPPacketFragmentList();
		List<RTPPacketFragment> parts = fragmentList.getFragments();
		if (parts.size() > 0)
		{
			RTPPacketFragment header = parts.get(0);
			// Example: a 1200-byte first part yields a 1192-byte slice from the same offset.
			if (header.getLen() > MDATHEADERSIZE)
				headerList.addPacketFragment(new RTPPacketFragment(header.getBuffer(), header.getOffset(), header.getLen() - MDATHEADERSIZE));
		}
		return headerList;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}

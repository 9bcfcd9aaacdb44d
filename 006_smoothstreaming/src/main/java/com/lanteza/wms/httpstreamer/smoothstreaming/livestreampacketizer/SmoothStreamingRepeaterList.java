/*
 * Keeps repeater items in arrival order under a lock that may be shared with other objects, and
 * stamps each item with a consecutive sequence number. Items are only removed from the front, so
 * an item's list index equals its sequence minus the first item's sequence. That lets a reader
 * resume from a known sequence.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * The repeater items of one track (8 audio, 9 video) kept for edges, numbered in the order
 * they were added. Items are trimmed a whole fragment at a time, oldest first.
 */
public class SmoothStreamingRepeaterList
{
	private Object lock = null;
	private int type = 0; // track type the items belong to
	private long nextSequence = 0;
	private List<SmoothStreamingRepeaterHolder> repeaterItems = new ArrayList<SmoothStreamingRepeaterHolder>();

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		// A null lock gets a private one.
		this.lock = lock == null ? new Object() : lock;
		this.type = type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder item)
	{
		synchronized(lock)
		{
			// The counter never resets, even after trimming, so sequences stay unique and
			// consecutive.
			item.setSequence(nextSequence++);
			repeaterItems.add(item);
		}
	}

	public long getRepeaterLastSeqence()
	{
		synchronized(lock)
		{
			int size = repeaterItems.size();
			// -1 when the list is empty.
			return size > 0 ? repeaterItems.get(size - 1).getSequence() : -1;
		}
	}

	// adds the items from sequence seqStart on (all items when seqStart < 0)
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> repeaterItemsOut, long seqStart)
	{
		synchronized(lock)
		{
			if (seqStart < 0)
			{
				repeaterItemsOut.addAll(repeaterItems);
				return;
			}

			int size = repeaterItems.size();
			if (size <= 0)
				return;

			long firstSequence = repeaterItems.get(0).getSequence();
			// Example: with items numbered 40 to 49, a seqStart of 45 gives startIndex 5. A
			// seqStart below 40 starts at 0, and one past 49 adds nothing.
			int startIndex = (int)Math.max(0, seqStart - firstSequence);
			for (int i = startIndex; i < size; i++)
				repeaterItemsOut.add(repeaterItems.get(i));
		}
	}

	/**
	 * Drops the oldest fragments while more than minFragmentCount fragments remain and the
	 * fragments after the first still cover targetDuration (milliseconds) up to
	 * latestStartTimecode (100 ns units).
	 */
	public void trim(int minFragmentCount, int targetDuration, long latestStartTimecode)
	{
		if (latestStartTimecode < 0)
			return;

		synchronized(lock)
		{
			while (true)
			{
				List<Integer> fragmentStarts = new ArrayList<Integer>();
				int size = repeaterItems.size();
				for (int i = 0; i < size; i++)
				{
					if (repeaterItems.get(i).getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT)
						fragmentStarts.add(new Integer(i));
				}

				// Fewer than two fragment starts always ends the loop, so the second start read
				// below exists.
				if (fragmentStarts.size() <= Math.max(minFragmentCount, 1))
					break;

				int secondStart = fragmentStarts.get(1).intValue();
				long secondStartTime = repeaterItems.get(secondStart).getStartTime();
				if ((latestStartTimecode - secondStartTime) < targetDuration * 10000L)
					break;

				// Removes the first fragment and any items before its start marker. The starts are
				// rescanned on the next pass because the indexes have shifted.
				for (int i = 0; i < secondStart; i++)
					repeaterItems.remove(0);
			}
		}
	}
}

/*
 * Keeps a list sorted by absolute timecode by inserting each packet after the last one with an
 * equal or lower timecode. It releases packets from the head once some packet has waited long
 * enough. Audio, video and data go through the same insertion; the method used only names the
 * track.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Puts the audio, video and data packets of a live stream into timecode order. A packet is
 * held until it has waited the sort window since it arrived; then it is handed out together
 * with every held packet whose timecode is not later than its own, in timecode order
 * (packets with equal timecodes keep their arrival order).
 */
public class LiveReceiverPacketSorter
{
	protected LinkedList<SortItem> items = new LinkedList<SortItem>();

	public LiveReceiverPacketSorter()
	{
	}

	public void addAudio(AMFPacket packet, long addTime)
	{
		addPacket(packet, addTime);
	}

	public void addVideo(AMFPacket packet, long addTime)
	{
		addPacket(packet, addTime);
	}

	public void addData(AMFPacket packet, long addTime)
	{
		addPacket(packet, addTime);
	}

	public synchronized void addPacket(AMFPacket packet, long addTime)
	{
		SortItem item = new SortItem(packet, addTime);
		// Scanning back from the tail makes an in-order arrival cost one step. With 10, 20, 30
		// held, a new 20 goes after the old 20, and a packet older than all the others goes to the
		// head.
		ListIterator<SortItem> iter = items.listIterator(items.size());
		while(iter.hasPrevious())
		{
			SortItem prev = iter.previous();
			if (prev.timecode <= item.timecode)
			{
				iter.next();
				break;
			}
		}
		iter.add(item);
	}

	/**
	 * The packets that are due at the given time, in timecode order.
	 */
	public synchronized List getPackets(long currentTime, long sortWindow)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();

		// releaseTC becomes the highest timecode among items that have waited at least sortWindow;
		// addTime and currentTime must be in the same unit.
		long releaseTC = Long.MIN_VALUE;
		boolean found = false;
		for(SortItem item : items)
		{
			if ((currentTime - item.addTime) >= sortWindow)
			{
				found = true;
				if (item.timecode > releaseTC)
					releaseTC = item.timecode;
			}
		}

		if (!found)
			return packets;

		// Every head item up to releaseTC leaves, waited or not. With window 100 at time 1000,
		// items 10 (added 880), 20 (added 950) and 30 (added 890) give releaseTC 30, and all three
		// go, 20 early.
		while(items.size() > 0)
		{
			SortItem item = items.getFirst();
			if (item.timecode > releaseTC)
				break;
			items.removeFirst();
			packets.add(item.packet);
		}

		return packets;
	}

	public synchronized int size()
	{
		return items.size();
	}

	public synchronized void clear()
	{
		items.clear();
	}

	class SortItem
	{
		AMFPacket packet = null;
		long addTime = 0;
		long timecode = 0;

		public SortItem(AMFPacket packet, long addTime)
		{
			this.packet = packet;
			this.addTime = addTime;
			// The timecode is read once, when the packet is added.
			this.timecode = packet.getAbsTimecode();
		}
	}
}

/*
 * Gathers the bytes of one output packet as a list of fragments, then send hands the whole holder
 * back to the sender that made it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

/**
 * A packet of a destination stream held by the packet sorter until its time comes: its type
 * (8 audio, 9 video, 18 data), its timecode, the wall clock time its source was submitted
 * and its bytes. When released it goes back to the worker that made it.
 */
public class TranscoderPacketSorterHolder
{
	public ITranscoderWorkerSorterSender sender = null;
	public int type = 0;
	public long packetTimecode = 0;
	public long submitTimecode = 0;
	public long addIndex = 0;
	public RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sender, int type, long packetTimecode)
	{
		this.sender = sender;
		this.type = type;
		this.packetTimecode = packetTimecode;
		// Taken at construction, so this is when the holder was created, not when its fragments
		// were added.
		this.submitTimecode = System.currentTimeMillis();
	}

	public void addFragment(byte[] buffer, int offset, int len)
	{
		// Each call appends one fragment, and the fragments keep their call order.
		fragmentList.addPacketFragment(new RTPPacketFragment(buffer, offset, len));
	}

	public void send()
	{
		// With no sender the holder goes nowhere and nothing is reported.
		if (sender != null)
			sender.addSorterPacket(this);
	}
}

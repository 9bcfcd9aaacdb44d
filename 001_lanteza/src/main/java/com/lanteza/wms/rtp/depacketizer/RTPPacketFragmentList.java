/*
 * Keeps fragments in the order they were added, and toByteArray joins them into one array. A null
 * fragment or null array is ignored on add. addPacketFragments adds the same fragment objects, not
 * copies, so a later change to one fragment's offset or length shows in both lists.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.List;

public class RTPPacketFragmentList
{
	private List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();

	public RTPPacketFragmentList()
	{
	}

	public void addPacketFragment(RTPPacketFragment fragment)
	{
		if (fragment == null)
			return;
		fragments.add(fragment);
	}

	public void addPacketFragment(byte[] data)
	{
		if (data == null)
			return;
		addPacketFragment(new RTPPacketFragment(data, 0, data.length));
	}

	public void addPacketFragments(RTPPacketFragmentList fragmentList)
	{
		if (fragmentList == null)
			return;
		for (RTPPacketFragment fragment : fragmentList.fragments)
			addPacketFragment(fragment);
	}

	/**
	 * Both getters return the live list, not a copy.
	 */
	public List<RTPPacketFragment> getFragments()
	{
		return fragments;
	}

	public List<RTPPacketFragment> getFragmentsInternal()
	{
		return fragments;
	}

	// total number of bytes held by the fragments (their lengths may be trimmed after adding)
	public int size()
	{
		// Fragments with zero or negative length add nothing; for example, lengths 10, 0 and 5
		// give 15.
		int size = 0;
		for (RTPPacketFragment fragment : fragments)
		{
			if (fragment.getLen() > 0)
				size += fragment.getLen();
		}
		return size;
	}

	public byte[] toByteArray()
	{
		byte[] ret = new byte[size()];
		int pos = 0;
		for (RTPPacketFragment fragment : fragments)
		{
			int len = fragment.getLen();
			// Skipped fragments leave no gap, because the next fragment is copied right after the
			// bytes before it.
			if (len <= 0 || fragment.getBuffer() == null)
				continue;
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), ret, pos, len);
			pos += len;
		}
		return ret;
	}
}

/*
 * A last-in, first-out stack of atom start offsets: a writer pushes an offset when it opens an
 * atom and pops it when it closes the atom.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * State shared by the atom writers while one fragment or header is written: the stack of
 * start positions of the atoms still open (nested moof/traf/mdat...), whose sizes are
 * written once they are closed.
 */
public class SmoothStreamingFragmentWriterContext
{
	private List<Integer> startLocs = new ArrayList<Integer>();

	public SmoothStreamingFragmentWriterContext()
	{
	}

	public void pushStartLoc(int startLoc)
	{
		startLocs.add(new Integer(startLoc));
	}

	/**
	 * Popping an empty stack returns 0 instead of throwing, so an unmatched close measures from
	 * offset 0.
	 */
	public int popStartLoc()
	{
		if (startLocs.isEmpty())
			return 0;
		return startLocs.remove(startLocs.size() - 1).intValue();
	}
}

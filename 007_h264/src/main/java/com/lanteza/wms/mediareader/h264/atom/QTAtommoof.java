/*
 * Holds the per-track values of one movie fragment and, once the position of its media data is
 * known, gives file offsets to the track runs that need them.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Movie fragment atom: the track fragments it holds and where its media data lies
 */
public class QTAtommoof extends QTAtom
{
	/**
	 * Stays -1 until the parser sets it.
	 */
	private long moofFileOffset = -1;
	/**
	 * LinkedHashMap keeps the tracks in the order they were first asked for, which is the order
	 * setMdatFileOffset lays their runs out in.
	 */
	private Map<Integer, QTFragmentMfhdData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	/**
	 * File offset of the moof atom's data (just behind its header)
	 */
	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	/**
	 * The fragment values of a track in this movie fragment (created on first use)
	 */
	public QTFragmentMfhdData getFragmentTrakData(int trackId)
	{
		Integer key = Integer.valueOf(trackId);
		QTFragmentMfhdData data = fragmentTrakData.get(key);
		if (data == null)
		{
			data = new QTFragmentMfhdData(trackId);
			fragmentTrakData.put(key, data);
		}
		return data;
	}

	/**
	 * Places the track runs that carry no data offset of their own one after the other
	 * from the start of the media data of this fragment
	 */
	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer container)
	{
		// Each track's runs start where the previous track's ended: 300 bytes of track 1 runs from
		// offset 5000 move track 2 to 5300.
		long offset = mdatFileOffset;
		for (QTFragmentMfhdData data : fragmentTrakData.values())
		{
			if (!data.doFileoffset)
				continue;
			QTFragmentTrakData trakData = container.getFragmentTrakData(data.trakId);
			offset = trakData.fillChunkFileOffsets(offset);
			// Cleared so that a second call does not place the same track again.
			data.doFileoffset = false;
		}
	}
}

/*
 * Root of a parsed file: it holds the moov atom and, while fragments are parsed, one
 * QTFragmentTrakData per track id. flush copies those tables into each track's stbl, so the track
 * can then be read like an unfragmented one. It does nothing unless setFragmented(true) and
 * setMoovAtom have been called first.
 */
package com.lanteza.wms.mediareader.h264.atom;

import java.util.HashMap;
import java.util.Map;

/**
 * A parsed media file: its moov atom and, for fragmented files, the sample tables
 * gathered from its movie fragments
 */
public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new HashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}

	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	/**
	 * The sample tables of a track gathered from the fragments (created on first use)
	 */
	public QTFragmentTrakData getFragmentTrakData(int trackId)
	{
		Integer key = Integer.valueOf(trackId);
		QTFragmentTrakData data = fragmentTrakData.get(key);
		if (data == null)
		{
			data = new QTFragmentTrakData(trackId);
			fragmentTrakData.put(key, data);
		}
		return data;
	}

	/**
	 * Moves the sample tables gathered from the movie fragments into the tracks' stbl atoms
	 */
	public void flush()
	{
		if (!fragmented || moovAtom == null)
			return;

		for (QTFragmentTrakData data : fragmentTrakData.values())
		{
			QTAtomtrak trak = moovAtom.getTrackById(data.getTrakId());
			// Tracks without mdia or minf are skipped; a missing stbl is passed on and ignored by
			// QTFragmentTrakData.flush.
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				continue;
			data.flush(trak.getMdiaAtom().getMinfAtom().getStblAtom());
		}
	}
}

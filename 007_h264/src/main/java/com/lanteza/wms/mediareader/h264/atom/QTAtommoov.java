/*
 * Holds a movie atom's tracks in two independent forms: a list in insertion order filled by
 * addTrak, and a map by track id filled by putTrack. Category lookups match each listed track's
 * minf type against one of the MINFTYPES arrays, counting matches in list order. The video, audio
 * and data getters also drop a track whose sample table rejects its format. User data and
 * PlayReady media info are stored alongside.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom
{
	/**
	 * Minf type values that place a track in the audio, video or data category; the data category
	 * accepts two values.
	 */
	public static final String[] MINFTYPES_AUDIO = new String[] { FileChunk.lastIndexOf(55 * 7, "") };
	public static final String[] MINFTYPES_VIDEO = new String[] { FileChunk.lastIndexOf(208 / 68, "uimb") };
	public static final String[] MINFTYPES_DATA = new String[] { Base64.endsWith("<><1", -28 - 18), FileChunk.lastIndexOf(160 / 41, "dimb") };
	
	/**
	 * removeTrak changes only this list, so tracksById can still return a removed track.
	 */
	List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>();
	Map<Integer, QTAtomtrak> tracksById = new HashMap<Integer, QTAtomtrak>();
	QTAtomudta udtaAtom = null;
	PlayReadyMediaInfo playReadyInfo = null;
	
	public QTAtommoov(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}
	
	public QTAtommoov(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
	
	public void putTrack(int trackid, QTAtomtrak trak)
	{
		tracksById.put(Integer.valueOf(trackid), trak);
	}
	
	public QTAtomtrak getTrackById(int trackid)
	{
		return tracksById.get(Integer.valueOf(trackid));
	}

	public void addTrak(QTAtomtrak trak)
	{
		tracks.add(trak);
	}
	
	public QTAtomtrak removeTrak(int index)
	{
		QTAtomtrak trak = tracks.remove(index);
		return trak;
	}
	
	public QTAtomtrak getTrak(int index)
	{
		// An index at or past the end returns null; a negative index still throws from ArrayList.
		if (index < tracks.size())
			return tracks.get(index);
		
		return null;
	}
	
	public int getTrakCount()
	{
		return tracks.size();
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}
	
	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}
	
	/**
	 * Skips null entries and returns the zero-based trackIndex-th match. With fewer matches it
	 * returns the last match found, and null only when nothing matches. Example: with three video
	 * tracks, trackIndex 5 returns the third.
	 */
	public QTAtomtrak getTrackByMinf(String[] minfTypeList, int trackIndex)
	{
		Set<String> minfTypeSet = new HashSet<String>();
		for(int i=0;i<minfTypeList.length;i++)
			minfTypeSet.add(minfTypeList[i]);
				
		QTAtomtrak foundTrak = null;
		int currentIndex = 0;

		for(QTAtomtrak trak : tracks)
		{
			if (trak == null)
				continue;
			
			if (minfTypeSet.contains(trak.getMinfType()))
			{
				foundTrak = trak;
				if (trackIndex == currentIndex)
					break;
				else
					currentIndex++;
			}
		}
		
		return foundTrak;
	}

	/**
	 * Counts non-null tracks whose minf type is in the given list.
	 */
	public int getTrackCountByMinf(String[] minfTypeList)
	{		
		Set<String> minfTypeSet = new HashSet<String>();
		for(int i=0;i<minfTypeList.length;i++)
			minfTypeSet.add(minfTypeList[i]);
				
		int trackCount = 0;
		for(QTAtomtrak trak : tracks)
		{
			if (trak == null)
				continue;
			
			if (minfTypeSet.contains(trak.getMinfType()))
				trackCount++;
		}		
		return trackCount;
	}
	
	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);
	}
	
	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);
	}
	
	public int getDataTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_DATA);
	}

	/**
	 * Returns an empty string when no audio track matches or its format check fails. An exception
	 * from the getter chain, such as a null track or a missing mdia, minf or stbl, is swallowed.
	 * The track then stays as found, so a found track without a sample table still reports its
	 * language.
	 */
	public String getAudioTrackLanguage(int trackIndex)
	{
		QTAtomtrak trak = getTrackByMinf(MINFTYPES_AUDIO, trackIndex);
		try
		{
			if (!trak.getMdiaAtom().getMinfAtom().getStblAtom().isValidAudioFormat())
				trak = null;
		}
		catch(Exception e)
		{}
		return trak == null?"":trak.getLanguageStr();
	}

	/**
	 * Same rules as getAudioTrackLanguage, applied to data tracks and the data format check.
	 */
	public String getDataTrackLanguage(int trackIndex)
	{
		QTAtomtrak trak = getTrackByMinf(MINFTYPES_DATA, trackIndex);
		try
		{
			if (!trak.getMdiaAtom().getMinfAtom().getStblAtom().isValidDataFormat())
				trak = null;
		}
		catch(Exception e)
		{}
		return trak == null?"":trak.getLanguageStr();
	}
	
	/**
	 * Returns null when no track matches or the video format check fails; a missing child atom
	 * leaves the found track in place.
	 */
	public QTAtomtrak getVideoTrack(int trackIndex)
	{
		QTAtomtrak trak = getTrackByMinf(MINFTYPES_VIDEO, trackIndex);
		try
		{
			if (!trak.getMdiaAtom().getMinfAtom().getStblAtom().isValidVideoFormat())
				trak = null;
		}
		catch(Exception e)
		{}
		return trak;
	}

	/**
	 * Same pattern using the audio categories and audio format check.
	 */
	public QTAtomtrak getAudioTrack(int trackIndex)
	{
		QTAtomtrak trak = getTrackByMinf(MINFTYPES_AUDIO, trackIndex);
		try
		{
			if (!trak.getMdiaAtom().getMinfAtom().getStblAtom().isValidAudioFormat())
				trak = null;
		}
		catch(Exception e)
		{}
		return trak;
	}
	
	/**
	 * Same pattern using the data categories and data format check.
	 */
	public QTAtomtrak getDataTrack(int trackIndex)
	{
		QTAtomtrak trak = getTrackByMinf(MINFTYPES_DATA, trackIndex);
		try
		{
			if (!trak.getMdiaAtom().getMinfAtom().getStblAtom().isValidDataFormat())
				trak = null;
		}
		catch(Exception e)
		{}
		return trak;
	}
	
	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		return playReadyInfo;
	}
	
	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo)
	{
		this.playReadyInfo = playReadyInfo;
	}
}

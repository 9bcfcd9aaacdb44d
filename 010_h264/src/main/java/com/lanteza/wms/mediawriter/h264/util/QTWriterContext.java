/*
 * Keeps the shared state of one MP4 file being written or appended to. Tracks are created lazily,
 * one per type, and share this context. They use its temporary file to store table blocks and its
 * lastTrack to decide whether a sample continues the current chunk. The movie duration and the
 * next track id are derived on demand from the tracks that hold samples. The append fields
 * describe the existing file being extended.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * State of an MP4 file being written (or appended to): its tracks, the movie timescale and
 * duration, the atoms being built and the temporary file holding sample table blocks.
 */
public class QTWriterContext
{
	public static final long QT_EPOCH_OFFSET = 2082844800L; // seconds from 1904-01-01 to 1970-01-01

	private String outPath = null;
	private RandomAccessFile tmpOut = null;
	private byte[] workBuffer = new byte[64];
	/**
	 * Stack of atom start offsets. Each push must be matched by a pop in reverse order, because
	 * nested atoms close innermost first. Popping an empty stack throws NoSuchElementException.
	 */
	private LinkedList<Long> startLocs = new LinkedList<Long>();
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	/**
	 * Track that wrote the most recent sample. A track continues its open chunk only while it is
	 * still this one.
	 */
	private QTWriterContextTrack lastTrack = null;

	/**
	 * Always positive, because setTimescale ignores zero and below. This keeps
	 * getAppendDurationMillis from dividing by zero.
	 */
	private long timescale = 1000;
	private long time = -1;
	private int highestAtomVersion = 0;
	private long mdatLocation = -1;

	private boolean append = false;
	private long appendDuration = 0;
	private QTAtom mdatAppendAtom = null;
	private long mdatAppendOffset = -1;
	private long moovAppendOffset = -1;
	private QTWriterTmpItem moovAtomTmpItem = null;

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}

	// -----------------------------------------------------------------------------
	// ### ftyp

	public String getMajorBrand()
	{
		return "isom";
	}

	public int getMajorBrandVersion()
	{
		return 512;
	}

	public String[] getCompatibleBrands()
	{
		return new String[] {"isom", "iso2", "avc1", "mp41"};
	}

	// -----------------------------------------------------------------------------
	// ### atoms being written

	public void pushStartLoc(long startLoc)
	{
		startLocs.addLast(Long.valueOf(startLoc));
	}

	public long popStartLoc()
	{
		return startLocs.removeLast().longValue();
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}

	public void updateHighestAtomVersion(int atomVersion)
	{
		if (atomVersion > highestAtomVersion)
			highestAtomVersion = atomVersion;
	}

	// -----------------------------------------------------------------------------
	// ### movie

	/**
	 * Creation time in seconds since 1904-01-01 (taken once)
	 */
	public long getTime()
	{
		// Computed on the first call and reused afterwards, so every atom that asks gets the same
		// creation time.
		if (time < 0)
			time = (System.currentTimeMillis() / 1000L) + QT_EPOCH_OFFSET;
		return time;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		if (timescale > 0)
			this.timescale = timescale;
	}

	/**
	 * Movie duration in the movie timescale: that of the longest track
	 */
	public long getDuration()
	{
		// Starts from the appended file's duration, so the result never falls below it. Track
		// durations are converted to the movie timescale first: a track of 90000 ticks at
		// timescale 90000 counts as 1000 at a movie timescale of 1000.
		long ret = appendDuration;
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTotalSampleCount() <= 0)
				continue;
			long d = track.getDuration(timescale);
			if (d > ret)
				ret = d;
		}
		return ret;
	}

	/**
	 * Track id the next track would get: the tracks with samples are numbered from one
	 */
	public long getNextTrackId()
	{
		// Example: two tracks with samples and one empty track give 3.
		long ret = 1;
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTotalSampleCount() > 0)
				ret++;
		}
		return ret;
	}

	// -----------------------------------------------------------------------------
	// ### tracks

	public List<QTWriterContextTrack> getTracks()
	{
		return tracks;
	}

	public void addTrack(QTWriterContextTrack track)
	{
		tracks.add(track);
	}

	private final QTWriterContextTrack getTrack(int trackType)
	{
		for (QTWriterContextTrack track : tracks)
		{
			if (track.getTrackType() == trackType)
				return track;
		}
		// Asking for a type that is not yet present creates and registers a track, so even a
		// getter call adds a track.
		QTWriterContextTrack track = new QTWriterContextTrack(this, trackType);
		addTrack(track);
		return track;
	}

	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACKTYPE_VIDEO);
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACKTYPE_AUDIO);
	}

	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACKTYPE_DATA);
	}

	QTWriterContextTrack getLastTrack()
	{
		return lastTrack;
	}

	void setLastTrack(QTWriterContextTrack lastTrack)
	{
		this.lastTrack = lastTrack;
	}

	/**
	 * Completes the tables of all tracks with the samples written to the media file so far
	 */
	public void flush(RandomAccessFile mediaFile)
	{
		for (QTWriterContextTrack track : tracks)
			track.flush();
		// Cleared so that the next sample of any track opens a new chunk.
		lastTrack = null;
	}

	// -----------------------------------------------------------------------------
	// ### appending to an existing file

	public boolean isAppend()
	{
		return append;
	}

	public void setIsAppend(boolean append)
	{
		this.append = append;
	}

	/**
	 * Duration of the file appended to, in the movie timescale
	 */
	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendDurationMillis()
	{
		// Example: an appendDuration of 90000 at timescale 90000 gives 1000. Integer division
		// drops any fraction of a millisecond.
		return (appendDuration * 1000L) / timescale;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	/**
	 * True if the moov atom of the file appended to lies in front of its mdat atom
	 */
	public boolean isMoovAboveMDat()
	{
		// False unless both offsets have been set to zero or more.
		return moovAppendOffset >= 0 && mdatAppendOffset >= 0 && moovAppendOffset < mdatAppendOffset;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}
}

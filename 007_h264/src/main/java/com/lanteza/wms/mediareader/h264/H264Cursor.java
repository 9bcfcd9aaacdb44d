/*
 * Merges the walks of up to three QTMediaCursor tracks into one stream ordered by decode time.
 * Each track keeps its own sample number and an at-end flag, and every change to either goes
 * through updateCurrent. updateCurrent picks the track whose next sample starts earliest and moves
 * that QTMediaCursor onto it. Readers then ask for the current sample's file offset, size, time
 * and key-frame flag, and advance with moveNextSample. Positions can be saved and restored as
 * H264CursorPosition snapshots. The other methods pass per-track counts and time conversions
 * through, returning 0 or -1 when a track is absent.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

/**
 * Walks the samples of the audio, video and data track of an MP4 file in time order.
 * The current sample is the one of the track, not at its end, that starts first.
 */
public class H264Cursor
{
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_DATA = 18;

	/**
	 * A track that was not passed in stays null, and every method below checks for that before
	 * using the cursor.
	 */
	private QTMediaCursor audioCursor = null;
	private QTMediaCursor videoCursor = null;
	private QTMediaCursor dataCursor = null;
	private int cursorType = 0;

	/**
	 * Next sample number of each track, zero based; it is kept after the track reaches its end, so
	 * the reset methods can evaluate it again.
	 */
	private long audioSample = 0;
	private long videoSample = 0;
	private long dataSample = 0;
	/**
	 * True when a track takes no part in the interleave: it is missing, its sample is out of
	 * range, or setDataAtEnd forced it.
	 */
	private boolean audioAtEnd = true;
	private boolean videoAtEnd = true;
	private boolean dataAtEnd = true;

	/**
	 * Only updateCurrent and close set these two, always together; they are null and -1 exactly
	 * when every track is at its end.
	 */
	private QTMediaCursor current = null;
	private int currentType = -1;

	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak)
	{
		this(videoTrak, audioTrak, dataTrak, 0);
	}

	/**
	 * @param cursorType what the reader uses the cursor for (kept for the reader, no effect on the walk)
	 */
	public H264Cursor(QTAtomtrak videoTrak, QTAtomtrak audioTrak, QTAtomtrak dataTrak, int cursorType)
	{
		this.cursorType = cursorType;
		if (videoTrak != null)
			videoCursor = new QTMediaCursor(videoTrak);
		if (audioTrak != null)
			audioCursor = new QTMediaCursor(audioTrak);
		if (dataTrak != null)
			dataCursor = new QTMediaCursor(dataTrak);

		// Each setter runs updateCurrent again, so after these calls the current track is the one
		// whose first sample starts earliest, for example audio at 0 ms over video at 40 ms.
		setAudioSample(0);
		setVideoSample(0);
		setDataSample(0);
	}

	public void close()
	{
		// With the cursors gone every track counts as missing: isAtEnd returns true, the sample
		// getters return their empty values, and later set calls also mark their track at end.
		audioCursor = null;
		videoCursor = null;
		dataCursor = null;
		current = null;
		currentType = -1;
		audioAtEnd = true;
		videoAtEnd = true;
		dataAtEnd = true;
	}

	/**
	 * Start of a sample in milliseconds via its decode timecode; used only to compare the tracks
	 * with each other.
	 */
	private static long timeMillis(QTMediaCursor cursor, long sample)
	{
		return cursor.timecodeToTimeMillis(cursor.sampleToTimecode(sample));
	}

	/**
	 * Picks the track whose current sample starts first
	 */
	private void updateCurrent()
	{
		current = null;
		currentType = -1;
		// Tracks are tried in the order data, video, audio, and a later one wins only with a
		// strictly smaller time, so a tie keeps the earlier one: data and video both at 40 ms give
		// data.
		long best = Long.MAX_VALUE;

		if (dataCursor != null && !dataAtEnd)
		{
			long t = timeMillis(dataCursor, dataSample);
			if (t < best)
			{
				best = t;
				current = dataCursor;
				currentType = TYPE_DATA;
			}
		}
		if (videoCursor != null && !videoAtEnd)
		{
			long t = timeMillis(videoCursor, videoSample);
			if (t < best)
			{
				best = t;
				current = videoCursor;
				currentType = TYPE_VIDEO;
			}
		}
		if (audioCursor != null && !audioAtEnd)
		{
			long t = timeMillis(audioCursor, audioSample);
			if (t < best)
			{
				best = t;
				current = audioCursor;
				currentType = TYPE_AUDIO;
			}
		}

		// QTMediaCursor answers getFileLoc, getSize and the rest from its own sample field, so it
		// is moved onto the sample held here; getSample already sees the new currentType.
		if (current != null)
			current.moveToSample(getSample());
	}

	// -----------------------------------------------------------------------------
	// ### position

	public long getAudioSample()
	{
		return audioSample;
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public long getDataSample()
	{
		return dataSample;
	}

	/**
	 * Any number is accepted; a number outside 0 to count-1, or a missing track, marks the track
	 * at end, which takes it out of the interleave instead of failing.
	 */
	public void setAudioSample(long sample)
	{
		audioSample = sample;
		audioAtEnd = audioCursor == null || !audioCursor.isSampleValid(sample);
		updateCurrent();
	}

	public void setVideoSample(long sample)
	{
		videoSample = sample;
		videoAtEnd = videoCursor == null || !videoCursor.isSampleValid(sample);
		updateCurrent();
	}

	public void setDataSample(long sample)
	{
		dataSample = sample;
		dataAtEnd = dataCursor == null || !dataCursor.isSampleValid(sample);
		updateCurrent();
	}

	/**
	 * Takes the data track out of the interleave without changing dataSample, even when that
	 * sample is valid; resetDataAtEnd brings it back from the stored sample.
	 */
	public void setDataAtEnd()
	{
		dataAtEnd = true;
		updateCurrent();
	}

	public boolean isAtDataEnd()
	{
		return dataAtEnd;
	}

	/**
	 * Derives the flag again from the stored sample, which undoes a forced end or an earlier step
	 * out of range.
	 */
	public void resetAudioAtEnd()
	{
		audioAtEnd = audioCursor == null || !audioCursor.isSampleValid(audioSample);
		updateCurrent();
	}

	public void resetVideoAtEnd()
	{
		videoAtEnd = videoCursor == null || !videoCursor.isSampleValid(videoSample);
		updateCurrent();
	}

	public void resetDataAtEnd()
	{
		dataAtEnd = dataCursor == null || !dataCursor.isSampleValid(dataSample);
		updateCurrent();
	}

	public boolean isAtEnd()
	{
		return current == null;
	}

	/**
	 * The snapshot holds plain numbers and flags, not cursor references.
	 */
	public H264CursorPosition getCurrentPosition()
	{
		return new H264CursorPosition(audioSample, videoSample, dataSample, audioAtEnd, videoAtEnd, dataAtEnd);
	}

	public void setCurrentPosition(H264CursorPosition position)
	{
		// A null snapshot leaves the cursor unchanged.
		if (position == null)
			return;
		audioSample = position.audioSample;
		videoSample = position.videoSample;
		dataSample = position.dataSample;
		// A saved at-end flag is kept, and a track that is missing here or whose saved sample is
		// out of range is also put at end, so restoring cannot bring back a track that has no
		// sample to give.
		audioAtEnd = position.audioAtEnd || audioCursor == null || !audioCursor.isSampleValid(audioSample);
		videoAtEnd = position.videoAtEnd || videoCursor == null || !videoCursor.isSampleValid(videoSample);
		dataAtEnd = position.dataAtEnd || dataCursor == null || !dataCursor.isSampleValid(dataSample);
		updateCurrent();
	}

	public void moveNextSample()
	{
		// Only the current track advances. currentType names a track only when updateCurrent found
		// its cursor non-null and not at end, so the cursor used in each case is present; at the
		// end (-1) the call does nothing.
		switch (currentType)
		{
		case TYPE_AUDIO:
			audioSample++;
			// Stepping past the last sample flags the track at end and updateCurrent hands over to
			// the other tracks: a video track of 3 samples goes from sample 2 to 3 and leaves the
			// interleave.
			audioAtEnd = !audioCursor.isSampleValid(audioSample);
			break;
		case TYPE_VIDEO:
			videoSample++;
			videoAtEnd = !videoCursor.isSampleValid(videoSample);
			break;
		case TYPE_DATA:
			dataSample++;
			dataAtEnd = !dataCursor.isSampleValid(dataSample);
			break;
		default:
			return;
		}
		updateCurrent();
	}

	public void movePrevSample()
	{
		// Steps back the track that is current now, which need not be the track of the sample
		// visited just before; stepping below 0 flags that track at end.
		switch (currentType)
		{
		case TYPE_AUDIO:
			audioSample--;
			audioAtEnd = !audioCursor.isSampleValid(audioSample);
			break;
		case TYPE_VIDEO:
			videoSample--;
			videoAtEnd = !videoCursor.isSampleValid(videoSample);
			break;
		case TYPE_DATA:
			dataSample--;
			dataAtEnd = !dataCursor.isSampleValid(dataSample);
			break;
		default:
			return;
		}
		updateCurrent();
	}

	// -----------------------------------------------------------------------------
	// ### current sample

	/**
	 * @return 8 audio, 9 video, 18 data, -1 at the end
	 */
	public int getCurrentType()
	{
		return currentType;
	}

	/**
	 * Sample number within the current track, -1 when every track is at its end.
	 */
	public long getSample()
	{
		switch (currentType)
		{
		case TYPE_AUDIO:
			return audioSample;
		case TYPE_VIDEO:
			return videoSample;
		case TYPE_DATA:
			return dataSample;
		}
		return -1;
	}

	/**
	 * These getters read the QTMediaCursor that updateCurrent placed on the current sample, and
	 * give -1 or 0 when there is none.
	 */
	public long getFileLoc()
	{
		return current == null ? -1 : current.getFileLoc();
	}

	public long getSize()
	{
		return current == null ? 0 : current.getSize();
	}

	public long getSampleDesc()
	{
		return current == null ? 0 : current.getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		return current != null && current.isKeyFrame();
	}

	public long getTimeMillis()
	{
		return current == null ? 0 : current.timecodeToTimeMillis(current.getTimecode());
	}

	/**
	 * Decode time of the current sample in the given timescale
	 */
	public long getTimeScaled(int timescale)
	{
		if (current == null || current.getTimescale() <= 0)
			return 0;
		// Rescales the decode timecode: timecode 180000 at timescale 90000, asked for timescale
		// 1000, gives 180000*1000/90000 = 2000.
		return (current.getTimecode() * timescale) / current.getTimescale();
	}

	/**
	 * Composition offset of the current sample in milliseconds
	 */
	public int getCTTSMillis()
	{
		if (current == null || current.getTimescale() <= 0)
			return 0;
		// A composition offset of 3003 at timescale 30000 gives 3003000/30000 = 100 ms after
		// integer division.
		return (int)((current.getCTTS() * 1000L) / current.getTimescale());
	}

	// -----------------------------------------------------------------------------
	// ### tracks

	public boolean containsAudio()
	{
		// A track with zero samples counts as not present here, unlike the plain null checks of
		// the other methods.
		return audioCursor != null && audioCursor.getSampleCount() > 0;
	}

	public boolean containsVideo()
	{
		return videoCursor != null && videoCursor.getSampleCount() > 0;
	}

	public boolean containsData()
	{
		return dataCursor != null && dataCursor.getSampleCount() > 0;
	}

	public long getAudioSampleCount()
	{
		return audioCursor == null ? 0 : audioCursor.getSampleCount();
	}

	public long getVideoSampleCount()
	{
		return videoCursor == null ? 0 : videoCursor.getSampleCount();
	}

	public long getDataSampleCount()
	{
		return dataCursor == null ? 0 : dataCursor.getSampleCount();
	}

	public boolean getAudioSampleValid(long sample)
	{
		return audioCursor != null && audioCursor.isSampleValid(sample);
	}

	public boolean getDataSampleValid(long sample)
	{
		return dataCursor != null && dataCursor.isSampleValid(sample);
	}

	public long getAudioTimescale()
	{
		return audioCursor == null ? 0 : audioCursor.getTimescale();
	}

	public long audioGetTotalTrackSize()
	{
		return audioCursor == null ? 0 : audioCursor.getTotalSize();
	}

	public long videoGetTotalTrackSize()
	{
		return videoCursor == null ? 0 : videoCursor.getTotalSize();
	}

	public int getVideoKeyFrameCount()
	{
		return videoCursor == null ? 0 : videoCursor.getKeyFrameCount();
	}

	/**
	 * Sample of the index-th key frame of the video track (-1 if none)
	 */
	public long getVideoKeyFrameSample(int keyFrameIndex)
	{
		return videoCursor == null ? -1 : videoCursor.getKeyFrameSample(keyFrameIndex);
	}

	/**
	 * Mode as in QTMediaCursor.findKeySample: 1 at or before, 2 at or after, 3 nearest; -1 without
	 * a video track.
	 */
	public long videoFindKeySample(long sample, int mode)
	{
		return videoCursor == null ? -1 : videoCursor.findKeySample(sample, mode);
	}

	// -----------------------------------------------------------------------------
	// ### time conversions (-1 when the track is missing)

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		return audioCursor == null ? -1 : audioCursor.timeMillisToTimecode(timeMillis);
	}

	public long audioTimecodeToSample(long timecode)
	{
		// A negative timecode gives -1 here instead of reaching timecodeToSample, which would
		// clamp it to sample 0.
		return (audioCursor == null || timecode < 0) ? -1 : audioCursor.timecodeToSample(timecode);
	}

	public long audioSampleToTimecode(long sample)
	{
		return audioCursor == null ? -1 : audioCursor.sampleToTimecode(sample);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return audioCursor == null ? -1 : audioCursor.timecodeToTimeMillis(timecode);
	}

	public long videoTimeMillisToTimecode(long timeMillis)
	{
		return videoCursor == null ? -1 : videoCursor.timeMillisToTimecode(timeMillis);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return (videoCursor == null || timecode < 0) ? -1 : videoCursor.timecodeToSample(timecode);
	}

	public long videoSampleToTimecode(long sample)
	{
		return videoCursor == null ? -1 : videoCursor.sampleToTimecode(sample);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return videoCursor == null ? -1 : videoCursor.timecodeToTimeMillis(timecode);
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		return dataCursor == null ? -1 : dataCursor.timeMillisToTimecode(timeMillis);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return (dataCursor == null || timecode < 0) ? -1 : dataCursor.timecodeToSample(timecode);
	}

	public long dataSampleToTimecode(long sample)
	{
		return dataCursor == null ? -1 : dataCursor.sampleToTimecode(sample);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return dataCursor == null ? -1 : dataCursor.timecodeToTimeMillis(timecode);
	}
}

/*
 * Turns one track's sample tables into flat per-sample arrays once, in TrackIndex, and then
 * answers lookups by array index. The index is built on first use and cached in a static weak map,
 * so every cursor over the same QTAtomtrak shares it while each keeps its own current sample.
 * Getters for the current sample read the field set by moveToSample, while time conversions and
 * key-frame searches take sample numbers or timecodes directly. Invalid sample numbers give -1 or
 * 0 rather than exceptions.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Cursor over the samples of one track: resolves the stbl tables (stts, stsz, stsc, stco/co64,
 * stss, ctts) into per sample decode time, file offset, size, sample description and sync flag.
 * Sample numbers are zero based.
 */
public class QTMediaCursor
{
	/**
	 * An stts entry that would push the sample count past this ends the table there.
	 */
	private static final int MAX_SAMPLES = 64*1024*1024;

	/**
	 * Weak keys let an entry go once its QTAtomtrak is no longer referenced elsewhere; all cursors
	 * share the map, so getTrackIndex locks it.
	 */
	private static Map<QTAtomtrak, TrackIndex> indexCache = new WeakHashMap<QTAtomtrak, TrackIndex>();

	private QTAtomtrak trak = null;
	private TrackIndex index = null;
	/**
	 * Current sample of this cursor only; it may hold an out-of-range number, which the getters
	 * treat as no sample.
	 */
	private long sample = 0;

	public QTMediaCursor(QTAtomtrak trak)
	{
		this.trak = trak;
		this.index = getTrackIndex(trak);
	}

	/**
	 * The index is built while the lock is held, so a second caller for the same track waits and
	 * then reuses it instead of building another.
	 */
	private static TrackIndex getTrackIndex(QTAtomtrak trak)
	{
		synchronized (indexCache)
		{
			TrackIndex index = indexCache.get(trak);
			if (index == null)
			{
				index = new TrackIndex(trak);
				indexCache.put(trak, index);
			}
			return index;
		}
	}

	public long getSampleCount()
	{
		return index.sampleCount;
	}

	public long getTimescale()
	{
		return index.timescale;
	}

	public boolean isSampleValid(long sample)
	{
		return sample >= 0 && sample < index.sampleCount;
	}

	/**
	 * @return true if the sample exists
	 */
	public boolean moveToSample(long sample)
	{
		// The number is stored even when invalid, so the getters answer -1 or 0 until a valid one
		// is set.
		this.sample = sample;
		return isSampleValid(sample);
	}

	public long getSample()
	{
		return sample;
	}

	public long getFileLoc()
	{
		return isSampleValid(sample) ? index.offsets[(int)sample] : -1;
	}

	public long getSize()
	{
		return isSampleValid(sample) ? index.sizes[(int)sample] : 0;
	}

	/**
	 * Decode time of the current sample in the track's timescale
	 */
	public long getTimecode()
	{
		return sampleToTimecode(sample);
	}

	/**
	 * Composition time offset of the current sample in the track's timescale
	 */
	public long getCTTS()
	{
		if (index.ctts == null || !isSampleValid(sample))
			return 0;
		return index.ctts[(int)sample];
	}

	/**
	 * Zero based index of the current sample's description
	 */
	public long getSampleDesc()
	{
		if (index.descs == null || !isSampleValid(sample))
			return 0;
		return index.descs[(int)sample];
	}

	public boolean isKeyFrame()
	{
		return isKeyFrame(sample);
	}

	public boolean isKeyFrame(long sample)
	{
		if (!isSampleValid(sample))
			return false;
		// Without an stss table every sample counts as a key frame.
		if (index.sync == null)
			return true;
		return index.sync[(int)sample];
	}

	/**
	 * Sum of the sizes of all samples
	 */
	public long getTotalSize()
	{
		return index.totalSize;
	}

	/**
	 * Matches isKeyFrame: with no sync table every sample is a key frame, so the count equals the
	 * sample count.
	 */
	public int getKeyFrameCount()
	{
		if (index.sync == null)
			return index.sampleCount;
		return index.keyFrames.length;
	}

	/**
	 * Sample of the index-th key frame, -1 if there is no such key frame
	 */
	public long getKeyFrameSample(int keyFrameIndex)
	{
		if (keyFrameIndex < 0 || keyFrameIndex >= getKeyFrameCount())
			return -1;
		// Without a sync table key frame i is sample i.
		if (index.sync == null)
			return keyFrameIndex;
		return index.keyFrames[keyFrameIndex];
	}

	public long sampleToTimecode(long sample)
	{
		if (index.sampleCount <= 0 || sample < 0)
			return -1;
		// One past the last sample maps to the end of the last sample's duration, such as endTime
		// 400 in the buildTimes example; negative samples and empty tracks give -1.
		if (sample >= index.sampleCount)
			return index.endTime;
		return index.times[(int)sample];
	}

	/**
	 * The last sample that starts at or before the timecode
	 */
	public long timecodeToSample(long timecode)
	{
		if (index.sampleCount <= 0)
			return -1;
		int pos = Arrays.binarySearch(index.times, 0, index.sampleCount, timecode);
		if (pos < 0)
			pos = -pos - 2;
		else
		{
			// On an exact hit, samples sharing that start time are walked back to the first of
			// them: times 0, 10, 10, 20 and timecode 10 give 1.
			while (pos > 0 && index.times[pos-1] == timecode)
				pos--;
		}
		// A timecode before the first sample gives -1 from the formula above and is clamped to
		// sample 0.
		if (pos < 0)
			pos = 0;
		return pos;
	}

	public long timeMillisToTimecode(long timeMillis)
	{
		if (index.timescale <= 0)
			return -1;
		// Integer division truncates: 1500 ms at timescale 44100 gives 1500*44100/1000 = 66150.
		return (timeMillis * index.timescale) / 1000L;
	}

	public long timecodeToTimeMillis(long timecode)
	{
		if (index.timescale <= 0)
			return -1;
		// Timecode 66150 at timescale 44100 gives 1500 ms; -1 when the timescale is not positive.
		return (timecode * 1000L) / index.timescale;
	}

	/**
	 * Finds a key frame near a sample
	 * @param mode 1: at or before the sample, 2: at or after it, 3: the nearest one
	 * @return key frame sample or -1
	 */
	public long findKeySample(long sample, int mode)
	{
		if (index.sampleCount <= 0)
			return -1;
		// Out-of-range samples are clamped to the first or last sample before searching.
		if (sample < 0)
			sample = 0;
		if (sample >= index.sampleCount)
			sample = index.sampleCount - 1;

		long before = -1;
		// Linear scans: the backward one always runs, the forward one only when a later key frame
		// may be needed.
		for (long s=sample;s>=0;s--)
		{
			if (isKeyFrame(s))
			{
				before = s;
				break;
			}
		}
		long after = -1;
		if (mode != 1 || before < 0)
		{
			for (long s=sample;s<index.sampleCount;s++)
			{
				if (isKeyFrame(s))
				{
					after = s;
					break;
				}
			}
		}

		switch (mode)
		{
		case 2:
			return after >= 0 ? after : before;
		case 3:
			if (before < 0)
				return after;
			if (after < 0)
				return before;
			// Distances are measured in decode time and a tie goes to the earlier key frame: with
			// times of sample*10, key frames 0 and 30 and sample 14, 140 <= 160 picks 0.
			return (sampleToTimecode(sample) - sampleToTimecode(before)) <= (sampleToTimecode(after) - sampleToTimecode(sample)) ? before : after;
		// Mode 1 and any other mode prefer the key frame at or before, falling back to the next
		// one when none comes before.
		default:
			return before >= 0 ? before : after;
		}
	}

	/**
	 * The sample tables of a track resolved into per sample arrays
	 */
	static class TrackIndex
	{
		int sampleCount = 0;
		long timescale = 0;
		long endTime = 0;
		long[] times = new long[0];
		int[] sizes = new int[0];
		long[] offsets = new long[0];
		/**
		 * ctts and sync stay null when their tables are absent, which getCTTS and isKeyFrame read
		 * as all zero and all key frames.
		 */
		int[] ctts = null;
		int[] descs = null;
		boolean[] sync = null;
		int[] keyFrames = new int[0];
		long totalSize = 0;

		TrackIndex(QTAtomtrak trak)
		{
			// On early return every field keeps its empty default, so sampleCount is 0 and every
			// lookup reports no sample.
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				return;
			QTAtommdia mdia = trak.getMdiaAtom();
			QTAtomstbl stbl = mdia.getMinfAtom().getStblAtom();
			if (stbl == null)
				return;
			timescale = mdia.getTimescale();

			// The order matters: sampleCount comes from stts, the other arrays are sized by it,
			// and buildOffsets adds sizes to place samples within a chunk.
			buildTimes(stbl, mdia.getDuration());
			buildSizes(stbl);
			buildOffsets(stbl);
			buildCTTS(stbl);
			buildSync(stbl);
		}

		private void buildTimes(QTAtomstbl stbl, long duration)
		{
			IFastIntBuffer stts = stbl.getTimeToSample();
			if (stts == null)
				return;

			// Entries are read until get throws, a count is not positive or MAX_SAMPLES would be
			// passed; for buffers other than FastIntDirect the media duration also ends the loop.
			boolean direct = stts instanceof FastIntDirect;
			long[] t = new long[1024];
			int count = 0;
			long time = 0;
			for (int i=0;;i++)
			{
				int entryCount = 0;
				int delta = 0;
				try
				{
					entryCount = stts.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT);
					delta = stts.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION);
				}
				catch (Exception e)
				{
					break;
				}
				if (entryCount <= 0 || count + (long)entryCount > MAX_SAMPLES)
					break;
				if (count + entryCount > t.length)
					t = Arrays.copyOf(t, Math.max(t.length*2, count + entryCount));
				for (int j=0;j<entryCount;j++)
				{
					// Decode times are a running sum of the deltas: entries (3,100) and (2,50)
					// give times 0, 100, 200, 300, 350 and endTime 400.
					t[count++] = time;
					time += delta;
				}
				// tables read on demand give no end: the media duration marks it
				if (!direct && duration > 0 && time >= duration)
					break;
			}
			times = Arrays.copyOf(t, count);
			sampleCount = count;
			endTime = time;
		}

		private void buildSizes(QTAtomstbl stbl)
		{
			sizes = new int[sampleCount];
			// A positive stsz sample size means every sample has that size, and the per-sample
			// table is not read.
			long uniformSize = stbl.getSampleSize();
			if (uniformSize > 0)
			{
				Arrays.fill(sizes, (int)uniformSize);
				totalSize = uniformSize * sampleCount;
				return;
			}
			IFastIntBuffer stsz = stbl.getSampleSizes();
			if (stsz == null)
				return;
			for (int i=0;i<sampleCount;i++)
			{
				try
				{
					sizes[i] = stsz.get(i, 0);
					totalSize += sizes[i];
				}
				catch (Exception e)
				{
					// Samples after a failed read keep size 0.
					break;
				}
			}
		}

		private void buildOffsets(QTAtomstbl stbl)
		{
			offsets = new long[sampleCount];
			descs = new int[sampleCount];
			IFastIntBuffer stsc = stbl.getSampleToChunk();
			IFastLongBuffer stco = stbl.getChunkOffsets();
			if (stsc == null || stco == null)
				return;

			int sample = 0;
			// Walks the stsc entries. Each covers chunks from its first chunk up to the next
			// entry's first chunk, and an entry with no later one runs until the samples are used
			// up or stco has no more chunks.
			for (int i=0;sample<sampleCount;i++)
			{
				int firstChunk = 0;
				int samplesPerChunk = 0;
				int desc = 0;
				try
				{
					firstChunk = stsc.get(i, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK);
					samplesPerChunk = stsc.get(i, QTAtomstbl.SAMPLETOCHUNK_SAMPLESPERCHUNK);
					desc = stsc.get(i, QTAtomstbl.SAMPLETOCHUNK_SAMPLEDESCRIPTION);
				}
				catch (Exception e)
				{
					break;
				}
				if (firstChunk <= 0 || samplesPerChunk <= 0)
					break;

				long nextFirstChunk = Long.MAX_VALUE;
				try
				{
					int next = stsc.get(i+1, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK);
					// A following first chunk that is not larger is ignored, so the current entry
					// is treated as the last one.
					if (next > firstChunk)
						nextFirstChunk = next;
				}
				catch (Exception e)
				{
				}

				for (long chunk=firstChunk;chunk<nextFirstChunk && sample<sampleCount;chunk++)
				{
					long offset = 0;
					try
					{
						// stsc chunk numbers are one based, while stco is indexed from zero.
						offset = stco.get((int)(chunk-1), 0);
					}
					catch (Exception e)
					{
						// Setting sample to sampleCount ends both loops; samples not reached keep
						// offset 0.
						sample = sampleCount;
						break;
					}
					// Samples of a chunk lie back to back: stsc (1,2,1),(2,1,1), stco 1000, 2000
					// and sizes 10, 20, 30 give offsets 1000, 1010, 2000.
					for (int k=0;k<samplesPerChunk && sample<sampleCount;k++)
					{
						offsets[sample] = offset;
						// stsc description indices are one based and are stored zero based, with
						// an entry of 0 also stored as 0.
						descs[sample] = Math.max(desc-1, 0);
						offset += sizes[sample];
						sample++;
					}
				}
			}
		}

		private void buildCTTS(QTAtomstbl stbl)
		{
			IFastIntBuffer cttsValues = stbl.getCttsValues();
			if (cttsValues == null)
				return;
			ctts = new int[sampleCount];
			int sample = 0;
			for (int i=0;sample<sampleCount;i++)
			{
				int entryCount = 0;
				int offset = 0;
				try
				{
					entryCount = cttsValues.get(i, QTAtomstbl.CTTS_COUNT);
					offset = cttsValues.get(i, QTAtomstbl.CTTS_DURATION);
				}
				catch (Exception e)
				{
					break;
				}
				if (entryCount <= 0)
					break;
				// Expands the run-length pairs; samples past the end of the table keep offset 0.
				for (int j=0;j<entryCount && sample<sampleCount;j++)
					ctts[sample++] = offset;
			}
		}

		private void buildSync(QTAtomstbl stbl)
		{
			IFastLongBuffer stss = stbl.getSyncSamples();
			if (stss == null)
				return;
			sync = new boolean[sampleCount];
			int[] keys = new int[64];
			int keyCount = 0;
			long last = 0;
			for (int i=0;;i++)
			{
				long value = 0;
				try
				{
					value = stss.get(i, 0);
				}
				catch (Exception e)
				{
					break;
				}
				// stss numbers are one based, must rise strictly and must not exceed the sample
				// count; the first that breaks this ends the table, so 1, 5, 3 keeps samples 0 and
				// 4.
				if (value <= last || value > sampleCount)
					break;
				sync[(int)(value-1)] = true;
				if (keyCount >= keys.length)
					keys = Arrays.copyOf(keys, keys.length*2);
				keys[keyCount++] = (int)(value-1);
				last = value;
			}
			keyFrames = Arrays.copyOf(keys, keyCount);
		}
	}
}

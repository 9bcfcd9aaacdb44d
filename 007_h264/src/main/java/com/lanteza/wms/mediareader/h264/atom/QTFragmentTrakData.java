/*
 * Collects one track's per-sample values from successive movie fragments in growable arrays and
 * writes them out as stbl tables. Parsing appends durations, sizes, sync samples, composition
 * offsets and chunks. Chunk file offsets come either directly or later from fillChunkFileOffsets,
 * which QTAtommoof.setMdatFileOffset calls. flush then run-length codes the lists and hands them
 * to the stbl atom as buffers, which QTMediaCursor's TrackIndex reads like tables parsed from the
 * moov.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

/**
 * Sample tables of one track gathered from all movie fragments of a file; flushed into
 * the track's stbl atom once the file has been parsed.
 */
public class QTFragmentTrakData
{
	private int trakId = 0;
	/**
	 * Running sample count across fragments, changed only through incCurrentSample.
	 */
	private long currentSample = 0;

	/**
	 * timeToSample, sampleSizes and ctts are indexed by sample; the three chunk lists are indexed
	 * by chunk.
	 */
	private IntList timeToSample = new IntList();
	private IntList sampleSizes = new IntList();
	/**
	 * Zero-based numbers in any order, possibly repeated; flush sorts them and drops duplicates.
	 */
	private LongList syncSamples = new LongList();
	private IntList ctts = new IntList();
	private IntList chunkSampleCounts = new IntList();
	private IntList chunkSampleDescs = new IntList();
	private LongList chunkFileOffsets = new LongList();

	public QTFragmentTrakData(int trakId)
	{
		this.trakId = trakId;
	}

	public int getTrakId()
	{
		return trakId;
	}

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	public void addTimeToSample(int duration)
	{
		timeToSample.add(duration);
	}

	public void addSampleSize(int size)
	{
		sampleSizes.add(size);
	}

	/**
	 * @param sample zero based sample index of a sync sample
	 */
	public void addSyncSample(long sample)
	{
		syncSamples.add(sample);
	}

	public void addCTTS(int offset)
	{
		ctts.add(offset);
	}

	public void addChunk(int sampleCount, int sampleDescriptionIndex)
	{
		chunkSampleCounts.add(sampleCount);
		chunkSampleDescs.add(sampleDescriptionIndex);
	}

	public void addChunkFileOffset(long fileOffset)
	{
		chunkFileOffsets.add(fileOffset);
	}

	/**
	 * Gives the chunks that have no file offset yet consecutive offsets from startOffset on
	 * @return the file offset just past the last of these chunks
	 */
	public long fillChunkFileOffsets(long startOffset)
	{
		// Only chunks at or past chunkFileOffsets.size() are filled, so chunks that already have
		// offsets must come first. Start 1000, chunk counts 2 and 1, sizes 100, 200 and 50, and no
		// offsets yet give 1000 and 1300 and return 1350.
		long offset = startOffset;
		int firstSample = 0;
		for (int c=0;c<chunkSampleCounts.size();c++)
		{
			int count = chunkSampleCounts.get(c);
			if (c >= chunkFileOffsets.size())
			{
				chunkFileOffsets.add(offset);
				// Samples with no size recorded add nothing to the offset.
				for (int s=firstSample;s<firstSample+count && s<sampleSizes.size();s++)
					offset += sampleSizes.get(s);
			}
			firstSample += count;
		}
		return offset;
	}

	/**
	 * Writes the gathered tables into the stbl atom in the layout of stts/stsz/stss/ctts/stsc/co64
	 */
	public void flush(QTAtomstbl stbl)
	{
		// With no samples nothing is written and the stbl keeps the tables it had.
		if (stbl == null || sampleSizes.size() <= 0)
			return;

		// stts: run length coded durations
		{
			IntList entries = new IntList();
			for (int i=0;i<timeToSample.size();i++)
			{
				int duration = timeToSample.get(i);
				int n = entries.size();
				// entries holds (count, duration) pairs, and a duration equal to the last pair's
				// raises that pair's count: durations 10, 10, 20 give 2,10,1,20.
				if (n >= 2 && entries.get(n-1) == duration)
					entries.set(n-2, entries.get(n-2)+1);
				else
				{
					entries.add(1);
					entries.add(duration);
				}
			}
			IFastIntBuffer buf = new FastIntDirect();
			buf.setEntrySize(8);
			buf.setDataSize(4);
			buf.setData(entries.toBytes());
			stbl.setTimeToSample(buf);
		}

		// stsz
		{
			IFastIntBuffer buf = new FastIntDirect();
			buf.setEntrySize(4);
			buf.setDataSize(4);
			buf.setData(sampleSizes.toBytes());
			// Sample size 0 tells readers to use the per-sample table, which buildSizes in
			// QTMediaCursor checks first.
			stbl.setSampleSize(0);
			stbl.setSampleSizes(buf);
		}

		// stss: one based sample numbers
		if (syncSamples.size() > 0)
		{
			long[] sorted = syncSamples.toArray();
			java.util.Arrays.sort(sorted);
			LongList entries = new LongList();
			long last = -1;
			for (int i=0;i<sorted.length;i++)
			{
				if (sorted[i] == last)
					continue;
				last = sorted[i];
				// Written one based as stss expects: 4, 0, 4 sort to 0, 4, 4 and become 1, 5.
				entries.add(sorted[i]+1);
			}
			IFastLongBuffer buf = new FastLongDirect();
			buf.setEntrySize(4);
			buf.setDataSize(4);
			buf.setData(entries.toBytes(4));
			stbl.setSyncSamples(buf);
		}

		// ctts: run length coded offsets
		boolean haveCTTS = false;
		// A ctts table is set only when some offset is nonzero; otherwise none is set here.
		for (int i=0;i<ctts.size();i++)
		{
			if (ctts.get(i) != 0)
			{
				haveCTTS = true;
				break;
			}
		}
		if (haveCTTS)
		{
			IntList entries = new IntList();
			for (int i=0;i<ctts.size();i++)
			{
				int offset = ctts.get(i);
				int n = entries.size();
				if (n >= 2 && entries.get(n-1) == offset)
					entries.set(n-2, entries.get(n-2)+1);
				else
				{
					entries.add(1);
					entries.add(offset);
				}
			}
			IFastIntBuffer buf = new FastIntDirect();
			buf.setData(entries.toBytes());
			buf.setEntrySize(8);
			buf.setDataSize(4);
			stbl.setCttsValues(buf);
		}

		// stsc: first chunk (one based), samples per chunk, sample description (one based)
		{
			IntList entries = new IntList();
			for (int c=0;c<chunkSampleCounts.size();c++)
			{
				int count = chunkSampleCounts.get(c);
				// Descriptions below 1 are written as 1.
				int desc = Math.max(chunkSampleDescs.get(c), 1);
				int n = entries.size();
				// A chunk with the same count and description as the last entry is covered by it:
				// counts 5, 5, 3 with description 1 give (1,5,1) and (3,3,1).
				if (n >= 3 && entries.get(n-2) == count && entries.get(n-1) == desc)
					continue;
				entries.add(c+1);
				entries.add(count);
				entries.add(desc);
			}
			IFastIntBuffer buf = new FastIntDirect();
			buf.setEntrySize(12);
			buf.setDataSize(4);
			buf.setData(entries.toBytes());
			stbl.setSampleToChunk(buf);
		}

		// co64
		{
			IFastLongBuffer buf = new FastLongDirect();
			buf.setEntrySize(8);
			buf.setDataSize(8);
			// Every chunk offset is written as an 8-byte entry, so offsets beyond 32 bits are
			// kept.
			buf.setData(chunkFileOffsets.toBytes(8));
			stbl.setChunkOffsets(buf);
		}
	}

	/**
	 * Growable int array that doubles from 64 entries.
	 */
	static class IntList
	{
		private int[] data = new int[64];
		private int size = 0;

		void add(int value)
		{
			if (size >= data.length)
				data = java.util.Arrays.copyOf(data, data.length*2);
			data[size++] = value;
		}

		int get(int index)
		{
			return data[index];
		}

		void set(int index, int value)
		{
			data[index] = value;
		}

		int size()
		{
			return size;
		}

		/**
		 * Four bytes per value, most significant first, in the order the values were added.
		 */
		byte[] toBytes()
		{
			byte[] ret = new byte[size*4];
			for (int i=0;i<size;i++)
			{
				int v = data[i];
				ret[i*4] = (byte)(v >> 24);
				ret[i*4+1] = (byte)(v >> 16);
				ret[i*4+2] = (byte)(v >> 8);
				ret[i*4+3] = (byte)v;
			}
			return ret;
		}
	}

	static class LongList
	{
		private long[] data = new long[64];
		private int size = 0;

		void add(long value)
		{
			if (size >= data.length)
				data = java.util.Arrays.copyOf(data, data.length*2);
			data[size++] = value;
		}

		long get(int index)
		{
			return data[index];
		}

		int size()
		{
			return size;
		}

		long[] toArray()
		{
			return java.util.Arrays.copyOf(data, size);
		}

		/**
		 * Writes the low width bytes of each value, most significant first.
		 */
		byte[] toBytes(int width)
		{
			byte[] ret = new byte[size*width];
			for (int i=0;i<size;i++)
			{
				long v = data[i];
				for (int b=width-1;b>=0;b--)
				{
					ret[i*width+b] = (byte)(v & 0xff);
					v >>= 8;
				}
			}
			return ret;
		}
	}
}

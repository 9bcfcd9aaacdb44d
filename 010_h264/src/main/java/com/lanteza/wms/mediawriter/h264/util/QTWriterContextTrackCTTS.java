/*
 * Builds ctts rows by run-length coding. Equal consecutive offsets only raise the current count,
 * and a row of a 4-byte count and a 4-byte offset is written when the offset changes or on flush.
 * Example: offsets 0, 0, 5, 5, 5 give the rows (2, 0) and (3, 5).
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;

/**
 * Composition time offsets (ctts): run length coded rows of sample count and offset
 */
public class QTWriterContextTrackCTTS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 1024*4;
	public static final int BYTESPERROW = 8;
	public static final String TYPESTR = "ctts";

	private boolean firstSample = true;
	private boolean allZero = true;
	private long currentOffset = 0;
	private long currentCount = 0;

	public QTWriterContextTrackCTTS(QTWriterContextTrack qtwctrack)
	{
		super(qtwctrack, ROWSPERBLOCK, BYTESPERROW);
	}

	private final void writeRow()
	{
		BufferUtils.longToByteArray(currentCount, block, currRow*bytesPerRow+0, 4);
		BufferUtils.longToByteArray(currentOffset, block, currRow*bytesPerRow+4, 4);
		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, TYPESTR, currRow*bytesPerRow);
			currRow = 0;
		}
	}

	@Override
	public void flush()
	{
		if (!firstSample)
			writeRow();
		// The next offset then starts a new run, even if it equals the last one.
		firstSample = true;
	}

	public void addOffset(long offset)
	{
		// Never reset, not even by flush.
		if (offset != 0)
			allZero = false;

		if (firstSample)
		{
			currentOffset = offset;
			currentCount = 1;
			firstSample = false;
		}
		else if (offset != currentOffset)
		{
			writeRow();
			currentOffset = offset;
			currentCount = 1;
		}
		else
			currentCount++;
	}

	/**
	 * True if every sample added has a zero composition offset
	 */
	public boolean isAllZero()
	{
		return allZero;
	}
}

/*
 * Extends a time map record with the chunk index range and duration it covers, so spans can be
 * ordered and compared in any time scale through getTime.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.TimeMapRecord;

/**
 * A run of chunks of one store that follow each other without a time reset: it starts at a time map
 * record and covers the chunks startIndex..endIndex for duration milliseconds.
 */
public class DvrChunkSpan extends TimeMapRecord
{
	/**
	 * Plain public fields that stay zero until the builder of the span sets them; create copies
	 * only the times and the name.
	 */
	public long duration = 0;
	public long startIndex = 0;
	public long endIndex = 0;

	public DvrChunkSpan()
	{
	}

	/**
	 * New span starting at the given time map record (its times are copied).
	 */
	public static DvrChunkSpan create(TimeMapRecord record)
	{
		DvrChunkSpan span = new DvrChunkSpan();
		if (record != null)
		{
			span.dvrTime = record.dvrTime;
			span.packetTimecode = record.packetTimecode;
			span.utcTimecode = record.utcTimecode;
			span.name = record.name;
		}
		return span;
	}

	public String toString()
	{
		return "{span " + super.toString() + " duration:" + duration + " index:" + startIndex + "-" + endIndex + "}";
	}
}

/*
 * Collects one store's chunk spans in the order they are added, plus a sorted set of gaps, and
 * merges both into one time-ordered list for a chosen time scale. getGaps returns the set itself,
 * so callers that add to it change this object.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The chunk spans of one store (in recording order) and the gaps found in them when the stores of
 * a multi-bitrate playlist are aligned.
 */
public class DvrChunkSpans
{
	public String identifier = null;
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();

	private final List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public int size()
	{
		return spans.size();
	}

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public DvrChunkSpan getFirstSpan()
	{
		if (spans.isEmpty())
			return null;
		return spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		if (spans.isEmpty())
			return null;
		return spans.get(spans.size() - 1);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	/**
	 * Spans and gaps in time order of the given time scale; at the same time a gap comes before a span.
	 */
	public List<Object> getSpansAndGaps(IDvrConstants.DvrTimeScale timeScale)
	{
		List<Object> result = new ArrayList<Object>();

		// The merge assumes spans were added in ascending time and walks the gaps in the set's own
		// order. Example: spans at 0 and 5000 with a gap at 5000 give span 0, gap, span 5000; gaps
		// after the last span are appended at the end.
		List<DvrSpanGap> gapList = new ArrayList<DvrSpanGap>(gaps);
		int gapIndex = 0;
		for (DvrChunkSpan span : spans)
		{
			long spanTime = span.getTime(timeScale);
			while (gapIndex < gapList.size() && gapList.get(gapIndex).startTime <= spanTime)
			{
				result.add(gapList.get(gapIndex));
				gapIndex++;
			}
			result.add(span);
		}

		while (gapIndex < gapList.size())
		{
			result.add(gapList.get(gapIndex));
			gapIndex++;
		}

		return result;
	}

	public String toString()
	{
		return "{spans " + identifier + " spans:" + spans + " gaps:" + gaps + "}";
	}
}

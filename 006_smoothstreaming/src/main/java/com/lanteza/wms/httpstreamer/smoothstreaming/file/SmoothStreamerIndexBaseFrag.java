/*
 * Public fields written directly by the indexer; getFragment ends a fragment at the next one's
 * timecode unless endTimecode is set.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * One fragment of an indexed file track: its start timecode and, for the last fragment of a
 * trimmed range, its end timecode (-1 when it runs to the end of the track), both in the
 * manifest timescale.
 */
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long endTimecode = -1;
}

/*
 * Holds the chunk group duration and derives a chunk group identifier from a chunk's start
 * timecode.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunker
{
	public int getChunkGroupDuration();
	public void setChunkGroupDuration(int chunkGroupDuration);
	public String determineChunkGroupIdentifier(long chunkStartTimecode);
}

/*
 * Groups DVR chunks into fixed-length time buckets by flooring a chunk's start time to a multiple
 * of chunkGroupDuration seconds, and names each bucket by its hours, minutes and seconds.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker
{
	protected DvrStreamStoreBase streamStore = null;
	private int chunkGroupDuration = 600;

	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDuration)
	{
		this.streamStore = streamStore;
		this.chunkGroupDuration = chunkGroupDuration;
		// Durations of 5 or less are replaced by 600 with a warning; setChunkGroupDuration stores
		// its value without this check.
		if (chunkGroupDuration <= 5)
		{
			String warning = String.format(FileChunk.lastIndexOf(-2 - -54, ""), chunkGroupDuration, 600);
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(warning);
			this.chunkGroupDuration = 600;
		}
	}

	public String determineChunkGroupIdentifier(long chunkStartTimecode)
	{
		long groupTime = calculateChunkGroupTime(chunkStartTimecode);
		// With a duration of 60, a timecode of 3,725,000 ms gives group time 3720 s, so hours 1,
		// minutes 2, seconds 0.
		long hours = (groupTime / 60 / 60);
		long minutes = (groupTime % (60 * 60)) / 60;
		long seconds = groupTime % 60;
		return String.format(Base64.endsWith("", 215 / 70), hours, minutes, seconds);
	}

	public long calculateChunkGroupTime(long chunkStartTimecode)
	{
		// The timecode is in milliseconds; integer division floors it to whole seconds and then to
		// the start of its bucket.
		long chunkTime = chunkStartTimecode / 1000;
		long chunkGroupTime = (chunkTime / chunkGroupDuration) * chunkGroupDuration;
		return chunkGroupTime;
	}

	public int getChunkGroupDuration()
	{
		return chunkGroupDuration;
	}

	public void setChunkGroupDuration(int chunkGroupDuration)
	{
		this.chunkGroupDuration = chunkGroupDuration;
	}

}

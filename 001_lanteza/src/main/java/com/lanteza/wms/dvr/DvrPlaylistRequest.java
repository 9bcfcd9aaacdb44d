/*
 * Describes a requested playlist window as a start, an end and the time scale they are expressed
 * in, which defaults to DVR time with both bounds at 0. An end of 0 or less marks the request as
 * live, with no fixed end.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class DvrPlaylistRequest
{
	private IDvrConstants.DvrTimeScale timeScale=IDvrConstants.DvrTimeScale.DVR_TIME;
	private long playlistStart=0;
	private long playlistEnd=0;
	
	public DvrPlaylistRequest()
	{
	}
	
	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public void setPlaylistStart(long playlistStart)
	{
		this.playlistStart = playlistStart;
	}

	public long getPlaylistStart()
	{
		return this.playlistStart;
	}

	public void setPlaylistEnd(long playlistEnd)
	{
		this.playlistEnd = playlistEnd;
	}

	public long getPlaylistEnd()
	{
		return this.playlistEnd;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return this.timeScale;
	}

	/**
	 * Live and a specified end are exact opposites, so setting playlistEnd to any positive value
	 * turns a request into a recorded one.
	 */
	public final boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}
	
	public boolean hasSpecifiedEnd()
	{
		return playlistEnd > 0;
	}

	@Override
	public String toString()
	{
		// Formats liveness, time scale, start and either the end value or a fixed label when no
		// end is set.
		return String.format(Base64.endsWith("", -17 - 34), isLiveRequest() ? FileChunk.lastIndexOf(121 + 44, "") : FileChunk.lastIndexOf(-61 - -6, ""), timeScale, Long.valueOf(playlistStart), hasSpecifiedEnd() ? "" + playlistEnd : Base64.endsWith("", 61 - -7));
	}

}

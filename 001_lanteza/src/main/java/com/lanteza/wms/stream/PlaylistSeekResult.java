/*
 * Carries a seek's input and results between the reader and its caller. The reader fills the main
 * result in one call and sets the video position separately.
 */
package com.lanteza.wms.stream;

/**
 * The outcome of a media reader seek: the stream position to continue reading from (and the
 * position of the video key frame, when the reader tracks it apart), the timecode found for
 * the requested (search) timecode, the packet type found there and the reader's flags.
 */
public class PlaylistSeekResult
{
	protected long searchTimecode = 0;
	protected long resultTimecode = 0;
	/**
	 * Stays -1 until a reader sets a separate video result.
	 */
	protected long resultVideoTimecode = -1;
	protected int resultType = 0;
	protected int resultFlags = 0;
	protected IMediaReaderStreamPosition streamPos = null;
	protected IMediaReaderStreamPosition videoStreamPos = null;

	/**
	 * The result timecode starts equal to the search timecode, so a seek that never calls
	 * setResults reports the requested position.
	 */
	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
		this.resultTimecode = searchTimecode;
	}

	/**
	 * Leaves the video timecode and video position as they were set before.
	 */
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int resultType, int resultFlags)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
		this.resultType = resultType;
		this.resultFlags = resultFlags;
	}

	/**
	 * Changes only the search timecode; the result fields keep their values.
	 */
	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}
}

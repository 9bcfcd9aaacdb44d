/*
 * Holds the options and counters for parsing one container: which track kinds to parse, the index
 * buffer size, and the reader that index tables may read from on demand. The parse reads these
 * getters and raises the reference count each time a table keeps using the index reader.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Settings and counters shared by the parse of one media container
 */
public class QTParseContext
{
	private int clientId = -1;
	private int indexBufferSize = 0;
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;
	private IRandomAccessReader indexFilePtr = null;
	/**
	 * Starts at zero, and only incIndexRefCount changes it.
	 */
	private int indexRefCount = 0;

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}

	/**
	 * Reader index tables may be read from on demand instead of being loaded (null: load them)
	 */
	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	/**
	 * Number of index tables that still read from the index reader after the parse
	 */
	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}
}

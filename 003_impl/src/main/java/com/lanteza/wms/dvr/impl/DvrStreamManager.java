/*
 * Picks the store class for each versioned stream name and hooks loading of archived recordings
 * into stream start.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.stream.IMediaStream;

/**
 * The DVR stream manager of a live stream: its stores record into the DVR store folder,
 * or, on a repeater edge, take their chunks from the origin.
 */
public class DvrStreamManager extends DvrStreamManagerBase
{
	@Override
	protected IDvrStreamStore constructStreamStore(String versionedStreamName)
	{
		// isRepeaterEdge selects DvrRepeaterStreamStore; every other manager gets a
		// DvrRecordableStreamStore.
		if (isRepeaterEdge)
			return new DvrRepeaterStreamStore(this, versionedStreamName);
		return new DvrRecordableStreamStore(this, versionedStreamName);
	}

	/**
	 * When the stream starts, the recordings loader of the configured class loads the stream's
	 * archived recordings from the store folder.
	 */
	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
		// A new loader is built on every start, after the base start has run. A null result skips
		// loading entirely.
		IDvrRecordingsLoader recordingsLoader = DvrRecordingsLoaderFactory.createInstance(this, dvrRecordingsLoaderClass);
		if (recordingsLoader != null)
		{
			// The directory and file system class are set before loadArchivedRecordings is called,
			// and that call is made on this thread.
			recordingsLoader.setDvrStorageDirectory(getDvrStorageDir());
			recordingsLoader.setFileSystemClass(getDvrFileSystemClass());
			recordingsLoader.loadArchivedRecordings();
		}
	}
}

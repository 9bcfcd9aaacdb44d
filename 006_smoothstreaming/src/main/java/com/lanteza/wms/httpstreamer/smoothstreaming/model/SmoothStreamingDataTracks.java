/*
 * Wraps the list of data tracks so every access runs under the supplied lock. A null lock gets a
 * private one.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The data tracks of a live stream, guarded by the lock of the stream's manifest.
 */
public class SmoothStreamingDataTracks
{
	private Object lock = null;
	private List<SmoothStreamingDataTrack> dataTracks = new ArrayList<SmoothStreamingDataTrack>();

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock == null ? new Object() : lock;
	}

	public int getDataTrackCount()
	{
		synchronized(lock)
		{
			return dataTracks.size();
		}
	}

	// a copy of the track list, safe to iterate
	public List<SmoothStreamingDataTrack> getDataTracks()
	{
		synchronized(lock)
		{
			// The copy is shallow: only the list is new, and the track objects in it are shared.
			return new ArrayList<SmoothStreamingDataTrack>(dataTracks);
		}
	}
}

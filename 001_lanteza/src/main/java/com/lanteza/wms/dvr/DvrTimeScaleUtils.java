/*
 * Converts playlist requests given in packet or UTC time into a new request in DVR time through a
 * time map. Requests already in DVR time are returned unchanged.
 */
package com.lanteza.wms.dvr;

/**
 * Converts playlist requests given in packet or UTC time into DVR time.
 */
public class DvrTimeScaleUtils
{
	/**
	 * @return the request in DVR time (the request itself when it already is), or null if it can't be converted
	 */
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		if (request == null)
			return null;

		IDvrConstants.DvrTimeScale timeScale = request.getTimeScale();
		// A null time scale counts as DVR time, and the same request object is returned without
		// being copied.
		if (timeScale == null || timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
			return request;

		if (timeMap == null)
			return null;

		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);

		long start = request.getPlaylistStart();
		long dvrStart = 0;
		// A start of 0 or less is not converted and stays 0.
		if (start > 0)
			dvrStart = timeMap.toDvr(start, timeScale);
		dvrRequest.setPlaylistStart(dvrStart);

		if (request.hasSpecifiedEnd())
		{
			long dvrEnd = timeMap.toDvr(request.getPlaylistEnd(), timeScale);
			// the end stays specified
			dvrRequest.setPlaylistEnd(Math.max(Math.max(dvrEnd, dvrStart), 1));
		}

		return dvrRequest;
	}

	/**
	 * @return the request in DVR time of the store's manifest, or null if it can't be converted
	 */
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		if (store == null)
			return null;

		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return null;

		// A null time map makes the other overload return null, unless the request is already in
		// DVR time.
		return convertToDvrTimeScale(manifest.getTimeMap(), request);
	}
}

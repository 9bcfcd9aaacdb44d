/*
 * Builds a DvrPlaylistRequest whose start comes from the first manifest entry of a stream store,
 * read in the requested time scale. With several stores, the latest of those starts wins. The
 * public entry points ignore the context and HTTP parameters and always use DVR_TIME. Subclasses
 * override them and reuse the protected helpers.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.List;
import java.util.Map;

/**
 * Makes the DVR playlist request of an HTTP playlist request. The base delegate asks for everything
 * available: from the start of the oldest chunk still recorded, with no end (a live request).
 * Subclasses apply the HTTP request parameters.
 */
public class DvrBasePlaylistRequestDelegate
{
	public DvrBasePlaylistRequestDelegate()
	{
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, Map<String, String> httpRequestParams)
	{
		// The context and parameters are unused here; overriding delegates read them.
		return getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStore);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> streamStores, Map<String, String> httpRequestParams)
	{
		return getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, streamStores);
	}

	/**
	 * Request from the start of the first chunk of the store, without end.
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore streamStore)
	{
		DvrPlaylistRequest request = new DvrPlaylistRequest(timeScale);
		request.setPlaylistStart(getFirstAvailableTime(timeScale, streamStore));
		return request;
	}

	/**
	 * Request from the latest first chunk start of the stores (the time from which all of them have chunks), without end.
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> streamStores)
	{
		DvrPlaylistRequest request = new DvrPlaylistRequest(timeScale);
		// Starts at 0, so a null or empty list, or stores without entries, give a start of 0.
		long start = 0;
		if (streamStores != null)
		{
			for (IDvrStreamStore store : streamStores)
				start = Math.max(start, getFirstAvailableTime(timeScale, store));
		}
		request.setPlaylistStart(start);
		return request;
	}

	private final long getFirstAvailableTime(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore streamStore)
	{
		// Each missing step (store, manifest or first entry) returns 0 instead of failing.
		if (streamStore == null)
			return 0;

		IDvrManifest manifest = streamStore.getManifest();
		if (manifest == null)
			return 0;

		// Entries of type 9 are looked up when the store has video, otherwise type 8.
		DvrManifestEntry first = manifest.getFirstEntry(streamStore.hasVideo() ? 9 : 8);
		if (first == null)
			return 0;

		// Any scale other than PACKET_TIME and UTC_TIME, including DVR_TIME, uses the start
		// timecode.
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return first.getPacketStartTime();
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return first.getUtcStartTime();
		return first.getStartTimecode();
	}

	/**
	 * The DVR properties of the application instance of the HTTP context (empty properties if there are none).
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties dvrProperties = null;
		if (appContext != null)
		{
			IApplicationInstance appInstance = appContext.getAppInstance();
			if (appInstance != null)
				dvrProperties = appInstance.getDvrProperties();
		}

		// Callers always get a non-null object, so they can read settings without null checks.
		if (dvrProperties == null)
			dvrProperties = new WMSProperties();

		return dvrProperties;
	}
}

/*
 * Per-client session that caches one index per URL id and builds it on demand, either as a live
 * index or as a file index bounded by a play window. It closes every cached index on shutdown. It
 * tracks playback position from delivered chunks and logs a seek when VOD chunk indices jump. It
 * also remembers which ids have already had their first ABST request. Position updates use the
 * inherited lock; the ABST id set uses its own monitor.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase {
	/**
	 * Indexes keyed by URL id; the first index cached for an id is returned for every later lookup
	 * with that id.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap();
	/**
	 * -1 means no VOD chunk seen yet, so the first chunk is never treated as a seek.
	 */
	private long lastChunkIndex = -1L;
	private Set<String> firstABSTRequests = new HashSet();

	public HTTPStreamerSessionSanJose() {
		this.connectionHolder.setConnectionType(4);
		setSessionProtocol(2);

		// Session timeout of 20000 ms.
		setSessionTimeout(20000);
	}

	private final void closeAllIndexes() {
		// Copies and clears the map under its monitor, then closes outside it so slow close calls
		// do not hold the map.
		List<IHTTPStreamerSanJoseIndex> indexesCopy = new ArrayList<>();
		synchronized (this.indexes) {
			indexesCopy.addAll(this.indexes.values());
			this.indexes.clear();
		}
		for (IHTTPStreamerSanJoseIndex index : indexesCopy)
			index.close();
	}

	public void shutdown() {
		// Indexes close before the base shutdown; disconnect logging happens only for validated
		// sessions.
		closeAllIndexes();
		super.shutdown();
		if (!isValidated())
			return;

		updateLoggingValues();
		WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.endsWith("", 37 - 12), "disconnect", 200, getSessionId());
		clearLoggingValues();
	}

	public boolean containsIndex(String urlId)
	{
		return this.indexes.containsKey(urlId);
	}

	/**
	 * Builds a live index with play start 0 and duration -1, opening and indexing it; on any
	 * failure the partly built index is closed, close errors are ignored and null is returned.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamName, String appName, String urlId) {
		IHTTPStreamerSanJoseIndex tmpIndex = null;
		boolean success = false;
		try {
			tmpIndex = new HTTPStreamerSanJoseLiveIndex();
			tmpIndex.init(appCtx, httpSession, streamName, appName, urlId, 0L, -1L);
			tmpIndex.open();
			tmpIndex.indexFile(httpSession);
			success = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.endsWith("", 15 * 5) + e.toString());
		}

		if (!success)
		{
			try
			{
				if (tmpIndex != null)
					tmpIndex.close();
			}
			catch (Exception ignored)
			{
			}

			tmpIndex = null;
		}

		return tmpIndex;
  }

	/**
	 * A failed creation is not cached, so the next call for the same id tries again.
	 */
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamName, String appName, String urlId) {
		IHTTPStreamerSanJoseIndex foundIndex = null;
		IHTTPStreamerSanJoseIndex index = this.indexes.get(urlId);
		if (index == null) {
			index = createIndexLive(appCtx, httpSession, streamName, appName, urlId);
			if (index == null)
				return foundIndex;
			this.indexes.put(urlId, index);
		}
		foundIndex = index;

		return foundIndex;
  }

	/**
	 * Returns the cached index for urlId if present, ignoring this call's play window; otherwise
	 * it builds a file index with the given window. The index is cached only after open and
	 * indexFile succeed, and failure returns null.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamName, String appName, String urlId, long playStart, long playDuration)
	{
		IHTTPStreamerSanJoseIndex foundIndex = null;
		appCtx.getAppInstance();
		IHTTPStreamerSanJoseIndex index = this.indexes.get(urlId);
		if (index == null)
		{
			boolean success = false;
			try
			{
				index = new HTTPStreamerSanJoseIndex();
				index.init(appCtx, httpSession, streamName, appName, urlId, playStart, playDuration);
				index.open();
				index.indexFile(httpSession);
				this.indexes.put(urlId, index);
				success = true;
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(FileChunk.lastIndexOf(-37 - 30, "") + e.toString());
			}

			if (!success)
			{
				try
				{
					if (index != null)
						index.close();
				}
				catch (Exception ignored)
				{
				}

				index = null;
			}
			if (index == null)
				return foundIndex;
		}
		foundIndex = index;

		return foundIndex;
  }

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 19 - -36), "http (sanjose)");
	}

	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk != null)
			synchronized (this.lock) {
				setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}
	}

	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk) {
		if (chunk != null)
			synchronized (this.lock) {
				long curIndex = chunk.getChunkIndex();
				long curStart = chunk.getStartTimecode();
				long curDuration = chunk.getDuration();

				// A gap in chunk numbers counts as a seek: after chunk 4, chunk 7 moves the
				// position to its start and logs a seek, while chunk 5 does not. Either way the
				// position then ends at start plus duration.
				if ((this.lastChunkIndex >= 0L) && (curIndex != this.lastChunkIndex + 1L)) {
					setStreamPosition(curStart);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, Base64.endsWith("", -37 - -1), "seek", 200, this.stream.getName());
				}

				this.lastChunkIndex = curIndex;

				setStreamPosition(curStart + curDuration);
			}
	}

	/**
	 * True until addFirstABSTRequest has been called with the same id.
	 */
	public boolean isFirstABSTRequest(String id)
	{
		synchronized (this.firstABSTRequests) {
			return !this.firstABSTRequests.contains(id);
		}
	}

	public void addFirstABSTRequest(String id) {
		synchronized (this.firstABSTRequests) {
			this.firstABSTRequests.add(id);
		}
	}
}

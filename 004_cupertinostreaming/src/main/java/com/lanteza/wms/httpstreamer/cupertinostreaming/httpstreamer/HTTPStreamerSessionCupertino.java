/*
 * Holds the VOD indexes that one player session has opened and tracks its play position from the
 * chunks it is served. getIndex returns a cached index or builds one in four steps (create, init,
 * open, indexFile), reporting each step to the Cupertino streamer context's VOD listeners. The
 * index map is guarded by its own monitor, while position tracking uses the base class lock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.MediaListUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Cupertino (HTTP live streaming) player session: holds the VOD indexes it has opened,
 * one per stream name and play range, and follows the chunks it is served for logging.
 */
public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase
{
	/**
	 * Keyed by "streamName|playStart|playDuration". Only getIndex adds entries and only
	 * closeAllIndexes removes them.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	/**
	 * Chunk index of the last VOD chunk logged, or -1 until the first one arrives.
	 */
	private long lastChunkIndex = -1L;

	public HTTPStreamerSessionCupertino()
	{
		super();
		connectionHolder.setConnectionType(2);
		setSessionProtocol(1);
		setSessionTimeout(20000);
	}

	private final void closeAllIndexes()
	{
		// The map is copied and cleared under the lock, but the indexes are closed outside it, so
		// slow close calls and listener callbacks never hold the lock.
		List<IHTTPStreamerCupertinoIndex> indexesCopy = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized(indexes)
		{
			indexesCopy.addAll(indexes.values());
			indexes.clear();
		}

		for (IHTTPStreamerCupertinoIndex index : indexesCopy)
		{
			try
			{
				// A failing close is logged and does not stop the others, and the index is
				// reported destroyed either way.
				index.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).error(e.toString());
			}
			notifyDestroy(index);
		}
	}

	private final void notifyDestroy(IHTTPStreamerCupertinoIndex index)
	{
		IHTTPStreamerApplicationContext appContext = index.getApplicationContext();
		// Only an HTTPStreamerApplicationContextCupertinoStreamer context has VOD listeners to
		// notify; other contexts are skipped.
		if (appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnDestroy(index);
	}

	@Override
	public void shutdown()
	{
		closeAllIndexes();
		super.shutdown();
	}

	/**
	 * Tells whether the named VOD resource (media list or media file) can be found.
	 */
	public static boolean doesFileExist(IHTTPStreamerApplicationContext appContext, String streamName, String streamExt, String resolvedName)
	{
		IApplicationInstance appInstance = appContext.getAppInstance();
		if (appInstance == null || resolvedName == null)
			return false;

		// When the reader content type for the extension is 2, the resource exists only if the
		// name parses as a media list, and the file checks below are skipped.
		if (appInstance.getMediaReaderContentType(streamExt) == 2)
			return MediaListUtils.parseMediaList(appInstance, resolvedName, streamExt, null) != null;

		File file = new File(resolvedName);
		// A relative name is resolved against the stream storage path. With no storage path the
		// resource cannot be found.
		if (!file.isAbsolute())
		{
			String storagePath = appInstance.getStreamStoragePath();
			if (storagePath == null)
				return false;
			file = new File(storagePath, resolvedName);
		}
		// isFile rejects directories. Failing that, the extension is appended, so "clip" with
		// extension "mp4" is tried as "clip.mp4", and for that name any existing path counts.
		if (file.isFile())
			return true;

		if (streamExt != null && streamExt.length() > 0)
		{
			File fileExt = new File(file.getPath() + '.' + streamExt);
			if (fileExt.exists())
				return true;
		}
		return false;
	}

	public boolean containsIndex(String indexKey)
	{
		synchronized(indexes)
		{
			return indexes.containsKey(indexKey);
		}
	}

	/**
	 * Returns this session's index of a VOD resource for a play range, creating, opening and
	 * indexing it the first time (a media list gives a playlist index, a file a file index).
	 */
	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String resolvedName, long playStart, long playDuration)
	{
		// For stream "clip.mp4", start 0 and duration 30000 the key is "clip.mp4|0|30000". The
		// same stream with another range gets its own index.
		String indexKey = streamName + '|' + playStart + '|' + playDuration;

		IHTTPStreamerCupertinoIndex index = null;
		synchronized(indexes)
		{
			index = indexes.get(indexKey);
		}
		// The fast path only reads under the lock. The slow build below runs unlocked, so two
		// requests can build the same index at the same time.
		if (index != null)
			return index;

		IApplicationInstance appInstance = appContext.getAppInstance();
		HTTPStreamerApplicationContextCupertinoStreamer cupertinoContext = null;
		if (appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			cupertinoContext = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;

		String userAgent = getUserAgent();
		String uriFileName = getUri();
		String queryString = getQueryStr();

		boolean success = false;
		try
		{
			// Content type 2 for the extension selects HTTPStreamerCupertinoIndexPlaylist; any
			// other value selects HTTPStreamerCupertinoIndexFile.
			if (appInstance.getMediaReaderContentType(streamExt) == 2)
				index = new HTTPStreamerCupertinoIndexPlaylist();
			else
				index = new HTTPStreamerCupertinoIndexFile();

			// Each notice follows the step it names, so onCreate comes before init. A step that
			// throws stops all later steps and notices.
			if (cupertinoContext != null)
				cupertinoContext.notifyVODListenerOnCreate(index, appContext, httpSession, userAgent, uriFileName, queryString);

			index.init(appContext, httpSession, streamName, streamExt, resolvedName, playStart, playDuration);
			if (cupertinoContext != null)
				cupertinoContext.notifyVODListenerOnInit(index, appContext, httpSession, userAgent, uriFileName, queryString);

			index.open();
			if (cupertinoContext != null)
				cupertinoContext.notifyVODListenerOnOpen(index, appContext, httpSession, userAgent, uriFileName, queryString);

			index.indexFile(httpSession);
			if (cupertinoContext != null)
				cupertinoContext.notifyVODListenerOnIndex(index, appContext, httpSession, userAgent, uriFileName, queryString);

			success = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).warn(e.toString());
		}

		// A failed build is closed quietly and reported destroyed, and the caller gets null.
		// Nothing is cached, so the next request tries again.
		if (!success)
		{
			if (index != null)
			{
				try
				{
					index.close();
				}
				catch (Exception e)
				{
				}
				notifyDestroy(index);
			}
			return null;
		}

		IHTTPStreamerCupertinoIndex prevIndex = null;
		// Checks again under the lock. If another thread stored an index for this key in the
		// meantime, that index wins, and the one built here is closed and reported destroyed.
		synchronized(indexes)
		{
			prevIndex = indexes.get(indexKey);
			if (prevIndex == null)
				indexes.put(indexKey, index);
		}
		if (prevIndex != null)
		{
			index.close();
			notifyDestroy(index);
			index = prevIndex;
		}

		return index;
	}

	/**
	 * Follows the play position through the chunks of a live stream.
	 */
	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;
		// Live chunks only move the position to the chunk's end: a start of 60000 plus a duration
		// of 10000 sets 70000. lastChunkIndex is not touched.
		synchronized(lock)
		{
			setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
		}
	}

	/**
	 * Follows the play position through the chunks of a VOD resource; a chunk that does not
	 * follow the previous one is a seek.
	 */
	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;
		synchronized(lock)
		{
			long curIndex = chunk.getChunkIndex();
			long curStart = chunk.getStartTimecode();
			long curDuration = chunk.getDuration();

			// Only a break in chunk indexes sets the start first. After chunk 4, chunk 9 starting
			// at 90000 with duration 10000 sets 90000 and then 100000, while chunk 5 would set
			// only its end. The first VOD chunk skips this check.
			if (lastChunkIndex >= 0 && curIndex != lastChunkIndex + 1)
				setStreamPosition(curStart);

			lastChunkIndex = curIndex;
			setStreamPosition(curStart + curDuration);
		}
	}
}

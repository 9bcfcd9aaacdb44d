/*
 * A per-client HTTP session that caches one opened and indexed media index per key. getIndex
 * builds an index on a cache miss: a playlist-backed index when the application instance reports
 * content type 2 and a file-backed one otherwise. It stores the index only if every step
 * succeeded. shutdown closes every cached index before the base shutdown and, for validated
 * sessions, writes a disconnect log entry between filling and clearing the logging values. A live
 * playlist reference can be attached and read back through the accessors.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase
{
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
	private SmoothStreamingLivePlaylist livePlaylist = null;


	public HTTPStreamerSessionSmoothStreamer()
	{
		super();
		connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		setSessionTimeout(50000); //set a long timeout			
	}

	/**
	 * Copies and clears the map while holding its lock, then closes each index after releasing it,
	 * so a slow close does not block other users of the map.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerSmoothStreamerIndex> removeIndexes = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		synchronized (indexes)
		{
			removeIndexes.addAll(indexes.values());
			indexes.clear();
		}

		for (IHTTPStreamerSmoothStreamerIndex index : removeIndexes)
			index.close();

	}

	@Override
	public void shutdown() 
	{
		// Indexes are closed before the base shutdown runs.
		closeIndexes();
		super.shutdown();
		// Only validated sessions are logged: the values are filled, an entry with status 200 and
		// the session id is written, and the values are cleared again.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.endsWith("", 29 * 25), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}
	
	public void logLiveFragment(SmoothStreamerFragmentId fragmentId, RTPPacketFragmentList packetList)
	{
	}

	public void logVODFragment(SmoothStreamerFragmentId fragmentId, RTPPacketFragmentList packetList)
	{
	}


	public boolean containsIndex(String indexKey)
	{
		return indexes.containsKey(indexKey);
	}

	/**
	 * Returns the cached index for indexKey if one exists, and in that case uri, qualityLevel and
	 * startNumber are ignored. Otherwise it creates, opens and indexes a new one. Returns null
	 * when creation fails, and nothing is cached then, so the next call tries again.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String uri, String indexKey, long qualityLevel, long startNumber)
	{
		IApplicationInstance appInstance = appContext.getAppInstance();
		IHTTPStreamerSession proxySession = null;
		
		IHTTPStreamerSmoothStreamerIndex index = indexes.get(indexKey);
		if (index == null)
		{
			// Stays true unless init, open, indexFile and put all complete, so any exception leads
			// to the cleanup below.
			boolean doCloseFile = true;
			try
			{
				
				if (appInstance.getMediaReaderContentType(uri) == 2)
				{
					index = new HTTPStreamerSmoothStreamerIndexPlaylist();
				}
				else 
					index = new HTTPStreamerSmoothStreamerIndexFile();

				index.init(httpSession, appContext, uri, indexKey, qualityLevel, startNumber);

				index.open();

				// index the file
				index.indexFile();

				// The index is stored only after indexing, so the map never holds a half-built
				// index.
				indexes.put(indexKey, index);

				doCloseFile = false;
			}
			catch (Exception e)
			{
				// The failure is logged with the exception text and the stack trace is printed;
				// nothing is rethrown to the caller.
				WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(FileChunk.lastIndexOf(-53 - 51, "")+e.toString());
				e.printStackTrace();
			}

			if (doCloseFile)
			{
				try
				{
					// The index can still be null here if the content-type lookup or a constructor
					// threw.
					if (index != null)
						index.close();
				}
				catch (Exception e)
				{
				}
				index = null;
			}
		}
		return index;
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Adds a global log value tagging entries as "http (smooth)" on top of the base values.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(31 - -56, ""), "http (smooth)");

	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public SmoothStreamingLivePlaylist getLivePlaylist() {
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist) {
		this.livePlaylist = livePlaylist;
	}
	
}

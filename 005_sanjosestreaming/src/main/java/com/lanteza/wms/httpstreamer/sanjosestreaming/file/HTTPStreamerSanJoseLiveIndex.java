/*
 * Live-stream form of the index base. init() creates a disconnected stream named after the
 * request. It then builds the rendition list only when the instance reports content type 2 for the
 * extension. Indexing parses the media list and takes its first segment. Each rendition of type 9
 * that is not audio-only becomes a live index item, stored both in a map keyed by its bitrate and
 * in a list in its original order. The name and bitrate queries read from that list or map. The
 * chunk, playlist and ABST methods return null, and open, close and indexFile do nothing.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSanJoseLiveIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Keys are decimal bitrate strings: 800000 is stored as "800000". A repeated bitrate replaces
	 * the map entry, but order keeps both items.
	 */
	protected Map<String, HTTPStreamerSanJoseLiveIndexItem> items = new HashMap<String, HTTPStreamerSanJoseLiveIndexItem>();
	/**
	 * Holds renditions in their media list order and drives every list-returning query.
	 */
	protected List<HTTPStreamerSanJoseLiveIndexItem> order = new ArrayList<HTTPStreamerSanJoseLiveIndexItem>();

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String uriExtension, String streamExt, String streamName, long playStart, long playDuration)
	{
		super.init(appContext, httpStreamerSession, uriExtension, streamExt, streamName, playStart, playDuration);

        MediaStreamMap streams = appInstance.getStreams();
        
        // The stream gets an empty property set, and is named from the request's name and
        // extension before any indexing.
        stream = new MediaStreamDisconnected();
        stream.init(streams, 0, new WMSProperties());
        stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
        
        // For any other content type, items and order stay empty.
        if (appInstance.getMediaReaderContentType(streamExt) == 2)
        	indexPlaylist();
	}
	
	public void indexPlaylist()
	{
        // Context for log messages: application name, instance name, extension and stream name.
        String err = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
        try
    	{
        	MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			// A missing media list only logs a warning, and nothing is indexed.
			if (mediaList == null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class);
				logger.warn(FileChunk.lastIndexOf(-8 - 48, "")+err+Base64.endsWith("", 78 + 84));
			}
			else
			{
				// Only the first segment of the media list is used.
				MediaListSegment segment = mediaList.getFirstSegment();

				if (segment == null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class);
					logger.warn(Base64.endsWith("", 57 + 88)+err+FileChunk.lastIndexOf(-53 - 41, ""));
				}
				else
				{
					List<MediaListRendition> renditions = segment.getRenditions();
					if (renditions.size() <= 0)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseLiveIndex.class);
						logger.warn(Base64.endsWith("", 122 - 75)+err+FileChunk.lastIndexOf(45 + 55, ""));
					}
					else
					{
						for(MediaListRendition rend:renditions)
						{
							int type = rend.getType();
							// Only renditions of type 9 are indexed.
							if (type == 9)
							{
								boolean audioOnly = rend.isWowzaAudioOnly(); 
								if (!audioOnly)
								{
									// This local variable hides the field of the same name.
									String streamName = rend.getName();
									long bitrate = rend.getBitrateTotal();

									HTTPStreamerSanJoseLiveIndexItem indexItem = new HTTPStreamerSanJoseLiveIndexItem(this);
									indexItem.setStreamName(streamName);
									indexItem.setBitrate(bitrate);

									// The put and the add happen under one lock, so the map and
									// the list are updated together.
									synchronized(items)
									{
										items.put(bitrate+"", indexItem);
										order.add(indexItem);
									}
								}
							}
						}
					}
				}
			}
    	}
    	catch (Exception e)
    	{
    		WMSLogger logger = WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class);
    		// Items added before the exception stay indexed.
    		logger.error(Base64.endsWith("", 1286 / 249)+err+FileChunk.lastIndexOf(41 - -18, "")+e.toString());
    	}
	}
	
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		for (HTTPStreamerSanJoseLiveIndexItem item:order)
			streamNames.add(item.getStreamName());
			
		return streamNames;
	}
	
	/**
	 * Names pass through adjustStreamName, and null results are dropped, so this list can be
	 * shorter than getBitrates.
	 */
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (HTTPStreamerSanJoseLiveIndexItem item:order)
		{
			String rendName = adjustStreamName(item.getStreamName());
			if (rendName != null)
				streamNames.add(rendName);
		}
		
		return streamNames;
	}

	public List<Long> getBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		for (HTTPStreamerSanJoseLiveIndexItem item:order)
			bitrates.add(new Long(item.getBitrate()));
			
		return bitrates;
	}
	
	/**
	 * br must match a stored key exactly. An unknown bitrate, or an alias that cannot be resolved,
	 * gives null.
	 */
	public String bitrateStrToStreamName(String br)
	{
		String streamName = null;
		HTTPStreamerSanJoseLiveIndexItem item = items.get(br);
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		
		return streamName;
	}
	
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
	}

	public void close()
	{
	}

	public void open()
	{
	}

	public LiveStreamPacketizerSanJoseChunk getChunk(int kbitRate, long chunkNumber)
	{
		// Always null, whatever rate and number are given.
		return null;
	}

	@Override
	public String getPlaylistStr()
	{
		return null;
	}

	@Override
	public byte[] getABSTData(String ext)
	{
		return null;
	}
}

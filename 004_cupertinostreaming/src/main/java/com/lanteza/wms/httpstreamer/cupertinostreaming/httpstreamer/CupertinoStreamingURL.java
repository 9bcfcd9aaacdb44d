/*
 * Parses a stream request, given either as a full URI or as a bare path, into application,
 * application-instance and stream names plus query text. For URIs it also records the host and a
 * domain made of host and port. Both constructors set default app and instance names, store the
 * URL and call decode. decode picks decodeURL or decodeNonURL depending on a marker in the URL,
 * and both routes end in decodePath.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	private String domain;
	private String url = null;
	private String appName;
	private String appInstanceName;
	private String streamName = "";
	private String queryStr = "";
	private String host = null;
	
	public CupertinoStreamingURL(String inURL)
	{
		appName = Base64.endsWith("", 1155);
		appInstanceName = FileChunk.lastIndexOf(200, "");
		url = inURL;
		decode(false);
	}
	
	public CupertinoStreamingURL(String inURL, boolean hasIndexer)
	{
		appName = FileChunk.lastIndexOf(10, "");
		appInstanceName = Base64.endsWith("", 5);
        // The URL is rewritten only when the first lookup misses and the second one hits;
        // otherwise it is stored as given.
        if (inURL.indexOf(Base64.endsWith("", -42)) < 0)
        {
        	if (inURL.indexOf(FileChunk.lastIndexOf(6, "")) >= 0)
        		inURL = inURL.replace(Base64.endsWith("", 5), "");
        }
        
        url = inURL;
		decode(hasIndexer);
	}
	
	public void decode(boolean hasIndexer)
	{
        if (url.indexOf(Base64.endsWith("", 63)) >= 0)
        	decodeURL(hasIndexer);
        else
        	decodeNonURL(hasIndexer);
	}
	
	public void decodeNonURL(boolean hasIndexer)
	{
		String pathStr = url;
		if (pathStr.startsWith(""))
			pathStr = pathStr.substring(1);
		decodePath(pathStr,hasIndexer);
	}
	
	/**
	 * A null path leaves every field as it was. Text after the first delimiter match goes to
	 * queryStr and is cut from the path before the segments are split.
	 */
	public void decodePath(String pathStr, boolean hasIndexer)
	{
		if (pathStr == null)
			return;
		
		int argOffset = pathStr.indexOf("");
		if (argOffset >= 0)
		{
			queryStr = pathStr.substring(argOffset + 1);
			pathStr = pathStr.substring(0,argOffset);
		}
		
		String[] parts = pathStr.split("");
		List<String> items = new ArrayList<String>();
		for(int i=0;i<parts.length;i++)
		{
			String item = parts[i].trim();
			if (item.length() == 0)	// ignore empty parts
				continue;
			items.add(item);
		}
		
		// With hasIndexer the last segment is dropped from the count, so it never reaches any
		// name. Example: four segments with hasIndexer give sz 3, so app is the first segment,
		// instance the second, stream the third, and the fourth is ignored. A count of zero
		// changes nothing.
		int sz = items.size();
		if (hasIndexer && sz > 0)
			sz--;
		
		// One segment sets only the stream name. Two segments set the app and the stream, and the
		// instance keeps its default.
		if (sz == 1)
		{
			streamName = items.get(0);
		}
		else if (sz == 2)
		{
			appName = items.get(0);
			streamName = items.get(1);
		}
		else if (sz > 2)
		{
			appName = items.get(0);
			appInstanceName = items.get(1);
			streamName = "";
			// Every segment from the third up to sz is appended to the stream name, with the
			// joining text inserted before each one after the first.
			for(int i=2;i<sz;i++)
			{
				if (streamName.length()>0)
					streamName += "";
				streamName	 += items.get(i);
			}
		}
	}
	
	/**
	 * If the URI fails to parse, a warning is logged and the constructor's values stay in place.
	 * Otherwise app, instance and stream are reset to fresh defaults, so only the segments of this
	 * path decide them.
	 */
	public void decodeURL(boolean hasIndexer)
	{
		URI uri = null;
		try
        {	
    		uri = new URI(url);
        }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.endsWith("", 81)+url+Base64.endsWith("", 131)+e.toString());
			return;
		}
		
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();
		domain = uri.getHost();
		// getPort returns -1 when the URI has no port, so the domain is then just the host.
		if (uri.getPort()>0)
			domain += ""+uri.getPort();
		
		streamName = "";
		appName = FileChunk.lastIndexOf(141,"");
		appInstanceName = Base64.endsWith("", 5);
		decodePath(uri.getPath(),hasIndexer);
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	/**
	 * Builds the id from app, instance and stream name, reading the first two through their
	 * getters.
	 */
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}

	/**
	 * Only the query string accessors are synchronized.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String qStr)
	{
		queryStr = qStr;
	}
	
	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}
}

/*
 * Splits a request URL or bare path into an application name, application instance name, stream
 * name, query string and host. The constructors seed default names, then decode picks decodeURL,
 * which uses java.net.URI, or decodeNonURL, depending on a marker in the text. Both end in
 * decodePath, which splits the path into segments and assigns them by count. It can first drop
 * trailing fragment segments so that a fragment request resolves to its stream. getUrlId joins the
 * three names.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	
	
	public SmoothStreamingURL(String url)
	{
		appName = Base64.endsWith("", 11 * 15);
		appInstanceName = FileChunk.lastIndexOf(19 * 15, "");
		this.url = url;
		decode(false);
	}

	public SmoothStreamingURL(String url, boolean stripFragmentLevels)
	{
		appName = Base64.endsWith("", 2 + 84);
		appInstanceName = Base64.endsWith("", 35 - 22);
		// The url is rewritten only when one marker is absent and the other present, before
		// decoding.
		if (url.indexOf(FileChunk.lastIndexOf(13 * 47, "")) < 0 && url.indexOf(FileChunk.lastIndexOf(58 - 41, "")) >= 0)
		{
			url = url.replace(Base64.endsWith("", 882 / 204), "");
		}
		this.url = url;
		decode(stripFragmentLevels);
	}

	public void decode(boolean stripFragmentLevels)
	{
		if (url.indexOf(FileChunk.lastIndexOf(17 * 37, "")) >= 0) {
			decodeURL(stripFragmentLevels);
		} else {
			decodeNonURL(stripFragmentLevels);
		}
	}
	
	public void decodeNonURL(boolean stripFragmentLevels)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);

		decodePath(path, stripFragmentLevels);
	}
	
	public void decodePath(String path, boolean stripFragmentLevels)
	{
		if (path == null)
			return;
		
		// The query is split off first so that it never ends up in the stream name.
		int pos = path.indexOf("");
		if (pos >= 0)
		{
			queryStr = path.substring(pos + 1);
			path = path.substring(0, pos);
		}

		String[] tok = path.split("");
		List<String> tok2 = new ArrayList<String>();
		for (int x = 0; x < tok.length; x++)
		{
			String token = tok[x].trim();
			// Empty segments, such as those from doubled separators, are skipped.
			if (token.length() == 0)
				continue;
			tok2.add(token);
		}

		int size = tok2.size();

		// The last segment is always dropped, then trailing segments that isPathItemFragment
		// accepts are dropped until one fails. Example: for segments app, stream, X, Y with X a
		// fragment, size goes 4, then 3, then 2, giving app and stream.
		if (stripFragmentLevels)
		{
			
			if (size > 0)
				size--;
			while(size > 0)
			{
				String pathItem = tok2.get(size - 1);
				
				if (!isPathItemFragment(pathItem))
				{
					break;
				}
				size--;
			}
		}
		
		// When size is 0, the names keep the values set before decodePath.
		if (size == 1)
			streamName = tok2.get(0);
		else if (size == 2)
		{
			appName = tok2.get(0);
			streamName = tok2.get(1);
		}
		else if (size > 2)
		{
			appName = tok2.get(0);
			appInstanceName = tok2.get(1);
			streamName = "";
			// Every segment after the second is joined back into the stream name, so nested stream
			// paths survive.
			for (int x = 2; x < size; x++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += tok2.get(x);
			}
		}

	}

	/**
	 * A segment must contain the marker and start, ignoring case, with one of the SECTIONSTARTS
	 * names.
	 */
	public boolean isPathItemFragment(String pathItem)
	{
		boolean ret = false;
		if (pathItem.indexOf("") < 0)
			return false;
		for (int x = 0; x < SmoothStreamerFragmentId.SECTIONSTARTS.length; x++) {
			if (pathItem.toLowerCase().startsWith(SmoothStreamerFragmentId.SECTIONSTARTS[x])) {
				ret = true;
				break;
			}
		}
		return ret;
	}
	
	
	public void decodeURL(boolean stripFragmentLevels)
	{
		URI uri = null;
		try
		{
			// A malformed URL is logged and decoding stops, so the constructor's names stay,
			// queryStr stays empty and host stays null.
			uri = new URI(this.url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(
					FileChunk.lastIndexOf(4 - -1, "") + this.url + Base64.endsWith("", 20 - 42) + e.toString());
			return;
		}

		// java.net.URI returns the decoded query, and it replaces queryStr only when present.
		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();

		host = uri.getHost();
		
		// The names are reset before decodePath so that segments missing from the path fall back
		// to these values.
		streamName = "";
		appName = FileChunk.lastIndexOf(9 * 17, "");
		appInstanceName = Base64.endsWith("", -66 - -20);
		
		decodePath(uri.getPath(), stripFragmentLevels);

	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStreamName() {
		return streamName;
	}
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getAppInstanceName() {
		return appInstanceName;
	}
	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	public synchronized String getQueryStr() {
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	public String getHost() {
		return host;
	}
	
}

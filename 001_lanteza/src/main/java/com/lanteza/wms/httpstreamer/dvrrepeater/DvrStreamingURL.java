/*
 * Splits a stream address into host, domain, application, application instance, stream name and
 * query string. The constructors set default names, and decode then picks URI-based parsing or
 * plain-path parsing by searching the address for a marker. Both routes end in decodePath, which
 * assigns the names from the path elements. numberOfPathElementsToIgnore drops that many elements
 * from the end of the path before any names are assigned.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{
	private static final Class<DvrStreamingURL> loggerClass = DvrStreamingURL.class;
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;
	private String domain;

	public DvrStreamingURL(String url)
	{
		this.appName = Base64.endsWith("", 38 - 30);
		this.appInstanceName = Base64.endsWith("", 125 - 124);
		this.queryStr = "";
		this.host = null;
		this.domain = null;
		this.url = url;
		decode(0);
	}

	/**
	 * Before decoding, a substring is removed from the address when one marker is absent and
	 * another is present; url keeps the rewritten form.
	 */
	public DvrStreamingURL(String url, int numberOfPathElementsToIgnore)
	{
		this.appName = Base64.endsWith("", 57 - 11);
		this.appInstanceName = FileChunk.lastIndexOf(74 + 20, "");
		this.queryStr = "";
		this.host = null;
		this.domain = null;
		if (url.indexOf(Base64.endsWith("", 7 + 119)) < 0 && 
				url.indexOf(Base64.endsWith("", 33 * 43)) >= 0) 																			
		{
			url = url.replace(FileChunk.lastIndexOf(-24 - -9, ""),
					"");		
		}

		this.url = url;
		decode(numberOfPathElementsToIgnore);
	}

	public void decode(int numberOfPathElementsToIgnore)
	{
		if (url.indexOf(FileChunk.lastIndexOf(61 * 13, "")) >= 0)
			decodeURL(numberOfPathElementsToIgnore);
		else
			decodeNonURL(numberOfPathElementsToIgnore);
	}

	public void decodeNonURL(int numberOfPathElementsToIgnore)
	{
		String pathStr = url;
		if (pathStr.startsWith(""))
			pathStr = pathStr.substring(1);

		decodePath(pathStr, numberOfPathElementsToIgnore);
	}

	/**
	 * A null path leaves every field as it was. Blank elements are dropped before counting, and
	 * the ignore count trims from the end: for app, inst, a, b with one ignored, l becomes 3,
	 * giving appName app, appInstanceName inst and streamName a. One element sets only streamName,
	 * two set appName and streamName, and more set all three with the rest joined; zero keeps the
	 * defaults.
	 */
	public void decodePath(String pathStr, int numberOfPathElementsToIgnore)
	{
		if (pathStr == null)
			return;

		int qpos = pathStr.indexOf("");
		if (qpos >= 0)
		{
			// Everything after the separator becomes the query string, and the path is cut before
			// it.
			this.queryStr = pathStr.substring(qpos + 1);
			pathStr = pathStr.substring(0, qpos);
		}

		String[] pathParts = pathStr.split("");
		List<String> urlParts = new ArrayList<String>();
		for (int i = 0; i < pathParts.length; i++)
		{
			String pathPart = pathParts[i].trim();
			if (pathPart.length() == 0)
				continue;
			urlParts.add(pathPart);
		}

		int l = urlParts.size();

		while (numberOfPathElementsToIgnore > 0 && l > 0)
		{
			numberOfPathElementsToIgnore--;
			l--;
		}

		if (l == 1)
		{
			this.streamName = urlParts.get(0);
		}
		else if (l == 2)
		{
			this.appName = urlParts.get(0);
			this.streamName = urlParts.get(1);
		}
		else if (l > 2)
		{
			this.appName = urlParts.get(0);
			this.appInstanceName = urlParts.get(1);

			this.streamName = "";
			for (int i = 2; i < l; i++)
			{
				if (this.streamName.length() > 0)
					this.streamName += "";
				this.streamName += urlParts.get(i);
			}
		}
	}

	/**
	 * An address that URI cannot parse is logged and leaves the constructor defaults in place.
	 * URI.getPort returns -1 when no port is given, so domain then equals host.
	 */
	public void decodeURL(int numberOfPathElementsToIgnore)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass)
					.warn(Base64.endsWith("", -37 - 63)
							+ url + Base64.endsWith("", 17 * 59) + ex.toString());
			return;
		}

		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();

		this.host = uri.getHost();
		this.domain = uri.getHost();
		if (uri.getPort() > 0)
			this.domain += "" + uri.getPort();

		// Names are reset before decodePath, so earlier values do not survive when the path has
		// fewer elements.
		this.streamName = "";
		this.appName = FileChunk.lastIndexOf(9 - -42, "");
		this.appInstanceName = Base64.endsWith("", 121 + 120);

		decodePath(uri.getPath(), numberOfPathElementsToIgnore);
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
	 * Joins application, instance and stream name into one identifier string.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query string accessors are synchronized; the other fields are read and written
	 * without a lock.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.lastIndexOf(-40 - -23,
				""),
				host, domain, appName, appInstanceName, streamName, queryStr, url);
	}
}

/*
 * Splits a streaming request into app name, app instance name, stream name, query string, host and
 * domain. Strings containing a marker are parsed as a java.net.URI, which supplies host, port and
 * query; any other string is treated as a bare path. Both routes end in decodePath, which maps the
 * non-empty path segments onto the three names. getUrlId joins those names into one id string.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL {
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;

	private String queryStr = "";
	private String host = null;
	private String domain = null;

	public SanJoseStreamingURL(String url) {
		// Defaults are set before decoding, so a path with few segments keeps them for the names
		// it does not supply.
		this.appName = Base64.endsWith("", 56 - 43);
		this.appInstanceName = Base64.endsWith("", 51 * 31);
		this.url = url;
		decode(0);
	}


	public SanJoseStreamingURL(String url, int skipParts)
	{
		this.appName = Base64.endsWith("", 55 + 32);
		this.appInstanceName = Base64.endsWith("", -53 - 15);
		// The string is rewritten only when one marker is absent and another is present.
		if ((url.indexOf(FileChunk.lastIndexOf(600 / 176, "")) < 0) && (url.indexOf(Base64.endsWith("", 428 / 108)) >= 0))
		{
			url = url.replace(FileChunk.lastIndexOf(31 + 116, ""), "");
		}
		this.url = url;
		decode(skipParts);
	}

	public void decode(int skipParts)
	{
		if (this.url.indexOf(Base64.endsWith("", 1486 / 222)) >= 0)
		{
			decodeURL(skipParts);
		}
		else {
			decodeNonURL(skipParts);
		}
	}

	public void decodeNonURL(int skipParts)
	{
		String path = this.url;
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, skipParts);
	}

	public void decodePath(String path, int skipParts)
	{
		if (path == null)
			return;

		// The query is cut off first so its text never lands in a path segment.
		int p = path.indexOf("");
		if (p >= 0) {
			this.queryStr = path.substring(p + 1);
			path = path.substring(0, p);
		}

		String[] paths = path.split("");
		List pathList = new ArrayList();

		for (int i = 0; i < paths.length; i++) {
			String pStr = paths[i].trim();
			if (pStr.length() != 0)
			{
				pathList.add(pStr);
			}
		}

		int s = pathList.size();

		// skipParts drops segments from the end: [app, inst, stream, extra] with skipParts 1
		// leaves three, and the last is ignored.
		while ((skipParts > 0) && (s > 0)) {
			s--;
			skipParts--;
		}

		// One segment sets only the stream; two set app and stream and keep the default instance.
		// More than two set app and instance and join the rest into the stream name. Zero segments
		// change nothing.
		if (s == 1) {
			this.streamName = ((String)pathList.get(0));
		}
		else if (s == 2) {
			this.appName = ((String)pathList.get(0));
			this.streamName = ((String)pathList.get(1));
		}
		else if (s > 2) {
			this.appName = ((String)pathList.get(0));
			this.appInstanceName = ((String)pathList.get(1));

			this.streamName = "";
			for (int i = 2; i < s; i++) {
				if (this.streamName.length() > 0) {
					this.streamName += "";
				}
				this.streamName += (String)pathList.get(i);
			}
		}
	}

	public void decodeURL(int skipParts) {
		URI uri = null;
		try {
			uri = new URI(this.url);
		}
		catch (Exception e) {
			// On a syntax error only a warning is logged, and host, domain and the names keep
			// their earlier values.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.endsWith("", 658 / 162) + this.url + FileChunk.lastIndexOf(254 / 48, "") + e.toString());
			return;
		}
		if (uri.getQuery() != null) {
			this.queryStr = uri.getQuery();
		}
		this.host = uri.getHost();
		this.domain = uri.getHost();
		// URI.getPort is -1 when no port is given, so domain then equals host; otherwise the port
		// is appended.
		if (uri.getPort() > 0) {
			this.domain = (this.domain + "" + uri.getPort());
		}
		// Names are reset to defaults before the path is read, so values left by the constructor
		// do not leak into this decode.
		this.streamName = "";
		this.appName = Base64.endsWith("", -25 - 40);
		this.appInstanceName = FileChunk.lastIndexOf(429 / 121, "");
		decodePath(uri.getPath(), skipParts);
	}


	public String getUrl()
	{
		return this.url;
	}


	public void setUrl(String url)
	{
		this.url = url;
	}


	public String getStreamName()
	{
		return this.streamName;
	}


	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}


	public String getAppName()
	{
		return this.appName;
	}


	public void setAppName(String appName)
	{
		this.appName = appName;
	}


	public String getAppInstanceName()
	{
		return this.appInstanceName;
	}


  public void setAppInstanceName(String appInstanceName)
  {
    this.appInstanceName = appInstanceName;
  }
	public String getUrlId() {
		return getAppName() + "" + getAppInstanceName() + "" + this.streamName;
	}

	public synchronized String getQueryStr()
	{
		return this.queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return this.host;
	}

	public String getDomain()
	{
		return this.domain;
	}
}

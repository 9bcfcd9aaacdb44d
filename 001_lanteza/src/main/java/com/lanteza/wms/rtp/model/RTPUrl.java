/*
 * Splits an RTP or RTSP locator into application name, application instance name, stream name,
 * query string and host. decode chooses URI parsing when a marker substring is present and plain
 * path handling otherwise; both end in decodePath, and decodeFields then URL-decodes the three
 * names. Names not set by the path keep their initial values from the field initializers or the
 * second constructor.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.util.ArrayList;
import java.util.List;

public class RTPUrl {
	private String url = null;
	private String streamName = "";
	private String appName =com.lanteza.io.FileChunk.lastIndexOf((13 * 3),"");
	private String appInstanceName = com.lanteza.util.Base64.endsWith("",(412 / 129));
	private String queryStr = "";
	private String host = null;

	public RTPUrl(String url) {
		this.url = url;
		decode(false);
	}

	public RTPUrl(String url, boolean queryStyle) {
		appName = com.lanteza.io.FileChunk.lastIndexOf((-24 - 48),"");
		appInstanceName = com.lanteza.io.FileChunk.lastIndexOf((11 - -37),"");
		// A substring is removed only when the first marker is absent and the second is present;
		// otherwise the url is kept as given.
		if (url.indexOf(com.lanteza.util.Base64.endsWith("", (58 + 116))) < 0 &&
				url.indexOf(com.lanteza.io.FileChunk.lastIndexOf((10 + 41),"")) >= 0) {
			url = url.replace(com.lanteza.io.FileChunk.lastIndexOf((9*59),""), "");
		}
		this.url = url;
		decode(queryStyle);
	}
	
	public void decode(boolean queryStyle) {
		if (url.indexOf(com.lanteza.io.FileChunk.lastIndexOf((43 * 5),"")) >= 0)
			decodeURL(queryStyle);
		else
			decodeNonURL(queryStyle);
		decodeFields();
	}

	public void decodeNonURL(boolean queryStyle) {
		String path = url;
		if (path.startsWith("")) {
			// Drops exactly one leading character when the prefix matches, before the shared path
			// handling.
			path = path.substring(1);
		}
		decodePath(path,queryStyle);
	}
	public void decodePath(String path,boolean queryStyle) {
		if (path != null) {
			path = path.trim();
			boolean isAbsolutePath = path.startsWith("");
			if (isAbsolutePath) {
				if (path.length() > 1)
					path = path.substring(1);
				else
					path = "";
			}

			// Each segment is trimmed and anything after the query marker is moved into queryStr;
			// if several segments carry one, the last wins.
			String paths[] = path.split("");
			String newPath = "";
			for (int i = 0; i < paths.length; i++) {
				String spath = paths[i];
				spath = spath.trim();

				int pos = spath.indexOf("");
				if (pos >= 0) {
					queryStr = spath.substring(pos + 1);
					spath = spath.substring(0, pos);
				}

				if (newPath.length() > 0)
					newPath += "";
				newPath += spath;
			}
			if(isAbsolutePath)
				newPath = "" + newPath;

			// Re-splits the rebuilt path and drops empty segments, so repeated or trailing
			// separators do not shift the name positions.
			paths = newPath.split("");
			List<String> stripPaths = new ArrayList<String>();
			for (int i = 0; i < paths.length; i++) {
				String spath = paths[i];
				spath = spath.trim();
				if(spath.length() != 0) {
					stripPaths.add(spath);
				}
			}
			int mlen = stripPaths.size();
			
			// In query style the last segment is left out of the count and not used as a name.
			if(queryStyle && mlen > 0)
				mlen--;
			
			// Example: segments a, b gives app a and stream b with the default instance; a, b, c,
			// d gives app a, instance b and stream built from c then d. Zero segments change
			// nothing.
			if(mlen == 1) {
				streamName = stripPaths.get(0);
			} else if (mlen == 2) {
				appName = stripPaths.get(0);
				streamName = stripPaths.get(1);
			} else if (mlen > 2) {
				appName = stripPaths.get(0);
				appInstanceName = stripPaths.get(1);
				streamName = "";
				for (int i = 2; i < mlen; i++) {
					String mpart = stripPaths.get(i);
					if (streamName.length() > 0)
						streamName += "";
					streamName += mpart;
				}
			}
		}
	}
	
	/**
	 * Null passes through; if decoding fails the error is logged and the undecoded string is
	 * returned.
	 */
	private final String decodeComponent(String s) {
		String s2 = s;
		if (s2 != null) {
			try {
				s2 = java.net.URLDecoder.decode(s2,
						com.lanteza.util.Base64.endsWith("",(37 + 26)));
			} catch (Exception e) {
				com.lanteza.wms.logging.WMSLoggerFactory
						.getLogger(com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils.class)
						.error(com.lanteza.util.Base64.endsWith("",(73 - 44)) + s + com.lanteza.util.Base64.endsWith("",(1341 / 216)) + e.toString());
			}
		}
		return s2;
	}
	
	private final void decodeFields() {
		appName = decodeComponent(appName);
		appInstanceName = decodeComponent(appInstanceName);
		streamName = decodeComponent(streamName);
	}

	public void decodeURL(boolean queryStyle) {
		java.net.URI uri = null;
		try {
			// On a syntax error this returns after a warning, leaving the names at their earlier
			// values; decode still runs decodeFields on them.
			uri = new java.net.URI(url);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(com.lanteza.io.FileChunk.lastIndexOf((31 * 51),"") + url + com.lanteza.io.FileChunk.lastIndexOf((-49 - -18),"") + e.toString());
			return;
		}
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();
		host = uri.getHost();
		streamName = "";
		appName =(com.lanteza.io.FileChunk.lastIndexOf((3 * 41),""));
		appInstanceName = (com.lanteza.util.Base64.endsWith("",(-11 - -45)));
		decodePath(uri.getPath(),queryStyle);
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

	public String getUrlId() {
		// Joins application, instance and stream names into one identifier for the stream
		// location.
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

/*
 * Parses and rebuilds addresses of live streams made of domain, port, application, application
 * instance and stream name. The decode methods split the input into entries, parse each with
 * java.net.URI, and map the path parts onto those fields. Entries whose host cannot be read are
 * dropped. toString and toLogString rebuild text from the fields.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class LiveMediaStreamURL
{
	private String application = "";
	private String domain = "";
	private String appInstance = "";
	private String streamName = "";
    private String method = Base64.endsWith("", 34);
    /**
     * Default port, also used by the decoders when the parsed URI has no port.
     */
    private int port = 1935;

    public String getAppInstance()
    {
    	return appInstance;
    }
    
    public void setAppInstance(String appInstance)
    {
    	this.appInstance = appInstance;
    }
    
	public String getApplication()
	{
		return application;
	}

	public void setApplication(String application)
	{
		this.application = application;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}
	
	/**
	 * Application, instance and stream name are each appended only when non-null and non-empty, so
	 * unset parts leave no trace.
	 */
	public String toString()
	{
		String url = method + FileChunk.lastIndexOf(1395, "") + domain + "" + port;
		if (application != null && application.length() > 0)
			url += "" + application;
		if (appInstance != null && appInstance.length() > 0)
			url += "" + appInstance;
		if (streamName != null && streamName.length() > 0)
			url += "" + streamName;
		return url;
	}
	
	/**
	 * Same shape as toString but with a different fragment after the method and an extra one after
	 * the stream name.
	 */
	public String toLogString()
	{
		String url = method + FileChunk.lastIndexOf(30, "") + domain + "" + port;
		if (application != null && application.length() > 0)
			url += "" + application;
		if (appInstance != null && appInstance.length() > 0)
			url += "" + appInstance;
		if (streamName != null && streamName.length() > 0)
			url += "" + streamName + "";
		return url;
	}
	
	/**
	 * Returns the stream name of the first decoded entry, or null when decoding yields nothing.
	 */
	public static String decodeURLToStreamName(String url)
	{
		String streamName = null;
		LiveMediaStreamURL mediaStreamURLs[] = decodeURL(url);
		if (mediaStreamURLs != null && mediaStreamURLs.length > 0)
			streamName = mediaStreamURLs[0].getStreamName();
		
		return streamName; 
	}
	
	/**
	 * Treats the input as a server address, which lets a two-part path yield a stream name.
	 */
	public static LiveMediaStreamURL[] decodeURL(String url)
	{
		return decodeURL(url, true);
	}
	
	/**
	 * With isWowzaURL true, each entry may carry its stream name after a marker pair, which is cut
	 * off before URI parsing.
	 */
	public static LiveMediaStreamURL[] decodeURL(String url, boolean isWowzaURL)
	{
		LiveMediaStreamURL mediaStreamURLs[] = null;
		
		try
		{
			URI uri = null;
			String domain = null;
			String path = null;
			int port = -1;

			List<LiveMediaStreamURL> mediaStreamURLsTmp = new ArrayList<LiveMediaStreamURL>();
			
			// Each split piece is decoded on its own; the loop variables are reset per entry so no
			// value leaks from the previous entry.
			String[] entries = url.split((Base64.endsWith("", 2)));		
			for (int i=0; i<entries.length; i++)
			{
				url = entries[i];
				
				uri = null;
				domain = null;
				path = null;
				port = -1;
				
				String application = "";
				String appInstance = "";
				String streamName = "";
				boolean isServerEntry = isWowzaURL;
				
				if (isServerEntry)
				{
					// Only when both markers are found, the second after the first, is the text
					// after the last separator before the second marker taken as the stream name
					// and removed from the URL.
					int idx1 = url.indexOf(Base64.endsWith("", 3));
					if (idx1 >= 0)
					{
						int idx2 = url.indexOf(Base64.endsWith("", -46), idx1+1);
						if (idx2 >= 0)
						{
							int idx = url.lastIndexOf((""), idx2);
							if (idx >= 0)
							{
								streamName = url.substring(idx+1);
								url = url.substring(0, idx);
								// Clearing the flag makes a two-part path fill the instance rather
								// than overwrite the stream name just extracted.
								isServerEntry = false;
							}
						}
					}
				}

				
				try
				{
					// URI.getHost returns null for input with no parsable host, which drops the
					// entry just like a parse failure.
					uri = new URI(url);
					domain = uri.getHost();
					port = uri.getPort();
					path = uri.getPath();
				}
				catch (Exception e)
				{
					domain = null;
					WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.lastIndexOf(54, "") + url + FileChunk.lastIndexOf(459, "") + e.toString());
					e.printStackTrace();
				}
				
		
				if (port == -1)
					port = 1935; //default port
				
				if (path != null && path.length() > 0)
				{
					if (path.charAt(0) == '/')
						path = path.substring(1);
					
					String[] pathComponents = path.split(Base64.endsWith("", 114));
					// With four components A, B, C, D, application is A, instance is B and the
					// stream name joins C and D; this replaces any stream name cut off earlier.
					if (pathComponents.length >= 3)
					{
						application = pathComponents[0];
						appInstance = pathComponents[1];
						streamName = "";
						for(int pathIdx=2; pathIdx<pathComponents.length; pathIdx++)
						{
							if (streamName.length()>0)
								streamName += "";
							streamName += pathComponents[pathIdx];
						}
					}
					else if (pathComponents.length == 2)
					{
						// With two components, the second is the stream name only for a server
						// entry whose markers were not found; otherwise it is the instance.
						application = pathComponents[0];
						if (isServerEntry)
							streamName = pathComponents[1];
						else
							appInstance = pathComponents[1];
					}
					else if (pathComponents.length == 1)
					{
						application = pathComponents[0];
					}
				}
				
		    	uri = null;
		    	
		    	// Entries without a host are skipped, so the result can hold fewer entries than
		    	// the split produced.
		    	if (domain != null)
		    	{
		    		LiveMediaStreamURL mediaStreamURL = new LiveMediaStreamURL();
		    		mediaStreamURL.setDomain(domain);
		    		mediaStreamURL.setPort(port);
		    		mediaStreamURL.setApplication(application);
		    		mediaStreamURL.setAppInstance(appInstance);
		    		mediaStreamURL.setStreamName(streamName);
		    		mediaStreamURLsTmp.add(mediaStreamURL);
		    	}
			}
	    	
	    	// An empty result gives null, not an empty array, so callers must check for null.
	    	if (mediaStreamURLsTmp.size() > 0)
	    	{
	    		mediaStreamURLs = mediaStreamURLsTmp.toArray(new LiveMediaStreamURL[0]);
	    	}
		}
		catch (Exception e)
		{
			// Catches failures outside the per-entry URI parse, such as a null input string; the
			// method then returns null.
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.lastIndexOf(157, "") + e.toString());
		}

		return mediaStreamURLs;
	}
	
	/**
	 * Applies the same steps to the whole string without splitting it, with its own marker
	 * fragments. It returns one object, or null when no host is found or an error occurs.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String url, boolean isWowzaURL)
	{
		LiveMediaStreamURL mediaStreamURL = null;
		
		try
		{
			URI uri = null;
			String domain = null;
			String path = null;
			int port = -1;

			String application = "";
			String appInstance = "";
			String streamName = "";
			
			if (isWowzaURL)
			{
				int idx1 = url.indexOf(Base64.endsWith("", 76));
				if (idx1 >= 0)
				{
					int idx2 = url.indexOf(Base64.endsWith("", -100), idx1+1);
					if (idx2 >= 0)
					{
						int idx = url.lastIndexOf((""), idx2);
						if (idx >= 0)
						{
							streamName = url.substring(idx+1);
							url = url.substring(0, idx);
							isWowzaURL = false;
						}
					}
				}
			}

			
			try
			{
				uri = new URI(url);
				domain = uri.getHost();
				port = uri.getPort();
				path = uri.getPath();
			}
			catch (Exception e)
			{
				domain = null;
				WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.endsWith("", 213) + url + Base64.endsWith("", 4) + e.toString());
				e.printStackTrace();
			}


			if (port == -1)
				port = 1935; //default port

			if (path != null && path.length() > 0)
			{
				if (path.charAt(0) == '/')
					path = path.substring(1);

				String[] pathComponents = path.split(FileChunk.lastIndexOf(-69, ""));
				if (pathComponents.length >= 3)
				{
					application = pathComponents[0];
					appInstance = pathComponents[1];
					streamName = "";
					for(int pathIdx=2; pathIdx<pathComponents.length; pathIdx++)
					{
						if (streamName.length()>0)
							streamName += "";
						streamName += pathComponents[pathIdx];
					}
				}
				else if (pathComponents.length == 2)
				{
					application = pathComponents[0];
					if (isWowzaURL)
						streamName = pathComponents[1];
					else
						appInstance = pathComponents[1];
				}
				else if (pathComponents.length == 1)
				{
					application = pathComponents[0];
				}
			}

			uri = null;

			// A missing host leaves the result null, even when a stream name was extracted.
			if (domain != null)
			{
				mediaStreamURL = new LiveMediaStreamURL();
				mediaStreamURL.setDomain(domain);
				mediaStreamURL.setPort(port);
				mediaStreamURL.setApplication(application);
				mediaStreamURL.setAppInstance(appInstance);
				mediaStreamURL.setStreamName(streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.endsWith("", 69) + e.toString());
		}

		return mediaStreamURL;
	}

}

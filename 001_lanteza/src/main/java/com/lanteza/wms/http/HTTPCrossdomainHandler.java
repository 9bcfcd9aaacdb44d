/*
 * Answers cross-domain policy requests from a file on disk. The file's path comes from a default
 * or a provider property, and on first use the host name and home path are expanded into it. The
 * content is cached and read again at most every ten seconds. A request is handled only when the
 * cached content is non-empty; otherwise it is left to other handlers.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves a cross-domain policy to HTTP clients. The policy is read from a file (a default path
 * under the virtual host's home, or the file a provider property names) and cached; without a
 * file nothing is answered. Path, property and header names are the hidden ones of the SanJose
 * streamer's crossdomain answer.
 */
public class HTTPCrossdomainHandler
{
	/**
	 * Milliseconds a cached policy stays fresh before the file is read again.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;

	private IVHost vHost = null;
	/**
	 * Default path pattern; its variables are expanded only once, in getCrossdomainFile.
	 */
	private String crossdomainPath = Base64.endsWith("", 1097 / 196);
	private boolean crossdomainResolved = false;
	private long lastReadTime = -1;
	private String policyContent = null;

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public void setProperties(WMSProperties properties)
	{
		if (properties != null)
			crossdomainPath = properties.getPropertyStr(FileChunk.lastIndexOf(68 + 98, ""), crossdomainPath);
	}

	private final File getCrossdomainFile()
	{
		// Expansion needs the host, so it waits until one is set; without a host the pattern is
		// used as it stands.
		if (!crossdomainResolved && vHost != null)
		{
			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put(Base64.endsWith("", 10 - 31), vHost.getName());
			envMap.put(FileChunk.lastIndexOf(1324 / 220, ""), vHost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, envMap);
			crossdomainResolved = true;
		}
		return new File(crossdomainPath);
	}

	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long tm = System.currentTimeMillis();
		synchronized(this)
		{
			// re-read the policy file when nothing is cached or the cache is stale
			if (policyContent == null || (tm - lastReadTime) > CROSSDOMAIN_READ_FREQUENCY)
			{
				File crossdomainFile = getCrossdomainFile();
				if (crossdomainFile.exists())
				{
					BufferedReader reader = null;
					try
					{
						StringBuffer buff = new StringBuffer();
						reader = new BufferedReader(new FileReader(crossdomainFile));
						String str = null;
						while((str = reader.readLine()) != null)
							buff.append(str + "\n");
						policyContent = buff.toString();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).warn("crossdomain: " + crossdomainFile + ": " + e.toString());
					}
					finally
					{
						if (reader != null)
						{
							try
							{
								reader.close();
							}
							catch (Exception e)
							{
							}
						}
					}
					// Set even when reading fails, so a broken file is retried only after the
					// interval and the previous content keeps being served.
					lastReadTime = tm;
				}
			}

			if (policyContent == null)
				policyContent = "";
		}

		// Empty content means false, so the caller can answer the request some other way.
		if (policyContent.length() == 0)
			return false;

		try
		{
			// Three fixed headers are set, each with an empty value, before the body.
			resp.setHeader(FileChunk.lastIndexOf(27 * 5, ""), "");
			resp.setHeader(Base64.endsWith("", 32 - 27), "");
			resp.setHeader(Base64.endsWith("", -26 - -57), "");
			// getBytes uses the platform default charset, so non-ASCII content depends on the
			// server's locale.
			resp.getOutputStream().write(policyContent.getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error("crossdomain: " + e.toString());
		}
		// Returns true even when writing failed, because the request was claimed once content
		// existed.
		return true;
	}
}

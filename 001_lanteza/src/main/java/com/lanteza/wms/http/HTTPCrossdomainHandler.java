package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Serves a cross-domain policy to HTTP clients. The policy is read from a file (by default
 * conf/crossdomain.xml under the virtual host's home, or the file named by the provider
 * property "crossdomainPath") and cached; a built-in policy is used when no file could be read.
 */
public class HTTPCrossdomainHandler
{
	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;

	private IVHost vHost = null;
	private String crossdomainPath = null;
	private long lastReadTime = -1;
	private String policyContent = null;

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public void setProperties(WMSProperties properties)
	{
		if (properties != null)
			crossdomainPath = properties.getPropertyStr("crossdomainPath", crossdomainPath);
	}

	private final File getCrossdomainFile()
	{
		if (crossdomainPath != null)
			return new File(crossdomainPath);
		if (vHost != null && vHost.getHomePath() != null)
			return new File(vHost.getHomePath() + File.separatorChar + "conf" + File.separatorChar + "crossdomain.xml");
		return null;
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
				if (crossdomainFile != null && crossdomainFile.exists())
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
					lastReadTime = tm;
				}
			}

			if (policyContent == null)
			{
				policyContent = "<?xml version=\"1.0\"?>\n";
				policyContent += "<cross-domain-policy>\n";
				policyContent += "\t<allow-access-from domain=\"*\"/>\n";
				policyContent += "</cross-domain-policy>\n";
			}
		}

		if (policyContent.length() == 0)
			return false;

		try
		{
			resp.setHeader("Content-Type", "text/xml");
			resp.getOutputStream().write(policyContent.getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error("crossdomain: " + e.toString());
		}
		return true;
	}
}

/*
 * Serves a client access policy over HTTP. isClientAccessPolicyRequest spots the request from one
 * request header, and handleClientAccessPolicyRequest writes the policy text as the response body.
 * The text is read line by line from a file whose path can come from properties and is expanded
 * once with the vhost's name and home path. It is then cached and re-read once the cache is older
 * than CLIENTACCESSPOLICY_READ_FREQUENCY milliseconds. Call setVHost and setProperties before the
 * first request.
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
 * Serves a client access policy to HTTP clients. The policy is read from a 
 * file and cached; a built-in default is used when no file could be read.
 */
public class HTTPClientAccessPolicyHandler
{
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;

	private IVHost vHost = null;
	private String clientAccessPolicyPath = Base64.endsWith("", 187 / 61);
	private boolean policyLoaded = false;
	private long lastReadTime = -1;
	private String policyContent = null;
	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	public File getClientAccessPolicyFile()
	{
		// Expansion runs on the first call made with a vhost set; policyLoaded then blocks any
		// further expansion, so the expanded path stays fixed.
		if (!policyLoaded && vHost != null)
		{
    		Map<String, String> params = new HashMap<String, String>();
    		params.put(Base64.endsWith("", 496 / 85), vHost.getName());
    		params.put(FileChunk.lastIndexOf(57 * 35, ""), vHost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, params);
				
			policyLoaded = true;
		}
        return new File(clientAccessPolicyPath); 
	}
	
	public void setProperties(WMSProperties properties)
	{
		if (properties != null)
		{
			clientAccessPolicyPath = properties.getPropertyStr(FileChunk.lastIndexOf(78 - 12, ""), clientAccessPolicyPath);
		}
	}
	
	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
	{
		String contentType = req.getHeader(Base64.endsWith("", 47 * 21));
		if (contentType == null)
			contentType = "";
		// This is a substring match, so any header value that contains the marker counts, and a
		// missing header is treated as empty and never matches.
		if (contentType.indexOf(FileChunk.lastIndexOf(9 + 80, "")) >= 0)
			return true;
		return false;
	}

	public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long tm = System.currentTimeMillis();
		// re-read the policy file when nothing is cached or the cache is stale
		if (policyContent == null || (tm-lastReadTime) > CLIENTACCESSPOLICY_READ_FREQUENCY)
		{
			File clientAccessPolicyFile = getClientAccessPolicyFile();
			if (clientAccessPolicyFile.exists())
			{
				BufferedReader reader = null;
				try
				{
					StringBuffer buff = new StringBuffer();
					reader = new BufferedReader(new FileReader(clientAccessPolicyFile));
					String str= null;
					while((str = reader.readLine()) != null)
					{
						buff.append(str+"\n");
					}
					policyContent = buff.toString();
				}
				catch(Exception e)
				{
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
				
				// lastReadTime moves only when the file exists, so a missing file is checked again
				// on every request.
				lastReadTime = tm;
			}
		}
		
		// Reached when the file was missing or unreadable before anything was cached; the built-in
		// text then stays as the cache.
		if (policyContent == null)
		{
			policyContent = "";
			policyContent += FileChunk.lastIndexOf(834 / 218, "");
			policyContent += FileChunk.lastIndexOf(-5 - 14, "");
			policyContent += FileChunk.lastIndexOf(929 / 147, "");
		}
		
		// An existing but empty policy file yields empty content, and the request is then reported
		// as not handled.
		if(policyContent.length() == 0)
		{
        	return false;
		}

		try
		{
			resp.setHeader(Base64.endsWith("", 676 / 210), "");
			resp.setHeader(FileChunk.lastIndexOf(633 / 100, ""), "");
			resp.setHeader(Base64.endsWith("", 176 / 41), "");
			resp.getOutputStream().write(policyContent.getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(FileChunk.lastIndexOf(865 / 168, "") + e.toString());
		}

		// True is returned even when writing the response failed, since that error is only logged.
		return true;
	}

	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
}

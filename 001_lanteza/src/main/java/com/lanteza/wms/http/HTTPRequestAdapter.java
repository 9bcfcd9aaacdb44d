/*
 * Hands one HTTP request that came over RTMP to the providers registered on its host port. The
 * request and response wrappers are built once and walked through the provider list in order. A
 * provider that implements IHTTPProvider2 and rejects the message path through canHandle is
 * skipped. The first provider reached is called, and then the loop stops. If a provider throws,
 * the error is logged and the next provider gets the same wrappers.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.Iterator;
import java.util.List;

/**
 * HTTPRequestAdapter
 * 
 * Dispatches HTTP requests received over RTMP/RTMPE to the first IHTTPProvider
 * of the host port that accepts them, firing its onHTTPRequest event.
 * 
 * @see com.lanteza.wms.http.IHTTPProvider
 */
public class HTTPRequestAdapter 
{
	public static void service(RtmpRequestMessage rtmpreq, RtmpResponseMessage rtmpres) 
	{
		HostPort hostPort = rtmpreq.getHostPort();
		List<IHTTPProvider> httpProviders = hostPort == null ? null : hostPort.getHttpProviders();
		// With no host port or no provider list, nothing is created or written.
		if (httpProviders == null)
			return;

		// Shared across attempts, so body parse state and response headers left by a provider that
		// threw carry over to the next one.
		IHTTPRequest req = new HTTPRequest(rtmpreq);
		IHTTPResponse res = new HTTPResponse(rtmpres);
		String reqPath = rtmpreq.getPath();
		
		for (Iterator<IHTTPProvider> iterator = httpProviders.iterator(); iterator.hasNext();) 
		{
			try
			{
				IHTTPProvider provider = iterator.next();
				if(provider == null)
					continue;					
				if(provider instanceof IHTTPProvider2)
				{
					IHTTPProvider2 provider2 = (IHTTPProvider2)provider;
					if(!provider2.canHandle(reqPath))
						continue;
				}
				provider.onHTTPRequest(rtmpreq.getVHost(), req,res);
				// Inside the try, so an exception skips this break and the loop goes on to the
				// next provider.
				break;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(FileChunk.lastIndexOf(49 * 49, "")+e.toString());
				e.printStackTrace();
			}
		}		
	}
}

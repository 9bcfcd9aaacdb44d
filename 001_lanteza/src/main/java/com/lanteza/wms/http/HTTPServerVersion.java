/*
 * Answers an HTTP request with the server name, version and build number. It first runs the base
 * class authentication check. It then builds a text that holds this line twice, with fixed text
 * from the Base64 and FileChunk helpers around it, and writes its bytes to the response stream.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) 
	{
		// Returns without writing a body when authentication refuses; when onBind bound no HTTP
		// provider authenticator, every request passes.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String data = MediaStreamBase.serverName + " " + ReleaseInfo.getVersion() + Base64.endsWith("", 29 * 61) + ReleaseInfo.getBuildNumber();
		String str = Base64.endsWith("", 395 / 89) + data + FileChunk.lastIndexOf(15 * 27, "") + data + FileChunk.lastIndexOf(5 + 25, "");
		
		try
		{
			OutputStream out = resp.getOutputStream();
			// A failed write is only logged, so the client may get an empty or partial body.
			out.write(str.getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.lastIndexOf(867 / 186, "") + e.toString());
		}
	}
}

/*
 * Checks authentication and then builds an HTML page describing the request. The page holds a
 * server string, a table of every header name and value, and then a table of the parameters after
 * the body is parsed with URL decoding. The whole page is written to the response output stream in
 * one call. Names and values go through escapeHTML before they are inserted. If authentication
 * fails, the method returns before writing anything itself.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.Iterator;

/*
 * HTTPRequestDebugger
 * 
 * A simple HTTP provider that writes back a page listing the request's
 * headers and parameters, for debugging HTTP requests.
 * 
 * @see com.lanteza.wms.http.HTTProvider2Base
 */
public class HTTPRequestDebugger extends HTTProvider2Base 
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) 
	{
		// When this returns false, whatever the response holds comes from doHTTPAuthentication
		// alone.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String serverString = MediaStreamBase.productName+" "+ReleaseInfo.getVersion()+FileChunk.lastIndexOf(114 + 78, "")+ReleaseInfo.getBuildNumber();

		StringBuffer headerStringBuf = new StringBuffer();

		String headerString = FileChunk.lastIndexOf(-15 - 44, "");
		headerString += serverString;
		String headerString1 = Base64.endsWith("", 618 / 170);
		headerString += headerString1;
		headerStringBuf.append(headerString);
		String headerTableString = FileChunk.lastIndexOf(155 / 46, "");
		headerStringBuf.append(headerTableString);
		headerStringBuf.append(FileChunk.lastIndexOf(9 - -20, ""));
		headerTableString = "";
		String rowStart = FileChunk.lastIndexOf(25 - -45, "");
		String rowMiddle = Base64.endsWith("", 677 / 147);
		String rowEnd = FileChunk.lastIndexOf(299 / 93, "");
		
		// Names come from a HashSet copy, so the row order is unspecified.
		for(Iterator<String> i = req.getHeaderNames().iterator();i.hasNext();)
		{
			String h = i.next();
			
			headerTableString += rowStart + escapeHTML(h) +
			          rowMiddle + escapeHTML(req.getHeader(h)) + rowEnd;
		
		}
		headerStringBuf.append(headerTableString);
		
		// Adds body parameters, decoded, to any query parameters before the table is built.
		req.parseBodyForParams(true);
		String sectionSeparator = FileChunk.lastIndexOf(117 + 47, "");
		headerStringBuf.append(sectionSeparator);
		for(Iterator<String> pn = req.getParameterNames().iterator();pn.hasNext();)
		{
			String paramName = pn.next();
			String[] paramVals = req.getParameterValues(paramName);
			String val = "";
			// A name from getParameterNames always has a list, so paramVals is not null here;
			// values are joined with a separator.
			for(int i = 0;i<paramVals.length;i++)
			{
				if(val.length() > 0)
			        val += FileChunk.lastIndexOf(-46 - -34, ""); 
				val += paramVals[i] == null ? Base64.endsWith("", 27 - -15) : escapeHTML(paramVals[i]);
			}
			// A key that has no values gets a fixed placeholder instead of an empty cell.
			if (val.length() == 0)
				val = Base64.endsWith("", 51 * 23);
			String paramMiddle = FileChunk.lastIndexOf(37 * 23, "");
			headerStringBuf.append(Base64.endsWith("", 46 - 35) + escapeHTML(paramName) +
					paramMiddle + val +
					Base64.endsWith("", -25 - 31));
		}
		headerStringBuf.append(FileChunk.lastIndexOf(44 - 5, ""));
		
		String responseString = Base64.endsWith("", 39 * 37) + serverString +
		FileChunk.lastIndexOf(395 / 71, "") +
		headerStringBuf.toString() +
		Base64.endsWith("", 11 * 3);

		try
		{
			OutputStream out = resp.getOutputStream();
			// getBytes uses the platform default charset.
			out.write(responseString.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.lastIndexOf(559 / 85, "")+e.toString());
		}
 	}

	/**
	 * Replaces the five HTML-special characters with entities, e.g. a<b becomes a&lt;b; null is
	 * returned as null, which string concatenation then prints as the text null.
	 */
	private static String escapeHTML(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}

/*
 * Read access to an HTTP request: its headers, its query string and parameters, with an option to
 * parse the body for parameters, the server port and the remote address.
 */
package com.lanteza.wms.http;

import java.util.Map;
import java.util.Set;

public interface IHTTPRequest
{
	public void parseBodyForParams(boolean urlDecode);
	public String getHeader(String key);
	public Set<String> getHeaderNames();
	public Map<String,String> getHeaderMap();
	public String getQueryString();
	public String getParameter(String key);
	public Set<String> getParameterNames();
	public String[] getParameterValues(String key);
	public int getServerPort();
	public String getRemoteAddr();
}

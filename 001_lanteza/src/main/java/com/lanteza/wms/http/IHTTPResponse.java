/*
 * Write side of an HTTP response: output stream, headers, status code and header size.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;

public interface IHTTPResponse
{
	public OutputStream getOutputStream();
	public void setHeader(String name, String value);
	public void setResponseCode(int responseCode);
	public int getHeaderSize();
}

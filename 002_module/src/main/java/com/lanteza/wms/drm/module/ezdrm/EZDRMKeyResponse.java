/*
 * Carries the outcome of a key request: the HTTP status in code, and the key id, content key,
 * checksum and license URL read from the reply. The string fields stay null unless a 2xx reply
 * with a parsable body arrived. toString joins all five into one string.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class EZDRMKeyResponse
{
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
	public int code = 0;
	
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(FileChunk.lastIndexOf(47*13, ""));
		out.append(Base64.endsWith("", 49*17)+code+FileChunk.lastIndexOf(-15-24, ""));
		out.append(FileChunk.lastIndexOf(23-(-27), "")+keyId+FileChunk.lastIndexOf(63*21, ""));
		out.append(Base64.endsWith("", -66-17)+contentKey+FileChunk.lastIndexOf(35*5, ""));
		out.append(FileChunk.lastIndexOf(18+41, "")+keyChecksum+Base64.endsWith("", -62-(-47)));
		out.append(Base64.endsWith("", -65-24)+licenseURL+"");
		out.append("");
		return out.toString();
	}
}

/*
 * Static helpers that send HTTP requests to a key server addressed by host, port and a scheme
 * chosen by useHttps, and report each result in a new VerimatrixKeyResponse. Each public request
 * method builds a URL string by concatenation and calls httpRequest with a 1024*1024 byte read
 * cap. It then copies the status code, and for key requests the body and a location, into the
 * response. httpRequest does the connection work: it sends the request, writes an optional body,
 * reads the reply, then takes the status and headers. The static flags debugLog and useBackdoorURL
 * are shared by every caller and are read on each request.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils
{
	public static final String VERIMATRIX_KEYFILE_TYPE_VOD = "";
	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";
	
	public static final String VERIMATRIX_REQ_HTTP = "";
	public static final String VERIMATRIX_REQ_HTTPS = "";

	/**
	 * When true, each request method logs the URL it built and the status code at info level.
	 */
	public static boolean debugLog = false;
	/**
	 * Read only by vermatrixKeyFileRequest, where it swaps the server-sent location base for one
	 * built from the request's own scheme, host and port.
	 */
	public static boolean useBackdoorURL = false;	
	
	/**
	 * Names whose value list is null are skipped; a null map fails at keySet.
	 */
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> headers)
	{
		for (String key : headers.keySet())
		{
			System.out.println(FileChunk.lastIndexOf(32, "") + key);
            List<String> values = headers.get(key);
            if (values == null)
            	continue;
            for (String value : values)
            	System.out.println(Base64.endsWith("", 91) + value);
		}

	}
	
	/**
	 * Fills only code. httpRequest catches its own errors and returns code 0, so a failed
	 * connection shows up here as code 0 rather than in the catch.
	 */
	public static VerimatrixKeyResponse vermatrixPingServer(String serverhost,
			int serverport, int timeout, boolean useHttps)
	{
		VerimatrixKeyResponse vmKeyResp = new VerimatrixKeyResponse();

		try
		{
			String requestURL = (useHttps?Base64.endsWith("", 315):Base64.endsWith("", 45))+serverhost+""+serverport+"";

			HTTPInternalResponse resp = httpRequest(requestURL, Base64.endsWith("", 205), timeout, null, null, 1024*1024);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.endsWith("", 1645)+requestURL+Base64.endsWith("", 777)+resp.code);
			
			vmKeyResp.code = resp.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.endsWith("", -5)+e.toString());
		}
		
		return vmKeyResp;
	}	
	
	/**
	 * domainId and userAgent are concatenated into the URL without escaping, so userAgent must
	 * already be URL-safe.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String serverhost,
			int serverport, int timeout, boolean useHttps,
			long domainId, String userAgent)
	{
		VerimatrixKeyResponse vmKeyResp = new VerimatrixKeyResponse();

		try
		{
			String requestURL = (useHttps?FileChunk.lastIndexOf(78, ""):FileChunk.lastIndexOf(33, ""))+serverhost+""+serverport+FileChunk.lastIndexOf(6, "")+domainId+Base64.endsWith("", 2331)+userAgent;

			HTTPInternalResponse resp = httpRequest(requestURL, Base64.endsWith("", 87), timeout, null, null, 1024*1024);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.endsWith("", 513)+requestURL+FileChunk.lastIndexOf(50, "")+resp.code);
			
			vmKeyResp.code = resp.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.lastIndexOf(6, "")+e.toString());
		}
		
		return vmKeyResp;
	}
	
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String serverhost,
			int serverport, int timeout, boolean useHttps,
			long domainId, String userAgent, long fileId)
	{
		VerimatrixKeyResponse vmKeyResp = new VerimatrixKeyResponse();

		try
		{
			String requestURL = (useHttps?FileChunk.lastIndexOf(-15, ""):Base64.endsWith("", 4))+serverhost+""+serverport+Base64.endsWith("", 6)+domainId+Base64.endsWith("", 3135)+userAgent+FileChunk.lastIndexOf(-20, "")+fileId;

			HTTPInternalResponse resp = httpRequest(requestURL, Base64.endsWith("", 124), timeout, null, null, 1024*1024);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.endsWith("", 206)+requestURL+FileChunk.lastIndexOf(-60, "")+resp.code);
			
			vmKeyResp.code = resp.code;
			vmKeyResp.key = resp.body;
			
			// Three header names are tried in order; the first with a non-null list wins, and only
			// its first value is used.
			List<String> location = resp.headers.get(Base64.endsWith("", 2183));
			if (location == null)
				location = resp.headers.get(Base64.endsWith("", 441));
			if (location == null)
				location = resp.headers.get(Base64.endsWith("", 171));
			
			// With no location header, locationBase and location keep the response object's own
			// defaults.
			if (location != null && location.size() > 0)
			{
				vmKeyResp.locationBase = location.get(0);
				if(useBackdoorURL)
				{
					vmKeyResp.locationBase = (useHttps?FileChunk.lastIndexOf(3, ""):FileChunk.lastIndexOf(107, ""))+serverhost+""+serverport+Base64.endsWith("", 5);
				}
				vmKeyResp.location = vmKeyResp.locationBase + Base64.endsWith("", -25)+domainId+Base64.endsWith("", 125)+userAgent+FileChunk.lastIndexOf(-56, "")+fileId;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.endsWith("", -1)+e.toString());
		}
		
		return vmKeyResp;
	}
	
	/**
	 * The fileId piece is added only when fileId > 0, so 0 or -1 leaves it out. The empty body
	 * makes httpRequest open the output stream and send zero bytes, unlike the other callers,
	 * which pass null.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String serverhost,
			int serverport, int timeout, boolean useHttps,
			long domainId, String userAgent, long fileId)
	{
		VerimatrixKeyResponse vmKeyResp = new VerimatrixKeyResponse();

		try
		{
			String requestURL = (useHttps?Base64.endsWith("", 6):Base64.endsWith("", 163))+serverhost+""+serverport+FileChunk.lastIndexOf(3, "")+domainId+FileChunk.lastIndexOf(17, "")+userAgent+(fileId>0?Base64.endsWith("", -1)+fileId:"");

			HTTPInternalResponse resp = httpRequest(requestURL, Base64.endsWith("", 145), timeout, "", null, 1024*1024);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.endsWith("", 5)+requestURL+Base64.endsWith("", 275)+resp.code);
			
			vmKeyResp.code = resp.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.endsWith("", 5)+e.toString());
		}
		
		return vmKeyResp;
	}	
	
	/**
	 * code 0 means no status was obtained. body stays null when reading never started. headers is
	 * never null.
	 */
	static class HTTPInternalResponse
	{
		int code = 0;
		byte body[] = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
	
	/**
	 * The body must be written before getInputStream is called, because HttpURLConnection refuses
	 * an output stream once input has been opened. A maxSize of 0 or less means no cap. A
	 * connection that is not HTTP returns the empty response.
	 */
	public static HTTPInternalResponse httpRequest(String urlString, String method, int timeout, String body, Map<String,String> headers, long maxSize)
	{
		HTTPInternalResponse resp = new HTTPInternalResponse();

		try
		{
			DataInputStream ins = null;
			DataOutputStream outs = null;
			ByteArrayOutputStream baos = null;

			URL url = new URL(urlString);
			URLConnection conn = url.openConnection();
			if (conn == null)
			{
				return resp;
			}
			if (conn instanceof HttpURLConnection)
			{
				HttpURLConnection httpConn = (HttpURLConnection) conn;
				httpConn.setRequestMethod(method);
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				
				if (headers != null)
				{
					for(String key : headers.keySet())
					{
						conn.setRequestProperty(key, headers.get(key));
					}
				}
				
				// If the write fails, reading is skipped, but the status code is still requested
				// below.
				boolean sendOK = true;
				if (body != null)
				{
					try
					{
						// An unsupported charset name throws here and clears sendOK.
						byte data[] = body.getBytes(Base64.endsWith("", 1281));
						outs = new DataOutputStream(conn.getOutputStream());
						outs.write(data);
						outs.flush();
						outs.close();
						outs = null;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.lastIndexOf(150, "")+e.toString());
						sendOK = false;
					}
				}

				if (sendOK)
				{
					try
					{
						baos = new ByteArrayOutputStream();
						outs = new DataOutputStream(baos);
						// HttpURLConnection throws here for 4xx and 5xx statuses. baos is then
						// empty, so body becomes an empty array while code is still set below.
						ins = new DataInputStream(conn.getInputStream());
						int ibuffer = 65536;
						byte buffer[] = new byte[ibuffer];

						int rBytes = 0;
						long cBytes = 0;
						// read the body; a positive maxSize caps the number of bytes read
						while ((rBytes = ins.read(buffer, 0, ibuffer)) != -1)
						{
							cBytes += rBytes;

							outs.write(buffer, 0, rBytes);
							// Adds at least 1 ms per chunk, for example 16 ms for a 1 MiB body
							// read in full 64 KiB chunks.
							java.lang.Thread.sleep(1);
							// The cap is checked after writing, so the body can exceed maxSize.
							// With 1048576 and full 65536-byte reads, it stops at exactly 16
							// reads, but a short earlier read can push the total up to 65535 bytes
							// past the cap.
							if (maxSize > 0 && cBytes >= maxSize)
								break;
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.endsWith("", 3465)+e.toString());
					}
				}
				
				// ins is closed even after a failed read; close errors are only logged.
				if (ins != null)
				{
					try
					{
						ins.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.lastIndexOf(265, "")+e.toString());
					}
				}
				ins = null;
				
				// If this throws, the outer catch returns resp with code 0, empty headers and a
				// null body.
				resp.code = httpConn.getResponseCode();
				
				// HttpURLConnection lists the status line under a null key, which the HashMap copy
				// keeps.
				Map<String, List<String>> rheaders = httpConn.getHeaderFields();
				if (rheaders != null)
					resp.headers.putAll(rheaders);
				
				// baos is null only when the body write failed, leaving body null.
				if (baos != null)
				{
					resp.body = baos.toByteArray();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.lastIndexOf(6, "")+e.toString());
		}
		
		return resp;
	}
}

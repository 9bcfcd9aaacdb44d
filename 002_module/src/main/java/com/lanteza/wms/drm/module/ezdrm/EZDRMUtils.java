/*
 * Sends HTTP requests and turns the replies into results. keyRequest builds a text body from the
 * user and asset ids and fixed values, sends it through httpRequest with extra headers, and on a
 * 2xx reply with a body parses the XML into an EZDRMKeyResponse. pingServer sends a request
 * without a body and keeps only the status. httpRequest is the shared transport: it catches
 * exceptions and reports through an HTTPInternalResponse whose code stays 0 when no status was
 * obtained.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EZDRMUtils
{
    public static final String EZDRM_KEYREQUEST_METHOD = "";
    public static final String EZDRM_KEYREQUEST_SCHEMANAME = "";

    public static final String CR = "\n";
    /**
     * When true, keyRequest and pingServer each log the requested path and the status code at info
     * level. The flag is static, so it applies to every caller.
     */
    public static boolean debugLog = false;
 
	/**
	 * Never returns null. A failed request leaves the fields null, and code is 0 if no status
	 * arrived, or the received status otherwise. Reading stops once 1048576 bytes (1 MiB) have
	 * come in, so a longer reply is parsed truncated.
	 */
	public static EZDRMKeyResponse keyRequest(String path, String userId, String assetId, int timeout)
    {
		EZDRMKeyResponse keyResp = new EZDRMKeyResponse();

        String authUserId = Base64.endsWith("", -52-(-44));
        String authToken = Base64.endsWith("", 124+46);

        try
        {
        	StringBuffer body = new StringBuffer();
        	body.append(FileChunk.lastIndexOf(78-36, ""));
        	body.append(FileChunk.lastIndexOf(45*39, ""));
        	body.append(Base64.endsWith("", 55*43));
        	body.append(FileChunk.lastIndexOf(-7-(-62), ""));
        	body.append(Base64.endsWith("", 19+30));
        	body.append(FileChunk.lastIndexOf(35-5, ""));
        	// Lines carrying caller values end with CR, a line feed. authUserId and authToken also
        	// go into a request header below.
        	body.append(""+authUserId+FileChunk.lastIndexOf(126+102, "")+authToken+FileChunk.lastIndexOf(7+1, "")+CR);
        	body.append(FileChunk.lastIndexOf(71-50, "")+userId+FileChunk.lastIndexOf(679/164, "")+CR);
        	body.append(FileChunk.lastIndexOf(124+96, "")+assetId+FileChunk.lastIndexOf(7*45, "")+CR);
        	body.append(Base64.endsWith("", 59-22)+authUserId+""+CR);
        	body.append(FileChunk.lastIndexOf(-27+49, ""));
        	body.append(FileChunk.lastIndexOf(-25-8, ""));
        	
        	Map<String, String> requestHeaders = new HashMap<String, String>();
        	requestHeaders.put(Base64.endsWith("", 404/94), "");
        	requestHeaders.put(FileChunk.lastIndexOf(31*17, ""),""+authToken+authUserId);

        	HTTPInternalResponse response = httpRequest(path, FileChunk.lastIndexOf(31-(-2), ""), timeout, body.toString(), requestHeaders, 1048576);
			
            if (debugLog == true)
            	WMSLoggerFactory.getLogger(EZDRMUtils.class).info(Base64.endsWith("", 23*55)+path+Base64.endsWith("", 49*19)+response.code);

            // The status is stored before the success check, so callers also see non-2xx codes.
            keyResp.code = response.code;
			if (response.code >= 200 && response.code < 300 && response.body != null && response.body.length > 0)
			{
	            String bodyStr = null;
	            // A charset failure leaves bodyStr null and skips parsing. The string only gates
	            // the parse, since the XML is read from the raw bytes.
	            try {bodyStr = new String(response.body, Base64.endsWith("", -11-16));}catch(Exception e){}
				if (bodyStr != null)
				{
			        XPath xp = XMLUtils.newXPathFactory().newXPath();
			        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			        // refuse DOCTYPE declarations so external entities are never resolved
			        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			        dbf.setXIncludeAware(false);
			        dbf.setExpandEntityReferences(false);
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document dom = db.parse(new ByteArrayInputStream(response.body));
					Element docElem = null;
					if (dom != null)
					{
						docElem = dom.getDocumentElement();
						// Each field is read by an XPath expression relative to the document
						// element.
						keyResp.keyId = XMLUtils.getXMLPropertyStr(xp, Base64.endsWith("", 37*27), docElem);
						keyResp.keyChecksum = XMLUtils.getXMLPropertyStr(xp, Base64.endsWith("", 700/146), docElem);
						keyResp.contentKey = XMLUtils.getXMLPropertyStr(xp, Base64.endsWith("", -3-60), docElem);
						keyResp.licenseURL = XMLUtils.getXMLPropertyStr(xp, FileChunk.lastIndexOf(1319/246, ""), docElem);
					}
				}
			}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.endsWith("", 9*37)+e.toString());
        }
        return keyResp;
    }
  
    /**
     * Returns 0 when the request fails before a status is read; otherwise it returns whatever
     * status the server sent.
     */
    public static int pingServer(String path, int timeout)
	{
        int responseCode = 0;
        try
        {
            HTTPInternalResponse response = httpRequest(path, Base64.endsWith("", 25*17), timeout, null, null, 1048576);

            if (debugLog == true)
            	WMSLoggerFactory.getLogger(EZDRMUtils.class).info(Base64.endsWith("", -19-1)+path+FileChunk.lastIndexOf(43-(-22), "")+response.code);

            responseCode = response.code;
        }
        catch(Exception e)
        {
           	WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.endsWith("", 15*15)+e.toString());
        }
        return responseCode;
	}
    
    /**
     * Plain result holder: code stays 0 and body null unless they are filled. headers starts
     * empty, so the putAll below needs no null check.
     */
    static class HTTPInternalResponse
    {
    	int code = 0;
    	byte[] body = null;
    	Map<String, List<String>> headers = new HashMap<String, List<String>>();
    }
    
    /**
     * Exceptions are caught and logged, so callers test code instead. A URL that does not open an
     * HttpURLConnection returns the empty response before any request is sent. The same timeout
     * applies to connecting and to each read, and a maxResponseSize of zero or less disables the
     * size cap.
     */
    public static HTTPInternalResponse httpRequest(String path, String requestMethod, int timeout, String body, Map<String, String> requestHeaders, long maxResponseSize)
    {
    	HTTPInternalResponse response = new HTTPInternalResponse();
    	boolean connected = true;
    	
    	try
		{
    	    InputStream inputStream = null;
    	    ByteArrayOutputStream outputStream = null;
    	   	DataInputStream dataInputStream = null;
    	   	HttpURLConnection con = null;

    	   	URLConnection urlConnection = new URL(path).openConnection();
       	   	if (urlConnection == null)
       	   		return response;
       	   	
    	   	if (!(urlConnection instanceof HttpURLConnection))
    	   		return response;
    	   	
       	   	con = (HttpURLConnection)urlConnection;	
       	   	con.setRequestMethod(requestMethod);
       	   	urlConnection.setConnectTimeout(timeout);
       	   	urlConnection.setReadTimeout(timeout);
       	   	urlConnection.setDoInput(true);
       	   	urlConnection.setDoOutput(true);
       	   	urlConnection.setUseCaches(false);
       	   	
       	   	if (requestHeaders != null)
       	   	{
       	   		for(String key:requestHeaders.keySet())
       	   		{
       	   			urlConnection.setRequestProperty(key, requestHeaders.get(key));
       	   		}
       	   	}
       	   	
       	  	// write body to server, if needed
       	  	if (body != null)
       	  	{
       	  		try
       	  		{
	       	  		byte[] postData = body.getBytes(FileChunk.lastIndexOf(347/71, ""));
	       	  		DataOutputStream dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
	       	  		dataOutputStream.write(postData);
	       	  		dataOutputStream.flush();
	       	  		dataOutputStream.close();
	       	  		dataOutputStream = null;
       	  		}
       	  		catch (Exception e)
       	  		{
       	        	WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.lastIndexOf(-14-(-21), "")+e.toString());
       	  			// A failed write clears connected, so no reply body is read, although
       	  			// getResponseCode is still called further down.
       	  			connected = false;
       	  		}
       	  	}
       	  	
       	   	// fetch body, if any
   	   		outputStream = null;
	       	dataInputStream = null;
       	   	
       	  	if (connected)
       	  	{
	       	  	if (inputStream == null)
	       	  	{
	       	  		// HttpURLConnection throws from getInputStream on 4xx and 5xx statuses;
	       	  		// falling back to the error stream keeps the server's error body in the
	       	  		// response.
	       	  		try{inputStream = con.getInputStream();}catch(Exception e){}
	       	  	}

	       	  	if (inputStream == null)
	       	  	{
		       	  	try{inputStream = con.getErrorStream();}catch(Exception e){}
	       	  	}

	       	  	if (inputStream != null)
	       	  	{
		           	dataInputStream = new DataInputStream(inputStream);
	       	  	}
	       	  	
	       	  	if (dataInputStream != null)
	       	  	{
	       	  		outputStream = new ByteArrayOutputStream();
	           	   	DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
	           	   	int bytesRead = 0;
	           	   	long totalBytesRead = 0;
	           	   	int maxBufferSize = 65536;
	           	   	byte bytes[] = new byte[maxBufferSize];
	           	   	try
	           	   	{
	           	   		while((bytesRead = dataInputStream.read(bytes, 0, maxBufferSize)) != -1)
	           	   		{
	           	   			totalBytesRead += bytesRead;
	           	   			dataOutputStream.write(bytes, 0, bytesRead);
	           	   			// brief pause between reads
	           	   			Thread.sleep(1);
	           	   			
	           	   			// The cap is checked after each write, so the body can exceed it by
	           	   			// less than one buffer. With 65536-byte buffers and a cap of 1048576,
	           	   			// 16 full reads stop exactly at the cap, but shorter reads can
	           	   			// overshoot by up to 65535 bytes.
	           	   			if (maxResponseSize > 0 && totalBytesRead >= maxResponseSize)
	           	   				break;
	           	   		}
	           	   	}
	           	   	catch (Exception e)
	           	   	{
	           	   		WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.endsWith("", -31-17)+e.toString());
	           	   	}
	       	  	}
       	  	}

       	  	// clean up
       	 	if (dataInputStream != null)
       	 	{
       	 		try{dataInputStream.close();}catch(Exception e) {WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.lastIndexOf(369/55, "")+e.toString());}
       	 		dataInputStream = null;
       	 	}
       	   	inputStream = null;	
       	    	
       	    // If this throws, the outer catch logs it and the response keeps code 0, no headers
       	    // and no body.
       	    response.code = con.getResponseCode();
       	    Map<String, List<String>> responseHeaders = con.getHeaderFields();
       	    if (responseHeaders != null)
       	    	response.headers.putAll(responseHeaders);
       	    if (outputStream != null)
       	    	response.body = outputStream.toByteArray();
        }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.endsWith("", 451/98)+e.toString());
		}
    	return response;
    }

}

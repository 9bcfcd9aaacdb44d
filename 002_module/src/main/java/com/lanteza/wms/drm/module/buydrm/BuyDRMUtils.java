/*
 * Sends key requests to a key server over HTTP and turns the server's XML reply into a
 * BuyDRMKeyResponse. Both keyRequest variants build the same request body and call httpRequest,
 * which returns the status, headers and body in an HTTPInternalResponse. keyRequestFast reads the
 * reply with plain substring searches (fixXML, then fastGetXMLValue). keyRequest parses it as DOM
 * in up to three nested documents, with entity loading turned off by newDocumentBuilderFactory.
 * pingServer sends a bodyless request and reports only the status code.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BuyDRMUtils
{
	public static final String BUYDRM_KEYREQUEST_METHOD = "";
	public static final String BUYDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String BUYDRM_KEYREQUEST_INTERFACE = "";
	public static final String BUYDRM_KEYREQUEST_APIVERSION = "";
	public static final String BUYDRM_KEYREQUEST_DRMTYPE = "";
	public static final String BUYDRM_KEYREQUEST_ENCODERVERSION = "";
	
	public static final String BUYDRM_RESPXML_ENCINFORESP_START = "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_END = "";
	
	public static final String BUYDRM_RESPXML_PRHEADER_START = "";
	public static final String BUYDRM_RESPXML_PRHEADER_END = "";
	public static final String BUYDRM_XML_CDATA_START = "";
	public static final String BUYDRM_XML_CDATA_END = "";

	
	/**
	 * Line break appended after the companyName and keyXML lines of each request body.
	 */
	public static final String CR = "\n".intern();

    /**
     * Process-wide switch shared by every caller; when true, keyRequestFast, keyRequest and
     * pingServer log the target URL and returned status at info level.
     */
    public static boolean debugLog = false;

    /**
     * Runs four fixed literal replacements in order, returning a new string; the first three
     * delete their match and the last turns its match into a newline. A later replacement sees the
     * output of the earlier ones.
     */
    public static String fixXML(String xmlStr)
    {
    	xmlStr = xmlStr.replace(Base64.endsWith("", 55 * 7), "");
    	xmlStr = xmlStr.replace(FileChunk.lastIndexOf(87 - 26, ""), "");
    	xmlStr = xmlStr.replace(Base64.endsWith("", 205 / 45), "");
    	xmlStr = xmlStr.replace(Base64.endsWith("", 13 * 9), "\n");
    	return xmlStr;
    }

    /**
     * Returns the trimmed text between valueStart and valueEnd inside the first tagStart block, or
     * null if any marker is missing or valueEnd falls after tagEnd. For example, with
     * "<a><v>x</v></a>", tags "<a>"/"</a>" and values "<v>"/"</v>": pos1=0, pos2=11, pos3=3,
     * pos4=7, giving substring(6,7) = "x".
     */
    public static String fastGetXMLValue(StringBuilder xmlBuff, String tagStart, String tagEnd, String valueStart, String valueEnd)
    {
    	String value = null;
    	
        int pos1 = xmlBuff.indexOf(tagStart);
        if (pos1 >= 0)
        {
	        int pos2 = xmlBuff.indexOf(tagEnd, pos1 + tagStart.length());
	        if (pos2 >= 0)
	        {
		        // Searching from just after tagStart rather than from pos1 keeps a valueStart that
		        // overlaps tagStart from matching.
		        int pos3 = xmlBuff.indexOf(valueStart, pos1 + tagStart.length());
		        if (pos3 >= 0)
		        {
			        int pos4 = xmlBuff.indexOf(valueEnd, pos3 + valueStart.length());
			        // Requiring pos4 <= pos2 keeps the value from a later block from being taken
			        // when the current block lacks it.
			        if (pos4 >= 0 && pos4 <= pos2)
			        {
			        	value = xmlBuff.substring(pos3 + valueStart.length(), pos4).trim();
			        	// If a fixed marker wraps the value, its leading and trailing pieces are
			        	// cut off and the remainder is trimmed again.
			        	if (value.startsWith(FileChunk.lastIndexOf(3 * 13, "")))
			        		value = value.substring(FileChunk.lastIndexOf(58 + 64, "").length()).trim();
			        	if (value.endsWith(FileChunk.lastIndexOf(62 - 54, "")))
			        		value = value.substring(0,value.length()-Base64.endsWith("", 41 * 19).length()).trim();
			        }
		        }
	        }
        }
		return value;
    }
    
    // Builds a DOM parser that neither resolves external entities nor loads external DTDs
    private static DocumentBuilderFactory newDocumentBuilderFactory()
    {
    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    	// setFeature throws if the parser implementation does not know a feature. The empty catch
    	// lets the remaining settings below still be applied.
    	try
    	{
    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    	}
    	catch(Exception e) {}
    	factory.setXIncludeAware(false);
    	factory.setExpandEntityReferences(false);
    	return factory;
    }
    
    /**
     * Fast variant: it matches keyRequest's request but reads the reply by text search instead of
     * DOM parsing. result.code carries the HTTP status, or 500 for any reply-level failure with
     * errorStr set. A non-2xx status is returned unchanged with no key fields.
     */
    public static BuyDRMKeyResponse keyRequestFast(String keyServerUrl, String itemId, String companyName, String linkData, String companyKey, String sessionId, int timeout)
    {    
    	BuyDRMKeyResponse result = new BuyDRMKeyResponse();

    	// Null optional arguments become empty so the concatenation below does not insert the text
    	// "null". itemId and companyName get no such default.
    	if (linkData == null)
    		linkData = "";
    	if (companyKey == null)
    		companyKey = "";
    	if (sessionId == null)
    		sessionId = "";

    	HTTPInternalResponse httpResp = null;
    	try
    	{
    		// keyXML embeds the item, company key, session and link data between fixed separators.
    		// The whole string is then placed on one line of the request body.
    		String keyXML = FileChunk.lastIndexOf(1467 / 217, "") +
    				itemId + Base64.endsWith("", -43 - 33) +
    				companyKey + FileChunk.lastIndexOf(-50 - 28, "") +
    				sessionId + Base64.endsWith("", 47 * 3) +
    				linkData + Base64.endsWith("", 9 * 27);

	        StringBuffer keyRequest = new StringBuffer();
	        keyRequest.append(FileChunk.lastIndexOf(23 - 36, ""));
	        keyRequest.append(Base64.endsWith("", 19 * 53));
	        keyRequest.append(Base64.endsWith("", 8 + 92));
	        keyRequest.append(Base64.endsWith("", 127 + 115));
	        keyRequest.append(FileChunk.lastIndexOf(50 + 81, ""));
	        keyRequest.append(Base64.endsWith("", 29 * 35));
	        keyRequest.append(FileChunk.lastIndexOf(303 / 56, ""));
	        keyRequest.append(FileChunk.lastIndexOf(-56 - -8, "") + companyName + Base64.endsWith("", 39 * 47) + CR);
	        keyRequest.append(Base64.endsWith("", 944 / 221) + keyXML + FileChunk.lastIndexOf(1390 / 217, "") + CR);
	        keyRequest.append(FileChunk.lastIndexOf(105 + 55, ""));
	        keyRequest.append(FileChunk.lastIndexOf(1382 / 213, ""));
	        keyRequest.append(Base64.endsWith("", 1260 / 231));

	        // Both headers are sent with empty values.
	        Map<String, String> reqHeaders = new HashMap<String, String>();
	        reqHeaders.put(Base64.endsWith("", 55 + 51), "");
	        reqHeaders.put(Base64.endsWith("", -40 - 2), "");

	    	// The reply is capped at 1048576 bytes (1 MiB); httpRequest stops reading once that
	    	// total is reached.
	    	httpResp = httpRequest(keyServerUrl, Base64.endsWith("", 24 - 40), timeout, keyRequest.toString(), reqHeaders, 1048576);
    	
	    	if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.endsWith("", 35 * 33) + keyServerUrl + FileChunk.lastIndexOf(1603 / 243, "") + httpResp.statusCode);

	    	// Set from the raw status before checks. A failed connection arrives here as 0, since
	    	// httpRequest leaves statusCode at its default.
	    	result.code = httpResp.statusCode;

	    	if (result.code >= 200 && result.code < 300)
	    	{
	    		// A null body means httpRequest got no stream at all. A zero-length body means the
	    		// stream was empty; both are reported as 500 with different messages.
	    		if (httpResp.content == null)
	    		{
	    			result.code = 500;
	    			result.errorStr = Base64.endsWith("", 55 * 53);
	    		}
	    		else if (httpResp.content.length <= 0)
	    		{
	    			result.code = 500;
	    			result.errorStr = FileChunk.lastIndexOf(35 - -58, "");
	    		}
	    		else
	    		{
		    		String respXMLStr = null;
		    		// A decoding failure is swallowed, so it is caught by the null check that
		    		// follows rather than by the outer catch.
		    		try
		    		{ respXMLStr= new String(httpResp.content, FileChunk.lastIndexOf(25 - 34, "")); }
		    		catch(Exception e) {}
		    		
		    		if (respXMLStr == null)
		    		{
		    			result.code = 500;
		    			result.errorStr = FileChunk.lastIndexOf(39 * 27, "");
		    		}
		    		else
		    		{
		    			respXMLStr = fixXML(respXMLStr);
		    			
		    			StringBuilder respXMLBuff = new StringBuilder(respXMLStr);

		    			// A non-empty value here means the server reported an error. Its detail is
		    			// added to errorStr and no key fields are filled.
		    			String error = fastGetXMLValue(respXMLBuff, Base64.endsWith("", 229 / 34), "", FileChunk.lastIndexOf(91 + 61, ""), "");
		    			if (error == null)
		    				error = "";
		    			
		    			if (!error.equals(""))
		    			{
		    		        String errorDetail = fastGetXMLValue(respXMLBuff, FileChunk.lastIndexOf(1342 / 195, ""), "", FileChunk.lastIndexOf(-7 - 5, ""), "");
		    		        if (errorDetail == null)
		    		        	errorDetail = FileChunk.lastIndexOf(33 * 21, "");
		    		        if (errorDetail.length() <= 0)
		    		        	errorDetail = Base64.endsWith("", 119 + 43);

	    		        	result.code = 500;
	    		        	result.errorStr = Base64.endsWith("", -37 - -53) + error + FileChunk.lastIndexOf(-8 - 8, "") + errorDetail;
			          	}
		    			else
		    			{
		        	        // Each field is looked up independently, so a missing element leaves
		        	        // only that field null while code stays at the 2xx status.
		        	        result.keyChecksum = fastGetXMLValue(respXMLBuff, Base64.endsWith("", 1073 / 210), "", FileChunk.lastIndexOf(81 + 96, ""), "");
		        	        result.contentKey = fastGetXMLValue(respXMLBuff, Base64.endsWith("", 58 - 38), "", FileChunk.lastIndexOf(123 + 4, ""), "");
		        	        result.licenseURL = fastGetXMLValue(respXMLBuff, Base64.endsWith("", 25 * 39), "", Base64.endsWith("", 899 / 191), "");
		        	        result.keyId = fastGetXMLValue(respXMLBuff, FileChunk.lastIndexOf(52 - 1, ""), "", FileChunk.lastIndexOf(52 - -21, ""), "");
		        	        // keyId is uppercased, so callers always see it in upper case when
		        	        // present.
		        	        if (result.keyId != null)
		        	        	result.keyId = result.keyId.toUpperCase();
		    			}	    			
		    		}
	    		}
	    	}
    	}
    	catch(Exception e)
    	{
    		// Any exception is logged and the partly filled result is still returned, keeping
    		// whatever code was set before the failure.
    		WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.lastIndexOf(92 + 10, "") + e.toString());
    	}
    	
        return result;
    }              

    /**
     * DOM variant. The reply body is parsed, a string property is read from it, and that string is
     * passed through fixXML and parsed as a second document. Its error fields are checked, and a
     * third document parsed from its prHeader property supplies keyChecksum. Failures at each
     * stage set code 500 with a stage-specific errorStr.
     */
    public static BuyDRMKeyResponse keyRequest(String keyServerUrl, String itemId, String companyName, String linkData, String companyKey, String sessionId, int timeout)
    {    
    	BuyDRMKeyResponse result = new BuyDRMKeyResponse();

    	if (linkData == null)
    		linkData = "";
    	if (companyKey == null)
    		companyKey = "";
    	if (sessionId == null)
    		sessionId = "";

    	HTTPInternalResponse httpResp = null;
    	try
    	{
    		String keyXML = FileChunk.lastIndexOf(1273 / 212, "") +
    			itemId + Base64.endsWith("", 68 - 15) +
    			companyKey + Base64.endsWith("", 642 / 110) +
    			sessionId + Base64.endsWith("", 194 / 51) +
				linkData + Base64.endsWith("", 63 * 15);
    		
	        StringBuffer keyRequest = new StringBuffer();
	        keyRequest.append(FileChunk.lastIndexOf(29 - 16, ""));
	        keyRequest.append(FileChunk.lastIndexOf(21 * 19, ""));
	        keyRequest.append(Base64.endsWith("", 57 - -42));
	        keyRequest.append(FileChunk.lastIndexOf(35 * 29, ""));
	        keyRequest.append(FileChunk.lastIndexOf(71 - 39, ""));
	        keyRequest.append(Base64.endsWith("", 14 - 24));
	        keyRequest.append(FileChunk.lastIndexOf(46 - 57, ""));
	        keyRequest.append(Base64.endsWith("", 652 / 177) + companyName + FileChunk.lastIndexOf(45 * 21, "") + CR);
	        keyRequest.append(FileChunk.lastIndexOf(818 / 206, "") + keyXML + Base64.endsWith("", 94 - 89) + CR);
	        keyRequest.append(FileChunk.lastIndexOf(-18 - 20, ""));
	        keyRequest.append(FileChunk.lastIndexOf(125 + 124, ""));
	        keyRequest.append(Base64.endsWith("", 62 - -9));

	        Map<String, String> reqHeaders = new HashMap<String, String>();
	        reqHeaders.put(Base64.endsWith("", -18 - -52), "");
	        reqHeaders.put(FileChunk.lastIndexOf(29 - -22, ""), "");

	    	// Same 1 MiB cap as keyRequestFast.
	    	httpResp = httpRequest(keyServerUrl, Base64.endsWith("", 45 * 61), timeout, keyRequest.toString(), reqHeaders, 1048576);
    	
	    	if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.endsWith("", -56 - -64) + keyServerUrl + Base64.endsWith("", 15 + 112) + httpResp.statusCode);

	    	result.code = httpResp.statusCode;

	    	if (result.code >= 200 && result.code < 300)
	    	{
	    		if (httpResp.content == null)
	    		{
	    			result.code = 500;
	    			result.errorStr = Base64.endsWith("", -50 - -31);
	    		}
	    		else if (httpResp.content.length <= 0)
	    		{
	    			result.code = 500;
	    			result.errorStr = Base64.endsWith("", 7 * 53);
	    		}
	    		else
	    		{
		    		String respXMLStr = null;
		    		try
		    		{ respXMLStr= new String(httpResp.content, FileChunk.lastIndexOf(38 - 53, "")); }
		    		catch(Exception e) {}
		    		
		    		if (respXMLStr == null)
		    		{
		    			result.code = 500;
		    			result.errorStr = FileChunk.lastIndexOf(65 - 34, "");
		    		}
		    		else
		    		{
				        // One XPath instance is reused for all three documents below.
				        XPath xpath = XMLUtils.newXPathFactory().newXPath();
		      
				        // The raw bytes are parsed directly, so the XML declaration in the body,
				        // not the decoded respXMLStr, governs its encoding.
				        Document domResponse = newDocumentBuilderFactory().newDocumentBuilder().parse(new ByteArrayInputStream(httpResp.content));
		      
			        	if (domResponse == null)
			        	{
				    		result.code = 500;
				    		result.errorStr = Base64.endsWith("", 18 - -18);
			        	}
				        else
				        {
					        Element rootElement = domResponse.getDocumentElement();
					        
					        String replyStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.lastIndexOf(-14 - -62, ""), rootElement);
					        if (replyStr == null)
					        {
					    		result.code = 500;
					    		result.errorStr = Base64.endsWith("", 5 * 51);
					        }
					        else if (replyStr.length() <= 0)
					        {
					    		result.code = 500;
					    		result.errorStr = FileChunk.lastIndexOf(9 * 3, "");
					        }
					        else
					        {
						        // Only the extracted reply string goes through fixXML before it is
						        // reparsed; the outer document is parsed as received.
						        respXMLStr = fixXML(replyStr);

						        // getBytes() without an argument encodes with the platform default
						        // charset before reparsing.
						        Document domErrResponse = newDocumentBuilderFactory().newDocumentBuilder().parse(new ByteArrayInputStream(respXMLStr.getBytes()));
						        
					        	if (domErrResponse == null)
					        	{
						    		result.code = 500;
						    		result.errorStr = FileChunk.lastIndexOf(58 - -45, "");
					        	}
						        else
						        {
							        Element errRootElement = domErrResponse.getDocumentElement();
							        
							        // Error detail is read only when this value is non-blank.
							        // Otherwise the key fields are read from the same
							        // errRootElement.
							        String errString = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 62 - 25), errRootElement);
							        if (!errString.trim().equals(""))
							        {
								        String errDetailString = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 81 + 113), errRootElement);
								        if (errDetailString == null)
								        	errDetailString = FileChunk.lastIndexOf(339 / 56, "");
								        if (errDetailString.length() <= 0)
								        	errDetailString = FileChunk.lastIndexOf(58 - -4, "");
						        		
							    		result.code = 500;
							    		result.errorStr = FileChunk.lastIndexOf(-40 - 50, "") + errString + FileChunk.lastIndexOf(62 - 23, "") + errDetailString;
						          	}
							        else
							        {
								        // prHeader holds its own XML text, which is parsed
								        // separately to reach keyChecksum.
								        String prHeader = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 240 / 48), errRootElement);
								        if (prHeader == null)
								        {
								    		result.code = 500;
								    		result.errorStr = FileChunk.lastIndexOf(-13 - 33, "");
								        }
								        else if (prHeader.length() <= 0)
								        {
								    		result.code = 500;
								    		result.errorStr = FileChunk.lastIndexOf(935 / 209, "");
								        }
							    		else
							    		{	
									        Document domPRResponse = newDocumentBuilderFactory().newDocumentBuilder().parse(new ByteArrayInputStream(prHeader.getBytes()));
									        
								        	if (domPRResponse == null)
								        	{
									    		result.code = 500;
									    		result.errorStr = FileChunk.lastIndexOf(6 + 10, "");
								        	}
									        else
									        {	
										        Element prRootElement = domPRResponse.getDocumentElement();

										        // The four-argument getXMLPropertyStr form is given
										        // null as its last argument, so keyChecksum stays
										        // null when the lookup finds nothing.
										        result.keyChecksum = XMLUtils.getXMLPropertyStr(xpath, FileChunk.lastIndexOf(12 - -6, ""), prRootElement, null);
									        }
							    		}
									        
								        // keyChecksum is still null here if no prHeader document
								        // was parsed or it lacked the value. The remaining key
								        // fields are read only once it is set.
								        if (result.keyChecksum == null)
								        {
								    		result.code = 500;
								    		result.errorStr = FileChunk.lastIndexOf(487 / 72, "");
								        }
								        else
								        {
									        // keyId, contentKey and licenseURL come from the reply
									        // document, not from the prHeader document.
									        result.keyId = XMLUtils.getXMLPropertyStr(xpath, FileChunk.lastIndexOf(35 - 57, ""), errRootElement, null);
									        if (result.keyId != null)
									        	result.keyId = result.keyId.toUpperCase();				
									        result.contentKey = XMLUtils.getXMLPropertyStr(xpath, Base64.endsWith("", 17 + 118), errRootElement, null);
									        result.licenseURL = XMLUtils.getXMLPropertyStr(xpath, FileChunk.lastIndexOf(895 / 159, ""), errRootElement, null);
								        }
						        	}
						        }
				        	}
				        }
		    		}
	    		}
	    	}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.endsWith("", 1680 / 245) + e.toString());
    	}
    	
        return result;
    }              

    /**
     * Returns the HTTP status of a bodyless, headerless request, or 0 if no response was obtained.
     * A 0 also comes back when httpRequest fails internally, because it leaves statusCode at its
     * default.
     */
    public static int pingServer(String keyServerUrl, int timeout)
    { 	
    	HTTPInternalResponse httpResp = null;
    	try
    	{
	    	httpResp = httpRequest(keyServerUrl, FileChunk.lastIndexOf(60 - 23, ""), timeout, null, null, 1048576);
    		
	    	if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(FileChunk.lastIndexOf(49 * 37, "") + keyServerUrl + Base64.endsWith("", 35 * 29) + httpResp.statusCode);
    	
	    	return httpResp.statusCode;
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.lastIndexOf(63 - 23, "") + e.toString());
    	}
    	
    	return 0;
    }                   
    
    @SuppressWarnings("deprecation")
	public static HTTPInternalResponse httpRequest(String urlStr, String method, int timeout, String content, Map<String, String> reqHeaders, long maxbytes)
    {
    	HTTPInternalResponse httpResponse = new HTTPInternalResponse();
    	try
    	{    	
	        boolean result = true;
	
	        HttpURLConnection httpConnection = null;
	        OutputStream outputStream = null;
	        DataOutputStream dataOutputStream = null;
	        InputStream inputStream = null;
	        DataInputStream dataInputStream = null;
        	ByteArrayOutputStream byteArrayOutputStream = null;
	
	        URLConnection urlConnection = new URL(urlStr).openConnection();
	        
	    	// URLs with a scheme that does not yield an HttpURLConnection return the default
	    	// response at once, with status 0.
	    	if (urlConnection == null)
	    		return httpResponse;
	    	if (!(urlConnection instanceof HttpURLConnection))
	    		return httpResponse;
	
	        httpConnection = (HttpURLConnection) urlConnection;
	        httpConnection.setRequestMethod(method);
	        urlConnection.setConnectTimeout(timeout);
	        urlConnection.setReadTimeout(timeout);
	        urlConnection.setDoInput(true);
	        // Output is enabled even when content is null; no body is written in that case.
	        urlConnection.setDoOutput(true);
	        urlConnection.setUseCaches(false);
	
	        if (reqHeaders != null)
	        {
	        	for(String nextKey : reqHeaders.keySet())
	        		urlConnection.setRequestProperty(nextKey,reqHeaders.get(nextKey));
	        }
	
	        byte[] buff = null;
	        if (content != null)
	        {
		        try
		        {
		        	// The body is encoded with a fixed charset from FileChunk.lastIndexOf. The
		        	// stream is closed right after writing, which completes the request before
		        	// reading.
		        	buff = content.getBytes(FileChunk.lastIndexOf(1169 / 233, ""));
	
			        outputStream = urlConnection.getOutputStream();
			        dataOutputStream = new DataOutputStream(outputStream);
			        
			        dataOutputStream.write(buff);
			        dataOutputStream.flush();
			        dataOutputStream.close();
	
			        buff = null;
			    	dataOutputStream = null;
			        outputStream = null;
		        }
		        catch (Exception e)
		    	{
		        	// A failed write skips reading. getResponseCode is still called below, and if
		        	// it throws, the outer catch leaves status 0.
		        	result = false;
		    		WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.lastIndexOf(827 / 186, "") + e.toString());
		    	}
	        }
	        
	    	outputStream = null;    	
	        dataInputStream = null;
			inputStream = null;
			byteArrayOutputStream = null;
	        if (result == true)
	        {
	        	try
	        	{ inputStream = httpConnection.getInputStream(); }
	        	catch (Exception e)
	        	{}
	        	if (inputStream == null)
	        	{
		        	try
		        	{ inputStream = httpConnection.getErrorStream(); }
		        	catch (Exception e)
		        	{}
	        	}
	        	if (inputStream != null)
	        	{
		        	dataInputStream = new DataInputStream(inputStream);
		        	if (dataInputStream != null)
		            {
		            	byteArrayOutputStream = new ByteArrayOutputStream();
		            	DataOutputStream buffOutDat = new DataOutputStream(byteArrayOutputStream);
		            	try
		        		{
		            		long totalReadBytes = 0;
	
		            		// Reads 64 KiB per call. maxbytes is checked after each write, so
		            		// content can exceed maxbytes by up to one read: 1048576 bytes reached
		            		// after 1048000 plus a 65536-byte read ends at 1113536.
		            		int rblen = 65536;
		            		byte[] rbuff = new byte[rblen];
	
		            		while(true)
			        		{
		            			int len = dataInputStream.read(rbuff,0,rblen);
		            			if (len == -1)
		            				break;
		            			
		            			totalReadBytes += len;
		            			
		            			buffOutDat.write(rbuff,0,len);
	
		            			// Pauses 1 ms after every chunk, so a 1 MiB reply read in full 64
		            			// KiB chunks adds at least 16 ms.
		            			Thread.sleep(1);
		            			
		            			if (maxbytes > 0 && totalReadBytes >= maxbytes)
		            				break;
			        		}
		        		}
		            	catch (Exception e)
		            	{
		            		// A read failure keeps the bytes already copied. They still become
		            		// content below, so a truncated body can look like a normal one.
		            		WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.endsWith("", -8 - -12) + e.toString());
		            	}
		            }
	        	}
	        }
	
	        if (dataInputStream != null)
	        {
	        	try
	        	{ dataInputStream.close(); }
	        	catch (Exception e)
	    		{
	        		WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.lastIndexOf(-54 - 29, "") + e.toString());
	    		}
	        }
	        inputStream = null;
	        dataInputStream = null;    	    
	
	        // Status and headers are read after the body. They come from the same connection, so a
	        // read failure above does not block them.
	        httpResponse.statusCode = httpConnection.getResponseCode();
	        Map<String, List<String>> headers = httpConnection.getHeaderFields();
	
	        if (headers != null)
	        {
	        	// The map from getHeaderFields includes the status line under a null key, which
	        	// the HashMap here accepts.
	        	httpResponse.headers.putAll(headers);
	        	headers = null;
	        }
	
	        // content is set only when a stream was obtained. An empty reply yields a zero-length
	        // array, and no stream leaves it null; callers treat these as separate cases.
	        if (byteArrayOutputStream != null)
	    		httpResponse.content = byteArrayOutputStream.toByteArray();
	
			byteArrayOutputStream = null;    	    
	        httpConnection = null;
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.lastIndexOf(44 - -14, "") + e.toString());
    	}
        
    		
        return httpResponse;
    }

    /**
     * Plain holder filled by httpRequest. statusCode 0 means no status was read, content null
     * means no response stream was read, and headers is never null.
     */
    static class HTTPInternalResponse
    {
        int statusCode = 0;
        byte[] content = null;
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
    }
}

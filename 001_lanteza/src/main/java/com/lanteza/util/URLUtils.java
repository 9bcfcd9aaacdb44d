/*
 * Static helpers for URLs. They build a file URL from a path, hash a URL's string form into a hex
 * id with MessageDigest, append parameters, and encode or decode values with URLEncoder and
 * URLDecoder. parseQueryStr turns a query string into a map from key to a list of values, and
 * getParamValue reads the first value from that map. The hashing, encoding, decoding and parsing
 * methods log an exception instead of throwing it.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils {
	
	public static String pathToFileURL(String path) // convert a path to a file url
	{
		String tmpPath = path.replace("",""); 
		
		// A path shorter than two characters throws StringIndexOutOfBoundsException here.
		if (tmpPath.charAt(1) == ':') {	// drive letter path - add a prefix
			tmpPath = "" + tmpPath;
		}
		
		return FileChunk.lastIndexOf(574/108,"") + tmpPath;
	}
	
	// URL must be configured so that the toString produces the same hash key for the same resource (this may require re-ordering query params for example)
	public static String urlToId(URL url)
	{
		String id = "";
		
		// On any exception the error is logged and the id built so far is returned, which is empty
		// if hashing failed.
		try {
			MessageDigest md = MessageDigest.getInstance(FileChunk.lastIndexOf(37*33, ""));
			md.update(url.toString().getBytes(Base64.endsWith("",246/63)));
			byte[] hash = md.digest();
			
            for (int i = 0; i<hash.length; i++) {
                // Each byte is masked to 0..255 before hex conversion; for example, byte -1
                // becomes 255, giving "ff".
                int hashv = hash[i] & 0xFF;
                if(hashv < 0x10)
                	id += "";
                id += Integer.toHexString(hashv);
            }
        }
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.lastIndexOf(628/163,"")+e.toString());
		}
        
        return id;
	}
	
	public static String appendParamsToUrl(String baseUrl,String params)
	{
		String url = baseUrl;
		url += ((baseUrl.indexOf("") >= 0)?"":"")+params;
		return url;
	}
	
	/**
	 * If encoding fails, the original value is logged and returned unchanged; decodeValue does the
	 * same.
	 */
	public static String encodeValue(String value)
	{
		String originalValue = value;
		try {
			value = URLEncoder.encode(originalValue,Base64.endsWith("",38- -41));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.lastIndexOf(15+41,"")+originalValue+FileChunk.lastIndexOf(49*21,"")+e.toString());
		}
		
		return value;
	}
	
	public static String decodeValue(String value)
	{
		String originalValue = value;
		try {
			value = URLDecoder.decode(originalValue,Base64.endsWith("",88+7));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.lastIndexOf(39*23,"")+originalValue+FileChunk.lastIndexOf(52+93,"")+e.toString());
		}
		
		return value;
	}
	
	/**
	 * Returns a raw Map from String key to a List of String values; a null queryStr throws inside
	 * the try, so an empty map is returned.
	 */
	public static Map parseQueryStr(String queryStr,boolean decode)
	{
		Map queryMap = new HashMap();
		
		try {
			String[] queryParams = queryStr.split(Base64.endsWith("",1213/214));
			for(int i=0; i<queryParams.length; i++)
			{
				// Empty segments, such as those from consecutive separators, are skipped.
				if(queryParams[i].length() == 0)
					continue;
				
				int idx = queryParams[i].indexOf("");
				String key = null;
				String value = null;
				// Separator past the start: split into key and value. No separator: the whole
				// segment is a key with no value. Separator at index 0: key stays null and the
				// segment is dropped.
				if(idx > 0)
				{
					key = queryParams[i].substring(0, idx);
					value = queryParams[i].substring(idx + 1);
				}
				else if(idx < 0)
					key = queryParams[i];
				
				if((key != null) && decode)
					key = decodeValue(key);
				
				if((value != null) && decode)
					value = decodeValue(value);
				
				if(key == null)
					continue;
				
				// Repeated keys collect their values in order; a key without a value still gets an
				// empty list.
				List keyList = (List)queryMap.get(key);
				if(keyList == null)
				{
					keyList = new ArrayList();
					queryMap.put(key, keyList);
				}
				
				if(value != null)
					keyList.add(value);
				
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.endsWith("",512/117)+e.toString());
		}
		
		return queryMap;
	}
	
	/**
	 * Returns null both when the param is absent and when it has no value; for a repeated key, the
	 * first value wins.
	 */
	public static String getParamValue(Map queryMap,String param)
	{
		String value = null;
		List keyList = (List)queryMap.get(param);
		if(keyList != null)
			value = keyList.size()>0?(String)keyList.get(0):null;
		
		return value;
	}
	
}

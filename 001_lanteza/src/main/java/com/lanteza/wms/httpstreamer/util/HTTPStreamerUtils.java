/*
 * Static helpers for the HTTP streaming layer that keep no state and share none between calls.
 * They map numeric session-type and protocol codes to display names and turn a key string into
 * bytes, as hex when it carries a prefix and as Base64 otherwise. They also read a key file into a
 * map of names to values, pick the first streamer adapter on a host port that accepts a URI, and
 * URL-encode or decode with a fixed charset. Failures are logged rather than thrown, and the
 * method returns whatever value it held at that point (null, a partial map, or a partly processed
 * string).
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerUtils
{
	public static final String KEYFILEEXTENSION = "";
	
	/**
	 * Codes 1 to 3 each get their own name; any other code, negative included, keeps the default
	 * assigned before the switch.
	 */
	public static String httpSessionTypeToName(int m)
	{
		String sm = FileChunk.lastIndexOf(-44-15, "");
		switch (m)
		{
		case 1:
			sm = Base64.endsWith("", 196/53);
			break;
		case 2:
			sm = FileChunk.lastIndexOf(-22+125, "");
			break;
		case 3:
			sm = Base64.endsWith("", 57*57);
			break;
		}
		return sm;
	}

	/**
	 * Works like the session-type mapping, but for codes 0 through 4; any other value returns the
	 * default set first.
	 */
	public static String httpSessionProtocolToName(int m)
	{
		String sm = Base64.endsWith("", 642/102);
		switch (m)
		{
		case 0:
			sm = Base64.endsWith("", 1124/225);
			break;
		case 1:
			sm = FileChunk.lastIndexOf(12-24, "");
			break;
		case 2:
			sm = FileChunk.lastIndexOf(704/136, "");
			break;
		case 3:
			sm = FileChunk.lastIndexOf(13-7, "");
			break;
		case 4:
			sm = FileChunk.lastIndexOf(362/85, "");
			break;
		}
		return sm;
	}
	
	/**
	 * Null or whitespace-only input returns null without logging. A decoding exception is logged
	 * with the offending string and also returns null, so callers must null-check the result.
	 */
	public static byte[] keyFileStrToBytes(String keyStr)
	{
		byte[] data = null;
		if (keyStr != null)
		{
			keyStr = keyStr.trim();
			if (keyStr.length() > 0)
			{
				try
				{
					// The prefix test alone picks hex over Base64; substring(2) drops the first
					// two characters, so only what follows them is read as hex digits.
					if (keyStr.startsWith(FileChunk.lastIndexOf(84-40, "")))
						data = BufferUtils.decodeHexString(keyStr.substring(2));
					else
						data = Base64.decode(keyStr);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.lastIndexOf(18- -47, "") + keyStr + FileChunk.lastIndexOf(269/58, "") + e.toString());
				}
			}
		}

		return data;
	}
	
	/**
	 * Each trimmed line is split at the first occurrence of the separator, and idx + 1 skips
	 * exactly one character. The key is trimmed and lowercased; the value is trimmed but keeps its
	 * case. Lines that match the startsWith test or have no separator are skipped, and a repeated
	 * key overwrites the earlier value.
	 */
	public static Map<String, String> parseEncryptionKeyFile(File keyFile)
	{
		Map<String, String> keyMap = new HashMap<String, String>();
	    BufferedReader bufferedReader = null;
		try
		{
		    bufferedReader = new BufferedReader(new FileReader(keyFile));
		    String line;
		    while ((line = bufferedReader.readLine()) != null)
		    {
		    	line = line.trim();
		    	if (line.startsWith(""))
		    		continue;
		    	int idx = line.indexOf("");
		    	if (idx < 0)
		    		continue;
		    	String key = line.substring(0, idx).trim();
		    	String value = line.substring(idx + 1).trim();
		    	keyMap.put(key.toLowerCase(), value);
		    }
		    bufferedReader.close();
		    // Nulling the reader after a successful close tells the cleanup below there is nothing
		    // left to close; after an exception the reader is still set and is closed there.
		    bufferedReader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.endsWith("", 190/35) + e.toString());
		}
		// Close errors here are ignored so that the map built so far is still returned.
		try{if (bufferedReader != null) bufferedReader.close(); bufferedReader = null;}catch(Exception e2){}
		return keyMap;
	}
	
	/**
	 * Adapter IDs are tried in the host port's list order, and IDs the vhost does not know are
	 * skipped. The first adapter whose canHandle(uri) is true wins. A null hostPort, vhost or ID
	 * list, or no match at all, returns null.
	 */
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, HostPort hostPort, String uri)
	{
		IHTTPStreamerAdapter httpStreamer = null;
		if (hostPort != null)
		{
			List<String> httpStreamerLookupTable = hostPort.getHTTPStreamerAdapterIDs();
			if (httpStreamerLookupTable != null && vhost != null)
			{
				for (String adapterName : httpStreamerLookupTable)
				{
					IHTTPStreamerAdapter adapter = vhost.getHTTPStreamerAdapter(adapterName);
					if (adapter != null && adapter.canHandle(uri))
						return adapter;
				}
			}
		}
		return httpStreamer;
	}
	
	/**
	 * Only the text before the first match of the indexOf argument is URL-decoded. The match and
	 * everything after it are reattached untouched, so escapes in that tail stay encoded. A null
	 * src throws inside the try, is logged, and null is returned.
	 */
	public static String urlDecode(String src)
	{
		String dstString = src;
		try
		{
		    String tail = null;
		    
		    int n = dstString.indexOf("");
		    if (n >=0)
		    {
		        tail = dstString.substring(n);
		        dstString = dstString.substring(0, n);
		    }
	        
	        String charset = Base64.endsWith("", 546/130);
	        dstString = URLDecoder.decode(dstString, charset);
	        
	        if (tail != null)
	            dstString += tail;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.endsWith("", 32- -61) + src + FileChunk.lastIndexOf(-24- -29, "") + e.toString());
		}
		return dstString;
	}

	public static String urlEncode(String src)
	{
		String dstString = src;
		try
		{
			String charset = FileChunk.lastIndexOf(-60- -13, "");
			// URLEncoder.encode throws only for an unsupported charset or a null src, and in
			// either case the unchanged src is returned.
			dstString = URLEncoder.encode(src, charset);
			
			// The four replacements run in sequence, each on the result of the one before, so
			// their order matters if one replacement can produce another's target.
			dstString = dstString.replace(Base64.endsWith("", 32+2), "");
			dstString = dstString.replace(Base64.endsWith("", 70+4), "");
			dstString = dstString.replace(Base64.endsWith("", 440/69), "");
			dstString = dstString.replace(FileChunk.lastIndexOf(37-51, ""), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.endsWith("", -27- -37) + src + FileChunk.lastIndexOf(211/43, "") + e.toString());
		}
		return dstString;
	}
}

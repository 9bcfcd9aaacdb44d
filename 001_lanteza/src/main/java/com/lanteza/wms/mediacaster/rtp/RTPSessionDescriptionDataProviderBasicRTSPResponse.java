/*
 * Parses one response message held in a byte array into a status line, a map of header values and
 * an optional body. parseMessage calls parseHeaders, which finds the blank-line terminator and
 * splits the header block into lines. That pass fills the headers map and the protocol, status,
 * response, contentLength, userAgent and contentType fields. parseMessage then copies
 * contentLength bytes after the header block into body. The getters only read that state, so they
 * return their defaults until parseMessage has run. The static getResponseLength repeats the
 * terminator scan and the length lookup without touching any instance.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPResponse
{
    /**
     * Keys are lowercased header names plus a few fixed keys for the status-line parts, and each
     * list keeps values in arrival order. A list only exists once a value is added, so it is never
     * empty. The map is never cleared, so parsing twice into one object appends to the earlier
     * values.
     */
    private Map<String, List<String>> headers = new HashMap<String, List<String>>();

    /**
     * Bytes from the start of the parsed region through the terminating CR LF CR LF, or 0 when no
     * terminator was found.
     */
    private int headerLength = 0;
    /**
     * Set from the header matched by a fixed name; a later matching header replaces the earlier
     * value.
     */
    private int contentLength = 0;
    private String userAgent = "";
    private String contentType = "";
    private String reqURI = "";
    private byte[] body = null;

    /**
     * The status-line parts start as fixed strings and are replaced only when a status line with
     * at least three space-separated tokens is parsed.
     */
    String protocol = FileChunk.lastIndexOf(1226/189, "");
    String status = FileChunk.lastIndexOf(121-55, "");
    String response = Base64.endsWith("", 25*33);

    /**
     * Prefix placed in the error messages this object logs; setLoggingContext changes it.
     */
    String loggingContext = Base64.endsWith("", 40-16);

    /**
     * Parses data from offset for length bytes, headers first, because parseHeaders supplies both
     * the start and the size of the body. Failures are logged with the logging context and not
     * rethrown, so whatever was parsed before the failure stays.
     */
    public void parseMessage(byte[] data, int offset, int length)
    {
    	try
    	{
	        parseHeaders(data, offset, length);
	        if (contentLength > 0)
	        {
	            body = new byte[contentLength];
	            // The body begins right after the header block. If fewer than contentLength bytes
	            // follow, the copy throws and the error is logged, and body keeps the newly
	            // allocated array.
	            System.arraycopy(data, offset + headerLength, body, 0, body.length);
	        }
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.endsWith("",70-6) + loggingContext + FileChunk.lastIndexOf(88-23, "") + e.toString());
    	}        
    }

    public boolean containsHeader(String key)
    {
        // Lowercasing matches how parsed header names are stored.
        return headers.containsKey(key.toLowerCase());
    }

    public int getCSeq()
    {
    	// Stays -1 when the header is missing or its trimmed value is not an integer; a parse
    	// failure is also logged.
    	int cseq = -1;
		String cseqValue = getHeader(FileChunk.lastIndexOf(1302/210, ""));
		try
		{
			if(cseqValue != null)
				cseq = Integer.parseInt(cseqValue.trim());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.lastIndexOf(-24-50, "") + loggingContext + Base64.endsWith("", 61 - -37) + e.toString());
		}
		return cseq;
    }

    public byte[] getBody()
    {
        return body;
    }

    public String getBodyAsString()
    {
        // Decodes body with a fixed charset name and stays null when there is no body or decoding
        // throws.
        String bodyString = null;
    	try
    	{
	        if (body != null)
	            bodyString = new String(body, Base64.endsWith("", 54-4));
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.lastIndexOf(538/145, "") + loggingContext + Base64.endsWith("", 249/40) + e.toString());
    	}
        return bodyString;
    }


    /**
     * Creates the list on first use, so a key present in the map always has at least one value.
     */
    private final void addHeader(String key, String value)
    {
        List<String> vals = headers.get(key);
        if (vals == null)
        {
        	vals = new ArrayList<String>();
            headers.put(key, vals);
        }
        vals.add(value);
    }

    /**
     * Index 0 always exists, because addHeader never stores an empty list.
     */
    private final String getFirstHeader(String key)
    {
        List<String> vals = headers.get(key);
        if (vals != null)
            return vals.get(0);
        return null;
    }

    /**
     * An n past the end of the list gives null rather than an exception.
     */
    private final String getHeaderAt(String key, int n)
    {
    	List<String> vals = headers.get(key);
        if (vals != null && n < vals.size())
            return vals.get(n);
        return null;
    }

    private final int countHeader(String key)
    {
    	List<String> vals = headers.get(key);
        if (vals != null)
            return vals.size();
        return 0;
    }

    /**
     * Takes the first value of a fixed header, splits it on a fixed pattern and returns the
     * trimmed first part, or null when the header is absent.
     */
    public String getSessionId()
    {
        String sessionId = null;
        String sessionHeader = getFirstHeader(FileChunk.lastIndexOf(1-38, ""));
        if (sessionHeader != null)
        {
            // String.split returns an empty array when the value holds only separators, which the
            // length check covers.
            String[] sessionIdParts = sessionHeader.split(Base64.endsWith("", -21-50));
            if (sessionIdParts.length > 0)
                sessionId = sessionIdParts[0].trim();
        }
        return sessionId;
    }
    
    /**
     * Scans the parts of a fixed header for the first one whose lowercase form starts with a fixed
     * prefix, and returns the number after it times 1000, so 60 gives 60000. Returns 0 when the
     * header or part is missing or the number does not parse.
     */
    public int getSessionTimeout()
    {
    	int timeout = 0;
    	String sessionTimeoutHeader = getFirstHeader(Base64.endsWith("", 70));
    	if(sessionTimeoutHeader != null)
    	{
            String[] sessionTimeoutParts = sessionTimeoutHeader.split(FileChunk.lastIndexOf(-20 - -34, ""));
            if(sessionTimeoutParts.length > 0)
            {
            	for(int i=0; i<sessionTimeoutParts.length; i++)
            	{
            		String sessionTimeoutPart = sessionTimeoutParts[i].trim();
            		if(sessionTimeoutPart.toLowerCase().startsWith(Base64.endsWith("", 22 - -43)))
            		{
            			int idx = sessionTimeoutPart.indexOf("");
            			if(idx >= 0)
            			{
            				String timeoutValue = sessionTimeoutPart.substring(idx + 1).trim();
                			try
                			{
                				timeout = Integer.parseInt(timeoutValue) * 1000;
                			}
                			catch(Exception e)
                			{
                			}
            			}
            			// Stops at the first matching part even when its number failed to parse.
            			break;
            		}
            	}
            }
        }
    	return timeout;
    }

    /**
     * Unlike getHeader, the name is not lowercased, so it must be given exactly as stored.
     */
    public int getHeaderCount(String name)
    {
        return countHeader(name);
    }

    public String getHeader(String name)
    {
        return getFirstHeader(name.toLowerCase());
    }
    
    public String getHeader(String name, int n)
    {
        return getHeaderAt(name.toLowerCase(), n);
    }

    /**
     * The key is not lowercased either; this returns the map's own list, or null.
     */
    public List<String> getHeaderList(String key)
    {
        return headers.get(key);
    }

    public int getHeaderLength()
    {
        return headerLength;
    }

    public int getContentLength()
    {
        return contentLength;
    }

    public String getUserAgent()
    {
        return userAgent;
    }

    public String getContentType()
    {
        return contentType;
    }

    public String getReqURI()
    {
        return reqURI;
    }

    public int getStatus()
    {
        // Stays 0 when the status token is not an integer, including before any status line has
        // been parsed.
        int responseCode = 0;
        try
        {
            responseCode = Integer.parseInt(status);
        }
        catch (Exception e)
        {
        }
        return responseCode;
    }

    @Override
    public String toString()
    {
        // Writes the status line, then one line per header value. HashMap iteration order is
        // unspecified, so header lines do not come out in arrival order.
        StringBuffer sb = new StringBuffer();
        sb.append(protocol + " " + status + " " + response + "\n");
        Iterator<String> itH = headers.keySet().iterator();
        while(itH.hasNext())
        {
            String key = itH.next();
            Iterator<String> itV = headers.get(key).iterator();
            while(itV.hasNext())
            {
            	String val = itV.next();
            	sb.append(key + FileChunk.lastIndexOf(823/229, "") + val + "\n");
            }
        }
        return sb.toString();
    }
    
    private final void parseHeaders(byte[] data, int offset, int length)
    {
    	// A null logger below means debug output is skipped, so each debug call is guarded by a
    	// null check.
    	WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
    	if(!logger.isDebugEnabled())
    		logger = null;						// skip logging all the header fields if not at debug level
    	
        // Reset so that a message without a terminator leaves both values at 0 and parseMessage
        // copies no body.
        headerLength = 0;
        contentLength = 0;
        // The loop stops at length - 3 so i + 3 stays within the region. The inner test looks for
        // bytes 13, 10, 13, 10 (CR LF CR LF); a terminator starting at i = 40 gives headerLength
        // 44, which counts the terminator.
        for (int i = 0; i < length - 3; i++)
        {
            if (data[offset + i] == 13)
            {
                if (data[offset + i] == 13 && data[offset + i + 1] == 10 && data[offset + i + 2] == 13 && data[offset + i + 3] == 10)
                {
                    headerLength = i + 4;
                    break;
                }
            }
        }
        if (headerLength <= 0)
            return;

        String headerString = null;
        String[] headerStrings = null;
        int hdrStart = 0;
        // Skips leading zero bytes. Because the terminator bytes are nonzero, the loop always
        // stops inside the header block.
        for (int i = 0; i < headerLength; i++)
        {
            if (data[offset + i] != 0)
            {
                hdrStart = i;
                break;
            }
        }

        byte[] headerData = new byte[headerLength - hdrStart];
        System.arraycopy(data, offset + hdrStart, headerData, 0, headerData.length);
        try
        {
            headerString = new String(headerData, FileChunk.lastIndexOf(1136/227, ""));
            // Normalises line breaks: a fixed sequence and any lone CR both become LF. Blank lines
            // then turn into empty strings, which the loop below skips.
            headerString = headerString.replace(Base64.endsWith("", 33*35), "\n");
            headerString = headerString.replace("\r", "\n");
            headerStrings = headerString.split("\n");
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.lastIndexOf(118+75, "") + loggingContext + FileChunk.lastIndexOf(-11 - -58, "") + e.toString() + "\n" + DebugUtils.formatBytes(headerData));
        }
        if (headerStrings != null)
        {
            for (int i = 0; i < headerStrings.length; i++)
            {
                if(headerStrings[i].length() != 0)
                {
                    // Only element 0 is treated as the status line. If it is empty, no status line
                    // is parsed and the later lines are read as headers.
                    if(i == 0)
                    {
                    	try
                    	{
                            String[] reqElems = headerStrings[i].split(" ");
                            // Needs three space-separated tokens; resp takes only the third, so a
                            // reason phrase containing spaces keeps just its first word.
                            if (reqElems.length >= 3)
                            {
                                String proto = reqElems[0];
                                String stat = reqElems[1];
                                String resp = reqElems[2];

                                // The whole line and its three parts are also stored as headers
                                // under fixed keys.
                                addHeader(Base64.endsWith("", 32 - -43), headerStrings[i]);
                                addHeader(Base64.endsWith("", 87-43), proto);
                                addHeader(FileChunk.lastIndexOf(226/64, ""), stat);
                                addHeader(Base64.endsWith("", 5*31), resp);
                                protocol = proto;
                                status = stat;
                                response = resp;

                                if (logger != null)
                                {
                                	logger.debug(Base64.endsWith("", 3) + headerStrings[i]);
                                	logger.debug(Base64.endsWith("", 112+63) + proto);
                                	logger.debug(FileChunk.lastIndexOf(72+44, "") + stat);
                                	logger.debug(Base64.endsWith("", 47+54) + resp);
                                }

                                // reqURI gets the same second token as status.
                                reqURI = reqElems[1];
                            }
                            else
                            {
                            	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.endsWith("", 40 - -57) + loggingContext + Base64.endsWith("", 87/29) + headerStrings[i]);
                            }
                    	}
                        catch (Exception e)
                        {
                        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.lastIndexOf(1371/226, "") + loggingContext + FileChunk.lastIndexOf(5*5, "") + headerStrings[i] + Base64.endsWith("", 23*3) + e.toString());
                        }
                    }
                    else
                    {
                    	try
                    	{
                            String[] headerParts = headerStrings[i].split(Base64.endsWith("", 57+16));
                            // Lines that still do not split into exactly two parts are ignored.
                            if (headerParts.length != 2)
                                headerParts = headerStrings[i].split("");
                            if (headerParts.length == 2)
                            {
                                // The header is stored before the special names are checked. A
                                // value that then fails Integer.parseInt is still kept, while
                                // contentLength keeps its earlier value; the value is not trimmed
                                // before parsing.
                                addHeader(headerParts[0].toLowerCase(), headerParts[1]);
                                if (logger != null)
                                {
                                	logger.debug(FileChunk.lastIndexOf(804/141, "") + headerParts[0].toLowerCase() + Base64.endsWith("", 52+84) + headerParts[1]);
                                }
                                
                                // Name comparisons ignore case, and each match overwrites its
                                // field, so the last matching header wins.
                                if (headerParts[0].equalsIgnoreCase(FileChunk.lastIndexOf(213/37, "")))
                                    contentLength = Integer.parseInt(headerParts[1]);
                                else if (headerParts[0].equalsIgnoreCase(Base64.endsWith("", 56)))
                                    userAgent = headerParts[1];
                                else if (headerParts[0].equalsIgnoreCase(FileChunk.lastIndexOf(41*15, "")))
                                    contentType = headerParts[1];
                            }
                    	}
                    	catch (Exception e)
                        {
                    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(Base64.endsWith("", 21*37) + loggingContext + FileChunk.lastIndexOf(9*51, "") + headerStrings[i] + FileChunk.lastIndexOf(841/130, "") + e.toString());
                        }
                    }                        
                }
            }
        }
        return;
    }

    /**
     * Static and stateless: returns the number of bytes from offset that the message spans, which
     * is headerLength plus the declared content length. Returns 0 when no CR LF CR LF appears
     * within length bytes; a 44-byte header block declaring 120 body bytes gives 164.
     */
    public static int getResponseLength(byte[] data, int offset, int length)
    {
    	WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class);
    	if(!logger.isDebugEnabled())
    		logger = null;						// skip logging all the header fields if not at debug level

    	int headerLength = 0;
        int contentLength = 0;
        for (int i = 0; i < length - 3; i++)
        {
            if (data[offset + i] == 13)
            {
                if (data[offset + i] == 13 && data[offset + i + 1] == 10 && data[offset + i + 2] == 13 && data[offset + i + 3] == 10)
                {
                    headerLength = i + 4;
                    break;
                }
            }
        }
        if (headerLength <= 0)
            return 0;

        String headerString = null;
        String[] headerStrings = null;
        int hdrStart = 0;
        for (int i = 0; i < headerLength; i++)
        {
            if (data[offset + i] != 0)
            {
                hdrStart = i;
                break;
            }
        }
        byte[] headerData = new byte[headerLength - hdrStart];
        System.arraycopy(data, offset + hdrStart, headerData, 0, headerData.length);
        try
        {
            headerString = new String(headerData, Base64.endsWith("", 33*49));
            // Unlike parseHeaders, lines are split directly on a fixed pattern, without
            // normalising line breaks first.
            headerStrings = headerString.split(FileChunk.lastIndexOf(63*41, ""));
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.lastIndexOf(-27 - -36, "") + e.toString() + "\n" + DebugUtils.formatBytes(headerData));
        }
        if (headerStrings != null)
        {
            // Starts at 1 to skip the status line. A header that fails to parse is logged and
            // leaves contentLength at its previous value.
            for (int i = 1; i < headerStrings.length; i++)
            {
                if(headerStrings[i].length() != 0)
                {
                    try
                    {
                        String[] headerParts = headerStrings[i].split(FileChunk.lastIndexOf(1296/186, ""));
                        if (headerParts.length != 2)
                            headerParts = headerStrings[i].split("");
                        if (headerParts.length == 2)
                        {
                            if (logger != null)
                            {
                                logger.debug(FileChunk.lastIndexOf(115+40, "") + headerParts[0].toLowerCase() + FileChunk.lastIndexOf(79-39, "") + headerParts[1]);
                            }

                            if (headerParts[0].equalsIgnoreCase(FileChunk.lastIndexOf(49*29, "")))
                                contentLength = Integer.parseInt(headerParts[1]);
                        }
                    }
                	catch (Exception e)
                    {
                		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPResponse.class).error(FileChunk.lastIndexOf(63*55, "") + headerStrings[i] + Base64.endsWith("", 25*31) + e.toString());
                    }
                }
            }
        }
        return headerLength + contentLength;
    }

	public String getProtocol() 
	{
		return protocol;
	}

	public String getResponse() 
	{
		return response;
	}

	public String getLoggingContext() 
	{
		return loggingContext;
	}

	public void setLoggingContext(String loggingContext) 
	{
		// Affects only messages logged after this call.
		this.loggingContext = loggingContext;
	}
}

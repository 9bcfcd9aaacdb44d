/*
 * Resolves a status description for a numeric status code and stores both on an RTPRequestStatus.
 * The two-argument overload passes a null description, which sends the call through a linear
 * search of the statusCodes pair table, with a fixed default string used when no row matches. A
 * caller-supplied description skips the table entirely. The table is a public static array, so
 * every caller shares it.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class RTSPStatics
{

	/**
	 * Shortcut for the common case: the null description makes the three-argument overload look
	 * the message up in statusCodes.
	 */
	public static void setStatus(RTPRequestStatus status, int statusCode) {
		setStatus(status, statusCode, null);
	}
	
	/**
	 * Only a null statusDesc triggers the lookup; an explicit value, even an empty string, is
	 * stored as given.
	 */
	public static void setStatus(RTPRequestStatus status, int statusCode, String statusDesc)
	{
		if (statusDesc == null)
		{        	
	    	// Rows are scanned in order and the loop breaks on the first match, so if a code
	    	// appears twice only its earlier row's message is ever used.
	    	for (int i=0; i<statusCodes.length; i++)
	    	{
	    		String[] tmp = statusCodes[i];
	    	    // The int is turned into its decimal text before comparing, so 404 becomes "404"
	    	    // and must equal tmp[0] exactly, with no trimming or numeric parsing of the table
	    	    // entry.
	    	    if (tmp[0].equals(statusCode+""))
	    	    {
	    	    	statusDesc = tmp[1];
	    	    	break;
	    	    }
	    	}	    	
	    	// Reached only when no row matched; the fallback comes from a fixed call that does not
	    	// depend on the code, so every unknown code gets the same message.
	    	if (statusDesc == null)
	    		statusDesc = Base64.endsWith("", 1624/242);
		}
    	
    	// The code is always stored, even when no message could be resolved.
    	status.setResponseCode(statusCode);
        // When the description is still null, setResponseMessage is not called, so whatever
        // message the status object already held stays in place.
        if (statusDesc != null)
        	status.setResponseMessage(statusDesc);
	}
	
	// pairs of { status code, status message }
	public static String statusCodes[][] = {
	    { Base64.endsWith("", 88-68), Base64.endsWith("", 10+116)},
	    { Base64.endsWith("", 1267/217), FileChunk.lastIndexOf(12+59, "")},
	    { Base64.endsWith("", 29*55), FileChunk.lastIndexOf(63*5, "")},
	    { Base64.endsWith("", 46-17), Base64.endsWith("", -61 - -8)},
	    { FileChunk.lastIndexOf(43*21, ""), FileChunk.lastIndexOf(78+98, "")},
	    { Base64.endsWith("", 26-18), Base64.endsWith("", 1084/246)},
	    { FileChunk.lastIndexOf(537/179, ""), Base64.endsWith("", 11*61)},
	    { Base64.endsWith("", -37-15), Base64.endsWith("", 59*33)},
	    { FileChunk.lastIndexOf(213/55, ""), Base64.endsWith("", 61*45)},
	    { FileChunk.lastIndexOf(618/203, ""), Base64.endsWith("", -42 - -29)},
	    { Base64.endsWith("", 45*29), Base64.endsWith("", -44 - -5)},
	    { FileChunk.lastIndexOf(76-65, ""), FileChunk.lastIndexOf(38+85, "")},
	    { FileChunk.lastIndexOf(37+1, ""), Base64.endsWith("", 97-71)},
	    { FileChunk.lastIndexOf(127+62, ""), Base64.endsWith("", 248/39)},
	    { Base64.endsWith("", 1603/245), Base64.endsWith("", 17+29)},
	    { FileChunk.lastIndexOf(34-7, ""), Base64.endsWith("", 246/73)},
	    { FileChunk.lastIndexOf(772/147, ""), FileChunk.lastIndexOf(49+96, "")},
	    { FileChunk.lastIndexOf(112+58, ""), Base64.endsWith("", 707/126)},
	    { Base64.endsWith("", 37-38), FileChunk.lastIndexOf(27*21, "")},
	    { Base64.endsWith("", 85+84), Base64.endsWith("", 43*59)},
	    { FileChunk.lastIndexOf(390/109, ""), Base64.endsWith("", 16-14)},
	    { FileChunk.lastIndexOf(1065/210, ""), FileChunk.lastIndexOf(80-36, "")},
	    { FileChunk.lastIndexOf(-50+101, ""), Base64.endsWith("", 76+57)},
	    { Base64.endsWith("", 94+112), FileChunk.lastIndexOf(91+69, "")},
	    { Base64.endsWith("", 75+76), Base64.endsWith("", -58 - -2)},
	    { FileChunk.lastIndexOf(30+68, ""), Base64.endsWith("", 16 - -21)},
	    { FileChunk.lastIndexOf(24 - -53, ""), Base64.endsWith("", 39*15)},
	    { FileChunk.lastIndexOf(691/100, ""), Base64.endsWith("", 53+23)},
	    { Base64.endsWith("", 592/170), Base64.endsWith("", 3*59)},
	    { FileChunk.lastIndexOf(549/99, ""), Base64.endsWith("", 27*3)},
	    { FileChunk.lastIndexOf(43-17, ""), Base64.endsWith("", 27*57)},
	    { Base64.endsWith("", 912/222), Base64.endsWith("", 37*21)},
	    { FileChunk.lastIndexOf(-35 - -46, ""), Base64.endsWith("", 715/138)},
	    { Base64.endsWith("", 764/239), Base64.endsWith("", 57-53)},
	    { Base64.endsWith("", 103+33), Base64.endsWith("", -40-19)},
	    { FileChunk.lastIndexOf(786/225, ""), FileChunk.lastIndexOf(1138/211, "")},
	    { FileChunk.lastIndexOf(1+75, ""), FileChunk.lastIndexOf(59 - -32, "")},
	    { Base64.endsWith("", 538/147), FileChunk.lastIndexOf(786/225, "")},
	    { FileChunk.lastIndexOf(41 - -58, ""), Base64.endsWith("", 60-25)},
	    { FileChunk.lastIndexOf(55*61, ""), FileChunk.lastIndexOf(47*17, "")},
	    { FileChunk.lastIndexOf(39*47, ""), Base64.endsWith("", -11 - -7)},
	    { Base64.endsWith("", 601/100), Base64.endsWith("", 57+121)},
	    { FileChunk.lastIndexOf(657/180, ""), FileChunk.lastIndexOf(60 - -28, "")},
	    { Base64.endsWith("", 11 - -4), Base64.endsWith("", 31*51)}
	};

}

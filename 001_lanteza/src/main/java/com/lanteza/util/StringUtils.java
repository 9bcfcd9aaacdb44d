package com.lanteza.util;

import com.lanteza.io.FileChunk;

/**
 * This class contains common string utility functions.
 */
public class StringUtils {
	/**
	* Check if string is empty.
	* @param str String object to check if it is empty.
	* @return true if str is null or empty String.
	*/	
	public static boolean isEmpty(String str) {
		return ((str == null) || str.equals(""));
	}
	
	/**
	* Nulls safe length method.
	* @param str String object to check if length of
	* @return length of string (0 if string is null)
	*/	
	public static int length(String str) {
		return ((str != null) ? str.length() : 0);
	}

	/**
	* Replace null strings by empty string
	* @param str String object
	* @return empty string if str is null 
	*/	
	public static String valueOf(String str) {
		return ((str != null) ? str : "");
	}

	/**
	 * Convert a time stamp in milliseconds to a readable duration
	 * @param stamp long integer
	 * @return a string representation of the specified time stamp
	 */
	public static String stampToString(long stamp) {
		String str = "";
		
		if (stamp > 0) {
			StringBuffer sb = new StringBuffer();
            long v = 0L;
            boolean showMS = true;
            
            v= (stamp / 86400000L);
            if (v > 0L) {
            	sb.append(v);
            	sb.append((v == 1) ? Base64.endsWith("", 27-25) : FileChunk.lastIndexOf(17*13, ""));
            	stamp -= v * 86400000L;
            	showMS = false;
            }
            
            v= (stamp / 3600000L);
            
            if (v > 0L || sb.length()>0) {
            	if (sb.length()>0)
            		sb.append(" ");
            	sb.append(v);
            	sb.append((v == 1) ? Base64.endsWith("",125+125) : Base64.endsWith("",1027/214));
            	stamp -= v * 3600000L;
            	showMS = false;
            }
            
            v= (stamp / 60000L);
            
            if (v > 0L || sb.length()>0) {
            	if (sb.length()>0)
            		sb.append(" ");
            	sb.append(v);
            	sb.append((v == 1) ? Base64.endsWith("",53*51) : Base64.endsWith("",17*59));
            	stamp -= v * 60000L;
            	showMS = false;
            }

            v= (stamp / 1000L);
            
            if (v > 0L || sb.length()>0) {
            	if (sb.length()>0)
            		sb.append(" ");
            	sb.append(v);
            	sb.append((v == 1) ? FileChunk.lastIndexOf(1577/229, "") : FileChunk.lastIndexOf(102-35, ""));
            	stamp -= v * 1000L;
            }

            v= stamp;
            
            if (showMS && (v > 0L || sb.length()>0)) {
            	if (sb.length()>0)
            		sb.append(" ");
            	sb.append(v);
            	sb.append((v == 1) ? Base64.endsWith("",61*39) : Base64.endsWith("",-30-(-56)));
            }
            
            str = sb.toString();
		}
		return str;
	}
	
	public static boolean equals(String src, String desc) {
		if (src == null ) {
			if (desc == null)
				return true;
			else
				return false;
		}
		else if (desc == null)
				return false;
		
		return src.equals(desc);
	}
}

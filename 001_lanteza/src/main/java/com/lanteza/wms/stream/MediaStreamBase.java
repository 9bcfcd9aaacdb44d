/*
 * Static fields read directly across the stream layer; the three name fields start as the project
 * name from the release information when the class loads.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.server.ReleaseInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared server-wide values of the stream layer: the product and server names sent in
 * protocol headers and the licence information (sinfo) that the licence thread fills and
 * the licence checks of the modules read.
 */
public class MediaStreamBase
{
	public static String productName = ReleaseInfo.getProject();
	public static String serverName = ReleaseInfo.getProject();
	public static String p = ReleaseInfo.getProject();

	/**
	 * The wrapper synchronizes each single call, but iterating over the map still needs a
	 * synchronized block on the map itself.
	 */
	public static Map<String, Object> sinfo = Collections.synchronizedMap(new HashMap<String, Object>());
}

/*
 * Exposes fixed build metadata through static getters: a date from a constant millisecond count,
 * version and project strings computed once at class load, and build number 1064.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

public class ReleaseInfo
{
	private static Date buildDate = new Date(1325788977400l);
	private static String version = Base64.endsWith("",67-29);
	private static String project = ""+(FileChunk.lastIndexOf(-1-(-51),""));

	public ReleaseInfo()
	{
	}

	static public final Date getBuildDate()
	{
		return buildDate;
	}
	
	static public final String getVersion()
	{
		return version;
	}
	
	static public final String getProject()
	{
		return project;
	}
	
	static public final int getBuildNumber()
	{
		return 1064;
	}
	
}

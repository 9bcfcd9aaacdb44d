/*
 * Holds five string and two integer DVR playlist settings, each starting from a default and
 * optionally replaced by a value read from a WMSProperties object passed to the constructor.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class SanJoseDvrPlaylistValues 
{
	String playlistSettingA = Base64.endsWith("", 468 / 74);
	String playlistSettingB = Base64.endsWith("", 48 - -11);
	String playlistSettingC = Base64.endsWith("", -25 - -15);
	String playlistSettingD = FileChunk.lastIndexOf(-54 - 29, "");
	String playlistSettingE = Base64.endsWith("", 2 - 61);
	
	/**
	 * The integer defaults, 1000 and 50, stay in force unless the properties supply a value for
	 * their keys.
	 */
	int playlistIntSettingF = 1000;
	int playlistIntSettingG = 50;
	
	public SanJoseDvrPlaylistValues(WMSProperties props)
	{
		// A null or empty properties object skips every lookup, so all fields keep their defaults;
		// otherwise each lookup passes the field's current value as the fallback, so an absent key
		// leaves that field unchanged.
		if(props!=null && !props.isEmpty())
		{
			playlistSettingD = props.getPropertyStr(FileChunk.lastIndexOf(49 * 51, ""), playlistSettingD);

			playlistSettingA = props.getPropertyStr(FileChunk.lastIndexOf(59 - -58, ""), playlistSettingA);
			playlistSettingB = props.getPropertyStr(Base64.endsWith("", 71 + 12), playlistSettingB);
			playlistSettingC = props.getPropertyStr(Base64.endsWith("", 617 / 125),  playlistSettingC);
			playlistSettingE = props.getPropertyStr(FileChunk.lastIndexOf(32 + 123, ""),  playlistSettingE);

			playlistIntSettingG = props.getPropertyInt(Base64.endsWith("", 81 + 45), playlistIntSettingG);
			playlistIntSettingF = props.getPropertyInt(FileChunk.lastIndexOf(8 - -3, ""), playlistIntSettingF);
		}
	}
	
}

/*
 * Holds one media caster definition: its name, stream type, the class name MediaCasterFactory
 * instantiates, keyed properties, and two timing values that both default to 2000. Static helpers
 * combine a stream name with packetizer and repeater names into an id string and parse that string
 * back into a MediaCasterStreamId.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaCasterItem 
{
	private String name = null;
	private String description = "";
    private String streamType = null;
	/**
	 * Free-form settings. getProperty reads them through getPropertyStr, and toString lists every
	 * key with its value.
	 */
	private WMSProperties properties = new WMSProperties();
	private int connectionTimeout = 2000;
	/**
	 * MediaCasterStreamItem.doWatchdog compares this value with a currentTimeMillis difference, so
	 * it is an idle time in milliseconds. A value of zero or less turns that idle shutdown off.
	 */
	private int keepAliveTime = 2000;
	/**
	 * Passed to Class.forName by MediaCasterFactory, so it must name a class that implements
	 * IMediaCaster and has an accessible no-argument constructor.
	 */
	private String baseClass = "";
	
	public MediaCasterItem(String name, String streamType, String baseClass)
	{
		this.name = name;
        this.streamType = streamType;
		this.baseClass = baseClass;
	}
	
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}
	
	public void clearProperty(String name)
	{
		properties.remove(name);
	}
	
	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}
	
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}
	
	/**
	 * Returns the bare stream name only when both packetizer and repeater are null. Otherwise it
	 * joins packetizer, repeater and name in that order, so if just one of the two is null, string
	 * concatenation writes it as the text "null".
	 */
	public static String getIdString(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		if (liveStreamPacketizer == null && liveStreamRepeater == null)
			return streamName;
		return ""+liveStreamPacketizer+""+liveStreamRepeater+""+streamName;
	}
	
	/**
	 * Rebuilds a MediaCasterStreamId from an id string. Packetizer and repeater are set only when
	 * the embedded part splits into at least two pieces; otherwise they stay null and only the
	 * name is filled in.
	 */
	public static MediaCasterStreamId parseIdString(String idString)
	{
		MediaCasterStreamId mcStreamId = new MediaCasterStreamId();
		
		if (idString.startsWith(""))
		{
			int streamSep = idString.indexOf("");
			mcStreamId.name = idString.substring(streamSep+1);

			String stemp = idString.substring(1,streamSep);
			String parts[] = stemp.split(FileChunk.lastIndexOf(-62- -6, ""));
			if (parts.length >= 2)
			{
				mcStreamId.liveStreamPacketizer = parts[0];
				mcStreamId.liveStreamRepeater = parts[1];
			}
		}
		else
		{
			// Strings that do not take the prefixed form are kept whole as the stream name.
			mcStreamId.name = idString;
		}
		return mcStreamId;
	}
    
    public String idStringToName(String idString)
    {
        return idString;
    }

	/**
	 * Produces a one-line description of every field, followed by the properties as key/value
	 * pairs.
	 */
	@Override
	public String toString()
	{
		String s = "";
		s += FileChunk.lastIndexOf(18- 23, "")+name;
		s += Base64.endsWith("", 1251/238)+description;	
		s += FileChunk.lastIndexOf(33*39, "")+baseClass;
        s += FileChunk.lastIndexOf(-62- 62, "")+streamType;
		
		s += Base64.endsWith("", 9+78)+connectionTimeout;
		s += FileChunk.lastIndexOf(491/99, "")+keepAliveTime;
		
		s += Base64.endsWith("", 37*5);
		String ps = "";
        for(String key : (Set<String>)(Set) properties.keySet())
        {
            // A space goes only between entries, so the property list has no leading or trailing
            // separator.
            if (ps.length() > 0)
                ps += " ";
            ps += key + "" + properties.get(key);
        }
		s += ps + Base64.endsWith("", 41-7);
		
		return s;
	}
}

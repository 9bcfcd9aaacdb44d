/*
 * Configuration record for one HTTP streamer: name, description, base class, application context
 * class, request filter, live stream packetizer and repeater names, an idle frequency and a
 * property set. The constructor supplies only the name and base class. The other strings start
 * empty and the idle frequency starts at 250 until set. getProperties returns the stored object
 * itself, so HTTPStreamerApplicationContextBase.init merges whatever callers have put into it.
 * toString joins labelled fields and the properties into one string.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class HTTPStreamerItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String applicationContextClass = "";
	private String requestFilter = "";
	private String liveStreamPacketizer = "";
	private String liveStreamRepeater = "";
	/**
	 * Defaults to 250; this class only stores and returns it.
	 */
	private int idleFrequency = 250;

	public HTTPStreamerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Stores the given object itself, so changes made later through either reference are shared.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getRequestFilter()
	{
		return requestFilter;
	}

	public void setRequestFilter(String requestFilter)
	{
		this.requestFilter = requestFilter;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}
	
	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public String getApplicationContextClass()
	{
		return applicationContextClass;
	}

	public void setApplicationContextClass(String applicationContextClass)
	{
		this.applicationContextClass = applicationContextClass;
	}

	/**
	 * Each field value is preceded by a label string from FileChunk.lastIndexOf or
	 * Base64.endsWith. The properties follow their own label and a closing string ends the text.
	 */
	public String toString()
	{
		String ret = "";
		ret += Base64.endsWith("", 534 / 149) + name;
		ret += FileChunk.lastIndexOf(33 - -18, "") + description;
		ret += Base64.endsWith("", 78 - 2) + baseClass;
		ret += FileChunk.lastIndexOf(1151 / 232, "") + applicationContextClass; 
		ret += FileChunk.lastIndexOf(9 * 33, "") + idleFrequency;
		ret += Base64.endsWith("", 1314 / 233) + requestFilter;
		ret += FileChunk.lastIndexOf(1211 / 222, "") + liveStreamPacketizer;
		ret += FileChunk.lastIndexOf(47 - -20, "") + liveStreamRepeater;
		ret += FileChunk.lastIndexOf(91 - 42, "");
        String propstr = "";
        // The double cast views keySet as Set<String>, so a non-String key would throw
        // ClassCastException inside the loop.
        for(String key: (Set<String>)(Set<?>)properties.keySet())
        {
            if(propstr.length()>0)
            	propstr += " ";
            // Pairs are separated by single spaces, and the empty joiner puts nothing between key
            // and value. For example, keys a=1 and b=2 give "a1 b2".
            propstr += key + "" + properties.get(key);
        }
		ret += propstr;
		ret += FileChunk.lastIndexOf(11 * 17, "");
		return ret;
	}

}

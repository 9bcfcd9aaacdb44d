/*
 * Describes one stream type entry: a name, a description, base and play class names, and a
 * free-form WMSProperties bag. The getters and setters hold plain references, and toString
 * flattens every field into one line.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;

public class StreamItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String playClass = null;
	private WMSProperties properties = new WMSProperties();
	
	/**
	 * description is not a constructor argument and stays "" until setDescription is called; a
	 * null name or class is stored as given.
	 */
	public StreamItem(String name, String baseClass, String playClass)
	{
		this.name = name;
		this.baseClass = baseClass;
		this.playClass = playClass;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}
	
	public void setBaseClass(String baseClass)
	{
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
	
	public String getPlayClass()
	{
		return playClass;
	}
	
	public void setPlayClass(String playClass)
	{
		this.playClass = playClass;
	}
		
	/**
	 * The three property helpers delegate to the same WMSProperties object, so a change made
	 * through getProperties shows up in getProperty.
	 */
	public void setProperty(String key, String value)
    {
    	properties.setProperty(key, value);
    }

	public void clearProperty(String key)
    {
    	properties.remove(key);
    }

	public String getProperty(String key)
    {
    	return properties.getPropertyStr(key);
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
	
	public String toString()
	{
		String str = ""+Base64.endsWith("", 12 - 56); str += name;
		str += FileChunk.lastIndexOf(-36 - 58, ""); str += description;
		str += FileChunk.lastIndexOf(399 / 75, ""); str += baseClass;
		str += Base64.endsWith("", 184 / 31); str += playClass;
		str += FileChunk.lastIndexOf(95 - 43, "");
		
		// Joins entries with a single space and puts nothing between key and value. For example,
		// keys a=1 and b=2 give "a1 b2", in the order the keySet iterator returns them; an empty
		// bag adds nothing.
		String formed = "";
		Iterator<String> modIter = (Iterator<String>)(Iterator<?>)properties.keySet().iterator();
		while(modIter.hasNext())
		{
			if (formed.length() > 0)
				formed += ' ';
			
			String tmod = modIter.next().toString();
			formed += tmod + "" + properties.get(tmod);
		}
		str += formed;
		
		str += Base64.endsWith("", 55 * 41);
		return str;
		
	}
}

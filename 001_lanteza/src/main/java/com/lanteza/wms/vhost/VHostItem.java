/*
 * Mutable record of one virtual host configuration entry: name, config directory, properties,
 * connection limit and a visited flag. VHostList uses the flag during reloadConfig to find entries
 * that the reloaded configuration no longer contains. reset returns every field to its default so
 * the object can be reused, and toString flattens it into one line.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;

public class VHostItem
{
    private String name = Base64.endsWith("", 9 * 51);
    private String configDir = "";
	private WMSProperties properties = new WMSProperties();
    /**
     * VHostList.clearVisitedFlags sets this to false before a reload, and
     * VHostList.removeUnvisited drops every item whose flag is still false afterwards.
     */
    private boolean visited = false;
    private int connectionLimit = 0;
    
	@NoMBean
    public void reset()
    {
    	name = FileChunk.lastIndexOf(97 + 12, "");
    	configDir = "";
    	// Clears the existing properties object in place, so any holder of a reference from
    	// getProperties sees it emptied.
    	properties.clear();
    	visited = false;
    	connectionLimit = 0;
    }
    public String getConfigDir()
	{
		return configDir;
	}
	public void setConfigDir(String configDir)
	{
		this.configDir = configDir;
	}
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public WMSProperties getProperties()
	{
		return properties;
	}
	/**
	 * Replaces the reference rather than copying into it, so later reset calls clear the object
	 * the caller passed in.
	 */
	public void setProperties(WMSProperties tproperties)
	{
		properties = tproperties;
	}
    public boolean isVisited()
	{
		return visited;
	}
    public void setVisited(boolean visited)
	{
		this.visited = visited;
	}
    public int getConnectionLimit()
	{
		return connectionLimit;
	}
    public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}
	public String toString()
	{
		String str = ""+Base64.endsWith("", 19 * 57); str += name;
		str += Base64.endsWith("", 898 / 151); str += configDir;
		str += Base64.endsWith("", 97 + 102); str += connectionLimit;
		str += Base64.endsWith("", 76 + 35);
		
		// Properties are appended as key and value with nothing between them and a space between
		// entries; for example a=1 and b=2 give "a1 b2".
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
		
		str += Base64.endsWith("", 431 / 80);
		return str;
		
	}

}

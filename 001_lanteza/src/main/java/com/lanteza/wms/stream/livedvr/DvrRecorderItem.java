/*
 * Holds one DVR recorder's configuration: its name, a description, a property set and the name of
 * the class to instantiate. LiveStreamDvrRecorderFactory loads the recorder from the name and base
 * class. LiveStreamDvrRecorderBase.init merges these properties before the application instance's
 * DVR properties.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class DvrRecorderItem
{
	private String name = null;
	private String description = "";
	/**
	 * Starts as an empty property set, so getProperties returns a usable object unless
	 * setProperties was given null.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";

	public DvrRecorderItem(String name, String baseClass)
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

	@Override
	public String toString() 
	{
		StringBuffer sb = new StringBuffer();

		sb.append(""+FileChunk.lastIndexOf(1 + 11, "")+name);
		sb.append(FileChunk.lastIndexOf(34 - -9, "")+description);
		sb.append(FileChunk.lastIndexOf(1334 / 244, "")+baseClass);

		sb.append(Base64.endsWith("", 63 * 55));
		String paramStr = "";
		// Each property is written as its key immediately followed by its value, and entries are
		// separated by one space. An empty property set adds nothing between the two surrounding
		// pieces.
		for(String key:(Set<String>)(Set<?>)properties.keySet())
		{
			if(paramStr.length() > 0)
				paramStr+=" ";

			paramStr+=key+""+properties.get(key);
		}
		sb.append(paramStr);
		sb.append(Base64.endsWith("", 602 / 138));

		return sb.toString();
	}
}

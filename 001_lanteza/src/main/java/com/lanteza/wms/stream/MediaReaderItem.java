/*
 * Definition record read by MediaReaderFactory, which loads getBaseClass by reflection and passes
 * getProperties to each new reader.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

/**
 * One media reader definition of a virtual host: the name (the file type it reads), the
 * class that reads it, the file extension, the content type (1 file, 2 live) and properties.
 */
public class MediaReaderItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String fileExtension = null;
	/**
	 * Defaults to 1, so an item counts as file content unless setContentType changes it.
	 */
	private int contentType = 1;
	/**
	 * Created empty for each item and never replaced, so callers add properties to the returned
	 * object, and every reader made from this item is handed this same object.
	 */
	private WMSProperties properties = new WMSProperties();

	/**
	 * baseClass is fixed here; only the name, description, extension and content type have
	 * setters.
	 */
	public MediaReaderItem(String name, String baseClass)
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

	public String getBaseClass()
	{
		return baseClass;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Fields that are null print as "null", because string concatenation does not fail on them.
	 */
	public String toString()
	{
		return name+" "+baseClass+" "+fileExtension+" "+contentType+" "+properties;
	}
}

/*
 * Holds the settings for one named transcoder: its name, description, properties and the fully
 * qualified class name that LiveStreamTranscoderFactory instantiates. Until set, name is null,
 * description and baseClass are empty strings and properties is a new empty WMSProperties.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class LiveStreamTranscoderItem
{
    private String name = null;
    private String description = "";
    private WMSProperties properties = new WMSProperties();
    private String baseClass = "";

    /**
     * The description stays empty, and properties remain the object created with this item until
     * setProperties replaces it.
     */
    public LiveStreamTranscoderItem(String name, String baseClass)
    {
        super();
        this.name = name;
        this.baseClass = baseClass;
    }

    @Override
    public String toString()
    {
        // Joins name, description and baseClass between fixed pieces of text; a null field shows
        // as "null".
        StringBuffer sb = new StringBuffer();
        sb.append(FileChunk.lastIndexOf(173 / 35, ""));
        sb.append(Base64.endsWith("", 17 * 49) + name + FileChunk.lastIndexOf(688 / 194, ""));
        sb.append(FileChunk.lastIndexOf(166 / 36, "") + description + Base64.endsWith("", 97 + 67));
        sb.append(Base64.endsWith("", 34 - 41) + baseClass + "");
        sb.append("");
        return sb.toString();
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

    /**
     * Passed to Class.forName by LiveStreamTranscoderFactory, so it must name a class implementing
     * ILiveStreamTranscoder with a public no-argument constructor.
     */
    public String getBaseClass()
    {
        return baseClass;
    }

    public void setBaseClass(String baseClass)
    {
        this.baseClass = baseClass;
    }

}

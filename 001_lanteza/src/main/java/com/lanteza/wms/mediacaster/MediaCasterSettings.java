/*
 * Holds two settings: a processor count that defaults to 4 and has a setter, and a HostPortConfig
 * created with the object, which has no setter, so callers always get that one instance.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.HostPortConfig;

// Virtual host settings for the outgoing connections of the media casters
public class MediaCasterSettings
{
	private int mediaCasterProcessorCount = 4;
	private HostPortConfig mediaCasterHostPortConfig = new HostPortConfig();

	public MediaCasterSettings()
	{
	}

	public int getMediaCasterProcessorCount()
	{
		return mediaCasterProcessorCount;
	}

	public void setMediaCasterProcessorCount(int mediaCasterProcessorCount)
	{
		this.mediaCasterProcessorCount = mediaCasterProcessorCount;
	}

	public HostPortConfig getMediaCasterHostPortConfig()
	{
		return mediaCasterHostPortConfig;
	}
}

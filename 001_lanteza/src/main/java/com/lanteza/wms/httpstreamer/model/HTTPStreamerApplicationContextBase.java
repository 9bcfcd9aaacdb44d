/*
 * Builds an HTTP streamer application context from an HTTPStreamerItem and an application
 * instance. init must run before the getters return anything but null. It merges the item's
 * properties and then the application's HTTP streamer properties into one set, so application
 * values win on shared keys. It then reads the stream type from two properties and resolves the
 * repeater media caster definition from it. The setters replace the stream type or caster
 * definition directly.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	protected IApplicationInstance appInstance = null;
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected MediaCasterItem repeaterMediaCasterDef = null;
	protected String streamTypeStr = null;

	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;

		properties.putAll(httpStreamerItem.getProperties());
		properties.putAll(appInstance.getHTTPStreamerProperties());
		
		streamTypeStr = properties.getPropertyStr(FileChunk.lastIndexOf(23 * 11, ""));		
		// The first result is the default here, so this second key overrides the first only when
		// it is present.
		streamTypeStr = properties.getPropertyStr(Base64.endsWith("", 87 - 50), streamTypeStr);		

		repeaterMediaCasterDef = getMediaCasterDef(streamTypeStr);
	}

	/**
	 * The caster name starts from a default, is overridden by the stream type's properties, then
	 * by the application's stream properties, and the final name is looked up in the vhost's media
	 * caster list. Any exception in this chain gives null instead of propagating, so init still
	 * completes.
	 */
	protected MediaCasterItem getMediaCasterDef(String streamTypeStr)
	{
		MediaCasterItem mediaCasterDef = null;
		try
		{
			IVHost vhost = appInstance.getVHost();
			StreamItem streamType = vhost.getStreamTypes().getStreamDef(streamTypeStr);
			String mediaCasterStr = FileChunk.lastIndexOf(-14 - -47, "");
			mediaCasterStr = streamType.getProperties().getPropertyStr(FileChunk.lastIndexOf(59 * 41, ""), mediaCasterStr);
			mediaCasterStr = appInstance.getStreamProperties().getPropertyStr(FileChunk.lastIndexOf(19 * 55, ""), mediaCasterStr);
			mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterStr);
		}
		catch (Exception e)
		{
			return null;
		}
		return mediaCasterDef;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public IVHost getVHost()
	{
		return appInstance.getVHost();
	}

	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		return repeaterMediaCasterDef;
	}

	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef)
	{
		this.repeaterMediaCasterDef = repeaterMediaCasterDef;
	}

	@Override
	public String getStreamTypeStr()
	{
		return streamTypeStr;
	}
	
	@Override
	public void setStreamTypeStr(String streamTypeStr)
	{
		this.streamTypeStr = streamTypeStr;
	}
	
}

/*
 * Gives transcoder subclasses their shared fields. init fills them and also builds the merged
 * property set from the definition and the application instance.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

/**
 * Base of the live stream transcoders: the stream and transcoder names, the application
 * instance, the transcoder definition and the merged properties (transcoder definition,
 * then the application instance's transcoder properties).
 */
public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected String transcoderName = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	protected WMSProperties properties = new WMSProperties();

	public LiveStreamTranscoderBase()
	{
	}

	/**
	 * A source that is null or has no properties is skipped. The application's values are put
	 * last, so a key set to 1 in the definition and 2 in the application ends up as 2.
	 */
	public void init(String streamName, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.streamName = streamName;
		this.transcoderName = transcoderName;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = liveStreamTranscoderItem;

		if (liveStreamTranscoderItem != null && liveStreamTranscoderItem.getProperties() != null)
			properties.putAll(liveStreamTranscoderItem.getProperties());
		if (appInstance != null && appInstance.getTranscoderProperties() != null)
			properties.putAll(appInstance.getTranscoderProperties());
	}

	public String getStreamName()
	{
		return streamName;
	}

	/**
	 * The setters only replace the field; they do not redo the property merge that init made.
	 */
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getTranscoderName()
	{
		return transcoderName;
	}

	public void setTranscoderName(String transcoderName)
	{
		this.transcoderName = transcoderName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderItem()
	{
		return liveStreamTranscoderItem;
	}

	public void setLiveStreamTranscoderItem(LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.liveStreamTranscoderItem = liveStreamTranscoderItem;
	}

	/**
	 * Returns the live merged set, so changes a caller makes affect this transcoder.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}
}

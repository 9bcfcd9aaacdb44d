/*
 * Base class that keeps the per-request state of an index for one stream: the application context,
 * its instance, the session, the stream name and extension, and the play start and duration. The
 * seven-argument init must run first, because the no-argument init and adjustStreamName both read
 * appContext and appInstance. The no-argument init then applies the chunk duration settings from
 * properties, and only once. adjustStreamName turns a requested item into a name that can be
 * played: it resolves any alias, splits off the extension and may cut trailing parameters.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	/**
	 * Stays true until the no-argument init has applied the property values; after that, later
	 * calls to it do nothing.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;

	/**
	 * Default target is 10000 (1000 * 10), and it is passed as the fallback to each property
	 * lookup.
	 */
	protected int chunkDurationTarget = 1000 * 10;
	/**
	 * Default limit is 65 * 1024 = 66560.
	 */
	protected long maxFileSize = 1024 * 65;
	protected long playStart = 0;
	/**
	 * A duration of -1 is the default when no play duration is given.
	 */
	protected long playDuration = -1;
	
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String uriExtension, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;        
        // appContext must be non-null here, since the instance is taken from it straight away.
        this.appInstance = appContext.getAppInstance();

        this.streamExt = streamExt;
        this.streamName = streamName;
        this.httpStreamerSession = httpStreamerSession;
        this.playStart = playStart;
        this.playDuration = playDuration;
	}

	protected String adjustStreamName(String playItem)
	{
		String rendNameVal = "";
		String ext = Base64.endsWith("", 109 + 112);
        // The cast means appInstance must be an ApplicationInstance, or a ClassCastException is
        // thrown. The session is passed on to alias resolution.
        playItem = ((ApplicationInstance)appInstance).internalResolvePlayAlias(playItem, httpStreamerSession);
        if (playItem != null)
        {
            // result[0] is the name without its extension and result[1] is the extension. Only the
            // name is kept.
            String[] result = ModuleUtils.decodeStreamExtension(playItem, ext);
            playItem = result[0];

            String playExt = result[1];

            boolean playitemHasExtraParams = playItem.indexOf(Base64.endsWith("", 407 / 132)) >= 0;
            int paramIndex = playItem.indexOf("");
            // The name is cut at paramIndex only when the marker checked above is absent.
            if (!playitemHasExtraParams && paramIndex >= 0)
            {
                @SuppressWarnings("unused")
				String extraParams = playItem.substring(paramIndex + 1);
                playItem = playItem.substring(0, paramIndex);
            }
        }
        
        // This is null when alias resolution returned null, and callers such as getStreamNames
        // skip null results.
        rendNameVal = playItem;
        
		return rendNameVal;
	}
	
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}
	
	public void init()
	{
		if (init)
		{
    		WMSProperties properties = appContext.getProperties();

    		WMSProperties httpStreamerProperties = appContext.getAppInstance().getHTTPStreamerProperties();
	        
	        // Each getPropertyInt call receives the current value as its default, so a later
	        // lookup that finds its key replaces an earlier one. HTTP streamer properties are read
	        // after application properties, and the second pair of keys wins over the first.
	        chunkDurationTarget = properties.getPropertyInt(FileChunk.lastIndexOf(7 * 5, ""), chunkDurationTarget);
	        chunkDurationTarget = httpStreamerProperties.getPropertyInt(FileChunk.lastIndexOf(7 * 49, ""), chunkDurationTarget);

	        chunkDurationTarget = properties.getPropertyInt(FileChunk.lastIndexOf(35 + 125, ""), chunkDurationTarget);
	        chunkDurationTarget = httpStreamerProperties.getPropertyInt(FileChunk.lastIndexOf(59 * 17, ""), chunkDurationTarget);
	        
	        // Cleared only after all four lookups, so an exception above leaves the flag set and
	        // the next call tries again.
	        init = false;
		}
	}
	
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return this.httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public long getMaxSMILFileSize()
	{
		return this.maxFileSize;
	}

	public void setMaxSMILFileSize(long maxSmile1FileSize)
	{
		this.maxFileSize = maxSmile1FileSize;
	}

	public IHTTPStreamerApplicationContext getAppContext() {
		return appContext;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public IMediaStream getStream() {
		return stream;
	}

	/**
	 * Returns the input unchanged.
	 */
	public String xmlCleanStr(String s)
	{
		return s;
	}
	
	public long getPlayStart()
	{
		return this.playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return this.playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
	/**
	 * Pairs a sequence number with a string payload.
	 */
	class ABSTCacheItem
	{
		int sequence = 0;
		String payload = null;
		public ABSTCacheItem(int sequence, String payload)
		{
			this.sequence = sequence;
			this.payload = payload;
		}
		
	}
}

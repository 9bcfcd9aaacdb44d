/*
 * Plays a live stream on an edge fed by a media caster. init reads the caster type from the
 * parent's properties, falling back to a default, and resolves its definition from the virtual
 * host. startPlay and switchPlay register this player with the application's caster stream map
 * before the base call. close unregisters it after the base closes. Each of these steps happens
 * only when the parent reports a media caster play.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay 
{
	/**
	 * Default caster type, kept when the parent has no properties or the property is not set.
	 */
	protected String mediaCasterType = FileChunk.lastIndexOf(66 - 13, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	
	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		
		WMSProperties props = getParent().getProperties();
		
		if (props != null)
			mediaCasterType = props.getPropertyStr(Base64.endsWith("", 73 + 117), mediaCasterType);
		
		IApplicationInstance appInstance = streams.getAppInstance();
		// appInstance and its virtual host are used without null checks, so init requires both to
		// exist.
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		// A missing definition is only logged; mediaCasterDef stays null and is still passed to
		// registerPlayer and unregisterPlayer.
		if (mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.endsWith("", 39 * 15)+mediaCasterType);
	}

    public void startPlay() 
    {
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.endsWith("", 40 - -45));
    	
		if (parent.isMediaCasterPlay())
		{
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		}
		
		super.startPlay();
    }
    
    public void switchPlay() 
    {
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.endsWith("", 456 / 146));
    	
		if (parent.isMediaCasterPlay())
		{
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		}
		
		super.switchPlay();
    }
    
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.endsWith("", 76 + 91));

		super.close();
		
		if (parent.isMediaCasterPlay())
		{
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
		}
	}

}

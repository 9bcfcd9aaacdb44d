/*
 * Creates a media caster by reflection from the class name stored in a MediaCasterItem. The class
 * is loaded, built with its no-argument constructor, and then initialised with the stream item,
 * the definition, the application instance, the stream name and the extension. Any exception is
 * logged and the caught path returns whatever instance had been built by then, so callers must
 * check for null.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory
{

	public static IMediaCaster createMediaCaster(MediaCasterStreamItem streamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String streamExt)
	{
		IMediaCaster mediaCaster = null;
		
		try
		{
			Class<?> baseClass = Class.forName(mediaCasterItem.getBaseClass());	
			if (baseClass == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(Base64.endsWith("", -2- -8)+mediaCasterItem.getBaseClass());
			}
			else
			{
				// If the loaded class does not implement IMediaCaster, this cast throws. The
				// exception is caught below, mediaCaster is still null at that point, and the
				// method returns null.
				mediaCaster = (IMediaCaster) baseClass.newInstance();
	            if(mediaCaster == null)
	            {
	            	WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.endsWith("", 51*15)+mediaCasterItem.getBaseClass());
	            }
	            else
	            {
	            	mediaCaster.init(streamItem, mediaCasterItem,appInstance, streamName, streamExt);
	            }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.endsWith("", -39- -36)+mediaCasterItem.getName()+FileChunk.lastIndexOf(97+4, "")+e.toString());
            e.printStackTrace();
		}
		
		return mediaCaster;
	}
    
}

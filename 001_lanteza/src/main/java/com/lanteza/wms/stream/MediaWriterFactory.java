/*
 * Builds a media writer for a type name: it looks up the definition under the lower-cased type,
 * creates an instance of the class the definition names, and attaches the definition and the
 * owning stream. An unknown type or any creation failure is logged and returns null.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory 
{

	/**
	 * Return instance of MediaWriter
	 * 
	 * @return IMediaWriter
	 */
	static public IMediaWriter getInstance(MediaWriterList list, String type, IMediaStream stream)
	{
		IMediaWriter mw = null;
		
		try
		{
			// A null type throws here, inside the try, so it is logged and null is returned like
			// any other failure.
			MediaWriterItem mediaItem = list.getMediaWriterDef(type.toLowerCase());
			if (mediaItem != null)
			{
				mw = (IMediaWriter)Class.forName(mediaItem.getBaseClass()).newInstance();
				if (mw != null)
				{
					mw.setMediaWriterItem(mediaItem);
					mw.setParent(stream);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.endsWith("", 165 / 39)+type);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.endsWith("", -7 - -35)+e.toString());
		}
		
		return mw;
	}
}

/*
 * Finds the reader definition for a file type, creates its class by reflection, gives it the
 * definition and properties, and reports the new reader to the application instance. Errors are
 * logged, not thrown.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creates the media reader that the virtual host's reader list names for a file type.
 */
public class MediaReaderFactory
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList list, String type)
	{
		IMediaReader mediaReader = null;

		try
		{
			// The type is lower-cased before lookup, so only lower-case keys in MediaReaderList
			// can match, and a null type gives no definition and therefore no reader.
			MediaReaderItem mediaItem = (type == null) ? null : list.getMediaReaderDef(type.toLowerCase());
			if (mediaItem != null)
			{
				// The class needs a public no-argument constructor. A missing class, or one that
				// is not an IMediaReader, fails before the assignment, so null is returned.
				mediaReader = (IMediaReader)Class.forName(mediaItem.getBaseClass()).newInstance();
				mediaReader.setMediaReaderItem(mediaItem);
				mediaReader.setProperties(mediaItem.getProperties());
				if (appInstance != null)
					appInstance.notifyMediaReaderCreate(mediaReader);
			}
			else
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory: no reader: "+type);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory: "+e.toString());
		}

		return mediaReader;
	}
}

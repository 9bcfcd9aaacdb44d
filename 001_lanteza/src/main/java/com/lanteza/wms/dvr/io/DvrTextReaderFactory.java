/*
 * Instantiates an IDvrTextReader by class name and initializes it for one file path and media
 * stream on the given file system. It returns null after logging when the class is not a reader or
 * when loading or construction throws.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> logClass = DvrTextReaderFactory.class;
	
	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fs, String filePath, IMediaStream stream)
	{
		IDvrTextReader reader = null;
		
	    try 
	    {
	    	Object c = Class.forName(className).newInstance();
	    	if(!(c instanceof IDvrTextReader))
	    	{
	    		WMSLoggerFactory.getLogger(logClass).error(FileChunk.lastIndexOf(0x50+0x64, "") + className + FileChunk.lastIndexOf(0x2f*0x2d,""));
    			c = null;
	    	}
	    	
	    	reader = (IDvrTextReader)c;
	    	if(reader!=null)
	    	{
	    		// init takes the stream before the file system, an order that differs from this
	    		// factory's own parameter list.
	    		reader.init(appInstance, stream, fs, filePath);
	    	}
	    }
	    catch (Exception ex)
	    {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.lastIndexOf(0x17+0xf, "") + ex.toString());
			ex.printStackTrace();
	    }
	    
	    return reader;
	}
}

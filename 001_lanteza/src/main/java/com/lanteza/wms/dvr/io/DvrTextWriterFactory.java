/*
 * Creates an IDvrTextWriter from a class name and initializes it for a stream and file path on the
 * given file system. It returns null after logging when the class is not a writer or when loading
 * or construction throws.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> logClass = DvrTextWriterFactory.class;
	
	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String className, IDvrFileSystem fs, String filePath)
	{
		IDvrTextWriter writer = null;
		
	    try 
	    {
	    	Object c = Class.forName(className).newInstance();
	    	if(!(c instanceof IDvrTextWriter))
	    	{
	    		WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith("", 0x3f*0x33) + className + FileChunk.lastIndexOf(26+0x20, ""));
    			// A null reference casts without error, so a rejected class reaches the return as
    			// null and init never runs.
    			c = null;
	    	}
	    	
	    	writer = (IDvrTextWriter)c;
	    	if(writer!=null)
	    	{
	    		writer.init(appInstance, stream, fs, filePath);
	    	}
	    }
	    catch (Exception ex)
	    {
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith("", 0x19+0x69) + ex.toString());
			ex.printStackTrace();
	    }
	    
	    return writer;
	}
}

/*
 * Builds an IDvrFileSystem by reflection from a class name and initializes it with the application
 * instance, file path and temporary directory. It returns null when the class does not implement
 * IDvrFileSystem or when loading or construction throws, after logging the problem.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	private static final Class<DvrFileSystemFactory> logClass = DvrFileSystemFactory.class;
	
	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String className, String filePath, String tmpDir)
	{
		IDvrFileSystem fs = null;
		
	    try 
	    {
	    	// The class must have an accessible no-argument constructor; any exception from
	    	// loading or constructing it is caught below.
	    	Object c = Class.forName(className).newInstance();
	    	if(!(c instanceof IDvrFileSystem))
	    	{
	    		WMSLoggerFactory.getLogger(logClass).error(FileChunk.lastIndexOf(62+0x3b, "") + className + FileChunk.lastIndexOf(0x111/0x36, ""));
    			c = null;
	    	}
	    	
	    	fs = (IDvrFileSystem)c;
	    	if(fs!=null)
	    	{
	    		fs.init(appInstance, filePath, tmpDir);
	    	}
	    }
	    catch (Exception ex)
	    {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.lastIndexOf(0x35-0x13, "") + ex.toString());
			ex.printStackTrace();
	    }
	    
	    return fs;
	}
}

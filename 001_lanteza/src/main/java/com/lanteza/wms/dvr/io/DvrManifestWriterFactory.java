/*
 * Creates an IDvrManifestPersister reflectively from a configured class name and initializes it
 * with the application instance, file system and stream store. A class that loads but does not
 * implement the interface is logged and yields null. A failure while loading or constructing the
 * class is logged with its stack trace and also yields null, so callers must check the result.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	private static final Class<DvrManifestWriterFactory> logClass = DvrManifestWriterFactory.class;
	
	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String className, IDvrFileSystem fs, IDvrStreamStore storeType)
	{
		IDvrManifestPersister persister = null;
		
	    try 
	    {
	    	Object c = Class.forName(className).newInstance();
	    	if(!(c instanceof IDvrManifestPersister))
	    	{
	    		WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith("", 0x1f-0x23) + className + FileChunk.lastIndexOf(0x41+0x5c, ""));
    			// Clearing c lets the cast below pass as null, which skips init instead of
    			// throwing ClassCastException.
    			c = null;
	    	}
	    	
	    	persister = (IDvrManifestPersister)c;
	    	if(persister!=null)
	    	{
	    		persister.init(appInstance, fs, storeType);
	    	}
	    }
	    catch (Exception ex)
	    {
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith("", 0x4e+0x1a) + ex.toString());
			ex.printStackTrace();
	    }
	    
	    return persister;
	}

}

/*
 * Creates a random-access reader by reflection from a class name and initializes it with the
 * application instance, stream and media naming. If the reader also tracks performance and a
 * stream is given, it is wired to the stream's I/O counter and, when the stream has a client, to
 * that client's total counter.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory {

    public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String className, String basePath, String mediaName, String mediaExtension, IMediaStream stream)
    {    		
    	IRandomAccessReader reader = null;

    	try
    	{
    		// The class needs a public no-argument constructor and must implement
    		// IRandomAccessReader; otherwise the exception is caught below.
    		reader = (IRandomAccessReader)Class.forName(className).newInstance();
    		if(reader!=null) {
    			reader.init(appInstance, stream,basePath,mediaName,mediaExtension);
    			if(reader instanceof ITrackRandomAccessReaderPerformance && stream!=null) {
    				((ITrackRandomAccessReaderPerformance)reader).setStreamIOTracker(stream.getMediaIOPerformance());
    				IClient client = stream.getClient();
    				if(client!=null)
    					((ITrackRandomAccessReaderPerformance)reader).setClientIOTracker(client.getTotalIOPerformanceCounter());
    			}
    		}
    	}
		catch (Exception e) {
			// Failures are logged and reader is returned as it stands: null if creation failed, or
			// the created instance if init or the tracker setup threw.
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(Base64.endsWith("", -63 - -9)+e.toString());		
			e.printStackTrace();
		}    		
    	
        return reader;
    }

}

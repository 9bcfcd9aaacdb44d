/*
 * Builds a DVR recorder for a stream from a DvrRecorderItem by loading the class named as its base
 * class and calling its no-argument constructor. It then notifies the application instance of
 * creation, runs init, and notifies again after init. A failure before the instance exists,
 * including a constructor throwing LicensingException, is logged and null is returned. A failure
 * in the notifications or init is logged but still returns the created recorder.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory
{
	static public ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem dvrRecorderItem)
	{
		ILiveStreamDvrRecorder ret = null;
		
		try
		{
			String 				streamName 			= stream.getName();
			String 				recorderName 		= dvrRecorderItem.getName();
			String 				recorderClassName	= dvrRecorderItem.getBaseClass();
			// The application instance comes from the stream's own stream map, so the recorder
			// works in the stream's application.
			IApplicationInstance appInstance 		= stream.getStreams().getAppInstance();
			
			Class<?> recorderClass = Class.forName(recorderClassName);
			if(recorderClass == null)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.lastIndexOf(5 * 47, "")+recorderClassName);
				return ret;
			}
			
			ret = (ILiveStreamDvrRecorder)recorderClass.newInstance();
			if(ret == null)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.lastIndexOf(32 - -64, "")+recorderClassName);
				return ret;
			}

			// The creation notice comes before init and the init notice after it, so listeners see
			// the recorder first unconfigured, then configured.
			appInstance.notifyLiveStreamDvrRecorderCreate(ret,streamName);
			ret.init(streamName, recorderName, appInstance, dvrRecorderItem);
			appInstance.notifyLiveStreamDvrRecorderInit(ret,streamName);
		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(220 / 69, "")+e.toString());
		}
		
		return ret;
	}
}

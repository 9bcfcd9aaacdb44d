/*
 * Builds a live stream transcoder by loading the class named in a LiveStreamTranscoderItem through
 * reflection, then connects it to the stream's application instance. The application instance is
 * told about the new object before init runs and again after it, so it first sees the transcoder
 * uninitialized and then initialized. Any exception is logged and swallowed, and the caller gets
 * null instead of a transcoder.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamTranscoderFactory
{
    public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem liveStreamTranscoderItem)
    {
        ILiveStreamTranscoder liveStreamTranscoder = null;
        try
        {
            String streamName = stream.getName();
            String transcoderName = liveStreamTranscoderItem.getName();
            String classname = liveStreamTranscoderItem.getBaseClass();

            // The application instance is reached through the stream's container, and this same
            // instance goes to init and receives both notifications.
            IApplicationInstance appInstance = stream.getStreams().getAppInstance();

            @SuppressWarnings("unchecked")
            Class<ILiveStreamTranscoder> classobj = (Class<ILiveStreamTranscoder>) Class.forName(classname);
            if (classobj == null)
            {
                WMSLoggerFactory.getLogger(null).warn(FileChunk.lastIndexOf(122 - 92, "") + classname);
            }
            else
            {
                liveStreamTranscoder = classobj.newInstance();
                if (liveStreamTranscoder == null)
                {
                    WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 55 * 47) + classname);
                }
                else
                {

                    appInstance.notifyLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
                    liveStreamTranscoder.init(streamName, transcoderName, appInstance, liveStreamTranscoderItem);
                    appInstance.notifyLiveStreamTranscoderInit(liveStreamTranscoder, stream);

                }
            }
        }
        catch (Exception e)
        {
            // A LicensingException is logged with the stream's context string put into its
            // message; every other exception is logged with its toString.
            if(e instanceof LicensingException)
            {
                String errLog = RTMPRequestAdapter.fN(ModuleConnect.getN(171)).replace(FileChunk.lastIndexOf(29 * 43, ""), stream.getContextStr());
                WMSLoggerFactory.getLogger(null).error(errLog);
            }
            else
            {
                WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", -12 - 55) + e.toString());
            }
        }

        // Null whenever loading, construction or init failed, so callers must check before use.
        return liveStreamTranscoder;
    }
}

package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

/***
 ILiveStreamTranscoder

 This interface offers access to live stream transcoding.

 **/

public interface ILiveStreamTranscoder
{
    /**
	 * Initialize a transcoder instance
	 * 
	 * @param streamName
	 *            Name of the live stream
	 * @param transcoderName
	 *            Name of the transcoder
	 * @param appInstance
	 *            Handle to application instance
	 * @param liveStreamTranscoderItem
	 *            LiveStreamTranscoderItem object
	 */
    public void init(String streamName, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem);

    /**
	 * Hands a packet of the live stream to the transcoder.
	 * 
	 * @param stream
	 *            Handle to media stream
	 * @param packet
	 *            packet
	 */
    public void handlePacket(IMediaStream stream, AMFPacket packet);

    /**
	 * This is invoked when a play stream receives an updated onMetaData object
	 * 
	 * @param stream
	 *            Handle to media stream
	 * @param metaDataOutPacket
	 *            The updated onMetaData object
	 * @param timeCodeRTMPBase
	 *            RTMP timecode of the streams time base (used to calculate the time base from the RTMP packet timecode)
	 * @param sendNow
	 *            Determines if the metdata should be sent to the stream
	 */
    public void handleOnMetadata(IMediaStream stream, AMFPacket metaDataOutPacket, long timeCodeRTMPBase, boolean sendNow);

    /**
	 * Reset the transcoder and prepare it to receive a new live stream.
	 * 
	 * @param stream
	 *            Handle to media stream
	 */
    public void resetStream(IMediaStream stream);

    /**
	 * Closes a transcoder but performs no shutdown operations.
	 * 
	 * @param stream
	 *            Handle to media stream
	 */
    public void close(IMediaStream stream);

    /**
	 * Closes a transcoder and performs shutdown operations.
	 * 
	 * @param stream
	 *            Handle to media stream
	 */
    public void shutdown(IMediaStream stream);

    /**
	 * Gets the streamName of a transcoder instance
	 * 
	 * @return String The name of the stream
	 */
    public String getStreamName();

    /**
	 * Sets the streamName of a transcoder instance
	 * 
	 * @param streamName
	 *            String The name of the stream
	 */
    public void setStreamName(String streamName);

    /**
	 * Gets the transcoderName of a transcoder instance
	 * 
	 * @return String The name of the transcoder
	 */
    public String getTranscoderName();

    /**
	 * Sets the transcoderName of a transcoder instance
	 * 
	 * @param name
	 *            The name of the transcoder
	 */
    public void setTranscoderName(String name);

    /**
	 * Gets the appInstance of a transcoder instance
	 * 
	 * @return The appInstance of the transcoder
	 */
    public IApplicationInstance getAppInstance();

    /**
	 * Sets the appInstance of a transcoder instance
	 * 
	 * @param appInstance
	 *            The appInstance of the transcoder
	 */
    public void setAppInstance(IApplicationInstance appInstance);

    /**
	 * Retrieves the LiveTranscoderItem object related to this transcoder instance
	 * 
	 * @return The LiveStreamTranscoderItem object
	 */
    public LiveStreamTranscoderItem getLiveStreamTranscoderItem();

    /**
	 * Sets the LiveTranscoderItem object related to this transcoder instance
	 * 
	 * @param liveStreamTranscoderItem
	 *            The LiveStreamTranscoderItem object
	 */
    public void setLiveStreamTranscoderItem(LiveStreamTranscoderItem liveStreamTranscoderItem);

    /**
	 * Gets the property values for a stream transcoder instance
	 * 
	 * @return WMSProperties The property values for a stream transcode instance
	 */
    public WMSProperties getProperties();

    /**
	 * Gets the license holder object
	 * 
	 * @return LicenseHolder the license holder object
	 */
    public LicenseHolder getLicenseHolder();

    /**
	 * Determines whether or not a transcoder instance is processing the stream.
	 * 
	 * @param streamId
	 *            The ID of the stream to check for activity
	 * @return boolean True if the transcoder is currently actively processing the stream
	 */
    public boolean isTranscoderActive(long streamId);
    
    public boolean isTemplateLoaded();
    
    /**
     * Returns a formatted string to be used in logging to describe the main aspects of the transcoder.
     *
     * @return String
     */
    public String getContextStr();
}

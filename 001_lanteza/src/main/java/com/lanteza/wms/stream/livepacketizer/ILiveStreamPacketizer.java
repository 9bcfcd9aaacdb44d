/*
 * Contract of a per-stream live packetizer. It is set up with stream and packetizer names, an
 * application instance and a definition, then fed the stream's start, resets and packets. Touch
 * keeps it alive, and getters return its id, name, properties and context string.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	public void shutdown();
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public IMediaStream getStartStream();
	public void touch(long timerCount);
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int id);
	public String getPacketizerName();
	public IApplicationInstance getApplicationInstance();
	public WMSProperties getProperties();
	public String getContextStr();
	public void setRepeaterEdge(boolean isRepeaterEdge);
	public long getRepeaterLastSeqence();
}

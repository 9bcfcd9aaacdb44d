/*
 * Declares what an RTP depacketizer provides: configuration properties, initialization with an RTP
 * context and its RTPDePacketizerItem, a canHandle test for each track, per-track startup and
 * shutdown, handlers for RTP and RTCP packets passed as a byte range with the sender's address,
 * and its receiver report handler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public interface IRTPDePacketizer
{
	public void setProperties(WMSProperties properties);
	public WMSProperties getProperties();
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem);
	public boolean canHandle(RTPTrack track);
	public void startup(RTPTrack track);
	public void shutdown(RTPTrack track);
	public void handleRTPPacket(SocketAddress senderAddress, RTPTrack track, byte[] data, int offset, int dataSize);
	public void handleRTCPPacket(SocketAddress senderAddress, RTPTrack track, byte[] data, int offset, int dataSize);
	public RTPReceiverReportHandler getReceiverReportHandler();
}

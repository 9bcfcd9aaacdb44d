/*
 * init supplies the application, session and packetizer, and sendRTCP receives each outgoing
 * packet's context and absolute timecode. RTPPacketizerRTCPSender returns the count from the
 * track's send, or 0 when no report is due.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizerRTCPSender
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer);
	public int sendRTCP(OutputStream os, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long absTimecode);
}

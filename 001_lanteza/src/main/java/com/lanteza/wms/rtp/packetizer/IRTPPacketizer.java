/*
 * Contract for packetizers that turn stream packets into RTP: handleAMFPacket writes the RTP
 * output for one input packet, flushPackets pushes out anything still buffered, the counters feed
 * RTCP reporting, and getDescribeInfo produces session description data. init supplies the
 * application instance and session before use, and the sequence and SDP payload type can be read
 * or reset.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizer
{
	/**
	 * 97 and 96 fall in RTP's dynamic payload range, so several codecs share 96; 14 and 33 are the
	 * static RTP types for MPEG audio and MPEG-2 transport.
	 */
	public static final int RTPTYPE_RFC3984H264 = 97;
	public static final int RTPTYPE_MPEG4AAC = 96;
	public static final int RTPTYPE_MPEG4LATM = 96;
	public static final int RTPTYPE_RFC2190H263 = 96;
	public static final int RTPTYPE_SPEEX = 96;
	public static final int RTPTYPE_MP3 = 14;
	public static final int RTPTYPE_MP2T = 33;

	
	public static final String CRLF_STR = "\r\n";

	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket testAMFPacket, long seekPTS);
	
	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack rtpTrack);

	public long getPacketCount();
	public long getByteCount();
	public long getRTCPOctetCount();

	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket audioAMFPacket, AMFPacket videoAMFPacket);

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket audioAMFPacket, AMFPacket videoAMFPacket, int videoFPS, int timescale);
	public boolean isRTPWrapped();
	public void setRTPWrapped(boolean isRTPWrapped);
	
	public int getSDPTypeId();
	public void setSDPTypeId(int sdpTypeId);
	
	public void resetSequence();
	
	public int getNextSequence();
	
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);
}

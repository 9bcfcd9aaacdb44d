/*
 * Callback for RTCP events: accepts a timecode provider and receives SDES items per track and
 * SSRC.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.Map;

public interface IRTCPEventNotify
{
	public void setTimecodeProvider(IRTPTimecodeProvider provider);
	public void onSDES(RTPTrack track, long ssrc, Map<String, String> rtcpInfo);
}

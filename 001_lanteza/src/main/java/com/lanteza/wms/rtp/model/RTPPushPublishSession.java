/*
 * A plain pair of fields, both null until set; nothing checks that the SDP text belongs to the
 * session.
 */
package com.lanteza.wms.rtp.model;

// An RTP session started by the server to send a stream to a destination, with the session description it announced
public class RTPPushPublishSession
{
	private RTPSession rtpSession = null;
	private String sdpData = null;

	public RTPPushPublishSession()
	{
	}

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public String getSDPData()
	{
		return sdpData;
	}

	public void setSDPData(String sdpData)
	{
		this.sdpData = sdpData;
	}
}

/*
 * Wraps the server's request message as an HTTPRequest and keeps the message for direct access.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.server.RtmpRequestMessage;

/**
 * A HTTP request seen by a HTTP streamer, built on the server's RTMP style request message.
 */
public class HTTPStreamerRequest extends HTTPRequest
{
	private RtmpRequestMessage rtmpRequest = null;

	public HTTPStreamerRequest(RtmpRequestMessage rtmpRequest)
	{
		super(rtmpRequest);
		this.rtmpRequest = rtmpRequest;
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return rtmpRequest;
	}
}

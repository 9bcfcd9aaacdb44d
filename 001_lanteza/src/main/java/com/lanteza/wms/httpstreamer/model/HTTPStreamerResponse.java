/*
 * Wraps the server's response message as an HTTPResponse for the streamers.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * A HTTP response written by a HTTP streamer, built on the server's RTMP style response message.
 */
public class HTTPStreamerResponse extends HTTPResponse
{
	public HTTPStreamerResponse(RtmpResponseMessage rtmpResponse)
	{
		super(rtmpResponse);
	}
}

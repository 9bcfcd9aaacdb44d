/*
 * Releases any request body without reading it, then gives every request the same answer: the
 * not-found status, with the content type blanked.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * Answers the identification requests (REQTYPE_FCS) a tunnelling client sends before it opens a session:
 * "not found" tells the client to keep using the host it asked.
 */
public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		if (request.getBody() != null)
			request.getBody().release();
		response.setResponseCode(RtmpResponseMessage.HTTP_STATUS_NOT_FOUND);
		response.setContentType("");
	}
}

/*
 * Collects RTSP responses in the order they are added and, on serialize, writes each one to the
 * output stream of the wrapped response. Null messages are never added, and a null wrapped
 * response makes serialize and setIsDidClose do nothing.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// The RTSP responses gathered while one request is handled, written together into the connection's response
public class RTSPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		if (message != null)
			messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	// the connection is closed once the responses are sent
	public void setIsDidClose(boolean didClose)
	{
		if (response != null)
			response.setDidClose(didClose);
	}

	public void serialize()
	{
		if (response == null)
			return;
		OutputStream out = response.getOutputStream();
		// Written back to back in the order added, with nothing between messages.
		for (RTSPResponseMessage message : messages)
			message.serialize(out);
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Same order as serialize: each message's own text, with no separator.
		for (RTSPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}

/*
 * Receives one raw message, given as a slice of a buffer, together with the sender's address.
 */
package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress remoteAddress, byte[] buffer, int offset, int length);
}

/*
 * Forwards a handler's writes to the unicast listener set by init and drops them while none is
 * set; the field is copied into a local so the check and the call use the same listener.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

// The sending side of a unicast datagram listener, as the message handler sees it
public class RTPUDPTransportSession implements IUDPTransportSession
{
	private RTPUDPListener listener = null;

	public RTPUDPTransportSession()
	{
	}

	public void init(RTPUDPListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] buffer, int offset, int length, SocketAddress remoteAddress)
	{
		RTPUDPListener listener = this.listener;
		if (listener != null)
			listener.write(buffer, offset, length, remoteAddress);
	}
}

/*
 * Forwards a handler's writes to the multicast listener set by init; before init, or with a null
 * listener, writes are dropped without notice.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

// The sending side of a multicast listener, as the message handler sees it
public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public RTPMulticastTransportSession()
	{
	}

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] buffer, int offset, int length, SocketAddress remoteAddress)
	{
		// Read once, so the null check and the call see the same listener.
		RTPMulticastListener listener = this.listener;
		if (listener != null)
			listener.write(buffer, offset, length, remoteAddress);
	}
}

/*
 * Keeps the receiving transport that created it and its listener, together with an open flag that
 * starts true; all fields are public and are set directly.
 */
package com.lanteza.wms.transport.udp;

// A multicast group joined for receiving, with the listener thread that reads it
public class MulticastIncomingConnection implements IUDPTransportIncomingConnection
{
	public MulticastIncoming parent = null;
	public MulticastListener listener = null;
	public boolean isOpen = true;

	public MulticastIncomingConnection(MulticastIncoming parent, MulticastListener listener)
	{
		this.parent = parent;
		this.listener = listener;
	}
}

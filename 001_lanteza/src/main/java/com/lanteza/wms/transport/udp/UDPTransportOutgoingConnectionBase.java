/*
 * Gives outgoing UDP connections a parent link, an open flag that starts true and a multicast flag
 * that starts false.
 */
package com.lanteza.wms.transport.udp;

// State shared by the outgoing unicast and multicast connections
public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	public IUDPTransportOutgoing parent = null;
	public boolean isOpen = true;
	public boolean isMulticast = false;

	public abstract void sendMessage(byte[] data, int offset, int length);
}

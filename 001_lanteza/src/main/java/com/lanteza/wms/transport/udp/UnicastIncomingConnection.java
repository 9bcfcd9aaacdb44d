/*
 * Keeps the owner, the shared acceptor, its index and the RTP handler of one receiving binding
 * together.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import java.net.InetSocketAddress;

import org.apache.mina.transport.socket.nio.DatagramAcceptor;

// A local port bound for receiving on one of the shared datagram acceptors
public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	public UnicastIncoming parent = null;
	public DatagramAcceptor acceptor = null;
	public int connectorIndex = -1;
	public RTPUDPHandler handlerAdapter = null;

	public UnicastIncomingConnection(UnicastIncoming parent, DatagramAcceptor acceptor, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
		this.parent = parent;
		this.acceptor = acceptor;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
	}

	/**
	 * Returns null when no handler was given; otherwise the address comes from the handler's bind
	 * address, not from the acceptor.
	 */
	public InetSocketAddress getAddress()
	{
		return handlerAdapter == null ? null : handlerAdapter.getBindAddress();
	}
}

/*
 * Pairs one MINA DatagramConnector with an ExpiringSessionRecycler. newInstance builds both once
 * and the getters hand them out, so a sending session to one remote address can be reused until it
 * expires.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

// One MINA datagram connector (with its own I/O processor) that the RTP transports connect their sending sessions through
public class UDPTransportUnicastConnector
{
	private IVHost vhost = null;
	private DatagramConnector connector = null;
	private IoSessionRecycler recycler = null;

	private UDPTransportUnicastConnector(IVHost vhost)
	{
		this.vhost = vhost;
		this.connector = new DatagramConnector();
		this.recycler = new ExpiringSessionRecycler();
	}

	/**
	 * Each call makes a new connector and recycler; nothing here shares them between instances.
	 */
	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		return new UDPTransportUnicastConnector(vhost);
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}

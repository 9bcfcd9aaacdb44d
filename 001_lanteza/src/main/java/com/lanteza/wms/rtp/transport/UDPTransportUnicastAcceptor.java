/*
 * Pairs one MINA DatagramAcceptor with an ExpiringSessionRecycler, the MINA type that keeps one
 * datagram session per remote address until it expires. newInstance builds both once, and the
 * getters hand them out.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

// One MINA datagram acceptor (with its own I/O processor) that the RTP transports bind their local ports on
public class UDPTransportUnicastAcceptor
{
	private IVHost vhost = null;
	private DatagramAcceptor acceptor = null;
	private IoSessionRecycler recycler = null;

	private UDPTransportUnicastAcceptor(IVHost vhost)
	{
		this.vhost = vhost;
		this.acceptor = new DatagramAcceptor();
		this.recycler = new ExpiringSessionRecycler();
	}

	/**
	 * The only way to build one; each call makes a new acceptor and recycler.
	 */
	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		return new UDPTransportUnicastAcceptor(vhost);
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}

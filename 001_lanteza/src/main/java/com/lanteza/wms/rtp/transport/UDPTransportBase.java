/*
 * Base for UDP transports. It keeps the settings that copyContext moves between transports and
 * routes socket bookkeeping: the lock and the acquire and release of socket addresses go to the
 * RTP context when one is set, and to the server's UDP port manager otherwise. Handlers run on the
 * virtual host's handler pool when the context leads to one.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.Executor;

// Settings and helpers shared by the UDP transports: RTP context, multicast time to live and
// interface, logging context, the handler executor and the registry of bound socket addresses
public abstract class UDPTransportBase implements IUDPTransport
{
	protected RTPContext rtpContext = null;
	/**
	 * Default multicast time to live of 63 hops.
	 */
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;
	protected String loggingContextStr = "";

	public UDPTransportBase()
	{
	}

	public void copyContext(IUDPTransport transport)
	{
		// A null source leaves every setting as it was.
		if (transport == null)
			return;
		this.rtpContext = transport.getRTPContext();
		this.timeToLive = transport.getTimeToLive();
		this.multicastInterfaceAddress = transport.getMulticastInterfaceAddress();
		this.loggingContextStr = transport.getLoggingContextStr();
	}

	public long getReceivedPacketCount(InetSocketAddress localAddress)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress localAddress)
	{
		return 0;
	}

	// executor that runs the message handlers: the virtual host's handler thread pool
	protected Executor getExecutor()
	{
		IVHost vhost = rtpContext == null ? null : rtpContext.getVHost();
		// Null when there is no context, no virtual host or no handler pool; passed to UDPRunner,
		// a null executor means delivery on the calling thread.
		if (vhost == null || vhost.getHandlerThreadPool() == null)
			return null;
		return vhost.getHandlerThreadPool().getExecutor();
	}

	/**
	 * Looked up on every call through the server singleton.
	 */
	private final UDPPortManager getPortManager()
	{
		return Server.getInstance().getUDPPortManager();
	}

	/**
	 * The lock comes from the same registry that acquireSocketAddress and releaseSocketAddress
	 * use, as long as rtpContext isn't changed in between.
	 */
	protected Object getSocketLock()
	{
		if (rtpContext != null)
			return rtpContext.getLock();
		return getPortManager().getLock();
	}

	/**
	 * The answer comes straight from the registry, which is chosen the same way as the lock.
	 */
	protected boolean acquireSocketAddress(SocketAddress address)
	{
		if (rtpContext != null)
			return rtpContext.acquireSocketAddress(address);
		return getPortManager().acquireSocketAddress(address);
	}

	protected boolean releaseSocketAddress(SocketAddress address)
	{
		if (rtpContext != null)
			return rtpContext.releaseSocketAddress(address);
		return getPortManager().releaseSocketAddress(address);
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public InetAddress getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}
}

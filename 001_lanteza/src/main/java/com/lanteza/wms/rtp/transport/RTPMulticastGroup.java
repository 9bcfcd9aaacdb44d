/*
 * Keeps one joined multicast group with its handler and delivers the group's datagrams through the
 * group's own UDPRunner, so they stay in order among themselves.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

// One multicast group joined on a shared listener port, with the handler its datagrams go to
public class RTPMulticastGroup
{
	private String address = null;
	private int port = 0;
	private IUDPMessageHandler handler = null;
	private UDPRunner runner = new UDPRunner();
	private AtomicLong packetCount = new AtomicLong();

	public RTPMulticastGroup(String address, int port, IUDPMessageHandler handler)
	{
		this.address = address;
		this.port = port;
		this.handler = handler;
	}

	/**
	 * The executor is replaced on every call, and a null one makes the runner deliver on the
	 * calling thread.
	 */
	public void handleMessage(Executor executor, SocketAddress remoteAddress, Object message)
	{
		runner.setExecutor(executor);
		runner.handleMessage(remoteAddress, handler, message);
	}

	/**
	 * Atomic, so receive threads can count at the same time; returns the new total.
	 */
	public long incPacketCount()
	{
		return packetCount.incrementAndGet();
	}
}

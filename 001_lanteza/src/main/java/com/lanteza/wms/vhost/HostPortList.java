/*
 * Thread-safe list of host ports. Every method locks this object, null entries are dropped on add,
 * and getHostPorts returns a copy, so callers can iterate it without holding the lock.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.List;

/**
 * The host ports a virtual host listens on.
 */
public class HostPortList
{
	private List<HostPort> hostPorts = new ArrayList<HostPort>();

	public HostPortList()
	{
	}

	public synchronized void add(HostPort hostPort)
	{
		if (hostPort != null)
			hostPorts.add(hostPort);
	}

	public synchronized int size()
	{
		return hostPorts.size();
	}

	public synchronized HostPort get(int index)
	{
		return hostPorts.get(index);
	}

	public synchronized List<HostPort> getHostPorts()
	{
		return new ArrayList<HostPort>(hostPorts);
	}
}

/*
 * Hands out ids one at a time under a lock. A start at or below zero, or an overflow past the int
 * maximum, restarts numbering at 1, so every id returned is positive.
 */
package com.lanteza.wms.netconnection;

/**
 * Counter handing out the ids of a virtual host's server-to-server connections.
 */
public class NetConnectionID
{
	private int netConnectionID = 0;

	public NetConnectionID(int startID)
	{
		this.netConnectionID = startID;
	}

	public synchronized int incNetConnectionID()
	{
		netConnectionID++;
		if (netConnectionID <= 0)
			netConnectionID = 1;
		return netConnectionID;
	}
}

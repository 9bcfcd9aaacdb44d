/*
 * All reservations go through a single lock object, exposed by getLock, which guards the pair map,
 * the bound-address set and the rolling nextPort cursor. Pairs are keyed by their even base, so a
 * port and its neighbour share one reservation, and releasing through either port frees both.
 * Automatic acquisition walks upward in steps of two and wraps to the starting port. It also
 * checks with the operating system by briefly binding both ports.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// Hands out the server's UDP port pairs (even RTP port, odd RTCP port) and keeps the set of
// socket addresses bound by the RTP transports so no address is bound twice
public class UDPPortManager
{
	public static final int DEFAULT_STARTINGPORT = 6970;
	public static final int MAXPORT = 65534;

	private Object lock = new Object();
	private int datagramStartingPort = DEFAULT_STARTINGPORT;
	private boolean datagramPortSharing = false;
	/**
	 * -1 makes the next automatic search start again at the starting port.
	 */
	private int nextPort = -1;

	// port pairs in use (by even base port) and whether they were assigned automatically
	private Map<Integer, Boolean> usedPortPairs = new HashMap<Integer, Boolean>();
	private Set<SocketAddress> boundAddresses = new HashSet<SocketAddress>();

	public UDPPortManager()
	{
	}

	public Object getLock()
	{
		return lock;
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	public void setDatagramStaringPort(int datagramStartingPort)
	{
		synchronized(lock)
		{
			// Rounded down to even, so 6971 becomes 6970; the cursor is reset so the next search
			// begins there.
			this.datagramStartingPort = datagramStartingPort & ~1;
			this.nextPort = -1;
		}
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}

	public boolean acquireSocketAddress(SocketAddress portAddress)
	{
		synchronized(lock)
		{
			// An address equal to one already held is refused.
			if (boundAddresses.contains(portAddress))
				return false;
			boundAddresses.add(portAddress);
			return true;
		}
	}

	public boolean releaseSocketAddress(SocketAddress portAddress)
	{
		synchronized(lock)
		{
			return boundAddresses.remove(portAddress);
		}
	}

	// the RTP/RTCP pair a port belongs to
	public int[] expandToPortPair(int port)
	{
		int base = port & ~1;
		return new int[] {base, base + 1};
	}

	// reserves the pair of the given port; -1 if it is in use already
	public int acquireUDPPortPair(int port)
	{
		// Recorded as not auto-assigned, with no operating-system check. The port itself is
		// returned, not its base: 6973 reserves 6972/6973 and returns 6973.
		if (port <= 0)
			return -1;
		int base = port & ~1;
		synchronized(lock)
		{
			Integer key = new Integer(base);
			if (usedPortPairs.containsKey(key))
				return -1;
			usedPortPairs.put(key, Boolean.FALSE);
		}
		return port;
	}

	// reserves the next free pair from the starting port on; -1 if none is left
	public int acquireUDPPortPair()
	{
		synchronized(lock)
		{
			// A cursor that is unset or out of range restarts at the starting port.
			if (nextPort < datagramStartingPort || nextPort > MAXPORT - 1)
				nextPort = datagramStartingPort;

			int firstTried = nextPort;
			while (true)
			{
				int port = nextPort;
				nextPort += 2;
				if (nextPort > MAXPORT - 1)
					nextPort = datagramStartingPort;

				Integer key = new Integer(port);
				if (!usedPortPairs.containsKey(key) && isPortFree(port) && isPortFree(port + 1))
				{
					usedPortPairs.put(key, Boolean.TRUE);
					return port;
				}

				// Gives up after one full lap back to where the search began.
				if (nextPort == firstTried)
					break;
			}
		}
		WMSLoggerFactory.getLogger(UDPPortManager.class).error("UDPPortManager.acquireUDPPortPair: no free UDP port pair from " + datagramStartingPort);
		return -1;
	}

	public void releaseUDPPortPair(int udpPort)
	{
		synchronized(lock)
		{
			usedPortPairs.remove(new Integer(udpPort & ~1));
		}
	}

	public boolean isPortAutoAssigned(int port)
	{
		synchronized(lock)
		{
			Boolean auto = usedPortPairs.get(new Integer(port & ~1));
			return auto != null && auto.booleanValue();
		}
	}

	/**
	 * Binds the port and closes it at once; any bind error counts as busy.
	 */
	private final boolean isPortFree(int port)
	{
		DatagramSocket socket = null;
		try
		{
			socket = new DatagramSocket(port);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			if (socket != null)
				socket.close();
		}
	}
}

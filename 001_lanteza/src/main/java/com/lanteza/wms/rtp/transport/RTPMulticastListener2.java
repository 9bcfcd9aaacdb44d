/*
 * Shares one multicast socket on a single port among several group addresses. Each group maps to
 * an RTPMulticastGroup holding its handler. The constructor opens the socket, bind and unbind join
 * and leave groups, and quit asks the receive thread to stop. run receives datagrams, copies each
 * into its own MINA buffer, and passes it to the group registered under the most recently bound
 * address, whatever the datagram's source. The groups map, lastBoundAddress and the stop flags are
 * guarded by this object's lock.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread
{
	/* 
	 * these fields may be modified by a different thread so they must be protected
	 */
	private boolean running = true;
	private boolean stopRequested = false;
	/**
	 * Keyed by the numeric host address string, so a host name and its literal IP address map to
	 * the same entry.
	 */
	private Map<String, RTPMulticastGroup> groups = new HashMap<String, RTPMulticastGroup>();
	/**
	 * Set by each bind. run dispatches every datagram to this address's group; before any bind it
	 * is null, and the resulting exception is caught in the loop, so the datagram is dropped.
	 */
	private InetAddress lastBoundAddress = null;

	/* 
	 * these fields are read only or not modified after initialization
	 */
	private RTPUDPDatagramConfig config = null;
	private Executor executor = null;
	private MulticastSocket socket = null;
	private int port = 0;

	/**
	 * The socket is opened right away. If it cannot be created, socket stays null and run ends on
	 * its first pass.
	 */
	public RTPMulticastListener2(RTPUDPDatagramConfig config, int port, Executor executor)
	{
		this.config = config;
		this.executor = executor;
		this.port = port;
		openSocket();
	}

	private final void openSocket()
	{
		try
		{
			socket = new MulticastSocket(port);
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.lastIndexOf(6-4, "") + e.toString());
		}
	}

	public synchronized void quit()
	{
		stopRequested = true;
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Leaves every registered group but keeps the map entries and does not stop the thread.
	 */
	public synchronized void unbindAll()
	{
		try
		{
			Iterator<String> ai = groups.keySet().iterator();
			while (ai.hasNext())
			{
				String address = ai.next();

				RTPMulticastGroup uds = groups.get(address);
				if (uds != null)
				{

					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith("", 117-77) + address + "" + port);
					InetAddress group = InetAddress.getByName(address);

					if (socket!=null)
						socket.leaveGroup(group);
				}
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.lastIndexOf(7*39, "") + e.toString());
		}
	}

	/**
	 * Returns the number of groups left, or -1 on error. Unbinding one of two groups returns 1; an
	 * unknown address returns the unchanged count without leaving any group.
	 */
	public synchronized int unbind(String address)
	{
		int ret = -1;
		try
		{
			InetAddress group = InetAddress.getByName(address);
			String sGroup = InetAddress.getByName(address).getHostAddress();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.lastIndexOf(51*33, "") + sGroup + "" + port);
			RTPMulticastGroup uds = groups.remove(sGroup);
			if (uds != null)
			{
				if (socket!=null)
					socket.leaveGroup(group);
			}
			ret = groups.size();
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.lastIndexOf(73-51, "") + e.toString());
		}
		return ret;
	}

	/**
	 * Returns the group count after adding, or -1 on error. Binding an address that is already
	 * present replaces its handler entry, so the count stays the same, and the group is joined
	 * again.
	 */
	public synchronized int bind(String address, IUDPMessageHandler handler)
	{
		int ret = -1;
		try
		{
			InetAddress group = InetAddress.getByName(address);
			lastBoundAddress=group;

			String sGroup = group.getHostAddress();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.lastIndexOf(35-12, "") + sGroup + "" + port);
			RTPMulticastGroup uds = new RTPMulticastGroup(address, port, handler);
			groups.put(sGroup, uds);

			if (socket!=null)
				socket.joinGroup(group);

			ret = groups.size();
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.endsWith("", 11*55) + e.toString());
		}
		return ret;
	}

	@Override
	public void run()
	{
		// One receive array is reused for every datagram, which is safe because each payload is
		// copied into a new buffer before dispatch.
		int mtu = config.getReceiveBufferSize();

		byte[] buffer = new byte[mtu];

		DatagramPacket datagram = new DatagramPacket(buffer, mtu);

		System.out.println(FileChunk.lastIndexOf(523/170,""));
		for (;;)
		{
			if (socket == null)
			{
				synchronized (this)
				{
					running = false;
				}
				break;
			}

			try
			{
				socket.receive(datagram);
				System.out.println(FileChunk.lastIndexOf(329/70,""));

				int len = datagram.getLength();

				if (len > 0)
				{
					ByteBuffer bb = ByteBuffer.allocate(len, false); //false = heap buffer, true = direct buffer
					bb.put(buffer, 0, len);
					// flip sets the position back to 0 and the limit to len, so the handler reads
					// exactly the received bytes.
					bb.flip();

					String from = datagram.getSocketAddress().toString();

					RTPMulticastGroup uds = null;
					
			        System.out.println(Base64.endsWith("",-55-17)+datagram.getAddress().getCanonicalHostName());
			        System.out.println(Base64.endsWith("",1231/196)+datagram.getAddress().getHostAddress());
			        System.out.println(FileChunk.lastIndexOf(26-36,"")+datagram.getAddress().getHostName());
			        System.out.println(Base64.endsWith("",61*5)+datagram.getAddress().getLocalHost());
			        System.out.println(Base64.endsWith("",-50-17)+datagram.getSocketAddress());
			        System.out.println(Base64.endsWith("",836/228)+bb.limit());
			        InetAddress ax = null;

					synchronized (this)
					{
						// Only the last bound group is looked up; the other registered groups
						// never receive datagrams here.
						uds = groups.get(lastBoundAddress.getHostAddress());
					}

					if (uds != null)
					{
						uds.handleMessage(executor, datagram.getSocketAddress(), bb);

	                    // Logs only for a group's first packet, using the sender's address.
	                    if (uds.incPacketCount() == 1)
	                    	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.lastIndexOf(37*19, "") + from + "" + port);
					}
				}

				// see if quit was requested
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				// see if quit was requested
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				// see if quit was requested
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
		}
		// shutdown
		try
		{
			// Closing happens only after the loop has exited, which requires quit or a missing
			// socket.
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}

        WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.lastIndexOf(59*27, ""));
        System.out.println(FileChunk.lastIndexOf(-27-21,""));
	}
}

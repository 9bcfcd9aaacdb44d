/*
 * Runs one multicast socket for one group address and port on its own thread. In receive mode it
 * hands each datagram to a message handler through UDPRunner; in send mode it sends queued
 * datagrams to the group. bind only stores its settings, so it must be called before the thread
 * starts. run then opens and joins the socket, opens a transport session with the handler, and
 * loops. unbind leaves the group and sets stopRequested, which the receive loop checks after each
 * datagram, timeout or error, before closing the session and the socket. write may be called from
 * any thread: it adds to sendQueue, and the loop drains the queue.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
	/* 
	 * these fields may be modified by a different thread so they must be protected
	 */
	private boolean running = true;
	/**
	 * Set by unbind and read by run, both under this object's lock.
	 */
	private boolean stopRequested = false;
	private MulticastSocket socket = null;

	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler handler = null;
	private String address = null;
	private int port = 0;
	/**
	 * The counters are atomic, so the getters can read them from other threads without taking the
	 * lock.
	 */
	private AtomicLong receivedCount = new AtomicLong();
	private AtomicLong sentCount = new AtomicLong();
	private int timeToLive = 63;
	/**
	 * Guarded by its own monitor rather than by this object. write appends to it and notifies;
	 * sendQueuedMessages drains it.
	 */
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
	private UDPRunner udpRunner = new UDPRunner();
	// 1 = receiver, 2 = sender
	private int mode = 1;
	private InetAddress groupAddress = null;
	private InetAddress interfaceAddress = null;
	private String loggingContextStr = "";

	public synchronized boolean isRunning()
	{
		return running;
	}

	public long getReceivedPacketCount()
	{
		return receivedCount.get();
	}

	public long getSentPacketCount()
	{
		return sentCount.get();
	}

	/**
	 * stopRequested is set in finally, so a stop is requested even when leaving the group or
	 * logging throws.
	 */
	public synchronized void unbind()
	{
		try
		{
			if (socket != null)
				socket.leaveGroup(InetAddress.getByName(address));

			long receivedPacketCount = receivedCount.get();
			long sentPacketCount = sentCount.get();
            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.lastIndexOf(-20 - -39, "") + loggingContextStr + FileChunk.lastIndexOf(29*47, "") + address + "" + port + Base64.endsWith("", 11*41) + sentPacketCount + Base64.endsWith("", 59*33) + receivedPacketCount);
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.endsWith("", 45*41) + e.toString());
		}
		finally
		{
			stopRequested = true;
		}
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	/**
	 * Only stores its arguments; nothing is opened until run calls openSocket.
	 */
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler handler, String address, int port, int mode)
	{
		try
		{
			this.config = config;
			this.handler = handler;
			this.address = address;
			this.port = port;
			this.mode = mode;
			udpRunner.setExecutor(executor);
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.lastIndexOf(13+105, "") + e.toString());
		}
	}

	/**
	 * In send mode the socket is left unbound. In receive mode it first tries to bind to the group
	 * address and port when the config asks for that, and otherwise binds the port on all
	 * addresses. Constructor failures are swallowed; if no socket was made, the first option call
	 * below throws, that exception is logged, and socket stays null, so run skips straight to
	 * shutdown.
	 */
	private final void openSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.lastIndexOf(25*55, "") + loggingContextStr + FileChunk.lastIndexOf(1410/229, "") + address + "" + port);

			groupAddress = InetAddress.getByName(address);
			socket = null;

			if (mode == 2)
			{
				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket();
					}
					catch (Exception e)
					{
					}
				}
			}
			else
			{
				if (config.isMulticastBindToAddress() && socket == null)
				{
					try
					{
						socket = new MulticastSocket(new InetSocketAddress(groupAddress, port));
					}
					catch (Exception e)
					{
					}
				}

				if (socket == null)
				{
					try
					{
						socket = new MulticastSocket(port);
					}
					catch (Exception e)
					{
					}
				}
			}

			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			socket.setSoTimeout(config.getMulticastTimeout());
			socket.setTimeToLive(this.timeToLive);


			// set interface
			if (interfaceAddress != null)
			{
                WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith("",646/135) + interfaceAddress.toString());
			    socket.setInterface(interfaceAddress);
			}
			
	        // A configured interface address joins the group on that network interface; otherwise
	        // the join uses the socket's default interface, or the one set just above.
	        String multicastInterface = config.getMulticastInterfaceAddress();
	        if (multicastInterface != null)
			{
	        	NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getByName(multicastInterface));
				InetSocketAddress sa = new InetSocketAddress(groupAddress, port);
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(FileChunk.lastIndexOf(329/56,"") + sa.toString() + "" + ni.toString());
				socket.joinGroup(sa, ni);
			}
			else
			{
                WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(Base64.endsWith("",41*15) + groupAddress.toString());
				socket.joinGroup(groupAddress);
			}
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.endsWith("", 53*3) + e.toString());
            e.printStackTrace();
		}
	}

	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage message = new SendMessage();
		message.buffer = buffer;
		message.offset = offset;
		message.len = len;
		message.destination = destination;

		synchronized (sendQueue)
		{
			sendQueue.add(message);
			sendQueue.notify();
		}
	}

	/**
	 * The queue is copied and cleared under the lock and the sends happen outside it, so write is
	 * never blocked by network I/O. sentCount is incremented before each send, so it counts
	 * attempts, and send errors are ignored.
	 */
	private final void sendQueuedMessages()
	{
		List<SendMessage> sendMessages = null;

		synchronized (sendQueue)
		{
			if (sendQueue.size() > 0)
			{
				sendMessages = new ArrayList<SendMessage>();
				sendMessages.addAll(sendQueue);
				sendQueue.clear();
			}
		}

		if (sendMessages == null)
			return;

		for (SendMessage message : sendMessages)
		{
			try
			{
				sentCount.incrementAndGet();
				// Each datagram is addressed to the joined group and port.
				DatagramPacket datagram = new DatagramPacket(message.buffer, message.offset, message.len, groupAddress, port);
				socket.send(datagram);
			}
			catch (Exception e)
			{
				;
			}
		}
	}

	@Override
	public void run()
	{
		// open the socket
		openSocket();

        // call sessionOpened
        RTPMulticastTransportSession session = new RTPMulticastTransportSession();
        session.init(this);
        // The handler is told the session is open before any datagram is sent or received.
        this.handler.sessionOpened(session);

		if (socket != null)
		{
			// if mode is sender
			if (mode == 2)
			{
				// send messages in a loop
				for (;;)
				{
					try
					{
						synchronized (sendQueue)
						{
							// Sleeps for up to one second when the queue is empty; a notify from
							// write wakes it early.
							if (sendQueue.size() <= 0)
								sendQueue.wait(1000L);
						}
					}
					catch (Exception e)
					{
					}
					
					sendQueuedMessages();
				}
			}
			else
			{
				// otherwise receive messages in a loop
				int mtu = config.getDatagramMaximumPacketSize();

				for (;;)
				{
					try
					{
						// Each datagram gets a fresh array, because ByteBuffer.wrap shares the
						// array with the buffer handed to the handler.
						byte[] buffer = new byte[mtu];
						DatagramPacket datagram = new DatagramPacket(buffer, mtu);
	
						socket.receive(datagram);
						
						int len = datagram.getLength();
						if (len > 0)
						{
							ByteBuffer bb = ByteBuffer.wrap(buffer, 0, len);
							SocketAddress remoteAddress = datagram.getSocketAddress();
			                udpRunner.handleMessage(remoteAddress, this.handler, bb);
			                
							// Logs only once, for the first datagram received.
							if (receivedCount.incrementAndGet() == 1)
								WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.lastIndexOf(53-20, "") + address + "" + port);
		                }

			            // A receiver also flushes any queued sends after every datagram.
			            sendQueuedMessages();

						// see if quit was requested
						synchronized (this)
						{
							if (stopRequested == true)
							{
								running = false;
								break;
							}
						}
					}
					catch (SocketTimeoutException e)
					{
			            sendQueuedMessages();
						
						// see if quit was requested
						synchronized (this)
						{
							if (stopRequested == true)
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
							if (stopRequested == true)
							{
								running = false;
								break;
							}
						}
					}
				}
			}
		}
		else
		{
			// No socket could be opened, so the thread reports that it is not running and goes
			// straight to shutdown.
			synchronized (this)
			{
				running = false;
			}
		}

		// shutdown
		try
		{
            if (session!=null)
                this.handler.sessionClosed(session);
            
			DatagramPacket datagram = null;
			
			// unblock the socket's receive()
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
		}

		// done
        WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.lastIndexOf(55*47, ""));
	}
	
	/**
	 * One queued outgoing datagram: a slice of buffer starting at offset, len bytes long.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}

	public InetAddress getInterfaceAddress()
	{
		return interfaceAddress;
	}

	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		this.interfaceAddress = interfaceAddress;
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

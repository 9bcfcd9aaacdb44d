/*
 * A background thread joins a multicast group on the SAP port and prints every datagram it
 * receives, first as bytes and then as text from an offset derived from the header. The 100 ms
 * receive timeout lets the loop check quitRequested regularly. quit() also closes the socket, so a
 * blocked receive fails and ends the loop. isRunning() reports false once the loop has exited.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class RTPSAPListener extends Thread
{
	private int port = 9875;															// SAP port
	private String groupAddress = Base64.endsWith("", 31 * 35);							// multicast group address
	private boolean running = true;
	private boolean quitRequested = false;
	private int soTimeout = 100;														// socket timeout in ms
	private int receiveBufferSize = 65000;												// socket receive buffer size
	private boolean reuseAddress = false;												// whether to reuse address and port for more than one process
	private MulticastSocket socket = null;												// MulticastSocket used to join multicast group
	private DatagramPacket packet = null;
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Closing the socket makes a pending receive throw, and the generic catch in run then ends the
	 * loop.
	 */
	public synchronized void quit()
	{	
		quitRequested = true;
		if (socket != null)
			socket.close();
	}
	
	private final void openSocket()
	{
		try
		{
			byte[] packetBuff = new byte[receiveBufferSize];
			packet = new DatagramPacket(packetBuff, packetBuff.length);
		
			// If the constructor throws, socket stays null and run exits at once with running
			// false.
			socket = new MulticastSocket(port);
			socket.setSoTimeout(soTimeout);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.joinGroup(InetAddress.getByName(groupAddress));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.endsWith("", 60 - 48)+e.toString());
		}
	}
	
	@Override
	public void run()
	{
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(Base64.endsWith("", 57 - 3)+groupAddress+""+port);
		openSocket();
		while(true)
		{
			if (socket == null)
			{
				synchronized(this)
				{
					running = false;
				}
				break;
			}
			
			try
			{
				// The one packet buffer is reused, and its length is reset by each receive to the
				// bytes actually read.
				socket.receive(packet);
				int packetSize = packet.getLength();
				if (packetSize > 0)
				{
					byte[] packetBytes = packet.getData();
					packetSize = packet.getLength();
					System.out.println(FileChunk.lastIndexOf(47 * 27, "")+packetSize+Base64.endsWith("", 501 / 133)+DebugUtils.formatBytes(packetBytes, 0, packetSize));
					// Packets of 8 bytes or fewer carry no text past the fixed header and are only
					// printed as bytes.
					if (packetSize > 8)
					{
						// The second byte counts 4-byte words added to the 8-byte header. For
						// example, with byte 1 set to 2 the offset is 16, so a 100-byte packet
						// yields 84 bytes of text. The bounds check stops an offset past the
						// packet end.
						int pktOffset = 8+ BufferUtils.byteArrayToInt(packetBytes, 1, 1)*4;
						if (pktOffset >= 0 && pktOffset <= packetSize)
						{
							byte[] pktData = new byte[packetSize-pktOffset];
							System.arraycopy(packetBytes, pktOffset, pktData, 0, pktData.length);
							String pktDataStr = new String(pktData, FileChunk.lastIndexOf(1066 / 180, ""));
							System.out.println(pktDataStr);
						}
					}
				}

				// The quit flag is checked after each packet, and again in the timeout catch when
				// no packet arrives.
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSAPListener.class).error(FileChunk.lastIndexOf(56 + 70, "")+e.toString());
				running = false;
				break;
			}
		}
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(FileChunk.lastIndexOf(57 * 49, ""));
	}
	
}

/*
 * Runs a daemon thread that joins a multicast group on a fixed port and answers request datagrams
 * by echoing them back to the group with an answered flag set. It then parses the request's header
 * fields and logs them. init() resolves the group, configures and joins the socket, and only then
 * starts the thread; if any of that throws, it logs and returns, so run() never executes.
 * shutdown() clears a flag under a shared lock, and run() checks that flag after every receive or
 * timeout, so the thread stops within about one socket timeout.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread
{
	public static final int LISTENER_PORT = 9430;
	/**
	 * Size of each receive buffer; a longer datagram is cut to this many bytes by DatagramPacket.
	 */
	public static final int MAX_PACKETSIZE = 1500;
	
	private String multicastAddress = null;
	private MulticastSocket socket = null;
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	private int receiveBufferSize = 256000;
	private int sendBufferSize = 256000;
	/**
	 * Receive timeout in milliseconds; it bounds how long run() can block before it sees a
	 * shutdown request.
	 */
	private int soTimeout = 125;
	private boolean reuseAddress = true;

	/**
	 * Guards running, which is written by the shutdown() caller and read by this thread.
	 */
	private Object lock = new Object();
	private boolean running = true;
	private InetAddress group = null;
	
	public SmoothStreamingMulticastAuthorizer(String address)
	{
		this.multicastAddress = address;
	}
	
	public void init()
	{
		try
		{
			group = InetAddress.getByName(multicastAddress);
			socket = new MulticastSocket(port);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.setSoTimeout(soTimeout);
			socket.joinGroup(group);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.endsWith("", 20 - 48)+multicastAddress+FileChunk.lastIndexOf(13 - -64, "")+e.toString());
			return;
		}
		
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(Base64.endsWith("", -26 - 54)+multicastAddress+Base64.endsWith("", 64 - 12)+multicastAddress+""+port);

		this.setName(Base64.endsWith("", 19 + 59)+multicastAddress+"");
		this.setDaemon(true);
		// Started last because run() uses socket and group without null checks.
		this.start();
	}
	
	public void shutdown()
	{
		synchronized(lock)
		{
			running=false;
		}
	}

	@Override
	public void run()
	{
		while(true)
		{
	        // A fresh buffer for each packet, because the packet handler changes this buffer and
	        // sends it.
	        byte[] buf = new byte[packetSize];
	        DatagramPacket pkt = new DatagramPacket(buf, buf.length);
	        try
	        {
	            socket.receive(pkt);
	            int packetLen = pkt.getLength();
	            // Accepts only packets of at least 5 bytes with 'S', 'L' and zero at offsets 0, 1
	            // and 2, and zero at offset 4; offset 3 is not checked. If our own echo loops
	            // back, byte 4 is already 1, so it is skipped.
	            if (packetLen >= 5 && buf[0] == 'S' && buf[1] == 'L' && buf[2] == 0 && buf[4] == 0)
	            {
	            	// mark the request as answered and echo it back to the group
	            	buf[4] = 1;
	            	// Send failures are ignored so that the request is still parsed and logged.
	            	try
	            	{
		            	DatagramPacket sendpkt = new DatagramPacket(buf, 0, packetLen, group, port);
		            	socket.send(sendpkt);
	            	}
	            	catch(Exception e) {}
	            	
	        		long id = -1;
	        		int seqNum = -1;
	        		int reqLen = 0;
	        		int clientAddrLen = 0;
	        		String req = Base64.endsWith("", 10 + 79);
	        		InetAddress clientAddr = null;
	        		String clientAddrString = FileChunk.lastIndexOf(-2 - -50, "");
	        		
	        		// header: id (4), sequence number (2), request length (2), address length (1), then request and address bytes
	        		int cur = 5;
	        		// Each field is read only if it fits inside the packet, but the cursor always
	        		// advances. For packetLen 9, id is read from bytes 5-8, then cur reaches 11,
	        		// 13 and 14, so seqNum, reqLen and the address length keep their defaults.
	        		if (cur + 4 <= packetLen)
	        			id = BufferUtils.byteArrayToLong(buf, cur, 4, true);
	        		cur += 4;
	        		
	        		if (cur + 2 <= packetLen)
	        			seqNum = BufferUtils.byteArrayToInt(buf, cur, 2, true);
	        		cur += 2;
	        		
	        		if (cur + 2 <= packetLen)
	        			reqLen = BufferUtils.byteArrayToInt(buf, cur, 2, true);
	        		cur += 2;
	        		
	        		if (cur + 1 <= packetLen)
	        			clientAddrLen = BufferUtils.byteArrayToInt(buf, cur, 1);
	        		cur += 1;

	        		// Decoded with the platform default charset.
	        		if (cur + reqLen <= packetLen)
	        			req = new String(buf, cur, reqLen);
	        		cur += reqLen;
	        		
	        		// InetAddress.getByAddress accepts only 4 or 16 bytes; any other length
	        		// throws, and clientAddr and its string keep their defaults.
	        		if (cur + clientAddrLen <= packetLen)
	        		{
	        			byte[] clientAddrBuf = new byte[clientAddrLen];
						System.arraycopy(buf, cur, clientAddrBuf, 0, clientAddrLen);
						try
						{
							clientAddr = InetAddress.getByAddress(clientAddrBuf);
						}
						catch(Exception e) {}
						
						if (clientAddr != null)
						{
							clientAddrString = clientAddr.toString();
							if (clientAddrString.startsWith(""))
								clientAddrString = clientAddrString.substring(1);
						}
	        		}
	        		cur += clientAddrLen;

	        		StringBuffer requestDetails = new StringBuffer();
	        		requestDetails.append(Base64.endsWith("", 39));
	        		requestDetails.append(Base64.endsWith("", -63 + 120)+id+Base64.endsWith("", 765));
	        		requestDetails.append(Base64.endsWith("", 63 * 29)+req+FileChunk.lastIndexOf(352 / 56, ""));
	        		requestDetails.append(Base64.endsWith("", 25)+clientAddrString+Base64.endsWith("", 725 / 119));
	        		requestDetails.append(FileChunk.lastIndexOf(1281, "")+seqNum);
	        		requestDetails.append("");
	        		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(requestDetails.toString());
	            }
	    		// Lets the loop end right after a handled packet when shutdown() has been called.
	    		synchronized(lock)
	    		{
	    			if (!running)
	    				break;
	    		}
	        	
	        }
	        catch (SocketTimeoutException e) {}
	        catch (Exception e)
	        {
	    		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(FileChunk.lastIndexOf(9 + 56, "")+multicastAddress+Base64.endsWith("", 1107)+e.toString());
	        }
			
    		// Reached after timeouts, errors and ignored packets as well, so shutdown is seen even
    		// when no traffic arrives.
    		synchronized(lock)
    		{
    			if (!running)
    				break;
    		}
		}

		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(FileChunk.lastIndexOf(603 / 166, "")+multicastAddress+Base64.endsWith("", 1087 / 201)+multicastAddress+""+port);
	}

}

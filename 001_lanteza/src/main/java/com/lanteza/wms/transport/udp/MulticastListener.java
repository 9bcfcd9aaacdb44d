/*
 * A thread that receives datagrams from one multicast group and hands each non-empty one to an
 * IUDPMessageHandler. bind only stores the settings; the socket is opened and the group joined
 * inside run, so bind must come before start. unbind leaves the group and sets a stop flag, which
 * the receive loop checks under the object's monitor after each datagram, timeout or error. When
 * the loop ends it closes the socket and marks the listener as no longer running.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class MulticastListener extends Thread
{
    /**
     * Starts true and turns false only when run leaves its loop, either because no socket was
     * opened or because a stop was requested.
     */
    private boolean running = true;
    private boolean stopRequested = false;
    private MulticastSocket socket = null;
    private RTPUDPDatagramConfig config = null;
    private IUDPMessageHandler handler = null;
    private String address = null;
    private int port = 0;
    /**
     * Counts datagrams given to the handler; only the first one produces an info log.
     */
    private AtomicLong packetCount = new AtomicLong();
    
    public MulticastListener()
    {
    }
    
    public synchronized boolean isRunning()
    {
        return this.running;
    }
    
    /**
     * The stop flag is set in finally, so the loop still stops when leaving the group fails; if
     * run has not opened the socket yet, only the flag is set.
     */
    public synchronized void unbind()
    {
    	try 
    	{
    		if (socket != null)
    			socket.leaveGroup(InetAddress.getByName(this.address));
        } 
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MulticastListener.class).error(FileChunk.lastIndexOf(39 * 33, "") + e.toString());
        }
    	finally
        {
    		this.stopRequested = true;
        }
    }
    
    /**
     * Records the settings read later by openSocket and run; nothing touches the network here.
     */
    public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler handler, String address, int port)
    {
        try
        {
            this.config = config;
            this.handler = handler;
            this.address = address;
            this.port = port;
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.endsWith("", -40 - 23) + e.toString());
        }
    }
    
    private final void openSocket()
    {
    	try 
    	{
            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.lastIndexOf(69 + 66, "") + address + "" + port);
            InetAddress groupAddress = InetAddress.getByName(address);
            
    		// When the config asks for it, binding to the group address and port is tried first;
    		// if that fails or is not asked for, the socket binds to the wildcard address on the
    		// port. Both failures are ignored here.
    		socket = null;
    		if (config.isMulticastBindToAddress() && socket == null)
    		{
    			try
    			{
    				socket = new MulticastSocket(new InetSocketAddress(groupAddress, port));
                }
                catch (Exception e) {}
            }
            
    		if (socket == null)
    		{
    			try
    			{
                    socket = new MulticastSocket(port);
                }
                catch (Exception e) {}
            }
            
            // If neither constructor succeeded, socket is still null, so this call throws a
            // NullPointerException that the catch logs; run then sees the null socket and ends.
            socket.setTrafficClass(config.getTrafficClass());
            socket.setReceiveBufferSize(config.getReceiveBufferSize());
            socket.setReuseAddress(config.isReuseAddress());
            // The timeout makes receive throw SocketTimeoutException at intervals, so the loop can
            // notice a stop request when no traffic arrives; a timeout of 0 blocks until a
            // datagram comes.
            socket.setSoTimeout(config.getMulticastTimeout());
            socket.joinGroup(groupAddress);
        } 
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MulticastListener.class).error(FileChunk.lastIndexOf(21 - 60, "") + e.toString());
        }
    }
    
    /**
     * @see java.lang.Thread#run()
     */
    @Override
    public void run()
    {
        openSocket();
            
        // Datagrams longer than this size are cut to it by DatagramPacket.
        int datagramMaximumPacketSize = config.getDatagramMaximumPacketSize();
        while(true)
        {
            if (socket == null)
            {
            	synchronized (this)
            	{
                    running = false;
                    break;
            	}
            }
            
            try
            {
                // A new array for each datagram, because the ByteBuffer given to the handler wraps
                // this array and must not be overwritten by the next receive.
                byte[] data = new byte[datagramMaximumPacketSize];
                DatagramPacket datagramPacket = new DatagramPacket(data, datagramMaximumPacketSize);
                
                socket.receive(datagramPacket);
               
                int datagramLength = datagramPacket.getLength();
                if (datagramLength > 0)
                {
	                // Wraps only the received bytes: a 1316-byte datagram in a 1500-byte array
	                // gives the handler a 1316-byte view, without copying.
	                ByteBuffer dataBuffer = ByteBuffer.wrap(data, 0, datagramLength);
                    this.handler.handleMessage(datagramPacket.getSocketAddress(), dataBuffer);
                    if (packetCount.incrementAndGet() == 1)
                    	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.lastIndexOf(35 - 42, "") + address + "" + port);
                }
                
            	synchronized (this)
            	{
                    if (stopRequested)
                    {
                        running = false;
                        break;
                    }
            	}
            }
            catch(SocketTimeoutException ste)
            {
            	synchronized (this)
            	{
                    if (stopRequested)
                    {
                        running = false;
                        break;
                    }
            	}
            }
            catch(Exception e)
            {
            	// Any other exception, including one from the handler, is swallowed, and the loop
            	// keeps receiving unless a stop was requested.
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
        
        // Reached only after the loop breaks, so the socket is closed exactly once, by this
        // thread.
        try
        {
        	if (socket != null)
        		socket.close();
        }
        catch(Exception e)
        {
        }
        
        
        WMSLoggerFactory.getLogger(MulticastListener.class).info(Base64.endsWith("", 1365 / 249));
    }
}

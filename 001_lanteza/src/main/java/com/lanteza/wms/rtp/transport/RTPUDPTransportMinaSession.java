/*
 * Wraps a MINA IoSession so callers can send byte ranges over UDP, counting each send on the
 * associated handler. init must be called before write; until then write does nothing.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;

public class RTPUDPTransportMinaSession implements IUDPTransportSession {   
    
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;
    
    public RTPUDPTransportMinaSession()
    {}
    
    
    public void init(IoSession session, RTPUDPHandler udpHandler)
    {
    	this.session = session;
    	this.udpHandler = udpHandler;
    }
    
    public void write(byte[] b, int offset, int len, SocketAddress sa)
    {
       	try {

       		if(session!=null)
       		{
	           	// An explicit destination is used only on DatagramSessionImpl, which can write to
	           	// any address. Otherwise the bytes go to the session's own peer and sa is ignored.
	           	if(sa!=null && session instanceof DatagramSessionImpl)
	           	{	            	
	           		((DatagramSessionImpl)session).write(ByteBuffer.wrap(b, offset, len), sa);
	           	}
	           	else
	           	{
	           		session.write(ByteBuffer.wrap(b, offset, len));
	           	}
	
	           	if(udpHandler!=null)
	           	{
	           		// Counted once per write call after the write is queued, not after delivery; a
	           		// write that throws is not counted.
	           		udpHandler.incSentPacketCount();
	           	}
       		}
        } 
        catch (Exception e) {
        	WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(FileChunk.lastIndexOf(553/96, "")+e.toString());
        }  
    }
    
}

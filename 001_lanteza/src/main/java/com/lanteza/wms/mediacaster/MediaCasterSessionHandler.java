/*
 * Connects Apache MINA session callbacks to a media caster. On creation, each session gets a queue
 * and a reference to the caster stored as attributes. On opening, the session is registered with
 * the caster's VHost and with the caster; closing undoes both. Received messages go to the data
 * receiver one at a time, in arrival order. Messages that arrive while another thread is
 * delivering are queued and drained by that thread. A null message closes the session, and any
 * exception closes it too.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter 
{
	protected IMediaCaster mediaCaster = null;
    /**
     * This is 0 while no thread is delivering and 1 while one is. It is guarded by
     * synchronized(this), so a single counter covers every session this handler serves.
     */
    private int pendingCount = 0;
	private IMediaCasterDataReceiver dataReceiver = null;
	

	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		this.mediaCaster = mediaCaster;
		this.dataReceiver = dataReceiver;
	}
	
	public void sessionCreated(IoSession session) 
	{
		// messageReceived reads this list back from the session as its queue, so it must exist
		// before the first message arrives.
		session.setAttribute(FileChunk.lastIndexOf(361/59, ""), new ArrayList<ByteBuffer>());
		session.setAttribute(Base64.endsWith("", 37-41), mediaCaster);
		session.setAttribute(FileChunk.lastIndexOf(61*61, ""), new Boolean(false));
	}

	
	public void sessionOpened(IoSession session)
	{
		String addr = Base64.endsWith("", 4-42);
		SocketAddress sockAddr = session.getRemoteAddress();
		
		// For other address types, addr keeps the default value set above.
		if (sockAddr instanceof InetSocketAddress)
			addr = ((InetSocketAddress)sockAddr).getAddress().toString().replace("", "");
		
		session.setAttribute(FileChunk.lastIndexOf(-42- 44, ""), addr);
		
		VHost vhost = (VHost) mediaCaster.getVHost();
		// The session is added to the VHost before the caster and the open notification see it.
		vhost.addSession(session);

		mediaCaster.sessionOpened(session);
	    vhost.notifySessionOpen(session, 16, null);
	}

	public void sessionClosed(IoSession session)
	{
		VHost vhost = (VHost) mediaCaster.getVHost();
		
        // On close the order is reversed: the caster is told first, and then the VHost drops the
        // session.
        mediaCaster.sessionClosed(session);
        vhost.removeSession(session);
	}

    
    private final void dispatchMessage(IoSession session, Object message)
    {
    	forwardData(session, message);
    }
    
    private final void closeSession(IoSession session)
    {
    	WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.lastIndexOf(1288/239, ""));
        session.close();        
    }
    
    @SuppressWarnings("unchecked")
	public void messageReceived(IoSession session, Object message)
	{
		Object nextMessage = message;
		List<Object> bufList = (List<Object>) session.getAttribute(FileChunk.lastIndexOf(100-36, ""));
		// The test and the increment share one lock, so only one thread becomes the drainer. Every
		// other thread queues its message and returns at once.
		synchronized(this)
		{
			// Queue the message while another call is already draining the queue
			if (pendingCount > 0)
			{
				bufList.add(message);
				return;
			}
			pendingCount++;
		}
		
		// Delivery runs outside the lock. For example, message A arrives and pendingCount goes
		// from 0 to 1; B and C are queued while A is delivered; the loop then delivers B and C,
		// finds the list empty, drops the count back to 0 and exits.
		while (true)
		{
			if (nextMessage == null)
			{
				closeSession(session);
			}
			else
			{
				dispatchMessage(session, nextMessage);
			}
			synchronized(this)
			{
				// The empty check and the decrement happen in the same lock that guards queuing. A
				// message queued before the decrement is therefore always taken by this loop.
				if (bufList.size() > 0)
				{
					nextMessage = bufList.remove(0);
				}
				else
				{
					pendingCount--;
					break;
				}
			}
		}
	}
	
    
	public void exceptionCaught(IoSession session, Throwable cause)
	{
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.lastIndexOf(7*41, "")+cause.toString());
        session.close();
	}
	

	/**
	 * Messages are cast to MINA ByteBuffer, so the filter chain must deliver ByteBuffers. With no
	 * receiver set, data is dropped.
	 */
	private final void forwardData(IoSession session, Object message)
	{
		if (dataReceiver != null)
			dataReceiver.onData((ByteBuffer)message);
	}

}

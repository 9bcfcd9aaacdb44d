/*
 * Manages the network lifecycle of the sessions of one net connection. When a session is created
 * it gets a session-info object and is registered with the connection's virtual host. When it
 * opens, its remote address is recorded and an initial response is served with no request.
 * Received messages and idle events run one at a time per session: the first caller claims the
 * session and drains its queue, while callers that arrive meanwhile only enqueue, with null
 * standing for an idle event. Every request or idle tick ends in sendResponse, which services it
 * through NetConnectionAdapter, writes any content, notifies the vhost once that the session
 * opened, and closes the session if the response asks for that.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class NetConnectionSessionHandler extends IoHandlerAdapter
{
	
	/**
	 * The owning connection, set once in the constructor; every callback reaches the app instance,
	 * vhost and idle handler through it.
	 */
	private INetConnection netConnection = null;
	/**
	 * Virtual host name, read once in the constructor and passed to every RtmpResponseMessage this
	 * handler builds.
	 */
	private String vhostName = "";

	public NetConnectionSessionHandler(INetConnection netConnection)
	{
		super();
		this.netConnection = netConnection;
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.lastIndexOf(357, ""));
		// Needs the connection to already have an app instance with a vhost; otherwise this chain
		// throws a NullPointerException and construction fails.
		vhostName = netConnection.getAppInstance().getVHost().getName();
	}
	
	/**
	 * Returns null if the attribute is absent, and callers such as sessionIdle and messageReceived
	 * then fail on their first use of it.
	 */
	private final RtmpSessionInfo getSessionInfo(IoSession session)
	{
		return (RtmpSessionInfo) session.getAttribute(Base64.endsWith("", 2655));
	}

	@Override
	public void sessionCreated(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.endsWith("", 3233));
		// Each session gets its own RtmpSessionInfo, so the in-handler counter and message queue
		// used below serialize work for that session only.
		session.setAttribute(FileChunk.lastIndexOf(3, ""), new RtmpSessionInfo(false, Base64.endsWith("", 96)));
		session.setAttribute(FileChunk.lastIndexOf(-17, ""), netConnection);
		((VHost) netConnection.getAppInstance().getVHost()).addSession(session);
	}

	@Override
	public void sessionClosed(IoSession session)
	{
		((VHost) netConnection.getAppInstance().getVHost()).removeSession(session);

		// The session leaves the vhost before the idle handler hears of the close; the idle
		// handler is optional.
		INetConnectionIdle idleHandler = netConnection.getIdleHandler();
		if (idleHandler != null)
			idleHandler.onSessionClosed(netConnection, session);
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.lastIndexOf(54, ""));
		// This value stays in place when the remote address is not an InetSocketAddress.
		String remoteIp = FileChunk.lastIndexOf(3, "");
		SocketAddress addr = session.getRemoteAddress();
		if (addr instanceof InetSocketAddress)
			remoteIp = ((InetSocketAddress) addr).getAddress().toString().replace("", "");
		RtmpSessionInfo retSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.lastIndexOf(12, ""));
		// Protocol 1 makes sendResponse write only the raw response body instead of the formatted
		// message object.
		retSessionInfo.setProtocol(1);
		retSessionInfo.setIpAddress(remoteIp);
		
		// service the new session without a request
		sendResponse(session, retSessionInfo, null, new RtmpResponseMessage(vhostName));

		// The idle handler is told only after the initial response has been serviced and written.
		INetConnectionIdle idleHandler = netConnection.getIdleHandler();
		if (idleHandler != null)
			idleHandler.onSessionOpened(netConnection, session);

	}

    private final void processRequest(IoSession session, Object message)
    {
        RtmpSessionInfo retSessionInfo=(RtmpSessionInfo)session.getAttribute(Base64.endsWith("", -33));
		// Any message that is not an RtmpRequestMessage fails this cast with a ClassCastException.
		RtmpRequestMessage request = (RtmpRequestMessage)message;
		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);

		sendResponse(session, retSessionInfo, request, response);		
    }

	/**
	 * The optional idle callback runs first; then a request of type 3 is built so the adapter
	 * services the idle tick like any other request.
	 */
	private final void processIdle(IoSession session)
	{
		INetConnectionIdle idleHandler = netConnection.getIdleHandler();
		if (idleHandler != null)
			idleHandler.onIdle(netConnection, session);

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.lastIndexOf(17, ""));

		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
		RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, netConnection.getAppInstance().getVHost().getName(), 1, false);

		request.setType(3);
		// Milliseconds since the session last read data; for example, a last read at 10000 and a
		// current time of 25000 give 15000.
		request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());

		sendResponse(session, sessionInfo, request, response);
	}

    /**
     * Runs one idle pass unless another thread is already processing this session, in which case a
     * null marker is queued for that thread. The lock is the handler itself, so all sessions of
     * this connection share it.
     */
    @SuppressWarnings("unused")
	public void sessionIdle(IoSession session, IdleStatus status)
    {
        // if another call is already handling this session, queue the idle event for it
        RtmpSessionInfo retSessionInfo=getSessionInfo(session);
        Object queueObj = null;
        synchronized (this)
        {
        	if (retSessionInfo.getInHandler()>0)
        	{
        		// we have/are in processing requests
        		retSessionInfo.addMessageQueue(null);
        		return;
        	}

        	// the handler is empty so process this message
        	retSessionInfo.incInHandler();
        	// A null queueObj selects processIdle on the first pass.
        	queueObj = null; // let the processIdle get called
        }
        
        processing_loop:
        {
	        // The loop exits only inside the lock, so the empty-queue check and the decrement are
	        // atomic with respect to enqueuers; a message queued between them would otherwise be
	        // left with no thread to process it.
	        while(true)
	        {
	        	if (queueObj == null)
	        	{
	        		processIdle(session);
	        	}
	        	else
	        	{
	                processRequest(session, queueObj);
	        	}

		    	// queue empty and reset the in processing count
	    		synchronized (this)
	    		{
	        		// Example: after an idle pass with queue [null, null, msg], the inner loop
	        		// skips both nulls and processes msg next; with queue [null, null] it drains
	        		// them and exits. After a request pass, a null at the head is kept and runs
	        		// one idle pass.
	        		boolean wasIdle = (queueObj == null)?true:false;
	    			if(!retSessionInfo.isMessageQueueEmpty())
	    			{
	    				queueObj = retSessionInfo.getFirstMessageQueue();
	    				while (queueObj == null && wasIdle && !retSessionInfo.isMessageQueueEmpty())
	    					queueObj = retSessionInfo.getFirstMessageQueue();
	    				if (queueObj == null && wasIdle)
	    				{
	    					// skip multiple idles 
	    					retSessionInfo.decInHandler();
		        			break processing_loop;
	    				}
	    			}
	    			else
	    			{
	    				retSessionInfo.decInHandler();
	        			break processing_loop;				
	    			}
	        	}        	
	        }
        }
    }
	
    /**
     * Same claim-or-enqueue scheme as sessionIdle, but the claiming thread processes this message
     * first.
     */
    @SuppressWarnings("unused")
	public void messageReceived(IoSession session, Object message)
    {
        // if another call is already handling this session, queue the message for it
        RtmpSessionInfo retSessionInfo=getSessionInfo(session);
        Object queueObj = null;
        synchronized (this)
        {
        	if (retSessionInfo.getInHandler()>0)
        	{
        		// we have/are in processing requests
	        	retSessionInfo.addMessageQueue(message);
	            return;
        	}

	    	// the handler is empty so process this message
	    	retSessionInfo.incInHandler();
        	queueObj = message; // use the message this request
        }

        processing_loop:
        {
	        while(true)
	        {
	        	if (queueObj == null)
	        	{
	        		processIdle(session);
	        	}
	        	else
	        	{
	                processRequest(session, queueObj);
	        	}

		    	// queue empty and reset the in processing count
	    		synchronized (this)
	    		{
	        		boolean wasIdle = (queueObj == null)?true:false;
	    			if(!retSessionInfo.isMessageQueueEmpty())
	    			{
	    				queueObj = retSessionInfo.getFirstMessageQueue();
	    				// Consecutive null markers collapse only when the pass that just ended was
	    				// idle, so back-to-back idle ticks run at most once.
	    				while (queueObj == null && wasIdle && !retSessionInfo.isMessageQueueEmpty())
	    					queueObj = retSessionInfo.getFirstMessageQueue();
	    				if (queueObj == null && wasIdle)
	    				{
	    					// skip multiple idles 
	    					retSessionInfo.decInHandler();
		        			break processing_loop;
	    				}
	    			}
	    			else
	    			{
	    				retSessionInfo.decInHandler();
	        			break processing_loop;				
	    			}
	        	}        	
	        }
        }
    }

	/**
	 * Marks the session info open false, closed true and client id -1 before closing, the same
	 * steps sendResponse takes when a response requests a close.
	 */
	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.endsWith("", 95) + cause.toString());
		RtmpSessionInfo retSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.lastIndexOf(152, ""));
		retSessionInfo.setOpen(false);
		retSessionInfo.setClosed(true);
		retSessionInfo.setClientId(-1);
		session.close();
	}
	
    /**
     * The request is null for the initial response from sessionOpened. The adapter fills the
     * response, and the protocol held in info chooses how it is written.
     */
    private final void sendResponse(IoSession session, RtmpSessionInfo info, RtmpRequestMessage request, RtmpResponseMessage response)
    {
		RtmpSessionInfo sessionInfo = getSessionInfo(session);
		NetConnectionAdapter.service(netConnection, request, response);

		int protocol = info.getProtocol();
		if (response.getContentLength() > 0)
		{
			// Protocol 1 writes the body without waiting; any other protocol writes the response
			// object and joins, blocking until the write completes. Nothing is written when the
			// content length is zero.
			if (protocol == 1)
				// just send raw message contents + header
				session.write(response.getBody());
			else
				// send the formatted message
				session.write(response).join();
		}
		
		// The vhost hears about the session opening only once, on the first sendResponse for the
		// session, which sessionOpened triggers.
		if (sessionInfo.isDidNotifySessionOpen() == false)
		{
			((VHost) netConnection.getAppInstance().getVHost()).notifySessionOpen(session, 17, null);
			sessionInfo.setDidNotifySessionOpen(true);
		}
		
		// The adapter can ask for a close through the response; the session is then marked closed
		// with client id -1.
		if (response.isDidClose())
		{
			info.setOpen(false);
			info.setClosed(true);
			info.setClientId(-1);
			session.close();
		}
    }
}

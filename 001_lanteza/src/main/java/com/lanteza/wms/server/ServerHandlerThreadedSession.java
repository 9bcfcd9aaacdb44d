/*
 * Serialises the handler events of one session. addEvent appends to a queue under eventLock and
 * submits this object to the executor only when no run is pending. run drains the queue one event
 * at a time and dispatches each to the matching ServerHandler method. The scheduled flag, guarded
 * by the same lock, keeps at most one run active per session, so events reach the handler in
 * arrival order. run clears the flag and returns only after finding the queue empty inside the
 * lock, so an event added concurrently is either picked up by the loop or schedules a new run.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable 
{
	private IoSession session;
	private ServerHandler handler;
	private Executor executor;
	
	private boolean scheduled;
	
	private Object eventLock;
	
	private int protocol;
	
	private LinkedList<ServerHandlerEvent> events;
	
	/**
	 * Only protocols 1, 16 and 17 route events through the queue; 0, the initial value, marks a
	 * protocol not yet set.
	 */
	public boolean isThreaded()
	{
		return protocol==1 || protocol==16 || protocol==17;
	}

	public boolean isProtocolUnknown()
	{
		return protocol==0;
	}
	
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	public ServerHandlerThreadedSession(IoSession session, ServerHandler handler, Executor executor)
	{
		this.session = null;
		this.handler = null;
		this.executor = null;
		
		this.scheduled = false;
		
		this.eventLock = new Object();
		
		this.protocol = 0;
		
		this.events = new LinkedList<ServerHandlerEvent>();
		
		this.session = session;
		this.handler = handler;
		this.executor = executor;
	}
	
	public void addEvent(int eventType, Object message, IdleStatus status, Throwable cause)
	{
		synchronized(eventLock)
		{
			// Skip an idle event when the last queued event is already an idle event
			boolean clearIdleMessage = false;
			// For example, two idle events with nothing between them leave a single queued idle
			// event, while an idle that follows a message is still queued.
			if (eventType == 5 && events.size() > 0)
			{
				if (events.getLast().getType() == 5)
				{
					clearIdleMessage = true;
				}
			}
			
			if (!clearIdleMessage)
			{
				ServerHandlerEvent event = new ServerHandlerEvent(eventType, message, status, cause);
				events.add(event);
				
				if (!scheduled)
				{
					scheduled = true;
					executor.execute(this);
				}
			}
		}
	}

	public void run() 
	{
		while (true)
		{
			ServerHandlerEvent event = null;
			synchronized (eventLock)
			{
				event = events.poll();
				if (event == null)
				{
					scheduled = false;
					return;
				}
			}
			
			// Handler calls run outside the lock, so addEvent is not blocked meanwhile. An
			// Exception from one event is logged at debug level and the loop moves on to the next
			// event.
			try
			{
				// Event types with no case here are dropped. ServerHandlerThreaded only queues
				// types 3 to 6.
				switch (event.getType())
				{
					case 1:
						handler.sessionCreated(session);
						break;
					case 2:
						handler.sessionOpened(session);
						break;
					case 3:
						handler.sessionClosed(session);
						break;
					case 4:
						handler.messageReceived(session, event.getMessage());
						break;
					case 5:
						handler.sessionIdle(session, event.getStatus());
						break;
					case 6:
						handler.exceptionCaught(session, event.getCause());
						break;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(FileChunk.lastIndexOf(21*35, "")+e.toString());
			}
		}
	}
}

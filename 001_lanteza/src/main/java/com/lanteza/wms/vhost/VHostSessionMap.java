/*
 * Tracks the I/O sessions of one vhost, each wrapped in a VHostSessionHolder, and ties each
 * session to an idle handler chosen by protocol id. addSession must come first. notifySessionOpen
 * then picks a handler and registers it with the vhost's idle workers, and removeSession
 * unregisters it. The remaining methods take a snapshot of the session keys and then sum, count or
 * find the largest per-session queued write and waiting read figures.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap 
{
	private IVHost vhost = null;
	/**
	 * Keyed by the session object itself and guarded by this map's monitor.
	 */
	private Map<Object,VHostSessionHolder> sessions = new HashMap<Object,VHostSessionHolder>();

	public VHostSessionMap(IVHost _vhost)
	{
		vhost = _vhost;
	}

	public synchronized void addSession(Object _session) 
	{
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		// The cast makes any session that is not a BaseIoSession throw before it is stored, so
		// every key is a MINA session and the later List<IoSession> casts hold.
		sessionHolder.session = (BaseIoSession) _session;
		sessionHolder.vhost = vhost;

		sessions.put(_session, sessionHolder);
	}

	public synchronized void removeSession(Object _session) 
	{
		VHostSessionHolder sessionHolder = sessions.remove(_session);

		// A session that was not in the map, or that never got an idle handler, needs no
		// unregistering.
		if (sessionHolder != null && sessionHolder.idleNotify != null)
			vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
	}
	
	public synchronized void notifySessionOpen(Object _session, int protocolId, IClient _client)
	{
		VHostSessionHolder sessionHolder = sessions.get(_session);

		// Ignores unknown sessions and a repeated open of a session that already has a handler.
		if (sessionHolder == null || sessionHolder.idleNotify != null)
			return;
		
		// An id not listed below leaves idleNotify null: the holder still records the client and
		// protocol, but nothing is registered with the idle workers.
		IIdleNotify idleNotify = null;

		// pick the idle handler for the session's protocol id
		switch(protocolId)
		{
			case 3:
			case 32:
			case 33:
				idleNotify = new VHostSessionIdleHTTP(sessionHolder);
				break;
			case 1:
				idleNotify = new VHostSessionIdleRTMP(sessionHolder);
				break;
			case 16:
				idleNotify = new VHostSessionIdleMediaCaster(sessionHolder);
				break;
			case 17:
				idleNotify = new VHostSessionIdleNetConnection(sessionHolder);
				break;
			case 34:
			case 38:
				idleNotify = new VHostSessionIdleRTSP(sessionHolder);
				break;
			case 37:
				idleNotify = new VHostSessionIdleHTTPStreamer(sessionHolder);
				break;
		}
		
		// The holder's fields are written under the holder's own monitor as well as the map's.
		synchronized(sessionHolder)
		{	
			sessionHolder.client = (Client)_client;
			sessionHolder.protocol = protocolId;
			sessionHolder.idleNotify = idleNotify;
		}
		
		if (idleNotify != null)
			vhost.getIdleWorkers().registerIdleClient(idleNotify);
	}
	
	public synchronized List<Object> getSessions()
	{
		return new ArrayList(sessions.keySet());
	}
	
	public long getScheduledWriteMaxSessionBytes()
	{
		long maxBytes = 0;
		List<IoSession> sessions = null;
		
		// Copies the keys under the lock and queries the sessions after releasing it. For example,
		// queued write bytes of 100, 300 and 200 give 300, and an empty map gives 0.
		synchronized(this)
		{
			sessions = (List<IoSession>)new ArrayList(this.sessions.keySet());
		}
		
		if (sessions != null)
		{
			for(IoSession session : sessions)
			{
				int scheduledWriteBytes = session.getScheduledWriteBytes();
				if (scheduledWriteBytes > maxBytes)
				{
					maxBytes = scheduledWriteBytes;
				}
			}
		}
		
		return maxBytes;
	}
	
	public int getScheduledWriteMaxSessionClientId()
	{
		int clientID = 0;
		long maxBytes = 0;
		List<IoSession> sessions = null;
		
		synchronized(this)
		{
			sessions = (List<IoSession>)new ArrayList(this.sessions.keySet());
		}
		
		if (sessions != null)
		{
			for(IoSession session : sessions)
			{
				int scheduledWriteBytes = session.getScheduledWriteBytes();
				// Only a strictly larger count changes the result, so a tie keeps the earlier
				// session. A top session without RtmpSessionInfo yields 0: for example, 500 bytes
				// with no info beats 300 bytes from client 7, and the method returns 0.
				if (scheduledWriteBytes > maxBytes)
				{
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.endsWith("", 931 / 160));
					if (sessionInfo != null)
					{
						clientID = sessionInfo.getClientId();
					}
					else
					{
						clientID = 0;
					}
					maxBytes = scheduledWriteBytes;
				}
			}
		}
		
		return clientID;
	}
	
	public long getScheduledReadMaxSessionBytes()
	{
		long maxBytes = 0;
		List<IoSession> sessions = null;
		
		synchronized(this)
		{
			sessions = (List<IoSession>)new ArrayList(this.sessions.keySet());
		}
		
		if (sessions != null)
		{
			for(IoSession session : sessions)
			{
				long messageBytesWaiting = session.getMessageBytesWaiting();
				if (messageBytesWaiting > maxBytes)
				{
					maxBytes = messageBytesWaiting;
				}
			}
		}
		
		return maxBytes;
	}

	public long getScheduledWriteSessions()
	{
		long waitingWriteRequests = 0;
		List<IoSession> sessions = null;
		
		synchronized(this)
		{
			sessions = (List<IoSession>)new ArrayList(this.sessions.keySet());
		}

		if (sessions != null)
		{
			for(IoSession session : sessions)
			{
				// Counts sessions with at least one queued write request, not the requests
				// themselves; getScheduledWriteRequests sums those.
				if (session.getScheduledWriteRequests() > 0)
				{
					waitingWriteRequests++;
				}
			}
		}

		return waitingWriteRequests;
	}
	
	public long getScheduledWriteRequests()
	{
		long waitingWriteRequests = 0;
		List<IoSession> sessions = null;
		
		synchronized(this)
		{
			sessions = (List<IoSession>)new ArrayList(this.sessions.keySet());
		}

		if (sessions != null)
		{
			for(IoSession session : sessions)
			{
				waitingWriteRequests += session.getScheduledWriteRequests();
			}
		}

		return waitingWriteRequests;
	}

	public long getScheduledWriteBytes()
	{
		long waitingWriteBytes = 0;
		List<IoSession> sessions = null;
		
		synchronized(this)
		{
			sessions = (List<IoSession>)new ArrayList(this.sessions.keySet());
		}

		if (sessions != null)
		{
			for(IoSession session : sessions)
			{
				waitingWriteBytes += session.getScheduledWriteBytes();
			}
		}

		return waitingWriteBytes;	
	}
	
	public long getWaitingReadBytes()
	{
		long waitingReadBytes = 0;
		List<IoSession> sessions = null;
		
		synchronized(this)
		{
			sessions = (List<IoSession>)new ArrayList(this.sessions.keySet());
		}

		if (sessions != null)
		{
			for(IoSession session : sessions)
			{
				waitingReadBytes += session.getMessageBytesWaiting();
			}
		}

		return waitingReadBytes;	
	}
	
}

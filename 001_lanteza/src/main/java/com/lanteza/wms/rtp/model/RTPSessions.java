/*
 * Keeps the RTP sessions of one virtual host in a map keyed by session id, guarded by locking the
 * map itself. Ids come from the server-wide client id generator and are handed back when a session
 * is removed. Create and destroy events go first to registered IRTPSessionNotify listeners, then
 * to the application instance's module functions.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions {
	private Map<String,RTPSession> sessions = new HashMap<String,RTPSession>();
	private IVHost vhost = null;
	private List<IRTPSessionNotify> sessionListeners = new ArrayList<IRTPSessionNotify>();
	
	public RTPSessions(IVHost vhost) {
		this.vhost = vhost;
	}
	
	public String getNextSessionId() {
		// The generator returns a number; the session id is its decimal string, which
		// releaseSessionId parses back.
		return Server.getInstance().getClientIdGenerator().getNextId() + "";
	}
	
	public List<String> getSessionIds() {
		List<String> ids = new ArrayList<String>();
		synchronized(sessions) {
			ids.addAll(sessions.keySet());
		}
		return ids;
	}
	
	public void releaseSessionId(String sessionId) {
		// Ids that do not parse as integers, or that are negative, are silently not released.
		int id = -1;
		try {
			id = Integer.parseInt(sessionId);
		} catch (Exception e) {
		}
		if(id >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(id);
	}
	
	public RTPSession getSession(String sessionId) {
		RTPSession session = null;
		synchronized(sessions) {
			session = sessions.get(sessionId);
		}
		return session;
	}

	public RTPSession removeSession(String sessionId)
	{
		RTPSession session = null;
		synchronized(sessions) {
			session = sessions.remove(sessionId);
		}
		
		// The id is released whether or not the map held a session under it.
		releaseSessionId(sessionId);
		return session;
	}

	public RTPSession removeSession(RTPSession rtpSession)
	{
		RTPSession session = null;
		synchronized(sessions) {
			session = sessions.remove(rtpSession.getSessionId());
		}
		
		releaseSessionId(rtpSession.getSessionId());
		return session;
	}

	public RTPSession addSession(RTPSession session) {
		synchronized(sessions) {
			// Assigns this registry's vhost to the session; an existing session with the same id
			// is replaced in the map.
			session.setVHost(vhost);
			sessions.put(session.getSessionId(), session);
		}
		return session;
	}
	
	public IVHost getVHost() {
		return vhost;
	}
	
	public void addSessionListener(IRTPSessionNotify mediaStreamNotify) {
		synchronized(sessionListeners) {
			sessionListeners.add(mediaStreamNotify);
		}
	}
	
	public void removeSessionListener(IRTPSessionNotify mediaStreamNotify) {
		synchronized(sessionListeners) {
			sessionListeners.remove(mediaStreamNotify);
		}
	}

	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession session) {
		
		try {
			// Listeners and module functions are wrapped separately, so an exception from a
			// listener still lets onRTPSessionCreate run.
			notifySessionCreate(session);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPSessions.class).error(com.lanteza.util.Base64.endsWith("",(35 * 61)) + e.toString());
		}
		
		try {
			appInstance.getModFunctions().onRTPSessionCreate(session);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPSessions.class).error(com.lanteza.io.FileChunk.lastIndexOf((107 - 20),"") + e.toString());
		}
	}

	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession session) {
		
		try {
			notifySessionDestroy(session);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPSessions.class).error(com.lanteza.util.Base64.endsWith("",(813 / 195)) + e.toString());
		}
		
		try {
			appInstance.getModFunctions().onRTPSessionDestroy(session);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPSessions.class).error(com.lanteza.util.Base64.endsWith("",(506 / 97)) + e.toString());
		}
	}
	
	public void notifySessionCreate(RTPSession session) {
		List<IRTPSessionNotify> listenList = null;
		synchronized(sessionListeners) {
			// Iterates a copy so listeners can be added or removed during callbacks without
			// holding the lock; one listener throwing stops the rest of this loop.
			listenList = new ArrayList<IRTPSessionNotify>(sessionListeners); 
		}
		for(IRTPSessionNotify l : listenList) {
			l.onRTPSessionCreate(session);
		}
	}
	
	public void notifySessionDestroy(RTPSession session) {
		List<IRTPSessionNotify> listenList = null;
		synchronized(sessionListeners) {
			listenList = new ArrayList<IRTPSessionNotify>(sessionListeners); 
		}
		for(IRTPSessionNotify l : listenList) {
			l.onRTPSessionDestroy(session);
		}
	}
}

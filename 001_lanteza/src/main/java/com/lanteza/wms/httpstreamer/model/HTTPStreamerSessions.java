/*
 * Tracks a virtual host's HTTP streaming sessions by session id, under a lock on the map. Ids come
 * from the server's shared client id generator, and an id goes back to the generator only when its
 * session is actually removed. notifySessionDestroy passes the end of a session to the
 * application's modules.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTTP streaming sessions of a virtual host, by session id.
 */
public class HTTPStreamerSessions
{
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	private IVHost vhost = null;

	public HTTPStreamerSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Returns a new session id; a wanted id (a number not in use) is kept when possible.
	 */
	public String getNextSessionId(String sessionId)
	{
		// Tries a requested numeric id first: " 42 " asks the generator for 42. A negative or
		// non-numeric request, or a negative answer from tryToGetId, falls back to getNextId.
		int id = -1;
		if (sessionId != null)
		{
			try
			{
				int wantedId = Integer.parseInt(sessionId.trim());
				if (wantedId >= 0)
					id = Server.getInstance().getClientIdGenerator().tryToGetId(wantedId);
			}
			catch (NumberFormatException e)
			{
			}
		}
		if (id < 0)
			id = Server.getInstance().getClientIdGenerator().getNextId();
		return id + "";
	}

	public void releaseSessionId(String sessionId)
	{
		int id = -1;
		try
		{
			// A null or non-numeric id throws and is ignored, so nothing is released.
			id = Integer.parseInt(sessionId);
		}
		catch (Exception e)
		{
		}
		if (id >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(id);
	}

	public IHTTPStreamerSession addSession(IHTTPStreamerSession session)
	{
		synchronized(sessions)
		{
			// A session with an id already in the map replaces the earlier one without releasing
			// anything.
			sessions.put(session.getSessionId(), session);
		}
		return session;
	}

	public IHTTPStreamerSession getSession(String sessionId)
	{
		if (sessionId == null)
			return null;
		synchronized(sessions)
		{
			return sessions.get(sessionId);
		}
	}

	public IHTTPStreamerSession removeSession(IHTTPStreamerSession session)
	{
		IHTTPStreamerSession removed = null;
		String sessionId = session.getSessionId();
		synchronized(sessions)
		{
			// Removes only when the map holds this very object, so a stale session cannot evict a
			// newer one that reused its id, or release that id.
			if (sessions.get(sessionId) == session)
				removed = sessions.remove(sessionId);
		}
		if (removed != null)
			releaseSessionId(sessionId);
		return removed;
	}

	public List<IHTTPStreamerSession> getSessions()
	{
		synchronized(sessions)
		{
			// Returns a copy, so callers iterate without the lock and may remove sessions while
			// they do.
			return new ArrayList<IHTTPStreamerSession>(sessions.values());
		}
	}

	public int size()
	{
		synchronized(sessions)
		{
			return sessions.size();
		}
	}

	/**
	 * Called when a new session has been set up; the application's modules are told by the adapter.
	 */
	public void notifySessionCreate(IHTTPStreamerSession session)
	{
		// Only stamps the current time on the session; no module is called here.
		session.touch(System.currentTimeMillis());
	}

	/**
	 * Tells the application's modules that a session has ended.
	 */
	public void notifySessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		// Without an application instance nobody is told.
		if (appInstance == null)
			return;

		try
		{
			appInstance.getModFunctions().onHTTPSessionDestroy(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(e.toString());
		}

		// Kept in its own try, so a failing generic callback does not skip the type-specific one.
		try
		{
			if (session instanceof HTTPStreamerSessionCupertino)
				appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)session);
			else if (session instanceof HTTPStreamerSessionSanJose)
				appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)session);
			else if (session instanceof HTTPStreamerSessionSmoothStreamer)
				appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(e.toString());
		}
	}
}

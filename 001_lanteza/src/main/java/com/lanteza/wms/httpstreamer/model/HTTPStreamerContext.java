/*
 * Holds a virtual host's HTTP streaming sessions and the encryption keys for its streams. init
 * registers it with the host's idle workers, and onIdle then runs the timeout watchdog at most
 * once a second. Timed-out sessions go through shutdownSession, which stops each one, removes it
 * and notifies the application once. shutdown unregisters from the idle workers, ends every
 * session and drops all keys. getEncKey creates a random key per application, instance and stream
 * on first request.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP streaming state of a virtual host: its sessions (timed out here) and the AES-128 keys
 * handed out for encrypted streams, one per application instance and stream.
 */
public class HTTPStreamerContext implements IIdleNotify
{
	/**
	 * 16 bytes, which is a 128-bit AES key.
	 */
	public static final int ENCKEY_SIZE = 16;
	public static final int TIMEOUT_CHECK_INTERVAL = 1000;

	private IVHost vhost = null;
	private HTTPStreamerSessions sessions = null;
	private Map<String, byte[]> encKeys = new HashMap<String, byte[]>();
	private SecureRandom random = new SecureRandom();
	/**
	 * -1 means no check has run yet, so the first onIdle always checks.
	 */
	private long lastTimeoutCheck = -1;
	/**
	 * Records whether init registered, so shutdown unregisters only in that case.
	 */
	private boolean registered = false;

	public HTTPStreamerContext(IVHost vhost)
	{
		this.vhost = vhost;
		this.sessions = new HTTPStreamerSessions(vhost);
	}

	public void init()
	{
		IdleWorkersUtil idleWorkers = vhost.getIdleWorkers();
		if (idleWorkers != null)
		{
			idleWorkers.registerIdleClient(this);
			registered = true;
		}
	}

	public void shutdown()
	{
		if (registered)
		{
			IdleWorkersUtil idleWorkers = vhost.getIdleWorkers();
			if (idleWorkers != null)
				idleWorkers.unregisterIdleClient(this);
			registered = false;
		}

		// getSessions returns a snapshot, so shutdownSession can remove entries while this loop
		// runs.
		List<IHTTPStreamerSession> sessionList = sessions.getSessions();
		for (IHTTPStreamerSession session : sessionList)
			shutdownSession(session);

		synchronized(encKeys)
		{
			encKeys.clear();
		}
	}

	public void onIdle(long idleTime)
	{
		long now = System.currentTimeMillis();
		// With a 1000 ms interval, idle calls at 0, 400 and 1100 ms check at 0 and 1100 only.
		if (lastTimeoutCheck >= 0 && now - lastTimeoutCheck < TIMEOUT_CHECK_INTERVAL)
			return;
		lastTimeoutCheck = now;
		doWatchdog(now);
	}

	/**
	 * Shuts down the sessions that have seen no request within their timeout.
	 */
	public void doWatchdog(long now)
	{
		List<IHTTPStreamerSession> sessionList = sessions.getSessions();
		for (IHTTPStreamerSession session : sessionList)
		{
			try
			{
				boolean timedOut = false;
				// Only HTTPStreamerSessionBase sessions can time out here; other sessions stay
				// until they are shut down directly.
				if (session instanceof HTTPStreamerSessionBase)
					timedOut = ((HTTPStreamerSessionBase)session).isTimeout(now);
				if (timedOut)
					shutdownSession(session);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error(e.toString());
			}
		}
	}

	public void shutdownSession(IHTTPStreamerSession session)
	{
		// The instance is captured before shutdown, because it is needed afterwards for the
		// destroy notice.
		IApplicationInstance appInstance = null;
		if (session instanceof HTTPStreamerSessionBase)
			appInstance = ((HTTPStreamerSessionBase)session).getAppInstance();

		try
		{
			if (session instanceof HTTPStreamerSessionBase)
				((HTTPStreamerSessionBase)session).shutdown();
			else
				session.setActive(false);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error(e.toString());
		}

		// The notice goes out only when this call did the removal, so a session the watchdog and
		// shutdown both reach is reported once.
		if (sessions.removeSession(session) != null)
			sessions.notifySessionDestroy(appInstance, session);
	}

	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	/**
	 * Returns the AES-128 key of a stream of an application instance, making a random one the
	 * first time it is asked for.
	 */
	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		// Keyed by application name/instance name/stream, so the same stream in two instances gets
		// separate keys.
		String key = appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + streamName;
		synchronized(encKeys)
		{
			byte[] encKey = encKeys.get(key);
			if (encKey == null)
			{
				encKey = new byte[ENCKEY_SIZE];
				random.nextBytes(encKey);
				encKeys.put(key, encKey);
			}
			// Hands out a copy, so a caller that changes the array cannot alter the stored key.
			byte[] ret = new byte[encKey.length];
			System.arraycopy(encKey, 0, ret, 0, encKey.length);
			return ret;
		}
	}
}

/*
 * Holds the request context for password lookups. A caller sets the virtual host or RTSP session
 * before calling getPassword or userExists, whose subclass code can read the protected fields.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

/**
 * Base of username/password providers: keeps the context (virtual host or RTSP session) of
 * the request being authenticated; subclasses look the passwords up.
 */
public abstract class AuthenticateUsernamePasswordProviderBase implements IAuthenticateUsernamePasswordProvider
{
	/**
	 * Either field stays null when the request was given no such context.
	 */
	protected IVHost vhost = null;
	protected RTPSession rtpSession = null;

	public abstract String getPassword(String username);

	public abstract boolean userExists(String username);

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}
}

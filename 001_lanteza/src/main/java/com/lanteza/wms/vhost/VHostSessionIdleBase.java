/*
 * Abstract base that keeps the session holder a subclass works on. The reference is shared, not
 * copied.
 */
package com.lanteza.wms.vhost;

/**
 * Base of the idle handlers of a virtual host's sessions: holds the session's state.
 */
public abstract class VHostSessionIdleBase
{
	protected VHostSessionHolder sessionHolder = null;

	public VHostSessionIdleBase(VHostSessionHolder sessionHolder)
	{
		this.sessionHolder = sessionHolder;
	}
}

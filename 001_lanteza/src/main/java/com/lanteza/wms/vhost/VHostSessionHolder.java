/*
 * Plain holder of one session's state, with package-private fields that classes in this package
 * read and write directly. Every reference starts null and the protocol starts at 0.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.support.BaseIoSession;

/**
 * The state a virtual host keeps for one open session: the session, its client, its
 * protocol id and the idle handler registered for it.
 */
public class VHostSessionHolder
{
	BaseIoSession session = null;
	IVHost vhost = null;
	Client client = null;
	int protocol = 0;
	IIdleNotify idleNotify = null;

	public VHostSessionHolder()
	{
	}
}

/*
 * Pairs a connected client with the shared object version that was last delivered to it.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;

/**
 * A client connected to a shared object and the shared object version it was last sent
 * (-1 until it has been sent the full state).
 */
public class SharedObjectClient
{
	private Client client = null;
	private int version = -1;

	public SharedObjectClient(IClient client)
	{
		// The cast to Client throws ClassCastException for any other IClient implementation, so
		// only Client instances can be wrapped.
		this.client = (Client)client;
	}

	public Client getClient()
	{
		return client;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}
}

/*
 * Per-connection flag pair that a counter sets on accept or reject and clears on release. Repeated
 * grabs are refused, and a release reports what to undo.
 */
package com.lanteza.wms.client;

/**
 * Holds the state of one connection against a connection counter: whether it has been
 * counted (accepted or rejected) and whether it was accepted, so that it is counted once
 * and released once.
 */
public class ConnectionHolder
{
	private IClient client = null;
	/**
	 * Plain field without synchronization, unlike the grab and release state.
	 */
	private int connectionType = 0;
	private boolean grabbed = false;
	private boolean accepted = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	/**
	 * Marks the connection as counted. Returns false if it was already counted.
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		// A second grab is refused and keeps the first accepted value.
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	/**
	 * Releases the connection. Returns {was counted, was accepted}.
	 */
	public synchronized boolean[] releaseConnection()
	{
		// accepted counts only when grabbed. Releasing twice gives {false, false} the second time,
		// so nothing is undone twice.
		boolean[] ret = new boolean[]{grabbed, grabbed && accepted};
		grabbed = false;
		accepted = false;
		return ret;
	}

}

/*
 * Told the outcome of one ping sent on a connection, identified by its ping key.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection connection, long timeMillis, int pingIndex, boolean hasResult);
}

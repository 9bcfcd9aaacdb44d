/*
 * Callback told when a counter accepts, rejects or disconnects a connection. It receives the
 * holder, the time, c2sCurrent and, for rejects, an error code.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, Date now, long c2sCurrent);
	public void onRejectConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, int errorCode, Date now, long c2sCurrent);
	public void onDisconnect(ConnectionCounter counter, ConnectionHolder connectionHolder, boolean success, Date now, long c2sCurrent);
}

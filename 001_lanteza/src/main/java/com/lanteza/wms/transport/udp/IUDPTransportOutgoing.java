/*
 * Sending UDP transport: connects to a remote address and port, disconnects again, and counts open
 * connections, within a connection limit.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportOutgoing
{
	public void init(int maxConnections, IVHost vhost);
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig datagramConfig, String address, int port);
	public void disconnect(IUDPTransportOutgoingConnection connection);
	public long getConnectionCount();
}

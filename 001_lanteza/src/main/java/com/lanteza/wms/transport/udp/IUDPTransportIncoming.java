/*
 * Receiving UDP transport: given a connection limit and a virtual host, it binds a message handler
 * to an address and port, unbinds it again, and counts open connections.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportIncoming
{
	public void init(int maxConnections, IVHost vhost);
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler handler, String address, int port);
	public void unbind(IUDPTransportIncomingConnection connection);
	public long getConnectionCount();
}

/*
 * Contract for a UDP transport: bind returns the local address it bound, and that address then
 * keys unbind and both packet counters, while unbindAll drops every binding. The other accessors
 * are the settings that copyContext takes from another transport, so a new transport starts with
 * the same RTP context, time to live, multicast interface and logging string.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IUDPTransport
{
	public InetSocketAddress bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler messageHandler, String localHost, int localPort, String remoteHost, int remotePort, int direction);
	public void unbind(InetSocketAddress localAddress);
	public void unbindAll();
	public long getReceivedPacketCount(InetSocketAddress localAddress);
	public long getSentPacketCount(InetSocketAddress localAddress);
	public void copyContext(IUDPTransport transport);
	public RTPContext getRTPContext();
	public void setRTPContext(RTPContext rtpContext);
	public int getTimeToLive();
	public void setTimeToLive(int timeToLive);
	public InetAddress getMulticastInterfaceAddress();
	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);
	public String getLoggingContextStr();
	public void setLoggingContextStr(String loggingContextStr);
}

/*
 * The callback UDPSender calls to actually send each queued datagram's bytes.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPSender
{
	public void handleSendMessage(byte[] data, int offset, int length);
}

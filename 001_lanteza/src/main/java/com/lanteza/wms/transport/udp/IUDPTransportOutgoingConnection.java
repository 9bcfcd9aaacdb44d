/*
 * One connected sending endpoint that sends a slice of a byte buffer.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportOutgoingConnection
{
	public void sendMessage(byte[] data, int offset, int length);
}

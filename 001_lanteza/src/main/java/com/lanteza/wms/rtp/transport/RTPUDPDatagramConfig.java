/*
 * Holds the datagram socket settings with their defaults and copies the ones a MINA datagram
 * session config takes onto it; the multicast fields, the timeout and the maximum packet size are
 * only stored here for the transports to read.
 */
package com.lanteza.wms.rtp.transport;

import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

// Socket settings of the virtual host's incoming or outgoing RTP datagram sockets
public class RTPUDPDatagramConfig
{
	private boolean reuseAddress = true;
	private boolean multicastBindToAddress = false;
	private String multicastInterfaceAddress = null;
	/**
	 * Defaults are a 2048000-byte receive buffer and a 65000-byte send buffer.
	 */
	private int receiveBufferSize = 2048000;
	private int sendBufferSize = 65000;
	/**
	 * 0 counts as unset, so configureSessionConfig can't be used to force the traffic class to 0.
	 */
	private int trafficClass = 0;
	/**
	 * Stored for the multicast code; it isn't applied to the session config.
	 */
	private int multicastTimeout = 50;
	/**
	 * Stored only; configureSessionConfig doesn't apply it.
	 */
	private int datagramMaximumPacketSize = 4096;

	public RTPUDPDatagramConfig()
	{
	}

	// copies the settings onto a MINA datagram session config
	public void configureSessionConfig(DatagramSessionConfig sessionConfig)
	{
		// Reuse address is always applied, but the sizes and traffic class below only when
		// positive, so 0 or a negative value leaves the session config's value as it was:
		// setReceiveBufferSize(0) leaves the receive buffer untouched.
		sessionConfig.setReuseAddress(reuseAddress);
		if (receiveBufferSize > 0)
			sessionConfig.setReceiveBufferSize(receiveBufferSize);
		if (sendBufferSize > 0)
			sessionConfig.setSendBufferSize(sendBufferSize);
		if (trafficClass > 0)
			sessionConfig.setTrafficClass(trafficClass);
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public boolean isMulticastBindToAddress()
	{
		return multicastBindToAddress;
	}

	public void setMulticastBindToAddress(boolean multicastBindToAddress)
	{
		this.multicastBindToAddress = multicastBindToAddress;
	}

	public String getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(String multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getTrafficClass()
	{
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	public int getMulticastTimeout()
	{
		return multicastTimeout;
	}

	public void setMulticastTimeout(int multicastTimeout)
	{
		this.multicastTimeout = multicastTimeout;
	}

	public int getDatagramMaximumPacketSize()
	{
		return datagramMaximumPacketSize;
	}

	public void setDatagramMaximumPacketSize(int datagramMaximumPacketSize)
	{
		this.datagramMaximumPacketSize = datagramMaximumPacketSize;
	}
}

/*
 * Collects optional socket options for a listening port or an outgoing connection and copies them
 * onto MINA configuration objects. Every option starts unset (-1 or null). configureSocketAcceptor
 * and configureSocketConnector copy only the options that were set, and both pass per-socket
 * options through configureSession. Setters must run before the configure methods for their values
 * to reach the socket.
 */
package com.lanteza.wms.vhost;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;

/**
 * Socket settings of a host port (acceptor) or of an outgoing connection (connector).
 * Settings left unset keep the socket's own defaults.
 */
public class HostPortConfig
{
	/**
	 * Integer options use -1 and Boolean options use null for "not set". Each configure step
	 * checks its own threshold, so some in-range values such as 0 are also skipped.
	 */
	private int acceptorBackLog = -1;
	private Boolean reuseAddress = null;
	private int receiveBufferSize = -1;
	private int sendBufferSize = -1;
	private int trafficClass = -1;
	private Boolean keepAlive = null;
	private Boolean oobInline = null;
	private int soLinger = -1;
	private Boolean tcpNoDelay = null;
	private int connectionTimeout = -1;

	public HostPortConfig()
	{
	}

	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}

	/**
	 * Unset reads as false here, although configureSession then leaves the socket's own default in
	 * place.
	 */
	public boolean isReuseAddress()
	{
		return reuseAddress != null && reuseAddress.booleanValue();
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = Boolean.valueOf(reuseAddress);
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

	public void setKeepAlive(boolean keepAlive)
	{
		this.keepAlive = Boolean.valueOf(keepAlive);
	}

	public void setOobInline(boolean oobInline)
	{
		this.oobInline = Boolean.valueOf(oobInline);
	}

	public void setSoLinger(int soLinger)
	{
		this.soLinger = soLinger;
	}

	public void setTcpNoDelay(boolean tcpNoDelay)
	{
		this.tcpNoDelay = Boolean.valueOf(tcpNoDelay);
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	private void configureSession(IoSessionConfig ioConfig)
	{
		// Session configs that are not socket configs are left untouched, and the acceptor or
		// connector settings still apply.
		if (!(ioConfig instanceof SocketSessionConfig))
			return;
		SocketSessionConfig config = (SocketSessionConfig)ioConfig;
		if (reuseAddress != null)
			config.setReuseAddress(reuseAddress.booleanValue());
		// Buffer sizes of 0 are treated like unset, because only positive sizes are applied.
		if (receiveBufferSize > 0)
			config.setReceiveBufferSize(receiveBufferSize);
		if (sendBufferSize > 0)
			config.setSendBufferSize(sendBufferSize);
		// Unlike the buffer sizes, 0 is a real value for traffic class and linger, so these checks
		// use >= 0.
		if (trafficClass >= 0)
			config.setTrafficClass(trafficClass);
		if (keepAlive != null)
			config.setKeepAlive(keepAlive.booleanValue());
		if (oobInline != null)
			config.setOobInline(oobInline.booleanValue());
		if (soLinger >= 0)
			config.setSoLinger(soLinger);
		if (tcpNoDelay != null)
			config.setTcpNoDelay(tcpNoDelay.booleanValue());
	}

	/**
	 * Applies these settings to the configuration of an outgoing connection.
	 */
	public void configureSocketConnector(SocketConnectorConfig connectorConfig)
	{
		configureSession(connectorConfig.getSessionConfig());
		// A timeout of 0 or less is not applied and leaves the connector's default.
		if (connectionTimeout > 0)
			connectorConfig.setConnectTimeout(connectionTimeout);
	}

	/**
	 * Applies these settings to the configuration of an acceptor (a listening host port).
	 */
	public void configureSocketAcceptor(SocketAcceptorConfig acceptorConfig)
	{
		// A backlog of 0 counts as unset.
		if (acceptorBackLog > 0)
			acceptorConfig.setBacklog(acceptorBackLog);
		// Reuse-address goes both on the acceptor and, through configureSession, on each accepted
		// session's config.
		if (reuseAddress != null)
			acceptorConfig.setReuseAddress(reuseAddress.booleanValue());
		configureSession(acceptorConfig.getSessionConfig());
	}
}

/*
 * A UDP session that sits on a DatagramChannel and records its service, handler, filter chain and
 * addresses. Writes and closes go through the filter chain, and traffic-mask changes go to the
 * DatagramService that manages the session. The nested SessionConfigImpl reads and writes socket
 * options directly on the channel's socket. The constructor copies options from the service's
 * session config, and setting the receive buffer size also sets readBufferSize. The remote address
 * can be changed after creation.
 */
package org.apache.mina.transport.socket.nio.support;

import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;

import org.apache.mina.common.BroadcastIoSession;
import org.apache.mina.common.IoFilter.WriteRequest;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoService;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.common.TransportType;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.transport.socket.nio.DatagramServiceConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;
import org.apache.mina.util.Queue;

/**
 * The datagram session of mina-core 1.0.10, made public so that the server can test for it and write to a given
 * remote address.
 */
public class DatagramSessionImpl extends BaseIoSession implements BroadcastIoSession
{
	/**
	 * The service returned by getService. It is kept apart from managerDelegate, which handles
	 * traffic-mask updates.
	 */
	private final IoService wrapperManager;
	private final IoServiceConfig serviceConfig;
	private final DatagramSessionConfig config = new SessionConfigImpl();
	private final DatagramService managerDelegate;
	private final DatagramFilterChain filterChain;
	private final DatagramChannel ch;
	private final Queue writeRequestQueue;
	private final IoHandler handler;
	private final SocketAddress localAddress;
	private final SocketAddress serviceAddress;
	private SocketAddress remoteAddress;
	private SelectionKey key;
	/**
	 * Set only by setReceiveBufferSize, and only when the platform supports that option; it stays
	 * 0 otherwise.
	 */
	private int readBufferSize;

	DatagramSessionImpl(IoService wrapperManager, DatagramService managerDelegate, IoServiceConfig serviceConfig, DatagramChannel ch, IoHandler defaultHandler, SocketAddress serviceAddress, SocketAddress localAddress)
	{
		this.wrapperManager = wrapperManager;
		this.managerDelegate = managerDelegate;
		this.filterChain = new DatagramFilterChain(this);
		this.ch = ch;
		this.writeRequestQueue = new Queue();
		this.handler = defaultHandler;
		// This is null when the channel is not connected; it can be set later through
		// setRemoteAddress.
		this.remoteAddress = ch.socket().getRemoteSocketAddress();
		this.serviceAddress = serviceAddress;
		this.localAddress = localAddress;
		this.serviceConfig = serviceConfig;

		// Options are copied only from a DatagramSessionConfig; any other session config leaves
		// the socket's own settings in place.
		IoSessionConfig sessionConfig = serviceConfig.getSessionConfig();
		if (sessionConfig instanceof DatagramSessionConfig)
		{
			DatagramSessionConfig cfg = (DatagramSessionConfig)sessionConfig;
			this.config.setBroadcast(cfg.isBroadcast());
			// The call goes through SessionConfigImpl, so readBufferSize takes the size the socket
			// actually accepted.
			this.config.setReceiveBufferSize(cfg.getReceiveBufferSize());
			this.config.setReuseAddress(cfg.isReuseAddress());
			this.config.setSendBufferSize(cfg.getSendBufferSize());
			// The traffic class is written only when it differs. When reading it is unsupported,
			// getTrafficClass returns 0.
			if (this.config.getTrafficClass() != cfg.getTrafficClass())
				this.config.setTrafficClass(cfg.getTrafficClass());
		}
	}

	public IoService getService()
	{
		return wrapperManager;
	}

	public IoServiceConfig getServiceConfig()
	{
		return serviceConfig;
	}

	public IoSessionConfig getConfig()
	{
		return config;
	}

	DatagramService getManagerDelegate()
	{
		return managerDelegate;
	}

	public IoFilterChain getFilterChain()
	{
		return filterChain;
	}

	DatagramChannel getChannel()
	{
		return ch;
	}

	SelectionKey getSelectionKey()
	{
		return key;
	}

	void setSelectionKey(SelectionKey key)
	{
		this.key = key;
	}

	public IoHandler getHandler()
	{
		return handler;
	}

	protected void close0()
	{
		IoServiceConfig config = getServiceConfig();
		// The session is dropped from the recycler before the filter chain's close runs.
		if (config instanceof DatagramServiceConfig)
			((DatagramServiceConfig)config).getSessionRecycler().remove(this);
		// Closing goes through the filter chain rather than marking the close future directly, as
		// the base close0 does.
		filterChain.fireFilterClose(this);
	}

	Queue getWriteRequestQueue()
	{
		return writeRequestQueue;
	}

	protected void write0(WriteRequest writeRequest)
	{
		// Every write goes through the filter chain instead of the base default, which completes
		// the future as not written.
		filterChain.fireFilterWrite(this, writeRequest);
	}

	public TransportType getTransportType()
	{
		return TransportType.DATAGRAM;
	}

	public SocketAddress getRemoteAddress()
	{
		return remoteAddress;
	}

	void setRemoteAddress(SocketAddress remoteAddress)
	{
		this.remoteAddress = remoteAddress;
	}

	public SocketAddress getLocalAddress()
	{
		return localAddress;
	}

	public SocketAddress getServiceAddress()
	{
		return serviceAddress;
	}

	protected void updateTrafficMask()
	{
		managerDelegate.updateTrafficMask(this);
	}

	int getReadBufferSize()
	{
		return readBufferSize;
	}

	/**
	 * Each getter reads the live socket option and each setter writes it, with a SocketException
	 * rethrown as RuntimeIOException. Setters behind an availability check do nothing when the
	 * platform lacks the option.
	 */
	private class SessionConfigImpl extends DatagramSessionConfigImpl implements DatagramSessionConfig
	{
		public int getReceiveBufferSize()
		{
			try
			{
				return ch.socket().getReceiveBufferSize();
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		public void setReceiveBufferSize(int receiveBufferSize)
		{
			if (DatagramSessionConfigImpl.isSetReceiveBufferSizeAvailable())
			{
				try
				{
					ch.socket().setReceiveBufferSize(receiveBufferSize);
					// The size is read back from the socket, because the size applied can differ
					// from the one asked for, and readBufferSize must hold the real one.
					receiveBufferSize = ch.socket().getReceiveBufferSize();
					DatagramSessionImpl.this.readBufferSize = receiveBufferSize;
				}
				catch (SocketException e)
				{
					throw new RuntimeIOException(e);
				}
			}
		}

		public boolean isBroadcast()
		{
			try
			{
				return ch.socket().getBroadcast();
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		public void setBroadcast(boolean broadcast)
		{
			try
			{
				ch.socket().setBroadcast(broadcast);
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		public int getSendBufferSize()
		{
			try
			{
				return ch.socket().getSendBufferSize();
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		public void setSendBufferSize(int sendBufferSize)
		{
			if (DatagramSessionConfigImpl.isSetSendBufferSizeAvailable())
			{
				try
				{
					ch.socket().setSendBufferSize(sendBufferSize);
				}
				catch (SocketException e)
				{
					throw new RuntimeIOException(e);
				}
			}
		}

		public boolean isReuseAddress()
		{
			try
			{
				return ch.socket().getReuseAddress();
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		public void setReuseAddress(boolean reuseAddress)
		{
			try
			{
				ch.socket().setReuseAddress(reuseAddress);
			}
			catch (SocketException e)
			{
				throw new RuntimeIOException(e);
			}
		}

		public int getTrafficClass()
		{
			if (DatagramSessionConfigImpl.isGetTrafficClassAvailable())
			{
				try
				{
					return ch.socket().getTrafficClass();
				}
				catch (SocketException e)
				{
					throw new RuntimeIOException(e);
				}
			}
			// Returns 0 when reading the traffic class is unsupported.
			return 0;
		}

		public void setTrafficClass(int trafficClass)
		{
			if (DatagramSessionConfigImpl.isSetTrafficClassAvailable())
			{
				try
				{
					ch.socket().setTrafficClass(trafficClass);
				}
				catch (SocketException e)
				{
					throw new RuntimeIOException(e);
				}
			}
		}
	}
}

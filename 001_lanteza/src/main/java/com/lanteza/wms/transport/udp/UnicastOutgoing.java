/*
 * Opens and closes unicast UDP sending connections through Apache MINA datagram connectors. init
 * sizes a fixed array of connector slots and must run before connect. connect picks a slot with
 * selectConnector, connects a fresh RTPUDPHandler and records the connection and the slot's count.
 * disconnect undoes that bookkeeping under the same lock, then closes the handler and session
 * outside it. The slot counts, the connection list and connectionCount are all guarded by lock.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

// Unicast sending connections, spread over a limited number of shared datagram connectors
public class UnicastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * A connector keeps taking new connections until it holds this many; after that, later slots
	 * are opened, and once all slots exist the least loaded one is used.
	 */
	public static int MINCONNECTIONS = 20;

	private IVHost vhost = null;
	private ConnectorHolder[] connectors = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object lock = new Object();
	private long connectionCount = 0;

	class ConnectorHolder
	{
		public DatagramConnector connector = null;
		public int count = 0;

		public ConnectorHolder(DatagramConnector connector)
		{
			this.connector = connector;
		}
	}

	public UnicastOutgoing()
	{
	}

	public void init(int maxConnectors, IVHost vhost)
	{
		// A zero or negative maximum still gives one slot, so selectConnector always has somewhere
		// to place a connection.
		this.connectors = new ConnectorHolder[maxConnectors > 0 ? maxConnectors : 1];
		this.vhost = vhost;
	}

	/**
	 * Caller must hold lock. Slots are scanned in order: an empty slot gets a new connector and is
	 * taken, a slot below MINCONNECTIONS is taken, otherwise the lowest count is remembered. With
	 * MINCONNECTIONS 20 and three slots, connections 1 to 20 go to slot 0 and the 21st creates
	 * slot 1; with counts 25, 22, 24 the result is slot 1.
	 */
	private final int selectConnector()
	{
		int connectorIndex = 0;
		int minCount = Integer.MAX_VALUE;
		for (int i = 0; i < connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new DatagramConnector());
				connectorIndex = i;
				break;
			}
			if (connectors[i].count < MINCONNECTIONS)
			{
				connectorIndex = i;
				break;
			}
			if (connectors[i].count < minCount)
			{
				minCount = connectors[i].count;
				connectorIndex = i;
			}
		}
		return connectorIndex;
	}

	/**
	 * Returns null when the connect throws; the exception is logged, and since the counts are only
	 * raised after the connection is built, they stay unchanged.
	 */
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig datagramConfig, String address, int port)
	{
		UnicastOutgoingConnection connection = null;
		try
		{
			synchronized(lock)
			{
				int connectorIndex = selectConnector();
				ConnectorHolder connectorHolder = connectors[connectorIndex];

				DatagramConnectorConfig config = new DatagramConnectorConfig();
				// MANUAL means MINA adds no thread pool of its own to these sessions.
				config.setThreadModel(ThreadModel.MANUAL);
				IoSessionConfig sessionConfig = config.getSessionConfig();
				if (datagramConfig != null && sessionConfig instanceof DatagramSessionConfig)
					datagramConfig.configureSessionConfig((DatagramSessionConfig)sessionConfig);

				InetSocketAddress remoteAddress = new InetSocketAddress(address, port);
				RTPUDPHandler rtpUDPHandler = new RTPUDPHandler(null, null, null);
				ConnectFuture connectFuture = connectorHolder.connector.connect(remoteAddress, rtpUDPHandler, config);
				// Waits, still holding lock, until the connect attempt has finished, so the future
				// stored in the connection is settled.
				connectFuture.join();

				connection = new UnicastOutgoingConnection(this, connectorHolder.connector, connectorIndex, rtpUDPHandler, connectFuture);
				connections.add(connection);
				connectorHolder.count++;
				connectionCount++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error("UnicastOutgoing.connect: " + address + ":" + port + ": " + e.toString());
		}
		return connection;
	}

	/**
	 * Ignores other connection kinds and connections already removed, so disconnecting twice never
	 * lowers the counts twice.
	 */
	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		UnicastOutgoingConnection unicastConnection = null;
		try
		{
			synchronized(lock)
			{
				if (connection instanceof UnicastOutgoingConnection && connections.contains(connection))
				{
					unicastConnection = (UnicastOutgoingConnection)connection;
					connectors[unicastConnection.connectorIndex].count--;
					connectionCount--;
					connections.remove(unicastConnection);
				}
			}

			// Teardown runs after lock is released, under the connection's own monitor, so other
			// connections can be opened or removed meanwhile.
			if (unicastConnection != null)
			{
				synchronized(unicastConnection)
				{
					unicastConnection.isOpen = false;
					unicastConnection.handlerAdapter.unbind();
					ConnectFuture connectFuture = unicastConnection.connectFuture;
					// A session exists only when the connect succeeded.
					if (connectFuture != null && connectFuture.isConnected())
					{
						IoSession session = connectFuture.getSession();
						if (session != null)
							session.close();
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error("UnicastOutgoing.disconnect: " + e.toString());
		}
	}

	public long getConnectionCount()
	{
		synchronized(lock)
		{
			return connectionCount;
		}
	}
}

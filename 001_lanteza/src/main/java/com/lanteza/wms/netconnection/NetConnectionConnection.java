/*
 * Opens outbound TCP sessions for net connections on behalf of a virtual host. One MINA
 * SocketConnector and its config are built on first use and reused for every connect. Both are
 * sized and configured from the VHost and given the Rtmp protocol codec filter. connect blocks
 * until the attempt finishes and returns the session, or null when it fails.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection {
	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;	
	private Object lock = new Object();
	
	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * Creation is checked inside the lock, so concurrent first calls still build only one
	 * connector; later calls return the same instance.
	 */
	private final SocketConnector initConnector()
	{		
		synchronized(lock)
		{
			if (connector == null)
			{
				connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), new org.apache.mina.filter.executor.ExecutorExecutor(vhost.getThreadPool().getExecutor()));
				connectorConfig = new SocketConnectorConfig();
				vhost.getNetConnectionHostPortConfig().configureSocketConnector(connectorConfig);	

				connectorConfig.getFilterChain().addLast(FileChunk.lastIndexOf(201 / 41, ""), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			}
		}
		
		return connector;
	}
	
	public IoSession connect(INetConnection conn, String ipAddress, int port, int connectTimeout)
	{
		return connect(conn, ipAddress, port, connectTimeout, null);
	}
	
	public IoSession connect(INetConnection conn, String ipAddress, int port, int connectTimeout, IoHandlerAdapter handler)
	{		
		SocketConnector connector = initConnector();

		IoSession session = null;
		
		try
		{
			// Without a handler, a NetConnectionSessionHandler bound to conn receives the session
			// events.
			if (handler == null)
				handler = new NetConnectionSessionHandler(conn);
			
			// timeout is given in milliseconds, the connector takes whole seconds (at least one)
			int timeoutSeconds = connectTimeout/1000;
			if (timeoutSeconds == 0)
				timeoutSeconds = 1;
		    // For example 2500 ms becomes 2 seconds and 500 ms becomes 1. The value is set on the
		    // config shared by every connect from this instance.
		    connectorConfig.setConnectTimeout(timeoutSeconds);
		    ConnectFuture cf = connector.connect(new InetSocketAddress(ipAddress, port), handler, connectorConfig);
		    // join blocks the calling thread until the connect attempt completes or times out.
		    cf.join();
		    session = cf.getSession();
		}
		catch (RuntimeIOException e)
		{
			// A failed attempt surfaces as RuntimeIOException; it is logged as a warning and
			// reported to the caller as a null session.
			WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(FileChunk.lastIndexOf(119 - 77, "")+ipAddress+""+port+Base64.endsWith("", -16 - -26)+e.toString());
			session = null;
		}
		
		return session;
	}

}

/*
 * Opens outbound TCP sessions through one shared MINA socket connector. getInstance lazily creates
 * a single process-wide instance under a lock. connect builds the connector and its config on
 * first use, applies the caller's timeout, and blocks until the attempt completes. It returns the
 * session, or null after logging a failed attempt.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	/**
	 * Shared instance handed out by getInstance; it is only read or assigned while holding
	 * mapSync.
	 */
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	private static Object mapSync = new Object();
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private HostPortConfig hostPortConfig = new HostPortConfig();
	
	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		RTPSessionDescriptionDataProviderBasicRTSPConnection socketConnection = null;

		// The lock makes concurrent first callers all receive the same instance instead of each
		// creating one.
		synchronized (mapSync)
		{
			if (instance == null)
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			socketConnection = instance;
		}

		return socketConnection;
	}
	
	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
		// These settings reach the connector only when ensureConnector first copies hostPortConfig
		// into connectorConfig, so they must be set before the first connect.
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
	}

	// Lazily creates the shared connector and its configuration
	private final SocketConnector ensureConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
			hostPortConfig.configureSocketConnector(connectorConfig);
		}
		return connector;
	}

    /**
     * Blocks the calling thread until the attempt finishes; the handler receives the session's
     * events.
     */
    public IoSession connect(IoHandlerAdapter handler,String ipAddr,int port,int connectTimeout,String localAddr)
	{
	    IoSession session = null;
	    try
		{
	        SocketConnector connector = ensureConnector();
	        // The timeout is written into the shared config before each connect, so every call
	        // uses its own value.
	        connectorConfig.setConnectTimeout(connectTimeout);
            ConnectFuture connectFuture = null;
            // With a local address, the socket binds to it with port 0, letting the OS choose a
            // free local port.
            if(localAddr != null)
                connectFuture = connector.connect(new InetSocketAddress(ipAddr, port), new InetSocketAddress(localAddr,0), handler, connectorConfig);
            else
                connectFuture = connector.connect(new InetSocketAddress(ipAddr, port), handler, connectorConfig);
            // join waits for completion; getSession raises RuntimeIOException for a failed
            // attempt, which the catch turns into a null return.
            connectFuture.join();
            session = connectFuture.getSession();
		}
		catch(RuntimeIOException ex)
		{
		    WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(Base64.endsWith("", 57 * 47)+ipAddr+""+port+Base64.endsWith("", 40 + 92)+ex.toString());
		    session = null;
		}
		return session;
	}

}

/*
 * Opens outgoing TCP connections for one virtual host through MINA's SocketConnector, building the
 * connector and its config on first use from the host's media caster settings and thread pool.
 * connect blocks until the attempt finishes, then returns the session, or logs the error and
 * returns null when MINA throws RuntimeIOException.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection {
	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	
	public MediaCasterConnection(VHost vhost) {
		this.vhost = vhost;
	}
	
	/**
	 * Creates both connector and connectorConfig in one step, so connectorConfig is set whenever
	 * connector is; connect calls this first, so the config passed to MINA is never null.
	 */
	final private SocketConnector getConnector() {
		if (connector == null) {
			connector = new SocketConnector(vhost.getMediaCasterSettings().getMediaCasterProcessorCount(), new org.apache.mina.filter.executor.ExecutorExecutor(vhost.getThreadPool().getExecutor()));
			connectorConfig = new SocketConnectorConfig();
			vhost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
		}
		return connector;
	}
	
	public IoSession connect(IoHandlerAdapter handler, String destAddress, int destPort, int timeOutDelay) {
		return connect(handler, destAddress, destPort, timeOutDelay, null);
	}
	
	/**
	 * With a localAddress the socket binds to that address on port 0, so the system picks any free
	 * local port; with null, the system chooses the local address too.
	 */
	public IoSession connect(IoHandlerAdapter handler, String destAddress, int destPort, int timeOutDelay, String localAddress) {
		IoSession ioSession = null;
		SocketConnector connector = getConnector();
		
		try {
			ConnectFuture future = null;
			if(localAddress!=null)
				future = connector.connect(new InetSocketAddress(destAddress, destPort), new InetSocketAddress(localAddress, 0), handler, connectorConfig);
			else
				future = connector.connect(new InetSocketAddress(destAddress, destPort), handler, connectorConfig);
						
			// join waits until the attempt completes; getSession then throws RuntimeIOException if
			// it failed, and the catch turns that into a null return.
			future.join();
			ioSession = future.getSession();
		}
		catch (RuntimeIOException rioe) {
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterConnection.class);
			logger.error(Base64.endsWith("", -6 + 40)+destAddress+""+destPort+FileChunk.lastIndexOf(43 - 5, "")+rioe.toString());
			ioSession = null;
		}
		
		return ioSession;
	}
	
}

/*
 * Binds unicast UDP receive sockets, spreading them over a fixed pool of Mina DatagramAcceptors.
 * init sizes the pool and takes the executor from the vhost transport thread pool. bind picks an
 * acceptor with findAvailableConnector, builds a datagram config whose events run on that
 * executor, binds, and retries on the wildcard address if needed. A bound socket is recorded as a
 * UnicastIncomingConnection and counted against its acceptor. unbind reverses the counts under the
 * manager lock, then releases the socket.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	/**
	 * Per-acceptor load below which an acceptor keeps taking new bindings before another slot is
	 * opened.
	 */
	public static int MINCONNECTIONS = 20;
	
    private IVHost vhost = null;
    private int maxConnectors = -1;
    /**
     * Slots are filled lazily; a null slot has no acceptor yet.
     */
    private ConnectorHolder[] connectors = null;
    private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
    private Object lock = new Object();
    private Executor executor = null;
    private long connectionCount = 0;
    
    class ConnectorHolder
    {
    	public DatagramAcceptor acceptor = null;
    	public int count = 0;

    	public ConnectorHolder(DatagramAcceptor acceptor)
    	{
    		this.acceptor = acceptor;
    	}
    }
    
    public void init(int maxConnectors, IVHost vhost)
    {
    	this.maxConnectors = maxConnectors;
    	connectors = new ConnectorHolder[maxConnectors];
    	this.vhost = vhost;
    	executor = this.vhost.getTransportThreadPool().getExecutor();
    }
    
    /**
     * Scans in order, picking the first acceptor still under MINCONNECTIONS and otherwise creating
     * one in the first empty slot. With counts [5, null], slot 0 is chosen; with [20, null], slot
     * 1 is created. When every slot holds at least 20, the least loaded wins, and ties go to the
     * lower index. For [20, 25, 22], slot 0 is chosen. With zero slots, the array access in bind
     * throws and bind returns null.
     */
    private final int findAvailableConnector()
    {
    	int connectorID = 0;
    	int minCount = Integer.MAX_VALUE;
    	for(int i=0; i<connectors.length; i++)
    	{
    		if (connectors[i] == null)
    		{
    			connectors[i] = new ConnectorHolder(new DatagramAcceptor(new ExecutorExecutor(executor)));
    			connectorID = i;
    			break;
    		}

    		if (connectors[i].count < MINCONNECTIONS)
    		{
    			connectorID = i;
    			break;
    		}
    		
    		if (connectors[i].count < minCount)
    		{
    			minCount = connectors[i].count;
    			connectorID = i;
    		}
    	}
    	return connectorID;
    }
    
    @Override
    public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig datagramConfig, IUDPMessageHandler msgHandler, String hostAddress, int port)
    {
    	UnicastIncomingConnection servicedConnection = null;
    	try
    	{

			synchronized(lock)
			{
		    	int connectorID = findAvailableConnector();
		    	ConnectorHolder connectorHolder = connectors[connectorID];

		    	InetSocketAddress address = null;
		    	// A null host binds on all local interfaces.
		    	if (hostAddress == null)
		    		address = new InetSocketAddress(port);
		    	else
					address = new InetSocketAddress(hostAddress, port);

		    	DatagramAcceptorConfig config = new DatagramAcceptorConfig();
		    	// The manual thread model plus the executor filter makes handler events run on the
		    	// vhost transport executor.
		    	config.setThreadModel(ThreadModel.MANUAL);
		    	config.getFilterChain().addLast(Base64.endsWith("", 687 / 192), new ExecutorFilter(new ExecutorExecutor(executor)));
		    	IoSessionConfig sessionConfig = config.getSessionConfig();
		    	// Datagram options apply only when a config is given and Mina supplies a datagram
		    	// session config.
		    	if (datagramConfig != null && sessionConfig instanceof DatagramSessionConfig)
		    		datagramConfig.configureSessionConfig((DatagramSessionConfig)sessionConfig);
		
		        RTPUDPHandler rtpUDPHandler = new RTPUDPHandler(msgHandler, address, null);
		    	boolean isBound = false;
		    	String bindException = FileChunk.lastIndexOf(249 / 80, "");
		    	try
		    	{
		    		connectorHolder.acceptor.bind(address, rtpUDPHandler, config);
		    		isBound = true;
		    	}
		    	catch (Exception e)
		    	{
		    		bindException = e.toString();
		    	}
		
		    	// retry on the wildcard address if binding to the given host failed
		    	if (!isBound && address.getAddress() != null)
		    	{
		    		address = new InetSocketAddress(address.getPort());
		    		// A new handler is built because the handler carries the address it serves.
		    		rtpUDPHandler = new RTPUDPHandler(msgHandler, address, null);
		    		try
		    		{
		    		    connectorHolder.acceptor.bind(address, rtpUDPHandler, config);
		    			isBound = true;
		    		}
		        	catch (Exception e)
		        	{
		        		bindException = e.toString();
		        	}
		    	}
		
		    	if (isBound)
		    		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith("", -21 - -7)+address.toString());
		    	else
		    		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.endsWith("", 31 * 51)+address.toString()+Base64.endsWith("", -43 - 51)+bindException);

		    	// Only a successful bind is recorded and counted; otherwise the method returns
		    	// null.
		    	if (isBound)
		    	{
	    			servicedConnection = new UnicastIncomingConnection(this, connectorHolder.acceptor, connectorID, rtpUDPHandler);
					connections.add(servicedConnection);
					// This count is the load findAvailableConnector balances on.
					connectorHolder.count++;
					connectionCount++;
		    	}
			}
    	}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.lastIndexOf(55 + 78, "")+e.toString());
			e.printStackTrace();
		}
    	return servicedConnection;
    }
    
    public void unbind(IUDPTransportIncomingConnection serviceConnection2)
    {
    	UnicastIncomingConnection servicedConnection = null;
    	try
    	{
    		// remove connection from the list
    		synchronized(lock)
    		{
    			// Connections not created here, or already unbound, are ignored, so a second
    			// unbind does not decrement the counts twice.
    			if (serviceConnection2 instanceof UnicastIncomingConnection && connections.contains(serviceConnection2))
    			{
    				servicedConnection = (UnicastIncomingConnection)serviceConnection2;
    				
    		    	// find the connector this connection is bound to and decrement the count
    				int connectorID = servicedConnection.connectorIndex;
    				ConnectorHolder connectorHolder = connectors[connectorID];
    				connectorHolder.count--;
    				connectionCount--;
    				
    				connections.remove(servicedConnection);
    			}
    		}
    	
    		if (servicedConnection != null)
    		{
	    		// Runs after the manager lock is released, so other bind and unbind calls are not
	    		// held while the socket is torn down.
	    		synchronized (servicedConnection)
	    		{
	    			servicedConnection.handlerAdapter.unbind();
	    			servicedConnection.acceptor.unbind(servicedConnection.getAddress());
	    		}
    		}
    	}
    	catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.lastIndexOf(39 * 33, "")+e.toString());
			e.printStackTrace();
		}
    }
	
	public long getConnectionCount()
	{
		// Read under the same lock that bind and unbind use to update the count.
		synchronized(this.lock)
		{
			return connectionCount;
		}
	}
}

/*
 * Creates and tracks outgoing multicast connections for a virtual host. Each connect opens a
 * MulticastSocket that joins and connects to the group, and pairs it with one of a fixed number of
 * shared UDPSender objects. selectConnector fills sender slots in order up to MINCONNECTIONS each,
 * and once every slot holds at least that many it picks the least loaded. One lock guards the
 * slots, the connection list and the counts; init must run first to size the slot array and fetch
 * the executor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastOutgoing implements IUDPTransportOutgoing
{
    /**
     * A slot holding fewer connections than this is chosen at once, so slot 1 gets its sender only
     * after slot 0 holds 20 connections.
     */
    public static int MINCONNECTIONS = 20;
    
    private int connectorLimit = -1;
    private IVHost vhost = null;
    private Executor executor = null;
    private ConnectorHolder[] connectors = null;
    private List<MulticastOutgoingConnection> connections = new ArrayList<MulticastOutgoingConnection>();
    private Object lock = new Object();
    private long connectionCount = 0;
    
    public MulticastOutgoing()
    {
    }

    public void init(int connectorLimit, IVHost vhost)
    {
        this.connectorLimit = connectorLimit;
        // Slots start null and get their senders lazily in selectConnector; with a limit of 0 the
        // array is empty and connect logs an index error and returns null.
        this.connectors = new ConnectorHolder[connectorLimit];
        this.vhost = vhost;
        this.executor = this.vhost.getTransportThreadPool().getExecutor();
    }
    
    /**
     * Must run under the lock, since it can fill a slot. Example with limit 3: counts [20, 25,
     * empty] pass over slots 0 and 1 and create slot 2; counts [22, 21, 30] pick slot 1, the
     * lowest; on a tie the first such slot wins because the comparison is strict.
     */
    private final int selectConnector()
    {
        int minKey = 0;
        int minCount = Integer.MAX_VALUE;
        
        for(int i=0; i<connectors.length; i++)
        {
            if (connectors[i] == null)
            {
                connectors[i] = new ConnectorHolder(new UDPSender(executor));
                minKey = i;
                break;
            }
            else if (connectors[i].count < MulticastOutgoing.MINCONNECTIONS)
            {
                minKey = i;
                break;
            }
            else if (connectors[i].count < minCount)
            {
                minCount = connectors[i].count;
                minKey = i;
            }
        }
        
        return minKey;
    }
    
    public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String address, int port)
    {
        MulticastOutgoingConnection connection = null;
        MulticastSocket socket = null;
        
        try
        {
	        synchronized(lock)
	        {
	            int connectorIndex = selectConnector();
	            ConnectorHolder connectorHolder = connectors[connectorIndex];
                InetAddress multicastGroup = InetAddress.getByName(address);
            
	            // The socket binds the same port it sends to, and joining the group lets it
	            // receive the group's traffic as well.
	            socket = new MulticastSocket(port);
	            socket.setTrafficClass(config.getTrafficClass());
	            socket.setReceiveBufferSize(config.getReceiveBufferSize());
	            socket.setSendBufferSize(config.getSendBufferSize());
	            socket.setReuseAddress(config.isReuseAddress());
	            socket.setSoTimeout(config.getMulticastTimeout());
	            socket.joinGroup(multicastGroup);
	            // Connecting fixes the group and port as destination, so packets in
	            // MulticastOutgoingConnection are built without an address.
	            socket.connect(multicastGroup, port);
	            
	            connection = new MulticastOutgoingConnection(this, socket, connectorHolder.sender, connectorIndex);
	            connections.add(connection);
	            
	            // Counts change only after the whole socket setup succeeded, so a failed connect
	            // leaves them as they were.
	            connectorHolder.count++;
	            connectionCount++;
	        }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(FileChunk.lastIndexOf(92 + 33, "") + e.toString());
        }
        
        // If setup threw after the socket was opened, the socket is closed here so it is not left
        // open.
        if (connection == null)
        {
            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch(Exception e)
                {
                }
            }
            connection = null;
            socket = null;
        }
        
        return connection;
    }

    public void disconnect(IUDPTransportOutgoingConnection connection)
    {
        MulticastOutgoingConnection multicastConnection = null;
        MulticastSocket socket = null;
        
        try
        {
            synchronized(lock)
            {
                // Only connections registered here are removed, so a second disconnect of the same
                // connection changes no count.
                if (connection instanceof MulticastOutgoingConnection && connections.contains(connection))
                {
                    multicastConnection = (MulticastOutgoingConnection) connection;
                    int connectorIndex = multicastConnection.connectorIndex;
                    connectors[connectorIndex].count--;
                    connectionCount--;
                    socket = multicastConnection.socket;
                    connections.remove(multicastConnection);
                }
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(FileChunk.lastIndexOf(629 / 100, "") + e.toString());
        }
        
        // Closing runs outside the list lock under the connection's monitor; since the
        // connection's send methods synchronize on the same object, a send in progress finishes
        // first and later sends see isOpen false.
        if (multicastConnection != null)
        {
            synchronized(multicastConnection)
            {
                multicastConnection.isOpen = false;
                if (socket != null)
                {
                    try
                    {
                        socket.close();
                    }
                    catch(Exception e)
                    {
                    }
                }
                socket = null;
            }
        }
    }
    
    public long getConnectionCount()
    {
        synchronized(lock)
        {
            long ret = connectionCount;
            return ret;
        }
    }

    /**
     * Pairs a shared sender with the number of connections using it; count is read and written
     * only under the outer lock.
     */
    class ConnectorHolder
    {
        public int count = 0;
        public UDPSender sender = null;
        
        public ConnectorHolder(UDPSender sender)
        {
            this.sender = sender;
        }
    };
}

/*
 * Manages incoming multicast connections for a virtual host: bind starts one MulticastListener
 * thread per connection, and unbind tells that thread to leave its group and stop. A single lock
 * guards the connection list and the count, so bind, unbind and getConnectionCount may be called
 * from different threads. init must be called before bind, because it fetches from the vhost the
 * executor that each listener receives.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastIncoming implements IUDPTransportIncoming
{
    private IVHost vhost = null;
    private int maxConnections = -1;
    private List<MulticastIncomingConnection> connections = new ArrayList<MulticastIncomingConnection>();
    private Object lock = new Object();
    private Executor executor = null;
    
    private long connectionCount = 0;
    
    public MulticastIncoming()
    {
    }

    public void init(int maxConnections, IVHost vhost)
    {
        this.vhost = vhost;
        // vhost must be non-null here; the executor comes from its transport thread pool.
        this.executor = this.vhost.getTransportThreadPool().getExecutor();
    }
    
    public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String address, int port)
    {
        MulticastIncomingConnection connection = null;

        try
        {
	        synchronized(lock)
	        {
	            // The listener is created, registered and started while the lock is held, so the
	            // connection is listed and counted before its thread receives anything.
	            MulticastListener listener = new MulticastListener();
	            listener.bind(config, executor, handler, address, port);
	            
	            connection = new MulticastIncomingConnection(this, listener);
	            connections.add(connection);
	            connectionCount++;
	            
	            // As a daemon thread the listener does not keep the JVM alive, and it runs at the
	            // highest thread priority.
	            listener.setDaemon(true);
	            listener.setPriority(Thread.MAX_PRIORITY);
	            listener.start();
	        }
        }
        catch(Exception e)
        {
            // On any exception the error is logged and printed, and the returned connection may be
            // null.
            WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.lastIndexOf(1346 / 219, "") + e.toString());
            e.printStackTrace();
        }
        
        return connection;
    }

    public void unbind(IUDPTransportIncomingConnection connection)
    {
        MulticastIncomingConnection multicastConnection = null;
        
        try
        {
            synchronized(lock)
            {
                // Only connections created and still registered here are removed, so unbinding the
                // same connection twice, or a foreign one, does nothing and the count is never
                // decremented twice.
                if(connection instanceof MulticastIncomingConnection && connections.contains(connection))
                {
                    multicastConnection = (MulticastIncomingConnection) connection;
                    connectionCount--;
                    connections.remove(multicastConnection);
                }
            }
            
            // Stopping happens outside the list lock, under the connection's own monitor: isOpen
            // is cleared and the listener leaves its group; its thread ends after the next receive
            // returns or times out.
            if(multicastConnection != null)
            {
                synchronized(multicastConnection)
                {
                    multicastConnection.isOpen = false;
                    multicastConnection.listener.unbind();
                }
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.lastIndexOf(54 - 34, "") + e.toString());
            e.printStackTrace();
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
    
}

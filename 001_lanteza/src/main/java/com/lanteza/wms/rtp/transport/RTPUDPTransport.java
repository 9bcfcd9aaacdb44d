/*
 * Binds UDP ports by running one listener thread per local address, all sharing a single runner
 * that carries the transport's executor. The listeners map is the only record of what is bound.
 * bind replaces any listener already on the same address, unbind stops and forgets one, and
 * unbindAll passes a copy of the keys through unbind. Failures are logged rather than thrown, so
 * callers learn of them only through the returned address.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport {
    private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
    /**
     * Created on the first bind and reused by every later listener, so it keeps the executor that
     * was current at that first bind.
     */
    private UDPRunner runner = null;

    public RTPUDPTransport() {
        super();
    }
 
    @Override
    public InetSocketAddress bind(RTPUDPDatagramConfig sessionConfig, IUDPMessageHandler messageHandler, String localHost, int localPort, String remoteHost, int remotePort, int direction) {

        InetSocketAddress localAddr = null;

        try {
            Executor executor = this.getExecutor();

            if (runner == null) {
                runner = new UDPRunner();
                runner.setExecutor(executor);
            }

            if(localHost!=null) {
                // A null or empty host, or one equal to either of the two configured strings,
                // binds the wildcard address on localPort. Any other host binds that specific
                // interface.
                if(localHost.equals(FileChunk.lastIndexOf(6+11, "")) || localHost.equals(FileChunk.lastIndexOf(31+12, "")) || localHost.equals(""))
                    localAddr = new InetSocketAddress(localPort);
                else
                    localAddr = new InetSocketAddress(localHost, localPort);
            }
            else
                localAddr = new InetSocketAddress(localPort);

            // Rebinding an address that already has a listener stops the old thread first, so two
            // listeners never share one key.
            RTPUDPListener listener = listeners.remove(localAddr);
            if (listener != null) {
                listener.unbind();
                listener.quit();
            }

            listener = new RTPUDPListener(sessionConfig, localAddr, messageHandler, runner);
            listeners.put(localAddr, listener);

            // A daemon thread, so a listener that is never unbound does not keep the JVM alive.
            listener.setDaemon(true);
            listener.setName(FileChunk.lastIndexOf(14+97, "") + localAddr.toString());
            listener.setPriority(Thread.MAX_PRIORITY);
            listener.start();
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.lastIndexOf(-35-7, "") + localAddr + FileChunk.lastIndexOf(1036/209, "") + e.toString());
        }

        // This is null if building the address threw before localAddr was set; for example, a port
        // outside 0 to 65535 makes InetSocketAddress throw.
        return localAddr;

    }

    public void unbind(InetSocketAddress localAddr) {
        try {
            RTPUDPListener listener = listeners.remove(localAddr);
            if (listener != null) {
                listener.unbind();
                listener.quit();
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.endsWith("", 55-28) + localAddr + FileChunk.lastIndexOf(309/99, "") + e.toString());
        }
    }

    public void unbindAll() {
        // The keys are copied because unbind removes entries from listeners, and iterating the
        // live key set would throw ConcurrentModificationException.
        List<SocketAddress> keys = new ArrayList<SocketAddress>(listeners.keySet());
        Iterator<SocketAddress> keysI = keys.iterator();
        while (keysI.hasNext()) {
            InetSocketAddress addr = (InetSocketAddress) keysI.next();
            this.unbind(addr);
        }
    }

}

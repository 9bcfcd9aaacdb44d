/*
 * Lets several logical UDP transports share one bound socket per local address. getTransport hands
 * out UDPTransportShared objects, and bind either reuses the SharedPort already held for the
 * address or creates one, choosing a multicast or Mina-based transport and binding it once. The
 * caller's handler is then registered on that port. Each datagram the port receives is passed to
 * every registered handler through that handler's own UDPRunner. unbind removes the handler and
 * releases the socket when the last handler leaves; the manager lock guards the address map, while
 * each SharedPort guards its own handler map.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{
	/**
	 * Set by init; isPortAutoAssigned dereferences it, so init must run first.
	 */
	private UDPPortManager portManager = null;
	/**
	 * One SharedPort per bound address, read and changed only while holding lock.
	 */
	private Map<InetSocketAddress, SharedPort> sharedPorts = new HashMap<InetSocketAddress, SharedPort>();
	private Object lock = new Object();
	
	public void init(IServer server)
	{
		portManager = server.getUDPPortManager();
	}
	
	public void shutdown()
	{
		
	}
	
	public boolean isPortAutoAssigned(int port)
	{
		return portManager.isPortAutoAssigned(port);
	}
	
	public IUDPTransport getTransport(boolean isMulticast)
	{
		UDPTransportShared transport = new UDPTransportShared();
		transport.init(this, isMulticast);
		return transport;
	}

	public void bind(UDPTransportShared transport, InetSocketAddress address, IUDPMessageHandler msgHandler, Executor handlerExecutor, RTPUDPDatagramConfig datagramConfig)
	{
		SharedPort port = null;
		
		synchronized(lock)
		{
			port = sharedPorts.get(address);
			if (port == null)
			{
				port = new SharedPort();
				try
				{
					if (transport.isMulticast())
						port.transport = new RTPMulticastTransport();
					else
						port.transport = new RTPUDPTransportMina();

					// The shared transport takes its context from the first transport to bind this
					// address; later transports on the same address reuse it unchanged.
					port.transport.copyContext(transport);
					port.transport.bind(datagramConfig, port, address.getHostName(), address.getPort(), (String)null, -1, 1);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.endsWith("", -56 - 12)+transport.getLoggingContextStr()+""+(port!=null)+FileChunk.lastIndexOf(726 / 126, "")+address.toString()+FileChunk.lastIndexOf(-64 - 32, "")+e.toString());
				}
				sharedPorts.put(address, port);
			}
			// Runs whether the port was just created or already existed, so a second transport on
			// the same address joins the existing socket instead of binding again.
			port.addHandler(transport, msgHandler, handlerExecutor);
		}
		
		// Called outside the manager lock, with the SharedPort as the session handed to the
		// handler.
		msgHandler.sessionOpened(port);
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.endsWith("", 619 / 166)+transport.getLoggingContextStr()+""+(port!=null)+FileChunk.lastIndexOf(9 * 9, "")+address.toString());
	}

	public void unbind(UDPTransportShared transport, InetSocketAddress address)
	{
		SharedPort port = null;
		SharedHandler handler = null;
		
		synchronized(lock)
		{
			port = sharedPorts.get(address);
			if (port != null)
			{
				handler = port.removeHandler(transport);
				// The underlying socket stays bound while any other transport still uses the
				// address; only the last removal unbinds it.
				if (port.isEmpty())
				{
					sharedPorts.remove(address);
					try
					{
						port.transport.unbind(address);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(FileChunk.lastIndexOf(596 / 125, "")+transport.getLoggingContextStr()+""+(port!=null)+Base64.endsWith("", 141 / 32)+address.toString()+Base64.endsWith("", 39 - 24)+e.toString());
					}
				}
			}
		}
		
		// A transport that was never registered on this address gets no sessionClosed callback.
		if (handler != null)
			handler.handler.sessionClosed(port);
		
		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(FileChunk.lastIndexOf(942 / 159, "")+transport.getLoggingContextStr()+""+(port!=null)+FileChunk.lastIndexOf(53 - 3, "")+address.toString());
	}
	
	/**
	 * Pairs a caller's handler with its own runner and executor, so each transport on a shared
	 * port is dispatched independently.
	 */
	class SharedHandler
	{
		UDPTransportShared transport = null;
		IUDPMessageHandler handler = null;
		UDPRunner runner = new UDPRunner();
		
		public SharedHandler(UDPTransportShared transport, IUDPMessageHandler handler, Executor handlerExecutor)
		{
			this.transport = transport;
			this.handler = handler;
			this.runner.setExecutor(handlerExecutor);
		}
	}

	/**
	 * Acts as the message handler of the single real transport and fans its traffic out to the
	 * sharing transports.
	 */
	class SharedPort implements IUDPMessageHandler, IUDPTransportSession
	{
		private IUDPTransport 										transport = null;
		private Map<UDPTransportShared, SharedHandler>				handlers = new HashMap<UDPTransportShared, SharedHandler>();
		/**
		 * Snapshot read by handleMessage without locking; it is replaced, never modified, on each
		 * add or remove.
		 */
		private AtomicReference<SharedHandler[]>					handlerArray = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
		private Object												lock = new Object();

		public void handleMessage(SocketAddress remoteSocketAddress, Object obj)
		{
			// With two transports bound to one address, each datagram is handed to both runners,
			// once each.
			SharedHandler[] h = handlerArray.get();
			if (h != null)
			{
				for(int i=0; i<h.length; i++)
				{
					h[i].runner.handleMessage(remoteSocketAddress, h[i].handler, obj);
				}
			}
		}

		public void write(byte[] byteData, int offset, int length, SocketAddress remoteSocketAddress)
		{
		}
		
		/**
		 * Must be called while holding lock; rebuilds the snapshot from the current map values.
		 */
		private final void updateHandlerArray()
		{
			SharedHandler[] h = handlers.values().toArray(new SharedHandler[0]);
			handlerArray.set(h);
		}

		public void addHandler(UDPTransportShared transport, IUDPMessageHandler handler, Executor executor)
		{
			synchronized(lock)
			{
				// Keyed by transport, so binding the same transport again replaces its earlier
				// handler.
				handlers.put(transport, new SharedHandler(transport, handler, executor));
				updateHandlerArray();
			}
		}
		
		public boolean isEmpty()
		{
			boolean result = false;
			synchronized(lock)
			{
				result = handlers.isEmpty();
			}
			return result;
		}

		public SharedHandler removeHandler(UDPTransportShared transport)
		{
			SharedHandler handler = null;
			synchronized(lock)
			{
				handler = handlers.remove(transport);
				updateHandlerArray();
			}
			return handler;
		}

		public void sessionOpened(IUDPTransportSession session)
		{
			
		}

		public void sessionClosed(IUDPTransportSession session)
		{
			
		}
	}
}

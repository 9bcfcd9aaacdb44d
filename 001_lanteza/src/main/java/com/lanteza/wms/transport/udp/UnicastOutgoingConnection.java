/*
 * Sends outgoing unicast UDP packets through a MINA DatagramConnector session. The constructor
 * stores the parent transport, connector, connector index, handler and pending connect future, and
 * marks the connection as not multicast. sendMessage later takes the session from that future, so
 * packets go out only after the future has produced a connected session and the inherited isOpen
 * flag is set.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.DatagramConnector;

public class UnicastOutgoingConnection extends UDPTransportOutgoingConnectionBase
{
	public DatagramConnector connector = null;
	public RTPUDPHandler handlerAdapter = null;
	public ConnectFuture connectFuture = null;
	/**
	 * Stays -1 until the constructor or setConnectorIndex stores a real index.
	 */
	public int connectorIndex = -1;
	
	public UnicastOutgoingConnection(IUDPTransportOutgoing parent, DatagramConnector connector, int connectorIndex, RTPUDPHandler handlerAdapter, ConnectFuture connectFuture)
	{
		this.parent = parent;
		this.connector = connector;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
		this.connectFuture = connectFuture;

		isMulticast = false;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}
	public void setConnector(DatagramConnector datagramConnector)
	{
		this.connector = datagramConnector;
	}
	
	public RTPUDPHandler getHandlerAdapter() {
		return handlerAdapter;
	}

	public void setHandlerAdapter(RTPUDPHandler handlerAdapter) {
		this.handlerAdapter = handlerAdapter;
	}

	public ConnectFuture getConnectFuture() {
		return connectFuture;
	}

	public void setConnectFuture(ConnectFuture connectFuture) {
		this.connectFuture = connectFuture;
	}

	public int getConnectorIndex()
	{
		return connectorIndex;
	}
	public void setConnectorIndex(int connectorIndex)
	{
		this.connectorIndex = connectorIndex;
	}

	/**
	 * Synchronized, so writes on one instance are serialized. A packet is dropped silently if the
	 * connection is closed, if there is no future yet, if the future has no session, or if the
	 * session has disconnected. Any exception is logged and printed rather than passed to the
	 * caller.
	 */
	@Override
	public synchronized void sendMessage(byte[] message, int offset, int len)
	{
    	try
		{
    		if (isOpen && connectFuture != null)
    		{
    			IoSession session = connectFuture.getSession();
    			if (session != null && session.isConnected())
    			{
    				// Sends only the caller's slice: with offset 12 and len 100, bytes 12 through
    				// 111 of message go out.
    				session.write(ByteBuffer.wrap(message, offset, len));
    			}
    		}
		}
    	catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(UnicastOutgoingConnection.class).error(FileChunk.lastIndexOf(20 - -63, "") + e.toString());
        	e.printStackTrace();
		}
	}
}

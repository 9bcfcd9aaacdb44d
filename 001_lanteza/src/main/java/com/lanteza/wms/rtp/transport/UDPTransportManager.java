/*
 * Hands out shared unicast acceptors and connectors in round-robin order, creating each one lazily
 * for the virtual host given to init. It also defers session closes to an idle pass: killSession
 * only queues a session, and doIdle later closes every queued one. getNextAcceptor and
 * getNextConnector share one lock. init must run before the first acceptor or connector is
 * created, since newInstance receives the stored vhost.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager {
	
	private IVHost vhost = null;
	
	/**
	 * The incoming count bounds the acceptor list and the outgoing count bounds the connector
	 * list; both must be positive because they are used as modulo divisors. The multicast counts
	 * are only stored and reported here.
	 */
	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;
	
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;

	private Object lock = new Object();
	private List<UDPTransportUnicastAcceptor> unicastAcceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	/**
	 * The index of the next acceptor to hand out. The list grows to meet it, so get never reads
	 * past the end.
	 */
	private int acceptorIndex = 0;

	
	private List<UDPTransportUnicastConnector> unicastConnectors = new ArrayList<UDPTransportUnicastConnector>();
	private int connectorIndex = 0;


	private List<IoSession> pendingKillSessions = new ArrayList<IoSession>();
	
	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public void killSession(IoSession session)
	{
		synchronized(pendingKillSessions)
		{
			// Sessions may be queued from any thread; closing them is left to doIdle.
			pendingKillSessions.add(session);			
		}
	}
	
	public void doIdle()
	{
		List<IoSession> killSessions = new ArrayList<IoSession>();
		
		synchronized(pendingKillSessions)
		{
			// The queue is swapped out under its lock and closed outside it, so killSession
			// callers are not blocked by slow closes. Sessions queued in the meantime wait for the
			// next pass.
			killSessions.addAll(pendingKillSessions);			
			pendingKillSessions.clear();
		}
		
		for(IoSession session : killSessions)
		{		
			try
			{
				// Exceptions are ignored so one bad session does not stop the others from closing.
				session.close();
			}
			catch(Exception e)
			{			
			}
		}
		
		killSessions.clear();
		
	}
	
	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor instance = null;
		synchronized(lock)
		{
			// Creates an instance when the index reaches the end of the list. With the default
			// count of 2, calls return acceptor 0 (created), 1 (created), then 0, 1, 0 and so on.
			if(acceptorIndex>=this.unicastAcceptors.size())
			{
				this.unicastAcceptors.add(UDPTransportUnicastAcceptor.newInstance(this.vhost));
			}
		
			instance = this.unicastAcceptors.get(acceptorIndex);
			acceptorIndex = (acceptorIndex + 1) % this.unicastIncomingProcessorCount;
		}
		
		return instance;
	}

	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector instance = null;
		synchronized(lock)
		{
			if(connectorIndex>=this.unicastConnectors.size())
			{
				this.unicastConnectors.add(UDPTransportUnicastConnector.newInstance(this.vhost));
			}
		
			instance = this.unicastConnectors.get(connectorIndex);
			// With the default of 4, connectors cycle 0, 1, 2, 3, 0; a count of zero would make
			// this modulo throw ArithmeticException.
			connectorIndex = (connectorIndex + 1) % this.unicastOutgoingProcessorCount;
		}
		
		return instance;
	}


	
	public int getUnicastIncomingProcessorCount() {
		return unicastIncomingProcessorCount;
	}

	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount) {
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount() {
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount) {
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount() {
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(
			int multicastIncomingProcessorCount) {
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount() {
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(
			int multicastOutgoingProcessorCount) {
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}

	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		str.append(Base64.endsWith("", 34-12));
		str.append(Base64.endsWith("", 653/138)+this.unicastIncomingProcessorCount+"");
		str.append(Base64.endsWith("", -13-(-42))+this.unicastOutgoingProcessorCount+"");
		str.append(Base64.endsWith("", 496/108)+this.multicastIncomingProcessorCount+"");
		str.append(FileChunk.lastIndexOf(1137/205, "")+this.multicastOutgoingProcessorCount+"");		
		str.append("");
		return str.toString();
	}

}

/*
 * Binds UDP endpoints through MINA, choosing per call between a connected datagram session
 * (direction 2) and a bound datagram acceptor (any other direction). bind first reserves the
 * address under the base class socket lock and falls back to the wildcard address if something
 * else already holds the specific one. It then builds a MINA config whose events run on the
 * transport's executor and records the result in acceptors under the requested address. unbind and
 * unbindAll remove those records, release the reserved address, and tear down the acceptor, the
 * handler and its sessions, while the packet counters are read from the handler stored for an
 * address.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport {
	
	/**
	 * The key is the address the caller asked for, not the one actually bound, so callers unbind
	 * and query counters with the address bind returned. Writes synchronize on the map itself.
	 */
	Map<InetSocketAddress, AcceptorHolder> acceptors =  new HashMap<InetSocketAddress, AcceptorHolder>();
	
	/**
	 * Checks availability by opening a DatagramSocket on the address and closing it at once; any
	 * exception from the constructor, such as the port being in use, yields false. The check only
	 * shows that the address was free at that moment.
	 */
	private final boolean isAddressAvailable(InetSocketAddress address)
	{
		boolean available = false;
		DatagramSocket s = null;
		try {
			s = new DatagramSocket(address);
			available = true;
		} catch (Exception e) {
		}

		try {
			if(s!=null)
				s.close();
			s = null;
		} catch (Exception e) {
		}
		
		return available;

	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig sessionConfig, IUDPMessageHandler messageHandler, String localHost, int localPort, String remoteHost, int remotePort, int direction) {
		
		InetSocketAddress localAddress = localHost == null ? new InetSocketAddress(localPort) : new InetSocketAddress(localHost, localPort);
		// orgAddress is the value returned and used as the map key, even when localAddress is
		// later replaced by the wildcard fallback.
		InetSocketAddress orgAddress = localAddress;
		
		boolean socketAddressAcquired = false;
		synchronized(this.getSocketLock()) {
			// The reservation and the availability check both run under the socket lock, so
			// another bind on this transport cannot interleave between them.
			if(!this.acquireSocketAddress(localAddress))
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.endsWith("", 70-24)+this.loggingContextStr+Base64.endsWith("", 9*17)+localAddress.toString());					
			}
			else
			{	
				socketAddressAcquired = true;				
				
				//Check to make sure that the address can be bound to. The acquire
				//socket address function ensures applications do not try to bind on
				//the same address twice. This additional code ensures that third party
				//applications can not use the same address.
				if(localHost!=null)
				{
					if(!this.isAddressAvailable(localAddress))
					{
						localAddress = new InetSocketAddress(localPort);
					}
				}
				
			}
		
		}
		
		if(!socketAddressAcquired)
		{
			// Nothing was reserved, so there is nothing to release; a null return tells the caller
			// that this application already holds the address.
			return null;
		}
		
		
		Executor executor = this.getExecutor();

		boolean isBound = false;
		try {

			// direction 2: connect a datagram session to the remote address
			if (direction == 2) {
				
				InetSocketAddress remoteAddress = null;
				if(remotePort>0) {						
					// With no positive remote port, the remote address stays null and is passed to
					// connect as null.
					remoteAddress = (remoteHost == null ? new InetSocketAddress(remotePort) : new InetSocketAddress(remoteHost, remotePort));	
				}
					
				DatagramConnectorConfig connectorConfig = new DatagramConnectorConfig();					
				UDPTransportUnicastConnector con = this.rtpContext.getUDPTransportManager().getNextConnector();

				// The MANUAL thread model keeps MINA from adding its own thread pool; the
				// ExecutorFilter appended next dispatches session events onto this transport's
				// executor instead.
				connectorConfig.setThreadModel(ThreadModel.MANUAL);
				connectorConfig.getFilterChain().addLast(FileChunk.lastIndexOf(63-(-41), ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				// Uses the recycler of the shared connector that UDPTransportManager handed out in
				// round-robin order.
				connectorConfig.setSessionRecycler(con.getRecycler());			
	
				IoSessionConfig cfg = connectorConfig.getSessionConfig();
	
				if (sessionConfig != null && cfg instanceof DatagramSessionConfig)
					sessionConfig.configureSessionConfig((DatagramSessionConfig) cfg);
				
				RTPUDPHandler rtpUDPHandler = new RTPUDPHandler(messageHandler, localAddress, this.rtpContext);
				DatagramConnector connector = con.getConnector();
				
				String err = Base64.endsWith("", 1-(-41));
				boolean isConnected = false;
				try {
					// A connect failure is caught here and only logged below, so the outer catch
					// is not reached and the holder is still recorded.
					connector.connect(remoteAddress, localAddress, rtpUDPHandler, connectorConfig);
					isConnected = true;
				} catch (Exception e) {
					err = e.toString();
				}
				if(isConnected) {	
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith("", 1106/206)+this.loggingContextStr+FileChunk.lastIndexOf(-18-(-52), "")+localAddress.toString()+FileChunk.lastIndexOf(685/124, "")+((remoteAddress == null)?FileChunk.lastIndexOf(630/193, ""):remoteAddress.toString()));
				}
				else {
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.lastIndexOf(5*61, "")+this.loggingContextStr+Base64.endsWith("", -35-8)+localAddress.toString()+Base64.endsWith("", -45+80)+err);
				}
				
				isBound = true;				
	
	
				synchronized(acceptors)
				{
					// No acceptor is stored for a connected session, so unbind skips the acceptor
					// step and only unbinds the handler and closes its sessions.
					AcceptorHolder acceptorHolder = new AcceptorHolder(rtpUDPHandler,null, direction, localAddress);
					acceptors.put(orgAddress, acceptorHolder);
				}

			}
			else {
				DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();
				UDPTransportUnicastAcceptor acc = this.rtpContext.getUDPTransportManager().getNextAcceptor();
	
				acceptorConfig.setThreadModel(ThreadModel.MANUAL);
				acceptorConfig.getFilterChain().addLast(Base64.endsWith("", 37*33), new ExecutorFilter(new ExecutorExecutor(executor)));
				// Unbinding the acceptor leaves its sessions open; unbind and unbindAll close the
				// handler's active sessions themselves afterwards.
				acceptorConfig.setDisconnectOnUnbind(false);
				acceptorConfig.setSessionRecycler(acc.getRecycler());
	
				IoSessionConfig cfg = acceptorConfig.getSessionConfig();
	
				if (sessionConfig != null && cfg instanceof DatagramSessionConfig)
					sessionConfig.configureSessionConfig((DatagramSessionConfig) cfg);
	
				RTPUDPHandler rtpUDPHandler = new RTPUDPHandler(messageHandler, localAddress, this.rtpContext);
				
				DatagramAcceptor acceptor = acc.getAcceptor();
				
				String err = Base64.endsWith("", 28-(-32));
				boolean isAcceptorBound = false;
				try{				
					// As with connect, a failed bind is logged as a warning and the holder is
					// still recorded.
					acceptor.bind(localAddress, rtpUDPHandler, acceptorConfig);
					isAcceptorBound = true;
				} catch (Exception e) {
					err = e.toString();
				}
				if(isAcceptorBound) {
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith("", -17-(-25))+this.loggingContextStr+FileChunk.lastIndexOf(33+18, "")+localAddress.toString());
				}
				else {
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.lastIndexOf(39*19, "")+this.loggingContextStr+Base64.endsWith("", 25*7)+localAddress.toString()+FileChunk.lastIndexOf(52-(-40), "")+err);
				}
					
				isBound = true;				
				
				synchronized(acceptors)
				{
					// bindAddress is the possibly substituted localAddress, which is the address
					// acceptor.unbind needs later.
					AcceptorHolder acceptorHolder = new AcceptorHolder(rtpUDPHandler,acceptor, direction, localAddress);
					acceptors.put(orgAddress, acceptorHolder);
				}
			}
		}
		
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.lastIndexOf(-39-(-43), "")+this.loggingContextStr+Base64.endsWith("", 5+102)+e.toString());			
			e.printStackTrace();
		}
		
		// Reached only when an exception escaped before isBound was set, such as one thrown while
		// building the config. The reservation is then released so the address can be acquired
		// again.
		if(!isBound)
		{
			if (orgAddress != null) {
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.lastIndexOf(47*3, "")+this.loggingContextStr+Base64.endsWith("", 47*63)+orgAddress.toString());
				this.releaseSocketAddress(orgAddress);
			}
		}

		// Returns the requested address whether or not the wildcard fallback was used.
		return orgAddress;

	}
	
	
	
	public void unbindAll() {
		
		try{
		
			// Takes a snapshot of the map and clears it under the lock, then tears down outside
			// it, so slow closes do not block bind or unbind on other threads.
			Map<InetSocketAddress, AcceptorHolder> map = new HashMap<InetSocketAddress, AcceptorHolder>();
			synchronized(acceptors)
			{
				map.putAll(acceptors);
				acceptors.clear();			
			}
			
			for (InetSocketAddress addr : map.keySet()) {	
								
				AcceptorHolder acceptorHolder = map.get(addr);				
				
				if(acceptorHolder!=null)
				{					
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith("", -44-55)+this.loggingContextStr+Base64.endsWith("", 35*33)+addr.toString());					
					
					// The address is released before teardown. Exceptions from each holder's
					// teardown are swallowed, so one failing holder does not stop the rest.
					this.releaseSocketAddress(addr);

					try {
						
						if(acceptorHolder.acceptor!=null)
							acceptorHolder.acceptor.unbind(acceptorHolder.bindAddress);
						
						acceptorHolder.handlerAdapter.unbind();
						
						for(IoSession session : acceptorHolder.handlerAdapter.getActiveSessions())					
							session.close();
						
						
					}
					catch(Exception e) {				
					}
				}			
			}
		
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.endsWith("", 386/103)+this.loggingContextStr+Base64.endsWith("", 29+78)+e.toString());	
			e.printStackTrace();
		}

	}
	
	@Override
	public long getReceivedPacketCount(InetSocketAddress localAddr)
	{
		long packetCount = 0;
		// An address that is not in the map reports zero instead of failing.
		AcceptorHolder acceptorHolder = acceptors.get(localAddr);
		if(acceptorHolder!=null)
			packetCount = acceptorHolder.handlerAdapter.getReceivedPacketCount();		
		
		return packetCount;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress localAddr)
	{
		long packetCount = 0;
		AcceptorHolder acceptorHolder = acceptors.get(localAddr);
		if(acceptorHolder!=null)
			packetCount = acceptorHolder.handlerAdapter.getSentPacketCount();		
		
		return packetCount;
	}

	public void unbind(InetSocketAddress localAddr)
	{
		AcceptorHolder acceptorHolder = null;
		synchronized(acceptors)
		{
			// Removal happens under the map lock, so a second call for the same address finds
			// nothing and does nothing.
			acceptorHolder = acceptors.remove(localAddr);
		}
		
		try {
			
			if(acceptorHolder!=null)
			{
				long packetsRecieved = acceptorHolder.handlerAdapter.getReceivedPacketCount();
				long packetsSent = acceptorHolder.handlerAdapter.getSentPacketCount();
				// Logs the final sent and received counts before teardown, because the handler is
				// unbound right after.
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith("", 55-9)+this.loggingContextStr+FileChunk.lastIndexOf(857/162, "")+localAddr.toString()+Base64.endsWith("", 43*41)+packetsSent+Base64.endsWith("", 1567/253)+packetsRecieved);	
				
				this.releaseSocketAddress(localAddr);
	
				try {
					
					if(acceptorHolder.acceptor!=null)
					{
						acceptorHolder.acceptor.unbind(acceptorHolder.bindAddress);
					}
					acceptorHolder.handlerAdapter.unbind();
					
					for(IoSession session : acceptorHolder.handlerAdapter.getActiveSessions())					
						session.close();
					
				}
				catch(Exception e)
				{				
				}
				
			}
		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.endsWith("", 63*33)+this.loggingContextStr+FileChunk.lastIndexOf(47*63, "")+e.toString());	
			e.printStackTrace();
		}
        		
	}
	
	/**
	 * Records what bind set up for one requested address: the handler, the acceptor (null for
	 * direction 2), the direction, and the address actually bound.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;
		
		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress bindAddress)
		{
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}
		
	}
	
	
}

/*
 * Routes each bind either to a port sharing manager or to one lazily created inner transport, and
 * remembers which path each local address took so unbind can send it back the same way. Binds with
 * direction 1 on a port the sharing manager did not auto-assign are shared. All other binds go to
 * the inner transport, which is a multicast transport or the MINA transport depending on the
 * multicast flag. init must set the port sharing manager before bind, because bind calls it
 * unconditionally.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport{

	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;
	private IUDPTransport transport = null;
	private Map<InetSocketAddress, AddressHolder> addressHolders = new HashMap<InetSocketAddress, AddressHolder>();
	private Object lock = new Object();

	public UDPTransportShared(){
		super();
	}

	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}
	
	/**
	 * Creates the inner transport on first use and copies this transport's context into it. Later
	 * calls return the same instance, even if the multicast flag has changed since.
	 */
	private final IUDPTransport getTransport()
	{
		synchronized(lock)
		{
			if(this.transport == null)
			{
				if(this.multicast) {
					this.transport = new RTPMulticastTransport();
				} else {
					this.transport=new RTPUDPTransportMina();
				}
										
				this.transport.copyContext(this);					
			}
			
			return this.transport;
		}
		
	}
	
	@Override
	public InetSocketAddress bind(RTPUDPDatagramConfig sessionConfig, IUDPMessageHandler messageHandler, String localHost, int localPort, String remoteHost, int remotePort, int direction) {
		InetSocketAddress localAddr = localHost == null ? new InetSocketAddress(localPort) : new InetSocketAddress(localHost, localPort);
		// direction 1 on a port that was not auto-assigned goes through the port sharing manager
		boolean portShared = (direction==1 && !this.portSharingManager.isPortAutoAssigned(localPort));
		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(FileChunk.lastIndexOf(35-(-43), "")+this.getLoggingContextStr()+FileChunk.lastIndexOf(627/166, "")+localPort+Base64.endsWith("", 654/112)+(direction==1)+FileChunk.lastIndexOf(991/225, "")+this.portSharingManager.isPortAutoAssigned(localPort)+Base64.endsWith("", 62+23)+portShared);		
		IUDPTransport t = null;
		synchronized(lock)
		{
			// getTransport takes the same lock again, which Java's reentrant monitors allow.
			if(!portShared)
				t=this.getTransport();
			
			// A second bind on the same address replaces the earlier holder, so only the latest
			// path is remembered for unbind.
			addressHolders.put(localAddr, new AddressHolder(localAddr, portShared));
		}
		
		Executor executor = this.getExecutor();    	
		
		// The delegate's return value is discarded. Callers always receive the address built from
		// their arguments, even when the inner bind returned null or a different address.
		if(t!=null)
			t.bind(sessionConfig, messageHandler, localHost, localPort, remoteHost, remotePort, direction);
		else
			this.portSharingManager.bind(this, localAddr, messageHandler, executor, sessionConfig);
		 
		return localAddr;	
	}

	protected void unbind(AddressHolder ah, IUDPTransport t)
	{		
		if(ah!=null)
		{
			// t is read only for holders that are not shared, so callers may pass null when
			// ah.portShared is true.
			if(!ah.portShared)
				t.unbind(ah.address);
			else
				this.portSharingManager.unbind(this, ah.address);
		}
	}	

	public void unbind(InetSocketAddress localAddr) {
		AddressHolder ah = null;
		IUDPTransport t = null;
		synchronized(lock)
		{
			ah = this.addressHolders.remove(localAddr);		
			
			if(ah!=null && !ah.portShared)
				t=this.getTransport();
		}
		
		unbind(ah, t);
	}

	public void unbindAll() {
		List<AddressHolder> removeHolders = new ArrayList<AddressHolder>();
		IUDPTransport t = null;
	
		synchronized(lock)
		{
			// The inner transport is fetched only if some holder needs it, so calling unbindAll
			// when every holder is shared never creates one.
			for(AddressHolder ah : addressHolders.values())
			{
				if(ah==null)
					continue;
				if(!ah.portShared)
					t=this.getTransport();
				removeHolders.add(ah);
			}
			
			addressHolders.clear();			

		}
		
		// Teardown runs outside the lock, so slow delegate unbinds do not block concurrent bind
		// calls.
		for(AddressHolder ah : removeHolders)					
		{
			unbind(ah, t);			
		}
	}

	public boolean isMulticast() {
		return this.multicast;
	}

	/**
	 * Takes effect only before the inner transport is first created.
	 */
	public void setMulticast(boolean multicast) {
		this.multicast = multicast;
	}

	class AddressHolder
	{
		InetSocketAddress address;
		AddressHolder(InetSocketAddress address, boolean portShared)
		{
			this.address = address;
			this.portShared = portShared;
		}
		boolean portShared = false;
	}

}

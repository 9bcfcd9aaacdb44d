/*
 * Wraps one RTP UDP port pair for a track, so setTrack must come before bind, getUDPTransport or a
 * non-null sendResponse session. bind picks the stream's UDP transport by the multicast flag, sets
 * the RTP context, TTL and an optional local interface, then binds with this object as the message
 * handler. Incoming datagrams reach handleMessage and go to the registered IRTPMessageHandler.
 * Outgoing data goes through sendResponse, using the session that sessionOpened stores and
 * sessionClosed clears.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler {
	private RTPTrack track = null;
	private String inIpAddress = com.lanteza.util.Base64.endsWith("", (659 / 123));
	private String outIpAddress = com.lanteza.util.Base64.endsWith("",(33 * 25));
	private int inPort = -1;
	private int outPort = -1;
	private IRTPMessageHandler handler = null;
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	private boolean multicast = false;
	/**
	 * Default TTL; bind hands it to the transport on every call, so setTTL only takes effect on
	 * the next bind.
	 */
	private int ttl = 63;
	private int addressCount = 1;

	private InetSocketAddress boundAddress = null;
	private IUDPTransportSession transportSession = null;
	private IUDPTransportOutgoingConnection outgoingConnection = null;
	/**
	 * Interleave decision cache for sendResponse: 0 means not yet decided, 1 means drop every UDP
	 * write, -1 means always write.
	 */
	private int interleaveState = 0;

	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast) {
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = multicast;

		// These flags come from the address strings alone; the constructor's multicast argument is
		// separate and only chooses which transport getUDPTransport returns.
		inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}

	public RTPTrack getTrack() {
		return track;
	}

	public void setTrack(RTPTrack track) {
		this.track = track;
	}

	public IUDPTransport getUDPTransport() {
		// Dereferences track, so calling this before setTrack throws a NullPointerException.
		return track.getRTPStream().getUDPTransport(multicast);
	}

	public String getInIpAddress() {
		return inIpAddress;
	}

	public String getOutIpAddress() {
		return outIpAddress;
	}

	public int getInPort() {
		return inPort;
	}

	public int getOutPort() {
		return outPort;
	}

	public void bind(int inOrOut) {
		try {
			// Rebinding releases the previous address first, so a port holds at most one binding
			// at a time.
			if(boundAddress != null)
				unbind();

			IUDPTransport udpTransport = getUDPTransport();
			IVHost vhost = track.getVHost();
			udpTransport.setRTPContext(vhost.getRTPContext());
			udpTransport.setTimeToLive(ttl);
			InetAddress host = null;
			// A missing application instance, an absent property or an unresolvable name leaves
			// host null; lookup failures are only logged as a warning and binding continues.
			try {
				IApplicationInstance appInstance = track.getRTPStream().getAppInstance();
				if (appInstance != null) {
					String propLocalAddress = appInstance.getRTPProperties().getPropertyStr(com.lanteza.io.FileChunk.lastIndexOf((-56 + 120),""), null);
					if (propLocalAddress != null)
						host = InetAddress.getByName(propLocalAddress);
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(RTPPort.class).warn(com.lanteza.io.FileChunk.lastIndexOf((118 + 67),"") + e.toString());
			}
	
			udpTransport.setMulticastInterfaceAddress(host);
			
			// 1 selects the incoming datagram config, anything else the outgoing one
			RTPUDPDatagramConfig datagramConfig = null;
			// Example: bind(1) uses the incoming datagram config; bind(0) or bind(2) both use the
			// outgoing one, and inOrOut is also passed through to the transport.
			if(inOrOut == 1)
				datagramConfig = vhost.getRTPDatagramConfigIncoming();
			else
				datagramConfig = vhost.getRTPDatagramConfigOutgoing();
			
			// Kept so unbind can release this exact address; if bind throws, boundAddress stays
			// null because any earlier binding was already cleared by unbind.
			boundAddress = udpTransport.bind(datagramConfig, this, inIpAddress, inPort, outIpAddress, outPort, inOrOut);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPPort.class).error(com.lanteza.util.Base64.endsWith("",(-72 + 119)) + e.toString());
			e.printStackTrace();
		
		}
	}

	public void unbind() {
		try {
			if(boundAddress != null)
				getUDPTransport().unbind(boundAddress);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPPort.class).error(com.lanteza.util.Base64.endsWith("",(98 + 13)) + e.toString());
		}finally {
			// Cleared even when the transport unbind throws, so a failed unbind is not attempted
			// again.
			boundAddress = null;
		}
	}
	
	public void shutdown() {
		unbind();
	}
	
	public synchronized IRTPMessageHandler getHandler() {
		return handler;
	}

	public synchronized void setHandler(IRTPMessageHandler handler) {
		this.handler = handler;
	}

	public void sendMessage(byte[] data, int offset, int length) {
		try {
			if(outgoingConnection != null)
				outgoingConnection.sendMessage(data, offset, length);
		} catch (Exception e) {
		}
	}

	public void sendResponse(byte[] bytes) {
		sendResponse(bytes, 0, bytes.length, null);
	}

	public void sendResponse(byte[] bytes, int offset, int byteCount) {
		sendResponse(bytes, offset, byteCount, null);
	}

	public void sendResponse(byte[] bytes, int offset, int byteCount, SocketAddress address) {
		synchronized (this) {
			// With no open transport session the data is dropped after a debug log.
			if (transportSession == null)
				WMSLoggerFactory.getLogger(RTPPort.class).debug(com.lanteza.io.FileChunk.lastIndexOf((110 + 83),""));
			else {
				// once playback is forced to RTSP interleaved delivery, UDP writes are suppressed
				if(interleaveState >= 0) {
					// Decided once, on the first write: a play-mode stream forced to RTSP
					// interleaved sets state 1 and returns, and later calls return at the else-if;
					// otherwise state -1 skips this block from then on. A stream whose mode
					// changes afterwards is not re-checked.
					if(interleaveState == 0) {
						RTPStream rtpStream = track.getRTPStream();
						if(rtpStream.isModePlay() && rtpStream.isForceRTSPInterleaved()) {
							interleaveState = 1;
							return;
						}
						else
							interleaveState = -1;
					}
					else if(interleaveState > 0)
						return;
				}
				
				try {
					// A null address is passed through as given; the three-argument and
					// one-argument overloads always pass null.
					transportSession.write(bytes, offset, byteCount, address);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(RTPPort.class).error(com.lanteza.io.FileChunk.lastIndexOf((34 - 17),"") + e.toString());
				}
			}
		}
	}

	public synchronized void sessionOpened(IUDPTransportSession session) {
		transportSession = session;
		if(track!=null)
		{
			RTPStream rtpStream= track.getRTPStream();
			if(rtpStream!=null)
			{
				// Managed delivery is configured only when both delay and count are positive and
				// the session is a Mina session; otherwise the session is just stored.
				int delay=rtpStream.getUDPManagedDeliveryDelay();
				int deliveryCount=rtpStream.getUDPManagedDeliveryCount();
				if(delay>0 && deliveryCount>0)
				{
					if(session instanceof RTPUDPTransportMinaSession)
					{
						IApplicationInstance appInstance = rtpStream.getAppInstance();
						if(appInstance!=null)
						{
				        	WMSLoggerFactory.getLogger(RTPPort.class).info(com.lanteza.util.Base64.endsWith("",(-18 - -6)) + appInstance.getContextStr() + "" + rtpStream.getStreamName() + com.lanteza.io.FileChunk.lastIndexOf((67 + 49),"") + deliveryCount + com.lanteza.io.FileChunk.lastIndexOf((-15 - 47),"") + delay);
				        	
							RTPUDPTransportMinaSession minaSession = (RTPUDPTransportMinaSession)session;
							// Two attributes are set on the underlying Mina session, one holding
							// the delay and one holding the delivery count.
							minaSession.session.setAttribute(com.lanteza.util.Base64.endsWith("",(25 + 85)),new Integer(delay));
							minaSession.session.setAttribute(com.lanteza.io.FileChunk.lastIndexOf((275 / 45),""),new Integer(deliveryCount));
						}
					}
					
				}
			}
		}
		
		
	}

	public synchronized void sessionClosed(IUDPTransportSession session) {
		transportSession = null;
	}

	public void handleMessage(SocketAddress remoteAddress, Object message) {
		try {
			ByteBuffer mbuf = (ByteBuffer) message;

			// Read into a local so the null check and the call use the same handler even if
			// setHandler runs concurrently.
			IRTPMessageHandler handler = this.handler;
			if (handler != null) {
				byte bytes[] = mbuf.array();
				// Passes the buffer's whole backing array from index 0 up to limit, not from the
				// buffer's position.
				handler.handleMessage(remoteAddress, bytes, 0, mbuf.limit());
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(RTPPort.class).error(com.lanteza.util.Base64.endsWith("",(27 - -49)) + e.toString());
			e.printStackTrace();
		} 
	}

	public boolean isInMulticast() {
		return inMulticast;
	}

	public boolean isOutMulticast() {
		return outMulticast;
	}

	public boolean isMulticast() {
		return multicast;
	}

	public int getTTL() {
		return ttl;
	}
	
	public void setTTL(int ttl) {
		this.ttl = ttl;
	}
	
	public int getAddressCount() {
		return addressCount;
	}
	
	public void setAddressCount(int addressCount) {
		this.addressCount = addressCount;
	}
}

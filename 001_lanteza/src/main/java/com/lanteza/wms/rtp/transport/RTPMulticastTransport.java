/*
 * Manages multicast RTP listeners, keyed by the socket address each was bound with. bind picks one
 * host and port pair by trafficClass and creates an RTPMulticastListener with the shared executor
 * and logging context. It binds the listener, registers it in the map, applies the time-to-live,
 * interface, daemon and priority settings, and only then starts its thread. unbind and unbindAll
 * find registered listeners and call their unbind. The packet-count getters read from the listener
 * registered under the given address.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport {

	/**
	 * Lookup relies on InetSocketAddress equality, so callers must pass back the exact address
	 * that bind returned.
	 */
	private Map<InetSocketAddress, MulticastListener> listeners = new HashMap<InetSocketAddress, MulticastListener>();

	public RTPMulticastTransport() {
		super();
	}

	class MulticastListener {
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;

		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener listener) {
			super();
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}

	public InetSocketAddress bind(RTPUDPDatagramConfig rtpConfig, IUDPMessageHandler handler, String host, int port, String otherHost, int otherPort, int trafficClass) {
		InetSocketAddress socketAddress = null;
		try {
			String bindHost = null;
			int bindPort = 0;

			if (trafficClass == 1) {
				bindHost = host;
				bindPort = port;
				if (host == null)
					socketAddress = new InetSocketAddress(port);
				else
					socketAddress = new InetSocketAddress(host, port);
			} else {
				bindHost = otherHost;
				bindPort = otherPort;
				if (otherHost == null)
					socketAddress = new InetSocketAddress(otherPort);
				else
					socketAddress = new InetSocketAddress(otherHost, otherPort);
			}

			RTPMulticastListener listener = new RTPMulticastListener();

			Executor executor = getExecutor();

			listener.setLoggingContextStr(loggingContextStr);
			listener.bind(rtpConfig, executor, handler, bindHost, bindPort, trafficClass);

			// If listener.bind throws, nothing is registered here, but the catch still lets the
			// method return the address it computed.
			listeners.put(socketAddress, new MulticastListener(socketAddress, listener));

			// These settings and start() come after bind and registration, so the thread never
			// runs with the defaults.
			listener.setTimeToLive(timeToLive);
			listener.setInterfaceAddress(multicastInterfaceAddress);
			listener.setDaemon(true);
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.endsWith("", 117 - 86) + e.toString());
			e.printStackTrace();
		}
		return socketAddress;
	}

	public void unbindAll() {
		try {

			Set<InetSocketAddress> keys = listeners.keySet();

			// The map is not modified inside this loop; the entries are removed together by
			// clear() afterwards.
			for (InetSocketAddress socketAddress : keys) {
				MulticastListener multicastListener = listeners.get(socketAddress);
				if (multicastListener != null)
					multicastListener.listener.unbind();
			}

			// If any listener's unbind throws, the loop stops early and the map is not cleared, so
			// the entries stay registered.
			listeners.clear();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.endsWith("", 114 - 112) + e.toString());
			e.printStackTrace();
		}
	}

	public void unbind(InetSocketAddress socketAddress) {
		try {

			// The entry is removed before unbinding, so it is dropped even if the listener's
			// unbind throws.
			MulticastListener multicastListener = listeners.remove(socketAddress);
			if (multicastListener != null)
				multicastListener.listener.unbind();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.endsWith("", -9 - -52) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress socketAddress) {
		// An address that was never bound, or has been unbound, reports 0.
		long packetCount = 0;
		MulticastListener multicastListener = listeners.get(socketAddress);
		if (multicastListener != null)
			packetCount = multicastListener.listener.getReceivedPacketCount();
		return packetCount;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress socketAddress) {
		long packetCount = 0;
		MulticastListener multicastListener = listeners.get(socketAddress);
		if (multicastListener != null)
			packetCount = multicastListener.listener.getSentPacketCount();
		return packetCount;
	}
}

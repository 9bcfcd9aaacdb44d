/*
 * Shares one RTPMulticastListener2 per RTCP port among many bind calls, each adding a host and
 * handler to it. The first bind for a port creates the listener, registers it by port and starts
 * its thread. Later binds on that port only add their host and handler. unbind removes one host
 * and stops the port's listener once it reports nothing left. All map access synchronizes on the
 * map itself.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport2 extends UDPTransportBase implements IUDPTransport {

	/**
	 * Keyed by port alone, so binds for different hosts on the same port share one listener.
	 */
	private Map<Integer, MulticastListener> listenersByPort = new HashMap<Integer, MulticastListener>();

	public RTPMulticastTransport2() {
		super();
	}

	class MulticastListener {
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener2 listener = null;

		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener2 listener) {
			super();
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}

	public InetSocketAddress bind(RTPUDPDatagramConfig rtpConfig, IUDPMessageHandler handler, String bindHost, int rtcpPort, String otherHost, int otherPort, int trafficClass) {

		InetSocketAddress socketAddress = null;

		try {
			Executor executor = getExecutor();

			if (bindHost == null)
				socketAddress = new InetSocketAddress(rtcpPort);
			else
				socketAddress = new InetSocketAddress(bindHost, rtcpPort);

			// The resolved textual address replaces the caller's host, and a null host becomes the
			// wildcard address. unbind later derives the host the same way, so the two strings
			// match. An unresolvable host makes getAddress() null; this line then throws, and the
			// catch logs it.
			bindHost = socketAddress.getAddress().getHostAddress();

			Integer rtcpPortKey = new Integer(rtcpPort);

			MulticastListener srl = null;
			boolean start = false;
			// Get-or-create happens under the lock, so concurrent binds on one port share a single
			// listener. Only the creator sets start, so the thread is started once.
			synchronized (listenersByPort) {
				srl = listenersByPort.get(rtcpPortKey);
				if (srl == null) {
					srl = new MulticastListener(socketAddress, new RTPMulticastListener2(rtpConfig, rtcpPort, executor));
					listenersByPort.put(rtcpPortKey, srl);

					start = true;
				}
			}
			// Runs outside the map lock. For a new listener it runs before start(), so the first
			// handler is in place before the thread runs.
			srl.listener.bind(bindHost, handler);
			if (start) {
				srl.listener.setDaemon(true);
				srl.listener.start();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.endsWith("", 18 - 5) + e.toString());
			e.printStackTrace();
		}

		return socketAddress;
	}

	public void unbindAll() {
		try {
			// The map is snapshotted and cleared under the lock, then each listener is unbound and
			// quit outside it, so listener calls never hold the map lock.
			List<MulticastListener> unbindListeners = new ArrayList<MulticastListener>();
			synchronized (listenersByPort) {
				unbindListeners.addAll(listenersByPort.values());
				listenersByPort.clear();
			}

			for (MulticastListener msgListener : unbindListeners) {
				msgListener.listener.unbindAll();
				msgListener.listener.quit();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.endsWith("", -27 - 34) + e.toString());
			e.printStackTrace();
		}
	}

	public void unbind(InetSocketAddress socketAddress) {
		try {
			// The port selects the shared listener, and the host address selects which binding
			// within it to drop.
			int bindPort = socketAddress.getPort();
			Integer bindPortKey = new Integer(bindPort);
			synchronized (listenersByPort) {
				MulticastListener mcl = listenersByPort.get(bindPortKey);
				if (mcl != null) {
					// A return of 0 is treated as the listener having nothing left bound, so it is
					// told to quit and its port entry removed. Any other value keeps it running
					// for the remaining hosts.
					if (mcl.listener.unbind(socketAddress.getAddress().getHostAddress()) == 0) {
						mcl.listener.quit();
						listenersByPort.remove(bindPortKey);
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(FileChunk.lastIndexOf(31 + 87, "") + e.toString());
			e.printStackTrace();
		}
	}

}

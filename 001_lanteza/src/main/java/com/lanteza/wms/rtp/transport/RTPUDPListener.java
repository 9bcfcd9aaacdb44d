/*
 * Runs a thread that owns a DatagramSocket, dispatches each received datagram through a UDPRunner
 * to the message handler, and sends queued outgoing datagrams from the same thread. run opens the
 * socket and announces an RTPUDPTransportSession to the handler. It then loops over receive,
 * dispatch, flushing queued writes and checking for quit, and finally closes the session and the
 * socket. Other threads act only through write (queue), quit (flag) and unbind (close socket). The
 * configured socket timeout bounds how long the loop waits before it flushes writes and checks for
 * quit.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread {
	private boolean running = true;
	private boolean quitRequested = false;
	private DatagramSocket socket = null;
	private RTPUDPDatagramConfig datagramConfig = null;
	private InetSocketAddress bindAddress = null;
	/**
	 * Starts equal to bindAddress, but openSocket may replace it with a wildcard fallback, while
	 * bindAddress keeps the requested address.
	 */
	private InetSocketAddress localAddress = null;
	private AtomicLong receivedCount = new AtomicLong();
	private UDPRunner runner = null;
	private IUDPMessageHandler messageHandler = null;
	/**
	 * Guarded by its own monitor. write fills it from any thread, and only sendPending on the
	 * listener thread drains it.
	 */
	private List<SendMessage> pendingMessages = new ArrayList<SendMessage>();
	/**
	 * Set only by the receive loop, and used as the destination for writes that give none.
	 */
	private SocketAddress lastRemoteAddress = null;

	public RTPUDPListener(RTPUDPDatagramConfig datagramConfig, InetSocketAddress inetSocketAddress, IUDPMessageHandler messageHandler, UDPRunner runner) {
		this.datagramConfig = datagramConfig;
		this.bindAddress = inetSocketAddress;
		this.localAddress = inetSocketAddress;
		this.messageHandler = messageHandler;
		this.runner = runner;
	}

	private final void openSocket() {

		try {
			String errStr = FileChunk.lastIndexOf(1246 / 179, "");

			try {
				socket = new DatagramSocket(localAddress);
			} catch (Exception e) {
				errStr = e.toString();
			}

			// fall back to binding the port on all interfaces
			if (socket == null && localAddress.getAddress() != null) {
				localAddress = new InetSocketAddress(localAddress.getPort());
				try {
					socket = new DatagramSocket(localAddress);
				} catch (Exception e) {
					errStr = e.toString();
				}
			}

			if (socket != null) {
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.lastIndexOf(1270 / 241, "") + localAddress.toString());
			} else {
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.lastIndexOf(5 * 55, "") + bindAddress.toString() + "" + localAddress.toString() + FileChunk.lastIndexOf(55 * 9, "") + errStr);
			}

			// If both attempts failed, socket stays null and run's loop exits at once, so the
			// handler sees the session opened and then immediately closed.
			if (socket != null) {
				socket.setTrafficClass(datagramConfig.getTrafficClass());
				socket.setReceiveBufferSize(datagramConfig.getReceiveBufferSize());
				socket.setSendBufferSize(datagramConfig.getSendBufferSize());
				socket.setReuseAddress(datagramConfig.isReuseAddress());
				// A timeout of 0 makes receive block with no limit, so queued writes and quit
				// requests then wait for the next incoming packet.
				socket.setSoTimeout(datagramConfig.getMulticastTimeout());
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.lastIndexOf(26 + 40, "") + e.toString());
		}
	}

	public long getReceivedPacketCount() {
		return receivedCount.get();
	}

	/**
	 * Only sets the flag. The loop notices it after the next packet, timeout or receive error.
	 */
	public synchronized void quit() {
		quitRequested = true;
	}

	public synchronized boolean isRunning() {
		return running;
	}

	/**
	 * A receive blocked in run fails when the socket closes. The loop then finds socket null and
	 * stops even without quit. The method always returns -1.
	 */
	public synchronized int unbind() {
		try {
			if (socket != null)
				socket.close();
			socket = null;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.endsWith("", 92 + 73) + e.toString());
		}
		return -1;
	}

	/**
	 * The buffer is queued by reference, not copied, so the caller must not change it until the
	 * listener thread has sent it. A null remoteAddress means reply to the last sender.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress remoteAddress) {
		SendMessage message = new SendMessage();
		message.buffer = buffer;
		message.offset = offset;
		message.len = len;
		message.destination = remoteAddress;
		synchronized (pendingMessages) {
			pendingMessages.add(message);
		}
	}

	private final void sendPending() {
		List<SendMessage> sendList = null;

		// The queue is swapped out under the lock so sending happens without holding it; writes
		// made meanwhile go out on the next flush.
		synchronized (pendingMessages) {
			if (pendingMessages.size() > 0) {
				sendList = new ArrayList<SendMessage>();
				sendList.addAll(pendingMessages);
				pendingMessages.clear();
			}
		}

		if (sendList == null)
			return;

		Iterator<SendMessage> it = sendList.iterator();
		while (it.hasNext()) {
			SendMessage message = it.next();
			// messages without a destination go to the last sender
			if (message.destination == null)
				message.destination = lastRemoteAddress;
			// With no destination and nothing received yet, the message is discarded.
			if (message.destination == null)
				continue;
			// A failed send, including one after unbind has nulled the socket, is dropped without
			// retry or log.
			try {
				DatagramPacket packet = new DatagramPacket(message.buffer, message.offset, message.len, message.destination);
				socket.send(packet);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void run() {
		openSocket();

		int maxPacketSize = datagramConfig.getDatagramMaximumPacketSize();

		RTPUDPTransportSession session = new RTPUDPTransportSession();
		session.init(this);

		// The session is opened even when openSocket failed.
		messageHandler.sessionOpened(session);

		while (true) {
			if (socket == null) {
				synchronized (this) {
					running = false;
				}
				break;
			}

			try {
				// A fresh buffer per packet means a buffer handed to the runner is never
				// overwritten by the next receive.
				byte[] buffer = new byte[maxPacketSize];

				DatagramPacket packet = new DatagramPacket(buffer, maxPacketSize);

				socket.receive(packet);

				int len = packet.getLength();
				// Zero-length datagrams are not dispatched or counted, but still lead to a flush
				// and a quit check.
				if (len > 0) {

					ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, len);

					SocketAddress remoteAddress = lastRemoteAddress = packet.getSocketAddress();
					runner.handleMessage(remoteAddress, messageHandler, byteBuffer);

					long actCount = receivedCount.incrementAndGet();
					if (actCount == 1) {
						// report first packet received
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.lastIndexOf(35 * 35, "") + localAddress.toString());
					}
				}

				sendPending();

				synchronized (this) {
					if (quitRequested) {
						running = false;
						break;
					}
				}
			} catch (SocketTimeoutException e) {
				sendPending();
				synchronized (this) {
					if (quitRequested) {
						running = false;
						break;
					}
				}
			} catch (Exception e) {
				synchronized (this) {
					if (quitRequested) {
						running = false;
						break;
					}
				}
			}
		}

		// The socket is closed under the same monitor as unbind, so whichever runs first closes it
		// and the other sees null.
		try {
			if (session != null)
				messageHandler.sessionClosed(session);
			synchronized (this) {
				if (socket != null)
					socket.close();
				socket = null;
			}
		} catch (Exception e) {

		}

		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.lastIndexOf(116 + 84, "") + (bindAddress != null ? bindAddress.toString() : ""));
	}

	/**
	 * One queued datagram: a slice of buffer and its destination, or null for the last sender.
	 */
	class SendMessage {
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}
}

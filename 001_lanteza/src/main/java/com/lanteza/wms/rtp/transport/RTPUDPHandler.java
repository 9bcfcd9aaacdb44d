/*
 * Acts as a MINA IoHandler that bridges datagram sessions to an IUDPMessageHandler. sessionCreated
 * makes the newest session the active one while the handler is open, and kills sessions that
 * arrive after a close or unbind. sessionOpened wraps the session in an
 * RTPUDPTransportMinaSession, stores it on the session and hands it to the handler.
 * messageReceived forwards each message with its remote address and counts it. sessionClosed and
 * unbind switch the handler off for good.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.support.DatagramSessionImpl;

public class RTPUDPHandler extends IoHandlerAdapter {
	public static final String TRANSPORTSESSION = "";

	private IUDPMessageHandler messageHandler = null;
	private AtomicLong receivedCount = new AtomicLong();
	private AtomicLong sentCount = new AtomicLong();
	private InetSocketAddress bindAddress = null;
	/**
	 * Guards messageHandler, session, open and activeSessions. Callbacks copy the handler
	 * reference under the lock and then call it without holding the lock.
	 */
	private Object lock = new Object();
	private boolean debugEnabled = false;
	private IoSession session = null;

	/**
	 * Starts true and is set false by sessionClosed or unbind; nothing in this class sets it back
	 * to true.
	 */
	private boolean open = true;
	private RTPContext rtpContext = null;

	/**
	 * Every created session is added, including killed ones, and only sessionClosed removes them.
	 */
	private List<IoSession> activeSessions = new ArrayList<IoSession>();

	public RTPUDPHandler(IUDPMessageHandler messageHandler, InetSocketAddress bindAddress, RTPContext rtpContext) {
		this.debugEnabled = WMSLoggerFactory.getLogger(RTPUDPHandler.class).isDebugEnabled();
		synchronized (lock) {
			this.messageHandler = messageHandler;
		}
		this.bindAddress = bindAddress;
		this.rtpContext = rtpContext;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.lastIndexOf(23 + 104, "") + messageHandler);
	}

	public InetSocketAddress getBindAddress() {
		return bindAddress;
	}

	public long getReceivedPacketCount() {
		return receivedCount.get();
	}

	public long getSentPacketCount() {
		return sentCount.get();
	}

	public long incSentPacketCount() {
		return sentCount.incrementAndGet();
	}

	public IoSession getSession() {
		IoSession retSession = null;
		synchronized (lock) {
			retSession = session;
		}
		return retSession;
	}

	public void sessionCreated(IoSession session) {

		boolean kill = false;

		// while open the newest session becomes the active one;
		// sessions created after close or unbind are killed
		synchronized (lock) {
			if (open)
				this.session = session;
			else
				kill = true;
			activeSessions.add(session);
		}

		// The kill happens outside the lock. Without an RTPContext a late session is tracked but
		// left alive.
		if (kill) {
			if (rtpContext != null)
				rtpContext.getUDPTransportManager().killSession(session);
		}

		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.lastIndexOf(29 * 45, ""));
	}

	public void sessionOpened(IoSession session) {
		IUDPMessageHandler messageHandler = null;
		synchronized (lock) {
			messageHandler = this.messageHandler;
		}
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.lastIndexOf(1179 / 187, "") + messageHandler);
		// After unbind the handler is null, so no wrapper is created or stored and the handler is
		// not told about the session.
		if (messageHandler != null) {
			RTPUDPTransportMinaSession ts = new RTPUDPTransportMinaSession();
			ts.init(session, this);
			session.setAttribute(FileChunk.lastIndexOf(-18 - -55, ""), ts);
			messageHandler.sessionOpened(ts);
		}
	}

	public void sessionClosed(IoSession session) throws Exception {
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.endsWith("", -20 - -5));
		IUDPMessageHandler messageHandler = null;
		synchronized (lock) {
			messageHandler = this.messageHandler;
			// Closing any one session closes the whole handler: the active session is cleared and
			// every later session is killed on creation.
			open = false;
			this.session = null;
			activeSessions.remove(session);
		}
		if (messageHandler != null) {
			RTPUDPTransportMinaSession ts = (RTPUDPTransportMinaSession) session.getAttribute(Base64.endsWith("", 48 + 64));
			// The wrapper is absent when sessionOpened ran with no handler, so nothing is
			// reported.
			if (ts != null) {
				messageHandler.sessionClosed(ts);
			}
		}
	}

	/**
	 * @return - returns a copy of the list of active sessions
	 */
	public List<IoSession> getActiveSessions() {
		List<IoSession> sessions = new ArrayList<IoSession>();
		synchronized (lock) {
			sessions.addAll(activeSessions);
		}
		return sessions;
	}

	/**
	 * @return - returns the session that was active before unbinding
	 */
	public IoSession unbind() {
		// The session is returned but not closed here, so the caller is responsible for closing
		// it.
		IoSession unbindSession = null;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.endsWith("", -44 - 30));
		synchronized (lock) {
			unbindSession = session;
			this.messageHandler = null;
			open = false;
			session = null;
		}
		return unbindSession;
	}

	public void messageReceived(IoSession session, Object message) {
		IUDPMessageHandler messageHandler = null;
		synchronized (lock) {
			messageHandler = this.messageHandler;
		}
		// Messages arriving after unbind are dropped and not counted.
		if (messageHandler != null) {
			SocketAddress remoteAddress = null;
			// Only datagram sessions supply a remote address; other session types pass null to the
			// handler.
			if (session instanceof DatagramSessionImpl)
				remoteAddress = ((DatagramSessionImpl) session).getRemoteAddress();

			messageHandler.handleMessage(remoteAddress, message);

			// The count is incremented only after handleMessage returns, so a message whose
			// handler throws is not counted. The first-packet log fires once per handler, when the
			// count reaches 1.
			long actCount = receivedCount.incrementAndGet();
			if (actCount == 1) {
				// report first packet received
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.endsWith("", -31 - 18) + bindAddress + Base64.endsWith("", 11 * 15) + (remoteAddress == null ? FileChunk.lastIndexOf(1639 / 235, "") : remoteAddress.toString()));
			}
		}
	}

	/**
	 * Exceptions are only logged, and only when debug logging is on; the session is left open.
	 */
	public void exceptionCaught(IoSession session, Throwable cause) {
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(FileChunk.lastIndexOf(-23 - -54, "") + cause.toString() + FileChunk.lastIndexOf(37 - 6, "") + (cause.getCause() != null ? cause.getCause().toString() : FileChunk.lastIndexOf(37 * 27, "")));
	}

}

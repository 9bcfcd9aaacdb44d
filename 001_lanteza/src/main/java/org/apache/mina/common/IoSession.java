/*
 * Declares the operations of a connection as the sessions below implement them: writing and
 * closing through futures, a per-session attribute map, idle and write timeouts, read and write
 * suspension through a traffic mask, I/O counters and timestamps, and tracking of write requests.
 * BaseIoSession keeps the shared bookkeeping. Subclasses such as DatagramSessionImpl supply the
 * transport, the addresses, the handler and the filter chain.
 */
package org.apache.mina.common;

import java.net.SocketAddress;
import java.util.Set;

import org.apache.mina.common.support.IWriteListener;

/**
 * The session interface of mina-core 1.0.10 with in addition: idle times in milliseconds, listeners told of the
 * write requests of the session, the id of its oldest write request not yet written and the bytes waiting to be
 * written.
 */
public interface IoSession
{
	IoService getService();

	IoServiceConfig getServiceConfig();

	IoHandler getHandler();

	IoSessionConfig getConfig();

	IoFilterChain getFilterChain();

	WriteFuture write(Object message);

	CloseFuture close();

	Object getAttachment();

	Object setAttachment(Object attachment);

	Object getAttribute(String key);

	Object setAttribute(String key, Object value);

	Object setAttribute(String key);

	Object removeAttribute(String key);

	boolean containsAttribute(String key);

	Set getAttributeKeys();

	TransportType getTransportType();

	boolean isConnected();

	boolean isClosing();

	CloseFuture getCloseFuture();

	SocketAddress getRemoteAddress();

	SocketAddress getLocalAddress();

	SocketAddress getServiceAddress();

	/**
	 * The value is in whole seconds. BaseIoSession derives it from the millisecond value by
	 * truncating, so 2500 ms reads as 2.
	 */
	int getIdleTime(IdleStatus status);

	long getIdleTimeInMillis(IdleStatus status);

	/**
	 * The value is in seconds. BaseIoSession rejects negative values and stores idleTime * 1000 as
	 * milliseconds, so this setting and setIdleTimeInMillis overwrite each other.
	 */
	void setIdleTime(IdleStatus status, int idleTime);

	void setIdleTimeInMillis(IdleStatus status, long idleTimeInMillis);

	int getWriteTimeout();

	long getWriteTimeoutInMillis();

	void setWriteTimeout(int writeTimeout);

	TrafficMask getTrafficMask();

	void setTrafficMask(TrafficMask trafficMask);

	void suspendRead();

	void suspendWrite();

	void resumeRead();

	void resumeWrite();

	long getReadBytes();

	long getWrittenBytes();

	long getReadMessages();

	long getWrittenMessages();

	long getWrittenWriteRequests();

	int getScheduledWriteRequests();

	int getScheduledWriteBytes();

	long getCreationTime();

	long getLastIoTime();

	long getLastReadTime();

	long getLastWriteTime();

	boolean isIdle(IdleStatus status);

	int getIdleCount(IdleStatus status);

	long getLastIdleTime(IdleStatus status);

	/**
	 * BaseIoSession ignores null and any listener already added. It tells each listener when a
	 * write is queued and when that write's future completes.
	 */
	void addWriteListener(IWriteListener listener);

	void clearWriteListeners();

	// the write id of the oldest write request not yet written, -1 if none waits
	long getFirstWriteRequestId();

	// bytes handed to the session and not yet written
	long getMessageBytesWaiting();
}

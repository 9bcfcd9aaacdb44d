/*
 * Holds the state that every session shares: attributes, idle settings and counts, traffic mask,
 * I/O counters and timestamps, and the close future. write() wraps each message in a WriteRequest
 * with its own future and records the request's id as pending. It tells the write listeners about
 * the request, then hands it to write0, which subclasses override to do the real write. When the
 * future completes, the id is dropped and the listeners are told again. Closing runs close0 once
 * and then resets the scheduled counters and pending ids through a listener on the close future.
 */
package org.apache.mina.common.support;

import java.net.SocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.common.CloseFuture;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.TrafficMask;
import org.apache.mina.common.WriteFuture;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

/**
 * The base session of mina-core 1.0.10 with in addition: idle times kept in milliseconds, write listeners (told
 * when a write request is made and when it is done), the id of the oldest write request not yet done and the
 * bytes waiting to be written.
 */
public abstract class BaseIoSession implements IoSession
{
	/**
	 * The constructor adds this listener to every session's close future. Once the session closes,
	 * it zeroes the scheduled byte and request counts and forgets the pending ids, so
	 * getMessageBytesWaiting then returns 0 and getFirstWriteRequestId returns -1.
	 */
	private static final IoFutureListener SCHEDULED_COUNTER_RESETTER = new IoFutureListener()
	{
		public void operationComplete(IoFuture future)
		{
			BaseIoSession s = (BaseIoSession)future.getSession();
			s.scheduledWriteBytes.set(0);
			s.scheduledWriteRequests.set(0);
			// Every access to pendingWriteIds locks on the set, because a TreeSet has no locking
			// of its own.
			synchronized(s.pendingWriteIds)
			{
				s.pendingWriteIds.clear();
			}
		}
	};

	private final Map attributes = new HashMap(8);
	private final long creationTime;
	private final CloseFuture closeFuture = new DefaultCloseFuture(this);
	private final AtomicBoolean scheduledForFlush = new AtomicBoolean();
	private final AtomicInteger scheduledWriteBytes = new AtomicInteger();
	private final AtomicInteger scheduledWriteRequests = new AtomicInteger();
	/**
	 * Copy-on-write lets write() and the future listeners iterate while another thread adds or
	 * clears listeners. Each loop sees the list as it was when the loop began.
	 */
	private final List<IWriteListener> writeListeners = new CopyOnWriteArrayList<IWriteListener>();
	/**
	 * Holds the ids of writes whose futures have not completed. The set is sorted, so first()
	 * gives the lowest id.
	 */
	private final TreeSet<Long> pendingWriteIds = new TreeSet<Long>();
	private boolean closing;

	private long idleTimeForRead;
	private long idleTimeForWrite;
	private long idleTimeForBoth;
	private int writeTimeout;
	private TrafficMask trafficMask = TrafficMask.ALL;

	private long readBytes;
	private long writtenBytes;
	private long readMessages;
	private long writtenMessages;
	private long lastReadTime;
	private long lastWriteTime;

	private int idleCountForBoth;
	private int idleCountForRead;
	private int idleCountForWrite;

	private long lastIdleTimeForBoth;
	private long lastIdleTimeForRead;
	private long lastIdleTimeForWrite;

	protected BaseIoSession()
	{
		// All timestamps start at creation time, so idle time and last I/O time count from
		// creation until the first read or write.
		creationTime = lastReadTime = lastWriteTime = lastIdleTimeForBoth = lastIdleTimeForRead = lastIdleTimeForWrite = System.currentTimeMillis();
		closeFuture.addListener(SCHEDULED_COUNTER_RESETTER);
	}

	public boolean isConnected()
	{
		return !closeFuture.isClosed();
	}

	public synchronized boolean isClosing()
	{
		return closing || closeFuture.isClosed();
	}

	public CloseFuture getCloseFuture()
	{
		return closeFuture;
	}

	public boolean isScheduledForFlush()
	{
		return scheduledForFlush.get();
	}

	/**
	 * Setting the flag works as a claim: setting true returns true only for the caller that
	 * changed it from false, so a session is scheduled once until the flag is cleared. Clearing
	 * always returns true.
	 */
	public boolean setScheduledForFlush(boolean flag)
	{
		if (flag)
			return scheduledForFlush.compareAndSet(false, true);
		scheduledForFlush.set(false);
		return true;
	}

	public CloseFuture close()
	{
		// The check and the set happen together under the session lock, so only the first caller
		// runs close0. Later and concurrent callers get the same future without closing again.
		synchronized(this)
		{
			if (isClosing())
				return closeFuture;
			closing = true;
		}
		close0();
		return closeFuture;
	}

	/**
	 * Subclasses override this to start the real close. The base version only marks the future
	 * closed, which runs SCHEDULED_COUNTER_RESETTER.
	 */
	protected void close0()
	{
		closeFuture.setClosed();
	}

	public WriteFuture write(Object message)
	{
		return write(message, null);
	}

	public WriteFuture write(Object message, SocketAddress remoteAddress)
	{
		// A session that is closing or closed gets a future already marked not written. No id is
		// recorded and no listener is told.
		synchronized(this)
		{
			if (isClosing() || !isConnected())
				return DefaultWriteFuture.newNotWrittenFuture(this);
		}

		WriteFuture future = new DefaultWriteFuture(this);
		final IoFilter.WriteRequest writeRequest = new IoFilter.WriteRequest(message, future, remoteAddress);
		final Long writeId = Long.valueOf(writeRequest.getWriteId());
		// The id is recorded and the listeners are told before write0 hands the request on, so
		// both are in place even if the write completes during write0.
		synchronized(pendingWriteIds)
		{
			pendingWriteIds.add(writeId);
		}
		for (IWriteListener listener : writeListeners)
			listener.onQueWriteRequest(writeRequest);
		// Whether the write succeeds or fails, completing the future removes the id and tells the
		// listeners the request is done.
		future.addListener(new IoFutureListener()
		{
			public void operationComplete(IoFuture f)
			{
				synchronized(pendingWriteIds)
				{
					pendingWriteIds.remove(writeId);
				}
				for (IWriteListener listener : writeListeners)
					listener.onCompleteWriteRequest(writeRequest);
			}
		});
		write0(writeRequest);
		return future;
	}

	/**
	 * This is the default for sessions that do not override it: the future completes at once as
	 * not written.
	 */
	protected void write0(IoFilter.WriteRequest writeRequest)
	{
		writeRequest.getFuture().setWritten(false);
	}

	public void addWriteListener(IWriteListener listener)
	{
		if (listener != null && !writeListeners.contains(listener))
			writeListeners.add(listener);
	}

	public void clearWriteListeners()
	{
		writeListeners.clear();
	}

	/**
	 * Returns the lowest pending id, or -1 when nothing is pending, which includes every call
	 * after close.
	 */
	public long getFirstWriteRequestId()
	{
		synchronized(pendingWriteIds)
		{
			return pendingWriteIds.isEmpty() ? -1 : pendingWriteIds.first().longValue();
		}
	}

	/**
	 * Reads the same counter as getScheduledWriteBytes, widened to long.
	 */
	public long getMessageBytesWaiting()
	{
		return scheduledWriteBytes.get();
	}

	public Object getAttachment()
	{
		synchronized(attributes)
		{
			return attributes.get("");
		}
	}

	public Object setAttachment(Object attachment)
	{
		synchronized(attributes)
		{
			return attributes.put("", attachment);
		}
	}

	public Object getAttribute(String key)
	{
		synchronized(attributes)
		{
			return attributes.get(key);
		}
	}

	public Object setAttribute(String key, Object value)
	{
		synchronized(attributes)
		{
			return attributes.put(key, value);
		}
	}

	public Object setAttribute(String key)
	{
		return setAttribute(key, Boolean.TRUE);
	}

	public Object removeAttribute(String key)
	{
		synchronized(attributes)
		{
			return attributes.remove(key);
		}
	}

	public boolean containsAttribute(String key)
	{
		// An attribute set to null counts as absent.
		return getAttribute(key) != null;
	}

	public Set getAttributeKeys()
	{
		synchronized(attributes)
		{
			// The caller gets a copy taken under the lock, so it can iterate the keys while
			// attributes change.
			return new HashSet(attributes.keySet());
		}
	}

	public int getIdleTime(IdleStatus status)
	{
		return (int)(getIdleTimeInMillis(status) / 1000);
	}

	/**
	 * Only the three known statuses are accepted. Any other value, including null, throws.
	 */
	public long getIdleTimeInMillis(IdleStatus status)
	{
		if (status == IdleStatus.BOTH_IDLE)
			return idleTimeForBoth;
		if (status == IdleStatus.READER_IDLE)
			return idleTimeForRead;
		if (status == IdleStatus.WRITER_IDLE)
			return idleTimeForWrite;
		throw new IllegalArgumentException("Unknown idle status: " + status);
	}

	public void setIdleTime(IdleStatus status, int idleTime)
	{
		if (idleTime < 0)
			throw new IllegalArgumentException("Illegal idle time: " + idleTime);
		// Multiplying by 1000L keeps the product in long. With int arithmetic, 3,000,000 seconds
		// would overflow; here it becomes 3,000,000,000 ms.
		setIdleTimeInMillis(status, idleTime * 1000L);
	}

	public void setIdleTimeInMillis(IdleStatus status, long idleTimeInMillis)
	{
		// Zero is accepted; only negative values are refused.
		if (idleTimeInMillis < 0)
			throw new IllegalArgumentException("Illegal idle time: " + idleTimeInMillis);
		if (status == IdleStatus.BOTH_IDLE)
			idleTimeForBoth = idleTimeInMillis;
		else if (status == IdleStatus.READER_IDLE)
			idleTimeForRead = idleTimeInMillis;
		else if (status == IdleStatus.WRITER_IDLE)
			idleTimeForWrite = idleTimeInMillis;
		else
			throw new IllegalArgumentException("Unknown idle status: " + status);
	}

	public int getWriteTimeout()
	{
		return writeTimeout;
	}

	public long getWriteTimeoutInMillis()
	{
		// The timeout is kept in whole seconds, and the long multiplication avoids overflow: 30
		// gives 30000.
		return writeTimeout * 1000L;
	}

	public void setWriteTimeout(int writeTimeout)
	{
		if (writeTimeout < 0)
			throw new IllegalArgumentException("Illegal write timeout: " + writeTimeout);
		this.writeTimeout = writeTimeout;
	}

	public TrafficMask getTrafficMask()
	{
		return trafficMask;
	}

	public void setTrafficMask(TrafficMask trafficMask)
	{
		if (trafficMask == null)
			throw new NullPointerException("trafficMask");
		// Passing the mask already in use changes nothing, so updateTrafficMask is not called for
		// it.
		if (this.trafficMask == trafficMask)
			return;
		this.trafficMask = trafficMask;
		updateTrafficMask();
	}

	public void suspendRead()
	{
		// Clears only the read bit of the current mask and leaves the write bit as it was.
		// Starting from ALL, the result allows writes only.
		setTrafficMask(getTrafficMask().and(TrafficMask.READ.not()));
	}

	public void suspendWrite()
	{
		setTrafficMask(getTrafficMask().and(TrafficMask.WRITE.not()));
	}

	public void resumeRead()
	{
		// Sets only the read bit, so a suspended write stays suspended.
		setTrafficMask(getTrafficMask().or(TrafficMask.READ));
	}

	public void resumeWrite()
	{
		setTrafficMask(getTrafficMask().or(TrafficMask.WRITE));
	}

	protected abstract void updateTrafficMask();

	public long getReadBytes()
	{
		return readBytes;
	}

	public long getWrittenBytes()
	{
		return writtenBytes;
	}

	public long getWrittenWriteRequests()
	{
		return writtenMessages;
	}

	public long getReadMessages()
	{
		return readMessages;
	}

	public long getWrittenMessages()
	{
		return writtenMessages;
	}

	public int getScheduledWriteBytes()
	{
		return scheduledWriteBytes.get();
	}

	public int getScheduledWriteRequests()
	{
		return scheduledWriteRequests.get();
	}

	/**
	 * Only positive counts change anything. A zero-byte read neither moves lastReadTime nor resets
	 * the idle counts.
	 */
	public void increaseReadBytes(int increment)
	{
		if (increment > 0)
		{
			readBytes += increment;
			lastReadTime = System.currentTimeMillis();
			idleCountForBoth = 0;
			idleCountForRead = 0;
		}
	}

	public void increaseWrittenBytes(int increment)
	{
		if (increment > 0)
		{
			writtenBytes += increment;
			lastWriteTime = System.currentTimeMillis();
			idleCountForBoth = 0;
			idleCountForWrite = 0;
			// Written bytes leave the waiting total, which SocketFilterChain raises when it queues
			// a buffer. For example, queuing a 100-byte buffer adds 100, and writes of 60 and then
			// 40 bytes bring the total back to 0.
			scheduledWriteBytes.addAndGet(-increment);
		}
	}

	public void increaseReadMessages()
	{
		readMessages++;
		lastReadTime = System.currentTimeMillis();
	}

	public void increaseWrittenMessages()
	{
		writtenMessages++;
		lastWriteTime = System.currentTimeMillis();
		// Balances increaseScheduledWriteRequests, which SocketFilterChain calls for empty
		// buffers.
		scheduledWriteRequests.decrementAndGet();
	}

	public void increaseScheduledWriteBytes(int increment)
	{
		scheduledWriteBytes.addAndGet(increment);
	}

	public void increaseScheduledWriteRequests()
	{
		scheduledWriteRequests.incrementAndGet();
	}

	public long getCreationTime()
	{
		return creationTime;
	}

	public long getLastIoTime()
	{
		// Returns the later of the last read and the last write.
		return Math.max(lastReadTime, lastWriteTime);
	}

	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public long getLastWriteTime()
	{
		return lastWriteTime;
	}

	public boolean isIdle(IdleStatus status)
	{
		// A status counts as idle once increaseIdleCount has run for it since the last positive
		// byte count that reset its count.
		return getIdleCount(status) > 0;
	}

	public int getIdleCount(IdleStatus status)
	{
		if (status == IdleStatus.BOTH_IDLE)
			return idleCountForBoth;
		if (status == IdleStatus.READER_IDLE)
			return idleCountForRead;
		if (status == IdleStatus.WRITER_IDLE)
			return idleCountForWrite;
		throw new IllegalArgumentException("Unknown idle status: " + status);
	}

	public long getLastIdleTime(IdleStatus status)
	{
		if (status == IdleStatus.BOTH_IDLE)
			return lastIdleTimeForBoth;
		if (status == IdleStatus.READER_IDLE)
			return lastIdleTimeForRead;
		if (status == IdleStatus.WRITER_IDLE)
			return lastIdleTimeForWrite;
		throw new IllegalArgumentException("Unknown idle status: " + status);
	}

	/**
	 * A positive count in increaseReadBytes or increaseWrittenBytes resets the matching counts to
	 * 0. The last idle times stay as they were.
	 */
	public void increaseIdleCount(IdleStatus status)
	{
		if (status == IdleStatus.BOTH_IDLE)
		{
			idleCountForBoth++;
			lastIdleTimeForBoth = System.currentTimeMillis();
		}
		else if (status == IdleStatus.READER_IDLE)
		{
			idleCountForRead++;
			lastIdleTimeForRead = System.currentTimeMillis();
		}
		else if (status == IdleStatus.WRITER_IDLE)
		{
			idleCountForWrite++;
			lastIdleTimeForWrite = System.currentTimeMillis();
		}
		else
			throw new IllegalArgumentException("Unknown idle status: " + status);
	}

	public String toString()
	{
		return "(" + getTransportType() + ", R: " + getRemoteAddress() + ", L: " + getLocalAddress() + ", S: " + getServiceAddress() + ')';
	}
}

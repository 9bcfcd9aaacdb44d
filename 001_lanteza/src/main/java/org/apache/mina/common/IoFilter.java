/*
 * Defines a filter that receives lifecycle hooks (init, destroy, and the before/after calls when
 * it is added to or removed from a chain), as well as session, message, close and write events.
 * Each event method also receives a NextFilter whose same-named methods drop that parameter, and a
 * filter passes an event on by calling them. Writes travel as a WriteRequest. Each request holds
 * the message, a future, an optional destination, a write id taken from one static counter shared
 * by every request, and a client id that can still be changed after construction.
 */
package org.apache.mina.common;

import java.net.SocketAddress;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicLong;

/**
 * The filter interface of mina-core 1.0.10, its write request carrying in addition a write id (unique and
 * increasing, in the order requests are made) and the id of the client the written message belongs to.
 */
public interface IoFilter
{
	void init() throws Exception;

	void destroy() throws Exception;

	void onPreAdd(IoFilterChain parent, String name, NextFilter nextFilter) throws Exception;

	void onPostAdd(IoFilterChain parent, String name, NextFilter nextFilter) throws Exception;

	void onPreRemove(IoFilterChain parent, String name, NextFilter nextFilter) throws Exception;

	void onPostRemove(IoFilterChain parent, String name, NextFilter nextFilter) throws Exception;

	void sessionCreated(NextFilter nextFilter, IoSession session) throws Exception;

	void sessionOpened(NextFilter nextFilter, IoSession session) throws Exception;

	void sessionClosed(NextFilter nextFilter, IoSession session) throws Exception;

	void sessionIdle(NextFilter nextFilter, IoSession session, IdleStatus status) throws Exception;

	void exceptionCaught(NextFilter nextFilter, IoSession session, Throwable cause) throws Exception;

	void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception;

	void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception;

	void filterClose(NextFilter nextFilter, IoSession session) throws Exception;

	void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception;

	/**
	 * Mirrors the event methods of IoFilter without the NextFilter parameter. It has no lifecycle
	 * hooks, because those concern only the filter being added or removed.
	 */
	public interface NextFilter
	{
		void sessionCreated(IoSession session);

		void sessionOpened(IoSession session);

		void sessionClosed(IoSession session);

		void sessionIdle(IoSession session, IdleStatus status);

		void exceptionCaught(IoSession session, Throwable cause);

		void messageReceived(IoSession session, Object message);

		void messageSent(IoSession session, Object message);

		void filterWrite(IoSession session, WriteRequest writeRequest);

		void filterClose(IoSession session);
	}

	public static class WriteRequest
	{
		/**
		 * Shared future used whenever a request is built without one. It never reports being
		 * written, always reports ready, returns from join at once (true with a timeout), has no
		 * session, and uses itself as the lock.
		 */
		private static final WriteFuture UNUSED_FUTURE = new WriteFuture()
		{
			public boolean isWritten()
			{
				return false;
			}

			// The value is discarded, so isWritten keeps returning false.
			public void setWritten(boolean written)
			{
			}

			public IoSession getSession()
			{
				return null;
			}

			public Object getLock()
			{
				return this;
			}

			public void join()
			{
			}

			public boolean join(long timeoutInMillis)
			{
				return true;
			}

			public boolean isReady()
			{
				return true;
			}

			public void addListener(IoFutureListener listener)
			{
				// Listeners cannot be attached, because this single future is shared by every
				// request that lacks its own.
				throw new IllegalStateException("You can't add a listener to a dummy future.");
			}

			public void removeListener(IoFutureListener listener)
			{
				throw new IllegalStateException("You can't add a listener to a dummy future.");
			}
		};

		/**
		 * Static and shared by all requests in every session. The first request created gets id 1,
		 * the next gets 2, and so on.
		 */
		private static final AtomicLong nextWriteId = new AtomicLong(0);

		private final Object message;
		private final WriteFuture future;
		private final SocketAddress destination;
		private final long writeId;
		/**
		 * The only field that is not final. It holds -1 until setClientId is called.
		 */
		private int clientId = -1;

		public WriteRequest(Object message)
		{
			this(message, null, null);
		}

		public WriteRequest(Object message, WriteFuture future)
		{
			this(message, future, null);
		}

		/**
		 * The message is required and is checked first, so a rejected request consumes no write
		 * id. A missing future becomes UNUSED_FUTURE, and the destination may stay null.
		 */
		public WriteRequest(Object message, WriteFuture future, SocketAddress destination)
		{
			if (message == null)
				throw new NullPointerException("message");
			if (future == null)
				future = UNUSED_FUTURE;
			this.message = message;
			this.future = future;
			this.destination = destination;
			// incrementAndGet is atomic, so constructors running at the same time still receive
			// distinct ids. Their order follows the order of the increments, not when each request
			// is later written.
			this.writeId = nextWriteId.incrementAndGet();
		}

		public WriteFuture getFuture()
		{
			return future;
		}

		public Object getMessage()
		{
			return message;
		}

		public SocketAddress getDestination()
		{
			return destination;
		}

		// unique, increasing in the order the requests are made
		public long getWriteId()
		{
			return writeId;
		}

		// the client whose message this is, -1 if not known
		public int getClientId()
		{
			return clientId;
		}

		/**
		 * Any int is accepted without a check, and the value can be changed as many times as
		 * needed.
		 */
		public void setClientId(int clientId)
		{
			this.clientId = clientId;
		}

		public String toString()
		{
			// Never throws a NullPointerException, because the constructor guarantees the message
			// is non-null.
			return message.toString();
		}
	}
}

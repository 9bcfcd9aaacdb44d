/*
 * Queues messages under the pending list's lock and lets at most one executor task drain them, so
 * each runner's handlers run one at a time in arrival order. The scheduled flag, kept under the
 * same lock, stops a second task from being submitted while one is draining.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.concurrent.Executor;

// Hands received datagrams to their message handler on an executor, one at a time and in arrival order
public class UDPRunner implements Runnable
{
	private Executor executor = null;
	private LinkedList<PendingMessage> pending = new LinkedList<PendingMessage>();
	private boolean scheduled = false;

	class PendingMessage
	{
		SocketAddress remoteAddress = null;
		IUDPMessageHandler handler = null;
		Object message = null;

		PendingMessage(SocketAddress remoteAddress, IUDPMessageHandler handler, Object message)
		{
			this.remoteAddress = remoteAddress;
			this.handler = handler;
			this.message = message;
		}
	}

	public UDPRunner()
	{
	}

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(SocketAddress remoteAddress, IUDPMessageHandler handler, Object message)
	{
		if (handler == null)
			return;

		Executor executor = this.executor;
		// With no executor the message is delivered at once on the caller's thread and never
		// queued.
		if (executor == null)
		{
			deliver(remoteAddress, handler, message);
			return;
		}

		boolean schedule = false;
		synchronized(pending)
		{
			pending.add(new PendingMessage(remoteAddress, handler, message));
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}

		if (schedule)
		{
			try
			{
				executor.execute(this);
			}
			catch (Exception e)
			{
				// The executor refused the task, so the flag is cleared and the queue is drained
				// on this thread instead, and queued messages aren't stranded.
				WMSLoggerFactory.getLogger(UDPRunner.class).error("UDPRunner.handleMessage: " + e.toString());
				synchronized(pending)
				{
					scheduled = false;
				}
				run();
			}
		}
	}

	public void run()
	{
		while (true)
		{
			PendingMessage msg = null;
			synchronized(pending)
			{
				if (pending.isEmpty())
				{
					// Clearing the flag under the lock when the queue is empty is what lets the
					// next handleMessage submit a new task.
					scheduled = false;
					return;
				}
				msg = pending.removeFirst();
			}
			deliver(msg.remoteAddress, msg.handler, msg.message);
		}
	}

	private final void deliver(SocketAddress remoteAddress, IUDPMessageHandler handler, Object message)
	{
		try
		{
			// A handler's exception is logged and swallowed, so one bad message doesn't end the
			// drain loop.
			handler.handleMessage(remoteAddress, message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UDPRunner.class).error("UDPRunner.deliver: " + e.toString());
		}
	}
}

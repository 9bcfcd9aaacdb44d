/*
 * Binds server channels and accepts connections on one worker thread driven by a single Selector.
 * Callers never touch the selector for bind, unbind or suspend: each call puts a request on a
 * queue, wakes the selector and, for bind and unbind, waits on the request until the worker marks
 * it done. After each select, the worker registers new channels, applies suspensions, accepts
 * pending connections and cancels unbound channels. Each accepted channel becomes a
 * SocketSessionImpl, and sessions are spread round-robin over the SocketIoProcessors. When no keys
 * and no requests remain, the worker closes the selector and exits; the next bind or unbind starts
 * a fresh one.
 */
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ExceptionMonitor;
import org.apache.mina.common.IoHandler;
import org.apache.mina.common.IoServiceConfig;
import org.apache.mina.common.support.BaseIoAcceptor;
import org.apache.mina.util.NamePreservingRunnable;
import org.apache.mina.util.NewThreadExecutor;
import org.apache.mina.util.Queue;

import edu.emory.mathcs.backport.java.util.concurrent.Executor;

/**
 * The socket acceptor of mina-core 1.0.10 with in addition suspend(address): the acceptor stops taking new
 * connections on a bound address while the address stays bound and its sessions go on.
 */
public class SocketAcceptor extends BaseIoAcceptor
{
	private static volatile int nextId = 0;

	private final Executor executor;
	/**
	 * Guards selector and worker, so that starting the worker, reading the selector and the
	 * worker's shutdown check never interleave.
	 */
	private final Object lock = new Object();
	private final int id = nextId++;
	private final String threadName = "SocketAcceptor-" + id;
	private SocketAcceptorConfig defaultConfig = new SocketAcceptorConfig();
	/**
	 * Maps each bound address to its server channel. The worker writes the map, while suspend and
	 * unbindAll read it, always under the map's own lock.
	 */
	private final Map channels = new HashMap();

	/**
	 * The request queues carry work from callers to the worker thread. Each queue is locked on
	 * itself, and the worker drains them after every select.
	 */
	private final Queue registerQueue = new Queue();
	private final Queue cancelQueue = new Queue();
	private final Queue suspendQueue = new Queue();

	private final SocketIoProcessor[] ioProcessors;
	private final int processorCount;

	private Selector selector;
	private Worker worker;
	/**
	 * Round-robin index into ioProcessors; see nextProcessor.
	 */
	private int processorDistributor = 0;

	public SocketAcceptor()
	{
		this(1, new NewThreadExecutor());
	}

	/**
	 * All processors share the given executor, and each accepted session is tied to one of them.
	 */
	public SocketAcceptor(int processorCount, Executor executor)
	{
		if (processorCount < 1)
			throw new IllegalArgumentException("Must have at least one processor");

		((SocketSessionConfig)defaultConfig.getSessionConfig()).setReuseAddress(true);
		this.executor = executor;
		this.processorCount = processorCount;
		ioProcessors = new SocketIoProcessor[processorCount];
		for (int i = 0; i < processorCount; i++)
			ioProcessors[i] = new SocketIoProcessor("SocketAcceptorIoProcessor-" + id + "." + i, executor);
	}

	/**
	 * Blocks until the worker has bound the address or failed, and rethrows here any IOException
	 * raised on the worker. A null address or port 0 binds to an address the system picks.
	 */
	public void bind(SocketAddress address, IoHandler handler, IoServiceConfig config) throws IOException
	{
		if (handler == null)
			throw new NullPointerException("handler");
		if (address != null && !(address instanceof InetSocketAddress))
			throw new IllegalArgumentException("Unexpected address type: " + address.getClass());
		if (config == null)
			config = getDefaultConfig();

		RegistrationRequest request = new RegistrationRequest(address, handler, config);

		// The worker is started and the request queued under one lock, so the worker cannot shut
		// down between the two steps; its shutdown check takes the same lock and looks at
		// registerQueue.
		synchronized(lock)
		{
			startupWorker();
			synchronized(registerQueue)
			{
				registerQueue.push(request);
			}
			selector.wakeup();
		}

		synchronized(request)
		{
			// Waiting loops on done rather than waiting once, so a spurious wakeup or an interrupt
			// cannot return early. An interrupt is reported and the wait goes on.
			while (!request.done)
			{
				try
				{
					request.wait();
				}
				catch (InterruptedException e)
				{
					ExceptionMonitor.getInstance().exceptionCaught(e);
				}
			}
		}

		if (request.exception != null)
			throw request.exception;
	}

	/**
	 * Stops accepting new connections on the bound address; the address stays bound and its sessions go on.
	 */
	public void suspend(SocketAddress address)
	{
		if (address == null)
			throw new NullPointerException("address");

		ServerSocketChannel ssc = null;
		synchronized(channels)
		{
			ssc = (ServerSocketChannel)channels.get(address);
		}
		if (ssc == null)
			throw new IllegalArgumentException("Address not bound: " + address);

		// When no selector is open there is no key to change, so the call returns quietly.
		Selector selector = getSelector();
		if (selector == null)
			return;
		// The interest set is not changed here. The key is queued so that the worker thread makes
		// the change between selects, and a key already cancelled is skipped.
		SelectionKey key = ssc.keyFor(selector);
		if (key != null && key.isValid())
		{
			synchronized(suspendQueue)
			{
				suspendQueue.push(key);
			}
		}
		// Wakes the worker even when nothing was queued, which only costs an extra pass of the
		// loop.
		selector.wakeup();
	}

	/**
	 * Setting the interest set to 0 keeps the channel registered and bound but stops OP_ACCEPT
	 * from being selected, so new connections wait in the backlog while existing sessions go on.
	 */
	private void suspendKeys()
	{
		for (;;)
		{
			SelectionKey key;
			synchronized(suspendQueue)
			{
				key = (SelectionKey)suspendQueue.pop();
			}
			if (key == null)
				break;
			if (key.isValid())
				key.interestOps(0);
		}
	}

	private Selector getSelector()
	{
		synchronized(lock)
		{
			return this.selector;
		}
	}

	/**
	 * Opens a fresh selector and starts a worker only when none is running. The worker clears both
	 * fields when it stops, so a later bind or unbind starts a new one.
	 */
	private void startupWorker() throws IOException
	{
		synchronized(lock)
		{
			if (worker == null)
			{
				selector = Selector.open();
				worker = new Worker();
				executor.execute(new NamePreservingRunnable(worker, threadName));
			}
		}
	}

	public void unbind(SocketAddress address)
	{
		if (address == null)
			throw new NullPointerException("address");

		// Uses the same handshake as bind: queue the request, wake the worker and wait until it is
		// done.
		CancellationRequest request = new CancellationRequest(address);

		try
		{
			startupWorker();
		}
		catch (IOException e)
		{
			// IOException is thrown only when Worker thread is not running and failed to open a selector.
			throw new IllegalArgumentException("Address not bound: " + address);
		}

		synchronized(cancelQueue)
		{
			cancelQueue.push(request);
		}
		selector.wakeup();

		synchronized(request)
		{
			while (!request.done)
			{
				try
				{
					request.wait();
				}
				catch (InterruptedException e)
				{
					ExceptionMonitor.getInstance().exceptionCaught(e);
				}
			}
		}

		if (request.exception != null)
		{
			// The exception was created on the worker thread; refilling its stack trace makes it
			// point at this caller.
			request.exception.fillInStackTrace();
			throw request.exception;
		}
	}

	public void unbindAll()
	{
		List addresses;
		synchronized(channels)
		{
			// Works on a copy of the bound addresses, because each unbind removes its entry from
			// channels on the worker thread while this loop runs.
			addresses = new ArrayList(channels.keySet());
		}
		for (Iterator i = addresses.iterator(); i.hasNext();)
			unbind((SocketAddress)i.next());
	}

	private class Worker implements Runnable
	{
		/**
		 * Each pass applies queued registrations and suspensions right after select returns, then
		 * handles accepts and applies cancellations last. A wakeup with no ready keys still
		 * processes the queues.
		 */
		public void run()
		{
			Selector selector = SocketAcceptor.this.getSelector();
			for (;;)
			{
				try
				{
					int nKeys = selector.select();

					registerNew();
					suspendKeys();

					if (nKeys > 0)
						processSessions(selector.selectedKeys());

					cancelKeys();

					// The shutdown check is repeated under the lock together with both request
					// queues, so a bind that has just queued under that lock is never left without
					// a worker.
					if (selector.keys().isEmpty())
					{
						synchronized(lock)
						{
							if (selector.keys().isEmpty() && registerQueue.isEmpty() && cancelQueue.isEmpty())
							{
								worker = null;
								try
								{
									selector.close();
								}
								catch (IOException e)
								{
									ExceptionMonitor.getInstance().exceptionCaught(e);
								}
								finally
								{
									// The field is cleared in finally even if closing the selector
									// fails, so startupWorker always sees a stopped worker as
									// gone.
									SocketAcceptor.this.selector = null;
								}
								break;
							}
						}
					}
				}
				catch (IOException e)
				{
					// An I/O failure in one pass is reported, and the loop pauses for a second
					// before selecting again instead of spinning.
					ExceptionMonitor.getInstance().exceptionCaught(e);
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e1)
					{
						ExceptionMonitor.getInstance().exceptionCaught(e1);
					}
				}
			}
		}

		private void processSessions(Set keys) throws IOException
		{
			Iterator it = keys.iterator();
			while (it.hasNext())
			{
				SelectionKey key = (SelectionKey)it.next();
				// Selected keys must be removed by hand; otherwise the same key would show up
				// again in the next pass's selected set.
				it.remove();

				if (!key.isAcceptable())
					continue;

				ServerSocketChannel ssc = (ServerSocketChannel)key.channel();
				// On a non-blocking channel, accept() returns null when no connection is waiting,
				// and the key is then skipped.
				SocketChannel ch = ssc.accept();
				if (ch == null)
					continue;

				boolean success = false;
				try
				{
					// The key's attachment is the RegistrationRequest from registerNew, which
					// gives the handler, the config and the bound address.
					RegistrationRequest req = (RegistrationRequest)key.attachment();
					SocketSessionImpl session = new SocketSessionImpl(SocketAcceptor.this, nextProcessor(), getListeners(), req.config, ch, req.handler, req.address);
					// Filters go in three groups, each added after the previous one: the
					// acceptor-wide builder first, then the builder from the bind's config, then
					// the thread model.
					getFilterChainBuilder().buildFilterChain(session.getFilterChain());
					req.config.getFilterChainBuilder().buildFilterChain(session.getFilterChain());
					req.config.getThreadModel().buildFilterChain(session.getFilterChain());
					session.getIoProcessor().addNew(session);
					success = true;
				}
				catch (Throwable t)
				{
					ExceptionMonitor.getInstance().exceptionCaught(t);
				}
				finally
				{
					// If building the session or handing it to its processor fails, the accepted
					// channel is closed rather than left open.
					if (!success)
						ch.close();
				}
			}
		}
	}

	private SocketIoProcessor nextProcessor()
	{
		// When the index reaches MAX_VALUE, the next increment would overflow to a negative
		// number. Resetting it to MAX_VALUE % processorCount picks the same processor that
		// MAX_VALUE would have picked, so the rotation continues unbroken. With 3 processors,
		// MAX_VALUE % 3 is 1, so processor 1 comes next either way.
		if (this.processorDistributor == Integer.MAX_VALUE)
			this.processorDistributor = Integer.MAX_VALUE % this.processorCount;
		return ioProcessors[processorDistributor++ % processorCount];
	}

	public IoServiceConfig getDefaultConfig()
	{
		return defaultConfig;
	}

	public void setDefaultConfig(SocketAcceptorConfig defaultConfig)
	{
		if (defaultConfig == null)
			throw new NullPointerException("defaultConfig");
		this.defaultConfig = defaultConfig;
	}

	private void registerNew()
	{
		// This quick check runs without the queue lock. A request queued just afterwards is picked
		// up on the next pass, because bind wakes the selector after pushing.
		if (registerQueue.isEmpty())
			return;

		Selector selector = getSelector();
		for (;;)
		{
			RegistrationRequest req;
			synchronized(registerQueue)
			{
				req = (RegistrationRequest)registerQueue.pop();
			}

			if (req == null)
				break;

			ServerSocketChannel ssc = null;

			try
			{
				ssc = ServerSocketChannel.open();
				ssc.configureBlocking(false);

				SocketAcceptorConfig cfg;
				// A config that is not a SocketAcceptorConfig falls back to the acceptor's default
				// for socket options and backlog.
				if (req.config instanceof SocketAcceptorConfig)
					cfg = (SocketAcceptorConfig)req.config;
				else
					cfg = (SocketAcceptorConfig)getDefaultConfig();

				// The socket options are applied before bind so that they are in effect for the
				// listening socket.
				ssc.socket().setReuseAddress(cfg.isReuseAddress());
				ssc.socket().setReceiveBufferSize(((SocketSessionConfig)cfg.getSessionConfig()).getReceiveBufferSize());

				ssc.socket().bind(req.address, cfg.getBacklog());
				// For a null address or port 0, the address actually bound replaces the request's,
				// so channels, the listeners and a later unbind all see the real port.
				if (req.address == null || req.address.getPort() == 0)
					req.address = (InetSocketAddress)ssc.socket().getLocalSocketAddress();
				// The request rides as the key's attachment, where processSessions and cancelKeys
				// read it.
				ssc.register(selector, SelectionKey.OP_ACCEPT, req);

				synchronized(channels)
				{
					channels.put(req.address, ssc);
				}

				getListeners().fireServiceActivated(this, req.address, req.handler, req.config);
			}
			catch (IOException e)
			{
				req.exception = e;
			}
			finally
			{
				synchronized(req)
				{
					// done is set in finally, so the waiting bind always wakes, whether the bind
					// succeeded or failed.
					req.done = true;
					req.notifyAll();
				}

				// A channel that was opened but failed during setup is closed so it does not leak.
				if (ssc != null && req.exception != null)
				{
					try
					{
						ssc.close();
					}
					catch (IOException e)
					{
						ExceptionMonitor.getInstance().exceptionCaught(e);
					}
				}
			}
		}
	}

	private void cancelKeys()
	{
		if (cancelQueue.isEmpty())
			return;

		Selector selector = getSelector();
		for (;;)
		{
			CancellationRequest request;
			synchronized(cancelQueue)
			{
				request = (CancellationRequest)cancelQueue.pop();
			}

			if (request == null)
				break;

			ServerSocketChannel ssc;
			synchronized(channels)
			{
				ssc = (ServerSocketChannel)channels.remove(request.address);
			}

			// close the channel
			try
			{
				if (ssc == null)
					request.exception = new IllegalArgumentException("Address not bound: " + request.address);
				else
				{
					SelectionKey key = ssc.keyFor(selector);
					// The registration is kept so that the deactivation event can report the
					// handler and config the address was bound with.
					request.registrationRequest = (RegistrationRequest)key.attachment();
					key.cancel();

					selector.wakeup(); // wake up again to trigger thread death

					ssc.close();
				}
			}
			catch (IOException e)
			{
				ExceptionMonitor.getInstance().exceptionCaught(e);
			}
			finally
			{
				synchronized(request)
				{
					request.done = true;
					request.notifyAll();
				}

				// Deactivation fires only for an address that was bound. An unknown address leaves
				// its exception for unbind to throw.
				if (request.exception == null)
					getListeners().fireServiceDeactivated(this, request.address, request.registrationRequest.handler, request.registrationRequest.config);
			}
		}
	}

	private static class RegistrationRequest
	{
		/**
		 * This field is not final because registerNew replaces it with the address actually bound
		 * when the system chose the port.
		 */
		private InetSocketAddress address;
		private final IoHandler handler;
		private final IoServiceConfig config;
		/**
		 * exception and done are written by the worker before notifyAll, and read by the caller
		 * after its wait.
		 */
		private IOException exception;
		private boolean done;

		private RegistrationRequest(SocketAddress address, IoHandler handler, IoServiceConfig config)
		{
			this.address = (InetSocketAddress)address;
			this.handler = handler;
			this.config = config;
		}
	}

	private static class CancellationRequest
	{
		private final SocketAddress address;
		private boolean done;
		private RegistrationRequest registrationRequest;
		/**
		 * A runtime type, so unbind can throw it without declaring it.
		 */
		private RuntimeException exception;

		private CancellationRequest(SocketAddress address)
		{
			this.address = address;
		}
	}
}

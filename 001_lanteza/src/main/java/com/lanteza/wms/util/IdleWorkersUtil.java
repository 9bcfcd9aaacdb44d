/*
 * Manages the lifecycle of the worker threads and which client sits on which worker. Clients
 * registered while stopped wait in pendingClients. start builds the workers, places the waiting
 * clients by load and starts the threads. halt stops the threads and moves every client back to
 * waiting. Worker and client state is guarded by this object's monitor; listeners have their own
 * lock and are called only after that monitor is released.
 */
package com.lanteza.wms.util;

import com.lanteza.util.NoMBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The idle worker threads of a virtual host: spreads the registered idle clients over
 * workerCount IdleWorkerUtil threads (each client goes to the worker holding the fewest)
 * and tells the listeners when a worker is created or destroyed.
 */
public class IdleWorkersUtil
{
	/**
	 * Read only by start, so a change applies at the next start; values below one still give one
	 * worker.
	 */
	private int workerCount = 1;
	/**
	 * Defaults for new workers; the setters also push changes to running workers.
	 */
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private boolean running = false;

	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private Map<IIdleNotify, IdleWorkerUtil> clientWorkers = new HashMap<IIdleNotify, IdleWorkerUtil>();
	/**
	 * Clients per worker, kept in step with clientWorkers so assignClient can find the least
	 * loaded worker without asking the workers.
	 */
	private Map<IdleWorkerUtil, Integer> workerLoads = new HashMap<IdleWorkerUtil, Integer>();
	private List<IIdleNotify> pendingClients = new ArrayList<IIdleNotify>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();

	public IdleWorkersUtil()
	{
	}

	public void start()
	{
		List<IdleWorkerUtil> created = new ArrayList<IdleWorkerUtil>();
		synchronized(this)
		{
			// A start while running does nothing, so workers are never doubled.
			if (running)
				return;
			running = true;

			int count = Math.max(1, workerCount);
			for (int i = 0; i < count; i++)
			{
				IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, minimumWaitTime);
				worker.setMinimumWaitTime(minimumWaitTime);
				worker.setDaemon(true);
				workers.add(worker);
				workerLoads.put(worker, new Integer(0));
				created.add(worker);
			}

			// Waiting clients are placed before any thread starts. With 3 workers and 5 clients,
			// ties go to the earliest worker, so the loads end as 2, 2, 1.
			for (IIdleNotify client : pendingClients)
				assignClient(client);
			pendingClients.clear();

			for (IdleWorkerUtil worker : created)
				worker.start();
		}

		// Listeners run after the monitor is released, so a slow listener does not block
		// registration.
		for (IdleWorkerUtil worker : created)
			notifyCreate(worker);
	}

	public void halt()
	{
		List<IdleWorkerUtil> stopped = null;
		synchronized(this)
		{
			// Like start, a halt while stopped does nothing; listeners are told after the monitor
			// is released.
			if (!running)
				return;
			running = false;
			stopped = new ArrayList<IdleWorkerUtil>(workers);
			for (IdleWorkerUtil worker : stopped)
				worker.halt();

			// keep the clients so that a restart picks them up again
			pendingClients.addAll(clientWorkers.keySet());
			clientWorkers.clear();
			// The old workers and loads are dropped, so the next start begins with new workers at
			// load zero.
			workerLoads.clear();
			workers.clear();
		}

		for (IdleWorkerUtil worker : stopped)
			notifyDestroy(worker);
	}

	/**
	 * Caller must hold the monitor. Takes the lowest load and keeps the earliest worker on ties:
	 * loads 2, 1, 1 pick the second worker, whose load becomes 2. With no workers the client waits
	 * instead.
	 */
	private final void assignClient(IIdleNotify client)
	{
		IdleWorkerUtil best = null;
		int bestLoad = Integer.MAX_VALUE;
		for (IdleWorkerUtil worker : workers)
		{
			int load = workerLoads.get(worker).intValue();
			if (load < bestLoad)
			{
				best = worker;
				bestLoad = load;
			}
		}
		if (best == null)
		{
			pendingClients.add(client);
			return;
		}
		best.registerIdleClient(client);
		workerLoads.put(best, new Integer(bestLoad + 1));
		clientWorkers.put(client, best);
	}

	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify client)
	{
		// Null clients and clients already placed or waiting are ignored, so a client is never on
		// two workers.
		if (client == null || clientWorkers.containsKey(client) || pendingClients.contains(client))
			return;
		if (running)
			assignClient(client);
		else
			pendingClients.add(client);
	}

	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		if (client == null)
			return;
		// A client may be waiting or placed; both records are cleared, and an unknown client
		// changes nothing.
		pendingClients.remove(client);
		IdleWorkerUtil worker = clientWorkers.remove(client);
		if (worker != null)
		{
			worker.unregisterIdleClient(client);
			Integer load = workerLoads.get(worker);
			if (load != null)
				workerLoads.put(worker, new Integer(Math.max(0, load.intValue() - 1)));
		}
	}

	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

	private final void notifyCreate(IdleWorkerUtil worker)
	{
		List<IIdleWorkerNotify> list = null;
		// The list is copied under its own lock, so a listener may add or remove listeners during
		// its callback.
		synchronized(listeners)
		{
			list = new ArrayList<IIdleWorkerNotify>(listeners);
		}
		for (IIdleWorkerNotify listener : list)
			listener.onIdleWorkerCreate(worker);
	}

	private final void notifyDestroy(IdleWorkerUtil worker)
	{
		List<IIdleWorkerNotify> list = null;
		synchronized(listeners)
		{
			list = new ArrayList<IIdleWorkerNotify>(listeners);
		}
		for (IIdleWorkerNotify listener : list)
			listener.onIdleWorkerDestroy(worker);
	}

	/**
	 * Only stored; running workers keep their number until halt and start.
	 */
	public synchronized void setWorkerCount(int workerCount)
	{
		this.workerCount = workerCount;
	}

	public synchronized void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
		for (IdleWorkerUtil worker : workers)
			worker.setPollFreq(pollFreq);
	}

	public synchronized void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
		for (IdleWorkerUtil worker : workers)
			worker.setMinimumWaitTime(minimumWaitTime);
	}
}

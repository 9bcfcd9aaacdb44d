/*
 * Thread pool that, after each task, asks the worker thread that ran it to clear its state if the
 * thread supports IWorkerThreadClear. Queueing and sizing are those of ThreadPoolExecutor
 * unchanged.
 */
package com.lanteza.wms.vhost;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool executor whose worker threads are reset after each task, so that no
 * virtual host, client or log context of one task is left for the next.
 */
public class ThreadPoolExecutorReinit extends ThreadPoolExecutor
{
	public ThreadPoolExecutorReinit(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	protected void afterExecute(Runnable r, Throwable t)
	{
		// afterExecute runs on the same worker thread that ran the task, so currentThread is that
		// worker. Threads not implementing IWorkerThreadClear are left as they are.
		super.afterExecute(r, t);
		Thread thread = Thread.currentThread();
		if (thread instanceof IWorkerThreadClear)
			((IWorkerThreadClear)thread).clear();
	}
}

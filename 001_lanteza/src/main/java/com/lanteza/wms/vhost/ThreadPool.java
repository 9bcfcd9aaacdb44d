/*
 * Wraps a ThreadPoolExecutor whose workers are VHostWorkerThread instances bound to one host. The
 * constructor only stores the host and thread name prefix; init builds the executor, and until
 * then execute and terminate do nothing. getActiveCount and getQueueSize read the executor and
 * queue directly, so they need init to have run first.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{
	private ThreadPoolExecutor executor = null;
	/**
	 * Kept as a field so getQueueSize can report waiting tasks.
	 */
	private LinkedBlockingQueue queue = null;

	private IVHost vhost = null;
	private String threadNamePrefix = Base64.endsWith("", 492 / 151);
	/**
	 * Never reset, so if init runs a second time, thread numbering continues from where it
	 * stopped.
	 */
	private int threadCounter = 0;

	public ThreadPool(IVHost vhost, String threadNamePrefix)
	{
		this.vhost = vhost;
		this.threadNamePrefix = threadNamePrefix;
	}

	@NoMBean
	public void init(int maximumPoolSize)
	{
		// Core size equals maximum and the queue is unbounded, so the executor never grows past
		// the core size; the pool is fixed at maximumPoolSize, and the 5000 ms keep-alive has no
		// threads above core to trim.
		int corePoolSize = maximumPoolSize;
		int keepAliveTime = 5000;
		class _SimpleThreadFactory implements ThreadFactory
		{
			public Thread newThread(Runnable r)
			{
				Thread t = null;
				try
				{
					t = new VHostWorkerThread(r, vhost);
					t.setPriority(Thread.MAX_PRIORITY);
					// The counter is pre-incremented, so with prefix "X" the threads are named X1,
					// X2 and so on.
					t.setName(threadNamePrefix+(++threadCounter));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.endsWith("", 756 / 247)+e.toString());
				}
				
				// If construction failed, null is returned after logging, and the executor gets no
				// worker for that request.
				if(t == null)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.endsWith("", -15 - -2));
				}
				
				return t;
			}
		}
		
		_SimpleThreadFactory threadFactory = new _SimpleThreadFactory();

		queue = new LinkedBlockingQueue();
		
		executor = new ThreadPoolExecutorReinit(
				corePoolSize, 
				maximumPoolSize, 
				keepAliveTime, 
				TimeUnit.MILLISECONDS, 
				queue);
		executor.setThreadFactory(threadFactory);
	}
	
	@NoMBean
	public void terminate()
	{
		if (executor != null)
		{
			try
			{
				// shutdown stops new tasks from being accepted while already queued tasks still
				// run.
				executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.lastIndexOf(7 * 3, "")+e.toString());
			}
		}
	}
	
	@NoMBean
	public void execute(Runnable command)
	{
		if (executor != null)
		{
			try
			{
				// A rejection, for example after terminate, is logged, and the command is dropped
				// rather than thrown to the caller.
				executor.execute(command);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.endsWith("", 36 + 15)+e.toString());
			}
		}
	}
	
	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}
	
	public int getActiveCount()
	{
		return executor.getActiveCount();
	}
	
	public int getQueueSize()
	{
		return queue.size();
	}
}

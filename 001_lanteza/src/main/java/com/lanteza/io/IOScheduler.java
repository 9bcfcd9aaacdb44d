/*
 * Runs I/O requests on a cached thread pool that init creates, naming each new thread with a fixed
 * prefix and a running count. execute marks a request with state 1 before handing it to the pool,
 * and ScheduledRandomAccessReaderWrapper.awaitIO reads that state as "queued". terminate shuts the
 * pool down and drops it, after which execute does nothing. init must be called before any
 * execute.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

public class IOScheduler {

    public static final int DEFAULT_POOLSIZE = 20;

    
    private ThreadPoolExecutor executor = null;
    private LinkedBlockingQueue queue = null;
   
    /**
     * Counts threads in creation order; only the factory increments it.
     */
    private int threadCount = 0;
    
    @NoMBean
    public void init(int poolSize) {
    	// Gives each thread normal priority and a numbered name. If thread creation throws, it
    	// logs and returns null.
    	class SimpleThreadFactory implements ThreadFactory {
    		public Thread newThread(Runnable r) {
    			Thread t = null;
    			try {
    				t = new Thread(r);
    				t.setPriority(Thread.NORM_PRIORITY);
    				t.setName(FileChunk.lastIndexOf(125 - 41, "")+(++threadCount));
    			}
    			catch(Exception e) {
    				WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.lastIndexOf(33 * 61, "")+e.toString());
    			}
    			if(t==null) {
    				WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.endsWith("", -25 - -35));
    			}
    			return t; 
    		}
    	}
    	  	
    	SimpleThreadFactory stf = new SimpleThreadFactory();

    	queue = new LinkedBlockingQueue();
    	// newCachedThreadPool returns a ThreadPoolExecutor, so the cast holds. It starts threads
    	// on demand and reuses idle ones, and swapping the factory gives the new threads their
    	// names.
    	executor = (ThreadPoolExecutor)Executors.newCachedThreadPool();
    	executor.setThreadFactory(stf);
    	
    }
    
    @NoMBean
    public void terminate() {
    	if(executor!=null) {
    		// shutdown lets tasks that were already submitted finish.
    		executor.shutdown();
    	}
    	executor = null;
    }
    
    @NoMBean
    public void execute(IIORequest r) {
    	if(executor!=null) {
    		// State 1 is set before submission, so a waiter already sees the request as queued
    		// while it waits to run.
    		r.setState(1);
    		executor.execute((Runnable)r);
    	}
    }
    
  
    @NoMBean
    public void executeRaw(Runnable r) {
		executor.execute(r);
	}
    
    @NoMBean
    public Executor getExecutor() {
    	return executor;
    }
    
    public int getActiveCount() {
    	if(executor!=null)
    		return executor.getActiveCount();
    	return 0;
    }
 
    /**
     * For a cached pool this is Integer.MAX_VALUE.
     */
    public int getPoolSize() {
    	if(executor!=null)
    		return executor.getMaximumPoolSize();
    	return 0;
    }
    
    public int getQueueSize() {
    	if(queue!=null)
    		return queue.size();
    	return 0;
    }
 
}

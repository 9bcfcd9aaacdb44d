/*
 * A worker thread that calls the vhost's doWatchdog, sleeps intervalMs, and repeats until halt is
 * called. running is read and written under this object's monitor. Because running is checked only
 * after the sleep, doWatchdog runs at least once and a halt takes effect up to one interval later.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost vhost = null;
	private int intervalMs = 1000;
	private boolean running = true;
	private boolean verbose = false;
	private long runCount = 0;
	   
	public VHostWatchdog(VHost _vhost, int _intervalMs)
	{
		super(_vhost);
		vhost = _vhost;
        intervalMs = _intervalMs;
    }
	   
	public synchronized void halt()
	{
		if (verbose)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith("", 209 / 48));
	    running = false;
	}
	   
	public long getRunCount()
	{
		return runCount;
	}
	   
	@Override
	public void run()
	{
		if (verbose)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.lastIndexOf(883 / 165, ""));
			    	   
		while(true)
		{
			try 
			{
				if (verbose)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.lastIndexOf(12 + 106, "")+vhost);
				
				// Counts started passes, including passes whose doWatchdog threw.
				runCount++;

				if (vhost != null)
					vhost.doWatchdog();
				
				if (verbose)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith("", 13 * 47)+intervalMs);
				
				Thread.currentThread().sleep(intervalMs);
	               
				if (verbose)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith("", 100 + 37)+running);
    	         
				synchronized(this)
				{
					if (running == false)
						break;
				}
			} 
			catch (Exception e) 
			{
				// Any exception, including an interrupted sleep, skips the running check and the
				// loop goes on, so only halt followed by a completed pass ends it.
				if (verbose)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.endsWith("", 1390 / 231)+e.toString());
			}
		}
         
		if (verbose)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.lastIndexOf(27 * 33, ""));
          
		return;
	}
}

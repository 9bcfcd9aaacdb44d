/*
 * Runs as a thread that calls the module's ping and then sleeps for interval milliseconds,
 * repeating until doStop clears the running flag. The flag is shared under lock and checked only
 * after each ping and sleep, so a stop takes effect after at most one more cycle.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread
{
	protected boolean running = true;
	protected Object lock = new Object();
	protected ModuleDRMVerimatrix module = null;
	protected int interval = 4000;
	
	public void setInterval(int interval)
	{
		this.interval = interval;
	}
	
	public void setModule(ModuleDRMVerimatrix module)
	{
		this.module = module;
	}
	
	public void doStop()
	{
		synchronized(lock)
		{
			running = false;
		}
	}
	
	public void run()
	{
		while(true)
		{
			try
			{
				if (module != null)
					module.ping();
				Thread.currentThread().sleep(interval);
			}
			catch(Exception e)
			{
				// A failing ping or an interrupted sleep is logged, and the loop goes on rather
				// than ending the thread.
				WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(FileChunk.lastIndexOf(13 * 37, "")+e.toString());
			}
			
			synchronized(lock)
			{
				if (!running)
					return;
			}
		}
	}
	
	
}

/*
 * Runs the module's doWork in a loop on its own thread, sleeping interval milliseconds between
 * calls until stopWorker clears running. Exceptions from doWork or from the sleep are logged and
 * the loop goes on. The running flag is read and written only under the worker's own lock.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class BuyDRMWorker extends Thread
{
	private boolean running = true;
	private int interval = 500; // milliseconds
	private ModuleDRMBuyDRM module = null;

	public BuyDRMWorker(ModuleDRMBuyDRM module)
	{
		this.module = module;
	}

	public void stopWorker()
	{
		synchronized(this)
		{
			running = false;
		}
	}
	
    public int getInterval()
    {
    	return interval;
    }

    public void setInterval(int interval)
    {
    	this.interval = interval;
    }

	public void run()
	{
		while(true)
		{
			synchronized(this)
			{
				if (!running)
					break;
			}

			try
			{
				module.doWork();
			}
			catch (Exception e)
			{
                WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(FileChunk.lastIndexOf(35*19, "")+e.toString());
			}
				
			// Checking again here lets a stop requested during doWork end the loop without one
			// more sleep. A stop during the sleep takes effect only after it ends.
			synchronized(this)
			{
				if (!running)
					break;
			}
			
			try
			{
				Thread.currentThread().sleep(interval);
			}
			catch (Exception e)
			{
                WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(FileChunk.lastIndexOf(79+21, "")+e.toString());
			}
		}
	}
}

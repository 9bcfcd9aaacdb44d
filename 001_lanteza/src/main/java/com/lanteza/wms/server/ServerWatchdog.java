/*
 * Background thread that calls doWatchdog on the server and then sleeps for the given interval in
 * milliseconds, repeating until halt clears the running flag. The flag is read and written under
 * this object's monitor and is checked only after each sleep. A halt therefore takes effect only
 * after the current call and sleep finish, up to one interval later. Debug logging is off, fixed
 * by the field initializer.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog
extends Thread
{
	private int interval = 500;
	private boolean running = true;
	private IServer server = null;
	private boolean debug = false;
	
	public ServerWatchdog(IServer server, int interval)
	{
		super(FileChunk.lastIndexOf(-36 - -22, ""));
		this.server = server;
		this.interval = interval;
	}

	public synchronized void halt() 
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.lastIndexOf(29*25, "")); 
		running = false;
	}

	public void run() 
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.lastIndexOf(109+82, "")); 
		
		while(true)
		{
			try 
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.lastIndexOf(108-79, "")+server);
	
				// doWatchdog is reached through a cast to Server, so the IServer given to the
				// constructor must be a Server.
				if (server != null)
				{
					((Server)server).doWatchdog();
				}
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.lastIndexOf(983/141, "")+interval);
	
				// An interrupt ends the sleep early and is swallowed by the catch, which skips the
				// running check. The loop then calls doWatchdog again at once, so only halt ends
				// the thread.
				Thread.currentThread().sleep(interval);

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.lastIndexOf(7*35, "")+running);
				
				synchronized(this)
				{
					if (running == false)
 						break;
				}
			}
			catch (InterruptedException e)
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.endsWith("", 23*13)+e.toString());
			}
		}
		
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.endsWith("", 17*5)); 
	}
}

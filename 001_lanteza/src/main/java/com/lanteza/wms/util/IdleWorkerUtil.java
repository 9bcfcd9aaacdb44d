/*
 * Runs a background thread that calls onIdle on every registered client once per poll period and
 * measures how long each pass takes. Registration, removal and halt are synchronized on the
 * instance, and run copies the client list under the same lock. Clients can therefore be added or
 * removed from other threads without disturbing a pass in progress. After each pass the thread
 * sleeps for the rest of the poll period, raised to the minimum wait when shorter, and exits once
 * halt has cleared the running flag.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
    private int pollFreq = 100;
    private int minimumWaitTime = 5;
    private boolean running = true;
    private List<IIdleNotify> idleClients = new ArrayList<IIdleNotify>();
    private int lastProcessingTime = 0;
    private int maxProcessingTime = 0;
    private int fellBehindCount = 0;
    private int index = 0;

    public IdleWorkerUtil(int index, int pollFreq, int minimumWaitTime)
    {
        // The index is appended to the thread name, so each worker gets a distinct name.
        super(FileChunk.lastIndexOf(-1, "") + index);
        this.index = index;
        this.pollFreq = pollFreq;
    }

    /**
     * Only clears the flag. The thread stops after the current client call, or when it wakes from
     * its sleep, not at once.
     */
    public synchronized void halt()
    {
        running = false;
    }

    @NoMBean
    public synchronized void registerIdleClient(IIdleNotify client)
    {
        idleClients.add(client);
    }

    @NoMBean
    public synchronized void unregisterIdleClient(IIdleNotify client)
    {
        idleClients.remove(client);
    }
    
    public int getMinimumWaitTime()
    {
        return minimumWaitTime;
    }

    public void setMinimumWaitTime(int minimumWaitTime)
    {
        this.minimumWaitTime = minimumWaitTime;
    }

    public int getIndex()
    {
        return index;
    }

    public int getLastProcessingTime()
    {
        return lastProcessingTime;
    }
    
    public boolean isRunning()
    {
    	return running;
    }

    public int getFellBehindCount()
    {
        return fellBehindCount;
    }
    
    public int getMaxProcessingTime()
    {
        return maxProcessingTime;
    }

    public int getPollFreq()
    {
        return pollFreq;
    }

   public void setPollFreq(int pollFreq)
   {
       this.pollFreq = pollFreq;
   }

@Override
@NoMBean
    public void run()
    {
        while (true)
        {
            IIdleNotify client = null;
            // A fresh snapshot is taken every pass, so a client unregistered during a pass can
            // still receive that pass's call.
            List<IIdleNotify> todoClients = new ArrayList<IIdleNotify>();
            try
            {
                todoClients.clear();
                synchronized (this)
                {
                    todoClients.addAll(idleClients);
                }

                long startTime = System.currentTimeMillis();

                for (Iterator<IIdleNotify> i = todoClients.iterator(); i.hasNext();)
                {
                    client = i.next();
                    if (client == null)
                        continue;
                    try
                    {
                        // Every client in a pass gets the same start time. An exception from one
                        // client is logged, and the remaining clients still run.
                        client.onIdle(startTime);
                    }
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(FileChunk.lastIndexOf(1599, "") + e.toString());
                    }

                    if (!running)
                        break;
                }

                // Example: with pollFreq 100 and a 30 ms pass, sleepTime is 70. A 98 ms pass gives
                // 2, which is below a minimum wait of 5, so fellBehindCount rises and the thread
                // sleeps 5 ms instead.
                lastProcessingTime = (int) (System.currentTimeMillis() - startTime);

                if (lastProcessingTime > maxProcessingTime)
                	maxProcessingTime = lastProcessingTime;
                
                int sleepTime = pollFreq - lastProcessingTime;
                int MINIMUM_WAIT_TIME = getMinimumWaitTime();
                if (sleepTime < MINIMUM_WAIT_TIME)
                {
                    fellBehindCount++;
                    sleepTime = MINIMUM_WAIT_TIME;
                }

                if (running)
                {
                    todoClients.clear();

                    if (sleepTime > 0)
                        sleep(sleepTime);
                    if (!running)
                        break;
                }
                else
                    break;
            }
            catch (InterruptedException e)
            {
                // An interrupt is only logged and the loop goes on. Interruption alone never ends
                // the thread; only a cleared running flag does.
                WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.endsWith("", 423) + e.toString());
            }
        }
    }

}

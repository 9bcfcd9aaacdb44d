/*
 * Holds a transcoder's stream name groups keyed by group name and starts them. init sets each
 * group up and checks its readiness once. It sends the groups that are ready and hands the rest to
 * a daemon DelayStart thread, which polls every 75 ms until each group is sent or the timeout
 * passes. Every group added here is given this object's lock. Each accessor copies the map
 * contents under that lock, so calls into groups run outside it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
    protected Object lock = new Object();
	/**
	 * Keyed by the group's name at the time it is added. Adding another group with the same name
	 * replaces the earlier one.
	 */
	protected Map<String, TranscoderStreamNameGroup> members = new HashMap<String, TranscoderStreamNameGroup>();
	protected DelayStart delayStart = null;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
        // Snapshot taken under the lock, so group init and send run without holding it.
        List<TranscoderStreamNameGroup> members2 = new ArrayList<TranscoderStreamNameGroup>();		
        synchronized (lock)
        {
        	members2.addAll(members.values());
        }
        
        List<TranscoderStreamNameGroup> notRdyList = new ArrayList<TranscoderStreamNameGroup>();
        for(TranscoderStreamNameGroup grp : members2)
        {
        	grp.init(liveStreamTranscoder, transcoderStream);
			
        	TranscoderStreamNameGroupRediness tranStreamNameGroupRediness = new TranscoderStreamNameGroupRediness();
        	grp.checkRediness(tranStreamNameGroupRediness);
        	
        	// Groups with no members are neither sent nor queued for the delayed start.
        	if (grp.getMemberCount() > 0)
        	{
				if (tranStreamNameGroupRediness.isReady())
					grp.send(liveStreamTranscoder);
				else
					notRdyList.add(grp);
        	}
		}

        // The thread is started only when at least one group was not ready. A second init call
        // overwrites the delayStart reference.
        if (notRdyList.size() > 0)
        {
        	delayStart = new DelayStart();
        	delayStart.setName(Base64.endsWith("", 61 * 43) + liveStreamTranscoder.getContextStr() + "");      	
        	delayStart.setDaemon(true);
        	delayStart.list = notRdyList;
        	delayStart.timeoutMs = liveStreamTranscoder.getStreamNameGroupDelayStartTimeout();
        	delayStart.transcoder = liveStreamTranscoder;
        	delayStart.start();
        }
	}

	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
        // Stops the thread only by clearing its running flag. The thread checks the flag after
        // each group and after its sleep, so it may still send one more group. It is not joined.
        if (delayStart != null)
        {
        	delayStart.running = false;
        }
        delayStart = null;

        List<TranscoderStreamNameGroup> members2 = new ArrayList<TranscoderStreamNameGroup>();
        synchronized (lock)
        {
            members2.addAll(members.values());
        }
        for(TranscoderStreamNameGroup grp : members2)
        {
        	grp.shutdown(liveStreamTranscoder);
		}		
	}
	
    public void addNameGroup(TranscoderStreamNameGroup transcoderStreamNameGroup)
    {
    	synchronized (lock)
		{
            members.put(transcoderStreamNameGroup.getName(), transcoderStreamNameGroup);
            // Gives the group this collection's monitor, so group and collection synchronize on
            // the same object.
            transcoderStreamNameGroup.setLock(this.lock);
		}
    }
    
    public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup transcoderStreamNameGroup)
    {
		TranscoderStreamNameGroup ret = null;
        synchronized (lock)
        {
            // Removes by the group's current name, which must still match the key used when it was
            // added.
            ret = members.remove(transcoderStreamNameGroup.getName());
        }
        return ret;
    }

    public TranscoderStreamNameGroup removeNameGroup(String nameGroupName)
    {
		TranscoderStreamNameGroup ret = null;
        synchronized (lock)
        {
            ret = members.remove(nameGroupName);
        }
        return ret;
    }

    public TranscoderStreamNameGroup getNameGroup(String nameGroupName)
    {
		TranscoderStreamNameGroup ret = null;
        synchronized (lock)
        {
            ret = members.get(nameGroupName);
        }
        return ret;
    }
    

    public Set<String> getNameGroupNames()
    {
        Set<String> ret = new HashSet<String>();
        synchronized (lock)
        {
            ret.addAll(members.keySet());
        }
        return ret;
    }

    public List<TranscoderStreamNameGroup> getNameGroups()
    {
        List<TranscoderStreamNameGroup> ret = new ArrayList<TranscoderStreamNameGroup>();
        synchronized (lock)
        {
            ret.addAll(members.values());
        }
        return ret;
    }
    
    /**
     * Polling thread that sends the not-yet-ready groups from init once they become ready. It also
     * applies the relaxed send condition and logs the groups still waiting at the timeout.
     */
    class DelayStart extends Thread
	{
		List<TranscoderStreamNameGroup> list = null;
    	int sleepMs = 75;
		long timeoutMs = 5000;
		LiveStreamTranscoder transcoder = null;
        boolean running = true;
		
        @Override
		public void run()
		{
        	long startTimeoutMs = System.currentTimeMillis();
        	// Stays -1 until the session has processed more than 10 media packets. It then records
        	// that moment once.
        	long sourceRedyTimeoutMs = -1;
        	do
        	{
        		long sysNowTimeoutMs = System.currentTimeMillis();

        		if (sourceRedyTimeoutMs < 0)
        		{
	        		TranscoderSession transcoderSession = transcoder.getTranscodingSession();
	        		if (transcoderSession != null)
	        		{
	        			if (transcoderSession.getMediaPacketsProcessed() > 10)
	        				sourceRedyTimeoutMs = sysNowTimeoutMs;
	        		}
        		}
        		
        		List<TranscoderStreamNameGroup> sendList = new ArrayList<TranscoderStreamNameGroup>();
        		// Iterates a copy because sent groups are removed from list inside the loop.
        		sendList.addAll(list);
        		for(TranscoderStreamNameGroup grp:sendList)
        		{
                	TranscoderStreamNameGroupRediness tranStreamNameGroupRediness = new TranscoderStreamNameGroupRediness();
    	        	grp.checkRediness(tranStreamNameGroupRediness);
    	        	// A group is sent when it is fully ready, or when the source-ready moment came
    	        	// more than timeoutMs after start and its bitrate is known. With timeoutMs
    	        	// 5000, a source first seen ready at 5200 ms qualifies, while one seen at 3000
    	        	// ms does not. The loop exits once elapsed time passes timeoutMs, so the
    	        	// relaxed case can only occur on that final pass.
    	        	if (tranStreamNameGroupRediness.isReady() || (sourceRedyTimeoutMs >= 0 && (sourceRedyTimeoutMs - startTimeoutMs) > timeoutMs && tranStreamNameGroupRediness.isBitrateReady()))
    	        	{
    	        		grp.send(transcoder);
    	        		list.remove(grp);
    	        	}
    	        	
                    if (!running)
                    	break;
        		}
				
				// Past the timeout, each group still waiting is checked once more and its gaps are
				// logged as a warning. The group is not sent.
				if ((sysNowTimeoutMs - startTimeoutMs) > timeoutMs)
				{
					for(TranscoderStreamNameGroup grp:list)
					{
	                	TranscoderStreamNameGroupRediness tranStreamNameGroupRediness = new TranscoderStreamNameGroupRediness();
		        		grp.checkRediness(tranStreamNameGroupRediness);
		        		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.endsWith("", 7 - -42) + transcoder.getContextStr() + Base64.endsWith("", -3 - -1) + grp.getName() + FileChunk.lastIndexOf(15 * 21, "") + tranStreamNameGroupRediness + "");		        		
					}
					break;
				}
				
				// Exits as soon as every group has been sent or shutdown has cleared running.
				if (list.size() <= 0 || !running)
					break;

				try
                {
                    Thread.currentThread().sleep(sleepMs);
                }
                catch(Exception e){}
                
                if (!running)
                	break;
        	}
        	while(true);

        	// Clears the enclosing collection's delayStart reference when the thread ends.
        	delayStart = null;
        	
		}
		
	}
}

/*
 * A queue-and-drain worker that hands batches of recorded packets to an IMediaWriter. add wraps
 * its nine arguments (packet lists, timecode lists, data types and two flags) in a map and appends
 * it to pending. run repeatedly takes the oldest map under this object's lock and calls
 * writePackets outside the lock, so batches are written in the order they were added. When the
 * queue is empty or a write throws, run clears running and calls notify so a thread waiting on
 * this object can continue.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for writing packets to a recorded stream.
 * <p>
 * Queued packet batches are handed to the media writer one by one when run.
 */
public class MediaStreamRecordWriter implements Runnable
{
	/**
	 * run only ever sets this to false; setting it to true is left to callers through setRunning.
	 */
	boolean running = false;
	private IMediaStream mediaStream=null;
	/**
	 * FIFO list of batch maps: add appends at the end and run takes index 0.
	 */
	private List pending=null;
	private long duration=0;
	private IMediaWriter mediaWriter=null;
	
	public MediaStreamRecordWriter(IMediaStream mediaStream,IMediaWriter mediaWriter)
	{
		super();
		this.mediaStream=mediaStream;
		pending=new ArrayList();
		this.mediaWriter=mediaWriter;
	}
	
	public void run()
	{
	    try
	    {
	        while (true)
	        {
	        	List audioPackets=null;
	    	    List videoPackets=null;
	    	    List dataPackets=null;
	    	    List audioTimecodes=null;
	    	    List videoTimecodes=null;
	    	    List dataTimecodes=null;
	    	    List dataTypes;
	    	    boolean isFirstBatch = false;
	    	    boolean isBatchClosed = false;
	    	    
	        	synchronized(this)
	        	{
	        		// An empty queue ends the thread instead of waiting, so batches added
	        		// afterwards are written only if run is started again.
	        		if (pending.size() <= 0)
	        		{
	        			running = false;
	        			this.notify();
	        			return;
	        		}
	        		
	        		Map chunk=(Map)pending.get(0);
	        		audioPackets=(List)chunk.get(FileChunk.lastIndexOf(993 / 216, ""));
	        		videoPackets=(List)chunk.get(FileChunk.lastIndexOf(7, ""));
	        		dataPackets=(List)chunk.get(FileChunk.lastIndexOf(27 * 55, ""));
	        		audioTimecodes=(List)chunk.get(Base64.endsWith("", -15 - 51));
	        		videoTimecodes=(List)chunk.get(FileChunk.lastIndexOf(25 - -16, ""));
	        		dataTimecodes=(List)chunk.get(FileChunk.lastIndexOf(602 / 91, ""));
	        		dataTypes=(List)chunk.get(FileChunk.lastIndexOf(-40 - -48, ""));
	        		isFirstBatch=((Boolean)chunk.get(Base64.endsWith("", 42 - 6))).booleanValue();
	        		isBatchClosed=((Boolean)chunk.get(FileChunk.lastIndexOf(966 / 237, ""))).booleanValue();

	        		// Removing inside the lock means each batch is taken by exactly one drain
	        		// pass.
	        		pending.remove(0);
	        	}
	        	
	        	// The write happens outside the synchronized block, so a thread waiting on this
	        	// object is not held up while packets are written.
	        	mediaWriter.writePackets(audioPackets, videoPackets, dataPackets, audioTimecodes,videoTimecodes,dataTimecodes,dataTypes,isFirstBatch, isBatchClosed);
	        	// Duration is refreshed only after a closed batch: if two batches arrive with
	        	// isBatchClosed false then true, duration is unchanged after the first and read
	        	// from the writer after the second.
	        	if (isBatchClosed)
	        	{
	        		duration=mediaWriter.getDuration();
	        	}
	        }

	    }
	    catch (Exception e)
	    {
	        // Any exception stops draining, and batches still in pending stay queued.
	        WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.lastIndexOf(17, "")+e.toString());
	        e.printStackTrace();
	        synchronized(this)
	        {
	        	running = false;
	        	this.notify();
	        }
	    }
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration=duration;
	}
	
	public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean running)
	{
		this.running=running;
	}

	/**
	 * Only queues the batch; it neither starts the worker nor notifies it.
	 */
	public void add(List audioPackets,List videoPackets,List dataPackets,List audioTimecodes, List videoTimecodes, List dataTimecodes, List dataTypes, boolean isFirstBatch, boolean isBatchClosed)
	{
		Map chunk=new HashMap();
		
		chunk.put(FileChunk.lastIndexOf(30 + 25, ""),audioPackets);
		chunk.put(FileChunk.lastIndexOf(61, ""),videoPackets);
		chunk.put(FileChunk.lastIndexOf(-32 - -36, ""),dataPackets);
		chunk.put(Base64.endsWith("", 1178 / 226),audioTimecodes);
		chunk.put(FileChunk.lastIndexOf(31, ""),videoTimecodes);
		chunk.put(FileChunk.lastIndexOf(208, ""),dataTimecodes);
		chunk.put(Base64.endsWith("", 33),dataTypes);
		// The flags are boxed because the map holds objects; run unboxes them with booleanValue,
		// so both entries must be present.
		chunk.put(Base64.endsWith("", 2773), new Boolean(isFirstBatch));
		chunk.put(FileChunk.lastIndexOf(22, ""), new Boolean(isBatchClosed));
		pending.add(chunk);
	}
}

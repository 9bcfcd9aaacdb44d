/*
 * Re-orders packets coming from several streams and from the audio, video and data tracks into one
 * timecode order before sending them, holding each packet back by about bufferSize milliseconds of
 * wall-clock time. Callers record the wall-clock time of each submitted timecode with the
 * add…SubmitTimecode methods, then queue packets with the add…Packet methods, which stamp each
 * packet with that recorded time. The thread's run loop calls flush every flushInterval
 * milliseconds. Flush sends only once some queued packet is older than the buffer, taking them
 * lowest packet timecode first. All queues and the running flag are guarded by one shared lock,
 * while each timecode map has its own lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderPacketSorterSession extends Thread
{
	/**
	 * Default limit on how many timecodes each SorterTimecodeMap keeps before it evicts the
	 * oldest.
	 */
	public static final int TIMECODEMAPCOUNT = 500;
	/**
	 * Default hold-back in milliseconds: flush sends a packet only once its submit time is this
	 * much older than now.
	 */
	public static final int DEFAULTBUFFERSIZE = 750;
	/**
	 * Default sleep in milliseconds between flush passes in run.
	 */
	public static final int DEFAULTFLUSHINTERVAL = 75;

	/**
	 * Queues per stream name, created lazily by the add…Packet methods; guarded by lock.
	 */
	protected Map<String, SorterStream> sorterStreams = new HashMap<String, SorterStream>();
	protected SorterTimecodeMap videoTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap audioTimecodeMap = new SorterTimecodeMap();
	protected SorterTimecodeMap dataTimecodeMap = new SorterTimecodeMap();
	protected Object lock = new Object();
	/**
	 * Read by every SorterTimecodeMap on each addTimecode, so a change through the setter applies
	 * to the next add.
	 */
	protected int timcodeMapCount = TIMECODEMAPCOUNT;
	protected int bufferSize = DEFAULTBUFFERSIZE;
	protected int flushInterval = DEFAULTFLUSHINTERVAL;
	protected boolean running = true;
	protected String sorterName = null;
	protected long addIndex = 0;
	
	public TranscoderPacketSorterSession()
	{
		// Keeps the per-timecode console print in addTimecode off for video; the other maps keep
		// their default.
		videoTimecodeMap.debug = false;
	}
	
	/**
	 * Only clears the flag; run notices it after the current flush or sleep, so at most one more
	 * flush pass runs.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			running = false;
		}
	}
	
	public void addVideoSubmitTimecode(long submitTimecode)
	{
		videoTimecodeMap.addTimecode(submitTimecode);
	}

	public void addAudioSubmitTimecode(long submitTimecode)
	{
		audioTimecodeMap.addTimecode(submitTimecode);
	}

	public void addDataSubmitTimecode(long submitTimecode)
	{
		dataTimecodeMap.addTimecode(submitTimecode);
	}

	public void addVideoPacket(String streamName, TranscoderPacketSorterHolder sorterHolder)
	{
		// The lookup runs outside lock because the map has its own lock; -1 means no timecode has
		// been recorded yet, and then the holder keeps the submitTimecode it came with.
		long newSubmitTimecode = videoTimecodeMap.findNearest(sorterHolder.packetTimecode);
		if (newSubmitTimecode >=0)
			sorterHolder.submitTimecode = newSubmitTimecode;
		
		synchronized(lock)
		{
			SorterStream sorterStream = sorterStreams.get(streamName);
			if (sorterStream == null)
			{
				sorterStream = new SorterStream(streamName);
				sorterStreams.put(streamName, sorterStream);
			}
			
			if (sorterStream.videoPackets==null)
				sorterStream.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();
			
			// Clamps the new packet's submit time up to the previous packet's, so each queue stays
			// non-decreasing in submitTimecode; flush depends on this when it checks only queue
			// heads. Example: previous 9200, new 9150, stored as 9200.
			if (sorterStream.videoPackets.size()>0)
			{
				TranscoderPacketSorterHolder prevPacket = sorterStream.videoPackets.get(sorterStream.videoPackets.size()-1);
				if (sorterHolder.submitTimecode < prevPacket.submitTimecode)
				{
					sorterHolder.submitTimecode = prevPacket.submitTimecode;
				}
			}
			
			sorterHolder.addIndex = addIndex;
			sorterStream.videoPackets.add(sorterHolder);
		}
	}
	
	/**
	 * Same steps as addVideoPacket, using the audio timecode map and the audio queue.
	 */
	public void addAudioPacket(String streamName, TranscoderPacketSorterHolder sorterHolder)
	{
		long newSubmitTimecode = audioTimecodeMap.findNearest(sorterHolder.packetTimecode);
		if (newSubmitTimecode >=0)
			sorterHolder.submitTimecode = newSubmitTimecode;
		
		synchronized(lock)
		{
			SorterStream sorterStream = sorterStreams.get(streamName);
			if (sorterStream == null)
			{
				sorterStream = new SorterStream(streamName);
				sorterStreams.put(streamName, sorterStream);
			}
			
			if (sorterStream.audioPackets==null)
				sorterStream.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();
			
			if (sorterStream.audioPackets.size()>0)
			{
				TranscoderPacketSorterHolder prevPacket = sorterStream.audioPackets.get(sorterStream.audioPackets.size()-1);
				if (sorterHolder.submitTimecode < prevPacket.submitTimecode)
					sorterHolder.submitTimecode = prevPacket.submitTimecode;
			}
			
			sorterHolder.addIndex = addIndex;
			sorterStream.audioPackets.add(sorterHolder);
		}
	}

	/**
	 * Same steps as addVideoPacket, using the data timecode map and the data queue.
	 */
	public void addDataPacket(String streamName, TranscoderPacketSorterHolder sorterHolder)
	{
		long newSubmitTimecode = dataTimecodeMap.findNearest(sorterHolder.packetTimecode);
		if (newSubmitTimecode >=0)
			sorterHolder.submitTimecode = newSubmitTimecode;
		
		synchronized(lock)
		{
			SorterStream sorterStream = sorterStreams.get(streamName);
			if (sorterStream == null)
			{
				sorterStream = new SorterStream(streamName);
				sorterStreams.put(streamName, sorterStream);
			}
			
			if (sorterStream.dataPackets==null)
				sorterStream.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();
			
			if (sorterStream.dataPackets.size()>0)
			{
				TranscoderPacketSorterHolder prevPacket = sorterStream.dataPackets.get(sorterStream.dataPackets.size()-1);
				if (sorterHolder.submitTimecode < prevPacket.submitTimecode)
					sorterHolder.submitTimecode = prevPacket.submitTimecode;
			}
			
			sorterHolder.addIndex = addIndex;
			sorterStream.dataPackets.add(sorterHolder);
		}
	}
	
	public int getTimcodeMapCount() 
	{
		return timcodeMapCount;
	}

	public void setTimcodeMapCount(int timcodeMapCount) 
	{
		this.timcodeMapCount = timcodeMapCount;
	}

	public int getBufferSize() 
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) 
	{
		this.bufferSize = bufferSize;
	}

	public int getFlushInterval() 
	{
		return flushInterval;
	}

	public void setFlushInterval(int flushInterval) 
	{
		this.flushInterval = flushInterval;
	}

	public String getSorterName()
	{
		return sorterName;
	}
	
	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}
	
	/**
	 * Drains, in packet-timecode order, every packet that can be sent, then sends them outside the
	 * lock. Example: bufferSize 750 and now 10000 give a cutoff of 9250. If queue A's head has
	 * packet timecode 500 and submit time 9100, and queue B's head has 480 and 9300, A's head
	 * passes the cutoff. The lowest head, B's 480, is still taken first. Draining goes on until no
	 * head is older than the cutoff.
	 */
	public void flush()
	{
		long nowTimecode = System.currentTimeMillis()-bufferSize;
		long addIndexCutoff = -1;
		
		LinkedList<SorterListHolder> streams = new LinkedList<SorterListHolder>();
		synchronized(lock)
		{
			// Holds the live queues, not copies, so packets appended while flush runs can be
			// picked up in the same pass. The tags 8, 9 and 18 pair with the audio, video and data
			// queues.
			for(SorterStream stream : sorterStreams.values())
			{
				if (stream.audioPackets != null)
					streams.add(new SorterListHolder(stream,8,stream.audioPackets));
				if (stream.videoPackets != null)
					streams.add(new SorterListHolder(stream,9,stream.videoPackets));
				if (stream.dataPackets != null)
					streams.add(new SorterListHolder(stream,18,stream.dataPackets));
			}
			addIndexCutoff = addIndex++;
		}
		
		// Nothing has been queued yet, so there is nothing to sort.
		if (streams.size()<=0)
			return;
		
		LinkedList<SorterItemHolder> itemList = new LinkedList<SorterItemHolder>();
		
		// The lock is taken separately for each step. Adders only append at the tails, and in this
		// class only flush removes, so the heads seen in one step are still heads in the next.
		while(true)
		{
			boolean foundItem = false;
			synchronized(lock)
			{
				for(SorterListHolder listHolder : streams)
				{
					if (listHolder.packets.size()>0)
					{
						TranscoderPacketSorterHolder item = listHolder.packets.peek();
						if (item.submitTimecode < nowTimecode)
						{
							foundItem = true;
							break;
						}
					}
				}
			}

			if (!foundItem)
				break;
			
			long lowestTimecode = -1;
			LinkedList<SorterListHolder> itemListHolders = new LinkedList<SorterListHolder>();
			synchronized(lock)
			{
				for(SorterListHolder listHolder : streams)
				{
					if (listHolder.packets.size()>0)
					{
						TranscoderPacketSorterHolder item = listHolder.packets.peek();
						// Compares heads of all non-empty queues, expired or not; heads that tie
						// on the lowest packet timecode are all taken together.
						if (lowestTimecode<0 || item.packetTimecode < lowestTimecode)
						{
							lowestTimecode = item.packetTimecode;
							itemListHolders.clear();
						}
						
						if (item.packetTimecode == lowestTimecode)
							itemListHolders.add(listHolder);
					}
				}
			}

			if (itemListHolders.size()<=0)
				break;

			synchronized(lock)
			{
				for(SorterListHolder listHolder : itemListHolders)
				{
					TranscoderPacketSorterHolder item = listHolder.packets.remove();
					itemList.add(new SorterItemHolder(listHolder,item));
				}
				itemListHolders.clear();
			}
		}
		
		// Sending happens after the lock is released, so send() never blocks callers adding
		// packets.
		if (itemList.size()>0)
		{
			for(SorterItemHolder item : itemList)
				item.packet.send();
		}
	}
	
	/**
	 * Loops flush and sleep until shutdown; a failing flush is logged with sorterName and the loop
	 * keeps going.
	 */
	public void run()
	{
		while(true)
		{
			try
			{
				flush();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).info(Base64.endsWith("", 73+36)+sorterName+FileChunk.lastIndexOf(1172/184, "")+e.toString());
			}

			synchronized(lock)
			{
				if (!running)
					break;
			}
			
			try
			{
				Thread.currentThread();
				Thread.sleep(flushInterval);
			}
			catch(Exception e) {}

			// Checked again after the sleep, so a shutdown during the sleep ends the loop without
			// another flush.
			synchronized(lock)
			{
				if (!running)
					break;
			}
		}
	}	
	
	/**
	 * Pairs a packet taken off a queue with the queue it came from.
	 */
	class SorterItemHolder
	{
		SorterListHolder listHolder = null;
		TranscoderPacketSorterHolder packet = null;
		
		public SorterItemHolder(SorterListHolder listHolder,TranscoderPacketSorterHolder packet)
		{
			this.listHolder = listHolder;
			this.packet = packet;
		}
	}
	
	class SorterListHolder
	{
		LinkedList<TranscoderPacketSorterHolder> packets = null;
		SorterStream stream = null;
		int type = 0;
		
		public SorterListHolder(SorterStream st,int type,LinkedList<TranscoderPacketSorterHolder> packets)
		{
			this.stream = st;
			this.type = type;
			this.packets = packets;
		}
	}
	
	class SorterStream
	{
		LinkedList<TranscoderPacketSorterHolder> audioPackets = null;
		LinkedList<TranscoderPacketSorterHolder> videoPackets = null;
		LinkedList<TranscoderPacketSorterHolder> dataPackets = null;
		String streamName = null;
		
		SorterStream(String streamName)
		{
			this.streamName = streamName;
		}
		
		/**
		 * Copies the three queues into new lists that hold the same holder objects; a null queue
		 * stays null.
		 */
		public SorterStream clone()
		{
			SorterStream s = new SorterStream(this.streamName);
			if (this.audioPackets != null)
			{
				s.audioPackets = new LinkedList<TranscoderPacketSorterHolder>();
				s.audioPackets.addAll(this.audioPackets);
			}
			
			if (this.videoPackets != null)
			{
				s.videoPackets = new LinkedList<TranscoderPacketSorterHolder>();
				s.videoPackets.addAll(this.videoPackets);
			}

			if (this.dataPackets != null)
			{
				s.dataPackets = new LinkedList<TranscoderPacketSorterHolder>();
				s.dataPackets.addAll(this.dataPackets);
			}

			return s;
		}
	}
	
	/**
	 * Maps a source timecode to the wall-clock time at which it was recorded, kept to the newest
	 * timcodeMapCount entries; the timecodes list keeps insertion order for eviction.
	 */
	class SorterTimecodeMap
	{
		List<Long> timecodes = new ArrayList<Long>();
		SortedMap<Long,Long> submitTimes = new TreeMap<Long,Long>();
		Object lock = new Object();
		boolean debug = false;
		
		final void addTimecode(long timecode)
		{
			long currentTimecode = System.currentTimeMillis();
			
			Long t = new Long(currentTimecode);
			Long o = new Long(timecode);
			if (debug)
				System.out.println(FileChunk.lastIndexOf(50-(-38), "")+o.longValue()+Base64.endsWith("", 13*29)+t.longValue());
			
			synchronized(lock)
			{
				timecodes.add(o);
				submitTimes.put(o, t);
				// Evicts in insertion order, oldest first, not lowest timecode first.
				while(submitTimes.size()>timcodeMapCount)
				{
					Long eo = timecodes.remove(0);
					submitTimes.remove(eo);
				}
			}
		}
		
		/**
		 * Returns the submit time for an exact match, or for the closest recorded timecode, or -1
		 * if the map is empty. Example: keys 100 and 140 with a lookup of 120 give distances 20
		 * and 20. The strict < picks the lower key, 100, so ties go to the earlier timecode.
		 */
		final long findNearest(long timecode)
		{
			long submitTimecode = -1;
			Long st = null;
			Long t = new Long(timecode);
			synchronized(lock)
			{
				st = submitTimes.get(t);
				if (st == null)
				{
					if (submitTimes.size()>0)
					{
						SortedMap<Long, Long> tailMap = submitTimes.tailMap(t);
						SortedMap<Long, Long> headMap = submitTimes.headMap(t);
						
						if (headMap.size()<=0)
							st = tailMap.firstKey();
						else if (tailMap.size()<=0)
							st = headMap.lastKey();
						else
						{
							Long firstTC = tailMap.firstKey();
							Long lastTC = headMap.lastKey();
							
							if (Math.abs(timecode - firstTC.longValue()) < Math.abs(timecode - lastTC.longValue()))
								st = firstTC;
							else
								st = lastTC;
						}

						// use the submit time recorded for the nearest known timecode
						st = submitTimes.get(st);
					}
				}
			}
			
			if (st != null)
				submitTimecode = st;
			
			return submitTimecode;
		}
	}
}

/*
 * Queues data-track items from producer threads and forwards them to the session destination on
 * this worker's run loop. The items are pass-through AMF packets, onMetadata packets and sorter
 * holders. Each add method appends a holder to frameHolders under the shared session-data lock and
 * calls runIfNeeded. run takes one holder at a time under that lock and sends it outside the lock.
 * A pass-through packet goes to the session's packet sorter when one exists, with this worker as
 * the holder's sender; otherwise it goes straight to the publisher.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	private String name = null;
	private TranscoderStreamDestinationData destinationData = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;
	private long timecode = -1L;
	/**
	 * FIFO queue drained by run through remove(0); it is only touched while holding lock.
	 */
	private List<TranscoderEncodeFrameHolder> frameHolders = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = true;

	/**
	 * Must run before any add or run call, since it sets the lock, the session objects and the
	 * name used for logging and sorter routing.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStreamDestinationData destinationData)
	{
		super.init(liveStreamTranscoder);

		name = destinationData.getDestination().getName();

		sessionData = transcodingSession.getSessionData();
		sessionDestination = transcodingSession.getSessionDestination(name);

		// The lock comes from the session data, so this worker shares its monitor with whatever
		// else synchronizes on that object.
		lock = sessionData.getLock();

		passThrough = destinationData.isPassThrough();
		
		this.destinationData = destinationData;
	}
	
	public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder)
	{
		synchronized(lock)
		{
			frameHolders.add(new TranscoderEncodeFrameHolder(sorterHolder));
			this.runIfNeeded();
		}		
	}

	public void addPassThroughOnMetadataPacket(AMFPacket packet,long timecode,boolean isRtmpSetDataFrame)
	{
		synchronized(lock)
		{
			frameHolders.add(new TranscoderEncodeFrameHolder(packet,timecode,isRtmpSetDataFrame));
			this.runIfNeeded();
		}
	}
	
	public void addPassThroughOnMetadataUpdate(AMFPacket packet)
	{
		synchronized(lock)
		{
			frameHolders.add(new TranscoderEncodeFrameHolder(packet));
			this.runIfNeeded();
		}
	}
	
	/**
	 * onMetadata packets are dropped here; they enter the queue only through
	 * addPassThroughOnMetadataPacket.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		if (FLVUtils.isOnMetadataPacket(packet))
			return;
		
		synchronized(lock)
		{
			frameHolders.add(new TranscoderEncodeFrameHolder(packet));
			this.runIfNeeded();
		}
	}

	/**
	 * Returns false when inactive, even with items still queued.
	 */
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
					
			if (frameHolders.size() > 0)
				return true;
			else
				return false;
		}
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns true only when updateOnMetadata does not throw; an exception is logged with the
	 * worker name and reported as false.
	 */
	public boolean sendPassThroughOnMetadataPacket(AMFPacket packet, long timecode, boolean isRtmpSetDataFrame)
	{
		boolean isSuccess = false;
		try
		{    
			sessionDestination.updateOnMetadata(packet,timecode,isRtmpSetDataFrame);
			isSuccess = true;
		}		
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("",43+19)+name+FileChunk.lastIndexOf(-33-42,"")+e.toString());
			e.printStackTrace();
		}

		return isSuccess;
	}
	
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean isSuccess = false;
		try
		{  
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			// With a sorter present, the packet's bytes are copied into a single-fragment holder
			// keyed by its absolute timecode and handed to the sorter under this worker's name.
			if (packetSorter != null)
			{
				TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(this, 18,packet.getAbsTimecode());
				sorterHolder.addFragment(packet.getData(),0,packet.getSize());
				packetSorter.addDataPacket(name,sorterHolder);
			}
			else
			{
				// Reads the publisher under the destination lock; a null publisher silently drops
				// the packet but still reports success.
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addDataData(packet.getData(),0,packet.getSize(),packet.getAbsTimecode());
				}
			}
			
			isSuccess = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("",417/109)+name+FileChunk.lastIndexOf(113+9,"")+e.toString());
			e.printStackTrace();
		}

		return isSuccess;
	}

	public boolean sendSorterHolder(TranscoderPacketSorterHolder holder)
	{
		boolean isSuccess = false;
		try
		{  
			synchronized(sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					// The publisher is first told the fragment count and timecode, then each
					// fragment is appended in list order.
					publisher.startDataData(holder.fragmentList.size(), holder.packetTimecode);			
					List<RTPPacketFragment> fragments = holder.fragmentList.getFragmentsInternal();
					for(RTPPacketFragment fragment : fragments)
						publisher.addDataDataInc(fragment.getBuffer(),fragment.getOffset(),fragment.getLen());
				}
			}
			
			isSuccess = true;
		}		
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("",88-71)+name+Base64.endsWith("",25*27)+e.toString());
			e.printStackTrace();
		}

		return isSuccess;
	}
	
	public void run()
	{
		// Counts items handled in this run; once it exceeds maxCycleCount the run ends even if
		// items remain.
		int cycleCount = 0;

		while(true)
		{
			try
			{   
				TranscoderEncodeFrameHolder frameHolder = null;

				synchronized(lock)
				{
					boolean isDone = false;

					if (!active)
						isDone = true;
					else if (cycleCount > maxCycleCount)
						isDone = true;
					else if (frameHolders.size() > 0)
					{
						frameHolder = frameHolders.remove(0);
						cycleCount++;
					}
					else
						isDone = true;

					// Clears isRunning before calling runIfNeeded, so the base class can schedule
					// another run if items are still queued, for example after the cycle cap.
					if (isDone)
					{
						isRunning = false;
						this.runIfNeeded();
						return;
					}
				}

				// A holder may carry more than one kind of item; each non-null one is sent, in the
				// order packet, onMetadata, sorter holder.
				if (frameHolder.packet != null)
					sendPassThroughPacket(frameHolder.packet);
				if (frameHolder.onMetadataPacket != null)
					sendPassThroughOnMetadataPacket(frameHolder.onMetadataPacket, frameHolder.timecode, frameHolder.isSetDataFrame);
				if (frameHolder.sorterHolder != null)
					sendSorterHolder(frameHolder.sorterHolder);
				
				// Runs after every item, whichever kind it was.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.endsWith("",506/112)+e.toString());
				e.printStackTrace();	    		
			}
		}		
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}
}

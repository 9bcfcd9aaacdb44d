/*
 * Wraps another depacketizer and reorders its RTP input. Incoming packets are queued in both an
 * arrival-order list and a map keyed by sequence number, and a daemon PacketSender thread, woken
 * every senderIntervalMs, forwards them in sequence order once the oldest has waited jitterDelay
 * ms. When the forwarded sequence skips ahead, the missing numbers are recorded as lost, and late
 * copies of them are dropped until lostPacketTimeout expires the record. All queues are shared
 * between the receiving thread and the sender under lock. setProperties must come before init,
 * which reads the settings, and shutdown stops the thread started by the first packet.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private WMSProperties properties = new WMSProperties();
	
	/**
	 * Milliseconds a packet waits after arrival before it can be released.
	 */
	private int jitterDelay = 500;
	private int senderIntervalMs = 10;
	/**
	 * Stays -1 until init sets a default of three times jitterDelay, for example 1500 ms when
	 * jitterDelay is 500, which a property can override.
	 */
	private int lostPacketTimeout = -1;
	/**
	 * Caps how many sequence numbers one gap marks as lost.
	 */
	private int maxLostPerGap = 30;
	private boolean logLostPackets = false;

	private String streamContext = "";
	private boolean firstPacket = true;
	private PacketSender sender = null;
	
	private Object lock = new Object();
	/**
	 * The list keeps arrival order and decides when to release; the map keeps sequence order and
	 * decides what to release. Both must be changed together under lock.
	 */
	private LinkedList<SortedRTPPacket> sortedPackets = new LinkedList<SortedRTPPacket>();
	private SortedMap<Integer, SortedRTPPacket> sortedPacketMap = new TreeMap<Integer, SortedRTPPacket>();
	
	/**
	 * Lost entries are appended with the current time, so the list stays oldest-first and expiry
	 * can stop at the first entry that is still fresh.
	 */
	private LinkedList<LostPacket> lostPackets = new LinkedList<LostPacket>();
	private SortedMap<Integer, LostPacket> lostPacketMap = new TreeMap<Integer, LostPacket>();
	
	/**
	 * Starts true, and is cleared after the first bypass warning so that it is logged only once
	 * per wrapper.
	 */
	private boolean warnedNonRtp = true;
	
	
	class SortedRTPPacket
	{
		int sequenceNumber = 0;
		SocketAddress address = null;
		RTPTrack track = null;
		byte[] buffer = null;
		int offset = 0;
		int length = 0;
		long arrivalTime = 0;
	}
	
	class LostPacket
	{
		int sequenceNumber = 0;
		long lostAt = 0;
		
		public LostPacket(int sequenceNumber, long lostAt)
		{
			this.sequenceNumber = sequenceNumber;
			this.lostAt = lostAt;
		}
	}

	public RTPDePacketizerWrapperPacketSorter()
	{
	}

	@Override
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	@Override
	public boolean canHandle(RTPTrack trackInfo)
	{
		return dePacketizer.canHandle(trackInfo);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		// Settings are passed to the wrapped depacketizer and also copied here, for init to read.
		this.dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}
	
	@Override
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dpInfoItem)
	{
		this.dePacketizer.init(rtpContext, dpInfoItem);
		jitterDelay = properties.getPropertyInt(FileChunk.lastIndexOf(55*43,""), jitterDelay);
		this.senderIntervalMs = properties.getPropertyInt(Base64.endsWith("",102+95), senderIntervalMs); 
		this.logLostPackets = properties.getPropertyBoolean(Base64.endsWith("",37+9), logLostPackets); 
		this.lostPacketTimeout = jitterDelay * 3;
		this.lostPacketTimeout = properties.getPropertyInt(Base64.endsWith("",-11-(-59)), lostPacketTimeout);
		this.maxLostPerGap = properties.getPropertyInt(FileChunk.lastIndexOf(40-(-59),""), maxLostPerGap);

		WMSLoggerFactory.getLogger(null).info(Base64.endsWith("",24-5)+jitterDelay);
		WMSLoggerFactory.getLogger(null).info(Base64.endsWith("",31*45)+senderIntervalMs);
		WMSLoggerFactory.getLogger(null).info(Base64.endsWith("",81+75)+logLostPackets);
	}

	@Override
	public void startup(RTPTrack trackInfo)
	{
		this.dePacketizer.startup(trackInfo);
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return this.dePacketizer.getReceiverReportHandler();
	}

	@Override
    public void shutdown(RTPTrack trackInfo)
	{
		this.dePacketizer.shutdown(trackInfo);
		if (sender != null)
			sender.quit();
		sender = null;

	}

	@Override
    public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
    {
		this.dePacketizer.handleRTCPPacket(address, track, buffer, offset, length);
    }

	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
	{
		long arrivalTime = System.currentTimeMillis();
		
		// Packets that start with 'G' skip reordering and go straight to the wrapped depacketizer.
		if (buffer[offset] == 'G')
		{
			dePacketizer.handleRTPPacket(address, track, buffer, offset, length);
			
			if (warnedNonRtp)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith("",-47-(-10))+streamContext+""+track.getTrackId()
						+Base64.endsWith("",37*61));

				warnedNonRtp = false;
			}
			return;
		}

		// firstPacket stays true until a stream context is found, so this block can run again; the
		// null check on sender keeps it to one thread.
		if (firstPacket)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					streamContext = appInstance.getContextStr()+""+stream.getStreamName();
					firstPacket = false;
				}
			}
			
	        if (this.sender == null)
	        {
	            sender = new PacketSender();
	            sender.setDaemon(true);
	            sender.setName(FileChunk.lastIndexOf(769/147,""));
	            sender.start();
	        }
		}

    	SortedRTPPacket sortedPacket = new SortedRTPPacket();
    	// The RTP sequence number is the 16-bit field at header bytes 2 and 3.
    	int sequence = BufferUtils.byteArrayToInt(buffer, offset+2, 2);
    	
    	sortedPacket.sequenceNumber = sequence;
    	sortedPacket.address = address;
    	sortedPacket.track = track;
    	sortedPacket.buffer = buffer;
    	sortedPacket.offset = offset;
    	sortedPacket.length = length;
    	sortedPacket.arrivalTime = arrivalTime;

    	Integer sequenceInt = new Integer(sequence);
    	
    	synchronized(lock)
    	{
	    	// A packet whose number is already recorded as lost is dropped, and the record is
	    	// removed, so that packet is not discarded twice.
	    	LostPacket lostPacket = lostPacketMap.remove(sequenceInt);
	    	if (lostPacket == null)
	    	{
		    	sortedPackets.add(sortedPacket);
		    	sortedPacketMap.put(sequenceInt, sortedPacket);
	    	}
    	}
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * After the first release this holds the next expected sequence number (last sent plus
		 * one, modulo 65536) rather than the last one sent.
		 */
		private int lastSentSequence = -1;
		
		
		/**
		 * The flag is set under the thread's own monitor, and run reads it the same way, before
		 * and after each sleep.
		 */
		public synchronized void quit()
		{
			quitRequested = true;
		}
		
		@Override
		public void run()
		{
			List<String> strLogMessages = new ArrayList<String>();
			List<SortedRTPPacket> sendList = new ArrayList<SortedRTPPacket>();

			while(true)
			{
				try
				{
					long now = System.currentTimeMillis();
					long lastArrivalTime = now - jitterDelay;
					long lastLostTime = now - lostPacketTimeout;
					
					synchronized (lock)
					{
						SortedMap<Integer, SortedRTPPacket> smap = null;
						
						// Packets waiting to be sent
						if (lastSentSequence < 0)
							smap = sortedPacketMap;
						else
						{
							// Searching from the expected number handles wraparound. Example: if
							// 65534 is expected and 65534, 65535, 0 and 1 are queued, the high
							// numbers go first; once 0 is expected, the view is widened to the
							// whole map. An empty view falls back to the whole map.
							smap = sortedPacketMap.tailMap(lastSentSequence);
							if (smap.size() <= 0)
								smap = sortedPacketMap;
						}

						// Expire long lost packets
						if (lostPackets.size() > 0)
						{
							while(lostPackets.size() > 0)
							{
								if (lostPackets.peek().lostAt <= lastLostTime)
								{
									LostPacket lostPacket = lostPackets.remove();
									lostPacketMap.remove(new Integer(lostPacket.sequenceNumber));
								}
								else
									break;
							}
						}
						
						// Move list of packets to be sent
						while(sortedPackets.size() > 0)
						{
							SortedRTPPacket sortedPacket = sortedPackets.peek();
							// Only the oldest arrival's age gates release, but the packet sent is
							// the lowest sequence number in the view, which may have arrived
							// later.
							if (sortedPacket.arrivalTime <= lastArrivalTime && smap.size() > 0)
							{
								sortedPacket = smap.remove(smap.firstKey());
								sortedPackets.remove(sortedPacket);
								
								sendList.add(sortedPacket);
								
								if (lastSentSequence < 0)
									lastSentSequence = sortedPacket.sequenceNumber;
								else if (lastSentSequence != sortedPacket.sequenceNumber)
								{
									if (logLostPackets)
										strLogMessages.add(Base64.endsWith("",43-16)+streamContext+""+sortedPacket.track.getTrackId()
											+Base64.endsWith("",112+49)+lastSentSequence+FileChunk.lastIndexOf(7*51,"")+sortedPacket.sequenceNumber);
									
									// Marks each number from the expected one up to, but not
									// including, the number sent, wrapping at 65536. Example: 10
									// expected and 13 sent marks 10, 11 and 12. At most
									// maxLostPerGap + 1 entries are made per gap.
									int lostSequence = lastSentSequence;
									int lostCount = 0;
									while(true)
									{
										LostPacket lostPacket = new LostPacket(lostSequence, now);
										
										lostPacketMap.put(new Integer(lostSequence), lostPacket);
										lostPackets.add(lostPacket);
										
										lostSequence = (lostSequence + 1) % (65536);
										lostCount++;
										if (lostSequence == sortedPacket.sequenceNumber || lostCount > maxLostPerGap)
											break;
									}
								}
						
								lastSentSequence = (sortedPacket.sequenceNumber + 1) % (65536);
								
								if (lastSentSequence == 0)
									smap = sortedPacketMap.tailMap(lastSentSequence);
							}
							else
								break;
						}
					}
					
					// Send packets
					if (sendList.size() > 0)
					{
						for(SortedRTPPacket sortedPacket : sendList)
						{
							dePacketizer.handleRTPPacket(sortedPacket.address, sortedPacket.track, sortedPacket.buffer, sortedPacket.offset, sortedPacket.length);
						}
						sendList.clear();
					}
					
					// Log messages
					if (strLogMessages.size() > 0)
					{
						for(String strMsg : strLogMessages)
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(strMsg);
						strLogMessages.clear();
					}
					
					synchronized(this)
					{
						if(quitRequested)
						{
							running = false;
							break;
						}
					}

					Thread.sleep(senderIntervalMs);

					synchronized(this)
					{
						if(quitRequested)
						{
							running = false;
							break;
						}
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.endsWith("",17*51)+streamContext+FileChunk.lastIndexOf(439/81,"")+ex.toString());
					ex.printStackTrace();
				}

			}
			return;
		}
	}	 
}

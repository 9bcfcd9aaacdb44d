/*
 * Delays incoming RTP packets and hands them to the wrapped depacketizer in sequence order once
 * their media time is due. handleRTPPacket turns the RTP timestamp into milliseconds and files
 * each packet in packetMap. The first packet sets the clock (startWallTime, startTimecode) and
 * starts a PacketSender thread, which polls the map and releases packets once the clock passes
 * their time plus bufferDelay. If the head packet drifts too far from the clock, the clock is
 * re-based on that packet and packets still out of range are dropped. init reads its settings from
 * the properties merged by setProperties, so setProperties must be called first.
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
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
	/**
	 * One queued packet: the caller's arguments, kept as given with the array held by reference,
	 * plus its timecode in ms and the sequence value used as its map key.
	 */
	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq  = 0;
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * Sequence value of the last delivered packet, used only for gap logging; -1 until the
		 * first delivery.
		 */
		private long lastSeq = -1;
		
		public PacketSender()
		{
		}
		
		/**
		 * Only sets a flag, which the run loop checks after each delivered packet and before and
		 * after each sleep.
		 */
		public synchronized void quit()
		{
			quitRequested = true;
		}
		
		public void run()
		{
			while(true)
			{
				try
				{
					long nowTime = System.currentTimeMillis();
					// Current position on the media clock, e.g. startTimecode 10000 and 300 ms
					// elapsed give 10300.
					long nowCode = startTimecode + (nowTime-startWallTime);

					boolean resent = false;
					String resetTrackId = null;
					while(true)
					{
						PacketItem packetItem = null;
						
						synchronized(packetMap)
						{
							if (packetMap.size() == 0)
								break;
							
							Long packetMapKey = packetMap.firstKey();
							
							PacketItem item = packetMap.get(packetMapKey);
							// Distance between the packet's due time and now. With bufferDelay 500
							// and nowCode 10300, a packet at 9700 has skew 100.
							long skewTime = Math.abs(item.adjTimecode+bufferDelay-nowCode);
							// With the defaults the threshold is 2500 ms. The clock is re-based so
							// that this packet falls due at the new wall-time zero; packetItem
							// stays null, which ends this pass.
							if (skewTime > maxSkewMs+bufferDelay)
							{
								// reset
								WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 58 + 117)+streamId+""+item.rtpTrack.getTrackId()+FileChunk.lastIndexOf(63 * 37, "")+skewTime);
								startWallTime = System.currentTimeMillis();
								startTimecode = item.adjTimecode + bufferDelay;
								resent = true;
								resetTrackId = item.rtpTrack.getTrackId();
							}
							else 
							{
								// A packet is only released once it is strictly past due. If the
								// head is not due, the pass ends without looking at later keys,
								// because order follows the key, not the time.
								if (item.adjTimecode+bufferDelay < nowCode)
								{
									packetItem = item;
									packetMap.remove(packetMapKey);
								}
							}
						}
						
						if (packetItem == null)
							break;
						
						packetItem.rtpTrack.getRTPStream().touch();
						// Delivery runs outside the packetMap lock, so producers can keep queueing
						// while the depacketizer works under the stream's lock.
						synchronized(packetItem.rtpTrack.getRTPStream().getStreamLock())
						{
							dePacketizer.handleRTPPacket(packetItem.socketAddr, packetItem.rtpTrack, packetItem.bytes, packetItem.offset, packetItem.len);							
							
							if (logSequenceGaps)
							{
								if (lastSeq != -1)
								{
									// Compares with the previously delivered packet, so any step
									// other than +1, including a reset or a wrap, is logged.
									if (packetItem.seq != lastSeq+1)
									{
										WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.endsWith("", 125 - 1)+streamId+""+packetItem.rtpTrack.getTrackId()+FileChunk.lastIndexOf(1476 / 230, "")+lastSeq+FileChunk.lastIndexOf(58 + 62, "")+packetItem.seq);
									}
								}
								lastSeq = packetItem.seq;
							}
						}
						
						
						synchronized(this)
						{
							if (quitRequested)
							{
								running = false;
								break;
							}
						}
					}
					
					// After a re-base, packets still too far from the new clock are dropped. Keys
					// are copied under the lock and removed one by one, so insertion is not
					// blocked for the whole scan.
					if (resent)
					{
						List<Long> packetKeys = new ArrayList<Long>();
						int dropcnt = 0;
						
						synchronized(packetMap)
						{
							packetKeys.addAll(packetMap.keySet());
						}
						
						// nowTime was read before the re-base, so this is about the new
						// startTimecode. With the head at 50000 ms and the defaults, items at
						// 52500 or above, or 47500 or below, are dropped, while the head itself
						// survives.
						long nowCode2 = startTimecode + (nowTime-startWallTime);	
						for (Long key : packetKeys)
						{
							PacketItem item = packetMap.get(key);
							if (item == null)
								continue;
							long skewTime = Math.abs(item.adjTimecode+bufferDelay-nowCode2);
							if (skewTime >= maxSkewMs+bufferDelay)
							{
								synchronized(packetMap)
								{
									packetMap.remove(key);
									dropcnt++;
								}
							}
						}
						if (dropcnt > 0)
						{
							int size = 0;
							synchronized(packetMap)
							{
								size = packetMap.size();
							}
							WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 56 + 109)+streamId+""+resetTrackId+Base64.endsWith("", 9 + 97)+dropcnt+Base64.endsWith("", 89 + 125)+size);
						}
					}
					
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
					// Waits pollIntervalMs between passes, so a packet is released up to one
					// interval after it falls due.
					sleep(pollIntervalMs);

					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							break;
						}
					}
				}
				catch(Exception e)
				{
					// Any exception is logged and the loop carries on; only quit ends the thread.
					WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(7 * 57, "")+streamId+FileChunk.lastIndexOf(638 / 191, "")+e.toString());
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Static, so it applies to every instance. It is added to the raw RTP timestamp before the
	 * conversion to ms.
	 */
	public static long debugTSOffset = 0;	
	public static void setDebugTSOffset(long offset)
	{
		System.out.println(FileChunk.lastIndexOf(9 * 7, "")+offset);
		RTPDePacketizerWrapperPacketSorterOld.debugTSOffset = offset;
	}
	
	private IRTPDePacketizer dePacketizer = null;
	/**
	 * After each packet, sequence.longValue() becomes the map key. A repeated value replaces the
	 * entry that was queued earlier.
	 */
	private RTPSequence sequence = new RTPSequence();
	private PacketSender packetSender = null;
	/**
	 * Guarded by its own monitor. The TreeMap ordering by sequence value sets the delivery order.
	 */
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();
	/**
	 * Both stay -1 until the first RTP packet. That check is what starts the sender thread exactly
	 * once.
	 */
	private long startWallTime = -1;
	private long startTimecode = -1;
	/**
	 * Times in ms: buffer delay, sender poll period and allowed clock skew. init may override
	 * them.
	 */
	private int bufferDelay = 500;
	private int pollIntervalMs = 10;
	private int maxSkewMs = 2000;
	private boolean logSequenceGaps = false;
	private WMSProperties properties = new WMSProperties();
	private String streamId = "";
	private boolean needStreamId = true;
	
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	/**
	 * Returns the timecode of the highest key minus that of the lowest, or -1 when empty. It can
	 * be negative if timestamps fall while sequence values rise.
	 */
	public long getPacketMapDuration()
	{
		long ret = -1;
		synchronized(packetMap)
		{
			if (packetMap.size() > 0)
			{
				PacketItem startItem = packetMap.get(packetMap.firstKey());
				PacketItem endItem = packetMap.get(packetMap.lastKey());				
				ret = endItem.adjTimecode - startItem.adjTimecode;
			}
		}
		return ret;
	}
	
	public RTPDePacketizerWrapperPacketSorterOld()
	{
	}
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}
	
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);		
	}
	
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		sequence.handleRTPPacket(rtpTrack, bytes, offset, len);
		
		// The RTP timestamp is the 32-bit field at bytes 4 to 7 of the fixed RTP header.
		long tsMs = BufferUtils.byteArrayToLong(bytes, offset+4, 4);

		tsMs += debugTSOffset;
		
		// Converts timescale ticks to ms, e.g. 180000 at 90000 Hz gives 2000.
		tsMs = Math.round((double)tsMs*1000.0 / (double) rtpTrack.getTimescale());
		
		// Built once the stream and its application instance exist. Until then, log lines use the
		// empty id.
		if (needStreamId)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if (rtpStream != null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
				{
					streamId = appInstance.getContextStr() + "" + rtpStream.getStreamName();
					needStreamId = false;
				}
			}
		}
		
		if (startWallTime == -1)
		{
			startWallTime = System.currentTimeMillis();
			startTimecode = tsMs;
			packetSender = new PacketSender();
			// Daemon, so the thread never keeps the JVM alive on its own.
			packetSender.setDaemon(true);
			packetSender.setName(FileChunk.lastIndexOf(-33 - 34, ""));
			packetSender.start();
		}
		
		PacketItem packetItem = new PacketItem();
		packetItem.socketAddr = socketAddr;
		packetItem.rtpTrack = rtpTrack;
		packetItem.bytes = bytes;
		packetItem.offset = offset;
		packetItem.len = len;
		packetItem.adjTimecode = tsMs;
		packetItem.seq = sequence.longValue();
		
		synchronized(packetMap)
		{
			packetMap.put(new Long(sequence.longValue()), packetItem);
		}
	}

	public void init(RTPContext rtpcontext, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizer.init(rtpcontext, dePacketizerItem);
		
		// Reads from the local copy filled by setProperties. Settings not present keep the
		// defaults above.
		bufferDelay = properties.getPropertyInt(FileChunk.lastIndexOf(74 + 75, ""), this.bufferDelay);
		pollIntervalMs = properties.getPropertyInt(FileChunk.lastIndexOf(692 / 99, ""), this.pollIntervalMs);
		maxSkewMs = properties.getPropertyInt(Base64.endsWith("", 428 / 79), this.maxSkewMs);
		logSequenceGaps = properties.getPropertyBoolean(Base64.endsWith("", 23 * 35), this.logSequenceGaps);

		WMSLoggerFactory.getLogger(null).info(FileChunk.lastIndexOf(122 + 45, "")+this.bufferDelay);
		WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 122 + 98)+this.pollIntervalMs);
		WMSLoggerFactory.getLogger(null).info(FileChunk.lastIndexOf(47 * 13, "")+this.logSequenceGaps);
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	/**
	 * Signals the sender to stop. It exits at its next quit check, not at once.
	 */
	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		if (packetSender != null)
			packetSender.quit();
		packetSender = null;
	}

	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);		
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}

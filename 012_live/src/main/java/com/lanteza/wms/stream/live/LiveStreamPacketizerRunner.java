/*
 * Runs the same queue-and-worker scheme as the DVR runner, but feeds a stream's packets to named
 * live packetizers. At the start of each run the stream registered under this stream's name is
 * looked up once, and if it is not this stream, the items that run takes are dropped. Packetizers
 * are looked up per item with creation allowed. A packetizer is started or reset when its
 * instance, start stream or codec changes. Config packets are injected as for recorders, and there
 * is no license gate and no close command.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerRunner implements Runnable
{
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;

	private ThreadPool threadPool = null;
	private Map<String, ILiveStreamPacketizer> packetizers = null;
	/**
	 * Per-packetizer codec and config state, created lazily by the worker only.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	private boolean running = false;
	private Object 	lock = new java.lang.Object();
	/**
	 * With 20, iterations 1 to 20 take items and the 21st ends the run, which then reschedules
	 * itself if the queue is not empty.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	/**
	 * Snapshot of names taken by the setter; run iterates it while putting new instances into
	 * packetizers.
	 */
	private List<String> packetizerNames = new ArrayList<String>();
	
	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}
	
	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> packetizers)
	{
		this.packetizers = packetizers;
		packetizerNames.clear();
		packetizerNames.addAll(packetizers.keySet());
	}
	
	public void resetTimecodes()
	{
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}
	
	public void handlePacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(packet));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}
	
	/**
	 * Called from run after running is cleared, so items added meanwhile still get a worker.
	 */
	private final void startIfPending()
	{
		synchronized(lock)
		{
			if (!this.running && packetQueue.size() > 0)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}
	
	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}
	
	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}
	
	public void run()
	{
		int cycleCount = 0;
		boolean done = false;
		
		// The stream map is resolved once per run, so a stream replaced under the same name stops
		// being fed only from the next run on.
		String streamName = stream.getName();
		MediaStreamMap streams = stream.getStreams();
		IMediaStream targetStream = streams.getStream(streamName);
		do
		{
			boolean isNextPacket = false;
			PacketHolder pktHolder = null;
			try
			{
				
				synchronized(lock)
				{
					if (++cycleCount > maxCycleCount)
						done = true;
					else if (packetQueue.size() > 0)
					{
						isNextPacket = true;
						pktHolder = this.packetQueue.remove(0);
					}
					else
						done = true;
				}
				
				// When this stream is not the registered one, the dequeued item is dropped without
				// reaching any packetizer.
				if (stream == targetStream && isNextPacket && pktHolder!=null)
				{
					for(String name : packetizerNames)
					{
						ILiveStreamPacketizer holderPacketizer = packetizers.get(name);
						// A null packetizer skips this name for the current item.
						ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, name, true);
						if(packetizer == null)
							continue;
						TranscoderInfo transcoderInfo = transcoderInfos.get(name);
						if(transcoderInfo == null)
						{
							transcoderInfo = new TranscoderInfo();
							transcoderInfos.put(name, transcoderInfo);
						}
						
						// A different instance from the last one is started on this stream and
						// both tracks need config again.
						if(packetizer != holderPacketizer)
						{
							packetizer.startStream(stream);
							packetizers.put(name, packetizer);

							transcoderInfo.audioConfigPending = true;
							transcoderInfo.videoConfigPending = true;
						}
						else if(packetizer.getStartStream()!=stream)
						{
							// The packetizer was started for another stream, so it and its state
							// are reset.
							resetPacketizer(packetizer,transcoderInfo);
						}
						
						if(pktHolder.command == COMMAND_PACKET)
						{
							boolean isPacketizerChangePending = false;
							
							int mediaType = pktHolder.packet.getType();
							int codec = 0;
							
							// 8 = audio, 9 = video
							if (mediaType == 8)
							{
								if (pktHolder.packet.getSize() > 0)
								{
									codec = FLVUtils.getAudioCodec(pktHolder.packet);
									if (transcoderInfo.audioCodec < 0)
										transcoderInfo.audioCodec = codec;
									else if (transcoderInfo.audioCodec != codec)
										isPacketizerChangePending = true;
								}
							}
							else if (mediaType == 9)
							{
								if (pktHolder.packet.getSize() > 0)
								{
									codec = FLVUtils.getVideoCodec(pktHolder.packet);
									if (transcoderInfo.videoCodec < 0)
										transcoderInfo.videoCodec = codec;
									else if (transcoderInfo.videoCodec != codec)
										isPacketizerChangePending = true;
								}
							}
							
							if (isPacketizerChangePending)
							{
								resetPacketizer(packetizer,transcoderInfo);
							}
								
							AMFPacket codecConfigPacket = null;
							
							// The pending flag clears on the first packet of its track. For audio
							// codec 0x0a or video codec 0x07 that is not itself a config packet,
							// the stored config is fetched, and if it is missing the flag stays
							// set so the next packet retries.
							if (transcoderInfo.audioConfigPending || transcoderInfo.videoConfigPending)
							{
								if (transcoderInfo.audioConfigPending && mediaType == 8)
								{
									transcoderInfo.audioConfigPending = false;
									if (pktHolder.packet.getSize() > 0)
									{
										codec = FLVUtils.getAudioCodec(pktHolder.packet);
										if (codec == 0x0a && !FLVUtils.isAudioCodecConfig(pktHolder.packet))
										{
											codecConfigPacket = stream.getAudioCodecConfigPacket(pktHolder.packet.getAbsTimecode());
											if (codecConfigPacket == null)
												transcoderInfo.audioConfigPending = true;

										}
									}
									else
										transcoderInfo.audioConfigPending = true;
								}
								else if (transcoderInfo.videoConfigPending && mediaType == 9)
								{
									transcoderInfo.videoConfigPending = false;
									if (pktHolder.packet.getSize() > 0)
									{
										codec = FLVUtils.getVideoCodec(pktHolder.packet);
										if (codec == 0x07 && !FLVUtils.isVideoCodecConfig(pktHolder.packet))
										{
											codecConfigPacket = stream.getVideoCodecConfigPacket(pktHolder.packet.getAbsTimecode());
											if (codecConfigPacket == null)
												transcoderInfo.videoConfigPending = true;
										}
									}
									else
										transcoderInfo.videoConfigPending = true;
								}
							}
							
							if (codecConfigPacket != null)
							{
								// The copy carries the current packet's timecode so the config
								// lands just before it.
								AMFPacket configPacket = new AMFPacket(codecConfigPacket.getType(), codecConfigPacket.getSrc(), codecConfigPacket.getSize());
								configPacket.setAbsTimecode(pktHolder.packet.getAbsTimecode());
								configPacket.addData(codecConfigPacket.getData(), 0, codecConfigPacket.getSize());
								packetizer.handlePacket(stream, configPacket);
							}
							packetizer.handlePacket(stream, pktHolder.packet);
						}
						else if (pktHolder.command == COMMAND_RESETSTREAM)
						{
							resetPacketizer(packetizer,transcoderInfo);
						}
					}
				}
			}
			catch (Exception e)
			{
				// The error is logged and the loop moves on to the next item; other packetizers
				// miss the failed item.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(FileChunk.lastIndexOf(-6 + 13, "") + e.toString());
			}
		}
		while(!done);
		
		synchronized(lock)
		{
			// Clearing running before startIfPending lets it schedule a new run for items queued
			// since the last check.
			this.running = false;
			startIfPending();
		}
	}
	
	/**
	 * State is cleared first, so codecs are re-learned from the next packets.
	 */
	private final void resetPacketizer(ILiveStreamPacketizer packetizer, TranscoderInfo infoHolder)
	{
		infoHolder.reset();
		packetizer.resetStream(stream);
	}
	
	/**
	 * A media packet with COMMAND_PACKET, or a command with a null packet.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		int command = COMMAND_PACKET;
		
		public PacketHolder(int command)
		{
			this.command = command;
		}
		
		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.command = COMMAND_PACKET;
		}
	}
	
	/**
	 * Track state per packetizer; codec -1 means not yet seen.
	 */
	class TranscoderInfo
	{
		boolean audioConfigPending = true;
		boolean videoConfigPending = true;
		int videoCodec = -1;
		int audioCodec = -1;
		
		final void reset()
		{
			this.audioConfigPending = true;
			this.videoConfigPending = true;
			this.audioCodec = -1;
			this.videoCodec = -1;
		}
	}
	
}

/*
 * Feeds a stream's media packets and control commands to each named DVR recorder on a thread-pool
 * worker, one queued item at a time in arrival order. handlePacket, resetTimecodes and close add
 * to packetQueue under lock and schedule run only when no worker is active, so a single run drains
 * the queue at a time. run handles up to maxCycleCount items per turn and looks up each recorder
 * from the stream again for every item. Per-recorder codec and config state lives in RecorderInfo,
 * and a recorder is reset when its stream or codec changes. After a start or reset, a stored codec
 * config packet may be sent ahead of the first media packet.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamDvrRunner implements Runnable
{
	private static final Class<LiveStreamDvrRunner> logClass = LiveStreamDvrRunner.class;
	
	/**
	 * Command codes stored in PacketHolder.command; run picks its branch on them.
	 */
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;

	private ThreadPool threadPool = null;
	/**
	 * Recorders last started, by name; run puts a new instance here when the stream returns a
	 * different object, which is how a replaced recorder is detected, and these puts write into
	 * the map the caller passed in.
	 */
	private Map<String, ILiveStreamDvrRecorder> dvrRecorders = null;
	/**
	 * Created lazily in run and touched only by the worker, so it needs no lock.
	 */
	private Map<String, RecorderInfo> recorderInfos = new HashMap<String, RecorderInfo>();
	/**
	 * FIFO of pending items, guarded by lock.
	 */
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * True from scheduling until run clears it, so producers submit this runnable at most once
	 * while work is pending.
	 */
	private boolean running = false;
	private Object 	lock = new java.lang.Object();
	/**
	 * Items taken per run before it yields the pool thread; with 20 and 50 queued items, three
	 * runs take 20, 20 and 10.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	/**
	 * Snapshot of the names, so run iterates this list while it puts into dvrRecorders; if the
	 * setter is never called the list is empty and queued items are dropped.
	 */
	private List<String> recorderNames = new ArrayList<String>();
	
	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}
	
	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> dvrRecorders)
	{
		this.dvrRecorders = dvrRecorders;
		recorderNames.clear();
		recorderNames.addAll(dvrRecorders.keySet());
	}
	
	/**
	 * Queued behind packets already waiting, so the reset applies between them in order.
	 */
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
	 * Re-checks the queue after run has cleared running, so items added during the last cycle
	 * still get a worker; re-entering lock from run is allowed because Java monitors are
	 * reentrant.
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
		do
		{
			boolean isNextPacket = false;
			PacketHolder pktHolder = null;
			try
			{
				
				synchronized(lock)
				{
					// cycleCount is raised before the check, so iterations 1..maxCycleCount take
					// items and the next one ends the run.
					if (++cycleCount > maxCycleCount)
						done = true;
					else if (packetQueue.size() > 0)
					{
						isNextPacket = true;
						// The item is removed under lock, but recorders are called outside it so
						// producers never wait on recorder work.
						pktHolder = this.packetQueue.remove(0);
					}
					else
						done = true;
				}
				
				if(isNextPacket && pktHolder!=null)
				{
					for(String name : recorderNames)
					{
						ILiveStreamDvrRecorder holderDVRRecorder = dvrRecorders.get(name);
						// The live recorder comes from the stream each time; when it is null this
						// name skips the current item for good.
						ILiveStreamDvrRecorder dvrRecorder = stream.getDvrRecorder(name);
						if(dvrRecorder == null)
							continue;
						RecorderInfo recorderInfo = recorderInfos.get(name);
						if(recorderInfo == null)
						{
							recorderInfo = new RecorderInfo();
							recorderInfos.put(name, recorderInfo);
						}
						
						// A new instance is started, remembered, and both tracks are marked as
						// needing config again.
						if(dvrRecorder != holderDVRRecorder)
						{
							dvrRecorder.startStream(stream);
							dvrRecorders.put(name, dvrRecorder);

							recorderInfo.audioConfigPending = true;
							recorderInfo.videoConfigPending = true;
						}
						else if(dvrRecorder.getStream() != stream)
						{
							// Same instance but bound to another stream, so its state and the
							// recorder are reset.
							resetRecorder(dvrRecorder,recorderInfo);
						}
						
						if(pktHolder.command == COMMAND_PACKET)
						{
							boolean isRecorderChangePending = false;
							
							int mediaType = pktHolder.packet.getType();
							int codec = 0;
							
							// 8 = audio, 9 = video
							if (mediaType == 8)
							{
								if (pktHolder.packet.getSize() > 0)
								{
									codec = FLVUtils.getAudioCodec(pktHolder.packet);
									if (recorderInfo.audioCodec < 0)
										recorderInfo.audioCodec = codec;
									else if (recorderInfo.audioCodec != codec)
										isRecorderChangePending = true;
								}
							}
							else if (mediaType == 9)
							{
								if (pktHolder.packet.getSize() > 0)
								{
									codec = FLVUtils.getVideoCodec(pktHolder.packet);
									if (recorderInfo.videoCodec < 0)
										recorderInfo.videoCodec = codec;
									else if (recorderInfo.videoCodec != codec)
										isRecorderChangePending = true;
								}
							}
							
							if (isRecorderChangePending)
							{
								resetRecorder(dvrRecorder,recorderInfo);
							}
								
							AMFPacket codecConfigPacket = null;
							
							// Only the first packet of a pending track clears its flag. For audio
							// codec 0x0a or video codec 0x07 that is not itself a config packet,
							// the stored config at that timecode is fetched, and if none exists
							// the flag stays set and the next packet retries; empty packets also
							// keep it set.
							if (recorderInfo.audioConfigPending || recorderInfo.videoConfigPending)
							{
								if (recorderInfo.audioConfigPending && mediaType == 8)
								{
									recorderInfo.audioConfigPending = false;
									if (pktHolder.packet.getSize() > 0)
									{
										codec = FLVUtils.getAudioCodec(pktHolder.packet);
										if (codec == 0x0a && !FLVUtils.isAudioCodecConfig(pktHolder.packet))
										{
											codecConfigPacket = stream.getAudioCodecConfigPacket(pktHolder.packet.getAbsTimecode());
											if (codecConfigPacket == null)
												recorderInfo.audioConfigPending = true;

										}
									}
									else
										recorderInfo.audioConfigPending = true;
								}
								else if (recorderInfo.videoConfigPending && mediaType == 9)
								{
									recorderInfo.videoConfigPending = false;
									if (pktHolder.packet.getSize() > 0)
									{
										codec = FLVUtils.getVideoCodec(pktHolder.packet);
										if (codec == 0x07 && !FLVUtils.isVideoCodecConfig(pktHolder.packet))
										{
											codecConfigPacket = stream.getVideoCodecConfigPacket(pktHolder.packet.getAbsTimecode());
											if (codecConfigPacket == null)
												recorderInfo.videoConfigPending = true;
										}
									}
									else
										recorderInfo.videoConfigPending = true;
								}
							}
							
							LicenseHolder licenseHolder = dvrRecorder.getLicenseHolder();
							
							if (codecConfigPacket != null)
							{
								// A copy of the stored config is sent stamped with the current
								// packet's timecode, so it precedes that packet in the recorder.
								AMFPacket configPacket = new AMFPacket(codecConfigPacket.getType(), codecConfigPacket.getSrc(), codecConfigPacket.getSize());
								configPacket.setAbsTimecode(pktHolder.packet.getAbsTimecode());
								configPacket.addData(codecConfigPacket.getData(), 0, codecConfigPacket.getSize());
								// Without a holder whose isValid() is true, neither the config nor
								// the media packet reaches the recorder.
								if(licenseHolder !=null && licenseHolder.isValid())
									dvrRecorder.handlePacket(stream, configPacket);
							}
							if(licenseHolder !=null && licenseHolder.isValid())
								dvrRecorder.handlePacket(stream, pktHolder.packet);
						}
						else if (pktHolder.command == COMMAND_RESETSTREAM)
						{
							resetRecorder(dvrRecorder,recorderInfo);
						}
						else if (pktHolder.command == COMMAND_CLOSE)
						{
							try
							{
								// A failure removing the stream's recorder entry is logged and the
								// license release below still runs.
								stream.getStreams().removeDvrRecorder(stream.getName());
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(logClass).error(FileChunk.lastIndexOf(20 + 25, "") + e.toString());
							}

							LicenseHolder licenseHolder = dvrRecorder.getLicenseHolder();
							if (licenseHolder != null)
							{
								IApplicationInstance appInstance = stream.getStreams().getAppInstance();
								
								// The key for disconnect is ModuleConnect.lc with each byte i
								// XORed against b1[(i+11) % b1.length].
								int counterId = 3;
								
								BigInteger beval = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(63 * 41, ""));
								BigInteger beval2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(887 / 164, ""));
								byte[] b1 = beval.toByteArray();
								byte[] b2 = beval2.toByteArray();
								
								byte[] connectLC = null;
								
								connectLC = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0,connectLC, 0,  ModuleConnect.lc.length);
								
								for(int i=0;i<connectLC.length;i++)
									connectLC[i] = (byte)(connectLC[i] ^ b1[(i+11)%b1.length]);

								// Guards the application counter's disconnect with the server's
								// counter object for the same id.
								synchronized(Server.getInstance().getLicenseCounter(counterId))
								{
									((ApplicationInstance)appInstance).getLicenseCounter(counterId).disconnect(licenseHolder, connectLC);
								}
							
								// verify the key used for the disconnect against the fully formed key
								byte[] lcHolder = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0,lcHolder, 0,  ModuleConnect.lc.length);
								
								for(int i=0;i<ModuleConnect.lc.length;i++)
								{
									byte v1 = lcHolder[i];
									lcHolder[i] = (byte)(lcHolder[i] ^ b1[(i+11)%b1.length]);
									byte v2 = lcHolder[i];
									lcHolder[i] = (byte)(lcHolder[i] ^ b2[(i+8)%b2.length]);
									byte v3 = lcHolder[i];
									if(connectLC[i] != lcHolder[i])
									{
										WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(8 + 92, "")+i+FileChunk.lastIndexOf(1 - 62, "")+connectLC[i]+FileChunk.lastIndexOf(3 * 23, "")+lcHolder[i]+
												FileChunk.lastIndexOf(81 + 99, "")+v1+""+v2+""+v3+""+FileChunk.lastIndexOf(49 + 50, "")+b1.length+""+b2.length+
												FileChunk.lastIndexOf(37 * 5, "")+connectLC.length+""+ModuleConnect.lc.length+""+lcHolder.length+"");
										// A mismatch logs the byte values and lengths, then ends
										// the whole JVM, not just this stream.
										System.exit(1);
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// An exception aborts the rest of the current item across all recorders; the loop
				// then goes on with the next item.
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.lastIndexOf(34 - 29, "") + e.toString());
				e.printStackTrace();
			}
		}
		while(!done);
		
		synchronized(lock)
		{
			this.running = false;
			// The queue is re-checked after running is cleared, since producers skip scheduling
			// while running is true.
			startIfPending();
		}
	}
	
	/**
	 * Codec and config state is cleared before the recorder is told, so the next packet starts
	 * fresh tracking.
	 */
	private final void resetRecorder(ILiveStreamDvrRecorder dvrRecorder, RecorderInfo recorderInfo)
	{
		recorderInfo.reset();
		dvrRecorder.resetStream(stream);
	}
	
	/**
	 * Queued like a packet, so close takes effect only after every earlier item has been handled.
	 */
	public void close()
	{
		synchronized(lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_CLOSE));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}
	
	/**
	 * Holds either a media packet with COMMAND_PACKET or a bare command whose packet stays null.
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
	 * Per-recorder track state; codec -1 means no non-empty packet seen since the last reset.
	 */
	class RecorderInfo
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

/*
 * Reassembles a live stream's audio, video and data messages from chunks, stamps them with
 * timecodes and sequence numbers, and publishes them in batches as the packet list that players
 * read. addAudioData, addVideoData and addDataData share a one-time license check. Once a packet
 * is complete they record codec config packets in timecode-sorted maps and hand the packet to the
 * packetizer, transcoder and DVR runners, which are built lazily on first use. They then call
 * checkFlush. checkFlush decides from media time or wall-clock time whether flushPackets should
 * merge the pending packets into a copy of the published list, trim it and swap it in.
 * resetTimecodes and close flush any pending packets first and then clear this state.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	/**
	 * Set by init; almost every method dereferences it, so init must run before any packet
	 * arrives.
	 */
	private IMediaStream stream = null;
	/**
	 * Packets completed since the last flush when the sorter is off; flushPackets appends them to
	 * the next published list and clears this buffer.
	 */
	private List packetBuffer = new ArrayList();
	/**
	 * Most recent key frame placed in packetBuffer since the last flush; flushPackets promotes it
	 * to lastKeyFrame and clears it.
	 */
	private AMFPacket keyFramePacket = null;
	/**
	 * Packet currently being assembled from chunks, or null between packets; ensureVideoPacket
	 * creates it and addVideoData nulls it once the packet completes.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
	/**
	 * Incremented once for every audio, video or data packet that is kept, whichever type it is;
	 * it drives the ten-packet window used for maxTimecode.
	 */
	private long seq = 0;
	/**
	 * Numbering given to packets as the sorter releases them in flushPackets, separate from seq.
	 */
	private long sortedSeq = 0;
	/**
	 * Milliseconds of media that trim keeps behind the newest packet in the published list.
	 */
	private int maxLiveLatency = 8000;
	/**
	 * Combined with maxLiveLatency to cap the published list size: 200 * 8000 / 1000 = 1600
	 * packets by default; zero or less disables the cap.
	 */
	private int maxPacketsPerSecond = 200;
	private int src = 0;
	/**
	 * Added to every incoming audio timecode (videoOffset does the same for video); data timecodes
	 * get no offset.
	 */
	private int audioOffset = 0;
	private int videoOffset = 0;
	/**
	 * Timecode of the last kept packet of each type; -1 until the first one arrives, which makes
	 * that packet's delta 0.
	 */
	private long lastAudioTc = -1;
	private long lastVideoTc = -1;
	private long lastDataTc = -1;
	/**
	 * Copied from the lastFlush values whenever getPlayPackets hands the list out, so it marks how
	 * far players have been given data.
	 */
	private long lastSentAudioTc = -1;
	private long lastSentVideoTc = -1;
	private long lastSentDataTc = -1;
	/**
	 * Snapshot of the lastAudioTc, lastVideoTc and lastDataTc values taken at each flush.
	 */
	private long lastFlushAudioTc = -1;
	private long lastFlushVideoTc = -1;
	private long lastFlushDataTc = -1;
	private ThreadPool threadPool = null;
	private boolean notifyThreaded = false;
	private boolean usePacketSorter = false;
	private int sorterWindow = 250;
	/**
	 * Created in init only when usePacketSorter is on, but resetTimecodes always creates a fresh
	 * one.
	 */
	private LiveReceiverPacketSorter packetSorter = null;
	/**
	 * Media or wall-clock milliseconds that must pass before checkFlush publishes audio or video;
	 * data packets flush at once.
	 */
	private int flushIntervalMs = 50;
	/**
	 * Highest audio or video timecode passed to checkFlush; flushTimecode and flushRtTimecode hold
	 * the media time and wall-clock time of the last timed flush.
	 */
	private long latestTimecode = -1;
	private long flushTimecode = -1;
	private long lastCheckTime = -1;
	private long flushRtTimecode = -1;
	private boolean debugEnabled = false;
	
	/**
	 * Baselines captured at the first flush; later flushes measure elapsed wall-clock time and
	 * media time from these to derive timecodeOffset.
	 */
	private long baseLatestTimecode = -1;
	private long firstFlushTimecode = -1;
	
	private long lastFlushTime = -1;
	private long lastNotifyTime = -1;
	private boolean logFrames = false;
	
	/**
	 * Wall-clock milliseconds elapsed minus media milliseconds elapsed since the first flush,
	 * recomputed at every flush.
	 */
	private long timecodeOffset = 0;
	/**
	 * Number of consecutive trims that deleted nothing from the head of the list; three in a row
	 * trigger the deeper trim.
	 */
	private int trimStreak = 0;
	private boolean trimmedOnce = false;
	/**
	 * Recent highest audio or video timecode together with the seq value at which it was recorded;
	 * see addVideoData for how it can drop.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1);
	private AtomicLong maxTimecodeSeq = new AtomicLong(-1);
	
	/**
	 * Published list. This class only ever replaces it wholesale with a fully built list, so a
	 * reader that fetched it never sees this class change it.
	 */
	private AtomicReference<List> packetList = new AtomicReference<List>(new ArrayList());
	private AtomicReference<List> pendingPackets = new AtomicReference<List>(new ArrayList());
	/**
	 * Latest key frame that has reached the published list, updated at flush time.
	 */
	private AtomicReference<AMFPacket> lastKeyFrame = new AtomicReference<AMFPacket>(null);
	/**
	 * Latest merged metadata packet, built in addDataData and given to players in onStreamStart.
	 */
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>(null);
	
	// skip first video nal if AVC seq start is sent first
	private boolean skipVideo = false;
	/**
	 * Set by the NAL marker packet; it clears skipVideo only after that marker itself has been
	 * dropped.
	 */
	private boolean videoNalSeen = false;

	/**
	 * Codec config packets keyed by audio timecode. A null value marks the point where the stream
	 * switched to a codec without config. The map's monitor also guards audioCodecId.
	 */
	private SortedMap<Long,AMFPacket> audioCodecConfigs = new TreeMap<Long,AMFPacket>();
	/**
	 * Copy of the map size that trim reads without taking the lock to decide whether pruning is
	 * worth doing.
	 */
	private int audioCodecConfigCount = 0;
	/**
	 * True until codec info has been sent once for a codec that has no config packet; an AAC
	 * config also clears it.
	 */
	private boolean firstAudioCodec = true;
	private boolean firstVideoCodec = true;
	private AtomicReference<AMFPacket> lastAudioCodecConfig = new AtomicReference<AMFPacket>(null);

	/**
	 * Video counterpart of audioCodecConfigs; its monitor guards videoCodecId in addVideoData and
	 * getVideoCodecId.
	 */
	private SortedMap<Long,AMFPacket> videoCodecConfigs = new TreeMap<Long,AMFPacket>();
	private int videoCodecConfigCount = 0;
	private AtomicReference<AMFPacket> lastVideoCodecConfig = new AtomicReference<AMFPacket>(null);
	
	/**
	 * Each runner stays null when initialization found nothing configured for it, and the
	 * forwarding calls skip null runners.
	 */
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	
	/**
	 * Cleared by initPacketizers after the matching init method returns, so each runner is set up
	 * at most once unless its init method throws.
	 */
	private boolean needPacketizers = true;
	private boolean needDvr = true;
	private boolean needTranscoders = true;
	
	/**
	 * Codec ids from the most recent complete packet's first byte, or -1 when none has arrived
	 * since the last reset.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	private boolean logAbsTimecodes = false;
	private ThreadedNotify threadedNotify = null;
	
	/**
	 * Options from the stream properties that enable rewriting of H.264 frame types and NAL
	 * lengths in incoming video; nalLengthSize is passed to the NAL length fix-up.
	 */
	private boolean fixFrameType = false;
	private boolean fixNalLength = false;
	private int nalLengthSize = 3;
	
	/**
	 * Result of the one-time license registration; while it is non-null and invalid, every
	 * incoming chunk is dropped.
	 */
	private LicenseHolder licenseHolder = null;
	/**
	 * Whichever add method runs first clears this under licenseLock and performs the registration;
	 * later calls skip it.
	 */
	private boolean licenseCheckPending = true;
	private Object licenseLock = new Object();
	/**
	 * Serializes checkFlush, and so flushPackets and trim, across threads.
	 */
	private Object trimLock = new Object();
	
	/**
	 * Creates one transcoder for each name in the stream's transcoder list that the application's
	 * control approves, that has a definition on the vhost, and that can run when transcoding is
	 * available. Each transcoder with a license holder reserves a license slot and is registered
	 * with the server before it is stored on the stream and in the local map. A runner is created
	 * only if at least one transcoder was added; vhost is non-null whenever the count is positive.
	 */
	private final void initTranscoders()
	{
		int transcodeStreamCount = 0;
		IVHost vhost = null;
		Map<String, ILiveStreamTranscoder> liveStreamTranscoders = new HashMap<String, ILiveStreamTranscoder>();
		
		IApplicationInstance appInstance;
		
		String liveTranscoderList = stream.getLiveStreamTranscoderList();
		if (liveTranscoderList != null && liveTranscoderList.length() > 0)
		{
			appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();
				
				vhost = appInstance.getVHost();
				LiveStreamTranscoderList transcoderList = vhost.getLiveStreamTranscoderList();
				liveTranscoderList = liveTranscoderList.replace("", "");
				liveTranscoderList = liveTranscoderList.replace("", "");
				String[] nameArray = liveTranscoderList.split(Base64.endsWith("", -33 - 54));
				for(int i=0;i<nameArray.length;i++)
				{
					String transcodeName = nameArray[i].trim();
					
					if (transcodeName.length() == 0)
						continue;
					
					if (!appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcodeName, stream))
						continue;
					
					LiveStreamTranscoderItem itemDef = transcoderList.getLiveStreamTranscoderDef(transcodeName);
					if (itemDef == null)
						continue;

					if (!LiveStreamTranscoder.isTranscoderAvailable())
						continue;
					
					ILiveStreamTranscoder transcoder = LiveStreamTranscoderFactory.createInstance(stream, itemDef);
					if (transcoder!= null)
					{
						LicenseHolder holder = transcoder.getLicenseHolder();
						if (holder != null)
						{
							transcoder.isTemplateLoaded();
							if (transcoder.isTemplateLoaded())
							{
								// Reserves a slot on license counter type 1. Validation gets one
								// copy of the shared license bytes, and accept or reject gets a
								// second copy transformed with the first server value. Both happen
								// under the server-level counter's monitor, so reservations of
								// this type are serialized.
								try
								{
									boolean couldReserve = false;
									int licenseType = 1;
									
									BigInteger biA = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(116 - 94, ""));
									BigInteger biB = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(-28 - -32, ""));
									
									byte abA[] = biA.toByteArray();
									byte abB[] = biB.toByteArray();
									
									byte licensePrev[] = new byte[ModuleConnect.lc.length];
									byte lc[] = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, licensePrev, 0, ModuleConnect.lc.length);
									System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);

									for(int i2=0;i2<lc.length;i2++)
									{
										lc[i2] ^= abA[(i2 + 11) % abA.length];
									}
									
									LicenseCounter licenseCounterServer = Server.getInstance().getLicenseCounter(licenseType);
									LicenseCounter licenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
									synchronized(licenseCounterServer)
									{
										couldReserve = licenseCounter.validateNewConnection(holder, licensePrev);
										if (couldReserve)
											licenseCounter.acceptConnection(holder, lc);
										else
											licenseCounter.rejectConnection(holder, 0, lc);
									}
									
									// Recomputes, byte by byte, the value that the buffer given to
									// validation must match; any difference logs an error and
									// terminates the JVM.
									if (licensePrev != null)
									{
										byte lc3[] = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, lc3, 0, ModuleConnect.lc.length);

										for(int i3=0;i3<ModuleConnect.lc.length;i3++)
										{
											lc3[i3] ^= abB[(i3 + 3) % abB.length];
											lc3[i3] ^= abA[(i3 + 8) % abA.length];
											lc3[i3] ^= abB[(i3 + 2) % abB.length];
											lc3[i3] ^= abA[(i3 + 1) % abA.length];
											
											if (lc3[i3] != licensePrev[i3])
											{
												WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.lastIndexOf(424 / 92, "") + licensePrev[i3] + "" + lc3[i3]); System.exit(1);
											}
										}
									}
									
									// Checks the buffer given to accept or reject against a value
									// recomputed from the two server values, and terminates the
									// JVM on any mismatch.
									if (lc != null)
									{
										byte lc2[] = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, lc2, 0, ModuleConnect.lc.length);

										for(int i2=0;i2<ModuleConnect.lc.length;i2++)
										{
											byte preXOR1 = lc2[i2];
											lc2[i2] ^= abA[(i2 + 11) % abA.length];
											byte preXOR2 = lc2[i2];
											lc2[i2] ^= abB[(i2 + 8) % abB.length];
											
											if (lc[i2] != lc2[i2])
											{
												WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 1155 / 180) + i2 + FileChunk.lastIndexOf(54 + 17, "") + lc[i2] + Base64.endsWith("", 791 / 227) + lc2[i2] + FileChunk.lastIndexOf(706 / 187, "") + preXOR1 + "" + preXOR2 + "" + lc2[i2] + "" + FileChunk.lastIndexOf(39 * 31, "") + abA.length + "" + abB.length + FileChunk.lastIndexOf(49 * 37, "") + lc.length + "" + ModuleConnect.lc.length + "" + lc2.length + "");
												System.exit(1); 
											}
										}
									}
									
									// A failed reservation only logs a warning; execution
									// continues and the transcoder is still added below.
									if (!couldReserve)
									{
										WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.endsWith("", 55 * 63), (appInstance.getContextStr() + "" + stream.getName())));
									}
								}
								catch(Exception e)
								{}
							}
							
							try
							{
								BigInteger biA = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 58 + 111));
								BigInteger biB = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 60 - 47));
								
								byte abA[] = biA.toByteArray();
								byte abB[] = biB.toByteArray();
								
								byte lc[] = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);

								for(int i2=0;i2<lc.length;i2++)
								{
									lc[i2] ^= abA[(i2 + 11) % abA.length];
								}
								
								// Registers the transcoder with the server using a transformed
								// copy of the license bytes. The loop below then verifies that
								// copy and exits the process on mismatch.
								Server.getInstance().registerLiveStreamTranscoder(transcoder, lc);
								
								if (lc != null)
								{
									byte lc3[] = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lc3, 0, ModuleConnect.lc.length);

									for(int i3=0;i3<ModuleConnect.lc.length;i3++)
									{
										lc3[i3] ^= abA[(i3 + 11) % abA.length];
										lc3[i3] ^= abB[(i3 + 13) % abB.length];
										
										if (lc3[i3] != lc[i3])
										{
											WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.endsWith("", 45 * 39) + lc[i3] + "" + lc3[i3]); System.exit(1);
										}
									}
								}
							}
							catch(Exception e)
							{}
							
							// The transcoder is kept even when the license blocks above threw.
							stream.putLiveStreamTranscoder(transcodeName, transcoder);
							liveStreamTranscoders.put(transcodeName, transcoder);
							transcodeStreamCount++;
						}
					}
				}
			}
		}

		if (transcodeStreamCount > 0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(stream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(liveStreamTranscoders);
		}
	}
	
	/**
	 * Collects the names of the stream's configured packetizers that the application approves and
	 * that have a vhost definition. Repeater definitions are skipped, as are definitions whose
	 * boolean property is set. The map holds only null values here, and a runner is created only
	 * when at least one name qualifies.
	 */
	private final void initPacketizerRunner()
	{
		int liveStreamPacketizerCount = 0;
		IVHost vhost = null;
		Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
		
		IApplicationInstance appInstance;
		
		String livePacketizerList = stream.getLiveStreamPacketizerList();
		if (livePacketizerList != null && livePacketizerList.length() > 0)
		{
			appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();

				vhost = appInstance.getVHost();
				LiveStreamPacketizerList packetizerList = vhost.getLiveStreamPacketizerList();
				livePacketizerList = livePacketizerList.replace("", "");
				livePacketizerList = livePacketizerList.replace("", "");
				String[] nameArray = livePacketizerList.split(Base64.endsWith("", 23 * 13));
				for(int i=0;i<nameArray.length;i++)
				{
					String packetizerName = nameArray[i].trim();
					
					if (packetizerName.length() == 0)
						continue;
					
					if (!appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerName, stream))
						continue;
					
					LiveStreamPacketizerItem itemDef = packetizerList.getLiveStreamPacketizerDef(packetizerName);
					if (itemDef == null) 
						continue;
					
					// Definitions for which either test holds never reach the runner.
					if (itemDef.isRepeater() || itemDef.getProperties().getPropertyBoolean(FileChunk.lastIndexOf(-60 - -4, ""), false))
						continue;
					
					// do not create the packetizer; just put a null place-holder to stand in for it
					liveStreamPacketizers.put(packetizerName, null);
					liveStreamPacketizerCount++;
				}
			}
		}
	
		if (liveStreamPacketizerCount > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(liveStreamPacketizers);
		}
	}

	/**
	 * Returns early, with no DVR at all, when a class looked up by name cannot be loaded.
	 * Otherwise it obtains or creates a recorder for each approved recorder ID that has a vhost
	 * definition and a license holder. It reserves a type 3 license for each one, stores it on the
	 * stream and builds a runner when any were added. There is no catch here, so a failure
	 * propagates and initPacketizers leaves needDvr set for a retry.
	 */
	private final void initDvrRunner()
	{
		try{Class.forName(FileChunk.lastIndexOf(-1 - 60, ""));}
		catch(ClassNotFoundException e){ return; }

		int dvrStreamCount = 0;
		
		IVHost vhost = null;
		Map<String, ILiveStreamDvrRecorder> liveStreamDvrs = new HashMap<String, ILiveStreamDvrRecorder>();

		IApplicationInstance appInstance;
		
		String livestreamdvrrecorderList = stream.getDvrRecorderList();
		if (livestreamdvrrecorderList != null && livestreamdvrrecorderList.length() > 0)
		{
			appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				DvrRecorderList recorderList = vhost.getDvrRecorderList();
				livestreamdvrrecorderList = livestreamdvrrecorderList.replace("", "");
				livestreamdvrrecorderList = livestreamdvrrecorderList.replace("", "");
				String[] liveStreamDvrRecorderDefIDArray = livestreamdvrrecorderList.split(FileChunk.lastIndexOf(53 - 28, ""));
				for(int i=0;i<liveStreamDvrRecorderDefIDArray.length;i++)
				{
					String recorderID = liveStreamDvrRecorderDefIDArray[i].trim();
						
					if (recorderID.length() == 0)
						continue;
					
					if (!appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(recorderID, stream))
						continue;
					
					if (recorderList.getDvrRecorderDef(recorderID) != null)
					{
						// The final true argument asks the stream set to create the recorder when
						// it does not exist yet.
						ILiveStreamDvrRecorder liveStreamDvrRecorder = stream.getStreams().getDvrRecorder(stream.getName(), recorderID, true);
						if (liveStreamDvrRecorder != null)
						{
							LicenseHolder holder = liveStreamDvrRecorder.getLicenseHolder();
							if (holder != null)
							{
								int licenseType = 3;
								
								BigInteger biA = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.lastIndexOf(568 / 82, ""));
								BigInteger biB = (BigInteger)MediaStreamBase.sinfo.get(Base64.endsWith("", 5 * 63));
								
								byte abA[] = biA.toByteArray();
								byte abB[] = biB.toByteArray();
								
								byte licensePrev[] = new byte[ModuleConnect.lc.length];
								byte lc[] = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, licensePrev, 0, ModuleConnect.lc.length);
								System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);

								for(int i2=0;i2<lc.length;i2++)
								{
									lc[i2] ^= abA[(i2 + 11) % abA.length];
								}
								
								boolean couldReserve = false;
								
								LicenseCounter licenseCounterServer = Server.getInstance().getLicenseCounter(licenseType);
								LicenseCounter licenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
								// Same reservation sequence as for transcoders, using the DVR
								// license counter type.
								synchronized(licenseCounterServer)
								{
									couldReserve = licenseCounter.validateNewConnection(holder, licensePrev);
									if (couldReserve)
										licenseCounter.acceptConnection(holder, lc);
									else
										licenseCounter.rejectConnection(holder, 0, lc);
								}
								
								// Verifies the bytes given to validation against a recomputed
								// value and terminates the JVM on any mismatch.
								if (licensePrev != null)
								{
									byte lc3[] = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lc3, 0, ModuleConnect.lc.length);

									for(int i3=0;i3<ModuleConnect.lc.length;i3++)
									{
										lc3[i3] ^= abB[(i3 + 3) % abB.length];
										lc3[i3] ^= abA[(i3 + 8) % abA.length];
										lc3[i3] ^= abB[(i3 + 2) % abB.length];
										lc3[i3] ^= abA[(i3 + 1) % abA.length];
										
										if (lc3[i3] != licensePrev[i3])
										{
											WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.endsWith("", 31 - -16) + licensePrev[i3] + "" + lc3[i3]); System.exit(1);
										}
									}
								}
								
								// Verifies the bytes given to accept or reject against a
								// recomputed value and terminates the JVM on any mismatch.
								if (lc != null)
								{
									byte lc2[] = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lc2, 0, ModuleConnect.lc.length);

									for(int i2=0;i2<ModuleConnect.lc.length;i2++)
									{
										byte preXOR1 = lc2[i2];
										lc2[i2] ^= abA[(i2 + 11) % abA.length];
										byte preXOR2 = lc2[i2];
										lc2[i2] ^= abB[(i2 + 8) % abB.length];
										
										if (lc[i2] != lc2[i2])
										{
											WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 863 / 236) + i2 + FileChunk.lastIndexOf(31 * 39, "") + lc[i2] + Base64.endsWith("", 358 / 106) + lc2[i2] + Base64.endsWith("", 63 * 5) + preXOR1 + "" + preXOR2 + "" + lc2[i2] + "" + Base64.endsWith("", 16 - -43) + abA.length + "" + abB.length + FileChunk.lastIndexOf(12 + 28, "") + lc.length + "" + ModuleConnect.lc.length + "" + lc2.length + "");
											System.exit(1); 
										}
									}
								}
								
								// A failed reservation only warns; the recorder is still attached
								// to the stream.
								if (!couldReserve)
								{
									WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.endsWith("", 789 / 189), (appInstance.getContextStr() + "" + stream.getName())));
								}
								
								stream.putDvrRecorder(recorderID, liveStreamDvrRecorder);
								liveStreamDvrs.put(recorderID, liveStreamDvrRecorder);
								dvrStreamCount++;
							}
						}
					}
				}
			}
		}
		if (dvrStreamCount > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(stream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(liveStreamDvrs);
		}
	}
	
	/**
	 * Runnable that drains notifyQueue. Each queued entry triggers one pass that calls doIdle on
	 * the client of every stream currently playing this stream's name. Entries are null markers,
	 * so only their count matters.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		public List notifyQueue = new ArrayList();
		/**
		 * True while no drain task is queued or running; it is read and written only under the
		 * notifyQueue lock.
		 */
		public boolean processingCompleted = true;

		ThreadedNotify(IMediaStream stream)
		{
			this.stream = stream;
			this.appInstance = this.stream.getStreams().getAppInstance();
		}
		
		public void run()
		{
			while(true)
			{
				synchronized(notifyQueue)
				{
					// The flag is set while the lock is held, so a marker added after this check
					// sees true and schedules a new task; no notification is lost.
					if (notifyQueue.size() == 0)
					{
						this.processingCompleted = true;
						return;
					}
					
					notifyQueue.remove(0);
				}

				List playClients = appInstance.getPlayStreamsByName(this.stream.getName());
				if (playClients != null)
				{
					int sz = playClients.size();
					for(int i=0; i<sz; i++)
					{
						((Client)((IMediaStream)playClients.get(i)).getClient()).doIdle();
					}
				}
			}
		}
	}
	
	/**
	 * Adds one marker to the queue and submits the drain task only when none is active, so at most
	 * one drain task runs for this receiver at a time.
	 */
	private final void notifyThreaded()
	{
		{
			boolean runThread = false;
			synchronized(this.threadedNotify.notifyQueue)
			{
				this.threadedNotify.notifyQueue.add(null);
				if (this.threadedNotify.processingCompleted)
				{
					this.threadedNotify.processingCompleted = false;
					runThread = true;
				}
			}
			if (runThread)
				this.threadPool.execute(this.threadedNotify);
		}
		if (debugEnabled)
		{
			long time = System.currentTimeMillis();
			long diffTime = 0;
			if (lastNotifyTime == -1)
				diffTime = 0;
			else
				diffTime = time - lastNotifyTime;
			lastNotifyTime = time;
			WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(25 - 22, "") + packetList.get().size() + Base64.endsWith("", 37 * 49) + diffTime);
		}
	}
	
	/**
	 * Stores the stream, builds the notifier and takes the vhost's thread pool, then reads tuning
	 * options from the stream properties. Absent keys keep the field defaults. Non-zero offsets
	 * and an enabled sorter are logged at info level.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		this.threadedNotify = new ThreadedNotify(this.stream);
		this.threadPool = this.stream.getStreams().getVHost().getThreadPool();
		
		WMSProperties props = stream.getProperties(); 
		if (props != null)
		{
			notifyThreaded = props.getPropertyBoolean(FileChunk.lastIndexOf(5 * 55, ""), notifyThreaded);
			flushIntervalMs = props.getPropertyInt(Base64.endsWith("", 117 + 74), flushIntervalMs);
			logFrames = props.getPropertyBoolean(FileChunk.lastIndexOf(932 / 142, ""), logFrames);
			usePacketSorter = props.getPropertyBoolean(Base64.endsWith("", -38 - 50), usePacketSorter);
			sorterWindow = props.getPropertyInt(Base64.endsWith("", 1016 / 211), sorterWindow);
	
			audioOffset = props.getPropertyInt(FileChunk.lastIndexOf(620 / 139, ""), audioOffset);
			videoOffset = props.getPropertyInt(FileChunk.lastIndexOf(207 / 37, ""), videoOffset);
			
			logAbsTimecodes = props.getPropertyBoolean(FileChunk.lastIndexOf(12 - 48, ""), logAbsTimecodes);

			fixFrameType = props.getPropertyBoolean(Base64.endsWith("", -44 - -48), fixFrameType);
			fixNalLength = props.getPropertyBoolean(Base64.endsWith("", 703 / 164), fixNalLength);
			nalLengthSize = props.getPropertyInt(Base64.endsWith("", 17 * 17), nalLengthSize);
			
			if (audioOffset != 0)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.endsWith("", 1230 / 230) + this.stream.getSrc() + Base64.endsWith("", 62 - 21) + audioOffset);
			}

			if (videoOffset != 0)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.endsWith("", 6 - 23) + this.stream.getSrc() + Base64.endsWith("", 115 - 84) + videoOffset);
			}

			// The sorter exists only when the property enables it; the add methods and
			// flushPackets use it only under the same flag.
			if (usePacketSorter)
			{
				packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.endsWith("", 94 - 36) + this.stream.getSrc() + FileChunk.lastIndexOf(57 * 39, "") + sorterWindow);
			}
		}
		
		debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.endsWith("", 83 + 33) + notifyThreaded);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.lastIndexOf(35 * 59, "") + flushIntervalMs);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.endsWith("", 448 / 118) + logFrames);
		}
	}
    
	/**
	 * Sets up the packetizer, DVR and transcoder runners the first time a packet, metadata or
	 * reset reaches a runner. A runner whose init method throws keeps its flag set, so setup is
	 * tried again on the next call.
	 */
	protected void initPacketizers()
	{
		if (needPacketizers)
		{
			initPacketizerRunner();
			needPacketizers = false;
		}
		
		if (needDvr)
		{
			initDvrRunner();
			needDvr = false;
		}
		
		if (needTranscoders)
		{
			initTranscoders();
			needTranscoders = false;
		}
	}
	
	/**
	 * Only transcoders receive metadata; packetizers and DVR recorders receive none through this
	 * path.
	 */
	protected void newOnMetadata(AMFPacket amfPacket, long timecode,boolean isSetDataFrame)
	{
		initPacketizers();
		
		if (transcoderRunner != null)
			transcoderRunner.handleOnMetadata(amfPacket, timecode, isSetDataFrame);
	}
	
	/**
	 * Every kept packet reaches packetizers, then transcoders, then DVR recorders, in that order.
	 */
	protected void newPacket(AMFPacket amfPacket)
	{
		initPacketizers();
		
		if (packetizerRunner != null)
			packetizerRunner.handlePacket(amfPacket);
		
		if (transcoderRunner != null)
			transcoderRunner.handlePacket(amfPacket);

		if (dvrRunner != null)
			dvrRunner.handlePacket(amfPacket);
	}
	
	protected void resetTimecodePacketizer()
	{
		initPacketizers();
		
		if (packetizerRunner != null)
			packetizerRunner.resetTimecodes();
		if (transcoderRunner != null)
			transcoderRunner.resetTimecodes();
		if (dvrRunner != null)
			dvrRunner.resetTimecodes();
	}
	
	/**
	 * Publishes any pending packets through a forced flush before anything is cleared. It then
	 * discards buffers, timing state, codec config maps and the published list, and finally lets
	 * the runners reset. Unlike close, it leaves seq and sortedSeq counting and it always creates
	 * a new sorter.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 1 + 12));
		// Runs the flush first so that the lastFlush values and the threaded notification account
		// for the packets that were pending.
		checkFlush(0,true);
		packetBuffer.clear();
		packetSorter = new LiveReceiverPacketSorter();
		keyFramePacket = null;

		latestTimecode = -1;
		flushTimecode = -1;
		lastCheckTime = -1;
		flushRtTimecode = -1;
		lastFlushTime = -1;
		lastNotifyTime = -1;
		
		lastAudioTc = -1;
		lastVideoTc = -1;
		lastDataTc = -1;
		lastSentAudioTc = -1;
		lastSentVideoTc = -1;
		lastSentDataTc = -1;
		lastFlushAudioTc = -1;
		lastFlushVideoTc = -1;
		lastFlushDataTc = -1;

		timecodeOffset = 0;
		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
		trimStreak = 0;
		trimmedOnce = false;
		
		skipVideo = false;
		videoNalSeen = false;

		videoCodecId = -1;
		audioCodecId = -1;
		
		baseLatestTimecode = -1;
		firstFlushTimecode = -1;
		
		packetList.set(new ArrayList());
		lastKeyFrame.set(null);
		metadataPacket.set(null);
		
		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		lastVideoCodecConfig.set(null);
		
		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		lastAudioCodecConfig.set(null);
		firstAudioCodec = true;
		firstVideoCodec = true;
		
		resetTimecodePacketizer();
	}
	
	/**
	 * Returns the byte count the partial video packet still lacks, or the caller's value unchanged
	 * when no packet is in progress; the data and audio variants work the same way.
	 */
	public int getVideoMissing(int videoTotal)
	{
		if (videoPacket != null)
			videoTotal = videoPacket.getMissing();
		return videoTotal;
	}

	public int getDataMissing(int dataTotal)
	{
		if (dataPacket != null)
			dataTotal = dataPacket.getMissing();
		return dataTotal;
	}
	
	public int getAudioMissing(int audioTotal)
	{
		if (audioPacket != null)
			audioTotal = audioPacket.getMissing();
		return audioTotal;
	}

	/**
	 * The size argument matters only when a new packet is created; later chunks of the same packet
	 * reuse the existing buffer.
	 */
	private final void ensureAudioPacket(int size)
	{
		if (audioPacket == null)
		{
			// Type 8 is audio, 9 is video; the data type comes from the stream.
			audioPacket = new AMFPacket(8, src, size);
		}
	}
	
	private final void ensureVideoPacket(int size)
	{
		if (videoPacket == null)
		{
			videoPacket = new AMFPacket(9, src, size);
		}
	}

	private final void ensureDataPacket(int size)
	{
		if (dataPacket == null)
		{
			dataPacket = new AMFPacket(stream.getDataType(), src, size);
		}
	}
	
	/**
	 * Discards an unfinished video packet with a warning so the next chunk starts a new one; the
	 * data and audio start methods behave the same.
	 */
	public void startVideoPacket()
	{
		if (videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.lastIndexOf(127 - 14, "") + stream.getContextStr() + Base64.endsWith("", 23 * 5));
			videoPacket = null;
		}
	}
	
	/**
	 * Appends one chunk to the current video packet and does the real work only when addData
	 * reports nothing missing. The complete packet is classified, and codec config packets are
	 * recorded and announced. The H.264 payload can be rewritten, and a kept packet is
	 * timestamped, buffered, forwarded to the runners and offered to checkFlush.
	 */
	public void addVideoData(byte[] buffer, int offset, int length, int size, long timecode)
	{
		boolean checkLicense = false;
		
		// The license is registered once per receiver by the first audio, video or data chunk; the
		// other add methods share the same flag.
		synchronized(this.licenseLock) {
			if (licenseCheckPending) {
				checkLicense = true;
				licenseCheckPending = false;
			}
		}

		if (checkLicense)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			int licenseFlags = 0x0;
			// For transcoder output, a hash over the stream extension, name, hex of a server value
			// and a suffix is compared with the stream's stored value; a match adds flag 0x8. The
			// hash step multiplies by 16777619, the sum of the shifted terms, and XORs in the
			// byte, and the result is masked to 31 bits before comparison.
			if (stream.isTranscodeResult())
			{
				BigInteger biA = (BigInteger)MediaStreamBase.sinfo.get("");
				byte abA[] = biA.toByteArray();
				
				byte[] sb = (stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(abA) + FileChunk.lastIndexOf(31 - 11, "")).getBytes();
				int h = 0x7FFFFFFF;
				for(int i=0;i<sb.length;i++)
				{
					h = (h + (h << 1) + (h << 4) + (h << 7) + (h << 8) + (h << 24)) ^ sb[i];
				}
				
				if ((h & 0x7FFFFFFF) == ((MediaStream)stream).getTss())
				{
					licenseFlags |= 0x8;
				}
			}
			
			licenseHolder = stream.getStreams().addLicense(stream, licenseFlags);
			if (licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(FileChunk.lastIndexOf(19 * 25, ""), (appInstance.getContextStr() + "" + stream.getName())));
			}
		}
		
		// An invalid license drops every chunk silently, including the current one, for as long as
		// the holder stays invalid.
		if (licenseHolder != null && !licenseHolder.isValid())
			return;
		
		ensureVideoPacket(size);
		// A zero return from addData is treated as the packet being complete.
		if (videoPacket.addData(buffer, offset, length) == 0)
		{
			try
			{
				long videoTc = timecode + videoOffset;
				int codecId = -1;
				int firstByte = 0;
				int secondByte = 0;

				boolean addPacket = true;
				
				boolean isVideoCodecPacket = false;
				boolean isSeqStart = false;
				boolean isNALData = false;
				
				if (size >= 1)
				{
					firstByte = videoPacket.getFirstByte();
					// The low nibble of the FLV video tag byte is the codec id (7 is AVC); the
					// high nibble is the frame type.
					codecId = firstByte & 0xF;
				}
				if (size >= 2)
				{
					secondByte = videoPacket.getSecondByte();
				}
				
				// two-byte marker packet: second byte 0 starts a sequence, 1 marks NAL data
				if (size == 2 && ((firstByte & 0x50) == 0x50) && (secondByte == 0x00 || secondByte == 0x01))
				{
					isVideoCodecPacket = true;
					isSeqStart = secondByte == 0x00;
					isNALData = secondByte == 0x01;
					
					if (isSeqStart)
					{
						skipVideo = true;
						videoNalSeen = false;
					}
					else if (isNALData)
					{
						videoNalSeen = true;
					}
				}
				
				// Worked case: 0x57 0x00 sets skipVideo, and that marker and every frame after it
				// are dropped. A later 0x57 0x01 sets videoNalSeen but is dropped too, because
				// skipVideo is still set here. Only then is the flag cleared, so frames after the
				// second marker are kept.
				if (skipVideo)
					addPacket = false;
				if (videoNalSeen)
					skipVideo = false;

				if (codecId != -1)
				{
					// Assigned under the config map lock so that getVideoCodecId reads a
					// consistent value.
					synchronized(videoCodecConfigs)
					{
						videoCodecId = codecId;
					}
				}
				
				if (size >= 2 && codecId != -1)
				{
					if (codecId == 7)
					{
						
						if (!isVideoCodecPacket)
						{
							// check packet has embedded annex b startcode header
							if (secondByte == 0x01 && size > 13)
							{
								// Applies to an AVC NAL unit packet: byte 0 is the flags byte,
								// byte 1 the packet type, bytes 2-4 the composition time, and
								// bytes 5-8 the first NAL length.
								byte[] data = videoPacket.getData();
								int offset2 = 5;
								
								int nalLength = BufferUtils.byteArrayToInt(data, offset2, 4); offset2 += 4;
								
								// When one length field covers the whole payload and that payload
								// begins with a 00 00 00 01 start code, the length field is
								// dropped and each start code is overwritten with the length of
								// the unit it opens.
								if (nalLength == size - offset2)
								{
									if (data[offset2 + 0] == 0x00 && data[offset2 + 1] == 0x00 && data[offset2 + 2] == 0x00 && data[offset2 + 3] == 0x01)
									{
										byte[] newBuffer = new byte[size - 4];
										System.arraycopy(data, 0, newBuffer, 0, 5);
										System.arraycopy(data, 9, newBuffer, 5, size - 9);
										videoPacket.setDataBuffer(newBuffer);
										
										// offsets
										int lastOffset = 5;
										// Trace for a 30-byte packet: the new buffer has 26 bytes
										// and the first start code at 5. A start code found at
										// index 15 writes (15-5)-4 = 6 at offset 5; the final
										// write stores (26-15)-4 = 7 at offset 15.
										for(int i=9;i<newBuffer.length - 4;i++)
										{
											if (newBuffer[i + 0] == 0x00 && newBuffer[i + 1] == 0x00 && newBuffer[i + 2] == 0x00 && newBuffer[i + 3] == 0x01)
											{
												BufferUtils.intToByteArray((i - lastOffset) - 4, newBuffer, lastOffset, 4);
												lastOffset = i;
											}
										}
										
										BufferUtils.intToByteArray((newBuffer.length - lastOffset) - 4, newBuffer, lastOffset, 4);
									}

								}
								
								int packetSize = videoPacket.getSize();
								// Skipped when there is no payload beyond the 5 header bytes. On
								// failure the error is logged and the packet keeps its data.
								if (fixNalLength && packetSize > 5)
								{
									try
									{
										byte[] data2 = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize()-5, nalLengthSize);
										videoPacket.setDataBuffer(data2);
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 297 / 46) + e.toString());
									}
	
									packetSize = videoPacket.getSize();
								}
	
								// check frame type
								if (fixFrameType && packetSize > 5)
								{
									// Stays -1 when extraction fails, and -1 never triggers a
									// rewrite.
									int extractedFrameType = -1;
									try
									{
										extractedFrameType = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize()-5);
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(18 - 39, "") + e.toString());
									}
								
									int storedFrameType = FLVUtils.getFrameType(firstByte);
									
									if (storedFrameType != extractedFrameType)
									{
										// Only types 1 to 3 on both sides are swapped; for example
										// a stored 0x27 whose NAL data says key frame becomes
										// 0x17, keeping the codec nibble.
										if (storedFrameType >= 1 && storedFrameType <= 3 &&
											extractedFrameType >= 1 && extractedFrameType <= 3)
										{
											byte[] data2 = videoPacket.getData();
											data2[0] = (byte)((data2[0] & 0xF) | (extractedFrameType << 4));
										}
									}
								}
							}
						}
						
						// An AVC sequence header, with packet type 0 and not a marker, becomes the
						// config in force from this timecode; a second header at the same timecode
						// replaces the first.
						if (!isVideoCodecPacket && secondByte == 0x00)
						{
							synchronized(this.videoCodecConfigs)
							{
								this.videoCodecConfigs.put(new Long(videoTc), videoPacket);
								this.lastVideoCodecConfig.set(videoPacket);
								videoCodecConfigCount = this.videoCodecConfigs.size();
							}

							// Sent on every new sequence header, not just the first.
							notifyCodecInfoVideo(codecId, videoPacket);
						}
					}
					else if (codecId == 11)
					{
						if (!isVideoCodecPacket && secondByte == 0x00)
						{
							synchronized(this.videoCodecConfigs)
							{
								this.videoCodecConfigs.put(new Long(videoTc), videoPacket);
								this.lastVideoCodecConfig.set(videoPacket);
								videoCodecConfigCount = this.videoCodecConfigs.size();
							}

							notifyCodecInfoVideo(codecId, videoPacket);
						}
					}
					else if (codecId == 10)
					{
						if (!isVideoCodecPacket && secondByte == 0x00)
						{
							synchronized(this.videoCodecConfigs)
							{
								this.videoCodecConfigs.put(new Long(videoTc), videoPacket);
								this.lastVideoCodecConfig.set(videoPacket);
								videoCodecConfigCount = this.videoCodecConfigs.size();
							}

							notifyCodecInfoVideo(codecId, videoPacket);
						}
					}
					else
					{
						// For codecs without a config packet, a null entry at this timecode ends
						// the previous config's range, so lookups at or after this point return
						// null.
						if (this.lastVideoCodecConfig.get() != null)
						{
							synchronized(this.videoCodecConfigs)
							{
								this.videoCodecConfigs.put(new Long(videoTc), null);
								this.lastVideoCodecConfig.set(null);
								videoCodecConfigCount = this.videoCodecConfigs.size();
							}
						}
						
						// Codec info for these codecs is sent only once per reset.
						if (firstVideoCodec)
						{
							notifyCodecInfoVideo(codecId, videoPacket);
							firstVideoCodec = false;
						}
						
					}
				}
				
				long deltaVideo = (lastVideoTc == -1) ? 0 : videoTc - lastVideoTc;

				if (debugEnabled && logFrames)
				{
					String asize = "" + size; while(asize.length() < 5) asize = " " + asize;
					String afirstByte = Base64.endsWith("", 250 / 44) + videoPacket.getFirstByte();

					WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(23 - -26, "") + getSrc() + FileChunk.lastIndexOf(-42 - -38, "") + asize + Base64.endsWith("", 1346 / 214) + lastVideoTc + afirstByte + "");
				}

				if (addPacket)
				{
					seq++;
					lastVideoTc = videoTc;

					// Raises the maximum on a higher timecode and also resets it once more than 10
					// packets have passed since the last update, so it follows recent timecodes.
					// Set to 5000 at seq 100, it becomes 4000 if the packet at seq 111 carries
					// 4000.
					if (seq - maxTimecodeSeq.get() > 10 || videoTc > maxTimecode.get())
					{
						maxTimecode.set(videoTc);
						maxTimecodeSeq.set(seq);
					}
					
					videoPacket.setTimecodes(deltaVideo, videoTc);
	
					// The sorter assigns sequence numbers itself when it releases packets, so seq
					// is not set here.
					if (usePacketSorter)
						packetSorter.addVideo(videoPacket, System.currentTimeMillis());
					else
					{
						videoPacket.setSeq(seq);
						packetBuffer.add(videoPacket);
					}
	
					if (FLVUtils.isVideoKeyFrame(videoPacket))
					{
						keyFramePacket = videoPacket;
						if (logAbsTimecodes)
						{
							long absTc =videoPacket.getAbsTimecode(); 
							long compTc = absTc;
							// For AVC, bytes 2-4 of the tag hold the composition time offset,
							// which is added to give the logged presentation time.
							if (codecId == 7 && size >= 5)
							{
								compTc = compTc + BufferUtils.byteArrayToLong(videoPacket.getData() , 2, 3);
							}
							WMSLoggerFactory.getLogger(null).info(FileChunk.lastIndexOf(9 - -57, "")  + stream.getStreams().getAppInstance().getContextStr() +"" + stream.getName()+ FileChunk.lastIndexOf(383 / 55, "") +absTc+ FileChunk.lastIndexOf(65 - 38, "")+compTc);
						}
					}
					
					newPacket(videoPacket);
					
					// Audio and video use timed flushing; data packets force it.
					checkFlush(videoTc, false);
				}
			}
			catch(Exception e) { WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 123 + 22) + e.toString()); }
			// Reset even after an exception, so a failed packet is discarded and the next chunk
			// starts a new one.
			videoPacket = null;
		}
	}
	
	/**
	 * Builds codec info from a complete audio packet and passes it to the stream's listeners. MP3
	 * (2) and AAC (10) are decoded; any other codec id yields info holding only the id. When
	 * decoding fails or finds nothing, no notification is sent.
	 */
	public void notifyCodecInfoAudio(int codecId, AMFPacket amfPacket)
	{
		MediaCodecInfoAudio audioCodecInfo = null;
		
		switch(codecId)
		{
			case 2:
			{
				try
				{
					byte[] data = amfPacket.getData();
					
					// Needs the flags byte plus a 4-byte MPEG audio header; shorter packets
					// produce no notification.
					if (data.length > (1+4))
					{
						byte mpegHeader[] = new byte[4];
						MP3HeaderData mp3HeaderData = new MP3HeaderData();
						
						System.arraycopy(data, 1, mpegHeader, 0, mpegHeader.length);
						
						int headerInts = MP3BufferedDecoder.syncHeader((byte)0, mpegHeader, mp3HeaderData);
						// A zero result means no valid frame header was found, and the break skips
						// the notification.
						if (headerInts == 0)
						{
							break;
						}

						MP3BufferedDecoder.decodeHeader(headerInts, 0, mp3HeaderData);
						
						int channels = 2;
						switch(mp3HeaderData.h_mode)
						{
							// Only mode 3, single channel, yields 1 channel; every other mode
							// yields 2.
							case 0: channels = 2; break;
							case 1: channels = 2; break;	// joint stereo
							case 2: channels = 2; break;
							case 3: channels = 1; break;
						}

						audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(2);
						audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
						audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
						audioCodecInfo.setAudioChannels(channels);
						audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
					}
				}
				catch(Exception e) { WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 9 - -52) + stream.getContextStr() + FileChunk.lastIndexOf(32 - 10, "") + e.toString()); }
				break;
			}
			case 10:
			{
				try
				{
					byte[] codecBytes = amfPacket.getData();
					// The AudioSpecificConfig starts after the flags byte and the AAC packet type
					// byte, hence offset 2; those bytes are also stored as the codec config.
					AACFrame frame = AACUtils.decodeAACCodecConfig(codecBytes, 2);
					
					if (frame != null)
					{
						byte[] aacConfig = null;
						aacConfig = new byte[codecBytes.length - 2];
						System.arraycopy(codecBytes, 2, aacConfig, 0, aacConfig.length);
						
						audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(10);
						audioCodecInfo.setAudioObjectType(frame.getProfileObjectType());
						audioCodecInfo.setAudioSamplesPerFrame(frame.getSampleCount());
						audioCodecInfo.setAudioChannels(frame.getChannels());
						audioCodecInfo.setAudioSampleFrequency(frame.getSampleRate());
						audioCodecInfo.setCodecConfig(aacConfig);
					}
				}
				catch(Exception e) { WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 23 * 17) + stream.getContextStr() + Base64.endsWith("", -38 - -14) + e.toString()); }
				break;
			}
			default:
			{
				audioCodecInfo = new MediaCodecInfoAudio();
				audioCodecInfo.setCodecId(codecId);
				break;
			}
		}
		
		if (audioCodecInfo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoAudio(audioCodecInfo);
			}
			catch(Exception e){WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 54 - 15) + stream.getContextStr() + Base64.endsWith("", 21 * 3) + e.toString());};
		}
	}

	/**
	 * Builds video codec info from a config packet and notifies the stream. AVC (7) is decoded as
	 * AVCC, 10 as an MPEG-4 config and 11 as an MPEG-2 config, each starting at byte 5, and those
	 * bytes are stored as the codec config. Other ids produce info with only the id. Failures are
	 * logged and produce no notification.
	 */
	public void notifyCodecInfoVideo(int codecId, AMFPacket amfPacket)
	{
		MediaCodecInfoVideo videoCodecInfo = null;
		
		switch(codecId)
		{
			case 7:
			{
				try
				{
					byte[] dataBytes = amfPacket.getData();
					H264CodecConfigInfo h264Config = H264Utils.decodeAVCC(dataBytes, 5);
					
					if (h264Config != null)
					{
						videoCodecInfo = new MediaCodecInfoVideo();

						byte[] h264AVCC = null;
						h264AVCC = new byte[dataBytes.length - 5];
						System.arraycopy(dataBytes, 5, h264AVCC, 0, h264AVCC.length);
						
						videoCodecInfo.setCodecId(codecId);
						videoCodecInfo.setVideoLevel(h264Config.levelIDC);
						videoCodecInfo.setVideoProfile(h264Config.profileIDC);
						videoCodecInfo.setVideoWidth(h264Config.width);
						videoCodecInfo.setVideoHeight(h264Config.height);
						videoCodecInfo.setDisplayWidth(h264Config.displayWidth);
						videoCodecInfo.setDisplayHeight(h264Config.displayHeight);
						videoCodecInfo.setFrameRate(h264Config.frameRate);
						videoCodecInfo.setCodecConfig(h264AVCC);
					}
				}
				catch(Exception e) { WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(-48 - 48, "") + stream.getContextStr() + Base64.endsWith("", 218 / 39) + e.toString()); }
				break;
			}
			case 10:
			{
				try
				{
					byte[] dataBytes = amfPacket.getData();
					MPEG4CodecConfigInfo mpeg4Config = MPEG4Utils.decodeConfigBytes(dataBytes, 5, dataBytes.length - 5);
					
					if (mpeg4Config != null)
					{
						videoCodecInfo = new MediaCodecInfoVideo();
						
						byte[] mpeg4ConfigData = null;
						mpeg4ConfigData = new byte[dataBytes.length - 5];
						System.arraycopy(dataBytes, 5, mpeg4ConfigData, 0, mpeg4ConfigData.length);
						
						videoCodecInfo.setCodecId(codecId);
						videoCodecInfo.setVideoLevel(mpeg4Config.level);
						videoCodecInfo.setVideoProfile(mpeg4Config.profile);
						videoCodecInfo.setVideoWidth(mpeg4Config.frameWidth);
						videoCodecInfo.setVideoHeight(mpeg4Config.frameHeight);
						videoCodecInfo.setDisplayWidth(mpeg4Config.displayWidth);
						videoCodecInfo.setDisplayHeight(mpeg4Config.displayHeight);
						videoCodecInfo.setFrameRate(mpeg4Config.frameRate);
						videoCodecInfo.setCodecConfig(mpeg4ConfigData);
					}
				}
				catch(Exception e) { WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(695 / 123, "") + stream.getContextStr() + Base64.endsWith("", 94 + 2) + e.toString()); }
				break;
			}
			case 11:
			{
				try
				{
					byte[] dataBytes = amfPacket.getData();
					MPEG2CodecConfigInfo mpeg2Config = MPEG2Utils.decodeConfigBytes(dataBytes, 5, dataBytes.length - 5);
					
					if (mpeg2Config != null)
					{
						videoCodecInfo = new MediaCodecInfoVideo();
						
						byte[] mpeg2ConfigData = null;
						mpeg2ConfigData = new byte[dataBytes.length - 5];
						System.arraycopy(dataBytes, 5, mpeg2ConfigData, 0, mpeg2ConfigData.length);
						
						videoCodecInfo.setCodecId(codecId);
						videoCodecInfo.setVideoLevel(mpeg2Config.level);
						videoCodecInfo.setVideoProfile(mpeg2Config.profile);
						videoCodecInfo.setVideoWidth(mpeg2Config.frameWidth);
						videoCodecInfo.setVideoHeight(mpeg2Config.frameHeight);
						videoCodecInfo.setDisplayWidth(mpeg2Config.displayWidth);
						videoCodecInfo.setDisplayHeight(mpeg2Config.displayHeight);
						videoCodecInfo.setFrameRate(mpeg2Config.frameRate);
						videoCodecInfo.setCodecConfig(mpeg2ConfigData);
					}
				}
				catch(Exception e) { WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(15 * 45, "") + stream.getContextStr() + Base64.endsWith("", 63 - 31) + e.toString()); }
				break;
			}
			default:
			{
				videoCodecInfo = new MediaCodecInfoVideo();
				videoCodecInfo.setCodecId(codecId);
				break;
			}

		}
		
		if (videoCodecInfo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoVideo(videoCodecInfo);
			}
			catch(Exception e){WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(24 - 32, "") + stream.getContextStr() + Base64.endsWith("", 23 * 21) + e.toString());};
		}
	}

	public void startDataPacket()
	{
		if (dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", -12 - 56) + stream.getContextStr() + Base64.endsWith("", 33 - -12));
			dataPacket = null;
		}
	}
	
	/**
	 * Appends one chunk to the current data packet. When complete, an AMF metadata message is
	 * merged into the stored metadata and announced; any other data message is timestamped,
	 * buffered, forwarded and flushed at once. Metadata frames identified by the first string are
	 * consumed here and never reach the packet list.
	 */
	public void addDataData(byte[] buffer, int offset, int length, int size, long timecode)
	{
		boolean checkLicense = false;
		
		synchronized(this.licenseLock) {
			if (licenseCheckPending) {
				checkLicense = true;
				licenseCheckPending = false;
			}
		}

		if (checkLicense)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			int licenseFlags = 0x0;
			if (stream.isTranscodeResult())
			{
				BigInteger biA = (BigInteger)MediaStreamBase.sinfo.get("");
				byte abA[] = biA.toByteArray();
				
				byte[] sb = (stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(abA) + FileChunk.lastIndexOf(29 * 21, "")).getBytes();
				int h = 0x7FFFFFFF;
				for(int i=0;i<sb.length;i++)
				{
					h = (h + (h << 1) + (h << 4) + (h << 7) + (h << 8) + (h << 24)) ^ sb[i];
				}
				
				if ((h & 0x7FFFFFFF) == ((MediaStream)stream).getTss())
				{
					licenseFlags |= 0x8;
				}
			}
			
			licenseHolder = stream.getStreams().addLicense(stream, licenseFlags);
			if (licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(FileChunk.lastIndexOf(51 - -10, ""), (appInstance.getContextStr() + "" + stream.getName())));
			}
		}
		
		if (licenseHolder != null && !licenseHolder.isValid())
			return;
		
		ensureDataPacket(size);
		if (dataPacket.addData(buffer, offset, length) == 0)
		{
			boolean isOnMetaDataFrame = false;
			
			try
			{
				byte[] data = dataPacket.getData(); 
				if (data != null && data.length > 0)
				{
					int dataOff = 0;
					// A leading zero byte is skipped before the AMF body is parsed.
					if (data[dataOff] == 0)
					{
						dataOff++;
					}
					
					AMFDataList amfDataList = new AMFDataList(data, dataOff, data.length - dataOff);
					// AMF type 2 is a string; the first string names the kind of message.
					if (amfDataList.size() > 1 && amfDataList.get(0).getType() == 2)
					{
						String typeStr = amfDataList.getString(0);
						
						boolean mergeMetaData = false;
						mergeMetaData = stream.isMergeOnMetadata();
						// This kind of frame always merges with earlier metadata; the naming
						// string is removed so the rest parses like a plain metadata message.
						if (typeStr.equals(FileChunk.lastIndexOf(80 + 88, "")))
						{
							isOnMetaDataFrame = true;
							mergeMetaData = true;
							amfDataList.remove(0);
						}
						
						boolean setMetaData = false;
						if (amfDataList.size() > 1 && amfDataList.get(0).getType() == 2 && amfDataList.getString(0).equalsIgnoreCase(Base64.endsWith("", 57 - -45)))
							setMetaData = true;
						
						if (setMetaData)
						{
							int t = amfDataList.get(1).getType();
							// Type 3 is an AMF object and type 8 an ECMA array; other payloads are
							// ignored.
							if (t == 3 || t == 8)
							{
								AMFDataObj amfObj = new AMFDataObj();

								// Keys from the previous metadata go in first and the new keys
								// overwrite them. With old {width:640, fps:30} and new
								// {width:1280}, the result is {width:1280, fps:30}. Without
								// merging, only the new keys are kept.
								if (mergeMetaData)
								{
									AMFPacket amfPack = this.metadataPacket.get();
									if (amfPack != null)
									{
										AMFDataList tmpDataList = null;
										try{ tmpDataList = new AMFDataList(amfPack.getData()); }catch(Exception e) {}
										if (tmpDataList != null)
										{
											if (tmpDataList.size() > 1)
											{
												int t2 = tmpDataList.get(1).getType();
												if (t2 == 3)
												{
													AMFDataObj amfObjOld = (AMFDataObj)tmpDataList.get(1);
													List<String> objList = amfObjOld.getKeys();
													for(String key : objList)
													{
														amfObj.put(key, amfObjOld.get(key));
													}
												}
												else if (t2 == 8)
												{
													AMFDataMixedArray amfObjOld = (AMFDataMixedArray)tmpDataList.get(1);
													List<String> objList = amfObjOld.getKeys();
													for(String key : objList)
													{
														amfObj.put(key, amfObjOld.get(key));
													}
												}
											}
										}
									}
								}
								
								if (t == 3)
								{
									AMFDataObj amfObjOld = (AMFDataObj)amfDataList.get(1);
									List<String> objList = amfObjOld.getKeys();
									for(String key : objList)
									{
										amfObj.put(key, amfObjOld.get(key));
									}
								}
								else if (t == 8)
								{
									AMFDataMixedArray amfObjOld = (AMFDataMixedArray)amfDataList.get(1);
									List<String> objList = amfObjOld.getKeys();
									for(String key : objList)
									{
										amfObj.put(key, amfObjOld.get(key));
									}
								}
								AMFDataList metaDataList = new AMFDataList();
								metaDataList.add(new AMFDataItem(FileChunk.lastIndexOf(45 * 5, "")));
								metaDataList.add(amfObj);
								
								byte metaDataBuffer[] = metaDataList.serialize();
								
								// Type 18 is an AMF0 data message, sent with source 0.
								AMFPacket metaDataPacket = new AMFPacket(18, 0, metaDataBuffer.length);
								metaDataPacket.addData(metaDataBuffer, 0, metaDataBuffer.length);
								
								stream.notifyActionOnMetaData(metaDataPacket);
								
								newOnMetadata(metaDataPacket, timecode,isOnMetaDataFrame);
								// Stored after notification, so onStreamStart hands new players
								// the merged result.
								metadataPacket.set(metaDataPacket);
							}
						}
						
					}
					
				}
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.endsWith("", 101 + 58) + e.toString());
			}

			try
			{
				// Data timecodes get no offset and do not update maxTimecode.
				if (!isOnMetaDataFrame)
				{
					long deltaData = (lastDataTc == -1) ? 0 : timecode - lastDataTc;
					lastDataTc = timecode;
					
					seq++;
					dataPacket.setTimecodes(deltaData, timecode);
					
					if (usePacketSorter)
					{
						packetSorter.addData(dataPacket, System.currentTimeMillis());
					}
					else
					{
						dataPacket.setSeq(seq);
						packetBuffer.add(dataPacket);
					}
					
					newPacket(dataPacket);
					// Passing true forces an immediate flush without touching the media-time flush
					// baselines.
					checkFlush(timecode, true);
				}
			}
			catch(Exception e) { WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(-56 - -13, "") + e.toString()); }
			dataPacket = null;
		}
	}

	/**
	 * True when the high nibble of the sound format byte is 10, for example 0xAF.
	 */
	public boolean isAAC(int codec)
	{
		return (codec & 0xF0) == 0xA0;
	}
	
	/**
	 * True when the low nibble of the video tag byte is 7, for example 0x17.
	 */
	public boolean isH264(int codec)
	{
		return (codec & 0xF) == 7;
	}
	
	public void startAudioPacket()
	{
		if (audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.endsWith("", 42 - -59) + stream.getContextStr() + Base64.endsWith("", 100 + 113));
			audioPacket = null;
		}
	}
	
	/**
	 * Audio counterpart of addVideoData with the same license gate. It has no marker skipping, so
	 * every complete audio packet is kept. An AAC config packet, with second byte 0, is recorded
	 * and announced; other codecs insert a null marker and announce themselves only once per
	 * reset.
	 */
	public void addAudioData(byte[] buffer, int offset, int length, int size, long timecode)
	{
		boolean checkLicense = false;
		
		synchronized(this.licenseLock) {
			if (licenseCheckPending) {
				checkLicense = true;
				licenseCheckPending = false;
			}
		}

		if (checkLicense)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			int licenseFlags = 0x0;
			if (stream.isTranscodeResult())
			{
				BigInteger biA = (BigInteger)MediaStreamBase.sinfo.get("");
				byte abA[] = biA.toByteArray();
				
				byte[] sb = (stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(abA) + Base64.endsWith("", 14 + 23)).getBytes();
				int h = 0x7FFFFFFF;
				for(int i=0;i<sb.length;i++)
				{
					h = (h + (h << 1) + (h << 4) + (h << 7) + (h << 8) + (h << 24)) ^ sb[i];
				}
				
				if ((h & 0x7FFFFFFF) == ((MediaStream)stream).getTss())
				{
					licenseFlags |= 0x8;
				}
			}
			
			licenseHolder = stream.getStreams().addLicense(stream, licenseFlags);
			if (licenseHolder != null && !licenseHolder.isValid())
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.endsWith("", 7 * 25), (appInstance.getContextStr() + "" + stream.getName())));
			}
		}
		
		if (licenseHolder != null && !licenseHolder.isValid())
			return;
		
		ensureAudioPacket(size);
		if (audioPacket.addData(buffer, offset, length) == 0)
		{
			try
			{
				long audioTc = timecode + audioOffset;
				int codecId = -1;
				int firstByte = 0;
				int secondByte = 0;
				
				boolean addPacket = true;
				
				boolean isAudioCodecPacket = false;

				if (size >= 1)
				{
					firstByte = audioPacket.getFirstByte();
					// For audio the codec is the high nibble of the first byte.
					codecId = (firstByte >> 4) & 0xF;
				}
				if (size >= 2)
				{
					secondByte = audioPacket.getSecondByte();
				}
				
				if (codecId != -1)
				{
					synchronized(audioCodecConfigs)
					{
						audioCodecId = codecId;
					}
				}
				
				if (size >= 2 && codecId != -1)
				{
					if (codecId == 10)
					{
						if (secondByte == 0x00)
						{
							isAudioCodecPacket = true;
						}

						if (isAudioCodecPacket)
						{
							synchronized(this.audioCodecConfigs)
							{
								this.audioCodecConfigs.put(new Long(audioTc), audioPacket);
								this.lastAudioCodecConfig.set(audioPacket);
								audioCodecConfigCount = this.audioCodecConfigs.size();
							}

							notifyCodecInfoAudio(codecId, audioPacket);
							// Also stops a later non-AAC codec from being announced, because the
							// flag is shared.
							firstAudioCodec = false;
						}

					}
					else
					{
						if (this.lastAudioCodecConfig.get() != null)
						{
							synchronized(this.audioCodecConfigs)
							{
								this.audioCodecConfigs.put(new Long(audioTc), null);
								this.lastAudioCodecConfig.set(null);
								audioCodecConfigCount = this.audioCodecConfigs.size();
							}
						}
						
						if (firstAudioCodec)
						{
							notifyCodecInfoAudio(codecId, audioPacket);
							firstAudioCodec = false;
						}
						
					}
				}

				long deltaAudio = (lastAudioTc == -1) ? 0 : audioTc - lastAudioTc;

				if (debugEnabled && logFrames)
				{
					String asize = "" + size; while(asize.length() < 5) asize = " " + asize;
					String afirstByte = FileChunk.lastIndexOf(25 * 17, "") + audioPacket.getFirstByte();

					WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(121 - 63, "") + getSrc() + Base64.endsWith("", 1015 / 228) + asize + Base64.endsWith("", 59 * 13) + lastAudioTc + afirstByte + "");
				}
								
				if (addPacket)
				{
					seq++;
					lastAudioTc = audioTc;
					
					if (seq - maxTimecodeSeq.get() > 10 || audioTc > maxTimecode.get())
					{
						maxTimecode.set(audioTc);
						maxTimecodeSeq.set(seq);
					}

					audioPacket.setTimecodes(deltaAudio, audioTc);
					
					if (usePacketSorter)
						packetSorter.addAudio(audioPacket, System.currentTimeMillis());
					else
					{
						audioPacket.setSeq(seq);
						packetBuffer.add(audioPacket);
					}
	
					newPacket(audioPacket);
					
					checkFlush(audioTc, false);
				}
			}
			catch(Exception e) { WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 7 * 47) + e.toString()); }
			audioPacket = null;
		}
	}

	/**
	 * These readers work on whichever list is published at the moment of the call; an empty list
	 * gives -1 or null.
	 */
	public int getPacketCount()
	{
		return packetList.get().size();
	}
	
	public long getLastPacketTC()
	{
		long tc = -1;
		List packetList = this.packetList.get();
		int num = packetList.size();
		if (num > 0)
		{
			tc = ((AMFPacket)packetList.get(num - 1)).getAbsTimecode();
		}
		return tc;
	}

	public long getFirstPacketTC()
	{
		long tc = -1;
		List packetList = this.packetList.get();
		int num = packetList.size();
		if (num > 0)
		{
			tc = ((AMFPacket)packetList.get(0)).getAbsTimecode();
		}
		return tc;
	}

	public AMFPacket getLastPacket()
	{
		List packetList = this.packetList.get();
		int num = packetList.size();
		if (num > 0)
		{
			return ((AMFPacket)packetList.get(num - 1));
		}
		return null;
	}
	
	/**
	 * Records the flushed timecodes as sent and returns the published list itself, not a copy;
	 * flushPackets builds the next list from its contents.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		lastSentAudioTc = lastFlushAudioTc;
		lastSentVideoTc = lastFlushVideoTc;
		lastSentDataTc = lastFlushDataTc;
		return packetList.get();
	}
	
	/**
	 * Starts from a copy of the published list and appends either the packets the sorter releases
	 * for the current wall-clock time and window, or everything in packetBuffer. The copy is then
	 * trimmed and published in one set. It also records the flush timecodes, notifies players when
	 * threaded notification is enabled, and recomputes timecodeOffset.
	 */
	private final void flushPackets(long timecode, boolean isData, long time)
	{
		List itemsCopy = new ArrayList();
		itemsCopy.addAll(packetList.get());
		
		int numItems = 0;
		if (usePacketSorter)
		{
			List sortedList = packetSorter.getPackets(time, sorterWindow);
			AMFPacket keyFrame = null;
			int sz = sortedList.size();
			for (int i=0; i<sz; i++)
			{
				AMFPacket amfPacket = (AMFPacket)sortedList.get(i);
				sortedSeq++;
				// Released packets are numbered in release order, giving a sequence separate from
				// the arrival order counted by seq.
				amfPacket.setSeq(sortedSeq);
				
				if (FLVUtils.isVideoKeyFrame(amfPacket))
				{
					keyFrame = amfPacket;
				}
				itemsCopy.add(amfPacket);
				numItems++;
			}
			// Only the last key frame of this batch becomes lastKeyFrame.
			if (keyFrame != null)
				lastKeyFrame.set(keyFrame);
		}
		else
		{
			itemsCopy.addAll(packetBuffer);
			numItems = packetBuffer.size();
			packetBuffer.clear();
			
			if (keyFramePacket != null)
			{
				lastKeyFrame.set(keyFramePacket);
				keyFramePacket = null;
			}
		}
				
		trim(itemsCopy);
		
		int ibSize = itemsCopy.size();
		
		lastFlushAudioTc = lastAudioTc;
		lastFlushVideoTc = lastVideoTc;
		lastFlushDataTc = lastDataTc;
		packetList.set(itemsCopy);
		

		if (this.notifyThreaded)
			notifyThreaded();

		long timecodeResult = 0;
		// Example: the first flush comes at wall time 10000 with latestTimecode 2000. At wall time
		// 15000 with latestTimecode 6800, the offset is 5000 - 4800 = 200, meaning media has
		// fallen 200 ms behind the clock.
		if (firstFlushTimecode == -1)
		{
			firstFlushTimecode = time;
			baseLatestTimecode = latestTimecode;
		}
		else
		{
			long relTc = latestTimecode - baseLatestTimecode;
			long relTime = time - firstFlushTimecode;
			
			timecodeResult = relTime - relTc;
		}
		timecodeOffset = timecodeResult;

		if (debugEnabled)
		{
			long diffTime = 0;
			if (lastFlushTime == -1)
				diffTime = 0;
			else
				diffTime = time - lastFlushTime;
			lastFlushTime = time;
			WMSLoggerFactory.getLogger(null).debug(Base64.endsWith("", 669 / 167) + notifyThreaded + Base64.endsWith("", 43 * 63) + numItems + FileChunk.lastIndexOf(25 * 13, "") + ibSize + Base64.endsWith("", 19 * 17) + diffTime + FileChunk.lastIndexOf(21 + 24, "") + timecodeResult);
		}
		
	}
	
	/**
	 * Data calls flush at once. Audio and video calls flush once the newest media timecode is
	 * flushIntervalMs past the last timed flush, or once wall-clock time is that far past it. The
	 * clocks are checked only when this method runs, so nothing flushes while no packets, flush(),
	 * close() or resetTimecodes() arrive.
	 */
	private final void checkFlush(long timecode, boolean isData)
	{
		boolean flushAll = isData;
		long rttime = System.currentTimeMillis();

		synchronized (trimLock)
		{
			if (!flushAll)
			{
				latestTimecode = timecode > latestTimecode ? timecode : latestTimecode;
				// The first call sets both baselines to the current values, so it never triggers a
				// timed flush by itself.
				flushTimecode = (flushTimecode == -1) ? latestTimecode : flushTimecode;
				lastCheckTime = rttime;
				flushRtTimecode = (flushRtTimecode == -1) ? lastCheckTime : flushRtTimecode;
		
				// With 50 ms and a last flush at 1000: a packet at 1040 arriving 20 ms later
				// waits, and a packet at 1050 flushes and moves the baseline to 1050.
				flushAll = latestTimecode >= flushTimecode + flushIntervalMs || lastCheckTime >= flushRtTimecode + flushIntervalMs;
		
				if (debugEnabled)
				{
					WMSLoggerFactory.getLogger(null).debug(FileChunk.lastIndexOf(-11 - 51, "") + flushAll + "" + notifyThreaded + "" + flushIntervalMs + FileChunk.lastIndexOf(63 * 37, "") + latestTimecode + "" + (flushTimecode + flushIntervalMs) + FileChunk.lastIndexOf(14 - 4, "") + lastCheckTime + "" + (flushRtTimecode + flushIntervalMs));
				}
				
				if (flushAll)
				{
					flushTimecode = latestTimecode;
					flushRtTimecode = lastCheckTime;
				}
			}
			
			if (flushAll)
			{
				flushPackets(timecode, isData, rttime);
			}
		}
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFrame.get();
	}

	/**
	 * Removes packets from the head of the list while they are older than the newest packet's
	 * timecode minus maxLiveLatency. With newest 20000 and latency 8000, heads at 11900 and 11950
	 * go and the scan stops at 12010. Mixed-order lists can hide stale packets behind a fresh
	 * head, so a deeper trim follows repeated no-op trims. It also prunes old codec config
	 * entries.
	 */
	public void trim(List<AMFPacket> packetList)
	{
		int sz = packetList.size();
		if (sz == 0) return;

		int delCount = 0;
		int checkSize = sz;

		int inMaxLiveLatency = maxLiveLatency;
		
		long maxTimecode = packetList.get(sz-1).getAbsTimecode() - inMaxLiveLatency;
		while(checkSize > 0)
		{
			if (packetList.get(0).getAbsTimecode() < maxTimecode)
			{
				packetList.remove(0);
				checkSize--;
				delCount++;
			}
			else
			{
				break;
			}
		}
		
		if (delCount == 0)
			trimStreak++;
		else
		{
			trimStreak = 0;
			trimmedOnce = true;
		}
		
		// After three flushes in a row with no head deletion, everything up to and including the
		// last too-old packet from the tail is removed. The list is then cut from the head to the
		// packet cap, with the defaults 200 * 8000 / 1000 = 1600.
		if (trimStreak >= 3 && checkSize > 0)
		{
			int ind = checkSize-1;
			while(ind >= 0)
			{
				if (packetList.get(ind).getAbsTimecode() < maxTimecode)
					break;
				ind--;
			}
			for(int i=0;i<=ind;i++)
			{
				packetList.remove(0);
				checkSize--;
				delCount++;
			}
			
			if (maxPacketsPerSecond > 0)
			{
				int maxCount = (maxPacketsPerSecond * inMaxLiveLatency) / 1000;
				if (checkSize > maxCount)
				{
					while(checkSize > maxCount)
					{
						packetList.remove(0);
						checkSize--;
						delCount++;
					}
				}
			}
			
			trimStreak = 0;
		}
		
		// Codec configs older than the first remaining packet are removed except for the newest
		// two. The latest of those still answers a lookup at the first packet. With 15 entries, 9
		// of them older, 7 are removed and 8 stay; with one or two older, nothing is removed.
		if (audioCodecConfigCount > 10)
		{
			try
			{
				if (packetList.size() > 0)
				{
					AMFPacket firstAmfPacket = packetList.get(0);
					Long firstTc = firstAmfPacket.getAbsTimecode();
					int codecCheckDelete = 0;
					synchronized(this.audioCodecConfigs)
					{
						Iterator<Long> iter = this.audioCodecConfigs.keySet().iterator();
						while(iter.hasNext())
						{
							Long tc = iter.next();
							if (tc < firstTc)
								codecCheckDelete++;
							else
								break;
						}
						codecCheckDelete -= 2;
						for(int i=0;i<codecCheckDelete;i++)
						{
							Long codecTc = this.audioCodecConfigs.firstKey();
							this.audioCodecConfigs.remove(codecTc);
							if (this.audioCodecConfigs.size() <= 0)
								break;
						}
						audioCodecConfigCount = this.audioCodecConfigs.size();
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.endsWith("", 25 * 45) + e.toString());
			}
			
		}

		if (videoCodecConfigCount > 10)
		{
			try
			{
				if (packetList.size() > 0)
				{
					AMFPacket firstAmfPacket = packetList.get(0);
					Long firstTc = firstAmfPacket.getAbsTimecode();
					int codecCheckDelete = 0;
					synchronized(this.videoCodecConfigs)
					{
						Iterator<Long> iter = this.videoCodecConfigs.keySet().iterator();
						while(iter.hasNext())
						{
							Long tc = iter.next();
							if (tc < firstTc)
								codecCheckDelete++;
							else
								break;
						}
						codecCheckDelete -= 2;
						for(int i=0;i<codecCheckDelete;i++)
						{
							Long codecTc = this.videoCodecConfigs.firstKey();
							this.videoCodecConfigs.remove(codecTc);
							if (this.videoCodecConfigs.size() <= 0)
								break;
						}
						videoCodecConfigCount = this.videoCodecConfigs.size();
					}

				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.lastIndexOf(47 + 5, "") + e.toString());
			}

		}

	}
	
	public void trim() {}
	
	public int getMaximumLiveLatency()
	{
		return maxLiveLatency;
	}

	public void setMaximumLiveLatency(int maxLiveLatency)
	{
		this.maxLiveLatency = maxLiveLatency;
	}
	
	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Only transcoders are shut down here.
	 */
	public void shutdown()
	{
		if (transcoderRunner != null)
			transcoderRunner.shutdown();
	}
	
	/**
	 * Closes the transcoders and publishes pending packets, then empties the published list,
	 * buffers, codec config maps and timing state, including seq and sortedSeq. Codec ids, runners
	 * and the sorter are left as they are.
	 */
	public void close()
	{
		if (transcoderRunner != null)
			transcoderRunner.close();
		
		checkFlush(0, true);
		packetList.set(new ArrayList());
		pendingPackets.set(new ArrayList());
		lastKeyFrame.set(null);
		metadataPacket.set(null);
		
		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		lastVideoCodecConfig.set(null);

		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		lastAudioCodecConfig.set(null);
		
		keyFramePacket = null;
		packetBuffer.clear();
		seq = 0;
		sortedSeq = 0;
		lastAudioTc = -1;
		lastVideoTc = -1;
		lastDataTc = -1;
		lastSentAudioTc = -1;
		lastSentVideoTc = -1;
		lastSentDataTc = -1;
		lastFlushAudioTc = -1;
		lastFlushVideoTc = -1;
		lastFlushDataTc = -1;
		skipVideo = false;
		videoNalSeen = false;
		baseLatestTimecode = -1;
		firstFlushTimecode = -1;
		lastFlushTime = -1;
		lastNotifyTime = -1;

		latestTimecode = -1;
		flushTimecode = -1;
		
		timecodeOffset = 0;
		maxTimecode.set(-1);
		maxTimecodeSeq.set(-1);
		trimStreak = 0;
		trimmedOnce = false;
	}
	
	public long getMaxTimecode()
	{
		return maxTimecode.get();
	}

	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}
	
	/**
	 * Takes the highest last received timecode across audio, video and data, clamped to 0, and
	 * stores it as a global log value only when none is set yet.
	 */
	public void updateLoggingValues()
	{
		long val = Math.max(this.lastAudioTc,Math.max(this.lastVideoTc, this.lastDataTc));
		if (val < 0)
			val = 0;
		
		if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.endsWith("", 53 * 21)))
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(42 + 117, ""), new Long(val));
		}
	}
	
	public long getLastReceivedAudioTC()
	{
		return lastAudioTc;
	}
	
	public long getLastReceivedVideoTC()
	{
		return lastVideoTc;
	}

	public long getLastReceivedDataTC()
	{
		return lastDataTc;
	}

	public long getLastSentAudioTC()
	{
		return lastSentAudioTc;
	}
	
	public long getLastSentVideoTC()
	{
		return lastSentVideoTc;
	}

	public long getLastSentDataTC()
	{
		return lastSentDataTc;
	}
	
	public long getLastFlushAudioTC()
	{
		return lastFlushAudioTc;
	}
	
	public long getLastFlushVideoTC()
	{
		return lastFlushVideoTc;
	}
	
	public long getLastFlushDataTC()
	{
		return lastFlushDataTc;
	}
	
	public long getLastFlushTimecode()
	{
		return this.flushTimecode;
	}
	
	public long getLastFlushRTTimecode()
	{
		return this.flushRtTimecode;
	}

	public long getLastFlushTime()
	{
		return lastFlushTime;
	}
	
	/**
	 * Returns the config in force at compTc: the entry at exactly compTc, else the latest one
	 * before it, else the earliest entry when compTc precedes them all. With keys 0, 5000 and
	 * 9000, lookups at 5000, 7000 and -100 return the entries at 5000, 5000 and 0. It returns null
	 * when the map is empty or the entry is a null marker.
	 */
	public AMFPacket getAudioCodecConfigPacket(long compTc)
	{
		AMFPacket amfPacket = null;

		Long key = new Long(compTc);
		synchronized(this.audioCodecConfigs)
		{
			if  (audioCodecConfigs.size() > 0)
			{
				
				SortedMap<Long,AMFPacket> subMap = this.audioCodecConfigs.tailMap(key);
				if (subMap.size() > 0 && subMap.firstKey().longValue() == compTc)
				{
					amfPacket = subMap.get(subMap.firstKey());
				}
				else
				{
					subMap = this.audioCodecConfigs.headMap(key);
					if (subMap.size() > 0)
					{
						amfPacket = subMap.get(subMap.lastKey());
					}
					else
					{
						amfPacket = this.audioCodecConfigs.get(this.audioCodecConfigs.firstKey());
					}
				}
			}
		}
			
		return amfPacket;
	}
	
	/**
	 * Inserts a config from outside; a config already at the same timecode is replaced and this
	 * one becomes the latest.
	 */
	public void addAudioCodecConfigPacket(long audioTc, AMFPacket amfPacket)
	{
		synchronized(this.audioCodecConfigs)
		{
			this.audioCodecConfigs.put(new Long(audioTc), amfPacket);
			this.lastAudioCodecConfig.set(amfPacket);
			audioCodecConfigCount = this.audioCodecConfigs.size();
		}
	}
	
	/**
	 * Video version of the same lookup: exact match, else the nearest earlier entry, else the
	 * earliest one.
	 */
	public AMFPacket getVideoCodecConfigPacket(long compTc)
	{
		AMFPacket amfPacket = null;

		Long key = new Long(compTc);
		synchronized(this.videoCodecConfigs)
		{
			if  (videoCodecConfigs.size() > 0)
			{
				
				SortedMap<Long,AMFPacket> subMap = this.videoCodecConfigs.tailMap(key);
				if (subMap.size() > 0 && subMap.firstKey().longValue() == compTc)
				{
					amfPacket = subMap.get(subMap.firstKey());
				}
				else
				{
					subMap = this.videoCodecConfigs.headMap(key);
					if (subMap.size() > 0)
					{
						amfPacket = subMap.get(subMap.lastKey());
					}
					else
					{
						amfPacket = this.videoCodecConfigs.get(this.videoCodecConfigs.firstKey());
					}
				}
			}
		}
			
		return amfPacket;
	}
	
	public void addVideoCodecConfigPacket(long videoTc, AMFPacket amfPacket)
	{
		synchronized(this.videoCodecConfigs)
		{
			this.videoCodecConfigs.put(new Long(videoTc), amfPacket);
			this.lastVideoCodecConfig.set(amfPacket);
			videoCodecConfigCount = this.videoCodecConfigs.size();
		}
	}
	
	/**
	 * Gives a starting player the latest merged metadata, when any has been received.
	 */
	public void onStreamStart(List list, long tc)
	{
		AMFPacket amfPacket = metadataPacket.get();
		if (amfPacket != null)
		{
			list.add(amfPacket);
		}
	}
	
	/**
	 * Forces a flush only when packetBuffer holds packets; with the sorter on that buffer stays
	 * empty, so this does nothing.
	 */
	public void flush()
	{
		if (packetBuffer.size() > 0)
		{
			checkFlush(0, true);
		}
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerName)
	{
		// Looks up an existing packetizer without creating one.
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), packetizerName,false);
	}
	
	public int getVideoCodecId()
	{
		synchronized(this.videoCodecConfigs)
		{
			return videoCodecId;
		}
	}

	public int getAudioCodecId()
	{
		synchronized(this.audioCodecConfigs)
		{
			return audioCodecId;
		}
	}

	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(this.audioCodecConfigs)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(this.audioCodecConfigs)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	/**
	 * Each requested track needs a known codec id, AAC audio also needs at least one audio config
	 * entry, and H.264 video at least one video config entry. Null marker entries count toward
	 * those sizes. For example, with audio requested, codec 10 and an empty map, the result is
	 * false.
	 */
	public boolean isPublishStreamReady(boolean hasAudio, boolean hasVideo)
	{
		boolean ready = true;
		
		if (hasAudio)
		{
			int liveAudioCodecId = getAudioCodecId();
			if (liveAudioCodecId != -1)
			{
				if (liveAudioCodecId == 10)
				{
					int liveAudioCodecConfigCnt = 0;
					synchronized(this.audioCodecConfigs)
					{
						liveAudioCodecConfigCnt = audioCodecConfigs.size();
					}
					if (liveAudioCodecConfigCnt <= 0)
						ready = false;
				}
			}
			else
				ready = false;
		}
		
		if (hasVideo)
		{
			int liveVideoCodecId = getVideoCodecId();
			if (liveVideoCodecId != -1)
			{
				if (liveVideoCodecId == 7)
				{
					int liveVideoCodecConfigCnt = 0;
					synchronized(this.videoCodecConfigs)
					{
						liveVideoCodecConfigCnt = videoCodecConfigs.size();
					}
					if (liveVideoCodecConfigCnt <= 0)
						ready = false;
				}
			}
			else
				ready = false;
		}
		
		return ready;
	}

	public int getMaximumPacketsPerSecond()
	{
		return maxPacketsPerSecond;
	}

	public void setMaximumPacketsPerSecond(int maxPacketsPerSecond)
	{
		this.maxPacketsPerSecond = maxPacketsPerSecond;
	}
}

/*
 * Decodes incoming FLV video packets through a native decoder and hands each decoded frame to the
 * session's video scaler worker. handlePacket queues packets on the shared session video object
 * and wakes the worker. run then picks packets one at a time under the session lock, filters them
 * by key-frame state, and calls decodePacket outside the lock. Codec config packets are parsed
 * into codec info, create the decoder and encoder buffers once, and set up each encoder worker
 * once; other packets go to the native decoder, which is polled until it outputs a frame or uses
 * up the packet.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds on TranscoderWorkerBase, whose lock, active, isRunning, maxCycleCount, runIfNeeded,
 * nativeSession and nativeObj members are used throughout.
 */
public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase {
	
	private TranscoderStreamSourceVideo streamSourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	
	/**
	 * Stays true until the first codec config packet arrives while at least one encoder exists;
	 * while it is true, decodePacket discards every non-config packet.
	 */
	private boolean decoderInitPending = true;
	/**
	 * Cleared after the first codec config packet even when no encoder exists, so encoder setup
	 * runs at most once per worker.
	 */
	private boolean encoderSetupPending = true;
	
	/**
	 * FIFO of timecode and frame-type records, one per packet given to the native decoder, so the
	 * oldest record is paired with each frame the decoder outputs. Only decodePacket reads or
	 * writes it.
	 */
	private List<TranscoderDecodedFrame> pendingFrames = new ArrayList<TranscoderDecodedFrame>();
	
	/**
	 * Must be called before the worker runs. super.init goes first because transcodingSession
	 * comes from it. The lock is taken from the session video object, so this worker and the
	 * others on that session share one monitor.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSourceVideo)
	{
		super.init(liveStreamTranscoder);
		
		this.sessionVideo = transcodingSession.getSessionVideo();
		this.lock = sessionVideo.getLock();
		
		this.streamSourceVideo = streamSourceVideo;
		
		this.videoScalerWorker = transcodingSession.getVideoScalerWorker();
	}
	
	/**
	 * Creates the encoder buffer sets (one per encoder total frame), then adds one native buffer
	 * per encoder frame size, resolved against the decoded width and height. The index the native
	 * side returns is stored back on each size holder.
	 */
	public void allocateEncoderBuffers(long encoderWidth, long encoderHeight)
	{
		long status = 0;
		
		try
		{
			status = nativeSession.videoEncoderBufferSetsCreate(nativeObj, sessionVideo.getEncoderTotalFrames());
			doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.lastIndexOf(55*59, "") + e.toString());
		}

		// A non-zero status from creating the buffer sets stops the method before any buffer is
		// added.
		if (status != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 55*19) + sessionVideo.getEncoderTotalFrames());
			return;
		}
		
		try
		{
			for(TranscoderVideoFrameSizeHolder frameSize : sessionVideo.getEncoderFrameSizes())
			{
				frameSize.calculateActualSize(encoderWidth, encoderHeight);
				// The index starts at -1 so that a native call that throws, or sets no index, is
				// seen as a failure at the check below.
				TranscoderLongByReference frameIndex = new TranscoderLongByReference();
				frameIndex.value = -1;
				
				TranscoderVideoFrameSize videoFrameSize = frameSize.getVideoFrameSize();
				
				try
				{
					status = nativeSession.videoEncoderBufferAdd(nativeObj, frameSize.getActualWidth(), frameSize.getActualHeight(), videoFrameSize.getFitMode(), videoFrameSize.getFourcc(), frameIndex);
					doNativeLogging();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("", 1127/175) + frameSize.toString() + FileChunk.lastIndexOf(811/219, "") + e.toString());
				}

				// A buffer counts as added only when the status is 0 and the index is
				// non-negative; otherwise no index is set on the holder and a warning is logged.
				if (status == 0 && frameIndex.value >= 0)
					frameSize.setFrameIndex(frameIndex.value);
				else
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(112-57, "") + frameSize.toString() + Base64.endsWith("", 143/38));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("", 45*25) + e.toString());
		}
	}
	
	/**
	 * Runs the native decoder setup in a fixed order: create for the codec ID, set the GPU, push
	 * optional parameters, optionally log them, initialize, then create the frame buffers. A
	 * non-zero result is logged as a warning and does not stop the later steps.
	 */
	private final void initDecoder(int codecID) 
	{
		try
		{
			long result = 0;

			result = nativeSession.videoDecoderCreate(nativeObj, codecID, liveStreamTranscoder.getDecoderVideoImplementation(codecID), streamSourceVideo.getFourcc());
			doNativeLogging();
			if (result != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", -63-40) + result);
			
			result = nativeSession.videoDecoderSetGPUID(nativeObj, streamSourceVideo.getGPUID());
			doNativeLogging();
			if (result != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", -3-15) + result);

			Map encodingParameters = streamSourceVideo.getEncodingParameters();
			// Parameters are sent only when the stream has a non-empty map that resolves to at
			// least one native value.
			if (encodingParameters != null && encodingParameters.size() > 0)
			{
				List parameterList = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(encodingParameters, 0);
				if (parameterList != null && parameterList.size() > 0)
				{
					TranscoderNativeParameterValue[] parameterArrays = (TranscoderNativeParameterValue[]) parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);
					result = nativeSession.videoDecoderSetParameterValues(nativeObj, parameterArrays);
					doNativeLogging();
					if (result != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(44 - -6, "") + result);
				}
			}
			
			// Reads back the decoder parameter list for implementation 0 and logs each entry's
			// data type and description, then group, variable name and value.
			if (streamSourceVideo.isLogDecodingParameters())
			{
				List decoderParameterInfo = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
				
				if (decoderParameterInfo != null && decoderParameterInfo.size() > 0)
				{
					TranscoderNativeParameterValue[] parameterArrays = (TranscoderNativeParameterValue[]) decoderParameterInfo.toArray(new TranscoderNativeParameterValue[decoderParameterInfo.size()]);
					result = nativeSession.videoDecoderGetParameterValues(nativeObj, parameterArrays);
					doNativeLogging();
					if (result != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(1495/254, "") + result);
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(FileChunk.lastIndexOf(97+90, ""));
						for (int i=0; i<parameterArrays.length; i++)
						{
							TranscoderNativeParameterHolder param = (TranscoderNativeParameterHolder)parameterArrays[i];
							logger.info(Base64.endsWith("", -39 - -42) + param.dataTypeToString() + FileChunk.lastIndexOf(827/162, "") + param.getDescription());
							logger.info((param.getGroupName() + "") + param.getVariableName() + FileChunk.lastIndexOf(2+25, "") + param.valueToString());
						}

					}
				}
			}
			
			result = nativeSession.videoDecoderInitialize(nativeObj);
			doNativeLogging();
			if (result != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", -22-55) + result);
			
			// The buffer count equals decoder total frames, which decodePacket uses as the modulus
			// for the frame slot.
			result = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());
			doNativeLogging();
			if (result != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 3*59) + result);
			
			MediaCodecInfoVideo videoCodec = sessionVideo.getCodecInfo();
			
			// Builds a one-line summary of the session codec info: codec name, profile and level,
			// coded size, display size and frame rate. For codec ID 7, profile and level are
			// turned into names by H264Utils; other codecs log the raw numbers. The message is
			// empty when no codec info is set.
			StringBuffer encoderMsg = new StringBuffer();
			
			if (videoCodec != null)
			{
				encoderMsg.append(FileChunk.lastIndexOf(1197/211, "") + FLVUtils.videoCodecToString(videoCodec.getCodecId()) + Base64.endsWith("", 968/231));
				encoderMsg.append(Base64.endsWith("", 417/105) + (videoCodec.getCodecId() == 7 ? H264Utils.profileIDCToString(videoCodec.getVideoProfile()):(videoCodec.getVideoProfile() + "")) + FileChunk.lastIndexOf(-55-3, ""));
				encoderMsg.append(FileChunk.lastIndexOf(37*31, "") + (videoCodec.getCodecId() == 7 ? H264Utils.levelIDCToString(videoCodec.getVideoLevel()):(videoCodec.getVideoLevel() + "")) + FileChunk.lastIndexOf(55-26, ""));
				encoderMsg.append(FileChunk.lastIndexOf(-30 - -51, "") + (videoCodec.getVideoWidth()) + "" + (videoCodec.getVideoHeight()) + Base64.endsWith("", 1047/177));
				encoderMsg.append(FileChunk.lastIndexOf(3-8, "") + (videoCodec.getDisplayWidth()) + "" + (videoCodec.getDisplayHeight()) + FileChunk.lastIndexOf(9*19, ""));
				encoderMsg.append(FileChunk.lastIndexOf(786/184, "") + videoCodec.getFrameRate());
			}
			
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + encoderMsg.toString() + "", null, FileChunk.lastIndexOf(61*13, ""), "", 200, liveStreamTranscoder.getStreamName());
			
			streamSourceVideo.setLogStop(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.lastIndexOf(-9-63, "") + e.toString());			
		}
	}

	/**
	 * Reports no work once the worker is inactive, whatever is still queued on the session.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;
			return sessionVideo.isDecoderWorkWaiting();
		}
	}
	
	/**
	 * Queues the packet and calls runIfNeeded under the same lock, so the run loop's check for
	 * queued packets sees it.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket) 
	{
		synchronized (lock)
		{
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(amfPacket));
			runIfNeeded();
		}
	}
	
	/**
	 * Advances the session's decoder frame counter. It then calls runIfNeeded, because run exits
	 * when getDecoderNextFrame is negative.
	 */
	public void incDecoderCurrentFrame() 
	{
		synchronized (lock)
		{
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}
	
	/**
	 * Each pass decides under the lock what to do, then decodes outside it. The loop exits when
	 * the worker is inactive, the cycle limit is passed, no decoder frame is available, or no
	 * packet is queued while none is in process. Only passes that decode raise cycleCount, and the
	 * test is <=. With maxCycleCount 3, counts 0 to 3 each decode, so four decodes happen before
	 * the exit.
	 */
	public void run()
	{
		int cycleCount = 0;
		
		while(true)
		{
			try
			{
				// a null packet keeps decoding the packet already in process
				AMFPacket amfPacket = null;
				long decoderNextFrame = -1;
				boolean decodePacket = true;
				
				synchronized (lock)
				{
					boolean exit = false;
					
					if (active && cycleCount <= maxCycleCount)
					{
						decoderNextFrame = sessionVideo.getDecoderNextFrame();

						if (decoderNextFrame < 0)
							exit = true;
						else
						{
							// While a packet is still in process, amfPacket stays null and
							// decodePacket only keeps polling the decoder.
							if (!sessionVideo.isPacketInProcess())
							{
								TranscoderAMFPacketHolder amfPacketHolder = sessionVideo.popPacket();
								if (amfPacketHolder == null)
									exit = true;
								else
								{
									amfPacket = amfPacketHolder.packet;
									
									// Codec config packets skip all filtering and are always
									// decoded.
									if (amfPacket != null && !FLVUtils.isVideoCodecConfig(amfPacket))
									{
										boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
										boolean isLastDecodeKeyFrame = sessionVideo.isLastDecodeKeyFrame();
										
										int decoderFilter = sessionVideo.getDecoderFilter();

										// A decoder filter of 0xFF drops every non-config packet.
										// A filter of 1 keeps only key frames, or frames that
										// directly follow a decoded key frame. Any other value
										// keeps everything. Kept packets are still dropped while
										// the session waits for a key frame, and the first key
										// frame clears that wait.
										if (decoderFilter != 0xFF && (decoderFilter != 1 || isKeyFrame || isLastDecodeKeyFrame))
										{
											if (sessionVideo.isWaitForKeyFrame())
											{
												if (isKeyFrame)
													sessionVideo.setWaitForKeyFrame(false);
												else
													decodePacket = false;
											}
										}
										else
										{
											// A dropped packet has already been popped, so it is
											// discarded and does not count toward cycleCount.
											decodePacket = false;
										}
									}
								}
							}
							
							if (!exit && decodePacket)
								cycleCount++;
						}
					}
					else
					{
						exit = true;
					}
					
					if (exit)
					{
						// isRunning is cleared and runIfNeeded is called while the lock is still
						// held, so a packet queued by handlePacket is handled either by this loop
						// or by a new run.
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				if (decodePacket)
				{
					decodePacket(amfPacket, decoderNextFrame);
				}
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.lastIndexOf(31*41, "") + e.toString());
			}
		}	
	}
		
	/**
	 * Only FLV video tags (type 9) are handled. Codec config packets set up the decoder and
	 * encoders; other packets are added to the native decoder and then polled. A null packet skips
	 * straight to polling.
	 */
	private final void decodePacket(AMFPacket amfPacket, long decoderNextFrame) 
	{
		try
		{
			long status = 0;

			boolean result = false;
			
			long decoderTotalFrames = sessionVideo.getDecoderTotalFrames();
			
			if (amfPacket != null)
			{
				if (amfPacket.getType() != 9)
					return;
				
				result = true;
				
				// Pass-through encoders get the raw packet. If no encoder needs decoded frames,
				// the frame is counted as sent, all encoders are marked done, and decoding is
				// skipped, though a config packet still runs its setup below.
				if (sessionVideo.getPassThroughCount() > 0)
				{
					Iterator<TranscoderWorkerVideoEncoder> encoderIter = transcodingSession.getVideoEncoderWorkers().iterator();
					int encoderCount = 0;
					while(encoderIter.hasNext())
					{
						TranscoderWorkerVideoEncoder videoEncoder = encoderIter.next();
						if (videoEncoder.isPassThrough())
							videoEncoder.addPassThroughPacket(amfPacket);
						else
							encoderCount++;
					}
					if (encoderCount == 0)
					{
						sessionVideo.incDecoderSentFrames();
						sessionVideo.markEncoderAllFramesDone();
						result = false;
					}
				}
				
				boolean isCodecConfigFrame = FLVUtils.isVideoCodecConfig(amfPacket);
				boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
				
				// Only non-config packets update the last key-frame flag that decoder filter 1
				// relies on in run.
				if (!isCodecConfigFrame)
					sessionVideo.setLastDecodeKeyFrame(isKeyFrame);
				
				byte videoHeader[] = amfPacket.getData();
				int videoHeaderSize = amfPacket.getSize();
				// The FLV video tag header is 5 bytes: frame type and codec, packet type, and a
				// 3-byte composition time. Packets with no payload past it are ignored.
				int videoDataPos = 5;
				if (videoHeaderSize <= videoDataPos)
					return;
								
				long absTimecode = amfPacket.getAbsTimecode();
				long videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(amfPacket);
				long frameType = FLVUtils.getFrameType(videoHeader[0]);
				int codecID = FLVUtils.getVideoCodec(videoHeader[0]);			
				// The presentation timecode adds the composition offset to the absolute timecode;
				// for example, 1000 plus 66 gives 1066.
				long timecode = absTimecode + videoTimecodeOffset;
				
				if (isCodecConfigFrame)         
				{
					long sampleRate = 0;
					
					int width = 0;
					int height = 0;
					double frameRate = 0.0;
					
					String codecInfoString = null;
					
					// Each supported codec ID has its own config parser. A codec ID with no case
					// here leaves width, height and frame rate at 0, which skips buffer allocation
					// below.
					switch(codecID)
					{										
						case 7:
							H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(videoHeader, videoDataPos);
							if (h264CodecConfigInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(h264CodecConfigInfo);
	
								MediaCodecInfoVideo mediaCodecVideo = new MediaCodecInfoVideo();
								byte[] codecConfig = new byte[videoHeader.length-videoDataPos];
								System.arraycopy(videoHeader, videoDataPos, codecConfig, 0, codecConfig.length);
								
								mediaCodecVideo.setCodecId(codecID);									
								mediaCodecVideo.setVideoLevel(h264CodecConfigInfo.levelIDC);
								mediaCodecVideo.setVideoProfile(h264CodecConfigInfo.profileIDC);
								mediaCodecVideo.setVideoWidth(h264CodecConfigInfo.width);
								mediaCodecVideo.setVideoHeight(h264CodecConfigInfo.height);
								mediaCodecVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
								mediaCodecVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
								mediaCodecVideo.setFrameRate(h264CodecConfigInfo.frameRate);
								mediaCodecVideo.setCodecConfig(codecConfig);
								width = h264CodecConfigInfo.displayWidth;
								height = h264CodecConfigInfo.displayHeight;
								frameRate = h264CodecConfigInfo.frameRate;
								
								sessionVideo.setCodecInfo(mediaCodecVideo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(mediaCodecVideo);
							}
							break;
						case 11:
							MPEG2CodecConfigInfo mpeg2CodecConfig = MPEG2Utils.decodeConfigBytes(videoHeader, videoDataPos, videoHeader.length-videoDataPos);
							if (mpeg2CodecConfig != null)
							{
								sessionVideo.setDecoderConfigInfo(mpeg2CodecConfig);
								
								MediaCodecInfoVideo mediaCodecVideo = new MediaCodecInfoVideo();
								byte[] codecConfig = new byte[videoHeader.length-videoDataPos];
								System.arraycopy(videoHeader, videoDataPos, codecConfig, 0, codecConfig.length);
								
								mediaCodecVideo.setCodecId(codecID);									
								mediaCodecVideo.setVideoLevel(mpeg2CodecConfig.level);
								mediaCodecVideo.setVideoProfile(mpeg2CodecConfig.profile);
								mediaCodecVideo.setVideoWidth(mpeg2CodecConfig.frameWidth);
								mediaCodecVideo.setVideoHeight(mpeg2CodecConfig.frameHeight);
								mediaCodecVideo.setDisplayWidth(mpeg2CodecConfig.displayWidth);
								mediaCodecVideo.setDisplayHeight(mpeg2CodecConfig.displayHeight);
								mediaCodecVideo.setFrameRate(mpeg2CodecConfig.frameRate);
								mediaCodecVideo.setCodecConfig(codecConfig);
								
								width = mpeg2CodecConfig.displayWidth;
								height = mpeg2CodecConfig.displayHeight;
								frameRate = mpeg2CodecConfig.frameRate;
								
								sessionVideo.setCodecInfo(mediaCodecVideo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(mediaCodecVideo);
							}
							break;
						case 10:
							MPEG4CodecConfigInfo mpeg4CodecConfigInfo = MPEG4Utils.decodeConfigBytes(videoHeader, videoDataPos, videoHeader.length-videoDataPos);
							if (mpeg4CodecConfigInfo != null)
							{
								System.out.println(Base64.endsWith("", 59*27) + mpeg4CodecConfigInfo.toString());
								
								sessionVideo.setDecoderConfigInfo(mpeg4CodecConfigInfo);
								
								MediaCodecInfoVideo mediaCodecVideo = new MediaCodecInfoVideo();
								byte[] codecConfig = new byte[videoHeader.length-videoDataPos];
								System.arraycopy(videoHeader, videoDataPos, codecConfig, 0, codecConfig.length);
								
								mediaCodecVideo.setCodecId(codecID);									
								mediaCodecVideo.setVideoLevel(mpeg4CodecConfigInfo.level);
								mediaCodecVideo.setVideoProfile(mpeg4CodecConfigInfo.profile);
								mediaCodecVideo.setVideoWidth(mpeg4CodecConfigInfo.frameWidth);
								mediaCodecVideo.setVideoHeight(mpeg4CodecConfigInfo.frameHeight);
								mediaCodecVideo.setDisplayWidth(mpeg4CodecConfigInfo.displayWidth);
								mediaCodecVideo.setDisplayHeight(mpeg4CodecConfigInfo.displayHeight);
								mediaCodecVideo.setFrameRate(mpeg4CodecConfigInfo.frameRate);
								mediaCodecVideo.setCodecConfig(codecConfig);

								width = mpeg4CodecConfigInfo.displayWidth;
								height = mpeg4CodecConfigInfo.displayHeight;
								frameRate = mpeg4CodecConfigInfo.frameRate;

								sessionVideo.setCodecInfo(mediaCodecVideo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(mediaCodecVideo);
							}
							break;
					}
					
					// When the config gives no frame rate, the source stream frame rate is used.
					if (frameRate <= 0.0)
					{
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", -46-44) + liveStreamTranscoder.getContextStr() + Base64.endsWith("", 2+45) + frameRate);
					}
					
					double maxFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();
					// A frame rate above a positive maximum is replaced by the source frame rate,
					// not by the maximum. With a maximum of 60 and a config rate of 120, the
					// source rate, say 30, is used.
					if (maxFrameRate > 0 && frameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate())
					{
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 8+107) + liveStreamTranscoder.getContextStr() + Base64.endsWith("", 615/138) + maxFrameRate + FileChunk.lastIndexOf(935/182, "") + frameRate);						
					}
					
					// The decoder and encoder buffers are created only on the first config packet,
					// and buffers only when the display size is known. The config is sent to the
					// native decoder on every config packet. If that fails, the method returns
					// before encoder setup, so the next config packet retries the setup.
					if (sessionVideo.getEncoderCount() > 0)
					{
						if (decoderInitPending)
						{
							initDecoder(codecID);
							if (width > 0 && height > 0)
								allocateEncoderBuffers(width, height);
							decoderInitPending = false;
						}
						
						status = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, videoHeader, videoDataPos, videoHeaderSize-videoDataPos);												
						doNativeLogging();
						if (status != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 33 - -27) + status);
							return;
						}
					}

					// Encoders receive the size and frame rate of the first config packet that
					// reaches here; later config packets do not re-run setup.
					if (encoderSetupPending)
					{
						Iterator<TranscoderWorkerVideoEncoder> encoderIter = transcodingSession.getVideoEncoderWorkers().iterator();
						while(encoderIter.hasNext())
						{
							TranscoderWorkerVideoEncoder videoEncoder = encoderIter.next();
							videoEncoder.setSourceVideoParams(width, height, frameRate);
							videoEncoder.setupEncoder();
						}
						
						encoderSetupPending = false;
					}
					
				}

				// Non-config packets are decoded only after decoder init and encoder setup are
				// done, so packets that arrive before the first usable config are discarded.
				if (!result || isCodecConfigFrame || decoderInitPending || encoderSetupPending)
					return;
				
				TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();

				decodedFrame.timecode = timecode;
				decodedFrame.frameType = frameType;
				
				// The record is queued before the native add, so the order of records matches the
				// order of frames given to the decoder.
				pendingFrames.add(decodedFrame);
				
				nativeSession.videoDecoderAddFrame(nativeObj, videoHeader, videoDataPos, videoHeaderSize - videoDataPos, timecode, frameType);
				doNativeLogging();
				// Marking the packet in process makes run pass null packets until the decoder
				// reports this input as used up.
				sessionVideo.setPacketInProcess(true);
			}
	
			TranscoderLongByReference decodeStatus = new TranscoderLongByReference();
			
			boolean complete = false;
				
			while(!complete)
			{	
				TranscoderDecodedFrame decodedFrame = null;
				decodeStatus.value = 0;
				// The frame slot wraps around the decoder buffer count; for example, next frame 13
				// with 8 total frames gives slot 5.
				nativeSession.videoDecoderDecode(nativeObj, decoderNextFrame % decoderTotalFrames, decodeStatus);
				doNativeLogging();
	
				// Bit 1 means the decoder has used up the input packet; clearing the in-process
				// flag lets run pop the next packet.
				if ((decodeStatus.value & 1) == 1)
				{
					sessionVideo.setPacketInProcess(false);
					complete = true;
				}
	        	// Bits 2 and 4 together mean a frame was output. It is paired with the oldest
	        	// pending record, counted as sent, tagged with its decoder frame, and handed to
	        	// the scaler. The loop then ends, and if the packet is not yet used up, the next
	        	// run pass keeps polling with a null packet.
	        	if ((decodeStatus.value & 2) == 2)
	        	{
	        		if ((decodeStatus.value & 4) == 4)
	        		{
	    	            if (pendingFrames.size() > 0)
	    	            	decodedFrame = pendingFrames.remove(0);
	    	            
	    	            boolean done = (decodeStatus.value & 8) == 8;
	    	            
	    				synchronized (lock)
	    				{

							complete = true;
	    					
	    	            	if (decodedFrame != null)
	    	            	{
	    	            		sessionVideo.incDecoderSentFrames();
		    	            	if (videoScalerWorker != null)
		    	            	{
		    	            		decodedFrame.decoderNextFrame = decoderNextFrame;
		    	            		videoScalerWorker.addDecodedFrame(decodedFrame);
		    	            	}
	    	            	}
	    				}

	        		}
	        	}
			}
		}
		catch (Exception e)
		{
			// The exception is logged and printed; run keeps looping after it.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.lastIndexOf(113-23, "") + e.toString());
			e.printStackTrace();
		}
	}
}

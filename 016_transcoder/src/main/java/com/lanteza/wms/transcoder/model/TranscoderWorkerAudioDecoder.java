/*
 * Decodes one stream's audio packets on a worker and hands the decoded frames to the session's
 * audio encoder workers. handlePacket queues packets under the shared session-audio lock, and run
 * pops them one at a time, decoding each outside the lock in decodePacket. The first usable packet
 * yields codec info, after which the native decoder is created and the encoders are set up. Once
 * the first frame decodes, its sample rate and channel count size the encoders and the decoder
 * buffers. Decoded frames fill a ring of session frame slots indexed by decoderNextFrame, and
 * markEncoderFrameDone reports finished frames back.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
	private TranscoderStreamSourceAudio audioSource = null;
	private TranscoderWorkerAudioEncoder workerAudioEncoder = null;
	private TranscoderSessionAudio sessionAudio = null;
	/**
	 * Both flags start true and are cleared once in decodePacket, after decoder creation and
	 * encoder setup; while either is set, non-config packets are parsed for codec info.
	 */
	private boolean decoderInitPending = true;
	private boolean encoderInitPending = true;
	/**
	 * Used by createAudioDecoder only for codec ID 2, where decodePacket replaces it with the MP3
	 * layer from the frame header; other codecs take their implementation from the transcoder.
	 */
	private int decoderImplementation = 3;
	
	
	/**
	 * Must run before the other methods: it binds the worker to the session's audio state and
	 * adopts its lock, so every synchronized block in this worker uses the session audio lock.
	 * sessionAudio is read from transcodingSession only after super.init.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio audioSource)
	{
		super.init(liveStreamTranscoder);
		
		sessionAudio = transcodingSession.getSessionAudio();	
		lock = sessionAudio.getLock();
		this.audioSource = audioSource;
	}
	
	private void allocateDecoderBuffers(int codecId, int numChannels, int audioSampleFrequency)
	{
		try
		{
			// Buffers are first created for the session's total frame count and then sized; a
			// failure in creation skips the sizing step.
			long errorCode = nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());
			doNativeLogging();
			
			if (errorCode != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", (21*21))+errorCode);
				return;
			}
			
			// Samples per frame default to 1024 unless the codec is AAC (10) or MP3 (2), which use
			// the native session's constants.
			long audioFrameSize = 1024;
			switch(codecId)
			{
				case 10:
					audioFrameSize = TranscoderSessionNative.AAC_SAMPLEBUFFER_SIZE;
					break;
					
				case 2:
					audioFrameSize = TranscoderSessionNative.MP3_SAMPLEBUFFER_SIZE;
					break;
			}
			
			errorCode = nativeSession.audioDecoderBuffersAllocate(nativeObj, audioFrameSize, numChannels, audioSampleFrequency);
			doNativeLogging();
			if (errorCode != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", (1144/232))+errorCode);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.endsWith("", (-64 - -51))+e.toString());
		}
	}
		
	private void createAudioDecoder(int codecId)
	{
		try
		{
			int decoderImplementation = liveStreamTranscoder.getDecoderAudioImplementation(codecId);
			// For MP3, the layer read from the stream header overrides the configured
			// implementation.
			if (codecId == 2)
				decoderImplementation = this.decoderImplementation;
			
			long errorCode = nativeSession.audioDecoderCreate(nativeObj, codecId, decoderImplementation);
			doNativeLogging();
			if (errorCode != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", (316/94))+errorCode);
				return;
			}
		

			// Initialization runs only after a successful create, and either failure returns
			// before the stream parameters are logged.
			errorCode = nativeSession.audioDecoderInitialize(nativeObj);
			doNativeLogging();
			if (errorCode != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf((95+82), "")+errorCode);
				return;
			}

			//////////////////////////////////////////////
			// log stream params 
			//////////////////////////////////////////////
			MediaCodecInfoAudio codecInfo = sessionAudio.getCodecInfo();   
	        StringBuffer strBuf = new StringBuffer();
	        if (codecInfo != null)
	        {
	        	strBuf.append(Base64.endsWith("", (204/54))+FLVUtils.audioCodecToString(codecInfo.getCodecId())+FileChunk.lastIndexOf((635/188), ""));
	        	// Codec IDs 10 and 2 get their object type printed by name; other codecs print it
	        	// as a number.
	        	strBuf.append(FileChunk.lastIndexOf((11*43), "")+((codecInfo.getCodecId() == 10 || codecInfo.getCodecId() == 2) ? AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()) : codecInfo.getAudioObjectType()+"")+FileChunk.lastIndexOf((48 - -48), ""));
	        	strBuf.append(Base64.endsWith("", (1133/191))+codecInfo.getAudioSampleFrequency()+Base64.endsWith("", (27*7)));
	        	strBuf.append(FileChunk.lastIndexOf((15*29), "")+codecInfo.getAudioChannels());
	        }	
	        
	        WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(
	        		strBuf.toString(), null,
	        		FileChunk.lastIndexOf((696/115), ""), "", 200, liveStreamTranscoder.getStreamName());
	        
	        //log the stream params only once
	        audioSource.setLogStop(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.endsWith("", (188/32))+e.toString());
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			// An inactive worker reports no work even when packets are queued.
			if (!active)
				return false;
				
			return sessionAudio.isDecoderWorkWaiting();
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket sourcePacket)
	{
		synchronized(lock)
		{
			// Queuing and the wake-up happen under the same lock that run uses to pop packets.
			sessionAudio.addPacket(new TranscoderAMFPacketHolder(sourcePacket));
			runIfNeeded();
		}
	}
	
	/**
	 * This method and incDecoderCurrentFrame update the session frame counters under the lock and
	 * then call runIfNeeded, because a changed frame state can let queued packets proceed.
	 */
	public void markEncoderFrameDone(long encoderNextFrame)
	{
		synchronized(lock)
		{
			sessionAudio.markEncoderFrameDone(encoderNextFrame);
			runIfNeeded();
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}
	
	/**
	 * Each pass pops one packet under the lock and decodes it outside the lock, so new packets can
	 * be queued during decoding. The loop returns when the worker is inactive, when cycleCount
	 * exceeds maxCycleCount, when the session gives no frame slot (decoderNextFrame below 0) or
	 * when the queue is empty.
	 */
	public void run()
	{
		int cycleCount = 0;
		AMFPacket	sourcePacket = null;
		long		decoderNextFrame = -1;
		boolean		workWaiting = true;
		boolean		doDecode = true;
		
		while(true)
		{
			try
			{
				synchronized (lock)
				{
					doDecode = true;
					if (!active || cycleCount > maxCycleCount)
						workWaiting = false;
					else
					{
						decoderNextFrame = sessionAudio.getDecoderNextFrame();
						
						if (decoderNextFrame < 0)
						{
							workWaiting = false;
						}
						else
						{
							TranscoderAMFPacketHolder holder = sessionAudio.popPacket();
							if (holder != null)
							{
								sourcePacket = holder.packet;
								workWaiting = true;
								
								// skip non-config packets while the decoder is filtered out
								if (sourcePacket != null)
								{
									// Such packets are dropped after being popped and do not count
									// toward cycleCount.
									if (!FLVUtils.isAudioCodecConfig(sourcePacket) && sessionAudio.getDecoderFilter() == 255)
										doDecode = false;
								}
								
								if (doDecode)
									cycleCount++;
							}
							else
							{
								workWaiting = false;
							}
						}
					}
					
					if (!workWaiting)
					{
						// isRunning is cleared inside the lock before runIfNeeded, so handlePacket
						// and the other callers cannot slip in between the two steps.
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				
				// sourcePacket and decoderNextFrame were taken under the lock, but the decode
				// itself runs without holding it.
				if (doDecode)
					decodePacket(sourcePacket, decoderNextFrame);
			}
			catch (Exception e)
			{
				// An exception ends only this pass, and the loop goes on to the next packet.
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.endsWith("", (120+37))+e.toString());
			}

		}
		
	}
	
	private void decodePacket(AMFPacket sourcePacket, long decoderNextFrame)
	{
		try
		{
			long errorCode = 0;
			
			byte[] frameBuffer = null;
			
			long decoderTotalFrames = sessionAudio.getDecoderTotalFrames();
			
			boolean doEncoding = true;
			
			List<TranscoderWorkerAudioEncoder> encoderWorkers = transcodingSession.getAudioEncoderWorkers();
			
			// Only packet type 8, FLV audio, is handled; any other packet type is ignored.
			if (sourcePacket != null && sourcePacket.getType() == 8)
			{
				// Pass-through encoders get the raw packet. If every encoder is pass-through, the
				// frame is counted as sent and all encoder frames are marked done at once, so
				// nothing waits on an encoder for it. Codec info is still parsed below.
				if (sessionAudio.getPassThroughCount() > 0)
				{
					int numEncoders = 0;
					for(Iterator<TranscoderWorkerAudioEncoder> it = encoderWorkers.iterator(); it.hasNext();)
					{
						TranscoderWorkerAudioEncoder workerAudioEncoder = it.next();
						if (workerAudioEncoder.isPassThrough())
							workerAudioEncoder.addPassThroughPacket(sourcePacket);
						else
							numEncoders++;
					}
					
					if (numEncoders == 0)
					{
						doEncoding = false;
						
						synchronized (lock)
						{
							sessionAudio.incDecoderSentFrames();
							sessionAudio.markEncoderAllFramesDone();
						}
						
					}
				}
					
				
				boolean sourceCodecConfig = FLVUtils.isAudioCodecConfig(sourcePacket);
				frameBuffer = sourcePacket.getData();
				int totalBytes = sourcePacket.getSize();
				
				// Packets of two bytes or less carry nothing past the header and are skipped.
				if(totalBytes > 2)
				{	int dataOffset = 1;
					long packetPts = sourcePacket.getAbsTimecode();
					int sourceCodecId = FLVUtils.getAudioCodec(frameBuffer[0]);
					if (sourceCodecId == 10)
						dataOffset = 2;
					boolean initialized = false;
					
					////////////////////////////////////////////////////
					///////////  Read Audio Codec Info  //////////////// 
					////////////////////////////////////////////////////
					if(sourceCodecConfig)
					{
						// A config packet counts as initialized even when it is not AAC or its AAC
						// config cannot be parsed.
						initialized = true;
						if (sourceCodecId == 10)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(frameBuffer, dataOffset);
							if (aacFrame != null)
							{
								// The stored codec config is every packet byte after the two-byte
								// header.
								byte[] codecConfig = new byte[sourcePacket.getSize()-dataOffset];
								System.arraycopy(frameBuffer, dataOffset, codecConfig, 0, codecConfig.length);
								
								MediaCodecInfoAudio audioCodecInfo =  new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(10);
								audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
								audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								audioCodecInfo.setAudioChannels(aacFrame.getChannels());
								audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
								audioCodecInfo.setCodecConfig(codecConfig);
								
								sessionAudio.setCodecInfo(audioCodecInfo);

								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
							}
						}
					}
					else if (decoderInitPending || encoderInitPending)
					{
						// Without a config packet, codec info comes from fixed values or, for MP3,
						// from the frame header; an unlisted codec ID leaves initialized false, so
						// setup waits for a later packet.
						switch(sourceCodecId)
						{
							case 7:
							case 8:
							{
								// Codec IDs 7 and 8 are taken as mono at 16000 Hz with 1024
								// samples per frame.
								MediaCodecInfoAudio audioCodecInfo =  new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(sourceCodecId);
								audioCodecInfo.setAudioObjectType(0);
								audioCodecInfo.setAudioSamplesPerFrame(1024);
								audioCodecInfo.setAudioChannels(1);
								audioCodecInfo.setAudioSampleFrequency(16*1000);
								
								sessionAudio.setCodecInfo(audioCodecInfo);

								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
								
								initialized = true;
								break;
							}
							
							case 2:
							{
								// Needs the header byte plus the four MP3 header bytes copied from
								// offset 1; a failed sync leaves this packet uninitialized.
								if (sourcePacket.getSize() < 5)
									break;
								
								byte[] headerBuf = new byte[4];
								MP3HeaderData mp3HeaderData = new MP3HeaderData();
								System.arraycopy(sourcePacket.getData(), 1, headerBuf, 0, 4);
								int header = MP3BufferedDecoder.syncHeader((byte)0, headerBuf, mp3HeaderData);
								if (header == 0)
									break;
								
								MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
								int numChannels = 2;
								// In the MPEG audio header, channel mode 3 is single channel and
								// modes 0 to 2 are two-channel variants.
								switch(mp3HeaderData.h_mode)
								{
									case 0:
										numChannels = 2;
										break;
									case 1:
										numChannels = 2;
										break;
									case 2:
										numChannels = 2;
										break;
									case 3:
										numChannels = 1;
										break;
								}
								
								MediaCodecInfoAudio audioCodecInfo =  new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(sourceCodecId);
								audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
								
								audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
								audioCodecInfo.setAudioChannels(numChannels);
								audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));

								// Read back by createAudioDecoder when it creates the decoder for
								// codec ID 2.
								decoderImplementation = mp3HeaderData.h_layer;
							
								sessionAudio.setCodecInfo(audioCodecInfo);
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
								initialized = true;
								break;
							}

							case 11:
							{
								MediaCodecInfoAudio audioCodecInfo =  new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(11);
								audioCodecInfo.setAudioObjectType(1);
								// Codec ID 11 is fixed at 320 samples per frame, mono and 16000
								// Hz.
								audioCodecInfo.setAudioSamplesPerFrame(320);
								audioCodecInfo.setAudioChannels(1);
								audioCodecInfo.setAudioSampleFrequency(16*1000);

								sessionAudio.setCodecInfo(audioCodecInfo);
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
								initialized = true;
								break;
							}
						}
					}

					/////////////////////////////
					////   decode
					/////////////////////////////
					if (doEncoding)
					{
						long decodedFrameCount = 0;
						long frameNumberToUse = 0;

						if (initialized)
						{
							if(decoderInitPending)
							{
								// The native decoder is created only when the session has
								// encoders, but the pending flag is cleared in either case. The
								// exception is a failed codec config decode, which returns with
								// the flag still set so that a later packet retries.
								if (sessionAudio.getEncoderCount() > 0)
								{
									createAudioDecoder(sourceCodecId);
									
									///////////////////////////////
									////  decode codecConfig
									///////////////////////////////
									if(sourceCodecConfig)
									{
										errorCode = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, frameBuffer, dataOffset, totalBytes - dataOffset);
										doNativeLogging();
										
										if (errorCode != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", (29*19))+errorCode);
											return;
										}
									}
								}
		
								decoderInitPending = false;
							}
	
							if(encoderInitPending)
							{
								
								for(Iterator<TranscoderWorkerAudioEncoder> it = encoderWorkers.iterator(); it.hasNext();)
								{
									TranscoderWorkerAudioEncoder workerAudioEncoder = it.next();
									// Every encoder worker is set up here, pass-through ones
									// included.
									workerAudioEncoder.setupEncoder();
								}
		
								encoderInitPending = false;
								
							}
						}
							
						if (!sourceCodecConfig && !decoderInitPending && !encoderInitPending && sessionAudio.getEncoderCount() > 0)
						{
							// Zero means the decoder has not produced its first frame yet. Each
							// non-config packet goes to the first-frame call until it succeeds,
							// and a packet that fails to produce the frame is dropped.
							decodedFrameCount = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
							doNativeLogging();
							if (decodedFrameCount == 0)
							{
								
								if (sourceCodecId == 7 || sourceCodecId == 8)
								{
									// Codec IDs 7 and 8 are primed with a 9-byte parameter block
									// instead of packet data. Byte 0 holds the type value 1, bytes
									// 1 to 4 the timescale (8000 unless the stream's RTP audio
									// track supplies one) and bytes 5 to 8 the value 1.
									byte[] tmpFrameBuffer = new byte[9];
									
									int timescale = 8000;
									int g726ADPCMType = 1;
									
									String streamName = liveStreamTranscoder.getStreamName();
									if (streamName != null)
									{
										IMediaStream stream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
										if (stream != null)
										{
											RTPStream rtpStream = stream.getRTPStream();
											if (rtpStream != null)
											{
												RTPTrack audioTrack = rtpStream.getAudioTrack();
												if (audioTrack != null)
												{
													timescale = audioTrack.getTimescale();
												}
											}
											
										}
									}

									int tmpPtr = 0;
									tmpFrameBuffer[tmpPtr] = (byte)g726ADPCMType;
									tmpPtr++;
									BufferUtils.intToByteArray(timescale, tmpFrameBuffer, tmpPtr, 4);
									tmpPtr+=4;
									BufferUtils.intToByteArray(1, tmpFrameBuffer, tmpPtr, 4);
									
									errorCode = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, tmpFrameBuffer, 0, tmpFrameBuffer.length);
								}
								else
								{
									errorCode = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, frameBuffer, dataOffset, totalBytes - dataOffset);
								}
								
								doNativeLogging();
								if (errorCode != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", (46-35))+errorCode);
									return;
								}

								// After the first frame, sample rate and channel count come from
								// the decoder itself rather than the parsed codec info. They size
								// every encoder and the decoder buffers, and the same packet then
								// goes on to the regular decode below.
								decodedFrameCount = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
								
								if (decodedFrameCount != 0)
								{
									TranscoderLongByReference srcSamplingRate = new TranscoderLongByReference();
									nativeSession.audioDecoderGetSampleRate(nativeObj, srcSamplingRate);
									doNativeLogging();
									int audioSampleRate = (int)srcSamplingRate.value;
									
									TranscoderLongByReference srcChannels = new TranscoderLongByReference();
									nativeSession.audioDecoderGetChannels(nativeObj, srcChannels);
									doNativeLogging();
									int audioChannels = (int)srcChannels.value;
									
									for(Iterator<TranscoderWorkerAudioEncoder> it = encoderWorkers.iterator(); it.hasNext();)
									{
										TranscoderWorkerAudioEncoder workerAudioEncoder = it.next();
										workerAudioEncoder.initializeEncoder(audioChannels, audioSampleRate);
									}
									
									allocateDecoderBuffers(sourceCodecId, audioChannels, audioSampleRate);
		
									sessionAudio.setDecoderAudioInfo(audioChannels, audioSampleRate);
								}
								else
								{
									return;
								}
							}
							
							if (decodedFrameCount != 0)
							{
								// decoderNextFrame is a running count mapped into the ring of
								// decoderTotalFrames slots; for example, frame 19 with 8 slots
								// decodes into slot 3.
								frameNumberToUse = decoderNextFrame % decoderTotalFrames;
								errorCode = nativeSession.audioDecoderDecodeFrame(nativeObj, frameBuffer, dataOffset, totalBytes - dataOffset, packetPts, frameNumberToUse);
								doNativeLogging();
								if (errorCode != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", (19-54))+errorCode);
									return;
								}
								
								synchronized(lock)
								{
									sessionAudio.incDecoderSentFrames();
									
									// Each non-pass-through encoder is handed the frame number,
									// and the session records how many encoders got this frame;
									// when none did, no counter is added.
									int addCount = 0;										
									for(Iterator<TranscoderWorkerAudioEncoder> it = encoderWorkers.iterator(); it.hasNext();)
									{
										TranscoderWorkerAudioEncoder workerAudioEncoder = it.next();
										if (workerAudioEncoder.isPassThrough())
											continue;
										
										addCount++;
										
										TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
										decodedFrame.decoderNextFrame = decoderNextFrame;
										workerAudioEncoder.addEncoderFrame(decodedFrame);
									}
									
									if (addCount > 0)
									{
										sessionAudio.addEncoderFrameCounter(decoderNextFrame, addCount);
									}
									
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.lastIndexOf((23 - -33), "")+e.toString());
			// The packet is abandoned after logging with a stack trace, and run carries on with
			// the next one.
			e.printStackTrace();
		}
		
	}
	
	
	
	
}

/*
 * Runs one video output of a live transcoder: it sets up a native encoder for one destination,
 * encodes decoded frames that are queued on it, and writes the results to that destination's
 * publisher as FLV video tags. Producers call addEncoderFrame, addPassThroughPacket or
 * addSorterPacket, which append to a queue under the session video lock, and run drains that queue
 * on the worker's own thread. init must run before setupEncoder, because setupEncoder looks up the
 * frame size that init registered with the session video. When the session has a packet sorter,
 * outgoing tags are handed to it; otherwise they go straight to the publisher, and sorter holders
 * queued through addSorterPacket are written by sendSorterHolder.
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
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Implements ITranscoderWorkerSorterSender so that sorter holders can be queued on this worker and
 * written from its own run loop, like other queued work.
 */
public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
    /**
     * Name of the destination this worker serves; it is the key for the session destination, the
     * encode record and the sorter's video packets.
     */
    private String 							destinationName							= null;
    private TranscoderStreamDestinationVideo videoDestination						= null;
    private TranscoderSessionVideo 			sessionVideo 							= null;
    private TranscoderSessionDestination 	sessionDestination						= null;
    /**
     * Output frame size registered with the session video in init; it stays null for pass-through
     * or disabled destinations, and setupEncoder checks the same two flags before using it.
     */
    private TranscoderVideoFrameSize 		frameSize								= null;
    private TranscoderWorkerVideoScaler 	scalerWorker 							= null;
    /**
     * Slot of this output's scaled buffer in the native session, read from the frame size holder
     * in setupEncoder; -1 until then.
     */
    private long 							frameIndex 								= -1;
    /**
     * Native encoder handle returned by videoEncoderAdd; -1 until the add succeeds, and every
     * later native encoder call uses it.
     */
    private long 							encoderId 								= -1;
    /**
     * Passed as the last argument of videoEncoderSetDefaults together with profileId.
     */
    private long 							defaultsValue 							= 0;
    /**
     * Native profile id converted from the destination's profile name in init.
     */
    private long 							profileId 								= 0;
    /**
     * Work items waiting for run; every add and remove happens while holding lock.
     */
    private List<TranscoderEncodeFrameHolder>	frameQueue							= new LinkedList<TranscoderEncodeFrameHolder>();
    private boolean                         passThrough                             = false;
    private boolean 						disabled 								= false;
    /**
     * Codec id of the output; 7 is routed to the H.264 senders and 8 to the VP8 senders, and any
     * other value sends no encoded frames.
     */
    private int 							codec 									= -1;
    /**
     * Per-destination count of non-key frames to drop between sent frames; run adds the encode
     * record's own count to it.
     */
    private int 							skipFrameCount 							= 0;
	private TranscoderSessionVideoEncode	sessionVideoEncode						= null;
	/**
	 * Timecode of the last H.264 frame sent; -1 until the first one.
	 */
	private long 							lastTimecode							= -1;
	/**
	 * When true the encoder is left to choose key frames; when false run forces the frame type
	 * from frameCounter and keyFrameInterval.
	 */
	private boolean                         keyFrameIntervalFollowSource            = true;
    /**
     * Number of sent frames between forced key frames; used only when keyFrameIntervalFollowSource
     * is false.
     */
    private int                             keyFrameInterval                        = 60;
    /**
     * Counts frames that passed the skip rules, whether or not the native encode then succeeded;
     * it drives forced key frame placement.
     */
    private long                            frameCounter                            = 0;

    /**
     * Copies the destination settings into fields and registers the output frame size with the
     * session video, so it must run before setupEncoder and before any frame is queued.
     */
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo videoDestination)
    {
    	// call super
    	super.init(liveStreamTranscoder);

    	// grab needed values
        destinationName = videoDestination.getDestination().getName();
        sessionVideo = transcodingSession.getSessionVideo();
        sessionDestination = transcodingSession.getSessionDestination(destinationName);
        // The worker shares the session video's lock, so its queue and its skip counters are
        // guarded by the same monitor the other video workers of the session use.
        lock = sessionVideo.getLock();
       
        
        // allocate scaled frame size for output
        passThrough = videoDestination.isPassThrough();
        disabled = videoDestination.isDisable();

        // Only outputs that are really encoded need a scaled buffer; pass-through and disabled
        // outputs add no frame size to the session.
        if(!passThrough && !disabled)
        {
        	frameSize = new TranscoderVideoFrameSize(videoDestination.getFrameSizeWidth(), videoDestination.getFrameSizeHeight(), videoDestination.getFrameSizeFitMode(), videoDestination.getCrop(), videoDestination.getSrcRect(), videoDestination.getFourcc());
        	sessionVideo.addEncoderFrameSize(frameSize);
        }
        
        // set local variables from transcoder
        this.videoDestination = videoDestination;
        this.scalerWorker = transcodingSession.getVideoScalerWorker();
        
        // setup profile as native type here
        this.profileId = TranscoderStreamUtils.videoProfileToId(videoDestination.getProfile());

        // codec
        this.codec = videoDestination.getCodec();
        
        // skip frames
        this.skipFrameCount = videoDestination.getSkipFrameCount();
		
        // setup encode info
		sessionVideoEncode = sessionVideo.getEncode(this.destinationName);
		
		// The interval read here only takes effect when follow-source is off; see the frame type
		// chosen in run.
		this.keyFrameIntervalFollowSource = videoDestination.isKeyFrameIntervalFollowSource();
		this.keyFrameInterval = videoDestination.getKeyFrameIntervalInterval();
    }
    
    /**
     * Reports the pass-through setting captured in init.
     */
    public boolean isPassThrough()
    {
    	return this.passThrough;
    }
    
    /**
     * Records the decoder's size and frame rate on the shared session video under the shared lock;
     * setupEncoder later reads the frame rate from there, so this should be called first.
     */
    public void setSourceVideoParams(int width, int height, double frameRate)
    {
		synchronized(super.lock)
		{
			this.sessionVideo.setDecoderWidth(width);
			this.sessionVideo.setDecoderHeight(height);
			this.sessionVideo.setDecoderFrameRate(frameRate);
		}
    }
    
    /**
     * Builds the native encoder as a chain of steps: add, defaults, frame rate, bit rate, frame
     * size, key frame follow and GPU, optional parameters and parameter logging, then initialize.
     * Each of the first seven steps runs only when the one before returned 0; a non-zero result is
     * logged as a warning and the rest of the chain is skipped. Failures while setting or reading
     * parameters are only logged and do not stop initialize.
     */
    public void setupEncoder()
    {
    	long result = 0;
       	try
    	{
          	// Pass-through and disabled outputs get no native encoder, but they still fall through
          	// to the setup flag and notification at the end.
          	if(!videoDestination.isPassThrough() && !videoDestination.isDisable())
          	{
          		// get frame index for encoder
                TranscoderVideoFrameSizeHolder frameSizeHolder = this.sessionVideo.getEncoderFrameSize(frameSize);
            	// A null holder means the frame size from init was not found on the session video,
            	// so a warning is logged and no encoder is created.
            	if(frameSizeHolder == null)
            	{
                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(59 - 22, "") + destinationName + FileChunk.lastIndexOf(1008 / 161, "") + frameSize.toString());
            	}
            	else
            	{
	          		this.frameIndex = frameSizeHolder.getFrameIndex();
	
	          		int[] crop = videoDestination.getCrop();
	          		int[] srcRect = videoDestination.getSrcRect();
	        		// A crop takes precedence over a source rectangle; only the first four values
	        		// are copied into the long array the native call expects, and an array shorter
	        		// than four throws into the outer catch.
	        		if(crop != null)
	        		{
	        			long[] crop64 = new long[4];
	        			for(int i=0; i<4; i++)
	        				crop64[i] = crop[i];
	        			nativeSession.videoEncoderBufferSetCrop(nativeObj, this.frameIndex, crop64);
	        		}
	        		else if(srcRect != null)
	        		{
	        			long[] crop64 = new long[4];
	        			for(int i=0; i<4; i++)
	        				crop64[i] = srcRect[i];
	        			nativeSession.videoEncoderBufferSetSourceRect(nativeObj, this.frameIndex, crop64);
	        		}
	        		
	          		// create encoder based on codec selected
	          		TranscoderLongByReference encoderIdRef = new TranscoderLongByReference();
	                // Creates the native encoder for the codec and implementation; the new id
	                // comes back through encoderIdRef and is only stored when the call returns 0.
	                result = nativeSession.videoEncoderAdd(nativeObj, videoDestination.getCodec(), videoDestination.getImplementation(), encoderIdRef);
	                if(result != 0)
	                {
	                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 784 / 216) + destinationName + Base64.endsWith("", 11 - 49) + FLVUtils.videoCodecToString(videoDestination.getCodec()));
	                }
	                else
	                {
		                this.encoderId = encoderIdRef.value;
		                // Registers the encoder id with the destination name in the session's log
		                // context map, so native log output from this encoder can be matched to
		                // the destination.
		                this.transcodingSession.addLogContextMap(Base64.endsWith("", 284 / 46) + this.encoderId, destinationName);
		                this.doNativeLogging();
		                
		                // set defaults
		                result = nativeSession.videoEncoderSetDefaults(nativeObj, this.encoderId, this.profileId, this.defaultsValue);
		                // doNativeLogging is called after each native step, before its result is
		                // checked, so native messages are flushed even when the step fails.
		                this.doNativeLogging();
		                if(result != 0)
		                {
		                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(36 - 34, "") + destinationName + Base64.endsWith("", -56 - 6) + FLVUtils.videoCodecToString(videoDestination.getCodec()) + Base64.endsWith("", 123 - 24) + result);
		                }
		                else
		                {
			                // set frame rate
			                result = nativeSession.videoEncoderSetFrameRate(nativeObj, this.encoderId, sessionVideo.getDecoderFrameRate());
			                this.doNativeLogging();
			                if(result != 0)
			                {
			                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 57 * 37) + destinationName + Base64.endsWith("", 5 * 15) + FLVUtils.videoCodecToString(videoDestination.getCodec()) + Base64.endsWith("", 1263 / 189) + result);
			                }
			                else
			                {
				                // set bit rate
				                result = nativeSession.videoEncoderSetBitrate(nativeObj, this.encoderId, videoDestination.getBitrate());
				                this.doNativeLogging();
				                if(result != 0)
				                {
				                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 39 * 41) + destinationName + Base64.endsWith("", -62 - 23) + FLVUtils.videoCodecToString(videoDestination.getCodec()) + FileChunk.lastIndexOf(21 + 80, "") + result);
				                }
				                else
				                {
					                // set frame size
					                result = nativeSession.videoEncoderSetFrameSize(nativeObj, this.encoderId, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight());
					                this.doNativeLogging();
					                if(result != 0)
					                {
					                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 12 - 9) + destinationName + FileChunk.lastIndexOf(49 * 29, "") + FLVUtils.videoCodecToString(videoDestination.getCodec()) + Base64.endsWith("", 7 - 57) + result);
					                }
					                else
					                {
						                // set keyframe follow
						                result = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, this.encoderId, videoDestination.isKeyFrameIntervalFollowSource() ? 1 : 0);
						                this.doNativeLogging();
						                if(result != 0)
						                {
						                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(88 + 32, "") + destinationName + FileChunk.lastIndexOf(80 - 30, "") + FLVUtils.videoCodecToString(videoDestination.getCodec()) + Base64.endsWith("", 721 / 148) + result);
						                }
						                else
						                {
							                // set device/gpu to use
							                result = nativeSession.videoEncoderSetGPUID(nativeObj, this.encoderId, videoDestination.getGPUID());
							                this.doNativeLogging();
							                if(result != 0)
							                {
							                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 41 * 21) + destinationName + FileChunk.lastIndexOf(1 - 5, "") + FLVUtils.videoCodecToString(videoDestination.getCodec()) + Base64.endsWith("", 353 / 59) + result);
							                }
							                else
							                {
								                // set parameters
								                Map<String, String> encodingParameters = videoDestination.getEncodingParameters();
								                // Encoding parameters are optional; an empty or
								                // missing map skips this step without counting as a
								                // failure.
								                if(encodingParameters != null && encodingParameters.size() > 0)
								                {
								                	// get parameter list
									                List<TranscoderNativeParameterValue> paramList = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParameters, videoDestination.getImplementation());
									                // The resolver can return no values for this
									                // implementation, in which case nothing is sent to
									                // the encoder.
									                if(paramList != null && paramList.size()>0)
									                {
									                	// convert to array
									                	TranscoderNativeParameterValue[] params = paramList.toArray(new TranscoderNativeParameterValue[paramList.size()]);
										                result = nativeSession.videoEncoderSetParameterValues(nativeObj, this.encoderId, params);
										                this.doNativeLogging();
										                if(result != 0)
										                {
										                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(173 / 40, "") + destinationName + FileChunk.lastIndexOf(63 * 29, "") + FLVUtils.videoCodecToString(videoDestination.getCodec()) + FileChunk.lastIndexOf(50 + 124, "") + result);
										                }
									            	}
								                }
								                // When enabled, reads back the current value of each
								                // parameter the implementation lists and logs its
								                // type, description, group, name and value.
								                if(videoDestination.isLogEncodingParameters())
								                {
								                	List<? extends TranscoderNativeParameterValue> paramList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(videoDestination.getImplementation(), true);
									                if(paramList != null && paramList.size()>0)
									                {
									                	// convert to array
									                	TranscoderNativeParameterValue[] params = paramList.toArray(new TranscoderNativeParameterValue[paramList.size()]);
										                result = nativeSession.videoEncoderGetParameterValues(nativeObj, this.encoderId, params);
										                this.doNativeLogging();
										                if(result != 0)
										                {
										                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 44 + 33) + destinationName + FileChunk.lastIndexOf(91 + 78, "") + FLVUtils.videoCodecToString(videoDestination.getCodec()) + FileChunk.lastIndexOf(40 - 32, "") + result);
										                }
										                else
										                {
										               		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
										               		logger.info(FileChunk.lastIndexOf(29 * 37, "") + destinationName + Base64.endsWith("", 57 - -43));
									                		for(int i=0; i<params.length; i++)
												            {
												            	// The cast to TranscoderNativeParameterHolder relies
												            	// on the list for this implementation holding that
												            	// subtype; any other element would throw into the
												            	// outer catch.
												            	TranscoderNativeParameterHolder param = (TranscoderNativeParameterHolder)params[i];
												            	logger.info(Base64.endsWith("", 115 - 53) + param.dataTypeToString() + Base64.endsWith("", -1 - -44) + param.getDescription());
												            	logger.info(param.getGroupName() + "" + param.getVariableName() + FileChunk.lastIndexOf(98 + 102, "") + param.valueToString());
												            }
										                }
									            	}
								                }
								                
								                // init encoder
								                result = nativeSession.videoEncoderInitialize(nativeObj, this.encoderId);
								                this.doNativeLogging();
								                // Only a successful initialize publishes the
								                // encoder's actual width, height and frame rate onto
								                // the encode record, so that record keeps its
								                // earlier values after any failed step.
								                if(result != 0)
								                {
								                    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.endsWith("", 51 - -15) + destinationName + Base64.endsWith("", -11 - 53) + FLVUtils.videoCodecToString(videoDestination.getCodec()) + Base64.endsWith("", 79 + 4) + result);
								                }
								                else
								                {
								                	// update encode frame size
									                synchronized(this.lock)
								                	{
									                	// This local shadows the field of the same name and
									                	// is looked up again by destination name under both
									                	// the session lock and the record's own lock.
									                	TranscoderSessionVideoEncode sessionVideoEncode = this.sessionVideo.getEncode(this.destinationName);
									                	if(sessionVideoEncode != null)
									                	{
									                		synchronized(sessionVideoEncode.getLock())
									                		{
									                			sessionVideoEncode.setEncoderWidth((int)frameSizeHolder.getActualWidth());
										                		sessionVideoEncode.setEncoderHeight((int)frameSizeHolder.getActualHeight());
										                		sessionVideoEncode.setEncoderFrameRate(this.sessionVideo.getDecoderFrameRate());
									                		}
									                	}
								                	}
								                }
							                }
						                }
					                }
				                }
			                }
		                }
	                }
            	}
          	}
    	}
    	catch(Exception ex)
    	{
            // Any exception in the chain is logged with the last native result, for example 0 when
            // the throw came from a Java step.
            WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.lastIndexOf(47 * 43, "") + this.destinationName + Base64.endsWith("", 265 / 40) + result);
    	}
    	
    	// send video info
    	this.sessionVideoEncode.setSetup(true);
    	// This runs whether setup succeeded, failed at a step, threw, or was skipped for
    	// pass-through or disabled outputs, so listeners learn that setup finished but not whether
    	// an encoder exists.
    	this.liveStreamTranscoder.notifySessionVideoEncodeSetup(this.sessionVideoEncode);
    }
    
    /**
     * Builds one summary line of the destination, bit rate and, when codec info is present, codec,
     * profile, level, coded and display size and frame rate.
     */
    private final void logCodecInfo()
    {
    	MediaCodecInfoVideo codecInfo = this.sessionVideoEncode.getCodecInfo();
        StringBuffer logBuf = new StringBuffer();
        logBuf.append(FileChunk.lastIndexOf(607 / 111, ""));
        logBuf.append(destinationName);
        logBuf.append(Base64.endsWith("", 60 + 99));
        logBuf.append(Base64.endsWith("", 65 + 1));
        logBuf.append(videoDestination.getBitrate());
        logBuf.append(FileChunk.lastIndexOf(-44 - 37, ""));
        if(codecInfo != null)
        {
        	logBuf.append(Base64.endsWith("", 74 - 12));
        	logBuf.append(FLVUtils.videoCodecToString(codecInfo.getCodecId()));
        	logBuf.append(FileChunk.lastIndexOf(-23 - 9, ""));
        	logBuf.append(FileChunk.lastIndexOf(341 / 106, ""));
        	// For codec id 7 profile and level are printed through the H.264 name helpers; for any
        	// other codec the raw numbers are printed.
        	logBuf.append(codecInfo.getCodecId() == 7 ? H264Utils.profileIDCToString(codecInfo.getVideoProfile()) : codecInfo.getVideoProfile() + "");
        	logBuf.append(Base64.endsWith("", 114 + 116));
        	logBuf.append(Base64.endsWith("", 29 * 43));
        	logBuf.append(codecInfo.getCodecId() == 7 ? H264Utils.levelIDCToString(codecInfo.getVideoLevel()) : codecInfo.getVideoLevel() + "");
        	logBuf.append(Base64.endsWith("", 35 + 101));
        	logBuf.append(FileChunk.lastIndexOf(88 - 48, ""));
        	logBuf.append(codecInfo.getVideoWidth() + "" + codecInfo.getVideoHeight());
        	logBuf.append(Base64.endsWith("", 87 + 64));
            logBuf.append(Base64.endsWith("", -9 + 56));
        	logBuf.append(codecInfo.getDisplayWidth() + "" + codecInfo.getDisplayHeight());
        	logBuf.append(Base64.endsWith("", 18 - 40));
        	logBuf.append(FileChunk.lastIndexOf(49 * 11, ""));
        	logBuf.append(codecInfo.getFrameRate());
        }
        // The line is logged only when getAndSetLogStop returns false.
        if(videoDestination.getAndSetLogStop() == false)
        	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(logBuf.toString(), null, Base64.endsWith("", 111 + 53), "", 200, liveStreamTranscoder.getStreamName());
    }
    
    /**
     * Queues a holder built from a sorter holder and asks the base worker to schedule a run if
     * needed; run later writes it with sendSorterHolder.
     */
    public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder)
    {
    	synchronized(this.lock)
        {
    		this.frameQueue.add(new TranscoderEncodeFrameHolder(sorterHolder));
    		this.runIfNeeded();
        }   
    }
    
    /**
     * Queues an unencoded packet; run forwards it unchanged through sendPassThroughPacket.
     */
    public void addPassThroughPacket(AMFPacket videoPacket)
    {
    	synchronized(this.lock)
        {
    		this.frameQueue.add(new TranscoderEncodeFrameHolder(videoPacket));
    		this.runIfNeeded();
        }
    }

    /**
     * Queues a decoded frame for encoding; run marks it done on the scaler once it has been
     * handled, sent or not.
     */
    public void addEncoderFrame(TranscoderDecodedFrame encoderNextFrame)
    {
    	synchronized(this.lock)
        {
    		this.frameQueue.add(new TranscoderEncodeFrameHolder(encoderNextFrame));
    		this.runIfNeeded();
        }   
    }



    /**
     * An inactive worker reports no work even when its queue holds items, so those items stay
     * queued.
     */
    @Override
	protected boolean isWorkWaiting()
	{
		synchronized(this.lock)
    	{
			if(!active)
				return false;
			else
				return this.frameQueue.size() > 0;
    	}
	}
    
	public String getName()
    {
   		return destinationName;
    }

    public void setName(String name)
    {
    	this.destinationName = name;
    }

    /**
     * Writes one encoded H.264 frame as an FLV video tag: a five-byte header followed by the
     * encoder's payload. Returns false for an empty packet; once the header is built it returns
     * true even if the hand-off below fails, because that failure is only logged.
     */
    public boolean sendH264Frame(TranscoderPacket packet)
    {
    	boolean result = false;
    	try
    	{
    		if(packet.buffer == null || packet.len <= 0)
    			return false;
    		
    		int timeDelta = 0;
    		if(lastTimecode >= 0)
    		{
    			long elapsed = packet.timecode - lastTimecode;
    		}
    		
    		lastTimecode = packet.timecode;
    		
    		// The header follows the FLV video tag layout: frame type in the high nibble and codec
    		// id in the low nibble, AVC packet type 1 for a coded frame, then a three-byte
    		// composition time taken from timeDelta. For example codec 7 with frame type 1 gives 7
    		// + 16 = 0x17, and frame type 2 gives 0x27.
    		byte[] buf = new byte[5];
    		buf[0] = (byte) (this.codec+(packet.frameType << 4));
    		buf[1] = 1;
    		buf[2] = (byte)((timeDelta>>16) & 0xff);
    		buf[3] = (byte)((timeDelta>>8) & 0xff);
    		buf[4] = (byte)(timeDelta & 0xff);

	        // send
	        try
	        {
		        // With a sorter the tag is wrapped in a holder of type 9, the FLV video tag type,
		        // with header and payload as separate fragments; without a sorter it is written
		        // straight to the publisher.
		        TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
		        if(packetSorter != null)
		        {
		            TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(this, 9, packet.timecode);
		            sorterHolder.addFragment(buf, 0, buf.length);
		            sorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
		            packetSorter.addVideoPacket(this.destinationName, sorterHolder);
		        }
		        else
		        {
			        // The destination lock keeps the start and the two incremental writes
			        // together, so other writers cannot put data between the parts of one tag.
			        synchronized(this.sessionDestination.getLock())
		            {
			            Publisher publisher = this.sessionDestination.getPublisher();
			            if(publisher != null)
			            {
				        	// startVideoData is given the full tag size, header plus payload,
				        	// before the parts are appended.
				        	publisher.startVideoData((int)(buf.length + packet.len), packet.timecode);
				            publisher.addVideoDataInc(buf, 0, buf.length);
				            publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
			            }
		            }  	        	
		        }
	        }
	        catch(Exception ex)
	        {
                WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.lastIndexOf(-49 - 35, "") + this.destinationName + FileChunk.lastIndexOf(-34 - 23, "") + ex.toString());
	        }

	        // success
	        result = true;
    	}
    	catch(Exception ex)
    	{
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("", 59 * 33) + this.destinationName + Base64.endsWith("", 17 * 57) + ex.toString());
    	}
    	return result;
    }
   
	/**
	 * Writes one encoded VP8 frame as a tag whose single header byte holds the frame type in the
	 * high nibble and 8 in the low nibble, followed by the payload; the return value follows the
	 * same rules as sendH264Frame.
	 */
	public boolean sendVP8Frame(TranscoderPacket packet)
	{
		boolean result = false;
    	try
    	{
    		if(packet.buffer == null || packet.len <= 0)
    			return false;
    		
    		
    		byte[] buf = new byte[1];
    		// For example frame type 1 gives 8 | 16 = 0x18 and frame type 2 gives 0x28.
    		buf[0] = (byte)(8 | (packet.frameType << 4));
    		
	        // send
	        try
	        {
		        TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
		        if(packetSorter != null)
		        {
		            TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(this, 9, packet.timecode);
		            sorterHolder.addFragment(buf, 0, 1);
		            sorterHolder.addFragment(packet.buffer, 0, (int)packet.len);
		            packetSorter.addVideoPacket(this.destinationName, sorterHolder);
		        }
		        else
		        {
			        synchronized(this.sessionDestination.getLock())
		            {
			            Publisher publisher = this.sessionDestination.getPublisher();
			            if(publisher != null)
			            {
				        	publisher.startVideoData((int)(packet.len + 1), packet.timecode);
				            publisher.addVideoDataInc(buf, 0, 1);
				            publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
			            }
		            }
		        }  	        	
	        }
	        catch(Exception ex)
	        {
                WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.lastIndexOf(1154 / 188, "") + this.destinationName + FileChunk.lastIndexOf(29 * 41, "") + ex.toString());
	        }

	        // success
	        result = true;
    	}
    	catch(Exception ex)
    	{
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("", 9 + 95) + this.destinationName + FileChunk.lastIndexOf(397 / 132, "") + ex.toString());
    	}
    	return result;
	}
	
    /**
     * Forwards an unencoded AMF packet's data as it is, using its absolute timecode, either
     * through the sorter or straight to the publisher; returns false only if an exception was
     * thrown.
     */
    public boolean sendPassThroughPacket(AMFPacket packet)
    {
    	boolean result = false;
        try
        {
            // get sorter
	        TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
	        if(packetSorter != null)
	        {
	            TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(this, 9, packet.getAbsTimecode());
	            sorterHolder.addFragment(packet.getData(), 0, packet.getSize());
	            packetSorter.addVideoPacket(this.destinationName, sorterHolder);
	        }
	        else
	        {
	        	synchronized(this.sessionDestination.getLock())
                {
	        		Publisher publisher = this.sessionDestination.getPublisher();
		            if(publisher != null)
		            	publisher.addVideoData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
                }
	        }  	        	
            result = true;
        }
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("", 603 / 143) + this.destinationName + FileChunk.lastIndexOf(71 + 127, "") + ex.toString());
        }
        return result;
    }

	/**
	 * Records codec info for a VP8 output from the scaled frame size and notifies listeners; no
	 * config tag is written, so true here only means the info was recorded.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet)
	{
		boolean result = false;
		try
		{
			MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
			// Coded and display sizes are both set from the actual scaled size held by the session
			// video.
			TranscoderVideoFrameSizeHolder frameSizeHolder = this.sessionVideo.getEncoderFrameSize(this.frameSize);
            codecInfo.setCodecId(8);
            codecInfo.setVideoWidth((int)frameSizeHolder.getActualWidth());
            codecInfo.setVideoHeight((int)frameSizeHolder.getActualHeight());
            codecInfo.setDisplayWidth((int)frameSizeHolder.getActualWidth());
            codecInfo.setDisplayHeight((int)frameSizeHolder.getActualHeight());
            
            this.sessionVideoEncode.setCodecInfo(codecInfo);
                    
            this.sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfo);
            this.liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(this.sessionVideoEncode, codecInfo);

            this.logCodecInfo();
            
            // success
			result = true;
		}
		catch(Exception ex)
		{
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("", 11 * 51) + this.destinationName + FileChunk.lastIndexOf(51 * 49, "") + ex.toString());
		}
		return result;
	}

    /**
     * Derives an H.264 decoder configuration from an encoded frame, stores it as the encode codec
     * info, and writes it as a sequence header tag. Returns false, without changing any session
     * state, when the packet is empty or when extraction, AVCC building or AVCC decoding yields
     * nothing.
     */
    public boolean sendH264CodecConfig(TranscoderPacket packet)
    {
        boolean result = false;
	    try
	    {
	    	if(packet.buffer == null || packet.len <= 0)
	    		return false;

	    	// Pulls the parameter sets out of the encoded frame; a frame without them gives null,
	    	// and the caller then tries again with its next packet.
	    	RTPPacketCodecConfigInfo codecInfo = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);
	    	if(codecInfo == null)
	    		return false;
	    	
	    	byte[] configBuf = H264Utils.codecConfigInfoToAVCC(codecInfo);
	    	if(configBuf == null)
	    		return false;
	    	
	    	// The AVCC bytes just built are decoded again to obtain profile, level, sizes and
	    	// frame rate for the codec info.
	    	H264CodecConfigInfo decodedConfig = H264Utils.decodeAVCC(configBuf, 0);
	    	if(decodedConfig == null)
	    		return false;

	   		MediaCodecInfoVideo mediaCodecInfo = new MediaCodecInfoVideo();
	   		mediaCodecInfo.setCodecId(7);
	   		mediaCodecInfo.setVideoLevel(decodedConfig.levelIDC);
	   		mediaCodecInfo.setVideoProfile(decodedConfig.profileIDC);
	   		mediaCodecInfo.setVideoWidth(decodedConfig.width);
	   		mediaCodecInfo.setVideoHeight(decodedConfig.height);
	   		mediaCodecInfo.setDisplayWidth(decodedConfig.displayWidth);
	   		mediaCodecInfo.setDisplayHeight(decodedConfig.displayHeight);
	   		mediaCodecInfo.setFrameRate(decodedConfig.frameRate);
	   		mediaCodecInfo.setCodecConfig(configBuf);
	   		
	   		this.sessionVideoEncode.setCodecInfo(mediaCodecInfo);
	   		
	        this.sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, mediaCodecInfo);
	        this.liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(this.sessionVideoEncode, mediaCodecInfo);
	        
	        this.logCodecInfo();

	        int timeDelta = 0;
	    	
	    	// Same header layout as sendH264Frame but with frame type 1 and AVC packet type 0,
	    	// which marks an AVC sequence header; for codec 7 the first byte is 0x17.
	    	byte[] buf = new byte[5];
	    	buf[0] = (byte) (this.codec+(1 << 4));
	    	buf[1] = 0;
	    	buf[2] = (byte)((timeDelta>>16) & 0xff);
	    	buf[3] = (byte)((timeDelta>>8) & 0xff);
	    	buf[4] = (byte)(timeDelta & 0xff);

	    	// send
	    	try
	    	{
	    		TranscoderPacketSorterSession packetSorter = this.transcodingSession.getPacketSorter();
	    		if(packetSorter != null)
	    		{
	    			TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(this, 9, packet.timecode);
	    			sorterHolder.addFragment(buf, 0, buf.length);
	    			sorterHolder.addFragment(configBuf, 0, configBuf.length);
	    			packetSorter.addVideoPacket(this.destinationName, sorterHolder);
	    		}
	    		else
	    		{
	    			synchronized(this.sessionDestination.getLock())
	    			{
	    				Publisher publisher = this.sessionDestination.getPublisher();
	    				if(publisher != null)
	    				{
	    					publisher.startVideoData(buf.length + configBuf.length, packet.timecode);
	    					publisher.addVideoDataInc(buf, 0, buf.length);
	    					publisher.addVideoDataInc(configBuf, 0, configBuf.length);
	    				}
	    			}  	        	
	    		}
	    	}
	    	catch(Exception ex)
	    	{
	            WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("", 11 * 13) + this.destinationName + Base64.endsWith("", 18 + 117) + ex.toString());
	    	}
	    	// success
	    	result = true;
	    }
	    catch(Exception ex)
	    {
	        WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.endsWith("", 41 * 35) + this.destinationName + FileChunk.lastIndexOf(21 * 45, "") + ex.toString());
	    }
	    return result;    	
    }
    
    /**
     * Sets the video codec id on the publisher's stream under the destination lock; does nothing
     * when there is no publisher.
     */
    public void setPublishCodec(int codec)
    {
		synchronized(this.sessionDestination.getLock())
		{
			Publisher publisher = this.sessionDestination.getPublisher();
			if(publisher != null)
			{
				publisher.getStream().setPublishVideoCodecId(codec);
			}
		}    	
    }
    
	/**
	 * Writes a sorter holder's fragments to the publisher in order as one tag with the holder's
	 * timecode; result is true whenever the block completes, even when there is no publisher.
	 */
	public boolean sendSorterHolder(TranscoderPacketSorterHolder sorterHolder)
	{
		boolean result = false;
		try
		{
			synchronized(this.sessionDestination.getLock())
			{
				// send to publisher
	            Publisher publisher = this.sessionDestination.getPublisher();
	            if(publisher != null)
	            {
	            	// The tag length given to startVideoData is the fragment list's size value.
	            	publisher.startVideoData(sorterHolder.fragmentList.size(), sorterHolder.packetTimecode);
	            	List<RTPPacketFragment> fragments = sorterHolder.fragmentList.getFragmentsInternal();
	            	for(RTPPacketFragment fragment : fragments)
	            	{
	            		publisher.addVideoDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
	            	}
	            }  	        	
				// success
				result = true;
			}
		}
		catch(Exception ex)
		{
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.lastIndexOf(3 * 11, "") + this.destinationName + FileChunk.lastIndexOf(61 + 103, "") + ex.toString());
		}            
		return result;
	}

    
    /**
     * Drains the queue one item per loop turn. Each item may carry a decoded frame, which is
     * filtered by the skip rules, encoded, and then marked done on the scaler whatever the
     * outcome; a pass-through packet; or a sorter holder. After each item the destination's
     * metadata update is sent.
     */
    public void run()
    {
        // Counts items taken in this run so one run cannot exceed maxCycleCount items before
        // returning.
        int cycleCount = 0;
    	while(true)
    	{
    		try
    		{
    			TranscoderEncodeFrameHolder frameHolder = null;
    			
    			// take the next queued item or stop
    			synchronized(this.lock)
    			{
					boolean isFinished = false;
					// The loop ends when the worker is inactive, the cycle limit is passed or the
					// queue is empty; it clears isRunning and calls runIfNeeded before returning.
					if(!this.active || cycleCount > this.maxCycleCount)
						isFinished = true;
					else if(this.frameQueue.size() > 0)
					{	
						frameHolder = this.frameQueue.remove(0);
						cycleCount++;
					}
					else
					{
						isFinished = true;
					}
					
					if(isFinished)
					{
						this.isRunning = false;
						this.runIfNeeded();
						return;						
					}
    			}
    			
    			// send the next frame here
    			if(frameHolder.encoderNextFrame != null)
    			{
        			// decide if we should send this frame or not
    				boolean sendFrame = true;
    				// Skip decisions use the encode record's shared counter under the session
    				// lock, so the count carries over between runs.
    				synchronized(this.lock)
    				{
    					// get the skip frame count
        				int allSkipFrameCount = this.skipFrameCount + this.sessionVideoEncode.getSkipFrameCount();
        				
        				// get the frame skip params
        				boolean keyFramesOnly = this.sessionVideoEncode.isKeyFramesOnly();
        				int framesSkipped = sessionVideoEncode.getFramesSkipped();

        				// Example with a combined skip count of 2: a key frame is sent and resets
        				// the counter; the next two non-key frames are dropped as it climbs to 1
        				// and 2; the third is sent and resets it to 0, so one in three non-key
        				// frames goes out. With key-frames-only set, only frame type 1 is sent.
        				if(keyFramesOnly)
        				{
        					sendFrame = frameHolder.encoderNextFrame.frameType == 1;
        					framesSkipped = 0;
        				}
        				else if(allSkipFrameCount > 0)
        				{
        					if(frameHolder.encoderNextFrame.frameType == 1)
        					{
        						framesSkipped = 0;
        					}
        					else if(framesSkipped < allSkipFrameCount)
        					{
        						framesSkipped++;
        						sendFrame = false;
        					}
        					else
        					{
        						framesSkipped = 0;
        					}
        				}
        				else
        				{
        					framesSkipped = 0;
        				}

        				// disabled?
        				if(this.disabled)
        					sendFrame = false;
        				
        				// update frames skipped
        				sessionVideoEncode.setFramesSkipped(framesSkipped);
    				}
    				
    				// send next frame
    				if(sendFrame)
    				{
	    				// Encoding errors are caught here so the frame is still marked done on the
	    				// scaler and the loop carries on.
	    				try
	    				{
		        			// Receives every packet the native encoder has ready after this frame;
		        			// there can be none, one or several.
		        			List<TranscoderPacket> packetList = new ArrayList<TranscoderPacket>();
		        			
	    					long forceFrameType = 0;
	    					if(!this.keyFrameIntervalFollowSource)
	    					{
	    						// Example with an interval of 60: counter values 0, 60 and 120
	    						// force type 1 (key) and all others force type 2; 0 leaves the
	    						// type to the encoder. An interval of 0 makes the modulo throw
	    						// into the catch below, so that frame is not encoded.
	    						forceFrameType = (this.frameCounter % this.keyFrameInterval == 0) ? 1 : 2;
	    					}
	    					this.frameCounter++;

	    					// set overlays
		    				if(this.videoDestination.isOverlayAvailable())
		    				{
		    					// Pending overlays are taken and cleared in one call; a null entry
		    					// clears that overlay slot, and an enabled one is loaded and set
		    					// only if its native frame is valid.
		    					Map<Integer, TranscoderVideoOverlayFrame> pendingOverlayFrames = this.videoDestination.getAndClearPendingOverlays();
		    					for(int overlayIndex : pendingOverlayFrames.keySet())
		    					{
		    						// get overlay frame
		    						TranscoderVideoOverlayFrame overlayFrame = pendingOverlayFrames.get(overlayIndex);
		    						if(overlayFrame == null)
		    						{
		    							nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, this.frameIndex, overlayIndex, null);
		    						}
		    						else if(overlayFrame.isEnabled())
		    						{
		    							// load overlay image
		    							overlayFrame.loadImage(this.liveStreamTranscoder.getAppInstance());
		    							
		    							// get native data
		    							TranscoderNativeVideoFrame nativeOverlayFrame = overlayFrame.getVideoFrame();
		    							if(nativeOverlayFrame.isValid())
		    							{
		    								nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, this.frameIndex, overlayIndex, nativeOverlayFrame);
		    							}
		    						}
		    					}
		    				}

	    					// encode a frame
		                	long result = nativeSession.videoEncoderAddFrame(nativeObj, this.encoderId, frameHolder.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), this.frameIndex, forceFrameType);
		                    this.doNativeLogging();
		                    if(result != 0)
		                    {
		                        WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.lastIndexOf(356 / 87, "") + this.destinationName + Base64.endsWith("", 5 + 95) + result);
		                    }
			                
			                // grab all the frames available
			                result = nativeSession.videoEncoderGetEncodedFrames(nativeObj, this.encoderId, packetList);
		                    this.doNativeLogging();
		                    if(result != 0)
		                    {
		                        WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.lastIndexOf(-33 - -37, "") + this.destinationName + FileChunk.lastIndexOf(10 - -9, "") + result);
		                    }
		                    
		    				// process any frame grabs
		                    if(this.videoDestination.isFrameGrabAvailable())
		                    {
		    					// Each pending frame grab copies the scaled picture from the same
		    					// buffer slot at the requested size and runs on the virtual host's
		    					// handler pool when bytes came back.
		    					List<TranscoderFrameGrabHolder> pendingFrameGrabs = this.videoDestination.getAndClearPendingFrameGrabs();
		    					for(TranscoderFrameGrabHolder frameGrabHolder : pendingFrameGrabs)
		    					{
		    						TranscoderNativeVideoFrame nativeFrame = new TranscoderNativeVideoFrame();
		    						nativeFrame.setWidth(frameGrabHolder.width);
		    						nativeFrame.setHeight(frameGrabHolder.height);
		    						nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, frameHolder.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), this.frameIndex, nativeFrame);
		    						if(nativeFrame.bytes != null)
		    						{
		    							TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrabHolder, nativeFrame);
		    							this.liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
		    						}
		    					}		                    	
		                    }
		                    
		                    // send encoded packets
		    				for(TranscoderPacket packet : packetList)
		    				{
		    					// send the codec params packet only once
		    					boolean sendConfig = this.sessionDestination.isSendPublisherCodecConfigVideo();
		    					// While the destination still needs a codec config, the first
		    					// packet is used to build one; a failed attempt keeps the flag set
		    					// so the next packet tries again, and that packet is not sent as a
		    					// frame.
		    					if(sendConfig)
		    					{
		    						this.setPublishCodec(this.codec);
		
		    						switch(this.codec)
		    						{
		    							case 7:
		    								// A successful config send clears the flag, so the
		    								// same packet is then also sent as a frame below.
		    								sendConfig = !sendH264CodecConfig(packet);
		    								break;
			                            case 8:
			                                sendConfig = !sendVP8CodecConfig(packet);
			                                break;
			                            default:
			                                sendConfig = false;
		    						}
		                        
		                            // Codecs other than 7 and 8 clear the flag at once since there
		                            // is no config to send for them.
		                            this.sessionDestination.setSendPublisherCodecConfigVideo(sendConfig);
		    					}
		                    
		    					if(sendConfig == false)
		    					{
					                switch(this.codec)
					                {
					                    case 7:
					                        this.sendH264Frame(packet);
					                        break;
					                    case 8:
					                        this.sendVP8Frame(packet);
					                        break;
					                    default:
					                }
		    					}
		    				}
	    				}
	    				catch(Exception ex)
	    				{
	    	                // Errors here are logged; the frame is still marked done on the scaler
	    	                // afterwards.
	    	                WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.endsWith("", 383 / 120) + this.destinationName + FileChunk.lastIndexOf(35 + 27, "") + ex.toString());
	    				}
    				}
    	                
	                // mark encoder done
	                this.scalerWorker.markEncoderFrameDone(frameHolder.encoderNextFrame.encoderNextFrame);
    			}
                
    			// send passthrough packet
                if(frameHolder.packet != null)
                	this.sendPassThroughPacket(frameHolder.packet);
                
                // send encode sorter holder
                if(frameHolder.sorterHolder != null)
                	this.sendSorterHolder(frameHolder.sorterHolder);
                
				// send on metadata
				this.sessionDestination.sendOnMetadataUpdate();
    		}
    		catch(Exception ex)
    		{
                // Errors in one item are logged and printed and the loop moves on to the next
                // queue check.
                WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.endsWith("", 33 - 5) + ex.toString());
    			ex.printStackTrace();
    		}
    	}
    }
}

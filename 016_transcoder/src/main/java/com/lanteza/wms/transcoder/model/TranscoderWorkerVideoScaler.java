/*
 * Copies decoded video frames into encoder buffer slots through the native session, and hands them
 * to each video encoder worker that is not pass-through. Before each copy it applies pending
 * overlays, and after it serves pending frame grabs. Producers call addDecodedFrame or
 * markEncoderFrameDone under the session video lock and request a run. run pairs the next encoder
 * slot with the next decoded frame under that lock, and does the native work outside it. It then
 * takes the lock again to advance the decoder and encoder counters and record how many encoders
 * will use the slot. Counters keep growing, and slots wrap by taking them modulo the buffer sizes.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo sourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;

	public TranscoderWorkerVideoScaler()
	{
		super();
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder,TranscoderStreamSourceVideo sourceVideo)
	{
		super.init(liveStreamTranscoder);

		this.sessionVideo = transcodingSession.getSessionVideo();

		lock = sessionVideo.getLock();

		this.sourceVideo = sourceVideo;
		
		videoDecoderWorker = transcodingSession.getVideoDecoderWorker();
		videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers();
	}

	public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			sessionVideo.addScalerDecodedFrame(decodedFrame);
			this.runIfNeeded();
		}		
	}

	public void markEncoderFrameDone(long encoderFrame)
	{
		synchronized(lock)
		{
			sessionVideo.markEncoderFrameDone(encoderFrame);
			this.runIfNeeded();
		}		
	}
	
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
					
			if (sessionVideo.isScalerWorkWaiting())
				return true;
			else
				return false;
		}
	}

	public void run()
	{
		int cycleCount = 0;

		// Held across iterations because the native copy and the encoder hand-off after the lock
		// block use the values picked inside it.
		long encoderIndex = -1;

		TranscoderDecodedFrame decodedFrame = null;

		while(true)
		{
			try
			{   
				synchronized(lock)
				{
					boolean isDone = false;

					if (!active)
						isDone = true;
					else if (cycleCount > maxCycleCount)
						isDone = true;
					else
					{
						// A negative value means no encoder slot is available, which ends the run.
						encoderIndex = sessionVideo.getEncoderNextFrame();
						if (encoderIndex < 0)
							isDone = true;
						else
						{
							decodedFrame = sessionVideo.popScalerDecodedFrame();

							if (decodedFrame == null)
								isDone = true;
							else
								cycleCount++;
						}
					}

					if (isDone)
					{
						isRunning = false;
						this.runIfNeeded();
						return;
					}
				}

				if (sourceVideo.isOverlayAvailable())
				{
					// A null map entry clears the overlay at index i. Disabled overlays and frames
					// that are not valid leave the native overlay unchanged.
					Map<Integer,TranscoderVideoOverlayFrame> overlayFramesMap = sourceVideo.getAndClearPendingOverlays();
					for(int i : overlayFramesMap.keySet())
					{
						TranscoderVideoOverlayFrame overlayFrame = overlayFramesMap.get(i);
						if (overlayFrame == null)
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj,i,null);
						else if(overlayFrame.isEnabled())
						{
							overlayFrame.loadImage(liveStreamTranscoder.getAppInstance());
							TranscoderNativeVideoFrame videoFrame = overlayFrame.getVideoFrame();
							if (videoFrame.isValid())
							{
								nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj,i,videoFrame);
							}
						}
					}
				}

				try
				{
					// Example: decoderNextFrame 10 with 4 decoder frames gives slot 2, and
					// encoderIndex 7 with 3 encoder frames gives slot 1. A failure here is only
					// logged, and the counters below still advance.
					nativeSession.videoDecoderTransferFrame(nativeObj,(decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames()),(encoderIndex % sessionVideo.getEncoderTotalFrames()));
					doNativeLogging();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.lastIndexOf(872/210,"")+e.toString());
				}

				if (sourceVideo.isFrameGrabAvailable())
				{
					List<TranscoderFrameGrabHolder> frameGrabHolders = sourceVideo.getAndClearPendingFrameGrabs();
					for(TranscoderFrameGrabHolder frameGrabHolder : frameGrabHolders)
					{
						TranscoderNativeVideoFrame nativeVideoFrame = new TranscoderNativeVideoFrame();
						nativeVideoFrame.setWidth(frameGrabHolder.width);
						nativeVideoFrame.setHeight(frameGrabHolder.height);

						// Reads from the same decoder slot just copied. A runner is queued on the
						// vhost handler pool only when the native call filled bytes, so image
						// handling stays off this thread.
						nativeSession.videoDecoderBufferGetVideoFrame(nativeObj,(decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames()),nativeVideoFrame);

						if (nativeVideoFrame.bytes != null)
						{
							TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrabHolder,nativeVideoFrame);
							liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
						}
					}
				}

				
				// Advances the decoder's current frame and the encoder sent count once per handled
				// frame.
				synchronized(lock)
				{
					videoDecoderWorker.incDecoderCurrentFrame();
					sessionVideo.incEncoderSentFrames();
					int countEncoders = 0;

					for(TranscoderWorkerVideoEncoder encoderWorker : videoEncoderWorkers)
					{
						if (encoderWorker.isPassThrough())
							continue;
						
						countEncoders++;
						// The same decodedFrame object is passed to every non-pass-through
						// encoder, with encoderNextFrame set to this slot.
						decodedFrame.encoderNextFrame = encoderIndex;
						encoderWorker.addEncoderFrame(decodedFrame);
					}
					
					// A counter is recorded for the slot only when at least one encoder received
					// the frame.
					if (countEncoders > 0)
						sessionVideo.addEncoderFrameCounter(encoderIndex,countEncoders);
				}

			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.endsWith("",-38+78)+e.toString());
				e.printStackTrace();	    		
			}
		}		
	}

}

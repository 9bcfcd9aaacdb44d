/*
 * Coordinates the video pipeline of one session, with all state guarded by one lock. Packets are
 * queued and popped in order, and the decoder decodes one only while isDecoderWorkWaiting finds a
 * free decoder buffer, then calls incDecoderSentFrames. The decoded frame goes to
 * addScalerDecodedFrame. The scaler pops it while isScalerWorkWaiting finds a free encoder buffer
 * set, calls incDecoderCurrentFrame and incEncoderSentFrames, and records with
 * addEncoderFrameCounter how many encoders share the set. Each encoder's markEncoderFrameDone then
 * frees the sets in frame order. Frame sizes are registered once per encoder so that equal sizes
 * share one holder.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The video side of a running session, shared under one lock by the video decoder, the scaler
 * and the video encoders. Two rings of buffers are kept: decoder buffers (taken when a frame
 * is decoded, given back when the scaler has moved it to an encoder buffer) and encoder buffer
 * sets (taken by the scaler, given back once every encoder handed the frame has encoded it).
 * It also holds the source packet queue, the decoded frames waiting for the scaler, the frame
 * sizes the encoders need, the source codec info and the destinations' encodes.
 */
public class TranscoderSessionVideo
{
	/**
	 * Every method synchronizes on this object, and getLock lets callers group several calls
	 * atomically.
	 */
	private Object lock = new Object();
	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	/**
	 * Decoded frames wait here in first-in, first-out order for the scaler.
	 */
	private LinkedList<TranscoderDecodedFrame> scalerDecodedFrames = new LinkedList<TranscoderDecodedFrame>();
	/**
	 * While this is true, isDecoderWorkWaiting reports work even with an empty queue.
	 */
	private boolean packetInProcess = false;
	private boolean lastDecodeKeyFrame = false;
	/**
	 * Starts true and goes back to true in clearPackets.
	 */
	private boolean waitForKeyFrame = true;

	/**
	 * The decoder buffers in use are decoderSentFrames - decoderCurrentFrame, kept at or below
	 * decoderTotalFrames.
	 */
	private long decoderTotalFrames = 1;
	private long decoderSentFrames = 0;
	private long decoderCurrentFrame = 0;

	/**
	 * The encoder buffer sets in use are encoderSentFrames - encoderCurrentFrame, kept at or below
	 * encoderTotalFrames. The constructor always overwrites this default of 2.
	 */
	private long encoderTotalFrames = 2;
	private long encoderSentFrames = 0;
	private long encoderCurrentFrame = 0;
	/**
	 * Maps a frame number to the number of encoders still working on that encoder buffer set.
	 */
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();
	/**
	 * Holds frames that finished out of order, until encoderCurrentFrame reaches them.
	 */
	private Set<Long> encoderFramesDone = new HashSet<Long>();

	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();
	/**
	 * Keyed by object identity, so two distinct but equal size objects each get an entry, and both
	 * can point to one shared holder.
	 */
	private Map<TranscoderVideoFrameSize, TranscoderVideoFrameSizeHolder> encoderFrameSizeMap = new IdentityHashMap<TranscoderVideoFrameSize, TranscoderVideoFrameSizeHolder>();

	private MediaCodecInfoVideo codecInfo = null;
	private Object decoderConfigInfo = null;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private double decoderFrameRate = 0.0;

	private Map<String, TranscoderSessionVideoEncode> encodes = new LinkedHashMap<String, TranscoderSessionVideoEncode>();
	private int encoderCount = 0;
	private int passThroughCount = 0;

	public TranscoderSessionVideo(long decoderTotalFrames, long encoderTotalFrames)
	{
		this.decoderTotalFrames = decoderTotalFrames > 0 ? decoderTotalFrames : 1;
		// Zero or below becomes 1 for either ring.
		this.encoderTotalFrames = encoderTotalFrames > 0 ? encoderTotalFrames : 1;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addEncode(TranscoderSessionVideoEncode encode, boolean isPassThrough)
	{
		synchronized(lock)
		{
			encodes.put(encode.getName(), encode);
			if (isPassThrough)
				passThroughCount++;
			else
				encoderCount++;
		}
	}

	public TranscoderSessionVideoEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}

	public int getEncoderCount()
	{
		synchronized(lock)
		{
			return encoderCount;
		}
	}

	public int getPassThroughCount()
	{
		synchronized(lock)
		{
			return passThroughCount;
		}
	}

	/**
	 * 0xFF when no destination wants the video, 1 when every encoder wants key frames only and
	 * nothing passes through, otherwise 0.
	 */
	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			if (encoderCount == 0 && passThroughCount == 0)
				return 0xFF;

			// Any pass-through destination needs every frame, so only a pure set of encoders can
			// be filtered to key frames.
			if (encoderCount > 0 && passThroughCount == 0)
			{
				boolean allKeyFramesOnly = true;
				for (TranscoderSessionVideoEncode encode : encodes.values())
				{
					if (!encode.isKeyFramesOnly())
					{
						allKeyFramesOnly = false;
						break;
					}
				}
				if (allKeyFramesOnly)
					return 1;
			}
			return 0;
		}
	}

	public void addPacket(TranscoderAMFPacketHolder holder)
	{
		synchronized(lock)
		{
			packets.add(holder);
		}
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		synchronized(lock)
		{
			if (packets.size() <= 0)
				return null;
			return packets.removeFirst();
		}
	}

	public void clearPackets()
	{
		synchronized(lock)
		{
			packets.clear();
			// Besides dropping the queued packets, this sets waitForKeyFrame back to its starting
			// value of true.
			waitForKeyFrame = true;
		}
	}

	public boolean isPacketInProcess()
	{
		synchronized(lock)
		{
			return packetInProcess;
		}
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		synchronized(lock)
		{
			this.packetInProcess = packetInProcess;
		}
	}

	public boolean isLastDecodeKeyFrame()
	{
		synchronized(lock)
		{
			return lastDecodeKeyFrame;
		}
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		synchronized(lock)
		{
			this.lastDecodeKeyFrame = lastDecodeKeyFrame;
		}
	}

	public boolean isWaitForKeyFrame()
	{
		synchronized(lock)
		{
			return waitForKeyFrame;
		}
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		synchronized(lock)
		{
			this.waitForKeyFrame = waitForKeyFrame;
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// The buffer check comes first, so a packet in process does not count as work while
			// the decoder ring is full.
			if (getDecoderNextFrame() < 0)
				return false;
			return packetInProcess || packets.size() > 0;
		}
	}

	public long getDecoderTotalFrames()
	{
		return decoderTotalFrames;
	}

	public long getEncoderTotalFrames()
	{
		return encoderTotalFrames;
	}

	/**
	 * The number of the next frame to decode into (its buffer is number % total), or -1 while
	 * every decoder buffer still holds a frame the scaler has not taken.
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			// With a total of 2, sent 4 and current 2, the ring is full and the method returns -1.
			// With current 3 it returns 4, which is buffer 4 % 2 = 0.
			if ((decoderSentFrames - decoderCurrentFrame) < decoderTotalFrames)
				return decoderSentFrames;
			return -1;
		}
	}

	public void incDecoderSentFrames()
	{
		synchronized(lock)
		{
			decoderSentFrames++;
		}
	}

	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			// Called when the scaler has taken a decoded frame. The guard keeps current from
			// passing sent.
			if (decoderCurrentFrame < decoderSentFrames)
				decoderCurrentFrame++;
		}
	}

	public void addScalerDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			scalerDecodedFrames.add(decodedFrame);
		}
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		synchronized(lock)
		{
			if (scalerDecodedFrames.size() <= 0)
				return null;
			return scalerDecodedFrames.removeFirst();
		}
	}

	public boolean isScalerWorkWaiting()
	{
		synchronized(lock)
		{
			// Scaler work needs both a decoded frame and a free encoder buffer set.
			return scalerDecodedFrames.size() > 0 && getEncoderNextFrame() >= 0;
		}
	}

	/**
	 * The number of the next encoder buffer set to scale into, or -1 while every set still
	 * holds a frame being encoded.
	 */
	public long getEncoderNextFrame()
	{
		synchronized(lock)
		{
			// With a total of 2, sent 7 and current 6, one set is free, so the method returns 7,
			// which is set 7 % 2 = 1.
			if ((encoderSentFrames - encoderCurrentFrame) < encoderTotalFrames)
				return encoderSentFrames;
			return -1;
		}
	}

	public void incEncoderSentFrames()
	{
		synchronized(lock)
		{
			encoderSentFrames++;
		}
	}

	public void addEncoderFrameCounter(long frame, int count)
	{
		synchronized(lock)
		{
			// Replaces any earlier count for that frame number.
			encoderFrameCounters.put(new Long(frame), new Integer(count));
		}
	}

	public void markEncoderFrameDone(long frame)
	{
		synchronized(lock)
		{
			Long key = new Long(frame);
			Integer count = encoderFrameCounters.get(key);
			// An unknown or already finished frame is ignored.
			if (count == null)
				return;

			if (count.intValue() > 1)
			{
				encoderFrameCounters.put(key, new Integer(count.intValue() - 1));
				return;
			}

			encoderFrameCounters.remove(key);
			encoderFramesDone.add(key);
			// Advances only the encoder ring. Decoder buffers are freed separately, through
			// incDecoderCurrentFrame.
			while (encoderFramesDone.remove(new Long(encoderCurrentFrame)))
				encoderCurrentFrame++;
		}
	}

	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			encoderFrameCounters.clear();
			encoderFramesDone.clear();
			// Frees both rings at once, so later markEncoderFrameDone calls for the dropped frames
			// do nothing.
			decoderCurrentFrame = decoderSentFrames;
			encoderCurrentFrame = encoderSentFrames;
		}
	}

	/**
	 * Registers the frame size an encoder needs; encoders asking for the same size, fit, crop
	 * and pixel format share one encoder buffer.
	 */
	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			// The same object registered twice changes nothing.
			if (encoderFrameSizeMap.containsKey(frameSize))
				return;

			TranscoderVideoFrameSizeHolder holder = null;
			for (TranscoderVideoFrameSizeHolder existing : encoderFrameSizes)
			{
				TranscoderVideoFrameSize other = existing.getVideoFrameSize();
				// Arrays.equals treats two null crop or source rectangles as equal, so they match.
				if (other.getWidth() == frameSize.getWidth() && other.getHeight() == frameSize.getHeight() && other.getFitMode() == frameSize.getFitMode() && other.getFourcc() == frameSize.getFourcc() && Arrays.equals(other.getCrop(), frameSize.getCrop()) && Arrays.equals(other.getSrcRect(), frameSize.getSrcRect()))
				{
					holder = existing;
					break;
				}
			}

			if (holder == null)
			{
				// No matching size exists, so a new holder is created, giving a new shared encoder
				// buffer.
				holder = new TranscoderVideoFrameSizeHolder(frameSize);
				encoderFrameSizes.add(holder);
			}
			encoderFrameSizeMap.put(frameSize, holder);
		}
	}

	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		synchronized(lock)
		{
			return encoderFrameSizeMap.get(frameSize);
		}
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		synchronized(lock)
		{
			// Returns a copy, so callers can iterate it without the lock. The holders inside are
			// still the shared objects.
			return new ArrayList<TranscoderVideoFrameSizeHolder>(encoderFrameSizes);
		}
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setDecoderConfigInfo(Object decoderConfigInfo)
	{
		synchronized(lock)
		{
			this.decoderConfigInfo = decoderConfigInfo;
		}
	}

	public void setDecoderWidth(int decoderWidth)
	{
		synchronized(lock)
		{
			this.decoderWidth = decoderWidth;
		}
	}

	public void setDecoderHeight(int decoderHeight)
	{
		synchronized(lock)
		{
			this.decoderHeight = decoderHeight;
		}
	}

	public double getDecoderFrameRate()
	{
		synchronized(lock)
		{
			return decoderFrameRate;
		}
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		synchronized(lock)
		{
			this.decoderFrameRate = decoderFrameRate;
		}
	}
}

/*
 * Keeps the audio state that the decoder and the encoders of one session share, with every mutable
 * field guarded by one lock object. Source packets go in with addPacket and come out in order
 * through popPacket, and the decoder takes one only while isDecoderWorkWaiting reports a free
 * buffer. The decoder decodes into buffer getDecoderNextFrame() % total and then calls
 * incDecoderSentFrames. It records with addEncoderFrameCounter how many encoders got the frame.
 * Each encoder then calls markEncoderFrameDone, and this releases buffers strictly in frame order.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * The audio side of a running session, shared under one lock by the audio decoder and the
 * audio encoders: the queue of source packets, the ring of decoder buffers (a buffer is taken
 * when a frame is decoded into it and given back once every encoder that was handed the frame
 * has encoded it), the source codec info and the destinations' encodes.
 */
public class TranscoderSessionAudio
{
	/**
	 * Every method synchronizes on this object, and getLock hands it out so that a caller can make
	 * several calls as one atomic step.
	 */
	private Object lock = new Object();
	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();

	/**
	 * The difference decoderSentFrames - decoderCurrentFrame is the number of buffers in use, and
	 * getDecoderNextFrame keeps it at or below decoderTotalFrames.
	 */
	private long decoderTotalFrames = 1;
	private long decoderSentFrames = 0;
	private long decoderCurrentFrame = 0;
	/**
	 * Maps a frame number to the number of encoders that have not yet finished that frame.
	 */
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();
	/**
	 * Holds frames that finished before an earlier frame did, until decoderCurrentFrame catches up
	 * to them.
	 */
	private Set<Long> encoderFramesDone = new HashSet<Long>();

	private MediaCodecInfoAudio codecInfo = null;
	private int decoderChannels = 0;
	private int decoderSampleRate = 0;

	private Map<String, TranscoderSessionAudioEncode> encodes = new LinkedHashMap<String, TranscoderSessionAudioEncode>();
	private int encoderCount = 0;
	private int passThroughCount = 0;

	public TranscoderSessionAudio(long decoderTotalFrames)
	{
		// A count of zero or below becomes 1, so the ring always has at least one buffer.
		this.decoderTotalFrames = decoderTotalFrames > 0 ? decoderTotalFrames : 1;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addEncode(TranscoderSessionAudioEncode encode, boolean isPassThrough)
	{
		synchronized(lock)
		{
			encodes.put(encode.getName(), encode);
			// Both counts feed getDecoderFilter.
			if (isPassThrough)
				passThroughCount++;
			else
				encoderCount++;
		}
	}

	public TranscoderSessionAudioEncode getEncode(String name)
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
	 * 255 when no destination wants the audio (the decoder then drops all but codec config
	 * packets), otherwise 0.
	 */
	public int getDecoderFilter()
	{
		synchronized(lock)
		{
			return (encoderCount == 0 && passThroughCount == 0) ? 255 : 0;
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
			// An empty queue gives null instead of the exception removeFirst would throw.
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
		}
	}

	public boolean isDecoderWorkWaiting()
	{
		synchronized(lock)
		{
			// Work waits only when a packet is queued and a decoder buffer is free.
			return packets.size() > 0 && getDecoderNextFrame() >= 0;
		}
	}

	public long getDecoderTotalFrames()
	{
		return decoderTotalFrames;
	}

	/**
	 * The number of the next frame to decode (its buffer is number % total), or -1 while every
	 * decoder buffer still holds a frame that is being encoded.
	 */
	public long getDecoderNextFrame()
	{
		synchronized(lock)
		{
			// With a total of 3, sent 5 and current 2, there are 3 buffers in use, so the method
			// returns -1. Once current reaches 3 it returns 5, which is buffer 5 % 3 = 2.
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
			// The guard keeps current from passing sent.
			if (decoderCurrentFrame < decoderSentFrames)
				decoderCurrentFrame++;
		}
	}

	public void addEncoderFrameCounter(long frame, int count)
	{
		synchronized(lock)
		{
			// Replaces any earlier count for the same frame number.
			encoderFrameCounters.put(new Long(frame), new Integer(count));
		}
	}

	public void markEncoderFrameDone(long frame)
	{
		synchronized(lock)
		{
			Long key = new Long(frame);
			Integer count = encoderFrameCounters.get(key);
			// A frame with no counter is ignored, whether it is unknown or already finished.
			if (count == null)
				return;

			if (count.intValue() > 1)
			{
				encoderFrameCounters.put(key, new Integer(count.intValue() - 1));
				return;
			}

			encoderFrameCounters.remove(key);
			encoderFramesDone.add(key);
			// Take current 4 with frame 5 finishing first, so 5 waits in the set. When 4 finishes,
			// the loop removes 4 and then 5, and current becomes 6.
			while (encoderFramesDone.remove(new Long(decoderCurrentFrame)))
				decoderCurrentFrame++;
		}
	}

	public void markEncoderAllFramesDone()
	{
		synchronized(lock)
		{
			encoderFrameCounters.clear();
			encoderFramesDone.clear();
			// Frees every buffer at once and drops the pending counts, so later
			// markEncoderFrameDone calls for those frames do nothing.
			decoderCurrentFrame = decoderSentFrames;
		}
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		synchronized(lock)
		{
			this.decoderChannels = channels;
			this.decoderSampleRate = sampleRate;
		}
	}
}

/*
 * Relays a live stream already on the server to a Publisher by polling that stream's queue of play
 * packets on each play call. The constructor records the sequence number and timecode of the
 * newest queued packet. The first play starts from that newest packet or, when
 * startOnPreviousKeyFrame is set, walks back through the queued video to a recent key frame. Later
 * calls send only packets whose sequence numbers are past lastSeq, and they wait for a video key
 * frame after a gap. sendPacket rebases every timecode to lastTimecode plus startOffset and sends
 * metadata and codec config once, before the first frame that needs them.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every outgoing timecode, so this relay's output starts at this value.
	 */
	private long startOffset = 0;
	private String streamName = null;
	private boolean firstPlay = true;
	/**
	 * Sequence number of the last packet handed to the publisher; the next play sends only queue
	 * entries after it.
	 */
	private long lastSeq = -1;
	/**
	 * Base timecode subtracted from each packet in sendPacket; packets older than this are dropped
	 * there.
	 */
	private long lastTimecode = -1;
	private long realTimeStart = -1;
	/**
	 * While true, video packets other than key frames are skipped; it is set again whenever
	 * packets were missed between polls.
	 */
	private boolean waitingForKeyFrame = true;
	private boolean debugEnabled = false;
	private boolean videoConfigPending = true;
	private boolean audioConfigPending = true;
	/**
	 * Wall-clock play length in ms; 0 means unlimited.
	 */
	private long duration = 0;
	private boolean playing = true;
	private long playStartMillis = -1;
	private boolean metadataPending = true;
	private boolean startOnPreviousKeyFrame = false;
	private long startOnPreviousBufferTime = 4100;
	/**
	 * Clamped span in ms from the chosen earlier key frame to the newest video packet; later polls
	 * hold back this much of the newest video so output stays that far behind the live edge.
	 */
	private long keyFrameOffset = 0;
	
    public PublishingProviderLive(Publisher publisher, long offset, String streamName)
    {
		super();
		startOffset = offset;
    	this.streamName = streamName;
    	
		// With no stream or an empty queue, lastSeq and lastTimecode stay at -1 and debugEnabled
		// stays false.
		IMediaStream stream = publisher.getAppInstance().getStreams().getStream(this.streamName);
		if (stream == null)
			return;

		List<AMFPacket> playPackets = stream.getPlayPackets();
    	if (playPackets.size() == 0)
    		return;
		
		AMFPacket playPacket = playPackets.get(playPackets.size()-1);
		
		lastSeq = playPacket.getSeq();
		lastTimecode = playPacket.getAbsTimecode();
		debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
	}

	public void close()
    {
    	
    }
    
	/**
	 * Returns false only once duration has elapsed; a missing stream or an empty queue still
	 * returns true, so the caller keeps polling.
	 */
	public boolean play(Publisher publisher)
	{
		MediaStreamMap streams = publisher.getAppInstance().getStreams();
		long now = System.currentTimeMillis();
		// The first call fixes the clock for the duration check, e.g. a duration of 60000 ends
		// playback on the first call 60 s or more later.
		if (playStartMillis < 0)
			playStartMillis = now;

        if (duration > 0 && (now - playStartMillis) >= duration)
        {
        	playing = false;
        	return playing;
        }

		IMediaStream stream = streams.getStream(streamName);
		if (stream == null)
			return playing;

		List<AMFPacket> playPackets = stream.getPlayPackets();
		if (playPackets.size() == 0)
			return playing;

		AMFPacket playPacket;
		if (realTimeStart < 0)
			realTimeStart = now;

		if (firstPlay)
		{
			//get the last queued packet
			playPacket = playPackets.get(playPackets.size()-1);
			
			//get the last key frame
	    	AMFPacket keyFramePacket = stream.getLastKeyFrame();
	    	if (startOnPreviousKeyFrame)
	    	{
		    	long bufferTime = 0;
		    	long totalBufferTime = 0;
		    	long lastBufferTimecode = -1;
		    	
		    	// Walks backward summing gaps between video frames, counting a negative gap as 0
		    	// and a gap over 1500 ms as 33 ms so a stall does not use up the budget. It stops
		    	// at the first key frame, which is the newest one, or once the total reaches
		    	// startOnPreviousBufferTime; with the default 4100 that is about 4.1 s of video.
		    	for(int i=playPackets.size()-1; i>=0; i--)
				{
					AMFPacket videoPacket = playPackets.get(i);
					if (videoPacket == null || videoPacket.getType() != 9)	// handle only video packets
						continue;
					
					long t = videoPacket.getAbsTimecode();
					if (lastBufferTimecode >= 0)
					{
						bufferTime = lastBufferTimecode - t;
						// clamp negative and large gaps between frames
						if (bufferTime < 0)
							bufferTime = 0;
						if (bufferTime > 1500)
							bufferTime = 33;
							
						totalBufferTime += bufferTime;
						if (totalBufferTime >= startOnPreviousBufferTime)
							break;
					}
					lastBufferTimecode = t;

					if (FLVUtils.isVideoKeyFrame(videoPacket))
					{
						// start from this key frame
						playPacket = videoPacket;
						// The queue itself will deliver this key frame, so the separate key frame
						// send below is skipped.
						keyFramePacket = null;
						
						long firstKeyFrameTimecode = videoPacket.getAbsTimecode();
						
						// calculate the key frame offset
						long keyFrameOffsetTimecode = firstKeyFrameTimecode;
						long lastFrameOffsetTimecode = firstKeyFrameTimecode;
						// Sums clamped gaps forward to the newest video packet; e.g. a key frame
						// at 5000 followed by frames at 5033 and 5066 gives keyFrameOffset 66.
						for(int j=i+1; j<playPackets.size(); j++)
						{
							AMFPacket tmpPacket = playPackets.get(j);
							if (tmpPacket == null || tmpPacket.getType() != 9)	// handle only video packets
								continue;
							
							long t2 = tmpPacket.getAbsTimecode();
							
							bufferTime = t2 - lastFrameOffsetTimecode;
							if (bufferTime < 0)
								bufferTime = 0;
							if (bufferTime > 1500)
								bufferTime = 33;
								
							keyFrameOffsetTimecode += bufferTime;
							lastFrameOffsetTimecode = t2;
						}
						
						keyFrameOffset = keyFrameOffsetTimecode - firstKeyFrameTimecode;
						break;
					}
				}
	    	}

			// set information to throw away all older packets from queue 
			if (playPacket != null)
			{
				// Uses seq minus one so the start packet itself counts as unsent and goes out
				// through the main loop at timecode startOffset.
				lastSeq = playPacket.getSeq()-1;
				lastTimecode = playPacket.getAbsTimecode();
			}
			
			// Without an earlier key frame, the last key frame is sent out of band. An empty audio
			// packet goes first, which also triggers the metadata send, and then the key frame,
			// both stamped with lastTimecode so they go out at startOffset.
			if (keyFramePacket != null)
			{
				sendPacket(stream, publisher, null, lastTimecode);
				sendPacket(stream, publisher, keyFramePacket, lastTimecode);
			}

			firstPlay = false;
		}

		playPacket = playPackets.get(playPackets.size() - 1);

		if (playPacket.getSeq() != lastSeq)
		{
			WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.lastIndexOf(902 / 142, "") + playPackets.size() + "" + playPacket.getSeq() + "" + lastSeq);
			// Assumes sequence numbers in the queue are contiguous. For example, a size of 50,
			// newest seq 1200 and lastSeq 1195 give start index 45, which sends 5 packets. If more
			// packets arrived than the queue holds, the index goes negative.
			int startPacketIndex = (int)(playPackets.size()-(playPacket.getSeq() - lastSeq));
			int endPacketIndex = playPackets.size();

			if (startPacketIndex < 0)
			{
				// missed some packets so skip until the next key frame
				waitingForKeyFrame = true;
				startPacketIndex = 0;
			}
			
			// Moves endPacketIndex back over the newest video so that about keyFrameOffset ms stay
			// unsent. These packets keep sequence numbers past lastSeq and are picked up by later
			// polls.
			if (keyFrameOffset > 0)
			{
				// calculate the key frame offset
				long lastFrameOffsetTimecode = -1;
				long offset = 0;
				for(int i=playPackets.size()-1; i>=0; i--)
				{
					AMFPacket tmpPacket = playPackets.get(i);
					if (tmpPacket == null || tmpPacket.getType() != 9)	// handle only video packets
						continue;
					
					long t = tmpPacket.getAbsTimecode();
					
					if (lastFrameOffsetTimecode >= 0)
					{
						long bufferTime = lastFrameOffsetTimecode - t;
						if (bufferTime < 0)
							bufferTime = 0;
						if (bufferTime > 1500)
							bufferTime = 33;
							
						offset += bufferTime;
						if (offset >= keyFrameOffset-1)
							break;

						endPacketIndex = i+1;
					}
					lastFrameOffsetTimecode = t;
				}
			}
			
			for(int i=startPacketIndex; i<endPacketIndex; i++)
			{
				playPacket = playPackets.get(i);
				// Only video is gated on the key frame, so audio and data packets still go out
				// while waiting.
				if (waitingForKeyFrame && playPacket.getType() == 9)	// start on video key frame only
				{
					if (!FLVUtils.isVideoKeyFrame(playPacket))	
						continue;
					waitingForKeyFrame = false;
				}
								
				sendPacket(stream, publisher, playPacket, -1);
				// Skipped frames do not advance lastSeq, but the next sent packet moves it past
				// them.
				lastSeq = playPacket.getSeq();
			}
		}

		return playing;
	}
	
	/**
	 * A negative originalTimecode uses the packet's own timecode; otherwise the given one is
	 * forced. Output is timecode minus lastTimecode plus startOffset, e.g. lastTimecode 90000,
	 * packet 90500 and startOffset 2000 give 2500. Packets older than lastTimecode return before
	 * anything, metadata included, is sent.
	 */
	private final void sendPacket(IMediaStream stream, Publisher publisher, AMFPacket playPacket, long originalTimecode)
	{
		long bufferTime = 0;
		long timecode = originalTimecode < 0 ? playPacket.getAbsTimecode() : originalTimecode;
		
		bufferTime = timecode - lastTimecode;
		if (bufferTime < 0)
			return;
			
		long timecodeOverride = bufferTime + startOffset;
		
		// Metadata goes out once, before the first packet and with its timecode; the flag is
		// cleared even when sendOnMetadata is off or the provider throws, so it is never retried.
		if (metadataPending)
		{
			if (sendOnMetadata)
			{
				try
				{
		    		IMediaStreamMetaDataProvider metadataProvider = stream.getMetaDataProvider();
		    		if (metadataProvider != null)
		    		{
		    			// queue metadata
		    			List<AMFPacket> metadataPackets = new ArrayList<AMFPacket>();
		    			// Receives originalTimecode, which is -1 when called from the main send
		    			// loop.
		    			metadataProvider.onStreamStart(metadataPackets, originalTimecode);
		    			for (AMFPacket metadataPacket : metadataPackets)
		    			{
		    				if (metadataPacket == null || metadataPacket.getSize() <= 0)
		    					continue;
		
		    				byte[] data = metadataPacket.getData();
		    				if (data == null)
		    					continue;
		    				
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.endsWith("", 5 * 23)+timecodeOverride);
		    				publisher.addDataData(data, data.length, timecodeOverride);
		    			}
		    		}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(FileChunk.lastIndexOf(63 * 41, "")+e.toString());
					e.printStackTrace();
				}
			}
			metadataPending = false;
		}
		if (playPacket == null)		// send an empty audio packet
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.endsWith("", 7 - -26)+timecodeOverride+FileChunk.lastIndexOf(37 * 53, ""));	
			publisher.addAudioData(new byte[0], 0, timecodeOverride);			
		}
		else
		{
			switch(playPacket.getType())
			{
				case 9:
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(
								Base64.endsWith("", 86 + 40)+(FLVUtils.isVideoKeyFrame(playPacket)?"":"")+""+timecodeOverride+""+playPacket.getSeq());
					
					if (videoConfigPending)
					{
						// The config is looked up at the frame's timecode and sent just ahead of
						// the first video frame; the flag is cleared even if none is found.
						AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(playPacket.getAbsTimecode());
						if (videoConfigPacket != null)
							publisher.addVideoData(videoConfigPacket.getData(), videoConfigPacket.getSize(), timecodeOverride);
						videoConfigPending = false;
					}
					
					publisher.addVideoData(playPacket.getData(), playPacket.getSize(), timecodeOverride);
					break;
				case 8:
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.lastIndexOf(53 * 23, "")+timecodeOverride+""+playPacket.getSeq());
					
					if (audioConfigPending)
					{
						AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(playPacket.getAbsTimecode());
						if (audioConfigPacket != null)
							publisher.addAudioData(audioConfigPacket.getData(), audioConfigPacket.getSize(), timecodeOverride);
						audioConfigPending = false;
					}
					
					publisher.addAudioData(playPacket.getData(), playPacket.getSize(), timecodeOverride);
					break;
				// Types 15 and 18 go out as data; any type not listed in this switch is dropped.
				case 15:
				case 18:
					if (debugEnabled)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.endsWith("", 63 - 10)+timecodeOverride+""+playPacket.getSeq());
					publisher.addDataData(playPacket.getData(), playPacket.getSize(), timecodeOverride);
					break;
			}
		}
	}
	
	/**
	 * Seeking is not supported on a live relay.
	 */
	public boolean seek(long timecode) 
	{
		return false;
	}
	
	public boolean seek(long timecode, int seekPrecision) 
	{
		return false;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long realTimeStart)
	{
		this.realTimeStart = realTimeStart;
	}

	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}
	
}

/*
 * Rebuilds a Smooth Streaming live packetizer from repeated chunks. Each video call appends bytes
 * to a buffer sized by maxChunkSize. When the buffer is full it is deserialized into a
 * SmoothStreamingRepeaterHolder and routed to the LiveStreamPacketizerSmoothStreaming found under
 * streamName and packetizerId. Audio and data calls only count bytes. init must run first, because
 * it sets streamName, packetizerId and appInstance, which every later lookup and log line uses.
 * The first video chunk after init or a reset re-registers the packetizer as a repeater edge under
 * the stream map's packetizer lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SmoothStreamerLiveRepeaterReceiver> ownClass = SmoothStreamerLiveRepeaterReceiver.class;

	private IMediaStream mediaStream = null;
	
	/**
	 * Holds the chunk being reassembled. It is allocated on the first video call of a chunk and
	 * set back to null once the chunk completes or the stream resets.
	 */
	private byte[] videoBuffer = null;
	/**
	 * The key the packetizer is stored under in the stream map, together with packetizerId. It is
	 * worked out in init.
	 */
	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;

	private int pendingBytes = 0;
	
	/**
	 * Stays true until the first addVideoData after init or internalResetStream has run
	 * resetPacketizerEdge.
	 */
	private boolean firstVideoPacket = true;
	
	@Override
	public void init(IMediaStream mediaStream)
	{
		super.init(mediaStream);
		this.mediaStream = mediaStream;

		appInstance = mediaStream.getStreams().getAppInstance();
		this.streamName= this.mediaStream.getName();
        // The media stream name is parsed as a mediacaster id. If its item name contains a fixed
        // marker, the item name is decoded through LiveMediaStreamURL. If decoding returns null,
        // streamName keeps the full media stream name rather than the item name. Without the
        // marker, the plain item name is used.
        MediaCasterStreamId routerStreamItem = MediaCasterItem.parseIdString(streamName);
        String itemName = routerStreamItem.getName();
        if (itemName.indexOf(Base64.endsWith("", 45 - -40)) >= 0)
        {
        	String decodedStreamURL = LiveMediaStreamURL.decodeURLToStreamName(itemName);
        	if (decodedStreamURL != null)
        		this.streamName = decodedStreamURL;
        }
        else
        	streamName = itemName;
		packetizerId = this.mediaStream.getLiveStreamPacketizer();	
	}

	/**
	 * Concatenates the application name, instance name and stream name with no separators, for use
	 * in log lines.
	 */
	public String getContextStr()
	{
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}

	/**
	 * Drops any partial chunk. It sets firstVideoPacket again so the next video chunk re-registers
	 * the packetizer edge before any data reaches it.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(ownClass).info(Base64.endsWith("", 43 * 45)+getContextStr()+""+packetizerId);
		
		videoBuffer = null;
	
		pendingBytes = 0;
		firstVideoPacket = true;
	}
	
	@Override
	public void close()
	{
		// Unregisters this stream's packetizer from the map before clearing local state. Any later
		// lookup therefore has to fetch it again.
		super.close();
		WMSLoggerFactory.getLogger(ownClass).info(Base64.endsWith("", 18 - -1)+getContextStr()+""+streamName+""+packetizerId);
		
		MediaStreamMap mediaStreamMap = mediaStream.getStreams();
		
		mediaStreamMap.removeLiveStreamPacketizer(streamName, packetizerId);
		
		internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		// A timecode reset discards the half-filled chunk, so bytes from before the reset are
		// never joined to bytes after it.
		internalResetStream();
	}
	
	/**
	 * Removal and the fresh lookup happen inside the map's packetizer lock. Other code holding
	 * that lock sees either the old entry or the new edge-flagged one, never the gap between them.
	 */
	private final void resetPacketizerEdge()
	{
		MediaStreamMap mediaStreamMap = mediaStream.getStreams();
		WMSLoggerFactory.getLogger(ownClass).info(FileChunk.lastIndexOf(1009 / 244, "")+getContextStr()+""+streamName+""+packetizerId);
	   	synchronized(mediaStreamMap.getLiveStreamPacketizerLock())
    	{
   			ILiveStreamPacketizer liveStreamPacketizer = null;
	   		mediaStreamMap.removeLiveStreamPacketizer(streamName, packetizerId);
    		liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamName, packetizerId, true);
    		liveStreamPacketizer.setRepeaterEdge(true);    		
    	}
	}
	
	/**
	 * Returns how many bytes are still needed to fill a chunk. For example, a chunk size of 1000
	 * with audioLevel 400 gives 600. The data and video variants below work the same way.
	 */
	public int getAudioMissing(int audioChunkSize)
	{
		return audioChunkSize-super.audioLevel;
	}

	public int getDataMissing(int dataChunkSize)
	{
		return dataChunkSize-super.dataLevel;
	}

	public int getVideoMissing(int videoChunkSize)
	{
		return videoChunkSize-super.videoLevel;
	}
	
	/**
	 * The audio bytes are not stored, only counted. The level wraps to 0 once it reaches
	 * numberOfFrames. For example, level 900 plus len 200 against 1000 gives 1100, which resets it
	 * to 0.
	 */
	public void addAudioData(byte[] b, int off, int len, int numberOfFrames, long timecode)
	{
		super.audioLevel += len;
		if (super.audioLevel >= numberOfFrames)
		{
			super.audioLevel = 0;
		}
	}

	public void addDataData(byte[] b, int off, int len, int numberOfFrames, long timecode)
	{
		super.dataLevel += len;
		if (super.dataLevel >= numberOfFrames)
		{
			super.dataLevel = 0;
		}
	}

	/**
	 * Allocates only when no buffer exists, and zeroes videoLevel at the same time, so every new
	 * chunk is copied in from offset 0. A differing maxChunkSize on later calls does not resize a
	 * buffer that is already allocated.
	 */
	private final void ensureVideoBuffer(int numBytes)
	{
		if (videoBuffer == null)
		{
			videoBuffer = new byte[numBytes];
			super.videoLevel = 0;
		}
	}
			
	/**
	 * Chunks can arrive in pieces. With maxChunkSize 1000, a call with len 600 fills offsets 0 to
	 * 599 and sets the level to 600. A following call with len 400 fills 600 to 999 and reaches
	 * 1000. That triggers deserialization and dispatch, and then the buffer is released.
	 */
	public void addVideoData(byte[] b, int off, int len, int maxChunkSize, long timecode)
	{
		if (firstVideoPacket == true)
		{
			resetPacketizerEdge();
			firstVideoPacket = false;
		}
		
		ensureVideoBuffer(maxChunkSize);
		try
		{
			// If the copy throws, the error is logged. videoLevel still advances by len, so the
			// chunk boundary is counted the same as when the copy succeeds.
			System.arraycopy(b, off, videoBuffer, super.videoLevel, len);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.lastIndexOf(27 * 45, "")+getContextStr()+""+packetizerId+FileChunk.lastIndexOf(35 * 33, "")+e.toString());
		}
		
		super.videoLevel = super.videoLevel + len;
		
		int repeaterType = -1;
		
		try
		{
			// Dispatch happens only on a full chunk, and the buffer's whole allocated length is
			// handed to deserialize.
			if (super.videoLevel >= maxChunkSize)
			{
				if (videoBuffer != null)
				{
			    	MediaStreamMap mediaStreamMap = mediaStream.getStreams();
					ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamName, packetizerId, true);
					// If the lookup yields another packetizer type, nothing is dispatched. The
					// chunk is still dropped by the reset at the end of the method.
					if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerSmoothStreaming)
					{
						LiveStreamPacketizerSmoothStreaming streamPacketizer = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
						streamPacketizer.touch(System.currentTimeMillis());

						// A null holder means nothing is forwarded for this chunk.
						SmoothStreamingRepeaterHolder srsm = SmoothStreamingRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
						if (srsm != null)
						{
							repeaterType = srsm.getRepeaterType();
							
							// 100: repeater control message
							if (repeaterType == SmoothStreamingRepeaterHolder.REPEATER_MSG)
							{
								String msg = srsm.getRepeaterMessage();
								// When the control message matches a fixed string, the packetizer
								// is replaced exactly as in resetPacketizerEdge. The local
								// reference is then switched to the new instance.
								if (msg.equals(Base64.endsWith("", 3 * 37)) == true)
								{
							    	synchronized(mediaStreamMap.getLiveStreamPacketizerLock())
							    	{
							    		mediaStreamMap.removeLiveStreamPacketizer(streamName, packetizerId);
							    		liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamName, packetizerId, true);
							    		liveStreamPacketizer.setRepeaterEdge(true);
							    		streamPacketizer = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
							    	}
								}
							}			
							// 6: PlayReady key info
							else if (repeaterType == SmoothStreamingRepeaterHolder.REPEATER_PLAYREADYKEYINFO)
							{
								streamPacketizer.setPlayReadKeyInfo(srsm.getPlayReadyKeyInfo());
							}
							else
							{
								// 9: video fragment
								if (srsm.getType() == 9)
								{
									// Repeater types 4 and 5 end and clear the current video
									// fragment. Any other unhandled type is logged and ignored.
									switch (repeaterType)
									{
										case SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT:
											streamPacketizer.startFragmentVideo(srsm.getStartTime());
											break;
										case SmoothStreamingRepeaterHolder.REPEATER_ADDMEDIAPACKET:
											streamPacketizer.addFragmentVideoMediaPacket(srsm.getStartTime(),srsm.getMediaPacket());
											break;
										case SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER:
											streamPacketizer.setFragmentVideoHeader(srsm.getStartTime(), srsm.getFragmentHeader(), srsm.getMediaInfoVideo()); 										 
											break;										 
										case 4:
											streamPacketizer.endFragmentVideo(srsm.getStartTime(), srsm.getEndTime());
											break;										
										case 5:
											streamPacketizer.clearFragmentVideo();
											break;										
										default:
											WMSLoggerFactory.getLogger(ownClass).error(FileChunk.lastIndexOf(45 * 61, "")+repeaterType+""+getContextStr()+""+packetizerId+"");
											break;
									}										 
								}
								// 8: audio fragment
								else if (srsm.getType() == 8)
								{
									// Mirrors the video switch for audio. Holders whose type is
									// neither 8 nor 9 fall through both branches and are ignored.
									switch (repeaterType)
									{
										case SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT:
											streamPacketizer.startFragmentAudio(srsm.getStartTime());
											break;
										case SmoothStreamingRepeaterHolder.REPEATER_ADDMEDIAPACKET:
											streamPacketizer.addFragmentAudioMediaPacket(srsm.getStartTime(),srsm.getMediaPacket());
											break;
										case SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER:
											streamPacketizer.setFragmentAudioHeader(srsm.getStartTime(), srsm.getFragmentHeader(), srsm.getMediaInfoAudio()); 										 
											break;										 
										case 4:
											streamPacketizer.endFragmentAudio(srsm.getStartTime(), srsm.getEndTime());
											break;											
										case 5:
											streamPacketizer.clearFragmentAudio();
											break;										
										default:
											WMSLoggerFactory.getLogger(ownClass).error(Base64.endsWith("", 19 * 29)+repeaterType+""+getContextStr()+""+packetizerId+"");
											break;
									}
								
								}
							}
						}
					}
				}				
			}
		}
		catch(Exception e)
		{
			// Any failure during lookup or dispatch is logged. The logged repeaterType is -1 if
			// the failure happened before the holder was read.
			WMSLoggerFactory.getLogger(ownClass).error(Base64.endsWith("", 19 * 43)+repeaterType+""+getContextStr()+""+packetizerId+FileChunk.lastIndexOf(136 / 33, "")+e.toString());
		}
		
		// The reset runs after every dispatch attempt, whether it succeeded or not. The next call
		// then allocates a fresh buffer sized by its own maxChunkSize.
		if (super.videoLevel >= maxChunkSize)
		{
			super.videoLevel = 0;
			videoBuffer = null;
		}
	}
}

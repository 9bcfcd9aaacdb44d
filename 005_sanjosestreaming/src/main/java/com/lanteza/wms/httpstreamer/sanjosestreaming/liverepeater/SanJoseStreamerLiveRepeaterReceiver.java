/*
 * Receives a repeater stream as video data and replays it into a local San Jose packetizer. Video
 * bytes collect in videoBuffer until vmissing bytes have arrived; the full buffer is then
 * deserialized into a holder, and its type selects the packetizer call. The first video data after
 * init or a reset removes the packetizer and recreates it as a repeater edge. Audio and data bytes
 * only move level counters and are otherwise discarded. close removes the packetizer and clears
 * the receive state.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	
	private static final Class<SanJoseStreamerLiveRepeaterReceiver> logClass = SanJoseStreamerLiveRepeaterReceiver.class;
	private IMediaStream mediaStream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Counts TS and metadata holders since the last end-of-chunk holder; cleared on END and on
	 * reset.
	 */
	private int holderCount = 0;

	/**
	 * True until the packetizer has been rebuilt as a repeater edge for the current stream run.
	 */
	private boolean edgePending = true;

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		mediaStream = stream;
		appInstance = mediaStream.getStreams().getAppInstance();
		
		streamName = mediaStream.getName();
		String idName = MediaCasterItem.parseIdString(streamName).getName();
		
		// Names containing the marker string are decoded as a stream URL, keeping the parsed name
		// when decoding returns null; all other names use the parsed id name.
		if (idName.indexOf(FileChunk.lastIndexOf(256 / 73, "")) >= 0)
		{
			String decodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(idName);
			if (decodedStreamName != null)
				streamName = decodedStreamName;
		}
		else
			streamName = idName;
		
		packetizerName = mediaStream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}

	/**
	 * Drops any partly received message and sets edgePending, so the next video data starts a
	 * fresh message and rebuilds the packetizer.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith("", 7 * 37) + getContextStr() + "" + packetizerName);
		
		videoBuffer = null;
		holderCount = 0;
		edgePending = true;
	}

	@Override
	public void close()
	{
		super.close();

		WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith("", 45 * 11) + getContextStr() + "" + streamName + "" + packetizerName);
		
		// The packetizer is removed before local state is cleared.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);

		internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	/**
	 * Removal and recreation (with create set to true) run under the stream map's packetizer lock,
	 * so code holding that lock sees either the old packetizer or the new edge one.
	 */
	private final void resetPacketizer()
	{
		MediaStreamMap streams = mediaStream.getStreams();
		WMSLoggerFactory.getLogger(logClass).info(Base64.endsWith("", 685 / 135) + getContextStr() + "" + streamName + "" + packetizerName);
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
	
			ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			streamPacketizer.setRepeaterEdge(true);
		}
	}

	/**
	 * Bytes still needed for the current message: expected minus already received, e.g. 500 - 200
	 * = 300.
	 */
	public int getAudioMissing(int aMissing)
	{
		return aMissing-super.audioLevel;
	}

	public int getDataMissing(int dMissing)
	{
		return dMissing-super.dataLevel;
	}

	public int getVideoMissing(int vMissing)
	{
		return vMissing-super.videoLevel;
	}

	/**
	 * Audio bytes are counted but not stored; the level goes back to 0 once the expected total is
	 * reached.
	 */
	public void addAudioData(byte[] data, int offset, int len, int avmissing, long timecode)
	{
		super.audioLevel+=len;
		if(super.audioLevel>=avmissing)
			super.audioLevel=0;
	}

	public void addDataData(byte[] data, int offset, int len, int avmissing, long timecode)
	{
		super.dataLevel+=len;
		if(super.dataLevel>=avmissing)
			super.dataLevel=0;
	}

	/**
	 * Allocated at the vmissing of the first call for a message, with the level starting at 0.
	 */
	private final void ensureVideoBuffer(int vmissing)
	{
		if (videoBuffer == null)
		{
			videoBuffer = new byte[vmissing];
			super.videoLevel = 0;
		}
	}

	public void addVideoData(byte[] data, int offset, int len, int vmissing, long timecode)
	{
		if(edgePending)
		{
			// initial edge
			resetPacketizer();
			edgePending = false;
		}
		ensureVideoBuffer(vmissing);
		
		try{
			// A failed copy is logged, but the level still advances below, so the message boundary
			// stays in step with the incoming bytes.
			System.arraycopy(data, offset, videoBuffer, super.videoLevel, len);
		}catch(Exception e){
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith("", -14 - 36) + getContextStr() + "" + packetizerName + FileChunk.lastIndexOf(63 * 27, "") + e.toString());
		}
		super.videoLevel+=len;
		
		int holderType = -1;
		try
		{
			// Processed only once the whole message is present, e.g. vmissing 1000 filled by calls
			// of 600 and then 400.
			if(super.videoLevel>=vmissing && videoBuffer!=null)
			{
				MediaStreamMap streams = mediaStream.getStreams();
				ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				if(streamPacketizer!=null && streamPacketizer instanceof LiveStreamPacketizerSanJose)
				{
					LiveStreamPacketizerSanJose lspp = (LiveStreamPacketizerSanJose)streamPacketizer;
					
					long cts = System.currentTimeMillis();
					// Marks the packetizer as active at the current wall-clock time on each
					// complete message.
					lspp.touch(cts);

					SanJoseRepeaterHolder holder = SanJoseRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
					if(holder!=null)
					{
						
						holderType = holder.getRepeaterType();
						switch(holderType)
						{
							case SanJoseRepeaterHolder.REPEATER_START:
							{
								// Opens a chunk with the sender's chunk id, stream mode, codecs,
								// timecode and encryption settings.
								lspp.startChunkTS(holder.getChunkId(),true,holder.getStreamMode(),holder.getVideoCodec(),holder.getAudioCodec(),holder.getTimecode(),holder.getEncUrl(),holder.getEncRepeaterBytes());
								break;
							}
							
							case SanJoseRepeaterHolder.REPEATER_END:
							{
								holderCount = 0;
								lspp.endChunkTS(holder.getTimecode());
								break;
							}
							
							case SanJoseRepeaterHolder.REPEATER_TS:
							{
								holderCount++;
								lspp.addToChunkTS(holder.getHolder());
								break;
							}
							
							case SanJoseRepeaterHolder.REPEATER_RESET:
							{
								lspp.resetStream();
								break;
							}
							
							case SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
							{
								lspp.setCodecInfoVideo(holder.getCodecInfoVideo());
								break;
							}
							
							case SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
							{
								lspp.setCodecInfoAudio(holder.getCodecInfoAudio());
								break;
							}
							
							case SanJoseRepeaterHolder.REPEATER_METADATA:
							{
								holderCount++;
								lspp.setMetaData(holder.getHolder());
								break;
							}
	
							case SanJoseRepeaterHolder.REPEATER_MSG:
							{
								String repeaterMessage = holder.getRepeaterMessage();
								// This message makes the receiver rebuild the packetizer as a
								// repeater edge, and lspp is rebound to the new instance.
								if(repeaterMessage.equals(Base64.endsWith("", 261 / 60)))
								{
									// recreate the packetizer as a repeater edge
									synchronized(streams.getLiveStreamPacketizerLock())
									{
										streams.removeLiveStreamPacketizer(streamName, packetizerName);
										streamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
										streamPacketizer.setRepeaterEdge(true);
										lspp = (LiveStreamPacketizerSanJose) streamPacketizer;
									}
								}
								break;
							}
	
							default:
							{
								WMSLoggerFactory.getLogger(logClass).error(FileChunk.lastIndexOf(1172 / 180, "") + holderType + "" + getContextStr() + "" + packetizerName + "");
								break;
							}
						}
						
					}
				}
			}
		}catch(Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.lastIndexOf(39 * 39, "") + holderType + "" + getContextStr() + "" + packetizerName + Base64.endsWith("", 56 + 12) + e.toString());
		}
		
		// After a complete message, the buffer and level are cleared even if processing failed, so
		// the next bytes start a new message.
		if(super.videoLevel>=vmissing)
		{
			super.videoLevel=0;
			videoBuffer = null;
		}
		
	}

}

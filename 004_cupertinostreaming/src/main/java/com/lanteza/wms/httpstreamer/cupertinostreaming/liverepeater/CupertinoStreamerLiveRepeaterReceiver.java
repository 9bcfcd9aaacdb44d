/*
 * Replays Cupertino repeater traffic on an edge stream into a local Cupertino live packetizer.
 * Each serialized repeater holder arrives as video data in fragments. The fragments are copied
 * into videoBuffer until the announced size is reached. The holder is then deserialized, and its
 * type decides which packetizer call follows: start, add to or end a TS or audio TS chunk, set
 * codec info, reset, or recreate. Audio and data callbacks only advance their fill levels and keep
 * no bytes. The first video fragment after init or a reset recreates the packetizer as a repeater
 * edge, and close removes it.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> logClass = CupertinoStreamerLiveRepeaterReceiver.class; 
	
	private IMediaStream stream = null;
	/**
	 * Holds the holder being assembled. It is allocated at the full announced size on the first
	 * fragment and dropped once complete or on reset.
	 */
	private byte[] videoBuffer = null;
	/**
	 * Key, together with packetizerId, for finding this stream's packetizer in the stream map.
	 * init derives it from the parsed media caster id rather than using the raw stream name.
	 */
	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
	
	/**
	 * Count TS and audio TS holders added since the last matching end holder. The end holders and
	 * internalResetStream set them back to zero.
	 */
	private int chunkTsCount = 0;
	private int chunkAudioTsCount = 0;
	/**
	 * When true, the next video fragment removes and recreates the packetizer before anything is
	 * buffered. It starts true and is set again by every reset.
	 */
	private boolean needsSetup = true;
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);

		this.stream = stream;

		// Kept so getContextStr can name the application and instance in log lines.
		this.appInstance = stream.getStreams().getAppInstance();
		
		this.streamName = this.stream.getName();
		
		// The media caster id string is parsed so that only its name part is used as the
		// packetizer key.
		MediaCasterStreamId sourceItem = MediaCasterItem.parseIdString(this.streamName);

		String sourceStreamName = sourceItem.getName();

		if (sourceStreamName.indexOf(Base64.endsWith("", 1279 / 228)) >= 0)
		{
			// encoded URL form: decode it back to the stream name
			String decodeStreamName = LiveMediaStreamURL.decodeURLToStreamName(sourceStreamName);
			if (decodeStreamName != null)
				this.streamName = decodeStreamName;
		}
		else
		{
			this.streamName = sourceStreamName;
		}
		this.packetizerId = this.stream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
		// Joins application name, instance name and stream name; every log line in this class uses
		// it to identify the stream.
		return this.appInstance.getApplication().getName() + "" + this.appInstance.getName() + "" + this.streamName;
	}

	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(FileChunk.lastIndexOf(70 + 48, "") + this.getContextStr()+ "" + this.packetizerId);
		// Discarding the partial buffer means the next fragment starts a new holder at level zero
		// instead of appending to stale bytes.
		videoBuffer = null;
		chunkTsCount = 0;
		chunkAudioTsCount = 0;
		needsSetup = true;
	}
	
	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(logClass).info(FileChunk.lastIndexOf(105 + 123, "") + this.getContextStr() + "" + this.streamName+ "" + this.packetizerId);
		// The packetizer is removed before the reset. Because the reset sets needsSetup, any video
		// arriving later recreates it.
		this.stream.getStreams().removeLiveStreamPacketizer(this.streamName, this.packetizerId);
		internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		// A timecode reset also abandons any half-received holder.
		internalResetStream();
	}
	
	private final void resetPacketizer()
	{
		MediaStreamMap streams = this.stream.getStreams();
		WMSLoggerFactory.getLogger(logClass).info(FileChunk.lastIndexOf(19 * 35, "") + this.getContextStr() + "" + this.streamName + "" + this.packetizerId);
		
		// Removal and re-creation happen under the map's packetizer lock, so other code that takes
		// the same lock never runs between the two calls.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(this.streamName, this.packetizerId);
			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(this.streamName, this.packetizerId , true);
			liveStreamPacketizer.setRepeaterEdge(true);
		}
	}
	
	public int getAudioMissing(int l)
	{
		// Returns the bytes still needed to finish an audio item of length l; for example, l=500
		// after 300 bytes have been added gives 200.
		return l - super.audioLevel;
	}

	public int getDataMissing(int l)
	{
		return l - super.dataLevel;
	}

	public int getVideoMissing(int l)
	{
		return l - super.videoLevel;
	}

	public void addAudioData(byte[] b, int i, int l, int s, long timecode)
	{
		// Audio bytes are dropped. Only the level moves, and it wraps to zero once it reaches the
		// item size s, so getAudioMissing tracks progress through each item.
		super.audioLevel += l;
		if (super.audioLevel >= s)
			super.audioLevel = 0;
	}

	public void addDataData(byte[] b, int i, int l, int s, long timecode)
	{
		super.dataLevel += l;
		if (super.dataLevel >= s)
			super.dataLevel = 0;
	}
	
	private final void allocateVideoBuffer(int s)
	{
		// Allocates only when no holder is pending, so later fragments of the same holder append
		// to the same array.
		if (videoBuffer == null)
		{
			videoBuffer = new byte[s];
			super.videoLevel = 0;
		}
	}
	
	public void addVideoData(byte[] b, int i, int l, int s, long timecode)
	{
		// Setup is delayed until real video arrives, so a recreated packetizer is marked as a
		// repeater edge before the first holder is applied.
		if (needsSetup)
		{
			resetPacketizer();
			needsSetup = false;
		}

		allocateVideoBuffer(s);
		
		try
		{
			// Copies the fragment at the current fill level. The buffer is exactly s bytes long,
			// so the fragments of one holder must add up to s. A copy error is logged and the
			// level still advances.
			System.arraycopy(b, i, videoBuffer, super.videoLevel, l);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.lastIndexOf(-21 - 24, "") +this.getContextStr()+ "" + this.packetizerId + FileChunk.lastIndexOf(9 * 61, "")+e.toString());
		}
		
		super.videoLevel += l;

		int repeaterType = -1;
		
		try
		{
			// Dispatch happens only when the holder is complete. With s=1000 and fragments of 400,
			// 400 and 200, the level goes 400, 800, 1000, and deserialization runs on the third
			// call.
			if (super.videoLevel >= s && videoBuffer != null)
			{
				MediaStreamMap streams = this.stream.getStreams();
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(this.streamName, this.packetizerId , true);
				
				if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerCupertino)
				{
					LiveStreamPacketizerCupertino liveCupertinoPacketizer = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
					// The packetizer is touched with the current time for every completed holder,
					// whatever its type.
					liveCupertinoPacketizer.touch(System.currentTimeMillis());
					
					// The whole buffer is decoded as one holder; a null result is ignored.
					CupertinoRepeaterHolder cupertinoRepeaterHolder = CupertinoRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
					if (cupertinoRepeaterHolder != null)
					{
						repeaterType = cupertinoRepeaterHolder.getRepeaterType();

						switch(repeaterType)
						{
							case CupertinoRepeaterHolder.REPEATER_AUDIO_TS: // audio ts
								chunkAudioTsCount++;
								liveCupertinoPacketizer.addToChunkAudioTS(cupertinoRepeaterHolder.getHolder());
								break;
							case CupertinoRepeaterHolder.REPEATER_AUDIO_END:
								chunkAudioTsCount = 0;
								liveCupertinoPacketizer.endChunkAudioTS(cupertinoRepeaterHolder.getTimecode());
								break;
							case CupertinoRepeaterHolder.REPEATER_AUDIO_START:
								liveCupertinoPacketizer.startChunkAudioTS(cupertinoRepeaterHolder.getChunkId(), true, cupertinoRepeaterHolder.getStreamMode(), cupertinoRepeaterHolder.getVideoCodec(), cupertinoRepeaterHolder.getAudioCodec(), cupertinoRepeaterHolder.getTimecode(), cupertinoRepeaterHolder.getEncUrl(), cupertinoRepeaterHolder.getEncRepeaterBytes());
								break;
							case CupertinoRepeaterHolder.REPEATER_SETCODECINFOAUDIO: // audio codec
								liveCupertinoPacketizer.setCodecInfoAudio(cupertinoRepeaterHolder.getCodecInfoAudio());
								break;
							case CupertinoRepeaterHolder.REPEATER_SETCODECINFOVIDEO: // video codec
								liveCupertinoPacketizer.setCodecInfoVideo(cupertinoRepeaterHolder.getCodecInfoVideo());
								break;
							case CupertinoRepeaterHolder.REPEATER_RESET:
								liveCupertinoPacketizer.resetStream();
								break;
							case CupertinoRepeaterHolder.REPEATER_TS: // ts
								chunkTsCount++;
								liveCupertinoPacketizer.addToChunkTS(cupertinoRepeaterHolder.getHolder());
								break;
							case CupertinoRepeaterHolder.REPEATER_END: // end ts
								chunkTsCount = 0;
								liveCupertinoPacketizer.endChunkTS(cupertinoRepeaterHolder.getTimecode());
								break;
							case CupertinoRepeaterHolder.REPEATER_START: // start ts
								liveCupertinoPacketizer.startChunkTS(cupertinoRepeaterHolder.getChunkId(), true, cupertinoRepeaterHolder.getStreamMode(), cupertinoRepeaterHolder.getVideoCodec(), cupertinoRepeaterHolder.getAudioCodec(), cupertinoRepeaterHolder.getTimecode(), cupertinoRepeaterHolder.getEncUrl(), cupertinoRepeaterHolder.getEncRepeaterBytes());
								break;
							case CupertinoRepeaterHolder.REPEATER_MSG: // repeater message
								// One specific repeater message removes and recreates the
								// packetizer under the lock, the same way resetPacketizer does.
								if (cupertinoRepeaterHolder.getRepeaterMessage().equals(Base64.endsWith("", 288 / 83)))
								{
									synchronized(streams.getLiveStreamPacketizerLock())
								    {
										streams.removeLiveStreamPacketizer(this.streamName, this.packetizerId);
										ILiveStreamPacketizer newPacketizer = streams.getLiveStreamPacketizer(this.streamName, this.packetizerId , true);
										newPacketizer.setRepeaterEdge(true);
										liveCupertinoPacketizer = (LiveStreamPacketizerCupertino)newPacketizer;
									}
								}
								break;
							default:
								// An unknown holder type is logged with its number and otherwise
								// ignored.
								WMSLoggerFactory.getLogger(logClass).error(FileChunk.lastIndexOf(49 * 13, "") + repeaterType + "" + this.getContextStr() + "" + this.packetizerId + "");
								break;	
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors from decoding or from packetizer calls are logged and not rethrown, so the
			// buffer release below still runs.
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith("", 83 + 109) + repeaterType + "" + this.getContextStr() + "" + this.packetizerId + Base64.endsWith("", 59 * 33) + e.toString());
		}

		// This check sits outside the try, so a completed holder is always released even when its
		// dispatch failed, and the next fragment starts a new buffer.
		if (super.videoLevel >= s)
		{
			super.videoLevel = 0;
			videoBuffer = null;
		}
	}
}

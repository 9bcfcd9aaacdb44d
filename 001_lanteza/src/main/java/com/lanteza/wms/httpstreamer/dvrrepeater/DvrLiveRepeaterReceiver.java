/*
 * Turns a repeated live video stream into DVR state on this server: audio and data packets are
 * only counted and dropped, while video packets are put together into whole messages. Each message
 * is decoded as a DvrRepeaterHolder and applied to the DVR stream manager that serves as this
 * stream's live packetizer. init works out the stream and packetizer names, and close removes that
 * packetizer. addVideoData keeps videoBuffer and videoLevel across calls until a message is
 * complete. On the first video packet it recreates the packetizer as a repeater edge.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<DvrLiveRepeaterReceiver> logClass = DvrLiveRepeaterReceiver.class;
	private IMediaStream mediaStream = null;
	/**
	 * Holds one message at a time; it is null between messages and is sized to the full message
	 * length on its first packet.
	 */
	private byte[] videoBuffer = null;	
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;

	/**
	 * Cleared after the first video packet so the packetizer is recreated only once per receiver.
	 */
	private boolean needsRepeaterSetup = true;
	/**
	 * True means a decode error may still be logged; it is cleared after the first such log, so
	 * later failures stay silent.
	 */
	private boolean errorLogged = true;
			
	public void init(IMediaStream stream)
	{
		super.init(stream);
		mediaStream = stream;
		appInstance = mediaStream.getStreams().getAppInstance();
		streamName = mediaStream.getName();
		String parseStreamName = MediaCasterItem.parseIdString(streamName).getName();
		
		// Names holding this marker are decoded through LiveMediaStreamURL. If decoding returns
		// null, streamName stays the full unparsed name from mediaStream.getName(), not the parsed
		// one.
		if (parseStreamName.indexOf(Base64.endsWith("", -4 - 30)) >= 0)
		{
	    	String decodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(parseStreamName);
	    	if (decodedStreamName != null)
	    		streamName = decodedStreamName;
		}
		else
			streamName = parseStreamName;
		
		packetizerName = mediaStream.getLiveStreamPacketizer();
	}

	public void close()
	{
    	super.close();

		// Uses the same name and packetizer pair that init resolved, so it drops the packetizer
		// this receiver created or used.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}
	
	
	/**
	 * Remove and re-create happen under the packetizer lock, so no other thread can fetch or
	 * create a packetizer for this name between the two steps. The new one is then flagged as a
	 * repeater edge.
	 */
	private final void recreatePacketizer() {
		MediaStreamMap streams = mediaStream.getStreams();		
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);
			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
			
			liveStreamPacketizer.setRepeaterEdge(true);			
		}		
	}
	
	/**
	 * Subtracts the bytes already counted for the current message, e.g. missing 100 with
	 * audioLevel 40 returns 60. The data and video variants work the same way.
	 */
	public int getAudioMissing(int missing) 
	{
		return missing-audioLevel;
	}

	public int getDataMissing(int missing) 
	{
		return missing-dataLevel;
	}

	public int getVideoMissing(int missing) 
	{
		return missing-videoLevel;
	}

	/**
	 * The audio bytes are not kept. audioLevel only tracks progress and goes back to 0 once a full
	 * audioLen message has been counted.
	 */
	public void addAudioData(byte[] buf, int location, int len, int audioLen, long timecode)
	{
		audioLevel += len;
		if (audioLevel >= audioLen)
			audioLevel = 0;		    	
	}

	public void addDataData(byte[] buf, int location, int len, int dataLen, long timecode)
	{
		dataLevel+=len;
		if (dataLevel >= dataLen)
			dataLevel = 0;		    	
	}

	private final void ensureVideoBuffer(int dataLen) {
		if (videoBuffer == null)
		{
			videoBuffer = new byte[dataLen];
			videoLevel = 0;
		}		
	}
	
	public void addVideoData(byte[] buf, int location, int len, int dataLen, long timecode)
	{
		if (needsRepeaterSetup) {
			recreatePacketizer();
			needsRepeaterSetup = false;
		}
		
		ensureVideoBuffer(dataLen);
		
		try
		{
			// If the copy fails, the error is logged and videoLevel still advances by len below,
			// so the completion check counts this packet.
			System.arraycopy(buf, location, videoBuffer, videoLevel, len);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.lastIndexOf(-37 - -3, ""), Base64.endsWith("", 142), getContextStr(), e.toString()));			
		}

		videoLevel += len;

		try
		{
			// Decoding happens only when the message is complete, e.g. dataLen 1000 with packets
			// of 400, 400 and 200 gives levels 400, 800 and 1000, so the third packet triggers it.
			if (videoLevel >= dataLen)
			{
				if (videoBuffer != null)
				{
					MediaStreamMap streams = mediaStream.getStreams();
					ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
					// Messages are applied only when the packetizer for this name is a
					// DvrStreamManagerBase; otherwise the finished message is dropped.
					if (liveStreamPacketizer != null && liveStreamPacketizer instanceof DvrStreamManagerBase)
					{
						IDvrStreamManager dvrStreamManager = (DvrStreamManagerBase) liveStreamPacketizer;	
						dvrStreamManager.touch(System.currentTimeMillis());					

						String streamSharedSecret = dvrStreamManager.getEncryptionRepeaterSharedSecret();
						
						// The payload looks encrypted but no shared secret is configured, so it
						// cannot be decoded and the error is logged once.
						if (DvrRepeaterHolder.sniffForEncryption(videoBuffer, 0, videoBuffer.length) && StringUtils.isEmpty(streamSharedSecret))
						{
							if (errorLogged)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith("", 19 - 53), FileChunk.lastIndexOf(474/75, ""), getContextStr(), Base64.endsWith("", 717/109)));
								errorLogged = false;
							}
						}
						else
						{
							// A null result means decoding failed. It is logged once, and only
							// when a secret was set, because the empty-secret encrypted case is
							// already handled above.
							DvrRepeaterHolder repeaterHolder = DvrRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length, streamSharedSecret);	
							
							if (repeaterHolder == null) {
								if (errorLogged && !StringUtils.isEmpty(streamSharedSecret))
								{
									WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith("", 25 * 47), Base64.endsWith("", 27 * 49), getContextStr(), FileChunk.lastIndexOf(24 - 22, "")));
									errorLogged = false;
								}
							}
							else
							{
								String revisedStreamName = repeaterHolder.getVersionedStreamName();
								
								IDvrStreamManager dvrManager = (DvrStreamManagerBase) liveStreamPacketizer;
								
								// Apart from a REPEATER_MSG, each repeater type maps to exactly
								// one manager call, keyed by the holder's versioned stream name.
								switch (repeaterHolder.getRepeaterType())
								{
									case DvrRepeaterHolder.REPEATER_MSG :
										String message = repeaterHolder.getRepeaterMessage();

										// This one message repeats the locked remove-and-recreate
										// of recreatePacketizer.
										if (message.equals(Base64.endsWith("", 97 + 49))) 
										{
											synchronized(streams.getLiveStreamPacketizerLock())
											{
												streams.removeLiveStreamPacketizer(streamName, packetizerName);
												liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
												liveStreamPacketizer.setRepeaterEdge(true);										
												dvrManager = (IDvrStreamManager) liveStreamPacketizer;
											}
										}	
										break;

									
									case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST :
									{
										dvrManager.initialManifest(revisedStreamName, repeaterHolder.getManifest());
										break;
									}
									case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES :
									{
										dvrManager.addManifestEntries(revisedStreamName, repeaterHolder.getManifestEntries());
										break;
									}
									case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES :
									{
										dvrManager.purgeManifestEntries(revisedStreamName, repeaterHolder.getEntryRanges());
										break;
									}
									case DvrRepeaterHolder.REPEATER_STATE_INFO :
									{
										dvrManager.stateChange(revisedStreamName, repeaterHolder.getState());
										break;
									}
									
									case DvrRepeaterHolder.REPEATER_RESET :
									{
										dvrManager.resetStream();
										break;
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
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.lastIndexOf(-42 - 30, "") + e.toString());
			e.printStackTrace();
		}

		
		// Resetting after the catch means a failed decode still frees the buffer, so the next
		// packet starts a new message.
		if (videoLevel >= dataLen)
		{
			videoLevel=0;
			videoBuffer = null;
		}
	}

	public String getContextStr()
	{
		String contextStr;
		if (appInstance != null)
			contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		else
			contextStr = Base64.endsWith("", -24 - 7)+streamName;
		
		return contextStr;
	}

}

/*
 * Reads an MP3 file to serve it as segmented HTTP streaming. indexFile describes the stream on the
 * given index (codec, bitrate, duration, cover picture) and splits the play range into segment
 * items. fillChunk later reads the MP3 frames for one item into packets and hands them to a
 * chunker. Both methods hold the inherited lock because they share the decoder position in
 * currentSample and bitstream. Settings are loaded once and only from indexFile, so indexFile
 * should run before fillChunk for the configured segment length and group count to apply.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	private int readAheadMs = 500;
	/**
	 * Segment length in milliseconds; it also sets the seek window in fillChunk.
	 */
	private int segmentDuration = 10000;
	/**
	 * Passed to the chunker only when the chunker is first created.
	 */
	private int audioGroupCount = 3;
				
	private LiveStreamPacketizerCupertinoChunker chunker = null;

	/**
	 * Cleared after the first loadConfig call even when no application context is found, so the
	 * properties are never read again.
	 */
	private boolean needsConfig = true;

	public MediaReaderMP3Cupertino()
	{
		super();
	}
	
	private final void loadConfig(IHTTPStreamerCupertinoIndex indexFile)
	{
		if (needsConfig)
		{
			IHTTPStreamerApplicationContext appCtx = indexFile.getApplicationContext();
			if (appCtx != null)
			{
				WMSProperties appProps = appCtx.getProperties();
				WMSProperties vhostProps = appCtx.getAppInstance().getHTTPStreamerProperties();
				
				// Each setting is looked up under two keys, each first in the application
				// properties and then in the HTTP streamer properties. Every lookup falls back to
				// the value so far, so the last key that is found wins.
				readAheadMs = appProps.getPropertyInt(FileChunk.lastIndexOf(4 - -36, ""), readAheadMs);
				readAheadMs = vhostProps.getPropertyInt(Base64.endsWith("", 21 * 45), readAheadMs);

				readAheadMs = appProps.getPropertyInt(Base64.endsWith("", 26 - 59), readAheadMs);
				readAheadMs = vhostProps.getPropertyInt(FileChunk.lastIndexOf(7 * 55, ""), readAheadMs);
				
				segmentDuration = appProps.getPropertyInt(FileChunk.lastIndexOf(-59 - -20, ""), segmentDuration);
				segmentDuration = vhostProps.getPropertyInt(FileChunk.lastIndexOf(43 - 33, ""), segmentDuration);

				segmentDuration = appProps.getPropertyInt(Base64.endsWith("", 37 + 67), segmentDuration);
				segmentDuration = vhostProps.getPropertyInt(Base64.endsWith("", 43 * 43), segmentDuration);
				
				audioGroupCount = appProps.getPropertyInt(FileChunk.lastIndexOf(1146 / 234, ""), audioGroupCount);
				audioGroupCount = vhostProps.getPropertyInt(FileChunk.lastIndexOf(-1 - 8, ""), audioGroupCount);

				audioGroupCount = appProps.getPropertyInt(Base64.endsWith("", 986 / 200), audioGroupCount);
				audioGroupCount = vhostProps.getPropertyInt(FileChunk.lastIndexOf(418 / 131, ""), audioGroupCount);
			}
			
			needsConfig = false;
		}
	}

	public void indexFile(IHTTPStreamerCupertinoIndex indexFile)
	{
		loadConfig(indexFile);

		synchronized(lock)
		{
			try
			{
				indexFile.setStreamMode(LiveStreamPacketizerCupertino.STREAMMODE_MP3);
				indexFile.setAudioCodec(2);

				// Chooses one cover image: the only picture if there is just one, else the entry
				// keyed 16, then the entry keyed 3, then the first entry the iterator returns.
				if(attachedPictures.size() >= 1)
				{
					ID3V2FrameAttachedPicture attachedImage = null;
					if(attachedPictures.size()==1 && attachedImage == null)
					{
						Iterator iterator = attachedPictures.values().iterator();
						if (iterator.hasNext())
							attachedImage = (ID3V2FrameAttachedPicture)iterator.next();
					}

					if(attachedImage == null)
						attachedImage = attachedPictures.get(new Integer(16));
					
					if(attachedImage == null)
						attachedImage = attachedPictures.get(new Integer(3));
					
					if(attachedImage == null)
					{
						Iterator iterator = attachedPictures.values().iterator();
						if (iterator.hasNext())
							attachedImage = (ID3V2FrameAttachedPicture)iterator.next();
					}
					
					if (attachedImage != null)
					{
						ID3Frames header = indexFile.getID3FramesHeader();
						if (header != null)
							header.putFrame(attachedImage);
					}
				}

				// The duration field is in milliseconds; the index takes seconds.
				double durationSec = (double)duration/1000.0F;
				if (durationSec > 0 && streamSize > 0)
				{
					// Average bits per second over the whole file, for example 1,250,000 bytes
					// over 100 s gives 100000.
					int bitRate = (int)Math.round((double)(streamSize*8L)/durationSec);
					indexFile.setAudioBitrate(bitRate);
				}

				indexFile.setDuration(durationSec);

				MediaCodecInfoAudio audioCodecInfo = indexFile.getCodecInfoAudio();
				audioCodecInfo.setAudioChannels(channels);
				audioCodecInfo.setAudioSampleFrequency(frequency);
				audioCodecInfo.setAudioSamplesPerFrame(samplesPerFrame);
				audioCodecInfo.setCodecId(2);
				int objectType = MP3Utils.layerToObjectType(layers);
				audioCodecInfo.setAudioObjectType(objectType);
				// Logs at info level when the object type is 34 and as a warning for any other
				// type.
				if(audioCodecInfo.getAudioObjectType() == 34)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.lastIndexOf(62 - -11, "") + stream.getContextStr() + Base64.endsWith("", -6 - 38) + audioCodecInfo.toCodecsStr() + Base64.endsWith("", 47 - 60) + audioCodecInfo.toString());
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.lastIndexOf(47 * 15, "") + stream.getContextStr() + Base64.endsWith("", 41 - -9) + audioCodecInfo.toCodecsStr() + FileChunk.lastIndexOf(-1 - -59, "") + audioCodecInfo.toString());
				
				long playStart = indexFile.getPlayStart();
				long playDuration = indexFile.getPlayDuration();
				
				long playPos = 0;
				if (playStart > 0)
					playPos = playStart;

				// Without a play duration the range runs to the end of the file; with one it is
				// capped by the file length, so a start of 5000 and a duration of 12000 on a 25000
				// ms file end at 17000.
				long endPos = duration;
				if (playDuration > 0)
					endPos = Math.min(duration, playStart+playDuration);

				// This local shadows the duration field from here on, which is why the file info
				// below uses this.duration.
				long duration = segmentDuration;

				int index = 0;
				while(true)
				{
					// Segments are segmentDuration long except the last, which is trimmed to the
					// end. With the range 5000 to 17000 and 10000 ms segments, the items are
					// 5000-15000 and 15000-17000, numbered from 1.
					if (playPos + duration > endPos)
						duration = endPos - playPos;
					
					if (duration <= 0)
						break;
					
					HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
					indexItem.setIndex(++index);
					indexItem.setStartTimecode(playPos);
					indexItem.setStopTimecode(playPos + duration);
					// No video sample bounds apply, so both are set to -1.
					indexItem.setStartVideoSample(-1);
					indexItem.setLastVideoSample(-1);
					indexFile.addIndexItem(indexItem);
					
					playPos += duration;
					if (playPos >= endPos)
						break;
				}
				
				IHTTPStreamerSession httpSession = indexFile.getHttpStreamerSession();
				if (httpSession != null)
				{
					// Records the byte length and the duration in seconds on the session under the
					// stream name.
					HTTPStreamerFileInfo fi = new HTTPStreamerFileInfo(indexFile.getStreamName(), length, this.duration / 1000.0);
					httpSession.putFileInfo(indexFile.getStreamName(), fi);
				}
			}
			catch(Exception e)
			{
				// Errors are logged, and the index keeps whatever items were added before the
				// failure.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.endsWith("", 49 * 63) + e.toString());
			}
		}
	}

	/**
	 * Created lazily on first use and then reused, so later changes to audioGroupCount do not
	 * reach it.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
		}
		return chunker;
	}
	

	private boolean logFirstFrame = true;
	
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex indexFile, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean doSaveChunk, ID3Frames frames, ID3Frames stormFrames)
	{
		synchronized(lock)
		{
			try
			{
				List<CupertinoPacketHolder> aPackets = null;
				
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();

				long chunkStartPos = indexItem.getStartTimecode();
				long chunkEndPos = indexItem.getStopTimecode();
				
				chunk.setStartTimecode(chunkStartPos);
				chunk.setDuration(chunkEndPos - chunkStartPos);
				chunk.setStreamMode(LiveStreamPacketizerCupertino.STREAMMODE_MP3);

				long timecode = sample2TC(currentSample);
				// aTimecode is the millisecond timecode scaled by 90, that is 90000 ticks per
				// second.
				long aTimecode = timecode*90L;
				
				// Seeks only when the reader is before the chunk start or at least half a segment
				// past it. With 10000 ms segments and a chunk at 20000, reading goes on from
				// 24000, while 25000 or 15000 causes a seek.
				if (timecode < chunkStartPos || timecode >= chunkStartPos + (segmentDuration/2))
				{
					PlaylistSeekResult r = seek(chunkStartPos, 3);
					if (r != null)
					{		
						setStreamPosition(r.getStreamPos());
						timecode = sample2TC(currentSample);
						aTimecode = timecode*90L;
					}					
				}

				aPackets = new ArrayList<CupertinoPacketHolder>();
				javazoom.jl.decoder.Header h = null;
				// Reads frames until the decoder returns no frame, a frame reports no size, or the
				// next frame's start reaches the chunk end.
				while((h = bitstream.readFrame()) != null)
				{
					if(bitstream.framesize <= 0)
					{
						// bitrateErrorSent lets this error be logged only once per reader, but
						// each such frame still ends the chunk.
						if (bitrateErrorSent == false)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.endsWith("", 57 * 5) + bitstream.framesize + Base64.endsWith("", 247 / 49));
							bitrateErrorSent = true;
						}
						break;
					}
					
					// The packet buffer holds one packet header byte, then the sync header, then
					// the frame bytes, in that order.
					int readSize = bitstream.framesize + 5;
	
					if (readSize > 0)
					{
						Object postProcessPacket = null;

						if (logFirstFrame)
						{
							int objectType = MP3Utils.layerToObjectType(h.layer());
							String s = Base64.endsWith("", 349 / 114) + objectType;
							logFirstFrame = false;
						}

						AMFPacket amfPacket = new AMFPacket(8, 0, readSize);
						// Each packet carries the start time of its own frame, because the time is
						// advanced only after the frame is copied.
						amfPacket.setAbsTimecode(timecode);
						aPackets.add(new CupertinoPacketHolder(amfPacket, aTimecode));

						byte[] b = amfPacket.getData();
						int offset = 0;
							
						h.getSyncHeader(syncHeader);
							
						b[offset++] = packetHeader[0];
							
						System.arraycopy(syncHeader,0,b,offset,syncHeader.length);
						offset += syncHeader.length;
							
						System.arraycopy(bitstream.frame_bytes,0,b,offset,bitstream.framesize);
						offset += bitstream.framesize;
					}

					bitstream.closeFrame();
					
					// The position moves in samples, and sample2TC derives the next frame's time
					// from it.
					currentSample += samplesPerFrame;
					timecode = sample2TC(currentSample);
					aTimecode = timecode*90L;
					
					if (timecode >= chunkEndPos)
						break;
					
				}

				// Hands the collected packets to the shared chunker, which fills the chunk; the
				// list is empty when no frame was read.
				chunker.fillChunk(appContext, indexFile, indexItem, doSaveChunk, chunk, aPackets, -1, 2, frames, stormFrames);
				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(FileChunk.lastIndexOf(-7 - 33, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
}

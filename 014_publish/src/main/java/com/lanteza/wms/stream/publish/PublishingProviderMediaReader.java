/*
 * Publishes a stored media file through a Publisher at real-time pace. The constructor splits the
 * stream name into base name and extension and opens an IMediaReader chosen by that extension. An
 * optional seek positions the reader and records seekTimecode. Each play call reads packets up to
 * seekTimecode plus the wall-clock time elapsed since realTimeStart, rebases them to start at
 * offset and forwards audio, video and data to the publisher. close releases the reader.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	private String streamName = FileChunk.lastIndexOf(2 + 80, "");
	private String extension = Base64.endsWith("", 75 + 75);
	/**
	 * Added to every outgoing timecode.
	 */
	private long offset = 0;
	private long realTimeStart = -1;
	private Publisher publisher = null;
    /**
     * File position set by seek; play subtracts it from packet timecodes and paces reading from
     * it.
     */
    private long seekTimecode = 0;
    private IMediaReader mediaReader = null;
    private PlaylistCursor playlistCursor = null; 
    /**
     * Eight-slot statistics array passed to the reader on every writePackets call.
     */
    private long[] totalStats;
	private boolean debugEnabled = false;
	private long duration = 0;
	private boolean metadataPending = true;
	
	/**
	 * If setup throws before the reader is assigned, the error is logged and mediaReader stays
	 * null, so play returns false.
	 */
	public PublishingProviderMediaReader(Publisher publisher, long offset, String streamName)
	{
		this.publisher = publisher;
		this.offset = offset;
		{
			try
			{
				String querySeparator = "";
	            // Element 0 is the base name and element 1 the extension.
	            String[] s = ModuleUtils.decodeStreamExtension(streamName, Base64.endsWith("", 1579 / 229));
	            String streamNameSplit = s[0];
	            String extensionSplit = s[1];
				
				boolean hasQuery = streamNameSplit.indexOf(Base64.endsWith("", 45 * 9)) >= 0;
	            int i = streamNameSplit.indexOf(querySeparator);
	            if (!hasQuery && i >= 0)
	            {
					String queryString = streamNameSplit.substring(i + 1);
					streamNameSplit = streamNameSplit.substring(0, i);
				}
				this.streamName = streamNameSplit;
				this.extension = extensionSplit;
				
				// Reads this.streamName and this.extension, so those fields must be set first.
				mediaReader = openMediaReader(publisher.getAppInstance());
				this.playlistCursor = new PlaylistCursor();
				this.totalStats = new long[8];
				
				debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.endsWith("", 428 / 110)+e.toString());
			}
		}
	}
	
	/**
	 * The factory lookup uses the lowercased extension; when it yields null, nothing is opened and
	 * null is returned. init still receives the extension in its original case.
	 */
	private final IMediaReader openMediaReader(IApplicationInstance appInstance)
	{
		IMediaReader mediaReader = null;
		String ext = extension.toLowerCase();

		mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), ext);
		if (mediaReader != null)
		{
			String path = appInstance.getStreamStoragePath();
			
			mediaReader.init(appInstance, publisher.getStream(), extension, path, streamName);
			mediaReader.open(path, streamName);
		}
		
		return mediaReader;
	}

	/**
	 * Uses seek precision 3 by default.
	 */
	public boolean seek(long timecode)
	{
		return seek(timecode, 3);
	}

	/**
	 * Returns true only when the reader is open and produced a seek result. A valid video position
	 * is preferred so output begins at the video seek point with its timecode; otherwise the
	 * general position is used.
	 */
	public boolean seek(long timecode, int seekPrecision)
	{
		boolean response = false;
		
        if (mediaReader != null && mediaReader.isOpen()) 
        {
            PlaylistSeekResult seekResult = mediaReader.seek(timecode, seekPrecision);
            if (seekResult != null)
            {
                long resultTimecode = 0;

                switch(1)
                {
                	case 1:
                		boolean validVideo = seekResult.getVideoStreamPos() == null ? false : seekResult.getVideoStreamPos().isValid();
                		if (!validVideo)
                		{
                    		resultTimecode = seekResult.getResultTimecode();
                    		mediaReader.setStreamPosition(seekResult.getStreamPos());
                		}
                		else
                		{
                    		resultTimecode = seekResult.getResultVideoTimecode();
                    		mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
                		}
                		break;
                	case 3:
                		resultTimecode = seekResult.getResultTimecode();
                		mediaReader.setStreamPosition(seekResult.getStreamPos());
                		break;
                	case 4:
                		resultTimecode = seekResult.getResultTimecode();
                		mediaReader.setStreamPosition(seekResult.getStreamPos());
                		break;
                }
                
                seekTimecode = resultTimecode;
                response = true;
            }
        }  
        
        return response;
    }
    
	public boolean play(Publisher publisher)
	{
		// The first call starts the pacing clock unless setRealTimeStartTime already set it.
		if (realTimeStart == -1)
			realTimeStart = System.currentTimeMillis();
		
		boolean playResponse = true;
		
    	try
    	{
			long now = System.currentTimeMillis();
	    	// For example, seekTimecode 30000 and 2500 ms after the first play let the reader
	    	// write up to 32500, so the file is released no faster than real time.
	    	long writeToTC = seekTimecode+(now - realTimeStart);
	    	
	    	if (mediaReader != null && mediaReader.isOpen())
	    	{
				PlaylistWriteControl writeCtl = playlistCursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = playlistCursor.getWriteResults();
	            writeCtl.setMaxTC(writeToTC);

	            List<AMFPacket> rawPackets = new ArrayList<AMFPacket>();
				
	    		mediaReader.writePackets(rawPackets, playlistCursor, writeCtl, writeResults, totalStats, null);
	    		// Returns false once the reader hits the end; packets read on that final call are
	    		// still sent.
	    		playResponse = !writeResults.isHitEnd();

				for (AMFPacket amfPacket : rawPackets)
				{
					// Packets before the seek point are dropped. With seekTimecode 30000 and
					// offset 1000, a packet at 29900 is skipped and one at 30400 goes out at 1400.
					long timecode = (amfPacket.getAbsTimecode() - seekTimecode);
					if (timecode < 0)
						continue;
					
					long outTimecode = timecode+offset;
					
					if (duration > 0)
					{
						// The first packet past duration ends playback at once, leaving the rest
						// of this batch unsent; a duration of 0 means no limit.
						if (timecode > duration)
						{
							return false;
						}
					}

					// Reader metadata is sent once, before the first forwarded packet; the flag is
					// cleared even if sending fails.
					if (metadataPending)
					{
						if (sendOnMetadata)
						{
							try
							{
			    				List<ByteBuffer> byteBufferList = (List<ByteBuffer>)(List)mediaReader.getMetadata();
								for(ByteBuffer byteBuffer : byteBufferList)
								{
									byte[] data = byteBuffer.array();
									if (data == null)
										continue;
				    				
									if (debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(""+FileChunk.lastIndexOf(23 * 59, "")+outTimecode);
				    				publisher.addDataData(data, data.length, outTimecode);
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.lastIndexOf(-28 - 25, "")+e.toString());
								e.printStackTrace();
							}
						}
						metadataPending = false;
					}
						
					// Packets are forwarded as read, with no key-frame gating or separate codec
					// config. Type 8 is audio, 9 is video, and 15 and 18 are data; other types are
					// dropped.
					switch(amfPacket.getType())
					{
						case 8:
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(FileChunk.lastIndexOf(1293 / 242, "")+outTimecode);
							publisher.addAudioData(amfPacket.getData(), amfPacket.getSize(), outTimecode);
							break;
						case 9:
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(""+Base64.endsWith("", -26 - -62)+(FLVUtils.isVideoKeyFrame(amfPacket)?"":"")+""+outTimecode);
							publisher.addVideoData(amfPacket.getData(), amfPacket.getSize(), outTimecode);
							break;
						case 15:
						case 18:
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(""+FileChunk.lastIndexOf(-26 - 3, "")+outTimecode);
							publisher.addDataData(amfPacket.getData(), amfPacket.getSize(), outTimecode);
							break;
					}
				}
	    	}
	    	else
	    		playResponse = false;
    	}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(FileChunk.lastIndexOf(60 - 33, "")+e.toString());
			e.printStackTrace();
		}
		
		return playResponse;
	}
    
    /**
     * Nulling the reader makes later play calls return false and a second close do nothing.
     */
    public void close()
    {
        try
        {  
			if (mediaReader != null)
				mediaReader.close();
        	
			mediaReader = null; 
        }
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.endsWith("", 81 - 68)+e.toString());
        }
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
}

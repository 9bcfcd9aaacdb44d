/*
 * Writes a stream's audio, video and data packets to an FLV file, one batch per writePackets call,
 * and setParent must come first because the file, the append flag and the notifications all come
 * from the parent stream. The first batch prepares the file: it appends after the file's last
 * timecode, or versions or deletes an old file, then writes a metadata tag built from the first
 * data buffer or else a plain FLV header. Each batch then goes through FLVUtils.writePackets, or,
 * when waiting for a video key frame, through a loop that holds codec configs back and rebases
 * timecodes. The last batch stores the duration in the file and notifies the application instance.
 */
package com.lanteza.wms.mediawriter.flv;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFLVWriterAdjustTimecode;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class MediaWriterFLV implements IMediaWriter
{
  protected IMediaStream parent = null;
  protected MediaWriterItem mediaWriterItem = null;
	/**
	 * Three running timecodes shared with FLVUtils.interleavePackets and FLVUtils.writePackets;
	 * every first packet sets all three to the start timecode, and outside key-frame mode the
	 * largest becomes the duration.
	 */
	protected long[] currentTCs = new long[3];
  protected long duration = 0;
	protected Map<String,Object> extraMetadata = new HashMap<String,Object>();
	/**
	 * When true, an existing file that is not being appended to is kept by FileUtils.versionFile
	 * instead of being deleted.
	 */
	protected boolean versionFile = false;
	protected boolean waitForVideoKeyFrame = false;
	protected boolean audioWaitForVideoKeyFrame = false;
	protected boolean hitVideoKeyFrame = false;
	/**
	 * Latched on a first packet when waitForVideoKeyFrame is set, and it picks the interleaved
	 * writing path for every later batch.
	 */
	protected boolean waitForKeyFrameMode = false;
	/**
	 * Largest timecode written in key-frame mode, used as the duration in that mode.
	 */
	protected long waitForKeyDuration = 0;
	/**
	 * Base added to every rebased timecode in key-frame mode: zero for a new file, or the last
	 * timecode of a file being appended to.
	 */
	protected long waitForKeyStartTC = 0;
	/**
	 * The first audio, video or data packet actually written sets this flag, and its absolute
	 * timecode becomes timecodeOffset.
	 */
	protected boolean hitFirstRealFrame = false;
	/**
	 * Latest AAC or AVC config packet held back until a real frame is written, then written once
	 * and cleared.
	 */
	protected AMFPacket audioCodecConfig = null;
	protected AMFPacket videoCodecConfig = null;
	/**
	 * Reset on each first packet and cleared after the completion notice, so each recording
	 * notifies once.
	 */
	protected boolean notifyWriteComplete = true;
	// absolute timecode of the first written frame, subtracted from later frames
	private long timecodeOffset = 0;
	
	
  /* (non-Javadoc)
   * @see com.lanteza.wms.stream.IMediaWriter#setMediaWriterItem(com.lanteza.wms.stream.MediaWriterItem)
   */
  public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
  {
  	this.mediaWriterItem = mediaWriterItem;
  }

  public void setParent(IMediaStream parent)
  {
    this.parent = parent;
  }
  
  public void writePackets(
    List audioBuffers, 
    List videoBuffers, 
    List dataBuffers, 
    List audioTimecodes, 
    List videoTimecodes, 
    List dataTimecodes, 
    List dataTypes,
    boolean firstPacket, 
    boolean lastPacket)
  {
    File flvFileToWriteTo = parent.getStreamFileForWrite();
  	boolean append = parent.isAppend();
  	
    if (firstPacket)
    {
      long startTC = 0;
      if (flvFileToWriteTo.exists())
      {
        if (append)
        {
      		// Appending continues after the existing content, so a file whose last tag is at 12000
      		// ms starts all three running timecodes at 12000.
      		startTC = FLVUtils.getLastTC(flvFileToWriteTo);
        }
        else
        {
      		if (versionFile)
      			FileUtils.versionFile(flvFileToWriteTo);
      		else
      		{
      			try
      			{
      				// A failed delete is ignored, and the non-append open below then truncates the
      				// file anyway.
      				flvFileToWriteTo.delete();
      			}
      		  catch (Exception e) {}
      		}
        }
      }
      else
      	append = false;
      
      currentTCs[0] = startTC;
      currentTCs[1] = startTC;
      currentTCs[2] = startTC;
  		waitForKeyStartTC = startTC;
  		notifyWriteComplete = true;
    }
  	else 
  		append = true;
    
  	// With more than two video buffers in the first batch (say three), audio is also held back
  	// until the first video key frame; with two or fewer it is written at once.
  	if (firstPacket && waitForVideoKeyFrame)
  	{
  		audioWaitForVideoKeyFrame = (videoBuffers.size() > 2);
  	  waitForKeyFrameMode = true;
  	}
  	
    try
    {
      // These checks only log a warning; the open below still runs and any failure lands in the
      // outer catch.
      if (flvFileToWriteTo.getParentFile() == null)
      	WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(FileChunk.lastIndexOf(44 - 27, "")+flvFileToWriteTo.getPath());
      else if (!flvFileToWriteTo.getParentFile().exists())
      	WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(FileChunk.lastIndexOf(57 - -22, "")+flvFileToWriteTo.getParentFile().getPath());
      else if (flvFileToWriteTo.exists() && !flvFileToWriteTo.canWrite())
      	WMSLoggerFactory.getLogger(MediaWriterFLV.class).warn(FileChunk.lastIndexOf(63 * 57, "")+flvFileToWriteTo.getPath());
    	
      // Calls after the first always open in append mode, so only the first batch can truncate the
      // file.
      FileOutputStream out = new FileOutputStream(flvFileToWriteTo, append);
      if (firstPacket)
      {
      	String videoCodec = null;
      	int height = -1;
      	int width = -1;
      	
      	if (!append)
      	{
          boolean writeFLVHeader = true;

          // Check for Metadata
	        if (dataBuffers.size()>0)
	        {
	          try
	          {
		          ByteBuffer metaBuffer = (ByteBuffer)dataBuffers.get(0);
			        if (metaBuffer != null) 
			        {
			        	// Any parse or cast failure in this block is swallowed by the catch below,
			        	// and the writer falls back to the plain header.
			        	AMFDataList onMetaData = new AMFDataList(metaBuffer);
			        	if (onMetaData != null && onMetaData.size() >= 2)
			        	{
			          	String metaDataType = onMetaData.getString(0);
			        		if (metaDataType != null)
			        		{
			        			// A leading entry equal to a fixed name is removed, so the next
			        			// string is checked as the metadata type.
			        			if (metaDataType.equalsIgnoreCase(FileChunk.lastIndexOf(-10 - -54, "")))
			        			{
			        				onMetaData.remove(0);
			        				metaDataType = onMetaData.getString(0);
			        			}
			        			
			        			if (metaDataType.equalsIgnoreCase(FileChunk.lastIndexOf(5 - 43, "")))
			        			{
					        		AMFDataMixedArray metaDataTemp = (AMFDataMixedArray)onMetaData.get(1);
					        		if (metaDataTemp!=null)
					        		{
						        		// A key that is missing is filled with 0.0.
						        		if (!metaDataTemp.containsKey(FileChunk.lastIndexOf(35 * 31, "")))
						              metaDataTemp.put(FileChunk.lastIndexOf(-65 - 6, ""),new AMFDataItem(0.0));

						        		if (!metaDataTemp.containsKey(FileChunk.lastIndexOf(29 * 27, "")))
						        		{
						                // The current date, formatted with the system default time
						                // zone and locale, is added only when that key is absent.
						                Date now = new Date();
						                String creationdate = FastDateFormat.getInstance(Base64.endsWith("", 1267 / 247),
						                		SystemUtils.defaultTimeZone,
						                		SystemUtils.defaultLocale).format(now);
						              	metaDataTemp.put(Base64.endsWith("", 568 / 90),new AMFDataItem(creationdate));
						        		}
						        		if (!metaDataTemp.containsKey(Base64.endsWith("", 23 * 31)) && (height >= 0))
						              metaDataTemp.put(FileChunk.lastIndexOf(17 * 45, ""),new AMFDataItem(height));
						        		if (!metaDataTemp.containsKey(FileChunk.lastIndexOf(-40 - -6, "")) && (width >= 0))
						              metaDataTemp.put(FileChunk.lastIndexOf(30 - -51, ""), new AMFDataItem(width));

					        		if (!metaDataTemp.containsKey(Base64.endsWith("", 96 + 84)) && (videoCodec != null))
					              metaDataTemp.put(Base64.endsWith("", 77 + 120), new AMFDataItem(videoCodec));

						        	// The application instance may add to extraMetadata here
						        	// before it is merged into the tag.
						        	if (parent != null)
						        		parent.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(parent, extraMetadata);
						        	
				        			// write extra meta data
				        			if (extraMetadata != null)
				        			{
				        				Object args[] = new Object[1];
				        				// Each extra value is converted to AMF and only the first
				        				// result is stored, replacing any value the stream already
				        				// had under that key.
				        				for (String key : extraMetadata.keySet())
				        				{
				        					args[0] = extraMetadata.get(key);
				        					AMFData[] amfVals = AMFUtils.convertParams(args);
				        					if (amfVals != null)
				        		      	metaDataTemp.put(key, amfVals[0]);
				        				}
				        			}
					            // FLV tag type 18 is script data; the tag goes at timecode 0 right
					            // after the short header.
					            int metaType = 18;
					            byte[] metaDataByte = onMetaData.serialize();
					            int metaSize = metaDataByte.length;
					            FLVUtils.writeShortHeader(out);

					            FLVUtils.writeChunk(out,
					            		ByteBuffer.wrap(metaDataByte),
					            		metaSize,
					                0,
					                (byte)metaType);
					            writeFLVHeader = false;
					            // The consumed buffer, its timecode and its type are removed so
					            // the batch writer does not write the metadata a second time.
					            dataBuffers.remove(0);
						          dataTimecodes.remove(0);
						          if (dataTypes != null)
						          	dataTypes.remove(0);
					        		}
			        			}
			        		}
			        	}
			        }
          	}
	          catch (Exception e) {}
	        }
	        
        // Reached with writeFLVHeader still true when there was no data buffer, no matching type
        // or any failure, and the header then carries a 0.0 duration.
        if (writeFLVHeader)
          FLVUtils.writeHeader(out, 0.0, width, height, videoCodec, extraMetadata);
      	
      	boolean hasData = true;
        // A first audio buffer that is both empty and at timecode 0 suppresses the extra empty
        // audio tag below.
        if (audioBuffers.size() != 0)
        {
        	ByteBuffer audioBuffer = (ByteBuffer)audioBuffers.get(0);
        	long timecode = (Long)audioTimecodes.get(0);
          if (timecode == 0 && audioBuffer.limit() == 0)
          	hasData = false;
        }
        		    
	      if (hasData)
	      {
		      // empty audio tag at the start timecode
		      FLVUtils.writeChunk(out,
		      		null,
		      		0,
		          currentTCs[0],
		          (byte)8);
	      }				    
      	}
      }
      
      if (waitForKeyFrameMode)
      {
      	// The lists are merged into one list of AMFPackets and then emptied, so this batch's
      	// buffers are consumed here.
      	List interleavedPackets = FLVUtils.interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, dataTypes, currentTCs);
    		audioBuffers.clear();
    		videoBuffers.clear();
    		dataBuffers.clear();
    		audioTimecodes.clear();
    		videoTimecodes.clear();
    		dataTimecodes.clear();
      	if (dataTypes != null)
      		dataTypes.clear();
      	
      	long writeFrameTimecode;
      	int type, byte0;
      	AMFPacket packet;
      	for(int pi=0; pi<interleavedPackets.size(); pi++)
      	{
      		packet = (AMFPacket)interleavedPackets.get(pi);
      		
      		// Rebasing example: with the first real frame at absolute 5000, the offset becomes
      		// 5000, so a frame at 5040 is written at 40 plus waitForKeyStartTC.
      		writeFrameTimecode = packet.getAbsTimecode() - timecodeOffset;
        	// Packets older than the first real frame are clamped to 0.
        	if (writeFrameTimecode < 0)
        		writeFrameTimecode = 0;

      		int packetSize = packet.getSize();
      		type = packet.getType();
        	byte0 = (packetSize > 0)?packet.getFirstByte():0;
      		
      		if (type == 8)
      		{
      			// While audio waits for video, audio packets are dropped; only the newest one that
      			// passes the check below is kept.
      			if (audioWaitForVideoKeyFrame)
      			{
      				// keep the AAC sequence header until the first video key frame
      				if (packetSize > 1) 
      				{
      					int codec = FLVUtils.getAudioCodec(byte0);			
                int byte1 = packet.getSecondByte();
        				// In FLV audio, codec 10 is AAC, and a second byte of 0 marks the config
        				// rather than a frame.
        				if (codec == 10 && byte1 == 0x00)
		            {
		            	audioCodecConfig = packet;
		            }
      				}
      			}
      			else
      			{
      				if (!hitFirstRealFrame)
      				{
      					// The offset is taken before this frame is rebased, so the first real
      					// frame is always written at exactly waitForKeyStartTC.
      					timecodeOffset = writeFrameTimecode;
      					writeFrameTimecode = 0;
	        			hitFirstRealFrame = true;
      				}
      				
            	// A held config goes out just before the first audio frame at the same timecode,
            	// so a decoder has it before any AAC frame.
            	if (audioCodecConfig != null)
            	{
            		writePacket(out, audioCodecConfig, (writeFrameTimecode + waitForKeyStartTC));
            		audioCodecConfig = null;
            	}
            	writePacket(out, packet, (writeFrameTimecode + waitForKeyStartTC));
      				waitForKeyDuration = Math.max((writeFrameTimecode + waitForKeyStartTC), waitForKeyDuration);
      			}
      		}
      		else if (type == 9)
      		{
      			boolean writePacket = true;
      			
      			// skip short video info/command frames
      			if (packetSize >= 2) 
      			{
            	int byte1 = packet.getSecondByte();
              // Example: a two-byte packet with first byte 0x57 (0x57 & 0x50 = 0x50) and second
              // byte 1 is skipped.
              if (packetSize == 2 && ((byte0 & 0x50) == 0x50) && (byte1 == 0 || byte1 == 1))
	              writePacket = false;
      			}
      			
      			if (writePacket)
      			{
	      			boolean isKey = FLVUtils.isVideoKeyFrame(packet);
	      			// Before the first key frame, non-key video is dropped; the key frame also
	      			// releases held audio from then on.
	      			if (waitForVideoKeyFrame && !hitVideoKeyFrame)
	      			{
	      				if (isKey)
		      			{
	      					hitVideoKeyFrame = true;
		      				writePacket = true;
		              audioWaitForVideoKeyFrame = false;
		      			}
		      			else
		      			{
		      				// keep the AVC sequence header until the first key frame
		      				writePacket = false;
		      				if (packetSize > 1) 
		      				{
		      					int codec = FLVUtils.getVideoCodec(byte0);			
		                int byte1 = packet.getSecondByte();
		        				// In FLV video, codec 7 is AVC, and a second byte of 0 marks the
		        				// config, which is kept to precede the key frame.
		        				if (codec == 7 && byte1 == 0x00)
				            {
				            	videoCodecConfig = packet;
				            }
		      				}
		      			}
	      			}
      			}
      			
            if (writePacket)
            {
      				if (!hitFirstRealFrame)
      				{
      					timecodeOffset = writeFrameTimecode;
      					writeFrameTimecode = 0;
	        			hitFirstRealFrame = true;
      				}
      				
	          	// The held AVC config is written at the key frame's timecode, ahead of the frame.
	          	if (videoCodecConfig != null)
	          	{
	          		writePacket(out, videoCodecConfig, (writeFrameTimecode + waitForKeyStartTC));
	          		videoCodecConfig = null;
	          	}
	          	writePacket(out, packet, (writeFrameTimecode + waitForKeyStartTC));
  					waitForKeyDuration = Math.max((writeFrameTimecode + waitForKeyStartTC), waitForKeyDuration);
            }
      		}
      		else if (type == 18 || type == 15)
      		{
      			// Data packets of type 18 or 15 are never held back; they can also set the
      			// rebasing offset.
      			if (!hitFirstRealFrame)
      			{
      				timecodeOffset = writeFrameTimecode;
      				writeFrameTimecode = 0;
        			hitFirstRealFrame = true;
      			}
    				
      			// The timecode inside the data payload is rewritten to match the tag; a null
      			// result keeps the packet unchanged.
      			AMFPacket udpatedPacket = FLVUtils.updateOnCuePointTimecode(packet, writeFrameTimecode + waitForKeyStartTC);
      			if (udpatedPacket != null)
      				packet = udpatedPacket;
      			
      			writePacket(out, packet, (writeFrameTimecode + waitForKeyStartTC));
      			waitForKeyDuration = Math.max((writeFrameTimecode + waitForKeyStartTC), waitForKeyDuration);
      		}
      	}
      }
      else
      {
      	// The fixer lets FLVUtils.writePackets rewrite timecodes inside data payloads as it writes
      	// them.
      	IFLVWriterAdjustTimecode ifixer = new MyTimecodeFixer();
      	
        FLVUtils.writePackets(out, 
        		audioBuffers, 
        		videoBuffers, 
        		dataBuffers,
        		audioTimecodes,
        		videoTimecodes,
	        	dataTimecodes,
	        	dataTypes, 
	        	currentTCs, 
	        	ifixer);
      }
      
    	
      out.flush();
      out.close();
    }
    catch (Exception ex)
    {
      // The error is logged and the last-packet steps below still run on the same file.
      WMSLoggerFactory.getLogger(MediaWriterFLV.class).error(Base64.endsWith("", 37 * 51)+flvFileToWriteTo.getPath()+FileChunk.lastIndexOf(-21 - -12, "") + ex.toString());
      ex.printStackTrace();
    }
    
    if (lastPacket)
    {
    	// Outside key-frame mode, running timecodes of 4000, 4020 and 3990 give a duration of
    	// 4020.
    	if (waitForKeyFrameMode)
    		duration = waitForKeyDuration;
    	else
    		duration = Math.max(Math.max(currentTCs[0], currentTCs[1]),currentTCs[2]);

      // Milliseconds become seconds, so 4020 is written as 4.02.
      FLVUtils.writeDuration(flvFileToWriteTo, (((double)duration)/1000.0));
      if (parent != null && notifyWriteComplete)
      {
      	parent.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parent, flvFileToWriteTo);
      	notifyWriteComplete = false;
      }
    }
  }
	
  /**
   * Writes the packet's whole data buffer, up to its limit, as one FLV tag with the packet's own
   * type at the given timecode.
   */
  private final void writePacket(OutputStream out, AMFPacket packet, long writeFrameTimecode)
  {
    ByteBuffer buffaudio = packet.getDataBuffer();
    
    FLVUtils.writeChunk(out,
        buffaudio,
        buffaudio.limit(),
        writeFrameTimecode,
        (byte)packet.getType());
  }
	
	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	/**
	 * Replaces the map the metadata step reads; later putMetaData calls go into this new map.
	 */
	public void setExtraMetadata(Map extraMetadata)
	{
		this.extraMetadata = extraMetadata;
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}
	
	/**
	 * Stored values are merged into the metadata tag when the next first packet is written.
	 */
	public void putMetaData(String name, AMFData data)
	{
		extraMetadata.put(name, data);
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	public long getDuration()
	{
		return duration;
	}
	
	/**
	 * Passed to FLVUtils.writePackets so data packets get their payload timecode updated through
	 * FLVUtils.updateOnCuePointTimecode.
	 */
	private class MyTimecodeFixer implements IFLVWriterAdjustTimecode
	{
		public ByteBuffer adjustDataTimecode(ByteBuffer buffer, int type, long timecode)
		{
			return FLVUtils.updateOnCuePointTimecode(buffer, type, timecode);
		}
	}
}

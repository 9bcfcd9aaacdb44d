/*
 * Records an incoming stream into a QuickTime-style file, with H.264 video, AAC or MP3 audio, and
 * data messages each kept in a separate track of a shared QTWriterContext. The stream calls
 * writePackets repeatedly. On the first call, the writer prepares the output file by appending to
 * it, versioning it or deleting it, and learns each track's codec from the first packet of that
 * kind. Each call interleaves the buffered packets by timestamp and writes their payloads to the
 * end of the output file, while a companion temp file also opened on every call is handed to the
 * context. When finishPackets is set, the temp data is flushed into the output, the moov atom is
 * written, the temp file is removed and the application is notified once.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Media writer that records H.264 video, AAC/MP3 audio and data packets to a QuickTime style file
 */
public class MediaWriterH264 implements IMediaWriter
{
  /**
   * Source of the output file, properties, append flag and client; set through setParent before
   * the first write.
   */
  private IMediaStream stream = null;
  private MediaWriterItem mediaWriterItem = null;

  // metadata
  private Map extraMetadata = new HashMap();

  /**
   * Decides, on the first call, whether an existing output file is kept under a versioned name
   * instead of being deleted.
   */
  private boolean versionFile = false;

  // internal state
  private boolean audioConfigPending = true;
  /**
   * The pending flags make codec and track setup run once per writer, on the first non-empty
   * packet of each kind.
   */
  private boolean videoConfigPending = true;
  private boolean dataConfigPending = true;

  /**
   * Each first flag forces the first written packet of its track to timestamp 0, so every track
   * starts at zero.
   */
  private boolean firstAudioPacket = true;
  private boolean firstVideoPacket = true;
  private boolean firstDataPacket = true;

  /**
   * The codec type is the FLV codec id read from the first byte of the first packet, or -1 until
   * one is seen.
   */
  private int audioCodecType = -1;
  private int videoCodecType = -1;

  /**
   * Number of leading FLV header bytes stripped from each payload before it is stored; it becomes
   * 2 for AAC and 5 for H.264.
   */
  private int videoHeaderSize = 1;
  private int audioHeaderSize = 1;
  private int spareCounter = 1;

  /**
   * Holds the track tables and output path shared by every call, so state built on the first call
   * persists until the moov atom is written.
   */
  private QTWriterContext writerContext = new QTWriterContext();
  private QTWriterContextTrack audioTrack = null;
  private QTWriterContextTrack videoTrack = null;
  private QTWriterContextTrack dataTrack = null;

  /**
   * Carried across calls and handed to FLVUtils.interleavePackets each time.
   */
  private long interleaveTimestamps[] = new long[3];

  /**
   * A true value means an unsupported codec has not yet been logged, so each warning appears at
   * most once.
   */
  private boolean warnedUnsupportedAudio = true;
  private boolean warnedUnsupportedVideo = true;

  /**
   * When true, video is dropped until the first key frame arrives, and audio may be held back with
   * it.
   */
  private boolean waitForVideoKeyFrame = false;
  private boolean skipAudioPackets = false;
  private boolean keyFrameFound = false;

  /**
   * The absolute timecode of the first recorded packet of any track; it is subtracted from all
   * later packets.
   */
  private long baseTimecode = 0;
  private boolean baseTimecodeSet = false;

  private double spareValue = 0.0;
  private long duration = 0;

  private boolean debugLogging = false;
  /**
   * Length of the existing recording when appending; it is added to cue-point timecodes in data
   * packets.
   */
  private long appendDurationMillis = 0;
  
  private boolean recordData = true;
  private boolean recordOnMetaData = false;

  /**
   * Cleared after the write-complete notification so the application hears about each file once.
   */
  protected boolean notifyWriteComplete = true;
  
  /**
   * A true value means the stream properties have not been read yet; they are read on the next
   * write and the flag is cleared.
   */
  private boolean propertiesLoaded = true;
  
  public MediaWriterH264()
  {    
  	if (debugLogging)
  		WMSLoggerFactory.getLogger(null).info(FileChunk.lastIndexOf(1604 / 237, ""));
  }

	public void setMediaWriterItem(MediaWriterItem item)
	{
  	if (debugLogging)
  		WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 840 / 162)+describeClient()+FileChunk.lastIndexOf(27 * 43, "")+item);
		this.mediaWriterItem = item;
	}

	public void setParent(IMediaStream stream)
	{
    this.stream = stream;
  	if (debugLogging)
  		WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 35 * 25)+describeClient()+Base64.endsWith("", 1125 / 161)+stream);
  }

	/**
	 * Writes one batch and then empties every input list, so the caller can refill the same lists
	 * for the next batch.
	 */
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTs, List videoTs, List dataTs, List packetSortList, boolean firstPackets, boolean finishPackets)
	{
  	if (debugLogging)
  		WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 171 / 31)+describeClient()+Base64.endsWith("", 92 + 126)+firstPackets+FileChunk.lastIndexOf(52 + 98, "")+firstPackets);
		writePacketsInternal(audioPackets, videoPackets, dataPackets, audioTs, videoTs, dataTs, packetSortList, firstPackets, finishPackets);
		audioPackets.clear();
		videoPackets.clear();
		dataPackets.clear();
		audioTs.clear();
		videoTs.clear();
		dataTs.clear();
		if (packetSortList != null)
      packetSortList.clear();
	}

	/**
	 * Returns the client id as text for log lines, or a fixed placeholder when there is no stream
	 * or client.
	 */
	private final String describeClient()
	{
		String strClientId = Base64.endsWith("", -37 - 27);
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				strClientId = client.getClientId()+"";
		}
		return strClientId;
	}

  /**
   * The input lists run in parallel, so the nth timestamp belongs to the nth packet of the same
   * kind. Before any packet is written, firstPackets must be true on the first call so that the
   * file, append state and header get set up.
   */
  public void writePacketsInternal(List<ByteBuffer> audioPackets, List<ByteBuffer> videoPackets, List<ByteBuffer> dataPackets, List<Long> audioTs, List<Long> videoTs, List<Long> dataTs, List packetSortList, boolean firstPackets, boolean finishPackets)
  {
  	if (debugLogging)
  		WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", 93 - 56)+describeClient()+Base64.endsWith("", 1368 / 238)+firstPackets+Base64.endsWith("", 33 - 45)+firstPackets+Base64.endsWith("", 24 + 16)+stream.isAppend());
  	
    WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.lastIndexOf(19 + 26, "") + firstPackets + Base64.endsWith("", 47 - 12) + finishPackets + FileChunk.lastIndexOf(63 * 29, "") + audioPackets.size() + Base64.endsWith("", 352 / 84) + videoPackets.size() + Base64.endsWith("", 16 - 30) + dataPackets.size());

    // Stays false unless this is the first call and the stream asks to append to an existing file.
    boolean doAppend=false;
    
    File outFile = stream.getStreamFileForWrite();
    // The temp file sits beside the output file and shares its name with a suffix added.
    File tmpFile = new File(outFile.getAbsolutePath() + FileChunk.lastIndexOf(1322 / 223, ""));

    // load properties values
    if (propertiesLoaded)
    {
    	// Properties override the setter values only once; later setter calls take effect after
    	// that.
    	if (stream != null)
    	{
    		WMSProperties props = stream.getProperties();
    		recordData = props.getPropertyBoolean(Base64.endsWith("", 29 * 31), recordData);
    		recordOnMetaData = props.getPropertyBoolean(Base64.endsWith("", 45 * 11), recordOnMetaData);
    	}
    	
    	propertiesLoaded = false;
    }

    // creating a new file
    if (firstPackets) {
      WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.endsWith("", -19 + 123) + outFile.getAbsolutePath() + Base64.endsWith("", 29 * 9) + tmpFile.getAbsolutePath());
      // Defaults to the versionFile setting, and is also forced on when an append load fails.
      boolean createNewFile = versionFile;
      doAppend = stream.isAppend();
      notifyWriteComplete = true;
      writerContext.setOutPath(outFile.getAbsolutePath());

      // A leftover temp file from an earlier recording is removed so its contents do not get mixed
      // into this one.
      if (tmpFile.exists())
      {
      	if (debugLogging)
      		WMSLoggerFactory.getLogger(null).info(FileChunk.lastIndexOf(-31 - -54, "")+describeClient()+Base64.endsWith("", -15 - 47));
       	
      	try
      	{
      		tmpFile.delete();
      	}
      	catch (Exception e)
      	{ }
      }

      if (outFile.exists()) {
        if (doAppend) {
          // if we are appending extract the existing table data
          RandomAccessFile source = null;
          RandomAccessFile tmp = null;

          try {
            source = new WowzaRandomAccessFile(outFile, Base64.endsWith("", 17 * 31));
          }
          catch (Exception e) {
          }
          if (source != null) {
            try {
              tmp = new WowzaRandomAccessFile(tmpFile, FileChunk.lastIndexOf(45 * 59, ""));
            }
            catch (Exception e) {
            }
            if (tmp != null) {
              // Copies the existing file's track tables into writerContext and the temp file. If
              // this fails, the old file is versioned rather than appended to or lost.
              boolean loadOk = QTWriterUtils.loadForAppend(source, tmp, writerContext);
              if (!loadOk) {
                doAppend = false;
                // couldn't load, so keep the existing file by versioning it
                createNewFile = true;
              }
              // Read even after a failed load; that case then relies on the context's value.
              appendDurationMillis = writerContext.getAppendDurationMillis();
            }
          }
          if (tmp != null)
          {
            try {
              tmp.close();
            }
            catch (Exception e) {
            }
            tmp=null;
          }
          if (source != null)
          {
            try {
              source.close();
            }
            catch (Exception e) {
            }
            source=null;
          }
        }
        // Reached when append was not requested or could not be loaded; the existing file is
        // either renamed aside or deleted.
        if (!doAppend) {
          if (createNewFile) {
            // keep the existing file under a versioned name
            FileUtils.versionFile(outFile);
          }
          else {
            // wipe out file
            try {
              outFile.delete();
            }
            catch (Exception discard) {
            }
          }
        }
      }
      else {
        // couldn't find file so don't append
        doAppend = false;
      }
    }    // append mode

    // determine audio codec
    if (audioConfigPending && audioPackets.size() > 0)
    {
      // Only the first buffered audio packet is inspected, and a zero-length one leaves the config
      // pending for the next call.
      long audioTimecode = audioTs.get(0).longValue();
      ByteBuffer audioBuf = audioPackets.get(0);
      if (audioBuf.limit() > 0)
      {
        // The FLV SoundFormat is the upper nibble, so a first byte of 0xAF gives (0xAF >> 4) &
        // 0x0F = 10, which is AAC.
        audioCodecType = (audioBuf.get(0) >> 4) & 0x0F;
        String audioCodecName = MediaUtils.audioCodecTypeToString(audioCodecType);
        WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.lastIndexOf(31 - 60, "") + audioTimecode + Base64.endsWith("", 45 * 3) + Integer.toHexString(audioCodecType) + FileChunk.lastIndexOf(48 - 22, "") + audioCodecName + FileChunk.lastIndexOf(1548 / 231, "") + audioHeaderSize);
        // AAC payloads carry a format byte plus an AACPacketType byte, so two bytes are stripped.
        // The decoder config is taken from the stream and not from this packet.
        if (audioCodecType == 10)
        {
          audioHeaderSize = 2;
          if (audioTrack == null)
            audioTrack = writerContext.getAudioTrack();
          QTWriterUtils.extractAACCodecInfoFromStream(stream, audioTrack, audioTimecode);
        }
        else if (audioCodecType == 2)
        {
          // extract config
          byte pdata[] = audioPackets.get(0).array();
          if (audioTrack == null)
            audioTrack = writerContext.getAudioTrack();
          // MP3 config is parsed straight from the first packet's bytes, and the one-byte header
          // size stays.
          QTWriterUtils.extractMP3CodecInfoFromPacket(pdata, audioTrack);
        }
        else
        {
          WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.lastIndexOf(23 * 27, "") + audioCodecName);
        }

        audioConfigPending = false;
      }
    }

    // determine video codec
    if (videoConfigPending && videoPackets.size() > 0)
    {
      long videoTimecode = videoTs.get(0).longValue();
      ByteBuffer videoBuf = videoPackets.get(0);
      if (videoBuf.limit() > 0)
      {
        // The FLV CodecID is the lower nibble, so 0x17 gives 7 (AVC/H.264). The upper nibble 1
        // marks a key frame.
        videoCodecType = videoBuf.get(0) & 0x0F;
        String videoCodecName = MediaUtils.videoCodecTypeToString(videoCodecType);
        WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.lastIndexOf(122 + 105, "") + videoTimecode + Base64.endsWith("", 636 / 166) + Integer.toHexString(videoCodecType) + FileChunk.lastIndexOf(1228 / 181, "") + videoCodecName + Base64.endsWith("", 328 / 75) + videoHeaderSize);
        // H.264 payloads carry a format byte, an AVCPacketType byte and a 3-byte composition time,
        // which makes 5 bytes to strip.
        if (videoCodecType == 7)
        {
          videoHeaderSize = 5;
          if (videoTrack == null)
            videoTrack = writerContext.getVideoTrack();
          QTWriterUtils.extractH264CodecInfoFromStream(stream, videoTrack, videoTimecode);
        }
        else
        {
          WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.endsWith("", 43 * 5) + videoCodecName);
        }
        videoConfigPending = false;
      }
    }

    // setup data track
    if (dataConfigPending && dataPackets.size() > 0)
    {
      // The data track accepts two data types with a 1000-unit timescale, so its timecodes count
      // milliseconds.
      if (dataTrack == null)
        dataTrack = writerContext.getDataTrack();

      if (dataTrack != null)
      {
        QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
        codecConfig.addDataType(Base64.endsWith("", 17 * 61));
        codecConfig.addDataType(Base64.endsWith("", 16 - 54));

        dataTrack.addCodecConfig(codecConfig);
        dataTrack.setSampleType(3);
        dataTrack.setTimescale(1000);
        dataConfigPending = false;
      }
    }

    // delay the audio track until the first key frame is seen
    if (firstPackets)
    {
      // Audio is held back only when the first batch has more than two video packets; it is
      // released once a key frame is written.
      if (waitForVideoKeyFrame)
        skipAudioPackets = videoPackets.size() > 2;
    }

    // sort the packets
    RandomAccessFile dstFile = null;
    RandomAccessFile tmpFh = null;
    try
    {
      // Both files are reopened on every call and positioned at their ends, so each batch is
      // appended after the previous one.
      dstFile = new WowzaRandomAccessFile(outFile, Base64.endsWith("", 35 * 9));
      dstFile.seek(dstFile.length()); // seek to end of output file
      tmpFh = new WowzaRandomAccessFile(tmpFile, Base64.endsWith("", 634 / 181));
      tmpFh.seek(tmpFh.length());       // seek to end of tmp file
      writerContext.setTmpOut(tmpFh);

      // Appended files already have a header, so one is written only for a brand-new recording.
      if (firstPackets && !doAppend)
        QTWriterUtils.writeNewFileHeader(dstFile, writerContext);
      
      // Merges the three packet kinds into one list ordered by timestamp, so the tracks are
      // written interleaved.
      List<AMFPacket> packetList = (List<AMFPacket>)(List)FLVUtils.interleavePackets(audioPackets, videoPackets, dataPackets, audioTs, videoTs, dataTs, packetSortList, interleaveTimestamps);
      
      for (int i = 0; i < packetList.size(); i++)
      {
        AMFPacket packet = packetList.get(i);
        // Negative relative times are clamped to 0. Before the base is set, baseTimecode is 0, so
        // ts is the absolute timecode.
        long ts = packet.getAbsTimecode() - baseTimecode;
        if (ts < 0)
          ts = 0;

        // Types 18 and 15 are data messages. They are kept only when recordData is on, and
        // onMetaData additionally needs recordOnMetaData. Audio and video always pass this check.
        int packetType = packet.getType();
        // data packets are recorded only when enabled, onMetaData packets only on request
        if ((packetType != 18 && packetType != 15) || (recordData && (recordOnMetaData || !FLVUtils.isOnMetadataPacket(packet))))
        {        	
	          byte pdata[] = packet.getData();
	          int size = packet.getSize();
	          if (size > 0)
	          {
	          	// The first byte is the FLV tag header that holds the codec id and the frame type.
	          	int header = packet.getFirstByte();
	          	
		          if (packetType == 18 || packetType == 15)		// data
		          {
		            // Whichever kind of packet is recorded first sets the base. For example, a
		            // first packet at 5000 ms gives base 5000, and a later one at 5040 ms is
		            // written at 40.
		            if (!baseTimecodeSet)
		            {
		              baseTimecode = ts;
		              ts = 0;
		              baseTimecodeSet = true;
		            }
		
		            // Before the first data packet, a timing info packet is placed at time 0 when
		            // the track supplies one.
		            if (firstDataPacket)
		            {
		              byte infoBytes[] = dataTrack.getOnTimeCoordInfoPacket(0.0);
		              if (infoBytes != null)
		                dataTrack.addPacket(dstFile, infoBytes, 0, infoBytes.length, false, dataTrack.millisToTimecode(0));
		              firstDataPacket = false;
		            }
		            
		            // adjust time
		            AMFPacket newPacket = FLVUtils.updateOnCuePointTimecode(packet, ts + appendDurationMillis);
		            // A null result leaves the original bytes in place. Otherwise the rewritten
		            // cue point, shifted by the appended duration, is stored.
		            if (newPacket != null)
		            {
		            	pdata = newPacket.getData();
	          			size = newPacket.getSize();
		            }
		            
		            dataTrack.addPacket(dstFile, pdata, 0, size, false, dataTrack.millisToTimecode(ts));
		            if (ts > duration)
		              duration = ts;
		          }
		          else if (packetType == 8)		// audio
		          {
		          	// Each packet's codec is read again, so audio that switches to another codec
		          	// mid-stream is dropped with a single warning.
		          	int audioCodec = FLVUtils.getAudioCodec(header);
		          	if (audioCodec == 10 || audioCodec == 2)
		          	{
		          		if (size >= 2)
		          		{
		          			int aacPacketType = packet.getSecondByte();
			            	// Only raw AAC frames (type 1) are stored. Sequence headers (type 0)
			            	// are skipped because the config already came from the stream. The
			            	// second byte is not used for MP3.
			            	if (audioCodec == 10 && aacPacketType != 1)
			                continue;
		          		}
		          		
		          		if (!skipAudioPackets)
		          		{
				            if (!baseTimecodeSet)
				            {
				              baseTimecode = ts;
				              ts = 0;
				              baseTimecodeSet = true;
				            }
				
				            // Audio whose first packet arrives later than the video, at 5100 ms
				            // after a base of 5000, is still written at 0, so the tracks start
				            // together.
				            if (firstAudioPacket)
				            {
				              // this adjusts the audio so that the tracks start at the same time
				              ts = 0;
				
				              firstAudioPacket = false;
				            }
				            // The header bytes are skipped so that only the codec payload goes
				            // into the track.
				            audioTrack.addPacket(dstFile, pdata, audioHeaderSize, (size-audioHeaderSize), false, audioTrack.millisToTimecode(ts));
				            if (ts > duration)
				            	duration = ts;
		          		}
		          	}
		          	else
          			{
          				// Warns once per writer about an unsupported audio codec; its packets are
          				// dropped without comment afterwards.
          				if (warnedUnsupportedAudio)
          				{
          					String audioCodecName = MediaUtils.audioCodecTypeToString(audioCodec);
			              WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.lastIndexOf(63 * 35, "") + audioCodecName);
			              warnedUnsupportedAudio=false;
          				}
          			}
		          }
		          else if (packetType == 9)		// video
		          {
		          	int videoCodec = FLVUtils.getVideoCodec(header);
		          	if (videoCodec == 7)
		          	{
		          		if (size >= 2)
		          		{
		          			int avcPacketType = packet.getSecondByte();
			            	// Two-byte packets that have header bits 0x50 set and AVC type 0 or 1
			            	// are dropped. Any other non-NALU packet, such as a sequence header,
			            	// is dropped as well.
			            	if (size == 2 && ((header & 0x50) == 0x50 && (avcPacketType == 0x00 || avcPacketType == 0x01)))
			            		continue;
			            	else if (videoCodec == 7 && avcPacketType != 1)
			          			continue;
		          		}
		          		
		          		// FLV frame type 1 means a key frame; it also sets the sync flag on the
		          		// stored sample.
		          		boolean isKeyFrame = FLVUtils.getFrameType(header) == 1;
		          		// Until a key frame is found, non-key frames are skipped. The first key
		          		// frame also releases any held audio.
		          		if (waitForVideoKeyFrame)
		          		{
		          			if (!keyFrameFound)
		          			{
		          				if (isKeyFrame)
		          				{
		          					keyFrameFound = true;
		          					skipAudioPackets = false;
		          				}
		          				else
		          					continue;
		          			}
		          		}
		          		
		            if (!baseTimecodeSet)
		            {
		              baseTimecode = ts;
		              ts = 0;
		              baseTimecodeSet = true;
		            }
		
		            if (firstVideoPacket)
		            {
		              // this adjusts the video so that the tracks start at the same time
		              ts = 0;
		              firstVideoPacket = false;
		            }
		            
		            // The composition offset is converted by taking the difference of two
		            // converted timecodes. For example, ts 1000 with an offset of 40 gives
		            // millisToTimecode(1040) - millisToTimecode(1000).
		            long csOffset = 0;
		            if (videoCodec == 7 && size > 5)
		            {
		            	long compositionOffset = FLVUtils.getVideoTimecodeOffset(pdata);
		            	if (compositionOffset != 0)
		            		csOffset = videoTrack.millisToTimecode(ts + compositionOffset) - videoTrack.millisToTimecode(ts);
		            }
		            
		            // Five header bytes are stripped, so the stored sample holds only the NAL unit
		            // data.
		            videoTrack.addPacket(dstFile, pdata, videoHeaderSize, (size - videoHeaderSize), isKeyFrame, videoTrack.millisToTimecode(ts), csOffset);
		            
		            if (ts > duration)
		              duration = ts;
		          	}
		          	else
		          	{
		          		if (warnedUnsupportedVideo)
		          		{
		          			String videoCodecName = MediaUtils.videoCodecTypeToString(videoCodec);
		          			WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.endsWith("", 3 + 41) + videoCodecName);
		          			warnedUnsupportedVideo=false;
		          		}
		          	}
		          }
	          }// if dataSize > 0                
        }        
      }

      // Must come last, because the moov atom describes every sample written, including those
      // flushed from the temp file.
      if (finishPackets)
      {
        // The temp file's contents are copied into the output before the moov atom is appended.
        QTWriterUtils.flush(dstFile, tmpFh, writerContext);
        QTWriterUtils.writeMOOVAtom(dstFile, writerContext);
      }
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(MediaWriterH264.class).error(Base64.endsWith("", -60 - 17) + outFile.getPath() + Base64.endsWith("", -55 - 34) + e.toString());
      e.printStackTrace();
    }

    // Both files are closed even after an exception, which is why they are closed outside the try
    // block.
    if (dstFile != null)
    {
      try
      {
        dstFile.close();
      }
      catch (Exception e)
      {
      }
      dstFile = null;
    }

    if (tmpFh != null)
    {
      try
      {
        tmpFh.close();
      }
      catch (Exception e)
      {
      }
      tmpFh = null;
    }

    // Cleanup and notification run only for the final batch; the temp file is no longer needed
    // after the flush.
    if (finishPackets)
    {
      try
      {
        // remove temp files
        if (tmpFile.exists())
          tmpFile.delete();
      }
      catch (Exception discard)
      {
      }

      // call on write event
      if (stream != null && notifyWriteComplete)
      {
        // Fires once, when notifyWriteComplete is still set, and passes the finished output file.
        stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, outFile);
        notifyWriteComplete = false;
      }
    }
}

  public Map getExtraMetadata()
  {
    return extraMetadata;
  }

  public void setExtraMetadata(Map extraMetadata)
  {
    this.extraMetadata = extraMetadata;
  }

  public boolean isVersionFile()
  {
  	if (debugLogging)
  		WMSLoggerFactory.getLogger(null).info(Base64.endsWith("", -24 - -34)+describeClient()+"");
  	
    return versionFile;
  }

  public void setVersionFile(boolean versionFile)
  {
  	if (debugLogging)
  		WMSLoggerFactory.getLogger(null).info(FileChunk.lastIndexOf(63 * 19, "")+describeClient()+Base64.endsWith("", 53 * 59)+versionFile);
  	
    this.versionFile = versionFile;
  }

  /**
   * Stores the value in the map returned by getExtraMetadata, replacing any earlier value for the
   * same key.
   */
  public void putMetaData(String key, AMFData value)
  {
    extraMetadata.put(key, value);
  }

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Get the last recorded timecode
	 * @return the last recorded timecode
	 */
	public long getDuration()
	{
		// The largest relative timestamp written to any track, in milliseconds; it excludes
		// appendDurationMillis.
		return duration;
	}

	public boolean isRecordData()
	{
		return recordData;
	}
	
	/**
	 * Flag to include or exclude data packets
	 * @param recordData true to record data; otherwise false to exclude data
	 */
	public void setRecordData(boolean recordData)
	{
		// Stream properties replace this value on the first write.
		this.recordData = recordData;
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	/**
	 * Flag to include or exclude "onMetaData" packets
	 * @param recordOnMetaData true to record "onMetaData" packets; otherwise false to exclude "onMetaData" packets
	 */
	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}
}

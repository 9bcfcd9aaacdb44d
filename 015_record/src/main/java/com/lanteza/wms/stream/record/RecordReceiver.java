/*
 * Collects the audio, video and data packets of a published stream and queues them for recording
 * in timed segments. Each add call fills a per-type ByteBuffer from pieces until it reaches the
 * declared packet size. The matching flush method then stores the buffer and a timestamp delta in
 * parallel lists and calls flushBufferedPackets. That method tracks per-type running times and,
 * once enough time has passed, hands the lists to a MediaStreamRecordWriter running on a
 * single-thread executor. publish hands over what remains, waits for the writer, keeps its
 * duration and resets all state.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.live.LiveReceiver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	/**
	 * Minimum segment length, in the units of packet times; flushBufferedPackets uses the larger
	 * of this and the stream's buffer time.
	 */
	public static final int RECORD_CHUNKTIME = 5000;
	
	IMediaStream mediaStream = null;
	
	/**
	 * Packet being assembled for each type; null between packets, allocated at the declared packet
	 * size when the first piece arrives.
	 */
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;
	
	/**
	 * Parallel lists per type: chunk i pairs with timestamp i, and for data also with dataTypes i.
	 * The first entry after a reset holds an absolute packet time; later entries hold deltas from
	 * the previous packet of that type.
	 */
	private List audioChunks = new ArrayList();
	private List videoChunks = new ArrayList();
	private List dataChunks = new ArrayList();
	private List audioTimestamps = new ArrayList();
	private List videoTimestamps = new ArrayList();
	private List dataTimestamps = new ArrayList();
	private List dataTypes = new ArrayList();
	
	/**
	 * Absolute time of the last packet per type, -1 before the first one; the flush methods derive
	 * deltas from it.
	 */
	private long lastAudioTime = -1;
	private long lastVideoTime = -1;
	private long lastDataTime = -1;
	
	/**
	 * Running times are the first packet time plus every later delta, so they follow the absolute
	 * time of the newest packet; the first times are fixed when each type's first packet arrives.
	 */
	private long videoTime = -1;
	private long firstVideoTime = -1;
	private long audioTime = -1;
	private long dataTime = -1;

	private long firstAudioTime = -1;
	private long firstDataTime = -1;
	
	/**
	 * Number of packets of each type passed to flushBufferedPackets since the last reset.
	 */
	private int videoCount = 0;
	private int audioCount = 0;
	private int dataCount = 0;
	/**
	 * segmentStart stays -1 until a segment start is chosen; firstTimestamp is the earliest first
	 * time across types, set when the first segment is handed off.
	 */
	private long segmentStart = -1;
	private long firstTimestamp = -1;
	private boolean firstSegment = true;
	/**
	 * Whether the first timestamp of each type's list has been shifted by timeOffset, so the shift
	 * happens only once per type.
	 */
	private boolean audioAdjusted = false;
	private boolean videoAdjusted = false;
	private boolean dataAdjusted = false;
	/**
	 * Value returned by FLVUtils.adjustFirstPacketTCs for the first segment, later subtracted from
	 * the first timestamp of any type that starts in a later segment.
	 */
	private long timeOffset = 0;
	private long duration = 0;

	private ThreadPoolExecutor executor = null;
	
	private MediaStreamRecordWriter recordWriter = null;
	private IMediaWriter mediaWriter = null;

	/**
	 * Packets are only buffered while receiving is true, and segments are only handed off after
	 * startPublishing sets publishing.
	 */
	private boolean receiving = true;
	private boolean publishing = false;
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	
	/**
	 * Guards the two codec ids, which are written on the packet path and can be read from other
	 * threads.
	 */
	private Object lock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	public RecordReceiver(IMediaStream stream)
	{
		mediaStream = stream;
	}
	
	/**
	 * Created on first use with one core and one maximum thread and an unbounded queue, so
	 * submitted writer runs execute one at a time in submission order.
	 */
	private final ThreadPoolExecutor getExecutor()
	{
		if (executor == null)
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, 
				    new LinkedBlockingQueue<Runnable>());
		return executor;
	}

	/**
	 * ThreadPoolExecutor.shutdown lets tasks already queued finish; clearing the field makes the
	 * next getExecutor build a fresh pool.
	 */
	private final void shutdownExecutor()
	{
		if (executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.lastIndexOf(843 / 184, "")+e.toString());
			}
		}
		executor = null;
	}

	/**
	 * Picks a writer from the virtual host's writers by the stream's lower-cased extension. The
	 * version-file and key-frame flags are copied here, so their setters must be called before the
	 * first packet creates the writer.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream)
	{
		IMediaWriter recordWriter = null;

		String ext = stream.getExt().toLowerCase();
		recordWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), ext, stream);
		recordWriter.setVersionFile(versionFile);
		recordWriter.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		
		return recordWriter;
	}
	
	public void init() 
	{
		receiving = true;
	}
	
	/**
	 * A previous publish leaves receiving false, so the buffered state is reset before a new
	 * session begins.
	 */
	public void startPublishing()
	{
		if (!receiving)
			resetRecord();

		receiving = true;
		publishing = true;
	}
	
	public void stopPublishing()
	{
	}
	
	/**
	 * Installs new lists instead of clearing the old ones, so lists already passed to the record
	 * writer are not changed. Partial buffers, duration, codec ids and the executor are not reset
	 * here.
	 */
	public void resetRecord()
	{
		audioChunks = new ArrayList();
		videoChunks = new ArrayList();
		dataChunks = new ArrayList();
		audioTimestamps = new ArrayList();
		videoTimestamps = new ArrayList();
		dataTimestamps = new ArrayList();
		dataTypes = new ArrayList();
		
		lastAudioTime = -1;
		lastVideoTime = -1;
		lastDataTime = -1;
		
		videoTime = -1;
		firstVideoTime = -1;
		audioTime = -1;
		dataTime = -1;
		
		firstAudioTime = -1;
		firstDataTime = -1;

		videoCount = 0;
		audioCount = 0;
		dataCount = 0;
		segmentStart = -1;
		firstTimestamp = -1;
		firstSegment = true;
		audioAdjusted = false;
		videoAdjusted = false;
		dataAdjusted = false;
		timeOffset = 0;
		
		// Clearing both writers makes ensureRecordWriter build new ones on the next packet.
		mediaWriter = null;
		recordWriter = null;
	}
	
	/**
	 * Does nothing once a media writer exists. If creation throws, mediaWriter stays null and the
	 * next call tries again. A new writer starts with duration 0.
	 */
	private final void ensureRecordWriter()
	{
		if (mediaWriter != null)
			return;
		try
		{
			mediaWriter = createMediaWriter(mediaStream);
	
			recordWriter = new MediaStreamRecordWriter(mediaStream, mediaWriter);
			duration = 0;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.endsWith("", 41 - 22)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Drops a partially assembled packet left over from before, with a warning, so the next piece
	 * starts a fresh buffer.
	 */
	public void startVideoPacket() 
	{
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.lastIndexOf(19 * 7, ""));
			videoBuffer = null;
		}
	}

	/**
	 * The buffer is flushed only when its position equals packetSize exactly. A packet of size 0
	 * is flushed at once with an empty buffer and leaves the codec id unchanged.
	 */
	public void addVideoData(byte [] data, int offset, int dataLen, int packetSize, long packetTime)
	{
		ensureRecordWriter();
		try
		{
			if (videoBuffer == null)
				videoBuffer = ByteBuffer.allocate(packetSize);

			videoBuffer.put(data, offset, dataLen);
			if (videoBuffer.position() == packetSize)
			{
				if(packetSize > 0)
				{
					// The low four bits of the first byte hold the video codec id; a first byte of
					// 0x17 gives 7.
					int codecID = videoBuffer.get(0) & 0x0f;
					synchronized(lock)
					{
						videoCodecId = codecID;
					}
				}
				flushVideoPacket(packetTime);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.lastIndexOf(259 / 40, "")+e.toString());
			e.printStackTrace();
		}
	}

	public void startDataPacket() 
	{
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.lastIndexOf(779 / 210, ""));
			dataBuffer = null;
		}
	}

	/**
	 * Assembles a data packet the same way. When it is complete, it is parsed as an AMF list,
	 * skipping one leading 0x00 byte. If the first two entries match a fixed pair of strings, each
	 * key of an object or mixed-array third entry is passed to mediaWriter.putMetaData, and the
	 * packet is dropped instead of recorded. A parse failure is logged and the packet is still
	 * recorded.
	 */
	public void addDataData(byte [] data, int offset, int dataLen, int packetSize, long packetTime)
	{
		ensureRecordWriter();
		try
		{
			if (dataBuffer == null)
				dataBuffer = ByteBuffer.allocate(packetSize);

			dataBuffer.put(data, offset, dataLen);
			if (dataBuffer.position() == packetSize)
			{
				boolean processPacket = true;
				try
				{
					// flip moves the position back to 0. The buffer is full, so array() spans
					// exactly packetSize bytes.
					dataBuffer.flip();
					byte [] byteArray = dataBuffer.array();
					if (byteArray != null && byteArray.length > 0)
					{
						int offAdj = 0;
						if (byteArray[0] == 0x00)
							offAdj++;
						AMFDataList theList = new AMFDataList(byteArray, offAdj, byteArray.length - offAdj);
						// AMF type 2 is a string
						if (theList.size() >= 3 && theList.get(0).getType() == 2 && theList.get(1).getType() == 2)
						{
							String theString = theList.getString(0);
							String theString1 = theList.getString(1);

							// metadata packets go to the writer instead of being recorded as data
							if (theString.equals(FileChunk.lastIndexOf(34 - 37, "")) && theString1.equals(FileChunk.lastIndexOf(57 * 63, "")))
							{
								processPacket = false;
								// AMF type 3 is an object
								if (theList.get(2).getType() == 3)
								{
									AMFDataObj obj = (AMFDataObj)theList.get(2);
									List keys = obj.getKeys();
									for (Iterator iter = keys.iterator(); iter.hasNext();)
									{
										String key = (String)iter.next();
										AMFData data1 = obj.get(key);
										if (mediaWriter != null)
											mediaWriter.putMetaData(key, data1);
									}
								}
								// AMF type 8 is a mixed array
								else if (theList.get(2).getType() == 8)
								{
									AMFDataMixedArray array = (AMFDataMixedArray)theList.get(2);
									List keys = array.getKeys();
									for (Iterator iter = keys.iterator(); iter.hasNext();)
									{
										String key = (String)iter.next();
										AMFData data1 = array.get(key);
										if (mediaWriter != null)
											mediaWriter.putMetaData(key, data1);
									}
								}
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveReceiver.class).warn(FileChunk.lastIndexOf(120 + 98, "")+e.toString());				
				}
				// A packet that is not recorded still needs its buffer cleared so the next piece
				// starts a new one.
				if (processPacket)
					flushDataPacket(packetTime, mediaStream.getDataType());
				else
					dataBuffer = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.lastIndexOf(39 + 63, "")+e.toString());
			e.printStackTrace();
		}
	}

	public void startAudioPacket() 
	{
		if (audioBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.lastIndexOf(31 * 21, ""));
			audioBuffer = null;
		}
	}

	/**
	 * A piece with dataLen 0 adds nothing, but it can still complete a packet whose declared size
	 * is 0.
	 */
	public void addAudioData(byte [] data, int offset, int dataLen, int packetSize, long packetTime)
	{
		ensureRecordWriter();
		try
		{
			if (audioBuffer == null)
				audioBuffer = ByteBuffer.allocate(packetSize);

			if (dataLen > 0)
				audioBuffer.put(data, offset, dataLen);
			
			if (audioBuffer.position() == packetSize)
			{
				if(packetSize > 0)
				{
					// The high four bits of the first byte hold the audio codec id; a first byte
					// of 0xAF gives 10.
					int codecID = (audioBuffer.get(0) >> 4) & 0x0f;
					synchronized(lock)
					{
						audioCodecId = codecID;
					}
				}
				flushAudioPacket(packetTime);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(Base64.endsWith("", -62 - -23)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Converts the packet time into the stored form. Packets at 1000, 1040 and 1080 are stored as
	 * 1000, 40 and 40. When not receiving, lastVideoTime is still updated, but the packet is
	 * discarded.
	 */
	private final void flushVideoPacket(long packetTime)
    {
		boolean first = (lastVideoTime == -1);
    	long timeDelta = lastVideoTime == -1 ? 0 : packetTime - lastVideoTime;
    	long writeTime = first ? packetTime : timeDelta;
    	lastVideoTime = packetTime;
    	if (receiving)
    	{
			videoBuffer.rewind();
			videoChunks.add(videoBuffer);
			videoTimestamps.add(new Long(writeTime));
	    	flushBufferedPackets(-1, writeTime, -1);
    	}
		videoBuffer = null;
    }

	/**
	 * Works like flushVideoPacket and also records the stream's current data type next to the
	 * chunk.
	 */
	private final void flushDataPacket(long packetTime, int dataType)
    {
		boolean first = (lastDataTime == -1);
    	long timeDelta = lastDataTime == -1 ? 0 : packetTime - lastDataTime;
    	long writeTime = first ? packetTime : timeDelta;
    	lastDataTime = packetTime;
    	if (receiving)
    	{
			dataBuffer.rewind();
			dataChunks.add(dataBuffer);
			dataTimestamps.add(new Long(writeTime));
			dataTypes.add(new Integer(dataType));
	    	flushBufferedPackets(-1, -1, writeTime);
    	}
		dataBuffer = null;
    }

	/**
	 * Works like flushVideoPacket for audio.
	 */
	private final void flushAudioPacket(long packetTime)
    {
		boolean first = (lastAudioTime == -1);
    	long timeDelta = lastAudioTime == -1 ? 0 : packetTime - lastAudioTime;
    	long writeTime = first ? packetTime : timeDelta;
    	lastAudioTime = packetTime;
    	if (receiving)
    	{
			audioBuffer.rewind();
			audioChunks.add(audioBuffer);
			audioTimestamps.add(new Long(writeTime));
	    	flushBufferedPackets(writeTime, -1, -1);
    	}
		audioBuffer = null;
    }

	// Tracks stream times and hands each completed segment to the record writer.
	private final void flushBufferedPackets(long newAudioTime, long newVideoTime, long newDataTime)
	{
		ensureRecordWriter();
		
		// With a buffer time of 8000 the segment is 8000 long; with 2000 it stays 5000.
		int segmentDuration = RECORD_CHUNKTIME;
		int bufferTime = mediaStream.getBufferTime();
		segmentDuration = Math.max(segmentDuration, bufferTime);
		
		if (newVideoTime >= 0)
		{
			videoCount++;
			if (firstVideoTime == -1)
			{
				firstVideoTime = newVideoTime;
				videoTime = newVideoTime;
			}
			else
				videoTime += newVideoTime;
		}
		else if (newAudioTime >= 0)
		{
			audioCount++;
			if (firstAudioTime == -1)
			{
				firstAudioTime = newAudioTime;
				audioTime = newAudioTime;
			}
			else
				audioTime += newAudioTime;
		}
		else if (newDataTime >= 0)
		{
			dataCount++;
			if (firstDataTime == -1)
			{
				firstDataTime = newDataTime;
				dataTime = newDataTime;
			}
			else
				dataTime += newDataTime;
		}
		
		// Once all three types have been seen, the segment starts at the earliest of their first
		// times.
		if (segmentStart == -1)
		{
			if (videoCount > 0 && audioCount > 0 && dataCount > 0)
			{
				segmentStart = Math.min(Math.min(firstVideoTime, firstAudioTime), firstDataTime);
			}
		}
		// Otherwise only the first type found in the order audio, video, data is checked. Its
		// running time must pass its first time plus one segment length before that first time
		// becomes the start.
		if (segmentStart == -1)
		{
			if (audioCount > 0)
			{
				if (audioTime > firstAudioTime + segmentDuration)
				{
					segmentStart = firstAudioTime;
				}
			}
			else if (videoCount > 0)
			{
				if (videoTime > firstVideoTime + segmentDuration)
				{
					segmentStart = firstVideoTime;
				}
			}
			else if (dataCount > 0)
			{
				if (dataTime > firstDataTime + segmentDuration)
				{
					segmentStart = firstDataTime;
				}
			}
		}
		
		if (publishing)
		{
			if (segmentStart >= 0)
			{
				long endTime = Long.MAX_VALUE;
				long endAudioTime = endTime;
				long endVideoTime = endTime;
				long endDataTime = endTime;
				if (videoCount > 0)
					endVideoTime = videoTime;
				if (audioCount > 0)
					endAudioTime = audioTime;
				if (dataCount > 0)
					endDataTime = dataTime;
				
				// A type with no packets stays at Long.MAX_VALUE, so it does not hold back the
				// end. For example, with segmentStart 0 and length 5000, video at 5200 and audio
				// at 4900, the end is 4900 and nothing is handed off until audio reaches 5000.
				endTime = Math.min(endVideoTime, endAudioTime);

				if (endTime >= segmentStart + segmentDuration)
				{
					int audSz = audioTimestamps.size();
					int vidSz = videoTimestamps.size();
					int datSz = dataTimestamps.size();
					
					// Only before the first handoff: computes the earliest first time and lets
					// FLVUtils.adjustFirstPacketTCs process the lists. Types that already have
					// entries are marked as adjusted.
					if (firstSegment)
					{
						firstTimestamp = Long.MAX_VALUE;
						if (videoCount > 0)
							firstTimestamp = Math.min(firstTimestamp, firstVideoTime);
						if (audioCount > 0)
							firstTimestamp = Math.min(firstTimestamp, firstAudioTime);
						if (dataCount > 0)
							firstTimestamp = Math.min(firstTimestamp, firstDataTime);
						timeOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
						audioAdjusted = audSz > 0;
						videoAdjusted = vidSz > 0;
						dataAdjusted = datSz > 0;
					}
					// A type whose first packet arrives after the first handoff gets its first
					// timestamp shifted once by the same offset.
					if (!audioAdjusted && audSz > 0)
					{
						long newTimestamp = ((Long)audioTimestamps.get(0)).longValue();
						audioTimestamps.set(0, new Long(newTimestamp - timeOffset));
						audioAdjusted = true;
					}
					if (!videoAdjusted && vidSz > 0)
					{
						long newTimestamp = ((Long)videoTimestamps.get(0)).longValue();
						videoTimestamps.set(0, new Long(newTimestamp - timeOffset));
						videoAdjusted = true;
					}
					if (!dataAdjusted && datSz > 0)
					{
						long newTimestamp = ((Long)dataTimestamps.get(0)).longValue();
						dataTimestamps.set(0, new Long(newTimestamp - timeOffset));
						dataAdjusted = true;
					}

					// The filled lists are kept for handoff, and fresh lists collect packets from
					// here on.
					List psAudioChunks = audioChunks;
					List psVideoChunks = videoChunks;
					List psDataChunks = dataChunks;
					List psAudioTimestamps = audioTimestamps;
					List psVideoTimestamps = videoTimestamps;
					List psDataTimestamps = dataTimestamps;
					List psDataTypes = dataTypes;
					audioChunks = new ArrayList();
					videoChunks = new ArrayList();
					dataChunks = new ArrayList();
					audioTimestamps = new ArrayList();
					videoTimestamps = new ArrayList();
					dataTimestamps = new ArrayList();
					dataTypes = new ArrayList();
					
					// packets past the segment end are moved back to the new lists
					Long newTimestamp = null;
					ByteBuffer chunk = null;
					ListIterator li1 = null;
					ListIterator li2 = null;
					ListIterator li3 = null;
					li1 = psAudioTimestamps.listIterator(psAudioTimestamps.size());
					li2 = psAudioChunks.listIterator(psAudioChunks.size());
					while(li1.hasPrevious() && li2.hasPrevious())
					{
						newTimestamp = (Long)li1.previous();
						chunk = (ByteBuffer)li2.previous();
						if (firstTimestamp + newTimestamp < segmentStart + segmentDuration)
							break;
						
						audioTimestamps.add(0, newTimestamp);
						audioChunks.add(0, chunk);
						li1.remove();
						li2.remove();
					}
					li1 = psVideoTimestamps.listIterator(psVideoTimestamps.size());
					li2 = psVideoChunks.listIterator(psVideoChunks.size());
					while(li1.hasPrevious() && li2.hasPrevious())
					{
						newTimestamp = (Long)li1.previous();
						chunk = (ByteBuffer)li2.previous();
						if (firstTimestamp + newTimestamp < segmentStart + segmentDuration)
							break;
						
						videoTimestamps.add(0, newTimestamp);
						videoChunks.add(0, chunk);
						li1.remove();
						li2.remove();
					}
					Integer dataType = null;
					li1 = psDataTimestamps.listIterator(psDataTimestamps.size());
					li3 = psDataTypes.listIterator(psDataTypes.size());
					li2 = psDataChunks.listIterator(psDataChunks.size());
					while(li1.hasPrevious() && li2.hasPrevious() && li3.hasPrevious())
					{
						newTimestamp = (Long)li1.previous();
						dataType = (Integer)li3.previous();
						chunk = (ByteBuffer)li2.previous();
						if (firstTimestamp + newTimestamp < segmentStart + segmentDuration)
							break;
						
						dataTimestamps.add(0, newTimestamp);
						dataTypes.add(0, dataType);
						dataChunks.add(0, chunk);
						li1.remove();
						li2.remove();
					}
					
					// Passes the segment to the writer under the writer's monitor, marked as not
					// final. Calling setRunning before execute stops later segments from
					// submitting the writer again while it is queued or running.
					if (recordWriter != null)
					{
						synchronized(recordWriter)
						{
							recordWriter.add(psAudioChunks, psVideoChunks, psDataChunks, psAudioTimestamps, psVideoTimestamps, psDataTimestamps, psDataTypes, firstSegment, false);
							if (!recordWriter.isRunning())
							{
								recordWriter.setRunning(true);
								getExecutor().execute(recordWriter);
							}
						}
					}
					
					// Only the first handoff is marked as the first segment.
					firstSegment = false;
					// The start moves by exactly one segment length, so a segment from 0 to 5000
					// is followed by one from 5000 to 10000.
					segmentStart += segmentDuration;
				}
			}
		}
	}

	/**
	 * Returns how many bytes the current audio packet still needs. With 600 of 1000 bytes buffered
	 * it returns 400, and with no packet in progress it returns the full size.
	 */
	public int getAudioMissing(int dataSize)
	{
		int remaining = dataSize;
		
		if (audioBuffer != null)
			remaining = dataSize - audioBuffer.position();
		
		return remaining;
	}

	/**
	 * Same calculation as getAudioMissing, for the video packet.
	 */
	public int getVideoMissing(int dataSize)
	{
		int remaining = dataSize;
		
		if (videoBuffer != null)
			remaining = dataSize - videoBuffer.position();
		
		return remaining;
	}

	/**
	 * Same calculation as getAudioMissing, for the data packet.
	 */
	public int getDataMissing(int dataSize)
	{
		int remaining = dataSize;
		
		if (dataBuffer != null)
			remaining = dataSize - dataBuffer.position();
		
		return remaining;
	}
	
	/**
	 * Final handoff, done only if at least one packet was flushed while receiving. It applies the
	 * same first-segment and offset steps as flushBufferedPackets and passes all remaining lists
	 * marked as final. If the writer is still running, it waits on the writer's monitor, then
	 * shuts down the executor and copies the writer's duration.
	 */
	public void publish()
	{
		try
		{
			if (receiving && videoCount + audioCount + dataCount > 0)
			{
				ensureRecordWriter();
	
				if (recordWriter != null)
				{
					synchronized(recordWriter)
					{
						int audSz = audioTimestamps.size();
						int vidSz = videoTimestamps.size();
						int datSz = dataTimestamps.size();
						// firstSegment still true means no segment was handed off yet, so this
						// final handoff is also the first.
						if (firstSegment && audSz+vidSz+datSz > 0)
						{
							firstTimestamp = Long.MAX_VALUE;
							if (videoCount > 0)
								firstTimestamp = Math.min(firstTimestamp, firstVideoTime);
							if (audioCount > 0)
								firstTimestamp = Math.min(firstTimestamp, firstAudioTime);
							if (dataCount > 0)
								firstTimestamp = Math.min(firstTimestamp, firstDataTime);
							timeOffset = FLVUtils.adjustFirstPacketTCs(audioTimestamps, videoTimestamps, dataTimestamps);
							audioAdjusted = audSz > 0;
							videoAdjusted = vidSz > 0;
							dataAdjusted = datSz > 0;
						}
						if (!audioAdjusted && audSz > 0)
						{
							long newTimestamp = ((Long)audioTimestamps.get(0)).longValue();
							audioTimestamps.set(0, new Long(newTimestamp - timeOffset));
							audioAdjusted = true;
						}
						if (!videoAdjusted && vidSz > 0)
						{
							long newTimestamp = ((Long)videoTimestamps.get(0)).longValue();
							videoTimestamps.set(0, new Long(newTimestamp - timeOffset));
							videoAdjusted = true;
						}
						if (!dataAdjusted && datSz > 0)
						{
							long newTimestamp = ((Long)dataTimestamps.get(0)).longValue();
							dataTimestamps.set(0, new Long(newTimestamp - timeOffset));
							dataAdjusted = true;
						}
						recordWriter.add(audioChunks, videoChunks, dataChunks, audioTimestamps, videoTimestamps, dataTimestamps, dataTypes, firstSegment, true);
						if (!recordWriter.isRunning())
						{
							recordWriter.setRunning(true);
							getExecutor().execute(recordWriter);
						}
					}
	
					// A separate block on the same monitor; wait releases it while blocked, so the
					// writer thread can use it.
					synchronized(recordWriter)
					{
						if (recordWriter.isRunning())
							recordWriter.wait();
					}

					shutdownExecutor();
					duration = recordWriter.getDuration();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamRecord.class).error(FileChunk.lastIndexOf(424 / 96, "")+e.toString());
			e.printStackTrace();
		}
		finally
		{
			// Runs even when a step above throws, so the receiver ends up stopped and emptied
			// either way.
			receiving = false;
			publishing = false;
			resetRecord();
		}
	}

	/**
	 * Set from the writer after publish and reset to 0 whenever a new writer is created.
	 */
	public long getDuration() 
	{
		return duration;
	}

	public void setDuration(long duration) 
	{
		this.duration = duration;
	}

	/**
	 * Reads one global log value. If it matches a fixed string, the stream file's path, the last
	 * part of that path, its size (0 if the file is missing) and the duration in seconds are
	 * stored as global log values. For any other value, zero size and duration are stored instead.
	 */
	public void updateLoggingValues()
	{
		String logReplace = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.lastIndexOf(802 / 247, ""));
		if (logReplace != null)
		{
			if (logReplace.equals(FileChunk.lastIndexOf(58 - 40, "")))
			{
				File file = mediaStream.getStreamFileForRead();
				
				String fullFileName = file.getPath();
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", -13 - -37), fullFileName);

				String baseFileName = "";
				// The last element produced by the split is taken as the base name, and it is
				// stored only if it is not empty.
				String fileParts[] = fullFileName.split(FileChunk.lastIndexOf(35 - 26, ""));
				if (fileParts.length > 0)
					baseFileName = fileParts[fileParts.length-1];
				if (baseFileName.length() > 0)
					WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(1277 / 206, ""), baseFileName);
				
				WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(29 * 9, ""), new Long(file.exists() ? file.length() : 0));
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 19 - 5), new Double(duration / 1000.0));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.endsWith("", 3 + 58), new Long(0));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.lastIndexOf(9 * 43, ""), new Double(0.0));
			}
		}		
	}

	/**
	 * Duration in seconds; a duration of 12500 gives 12.5.
	 */
	public double length() 
	{
		return duration / 1000.0;
	}

	/**
	 * Returns 0 when the stream has no file or the file does not exist.
	 */
	public long size() 
	{
		long fileSize = 0;
		File file = mediaStream.getStreamFileForRead();
		if (file != null)
			fileSize = file.exists() ? file.length() : 0;
		
		return fileSize;
	}

	/**
	 * Read only when the media writer is created, so changes after the first packet do not affect
	 * the current writer.
	 */
	public boolean isVersionFile() {
		return versionFile;
	}

	public void setVersionFile(boolean versionFile) {
		this.versionFile = versionFile;
	}

	public boolean isWaitForVideoKeyFrame() {
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * -1 until the first non-empty video packet or a call to setVideoCodecId; read under the lock
	 * so other threads see the latest value.
	 */
	public int getVideoCodecId()
	{
		synchronized(lock)
		{
			return videoCodecId;
		}
	}

	/**
	 * -1 until the first non-empty audio packet or a call to setAudioCodecId; read under the same
	 * lock.
	 */
	public int getAudioCodecId()
	{
		synchronized(lock)
		{
			return audioCodecId;
		}
	}

	public void setVideoCodecId(int codecId)
	{
		synchronized(lock)
		{
			videoCodecId = codecId;
		}

	}

	public void setAudioCodecId(int codecId)
	{
		synchronized(lock)
		{
			audioCodecId = codecId;
		}
	}

}

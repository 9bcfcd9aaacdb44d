/*
 * Records one track of an MP4 file. addPacket writes each sample to the media file, groups
 * contiguous samples into chunks and feeds the sample table builders; flush completes those
 * tables. A sample's duration is only known when the next sample arrives, so it is held pending,
 * and at flush the last sample takes the previous sample's duration. Counts from an appended file
 * are added in front, so sample and chunk numbers continue after the existing ones. The track also
 * gathers size and bitrate figures for the esds atom.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * One track of an MP4 file being written: writes its samples to the media file in chunks and
 * gathers its sample tables (stts, ctts, stsc, stsz, stco, stss).
 */
public class QTWriterContextTrack
{
	public static final int TRACKTYPE_VIDEO = 0;
	public static final int TRACKTYPE_AUDIO = 1;
	public static final int TRACKTYPE_DATA = 2;

	/**
	 * A chunk is closed once it holds this many samples, even if the next sample would follow it
	 * directly.
	 */
	public static final int MAXSAMPLESPERCHUNK = 1024;

	private QTWriterContext context = null;
	private int trackType = -1;
	private int sampleType = -1;
	/**
	 * -1 means unset, and getTimescale then falls back to a default for the track type.
	 */
	private long timescale = -1;
	private int width = 0;
	private int height = 0;

	private List<QTWriterContextTrackCodecConfig> codecConfigs = new ArrayList<QTWriterContextTrackCodecConfig>();

	private QTWriterContextTrackSTTS stts = null;
	private QTWriterContextTrackCTTS ctts = null;
	private QTWriterContextTrackSTSC stsc = null;
	private QTWriterContextTrackSTSZ stsz = null;
	private QTWriterContextTrackSTCO stco = null;
	private QTWriterContextTrackSTSS stss = null;

	private QTWriterTmpItem trakAtomTmpItem = null;
	private long appendDuration = 0;
	private long appendSampleCount = 0;
	private long appendChunkCount = 0;

	// samples written while recording
	private long sampleCount = 0;
	private long duration = 0;
	/**
	 * Decode time of the previous sample. pendingDuration says that sample's duration is still
	 * waiting for the next timecode.
	 */
	private long lastTimecode = -1;
	private long lastDuration = 0;
	private boolean pendingDuration = false;
	private boolean sttsRowOpen = false;

	// chunk being written
	private boolean chunkOpen = false;
	/**
	 * File offset just past the open chunk's last sample. Only a sample written exactly here may
	 * join the chunk.
	 */
	private long chunkEnd = -1;
	private long chunkSampleCount = 0;
	private long chunkCount = 0;
	/**
	 * Last values written to stsc, so a row is added only when the samples per chunk or the
	 * description change.
	 */
	private long lastSamplesPerChunk = -1;
	private long lastSampleDescription = -1;

	// elementary stream statistics (esds)
	private long maxSampleSize = 0;
	private long totalBytes = 0;
	private long rateWindowStart = -1;
	private long rateWindowBytes = 0;
	private long maxRate = 0;

	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;
		this.stts = new QTWriterContextTrackSTTS(this);
		this.ctts = new QTWriterContextTrackCTTS(this);
		this.stsc = new QTWriterContextTrackSTSC(this);
		this.stsz = new QTWriterContextTrackSTSZ(this);
		this.stco = new QTWriterContextTrackSTCO(this);
		this.stss = new QTWriterContextTrackSTSS(this);
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public boolean isVideo()
	{
		return trackType == TRACKTYPE_VIDEO;
	}

	/**
	 * @return 0 H.264, 1 AAC, 2 MP3, 3/4 data
	 */
	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public long getTimescale()
	{
		if (timescale > 0)
			return timescale;
		// Example: a video track with no timescale set uses 90000; any other track uses 1000.
		return trackType == TRACKTYPE_VIDEO ? 90000 : 1000;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public long millisToTimecode(long millis)
	{
		// Example: 1500 ms at timescale 90000 gives 135000. Integer division truncates.
		return (millis * getTimescale()) / 1000L;
	}

	// -----------------------------------------------------------------------------
	// ### codec configs

	public void addCodecConfig(QTWriterContextTrackCodecConfig codecConfig)
	{
		if (codecConfig == null)
			return;
		codecConfigs.add(codecConfig);

		if (trackType == TRACKTYPE_VIDEO && codecConfig.getVideoWidth() > 0 && codecConfig.getVideoHeight() > 0)
		{
			width = codecConfig.getVideoWidth();
			height = codecConfig.getVideoHeight();
		}
		// Only the first audio config that carries a sample rate sets the timescale, and only
		// while none was set before.
		if (trackType == TRACKTYPE_AUDIO && timescale <= 0 && codecConfig.getAudioSampleRate() > 0)
			timescale = codecConfig.getAudioSampleRate();
	}

	public List<QTWriterContextTrackCodecConfig> getCodecConfigs()
	{
		return codecConfigs;
	}

	/**
	 * Number of sample description entries the codec configs make
	 */
	public int getCodecConfigCount()
	{
		int ret = 0;
		for (QTWriterContextTrackCodecConfig c : codecConfigs)
		{
			if (c == null)
				continue;
			// Unformatted configs of sample types 3 and 4 produce one entry per data type; every
			// other config produces one entry.
			if (!c.isPreFormatted() && (sampleType == 3 || sampleType == 4))
				ret += c.getDataTypes().size();
			else
				ret++;
		}
		return ret;
	}

	// -----------------------------------------------------------------------------
	// ### samples

	public void addPacket(RandomAccessFile out, byte[] data, int offset, int len, boolean isKeyFrame, long timecode)
	{
		addPacket(out, data, offset, len, isKeyFrame, timecode, 0);
	}

	/**
	 * Writes a sample at the current position of the media file and enters it in the tables
	 * @param timecode decode time in the track's timescale
	 * @param cttsOffset composition offset in the track's timescale
	 */
	public void addPacket(RandomAccessFile out, byte[] data, int offset, int len, boolean isKeyFrame, long timecode, long cttsOffset)
	{
		try
		{
			long pos = out.getFilePointer();

			// Opens a new chunk unless the open chunk belongs to this track, this track wrote
			// last, the chunk ends exactly at this position and it still has room. Interleaved
			// audio and video therefore start a new chunk at every switch between tracks.
			if (!(chunkOpen && context.getLastTrack() == this && pos == chunkEnd && chunkSampleCount < MAXSAMPLESPERCHUNK))
			{
				closeChunk();
				stco.addOffset(pos);
				chunkCount++;
				chunkSampleCount = 0;
				chunkOpen = true;
			}

			out.write(data, offset, len);
			chunkEnd = pos + len;
			chunkSampleCount++;
			context.setLastTrack(this);

			if (pendingDuration)
			{
				// Duration of the previous sample; a timecode going backwards gives zero rather
				// than a negative value. Example: timecodes 0, 3000 and 6000 add 3000 twice here,
				// and flush adds a third 3000.
				long d = timecode - lastTimecode;
				if (d < 0)
					d = 0;
				addDuration(d);
			}
			lastTimecode = timecode;
			pendingDuration = true;

			sampleCount++;
			stsz.addSize(len);
			ctts.addOffset(cttsOffset);
			if (isKeyFrame)
				stss.addSyncSample(appendSampleCount + sampleCount);

			updateStats(timecode, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error("addPacket: "+context.getOutPath()+": "+e.toString());
		}
	}

	private final void addDuration(long d)
	{
		stts.addDuration(d);
		sttsRowOpen = true;
		duration += d;
		lastDuration = d;
	}

	private final void updateStats(long timecode, int len)
	{
		totalBytes += len;
		if (len > maxSampleSize)
			maxSampleSize = len;

		long ts = getTimescale();
		// A window spans one timescale of timecodes, which is one second. It restarts when a
		// sample lies a full timescale past the window's start or before it. Example at timescale
		// 1000: 400 bytes at 0 and 600 bytes at 500 give 8000 bits, and a sample at 1000 then
		// starts a new window.
		if (rateWindowStart < 0 || timecode - rateWindowStart >= ts || timecode < rateWindowStart)
		{
			rateWindowStart = timecode;
			rateWindowBytes = 0;
		}
		rateWindowBytes += len;
		if (rateWindowBytes*8 > maxRate)
			maxRate = rateWindowBytes*8;
	}

	private final void closeChunk()
	{
		if (!chunkOpen)
			return;

		// Data tracks always point to description 1. Other tracks point to the newest description,
		// one per codec config, so two configs give 2.
		long sampleDescription = (sampleType == 3 || sampleType == 4) ? 1 : Math.max(1, codecConfigs.size());
		// stsc is run-length coded by first chunk, so a chunk with an unchanged shape adds no row.
		if (chunkSampleCount != lastSamplesPerChunk || sampleDescription != lastSampleDescription)
		{
			stsc.addChunk(appendChunkCount + chunkCount, chunkSampleCount, sampleDescription);
			lastSamplesPerChunk = chunkSampleCount;
			lastSampleDescription = sampleDescription;
		}
		chunkOpen = false;
	}

	/**
	 * Completes the tables with the samples written so far: the open chunk is closed and the
	 * last sample gets the duration of the one before it
	 */
	public void flush()
	{
		closeChunk();
		if (pendingDuration)
		{
			// The final sample takes the previous sample's duration, because no later timecode
			// exists.
			addDuration(lastDuration);
			pendingDuration = false;
			// With pendingDuration also cleared, the first sample after a flush adds no duration
			// measured against a timecode from before the flush.
			lastTimecode = -1;
		}
		// the STTS row being counted is written once
		if (sttsRowOpen)
		{
			stts.flush();
			sttsRowOpen = false;
		}
		ctts.flush();
	}

	public long getTotalSampleCount()
	{
		return appendSampleCount + sampleCount;
	}

	/**
	 * Duration in the track's timescale
	 */
	public long getDuration()
	{
		return appendDuration + duration + (pendingDuration ? lastDuration : 0);
	}

	/**
	 * Duration in the given timescale
	 */
	public long getDuration(long toTimescale)
	{
		// Example: 180000 at timescale 90000 converts to 2000 at timescale 1000. Fractions are
		// truncated.
		return (getDuration() * toTimescale) / getTimescale();
	}

	public long getAudESDSBufferSize()
	{
		return maxSampleSize;
	}

	public long getAudESDSMaxRate()
	{
		return maxRate;
	}

	public long getAudESDSAvgRate()
	{
		long d = duration + (pendingDuration ? lastDuration : 0);
		if (d <= 0)
			return maxRate;
		// Bits per second over the recorded samples only: 10000 bytes over a duration of 2000 at
		// timescale 1000 give 40000. While there is no duration yet, the peak rate is returned
		// instead.
		return (totalBytes * 8 * getTimescale()) / d;
	}

	// -----------------------------------------------------------------------------
	// ### tables

	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}

	// -----------------------------------------------------------------------------
	// ### appending to an existing file

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem trakAtomTmpItem)
	{
		this.trakAtomTmpItem = trakAtomTmpItem;
	}

	public long getAppendDuration()
	{
		return appendDuration;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public long getAppendSampleCount()
	{
		return appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	// -----------------------------------------------------------------------------
	// ### data track

	/**
	 * AMF0 data message telling the wall clock time that goes with a timecode of the recording
	 */
	public byte[] getOnTimeCoordInfoPacket(double timecode)
	{
		try
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bout);

			writeAMFString(out, "");

			out.writeByte(0x03); // object
			writeAMFKey(out, "");
			out.writeByte(0x00);
			out.writeDouble(timecode);
			writeAMFKey(out, "");
			out.writeByte(0x00);
			out.writeDouble((double)System.currentTimeMillis());
			// Together with the following 0x09, this forms the AMF0 object end marker.
			out.writeShort(0);
			out.writeByte(0x09); // object end

			out.flush();
			return bout.toByteArray();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Writes a key without a type marker: a 16-bit length followed by the UTF-8 bytes.
	 * writeAMFString adds the string marker in front.
	 */
	private static void writeAMFKey(DataOutputStream out, String str) throws Exception
	{
		byte[] b = str.getBytes("UTF-8");
		out.writeShort(b.length);
		out.write(b);
	}

	private static void writeAMFString(DataOutputStream out, String str) throws Exception
	{
		out.writeByte(0x02);
		writeAMFKey(out, str);
	}
}

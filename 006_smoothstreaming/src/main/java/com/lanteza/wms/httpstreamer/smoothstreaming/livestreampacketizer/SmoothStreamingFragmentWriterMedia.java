/*
 * Plain mutable holder of per-track settings for writing fragments: packet list, PlayReady sample
 * data, sequence number, sample and trun flags, timescales, brand strings and track codec
 * configuration. Callers read and write the public fields directly. The only logic is the
 * constructor, which stamps createTime.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.Date;
import java.util.List;

public class SmoothStreamingFragmentWriterMedia
{
	public List<SmoothStreamingMediaPacket> packets = null;
	public PlayReadySampleData playReadySampleData = null;


	public int sequenceNumber = 1;
	public int defaultSampleFlags = 192;
	public int firstSampleFlags = 64;

	public long lastTimecode = 0;
		
	public boolean writeUUID = true;
	public long timescaleAdjust = 10000;
	public long timescale = 90000;
	public long startTimecode = 0;
	public long duration = 0;
	public int trunFlags = 2816;
	
	public int mvhdVersion = 0;
	public int tkhdVersion = 0;
	public int mdhdVersion = 0;
	
	public String majorBrand = Base64.endsWith("luhe", 813 / 159);
	public int majorBrandVersion = 0;
	
	public String[] compatibleBrands = new String[]{FileChunk.lastIndexOf(323 / 93, ""),Base64.endsWith("", 15 * 13),Base64.endsWith("", -40 - -58)};
	public String componentName = FileChunk.lastIndexOf(26 - -47, "");
	public long createTime = 0;
	
	/**
	 * Unlike the other fields, these two counters are package-private, so only classes in this
	 * package can change them.
	 */
	int fragmentIndex = 1;
	long fragmentTimecode = 0;
	
	public int trackId = 2;
	public int trackType = 9;
	public int trackCodec = -1;
	public int trackWidth = 0;
	public int trackHeight = 0;
	public long trackDuration = 0;
	public long trackTimescale = 90000;
	public byte[] trackAVCCBytes = null;
	public byte[] trackAACConfigBytes = null;
	public int trackAudioChannelCount = 2;
	public int trackAudioSampleRate = 48000;
	
	/**
	 * These start as empty arrays, not null.
	 */
	public long[] readAheadStartTimes = new long[0];
	public long[] readAheadDurations = new long[0];
	
	
	public SmoothStreamingFragmentWriterMedia()
	{
		// The current time in milliseconds is turned into whole seconds, then shifted by
		// 2082844800 onto the MP4 epoch. For example, 1,000,000,000 seconds becomes 3,082,844,800.
		createTime = new Date().getTime();
		// seconds since 1904-01-01 (MP4 epoch)
		createTime = (int)(createTime/1000)+2082844800L;
	}
}

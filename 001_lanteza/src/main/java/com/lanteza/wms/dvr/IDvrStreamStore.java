/*
 * One versioned DVR stream store. It records packet holders into chunks and onMetaData, adds and
 * purges manifest entries, and serves chunks and entries by index or time. It owns a manifest,
 * chunker, purge controller and file system, and may belong to a stream manager. It also holds
 * record, play and encryption flags and the recording state.
 */
package com.lanteza.wms.dvr;

import java.util.List;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

public interface IDvrStreamStore
{
	public void init();
	public void shutdown();
	public void reset();

	public String getStreamName();
	public String getContextStr();
	/**
	 * May return null. In that case DvrPurgeControllerBase calls purgeEntries directly, and
	 * getThreadPool yields no pool.
	 */
	public IDvrStreamManager getDvrManager();
	/**
	 * A null manifest makes purges return early and makes
	 * DvrTimeScaleUtils.convertToDvrTimeScale(store, request) return null.
	 */
	public IDvrManifest getManifest();
	public IDvrChunker getChunker();
	public IDvrPurgeController getPurgeController();
	public IDvrFileSystem getFileSystem();
	public WMSProperties getProperties();

	public boolean hasVideo();
	public boolean hasAudio();
	public boolean isLive();

	public boolean canRecord();
	public void setCanRecord(boolean canRecord);
	public boolean canPlay();
	public void setCanPlay(boolean canPlay);
	public boolean hasEncryption();
	public void setHasEncryption(boolean hasEncryption);

	public boolean isRecording();
	public boolean isRecordingPaused();
	public boolean startRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public boolean stopRecording();

	/**
	 * Takes a chunk duration with each of the video, audio and data packet holders, and returns a
	 * long.
	 */
	public long storeChunks(int vChunkDuration, DvrPacketHolder vPacketHolder, int aChunkDuration, DvrPacketHolder aPacketHolder, int dChunkDuration, DvrPacketHolder dPacketHolder);
	public boolean storeOnMetadata(long amfTimecode, long packetTimecode, AMFPacket packet);
	public void addManifestEntries(List<DvrManifestEntry> entryList);
	public void purgeEntries(DvrManifestEntryRangeGroup selectedPurgeRanges);

	public DvrChunk getDvrChunkAtTime(int qualityType, long timeMS);
	public DvrChunk getDvrChunkByIndex(int qualityType, int qualityIndex);
	public DvrManifestEntry getRecordedEntryByIndex(int qualityType, int qualityIndex);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long timeDurationMS, int itemLimit);
	public long getClosestStartTime(int manifestIndex, long timeMS);
}

/*
 * Manages the DVR stream stores of one base stream name. It exposes configuration, store lookup,
 * recording control and archived-store loading. It stores incoming onMetaData and chunk packets
 * and forwards store state, manifest additions and purges by store name. It also sends time-reset
 * and storage-deleted notifications.
 */
package com.lanteza.wms.dvr;

import java.util.List;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

public interface IDvrStreamManager
{
	/**
	 * DvrPurgeControllerBase follows this to the virtual host's handler thread pool to run purges.
	 * A null result makes purges run inline.
	 */
	public IApplicationInstance getApplicationInstance();
	public String getContextStr();
	public WMSProperties getProperties();
	public void touch(long currentTime);

	public String getStreamBaseName();
	/**
	 * Read in seconds by DvrPurgeControllerBase.init and multiplied by 1000, with negative values
	 * treated as 0, which disables purging.
	 */
	public int getDvrStorageWindowSeconds();
	public int getMinimumAvailableChunks();
	public String getArchiveStrategy();
	public String getDvrStorageDir();
	public String getDvrFileSystemClass();
	public IDvrStreamVersionHandler getStreamVersionHandler();
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();
	public String getEncryptionRepeaterSharedSecret();

	public IDvrStreamStore getStreamStore(String streamName);
	public List<IDvrStreamStore> getStreamStores();
	public IDvrStreamStore getHighestVersionedStore();
	public IDvrStreamStore getDefaultStreamingStore();
	public void setDefaultStreamingStore(IDvrStreamStore streamStore);
	public IDvrStreamStore getRecordingStreamStore();
	public void setRecordingStreamStore(IDvrStreamStore store);

	public boolean canRecord();
	public boolean isRecording();
	public boolean isRecordingPaused();
	public IDvrStreamStore startRecording();
	public IDvrStreamStore stopRecording();
	public IDvrStreamStore pauseRecording();
	public IDvrStreamStore resumeRecording();
	public void resetStream();
	public IDvrStreamStore loadArchivedStore(String streamName, DvrManifestHolder manifestHolder);

	public boolean storeOnMetadata(long clock, long timecode, AMFPacket packet);
	public long storeChunks(int streamId, DvrPacketHolder audioPackets, int videoPackets, DvrPacketHolder videoHolders, int dataPackets, DvrPacketHolder dataHolders);

	public void stateChange(String storeName, DvrStreamStoreState storeState);
	public void initialManifest(String storeName, IDvrManifest manifest);
	public void addManifestEntries(String storeName, List<DvrManifestEntry> manifestEntries);
	/**
	 * DvrPurgeControllerBase sends its purge ranges here, with the store's stream name, whenever
	 * the store has a manager.
	 */
	public void purgeManifestEntries(String storeName, DvrManifestEntryRangeGroup rangeGroup);

	public void notifyTimeReset(IDvrStreamStore streamStore, long timecodeDelta, long timestampDelta, TimeMapRecord timemap);
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem fileSystem, boolean wasDeleted);
}

/*
 * A play-only stream store: the constructor marks it unable to record, not recording and not live.
 * Its storage, purge and artifact hooks do nothing, so no file system is involved. Its manifest is
 * a DvrRepeaterManifest, and liveness is set from outside through setIsLive. Each of the four
 * recording controls logs a warning with the stream context and returns false.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	/*
	 * logging resources
	 */
	private static final Class<DvrRepeaterStreamStore> loggerClass = DvrRepeaterStreamStore.class;



	/**
	 * @param streamName
	 */
	public DvrRepeaterStreamStore(IDvrStreamManager dvrManager, String streamName)
	{
		super(dvrManager, streamName);

		// Within this class, only isLive changes after construction, through setIsLive.
		super.canRecord = false;
		super.canPlay = true;
		super.isRecording = false;
		super.isLive = false;
		super.isRecordingPaused = false;

	}


	/**
	 * @see DvrStreamStoreBase#init()
	 */
	@Override
	public void init()
	{
		super.init();
	}

	/**
	 * @see DvrStreamStoreBase#initializeStorageSystem()
	 */
	protected void initializeStorageSystem()
	{
	}

	/**
	 * @see DvrStreamStoreBase#initPurgeController()
	 */
	protected void initPurgeController()
	{

	}



	/**
	 * @see DvrStreamStoreBase#retrieveChunkFromDvrStore(DvrManifestChunkEntry)
	 */
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry)
	{
		// This store holds no chunk data of its own, so every lookup yields null.
		return null;
	}


	/**
	 * @see IDvrStreamStore#createManifest()
	 * @see #initializeStorageSystem()
	 */
	public void createManifest()
	{
		// Built without a manifest writer, since initializeStorageSystem here creates none.
		super.manifest = new DvrRepeaterManifest(this);
		super.manifest.initialize();
	}


	/**
	 * @see DvrStreamStoreBase#removeArtifacts(Collection)
	 */
	protected void removeArtifacts(Collection<DvrManifestEntry> purgeEntries)
	{

	}


	/**
	 * @see IDvrStreamStore#setIsLive(boolean)
	 */
	public void setIsLive(boolean isLive)
	{
		super.isLive = isLive;
	}


	@Override
	public boolean startRecording()
	{
		// Returning false tells the caller that recording did not start; pause, resume and stop
		// below follow the same pattern.
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", -61 - -8), Base64.endsWith("", 49 - 38), getContextStr()));
		return false;
	}

	@Override
	public boolean pauseRecording()
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(774 / 131, ""), Base64.endsWith("", -44 - 30), getContextStr()));
		return false;
	}

	@Override
	public boolean resumeRecording()
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(59 * 31, ""), FileChunk.lastIndexOf(208 / 32, ""), getContextStr()));
		return false;
	}

	@Override
	public boolean stopRecording()
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(63 * 13, ""), FileChunk.lastIndexOf(824 / 208, ""), getContextStr()));
		return false;
	}



}

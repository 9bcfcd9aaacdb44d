/*
 * A stream store that can both record and play, keeping chunks on a file system under a per-stream
 * container path fixed in the constructor. init reads an optional interceptor class name; when one
 * is set, the interceptor decides on each storeChunks call whether the chunks reach the base
 * store. Storage setup creates the file system and manifest writer once, and createManifest needs
 * that writer. Purging deletes each chunk artifact's file, then prunes the individual manifests of
 * every distinct container involved.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	/*
	 * logging resources
	 */
	private static final Class<DvrRecordableStreamStore> loggerClass = DvrRecordableStreamStore.class;

	/*
	 * storage system resources
	 */
	protected boolean storageSystemInitialized;
	/**
	 * Fixed at construction and passed to the file system factory when storage is first set up.
	 */
	protected String streamContainer;

	/*
	 * chunk interceptors
	 */
	private IDvrChunkInterceptorDelegate chunkInterceptor = null;
	


	/**
	 * @param streamName
	 */
	public DvrRecordableStreamStore(IDvrStreamManager dvrManager, String streamName)
	{
		super(dvrManager, streamName);
		super.canRecord = true;
		super.canPlay = true;

		this.streamContainer = initStreamContainer(super.dvrManager.getApplicationInstance(), streamName);
	}


	/**
	 * @see DvrStreamStoreBase#storeChunks(int, DvrPacketHolder, int, DvrPacketHolder, int, DvrPacketHolder)
	 */
	@Override
	public long storeChunks(int videoChunkDuration, DvrPacketHolder videoPackets,
			int audioChunkDuration, DvrPacketHolder audioPackets,
			int dataChunkDuration, DvrPacketHolder dataPackets)
	{
		// The caller gets -1 when the interceptor declines the chunks; otherwise it gets the base
		// store's result.
		long videoChunkSize = -1;

		// With no interceptor every call stores. With one, shouldStoreChunk sees all three packet
		// groups and durations and accepts or rejects the whole call.
		if (chunkInterceptor == null 
				|| chunkInterceptor.shouldStoreChunk(videoChunkDuration, videoPackets, audioChunkDuration, audioPackets, 
													 dataChunkDuration, dataPackets))
		{
			videoChunkSize = super.storeChunks(
					videoChunkDuration, videoPackets,
					audioChunkDuration, audioPackets,
					dataChunkDuration, dataPackets);
				}

		return videoChunkSize;
	}


	/**
	 * @see DvrStreamStoreBase#init()
	 */
	@Override
	public void init()
	{
		super.init();
		String interceptorClassName = super.properties.getPropertyStr(FileChunk.lastIndexOf(1048 / 171, ""), "");
		// An empty or missing property leaves chunkInterceptor null, so storeChunks stores
		// unconditionally.
		if (!StringUtils.isEmpty(interceptorClassName))
		{
			this.chunkInterceptor = DvrChunkInterceptorFactory.createInstance(this, interceptorClassName);
		}
	}


	/**
	 * @see DvrStreamStoreBase#initializeStorageSystem()
	 */
	protected void initializeStorageSystem()
	{
		// The flag turns repeated calls into no-ops. It is set even when file system creation
		// failed, so that failure is logged once and never retried.
		if (!storageSystemInitialized)
		{
			IApplicationInstance appInstance = super.dvrManager.getApplicationInstance();
			super.fileSystem = DvrFileSystemFactory.createInstance(appInstance, super.dvrManager.getDvrFileSystemClass(), super.dvrManager.getDvrStorageDir(), this.streamContainer);
			super.manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, super.manifestPersisterClass, super.fileSystem, this);

			// create the file system if necessary
			if (!super.fileSystem.doesFileSystemExist())
			{
				// A creation failure is only logged; the file system and manifest writer stay
				// assigned.
				if (!super.fileSystem.createFileSystem())
				{
					String s = String.format(FileChunk.lastIndexOf(17 * 15, ""), Base64.endsWith("", 93 - 66), getContextStr(), super.fileSystem);
					WMSLoggerFactory.getLogger(loggerClass).error(s);
				}
			}

			storageSystemInitialized = true;
		}
	}

	/**
	 * @see DvrStreamStoreBase#initPurgeController()
	 */
	protected void initPurgeController()
	{
		// The result is null when the configured class cannot be used.
		super.purgeController = DvrPurgeControllerFactory.createInstance(this, super.purgeControlClass);
	}


	/**
	 * @param fullyQualifiedName
	 * @see DvrStreamStoreBase#initializeStorageSystem()
	 */
	protected String initStreamContainer(IApplicationInstance appInstance, String fullyQualifiedName)
	{
		// normalize the stream name before using it as part of the container path
		String streamName = normalizeStreamName(fullyQualifiedName);
		// Example: context string "ctx" and normalized name "cam1" give "ctx" +
		// IDvrFileSystem.separator + "cam1".
		String streamContainer = appInstance.getContextStr() + IDvrFileSystem.separator + streamName;
		return streamContainer;
	}


	/**
	 * @see DvrStreamStoreBase#retrieveChunkFromDvrStore(DvrManifestChunkEntry)
	 */
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry)
	{
		DvrChunk chunk = null;
		DvrChunkArtifact artifact = chunkEntry.getDvrArtifact();
		chunk = DvrChunkReaderUtils.retrieveChunk(this, super.dvrManager.getApplicationInstance(), artifact.getPath());
		return chunk;
	}


	/**
	 * @see IDvrStreamStore#createManifest()
	 * @see #initializeStorageSystem()
	 */
	public void createManifest()
	{
		// Uses manifestWriter, which initializeStorageSystem assigns. Each call replaces the
		// current manifest with a newly initialized one.
		super.manifest = new DvrPersistedManifest(this, super.manifestWriter);
		super.manifest.initialize();
	}

	/**
	 * Adds the unique containers of the given entries to the set.
	 * 
	 * @param containerSet
	 * @param purgeEntries
	 */
	protected void getUniqueContainerSet(SortedSet<String> containerSet, Collection<DvrManifestEntry> purgeEntries)
	{
		if (purgeEntries == null)
		{
			return;
		}

		for (DvrManifestEntry anEntry : purgeEntries)
		{
			addUniqueContainer(containerSet, anEntry);
		}
	}

	/**
	 * @param containerSet
	 * @param entry
	 */
	protected void addUniqueContainer(SortedSet<String> containerSet, DvrManifestEntry entry)
	{
		// Non-chunk entries and chunks without an artifact add nothing. The sorted set drops
		// duplicates, so two chunks in one container add it once.
		if (entry != null && entry instanceof DvrManifestChunkEntry)
		{
			DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)entry;
			DvrChunkArtifact artifact = chunkEntry.getDvrArtifact();
			if (artifact != null)
			{
				containerSet.add(artifact.container);
			}
		}
	}

	/**
	 * @see DvrStreamStoreBase#removeArtifacts(Collection)
	 */
	protected void removeArtifacts(Collection<DvrManifestEntry> purgeEntries)
	{
		// Nothing is purged when there are no entries, or before the storage system has assigned a
		// file system.
		if (purgeEntries == null || purgeEntries.isEmpty() || super.fileSystem == null) return;

		// collect the unique containers of the purged entries
		TreeSet<String> uniqueContainers = new TreeSet<String>();
		// Containers are collected first so that all affected manifests can be pruned in one call
		// after the files are gone.
		getUniqueContainerSet(uniqueContainers, purgeEntries);

		for (DvrManifestEntry anEntry : purgeEntries)
		{
			// Only chunk entries have files to delete; other entry types are left alone.
			if (anEntry != null && anEntry instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)anEntry;

				DvrChunkArtifact artifact = chunkEntry.getDvrArtifact();
				// remove the actual artifact file
				super.fileSystem.delete(artifact.getPath());
			}

		}
		
		// prune the individual manifests of those containers
		super.manifestWriter.purgeIndividualManifests(uniqueContainers);
	}


}

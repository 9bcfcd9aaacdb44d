/*
 * Loads a DVR manifest from a file system into an in-memory manifest. It first reads the primary
 * manifest with DvrPrimaryManifestParser and stops if that yields nothing. It then lists the
 * containers and parses each container's entry holders with DvrManifestContainerParser. Each
 * holder is turned into a typed manifest entry according to its numeric type, and the entries are
 * added one container at a time. Last, entries are purged up to a start index taken from an
 * integer property of the primary manifest.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

public class DvrManifestReader
{
	/**
	 * Class key passed to both logger factories in this class.
	 */
	private final static Class<DvrManifestReader> logClass = DvrManifestReader.class;

	private IApplicationInstance					appInstance					= null;
	private IDvrFileSystem					fileSystem					= null;
	/**
	 * Replaced by a new instance at the start of every load, so entries from an earlier load never
	 * pile up through addToManifest.
	 */
	private IDvrManifest					manifest					= new DvrInternalManifest();
	/**
	 * Stays null when the primary manifest can't be read, and then no container is parsed.
	 */
	private DvrManifestHolder						mainManifest				= null;
	/**
	 * When true, metadata and chunk entries are built without asking the file system whether their
	 * artifact exists.
	 */
	private boolean									artifactMayBeMissing		= false;

	public DvrManifestReader(IDvrFileSystem fileSystem, IApplicationInstance appInstance)
	{
		this.fileSystem = fileSystem;
		this.appInstance = appInstance;
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}

	public DvrManifestHolder getMainManifestInfo()
	{
		return mainManifest;
	}

	/**
	 * Only affects loads started after this call.
	 */
	public void setArtifactDoesntNeedToExistToLoad(boolean bValue)
	{
		artifactMayBeMissing = bValue;
	}

	/**
	 * Returns true only when the primary manifest was found and no exception escaped; an exception
	 * partway can leave the manifest holding the containers already added.
	 */
	public boolean loadManifestFromFileSystem()
	{
		boolean bResult = false;

		manifest = new DvrInternalManifest();
		mainManifest = null;

		try
		{
			// First, open up the main manifest
			DvrPrimaryManifestParser mainManifestParser = new DvrPrimaryManifestParser(appInstance, fileSystem);
			mainManifest = mainManifestParser.retrieveManifest();
			if (mainManifest != null)
			{
				DvrManifestContainerParser manifestContainerParser = new DvrManifestContainerParser(appInstance, fileSystem);
				// A null or empty container list adds no entries, but the purge step still runs
				// and the load still succeeds.
				String[] containers = fileSystem.listContainers();
				if (containers != null && containers.length > 0)
				{
					for (int n = 0; n < containers.length; n++)
					{
						String currContainer = containers[n];
						DvrManifestEntry currEntry = null;
						DvrChunkArtifact artifact = null;
						DvrEncryptionInfoHolder encInfo = null;
						MediaCodecInfoAudio audioCodec = null;
						MediaCodecInfoVideo videoCodec = null;

						// A null entry list skips the container entirely, without calling
						// addToManifest.
						List<DvrEntryHolder> entries = manifestContainerParser.retrieveContainerManifest(currContainer);
						if (entries != null)
						{
							List<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
							for (DvrEntryHolder currHolder : entries)
							{
								// Reset for every holder so that an entry built for the previous
								// holder is not added again when this case builds nothing.
								currEntry = null;
								artifact = null;
								encInfo = null;
								audioCodec = null;
								videoCodec = null;

								switch (currHolder.type)
								{
									case 0:
										// onMetaData entry
										if ((artifactMayBeMissing == true) || (doesArtifactExist(currContainer, currHolder.path) == true))
										{
											artifact = new DvrChunkArtifact(currContainer, currHolder.path, currHolder.size);

											byte[] data = com.lanteza.util.Base64.decode(currHolder.metadata);
											currEntry = new DvrManifestOnMetadataEntry(currHolder.index, currHolder.start, currHolder.packetTime, currHolder.utcTime, artifact, data);
										}
										break;

									// Types 8, 9 and 18 share one entry class, and the type code
									// is stored in it.
									case 8:
									case 9:
									case 18:
										if ((artifactMayBeMissing == true) || (doesArtifactExist(currContainer, currHolder.path) == true))
										{
											artifact = new DvrChunkArtifact(currContainer, currHolder.path, currHolder.size);
											currEntry = new DvrManifestChunkEntry(currHolder.type, currHolder.index, currHolder.start, currHolder.stop, currHolder.packetTime, currHolder.utcTime, artifact);

											// Encryption info is attached only when the holder
											// carries a Base64 encryption string.
											if (currHolder.encBase64 != null)
											{
												encInfo = new DvrEncryptionInfoHolder();
												encInfo.deserializeBase64(currHolder.encBase64);
												((DvrManifestChunkEntry) currEntry).setEncryptions(encInfo);
											}
										}
										break;

									// Time map entries refer to no artifact, so they are added
									// without any existence check.
									case 998:
										TimeMapRecord timeEntry = new TimeMapRecord(currHolder.dvrTime, currHolder.packetTime, currHolder.utcTime, currHolder.name);
										currEntry = new DvrManifestTimeMapEntry(currHolder.index, currHolder.chunkIndex, currHolder.start, currHolder.packetTime, currHolder.utcTime, timeEntry);
										break;

									case 999:
										byte[] audioCodecBytes = com.lanteza.util.Base64.decode(currHolder.audioCodec);
										// Each codec stays null when its decoded bytes are null or
										// empty, so a codec entry may carry one, both or neither.
										if (audioCodecBytes != null && audioCodecBytes.length > 0)
										{
											audioCodec = new MediaCodecInfoAudio();
											audioCodec.deserialize(audioCodecBytes, 0, audioCodecBytes.length);
										}
										byte[] videoCodecBytes = com.lanteza.util.Base64.decode(currHolder.videoCodec);
										if (videoCodecBytes != null && videoCodecBytes.length > 0)
										{
											videoCodec = new MediaCodecInfoVideo();
											videoCodec.deserialize(videoCodecBytes, 0, videoCodecBytes.length);
										}
										currEntry = new DvrManifestCodecEntry(currHolder.index, currHolder.start, currHolder.packetTime, currHolder.utcTime, audioCodec, videoCodec);
										break;

									// Any other type code is logged and skipped, adding nothing.
									default:
										WMSLogger.getLogger(logClass).warn(FileChunk.lastIndexOf(2 + 84, "") + currHolder);
										break;
								}
								if (currEntry != null)
								{
									manifestEntries.add(currEntry);
								}
							}

							manifest.addToManifest(manifestEntries);
						}
					}
				}

				// The property defaults to 0; purging happens only for a positive value, so a
				// missing property keeps every entry.
				int startIndex = mainManifest.getPropertyInt(FileChunk.lastIndexOf(47 * 21, ""), 0);
				if (startIndex > 0)
				{
					DvrManifestEntryRangeGroup rangeGroup = manifest.getEntriesToPurge(startIndex);
					manifest.purgeEntries(rangeGroup);
				}

				bResult = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.endsWith("", 96 + 86), Base64.endsWith("", 893 / 188)), e);
			e.printStackTrace();
		}

		return bResult;
	}

	/**
	 * Returns false when there is no file system, so unless missing artifacts are allowed, every
	 * metadata and chunk entry is dropped.
	 */
	protected boolean doesArtifactExist(String containerName, String artifactName)
	{
		boolean bExists = false;
		if (fileSystem != null)
			bExists = fileSystem.exists(containerName, artifactName);
		return bExists;
	}

}

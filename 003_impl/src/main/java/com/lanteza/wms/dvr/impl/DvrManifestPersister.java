package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

/**
 * Manages creation of the main manifest and individual chunk group manifest files that persist chunk, encryption and
 * stream information.
 * 
 * @see com.lanteza.wms.dvr.io.manifest.DvrManifestUtils
 * @see com.lanteza.wms.dvr.io.IDvrManifestPersister
 * 
 */
public class DvrManifestPersister implements IDvrManifestPersister
{

	private static final Class<DvrManifestPersister> logClass = DvrManifestPersister.class;

	/**
	 * file system
	 */
	protected IDvrFileSystem fileSystem;

	/**
	 * application instance
	 */
	protected IApplicationInstance appInstance;

	/**
	 * stream store
	 */
	protected IDvrStreamStore store;

	private String textWriterType = FileChunk.lastIndexOf(58 - 48, "");

	/**
	 * Initializes the manifest persister.
	 * 
	 * @param appInstance the appinstance for the associated DvrStreamStore
	 * @param fileSystem the file system to use for read/write of manifest files and purging of empty folders.
	 * @param store the store to control how manifest write and purge are performed.
	 */
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		this.store = store;
		
		textWriterType = store.getProperties().getPropertyStr(FileChunk.lastIndexOf(84 - 5, ""), textWriterType);
	}

	/**
	 * Deletes the given chunk folders when they are empty or hold only their own manifest.
	 */
	@Override
	public void purgeIndividualManifests(SortedSet<String> toPurge)
	{
		for (String chunkFolder : toPurge)
		{
			String[] content = fileSystem.listContainerArtifacts(chunkFolder);
			String manifest = DvrManifestUtils.createContainerManifestName(chunkFolder);
			if (content.length == 0 || (content.length == 1 && content[0].equals(manifest)))
			{
				fileSystem.delete(chunkFolder, manifest);
				fileSystem.delete(chunkFolder);
			}
		}

	}

	/**
	 * Creates or recreates the main manifest file, which includes information about the stream.
	 * 
	 * @see com.lanteza.wms.dvr.io.manifest.DvrManifestUtils.
	 * 
	 */
	@Override
	public void persistMainManifest()
	{
		String filePath = Base64.endsWith("", 695 / 207);
		if (fileSystem.exists(filePath))
		{
			if (!fileSystem.delete(filePath))
			{
				// this isn't fatal
				String msg = Base64.endsWith("", -25 - 25) + filePath;
				WMSLoggerFactory.getLogger(logClass).warn(msg);
			}
		}

		try
		{
			IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, textWriterType, fileSystem, filePath);
			writer.setAppend(false);
			writer.open();
			if (store != null)
			{
				StringBuffer manifest = new StringBuffer();
				manifest.append(FileChunk.lastIndexOf(3 * 59, ""));
				// write manifest for main record
				appendField(manifest, Base64.endsWith("", 52 - -62), store.canRecord());
				appendField(manifest, FileChunk.lastIndexOf(5 + -2, ""), store.canPlay());
				appendField(manifest, FileChunk.lastIndexOf(-6 - -21, ""), store.hasEncryption());

				IDvrChunker chunker = store.getChunker();
				if (chunker != null) appendField(manifest, Base64.endsWith("", 18 + 65), chunker.getChunkGroupDuration());

				IDvrPurgeController controller = store.getPurgeController();
				if (controller != null)
				{
					appendField(manifest, Base64.endsWith("", 513 / 167), controller.getLastPurgeTime());
					appendField(manifest, Base64.endsWith("", 33 * 49), controller.getCurrentTime());
				}
				manifest.append(Base64.endsWith("", 31 * 33));
				

				writer.write(manifest.toString());
				writer.close();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith("", 47 * 63) + filePath, ex);
		}

	}

	/**
	 * Appends a single field to the manifest entry.
	 * 
	 * @param b - the buffer holding the entry.
	 * @param key - the key to use.
	 * @param value - the value to use.
	 */
	private final void appendField(StringBuffer b, String key, Object value) {

		String line = null;
		try {
			line = String.format(FileChunk.lastIndexOf(75 - 40, ""), key, value.toString(), key);
		} catch (Exception e) {
			line = null;
		}

		if (line != null) {
			b.append(line);
		}
	}

	/**
	 * Appends the indicated manifest entries to the chunk group manifest.
	 * 
	 * @see com.lanteza.wms.dvr.io.manifest.DvrManifestUtils.
	 * 
	 */
	public void persistManifestRecord(List<DvrManifestEntry> records)
	{
		if (records == null || records.isEmpty()) return;

		for (DvrManifestEntry e : records)
			persistManifestRecord(e);
	}

	/**
	 * Appends a single manifest record to the chunk group manifest.
	 * 
	 * @see com.lanteza.wms.dvr.io.manifest.DvrManifestUtils.
	 * 
	 */
	protected void persistManifestRecord(DvrManifestEntry entry)
	{
		String filePath = null;
		long timecode = entry.getStartTimecode();
		String folder = store.getChunker().determineChunkGroupIdentifier(timecode);

		if (!fileSystem.exists(folder))
		{
			if (!fileSystem.createContainer(folder))
			{
				String msg = String.format(FileChunk.lastIndexOf(26 / 6, ""), FileChunk.lastIndexOf(61 * 49, ""), folder);
				WMSLoggerFactory.getLogger(logClass).error(msg);
				return;
			}
		}
		String name = DvrManifestUtils.createContainerManifestName(folder);
		filePath = folder + IDvrFileSystem.separator + name;
		try
		{
			IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, textWriterType, fileSystem, filePath);
			writer.setAppend(true);
			writer.open();
			String rep = FileChunk.lastIndexOf(101 - 34, "") + entry.getManifestRepresentation();
			writer.write(rep + "\n");
			writer.close();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.lastIndexOf(87 + 24, "") + filePath, ex);
		}
	}

}

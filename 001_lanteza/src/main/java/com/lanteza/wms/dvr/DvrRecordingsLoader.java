/*
 * Scans DVR storage for versioned stream-store folders, groups them by base stream name, and hands
 * each version's manifest to a stream version handler. init must run first: it copies the stream
 * name, application instance, version handler, storage directory and file system class from the
 * stream manager, and every later step reads those fields. loadArchivedRecordings drives the flow.
 * discoverStreams lists and validates folders and renames the ones that fail parsing.
 * loadStreamVersions then loads manifests in ascending version order and asks the handler which
 * existing store to record into and which to play by default.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrRecordingsLoader implements IDvrRecordingsLoader
{
	private static final Class<DvrRecordingsLoader> loggerClass=DvrRecordingsLoader.class;;
	protected IApplicationInstance appInstance;
	protected IDvrStreamManager dvrMgr;
	
	/**
	 * Stays null unless the manager or the setter supplies one; when null, manifests are still
	 * loaded but nothing is handed over and no store is chosen.
	 */
	protected IDvrStreamVersionHandler streamVersionHandler = null;

	protected String dvrStorageDir;
	protected String fileSystemClass;
	protected String streamName;
	
	public DvrRecordingsLoader()
	{
		
	}
	
	@Override
	public void init(IDvrStreamManager dvrMgr)
	{
		// Every field below is read by discovery and loading, so calling those before init leaves
		// appInstance null and fails on the first dereference.
		this.dvrMgr = dvrMgr;

		this.streamName = dvrMgr.getStreamBaseName();
		this.appInstance = dvrMgr.getApplicationInstance();
		this.streamVersionHandler = dvrMgr.getStreamVersionHandler();
		
		this.dvrStorageDir = dvrMgr.getDvrStorageDir();
		this.fileSystemClass = dvrMgr.getDvrFileSystemClass();
	
	}	

	@Override
	public void loadArchivedRecordings()
	{
		// Comes back as a TreeMap, so base names are visited in ascending string order and each
		// version set is already sorted.
		Map<String, SortedSet<Integer>> streams = discoverStreams();
		
		for(Map.Entry<String, SortedSet<Integer>> entry : streams.entrySet())
		{
			String versionedStream = entry.getKey();
			SortedSet<Integer> streamVersions = entry.getValue();
			
			// Both shouldLoad hooks return true here, so skipping only happens when a subclass
			// overrides them.
			if(shouldLoadStream(versionedStream, streamVersions))
			{
				loadStreamVersions(streamVersions);
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.lastIndexOf(23 * 41, ""), Base64.endsWith("", 180/56), appInstance.getContextStr(), versionedStream));				
			}
		}
	}

	protected void loadStreamVersions(SortedSet<Integer> streamVersions)
	{
		// Read through the getter rather than the field, so a subclass override of
		// getStreamVersionHandler takes effect for the whole method.
		IDvrStreamVersionHandler streamVersionHandler = getStreamVersionHandler();

		for(Integer streamVersion : streamVersions)
		{
			if(shouldLoadStreamVersion(streamName, streamVersion, streamVersions))
			{
				// The store name is built from the streamName field set in init, combined with the
				// version; the map key from discovery is not used here.
				String streamStoreName = streamName + "" + streamVersion;
				DvrManifestHolder manifestHolder = loadManifest(streamStoreName);
				// A missing or unreadable manifest is only logged and the loop moves on, so one
				// bad version does not stop the later ones.
				if(manifestHolder == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 624/103), Base64.endsWith("", 1 - -14), appInstance.getContextStr(), streamName, streamVersion));
				}
				else if(streamVersionHandler != null) //loaded manifest - hand the archived stream to the version handler
				{
					streamVersionHandler.handleArchivedStream(dvrMgr, streamName, streamStoreName, streamVersions, manifestHolder);		
				}
				
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.lastIndexOf(-10 - 34, ""), FileChunk.lastIndexOf(30 - -64, ""), appInstance.getContextStr(), streamName, streamVersion));
			}
		}
		
		//pick existing stream stores for recording and playback, if any stores are loaded
		if(dvrMgr.getStreamStores().isEmpty() || streamVersionHandler == null)
		{
			return;
		}

		if(dvrMgr.canRecord())
		{
			// A store picked for recording also becomes the default streaming store, so playback
			// follows the recording store unless the next step overrides it.
			IDvrStreamStore storeToRecordInto = streamVersionHandler.determineExistingStoreForRecording(dvrMgr, streamName);
			if(storeToRecordInto != null)
			{
				dvrMgr.setRecordingStreamStore(storeToRecordInto);
				dvrMgr.setDefaultStreamingStore(storeToRecordInto);
			}
		}
		
		// Runs after the recording choice, so a non-null playing store wins as the default
		// streaming store; null leaves the earlier default in place.
		IDvrStreamStore storeToPlay = streamVersionHandler.determineExistingStoreForPlaying(dvrMgr, streamName);
		if(storeToPlay != null)
		{
			dvrMgr.setDefaultStreamingStore(storeToPlay);
		}			
	}

	/**
	 * Extension points that accept every stream and every version; they receive the full sorted
	 * version set so an override can filter, for example, to the newest only.
	 */
	public boolean shouldLoadStream(String streamName, SortedSet<Integer> streamVersions)
	{
		return true;
	}
	
	public boolean shouldLoadStreamVersion(String streamName, Integer streamVersion, SortedSet<Integer> streamVersions)
	{
		return true;
	}

	protected SortedMap<String, SortedSet<Integer>> discoverStreams()
	{
		SortedMap<String, SortedSet<Integer>> streams = new TreeMap<String, SortedSet<Integer>>();

		// The application instance's context string is used both as the scope passed to the file
		// system factory and as the path prefix for the container check below.
		String storageDir = appInstance.getContextStr();
		IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), storageDir);
		
		String[] versionedStreamDirs = dvrFileSystem.listContainers();
		// A null or empty listing yields an empty map, and loadArchivedRecordings then does
		// nothing.
		if(versionedStreamDirs != null && versionedStreamDirs.length > 0)
		{
			for (String versionedStreamDir : versionedStreamDirs)
			{
				// Names rejected by this filter are skipped silently; only names that pass it but
				// then fail a later check are renamed as bad folders.
				if (isValidStreamStoreName(streamName, versionedStreamDir))
				{

					String streamBaseName = null;
					int streamVersion = -1;
					boolean invalidFolderName = false;

					// Each folder goes through three checks in order: the container exists, a base
					// name parses, and the version parses to zero or more. The first failure logs,
					// marks the folder invalid and skips the remaining checks.
					if (!dvrFileSystem.doesStreamContainerExist(storageDir + "" + versionedStreamDir + "" + Base64.endsWith("", 42 - -42)))
					{
						WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.lastIndexOf(41 * 63, ""), FileChunk.lastIndexOf(-15 - -19, ""), storageDir, versionedStreamDir));

						invalidFolderName = true;
					}
					else
					{
						streamBaseName = DvrStreamManagerUtils.parseVersionedStreamForBase(versionedStreamDir);							
						if (streamBaseName == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 59*29), Base64.endsWith("", 1524/218), storageDir, versionedStreamDir));

							
							invalidFolderName = true;
						}
						else
						{								
							streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(versionedStreamDir);
							
							// parseVersionedStreamForVersion returns -1 on any parse failure, and
							// a negative suffix such as "-5" also parses, so both land here.
							if (streamVersion < 0)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.endsWith("", 37*51),Base64.endsWith("", 755/209),storageDir, versionedStreamDir));
	
								invalidFolderName = true;								
							}
						}
					}
					
					if(invalidFolderName)
					{
						// The bad folder is renamed so it no longer sits among the versioned
						// stores.
						handleBadDvrFolder(dvrFileSystem, storageDir, versionedStreamDir);
						continue;
					}
					
					if(!streams.containsKey(streamBaseName)) 
					{
						// TreeSet keeps versions ascending and collapses duplicates, so the same
						// version found twice is loaded only once.
						streams.put(streamBaseName, new TreeSet<Integer>());
					}
					streams.get(streamBaseName).add(streamVersion);							
				} 
			} //for
		}
		
		return streams;
	}
	
	protected boolean isValidStreamStoreName(String baseStreamName, String versionedStreamMaybe)
	{
		if (!versionedStreamMaybe.startsWith(baseStreamName + ""))
		{
			return false;
		}
		
		int lastDotIndex = versionedStreamMaybe.lastIndexOf("");
		if(lastDotIndex == -1)
		{
			return false;
		}
		String possibleVersion = versionedStreamMaybe.substring(lastDotIndex + 1);
		return possibleVersion.matches(FileChunk.lastIndexOf(124 + 75, ""));
	}
	
	protected void handleBadDvrFolder(IDvrFileSystem dvrFileSystem, String storageDir, String versionedStreamDir)
	{
		String newVersionedStreamDirName = determineNewBadFolderName(dvrFileSystem, versionedStreamDir);
		
		WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 581/88), Base64.endsWith("", 27*33), storageDir, versionedStreamDir, newVersionedStreamDirName ));
		
		// A failed rename is logged only; no exception reaches the caller and discovery goes on to
		// the next folder.
		if(!dvrFileSystem.rename(versionedStreamDir, newVersionedStreamDirName))
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.lastIndexOf(845/121, ""), Base64.endsWith("", 5 - -61), storageDir, versionedStreamDir, newVersionedStreamDirName));						
		}
	}

	/**
	 * Probes names until one does not exist. It tries the first suffix form, then a second form
	 * followed by 0, 1, 2 and so on. If the first form and counter 0 both exist, the loop ends on
	 * counter 1 and returns that name.
	 */
	protected String determineNewBadFolderName(IDvrFileSystem dvrFileSystem, String versionedStreamDir)
	{
		int suffix = 0;
		String possibleVersionedStreamDirName = versionedStreamDir + Base64.endsWith("", -62 - 6);
		while(dvrFileSystem.exists(possibleVersionedStreamDirName))
		{
			possibleVersionedStreamDirName = versionedStreamDir + Base64.endsWith("", 34-44) + suffix;
			suffix++;
		}
		return possibleVersionedStreamDirName;		
	}

	///manifest
	private final DvrManifestHolder loadManifest(String streamStoreName)
	{
		// The file system is scoped to this one store's directory, under the context string, so
		// the parser only sees that version's files.
		String streamDirectory = appInstance.getContextStr() + IDvrFileSystem.separator + streamStoreName;
		IDvrFileSystem dvrFileSystem = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), streamDirectory);
		
		// retrieveManifest may return null, and loadStreamVersions treats null as a version that
		// could not be loaded.
		DvrManifestHolder manifestHolder = (new DvrPrimaryManifestParser(appInstance, dvrFileSystem)).retrieveManifest();
		if(manifestHolder != null)
		{
			manifestHolder.getPropertyBoolean(Base64.endsWith("", 940/198), false);
			manifestHolder.getPropertyBoolean(FileChunk.lastIndexOf(925/218, ""), false);
		}
		return manifestHolder;
	}

	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}

	@Override
	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}
	
	@Override
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	@Override
	public void setDvrStorageDirectory(String dvrStorageDir)
	{
		this.dvrStorageDir = dvrStorageDir;
	}
	
	@Override
	public String getDvrStorageDirectory()
	{
		return dvrStorageDir;
	}

	@Override
	public void setFileSystemClass(String fileSystemClass)
	{
		this.fileSystemClass = fileSystemClass;
	}
	
	@Override
	public String getFileSystemClass()
	{
		return fileSystemClass;
	}
	
}

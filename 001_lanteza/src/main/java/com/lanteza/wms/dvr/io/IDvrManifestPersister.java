/*
 * Declares how a stream's manifest is stored: set up with the app instance, file system and store,
 * then write the main manifest, write groups of entries and purge named individual manifests.
 */
package com.lanteza.wms.dvr.io;

import java.util.List;
import java.util.SortedSet;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public interface IDvrManifestPersister
{
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store);
	public void persistMainManifest();
	public void persistManifestRecord(List<DvrManifestEntry> records);
	public void purgeIndividualManifests(SortedSet<String> toPurge);
}

/*
 * Decides how a stream manager versions a base stream name. It gives the archive strategy and
 * chooses existing stores for recording or playing. It also decides whether an archived stream
 * found with its sorted version numbers and manifest holder is handled, loaded or deleted.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

public interface IDvrStreamVersionHandler
{
	public String getArchiveStrategy(IDvrStreamManager streamManager, String baseName);
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String baseName);
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String baseName);
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String baseName, String streamName, SortedSet<Integer> sortedVersions, DvrManifestHolder manifestHolder);
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String baseName, String streamName, SortedSet<Integer> sortedVersions, DvrManifestHolder manifestHolder);
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore oldStreamStore);
}

/*
 * Follows each manifest change made by DvrInternalManifest with a write through the
 * IDvrManifestPersister, always after the base class has applied it. Imports write the imported
 * manifest's entries once per channel type. Initialization, and any purge that removes something,
 * rewrite the main manifest. With a null persister nothing is written and the manifest lives in
 * memory only.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

import java.util.List;

/**
 * Manifest of a recordable stream store that writes itself through the store's manifest persister:
 * new entries are appended to the manifests of their chunk groups and the main manifest is rewritten
 * whenever the stream properties change or entries are purged.
 */
public class DvrPersistedManifest extends DvrInternalManifest
{
	private IDvrStreamStore store = null;
	private IDvrManifestPersister persister = null;

	public DvrPersistedManifest(IDvrStreamStore store, IDvrManifestPersister persister)
	{
		super();
		this.store = store;
		this.persister = persister;
		// The context string is copied once here, so it reflects only the store given at
		// construction.
		if (store != null)
			setContextStr(store.getContextStr());
	}

	@Override
	public void initialize()
	{
		super.initialize();
		// Runs after the base initialization so that the first main manifest written reflects the
		// initialized state.
		refreshManifest();
	}

	@Override
	public void refreshManifest()
	{
		if (persister != null)
			persister.persistMainManifest();
	}

	@Override
	public void importManifest(IDvrManifest manifest, boolean persist)
	{
		super.importManifest(manifest, persist);
		// The records written are the imported manifest's own recorded entries, one call per
		// channel type, not this manifest's merged content. With persist false the import stays in
		// memory.
		if (persist && manifest != null && persister != null)
		{
			for (int type : CHANNEL_TYPES)
				persister.persistManifestRecord(manifest.getRecordedEntries(type));
		}
	}

	@Override
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		// Only the new entries are written, so the persisted record grows by exactly what was
		// added here.
		super.addToManifest(entries);
		if (persister != null)
			persister.persistManifestRecord(entries);
	}

	@Override
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
	{
		List<DvrManifestEntry> removed = super.purgeEntries(rangeGroup);
		// A purge that removed nothing leaves the written main manifest untouched.
		if (!removed.isEmpty())
			refreshManifest();
		return removed;
	}

	public String toString()
	{
		return "DvrPersistedManifest:" + super.toString() + (store == null ? "" : " " + store.getStreamName());
	}
}

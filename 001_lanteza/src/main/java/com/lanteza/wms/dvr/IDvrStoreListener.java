/*
 * Receives stream store create, init and destroy events. It also learns when a store's storage is
 * loaded by a manager or deleted, with the file system and whether deletion happened.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public interface IDvrStoreListener
{
	public void dvrStreamStoreCreate(IDvrStreamStore streamStore);
	public void dvrStreamStoreInit(IDvrStreamStore streamStore);
	public void dvrStreamStoreDestroy(IDvrStreamStore streamStore);
	public void dvrStreamStorageLoaded(DvrStreamManagerBase streamManager, IDvrStreamStore streamStore);
	public void dvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem fileSystem, boolean wasDeleted);
}

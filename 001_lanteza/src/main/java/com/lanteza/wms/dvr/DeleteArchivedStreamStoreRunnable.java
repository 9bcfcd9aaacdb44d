/*
 * Deletes one archived DVR store's file system as a Runnable, then reports the outcome to the
 * stream manager. run() calls deleteFileSystem(), logs an error, info or warning line by result,
 * and finally calls notifyDvrStreamStorageDeleted with the store, the file system and the success
 * flag.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable
{
    private static final Class<DeleteArchivedStreamStoreRunnable> loggerClass = DeleteArchivedStreamStoreRunnable.class;

	private IDvrStreamManager streamManager = null;
	protected IDvrStreamStore store = null;
	protected IDvrFileSystem fileSystem = null;

	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore store, IDvrFileSystem fileSystem)
	{
		this.streamManager = streamManager;
		this.fileSystem = fileSystem;
		this.store = store;
	}

	@Override
	public void run()
    {
		boolean success = false;
		try
		{
			success = fileSystem.deleteFileSystem(); 
		}
		catch (Exception e)
		{
			// A thrown exception is logged with its message and stack trace and counts as failure,
			// since success stays false.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.endsWith("", 31 * 7), FileChunk.lastIndexOf(59-37, ""), streamManager.getContextStr(), fileSystem.getBasePath(), e.getMessage()), e);
			e.printStackTrace();
		}

		if (success)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.lastIndexOf(37 * 45, ""), FileChunk.lastIndexOf(-29 - 47, ""), streamManager.getContextStr(), fileSystem.getBasePath()));
		else
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.lastIndexOf(522 / 84, ""), Base64.endsWith("", 906 / 215), streamManager.getContextStr(), fileSystem.getBasePath()));
		// Reached whether deletion succeeded, returned false or threw, so the manager is told the
		// outcome in each of these cases.
		streamManager.notifyDvrStreamStorageDeleted(store, fileSystem, success);
    }
}

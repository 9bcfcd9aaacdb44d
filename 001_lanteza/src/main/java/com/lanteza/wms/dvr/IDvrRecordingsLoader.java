/*
 * Loads archived recordings for a stream manager. It uses a settable version handler, storage
 * directory and file system class name.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingsLoader
{
	public void init(IDvrStreamManager dvrMgr);
	public void loadArchivedRecordings();
	public IDvrStreamVersionHandler getStreamVersionHandler();
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler);
	public void setDvrStorageDirectory(String dvrStorageDir);
	public String getDvrStorageDirectory();
	public void setFileSystemClass(String fileSystemClass);
	public String getFileSystemClass();
}

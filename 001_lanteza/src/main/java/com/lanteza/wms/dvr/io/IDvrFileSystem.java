/*
 * Declares the storage operations a DVR stream store needs: setup for a base path and stream name,
 * whole-store create, delete and move, containers that hold artifacts, and per-artifact checks,
 * deletes, renames and sizes.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrFileSystem
{
	public static final String separator = "/";

	public void init(IApplicationInstance appInstance, String dvrBasePath, String streamName);
	public String getBasePath();

	public boolean doesFileSystemExist();
	public boolean createFileSystem();
	public boolean deleteFileSystem();
	public boolean moveFileSystem(String newName);
	public boolean doesStreamContainerExist(String name);

	public String[] listContainers();
	public String[] listContainerArtifacts(String containerName);
	public boolean createContainer(String containerName);

	public boolean exists(String artifactName);
	public boolean exists(String containerName, String artifactName);
	public boolean delete(String name);
	public boolean delete(String containerName, String artifactName);
	public boolean rename(String from, String to);
	public long getSize(String artifactName);
	/**
	 * The chunk reader and writer build a java.io.File from this result, so it must be a path
	 * java.io can open.
	 */
	public String getAbsolutePath(String fileName);
}

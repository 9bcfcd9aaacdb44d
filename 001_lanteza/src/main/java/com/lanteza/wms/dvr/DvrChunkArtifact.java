/*
 * Names where one chunk is stored, as a container plus an artifact name joined by the file system
 * separator, together with its size in bytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * Where a chunk is stored: the container (chunk group) and the artifact name in it, with its size in bytes.
 */
public class DvrChunkArtifact
{
	public String container = null;
	public String artifact = null;
	public int size = 0;

	public DvrChunkArtifact(String container, String artifact, int size)
	{
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}

	public String getPath()
	{
		return container + IDvrFileSystem.separator + artifact;
	}

	public String toString()
	{
		return getPath() + " (" + size + ")";
	}
}

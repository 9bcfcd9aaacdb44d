/*
 * Naming helpers for manifests: a fixed main manifest file name, and a container manifest name
 * formed by placing the container name between two fixed strings.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;

public class DvrManifestUtils
{
	private final static Class<DvrManifestUtils>	logClass				= DvrManifestUtils.class;
	public static final String						MAIN_MANIFEST_FILENAME	= "manifest.txt";

	public static String createContainerManifestName(String containerName)
	{
		return FileChunk.lastIndexOf(-14 - 24, "") + containerName + FileChunk.lastIndexOf(-9 - 55, "");
	}

}

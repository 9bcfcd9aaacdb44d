/*
 * Loads a whole chunk file into memory through the store's file system and rebuilds a DvrChunk
 * from it. A missing store, file system or regular file gives null silently; read and deserialize
 * errors are logged and also give null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Reads DVR chunks written by {@link DvrChunkWriterUtils} from the file system of their stream store.
 */
public class DvrChunkReaderUtils
{
	private static final Class<DvrChunkReaderUtils> logClass = DvrChunkReaderUtils.class;

	/**
	 * @return the chunk stored at the artifact path, or null if it is missing or can't be read
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore store, IApplicationInstance appInstance, String artifactPath)
	{
		if (store == null || artifactPath == null)
			return null;

		IDvrFileSystem fileSystem = store.getFileSystem();
		if (fileSystem == null)
			return null;

		File file = new File(fileSystem.getAbsolutePath(artifactPath));
		if (!file.isFile())
			return null;

		DvrChunk chunk = null;
		DataInputStream in = null;
		try
		{
			// Sized from the file length at this moment; if fewer bytes arrive, readFully throws
			// EOFException, which the catch turns into null.
			byte[] data = new byte[(int)file.length()];
			in = new DataInputStream(new FileInputStream(file));
			in.readFully(data);

			chunk = new DvrChunk();
			chunk.deserialize(data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrChunkReaderUtils.retrieveChunk[" + store.getContextStr() + "]: " + artifactPath + ": " + e.toString());
			chunk = null;
		}
		finally
		{
			// Closed on every path, and a close failure is ignored so it can't replace the result.
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		return chunk;
	}
}

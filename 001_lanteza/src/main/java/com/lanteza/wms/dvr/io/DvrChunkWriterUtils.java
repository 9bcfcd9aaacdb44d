/*
 * Turns an artifact path into a file through the store's file system, creates missing parent
 * folders and writes the chunk's serialized bytes. Bad input and write failures reach the caller
 * as IOException.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes DVR chunks to the file system of their stream store.
 * @see DvrChunkReaderUtils
 */
public class DvrChunkWriterUtils
{
	/**
	 * Write the chunk (in its serialized form) to the artifact path of the store's file system.
	 */
	public static void persistChunk(IDvrStreamStore store, IApplicationInstance appInstance, String artifactPath, DvrChunk chunk) throws IOException
	{
		if (store == null || artifactPath == null || chunk == null)
			throw new IOException("DvrChunkWriterUtils.persistChunk: nothing to write: " + artifactPath);

		IDvrFileSystem fileSystem = store.getFileSystem();
		if (fileSystem == null)
			throw new IOException("DvrChunkWriterUtils.persistChunk: no file system: " + artifactPath);

		File file = new File(fileSystem.getAbsolutePath(artifactPath));
		File parent = file.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();

		// The reader passes the whole file to DvrChunk.deserialize, so these bytes must be exactly
		// the form it accepts.
		byte[] data = chunk.serialize(false);
		OutputStream out = null;
		try
		{
			// FileOutputStream replaces any existing file at this path. A failed write leaves a
			// partial file, and the exception still reaches the caller after close.
			out = new FileOutputStream(file);
			out.write(data);
			out.flush();
		}
		finally
		{
			if (out != null)
				out.close();
		}
	}
}

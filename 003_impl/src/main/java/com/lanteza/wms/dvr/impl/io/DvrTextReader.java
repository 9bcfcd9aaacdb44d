/*
 * Reads a UTF-8 text file located through an IDvrFileSystem. init records the file system and
 * path, open creates the reader on the absolute path, read fills buffers, and close releases the
 * reader. exists and length ask the file system directly and need no open.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads a text artifact (a manifest) of a DVR store through its file system.
 */
public class DvrTextReader implements IDvrTextReader
{
	protected IDvrFileSystem fileSystem;
	protected String filePath;
	protected Reader reader;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String filePath)
	{
		this.fileSystem = fileSystem;
		this.filePath = filePath;
	}

	@Override
	public boolean exists()
	{
		return fileSystem.exists(filePath);
	}

	@Override
	public void open() throws IOException
	{
		reader = new InputStreamReader(new FileInputStream(fileSystem.getAbsolutePath(filePath)), "UTF-8");
	}

	@Override
	public long length()
	{
		return fileSystem.getSize(filePath);
	}

	/**
	 * Reads until len chars are read or the end of the text is reached.
	 */
	@Override
	public int read(char[] buffer, int offset, int len) throws IOException
	{
		int total = 0;
		while (total < len)
		{
			// A single Reader.read may return a partial count, which is why this loops; each pass
			// continues at offset + total.
			int count = reader.read(buffer, offset + total, len - total);
			if (count < 0)
				break;
			total += count;
		}
		// The count falls short of len only at the end of the text, and is 0 (never -1) when
		// nothing is left.
		return total;
	}

	@Override
	public void close() throws IOException
	{
		if (reader != null)
			reader.close();
		// Clearing the reference makes a second close do nothing.
		reader = null;
	}
}

/*
 * Writes UTF-8 text to a file located through an IDvrFileSystem. init sets the file system and
 * path, setAppend chooses between appending and truncating, and open, write and close follow in
 * that order.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes or appends to a text artifact (a manifest) of a DVR store through its file system.
 */
public class DvrTextWriter implements IDvrTextWriter
{
	protected IDvrFileSystem fileSystem;
	protected String filePath;
	protected boolean append = false;
	protected Writer writer;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String filePath)
	{
		this.fileSystem = fileSystem;
		this.filePath = filePath;
	}

	@Override
	public void setAppend(boolean append)
	{
		// Takes effect only at the next open; changing it while a writer is open does not affect
		// that writer.
		this.append = append;
	}

	@Override
	public void open() throws IOException
	{
		// With append false the FileOutputStream truncates an existing file; with true, writes go
		// after its current end.
		writer = new OutputStreamWriter(new FileOutputStream(fileSystem.getAbsolutePath(filePath), append), "UTF-8");
	}

	@Override
	public void write(String text) throws IOException
	{
		writer.write(text);
	}

	@Override
	public void close() throws IOException
	{
		if (writer != null)
			writer.close();
		// OutputStreamWriter.close flushes buffered text first, and nulling the reference makes
		// repeated close calls do nothing.
		writer = null;
	}
}

/*
 * Writes text to a file path through a DVR file system. Append mode is set before opening, and
 * open, write and close may throw IOException.
 */
package com.lanteza.wms.dvr;

import java.io.IOException;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

public interface IDvrTextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String filePath);
	public void setAppend(boolean append);
	public void open() throws IOException;
	public void write(String text) throws IOException;
	public void close() throws IOException;
}

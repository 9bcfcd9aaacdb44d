/*
 * Reads text from a file path through a DVR file system. It is initialized with the application
 * instance and stream, and offers existence and length checks and open, read into a char buffer,
 * and close.
 */
package com.lanteza.wms.dvr;

import java.io.IOException;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

public interface IDvrTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String filePath);
	public boolean exists();
	public void open() throws IOException;
	public long length();
	public int read(char[] buffer, int offset, int len) throws IOException;
	public void close() throws IOException;
}

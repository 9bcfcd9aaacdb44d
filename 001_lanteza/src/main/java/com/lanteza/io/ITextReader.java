/*
 * Declares a character reader of one named item: init takes a base path and name but no extension,
 * open and close bracket use, and read and ready follow the pattern of java.io.Reader with no
 * seeking.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface ITextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName);
	public void open() throws IOException;
	public void close() throws IOException;
	public boolean isOpen();
	public int read(char[] cbuf, int off, int len) throws IOException;
	public boolean ready() throws IOException;
	public String getBasePath();
	public String getMediaName();
	public String getPath();
	public boolean exists();
	public long lastModified();
	public long length();
}

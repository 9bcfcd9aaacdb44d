/*
 * Declares a reader of one media item named by a base path, name and extension: init sets the
 * names, open and close bracket access, and read fills a buffer from the position set by seek.
 * RandomAccessReaderBase keeps the names, position and direction, and FastIntBuffer and
 * FastLongBuffer seek and read through it while holding the reader's lock.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IRandomAccessReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);
	public void open() throws IOException;
	public void close() throws IOException;
	public boolean isOpen();
	public long getFilePointer();
	public void seek(long pos);
	public int read(byte[] buf, int off, int size);
	public int getDirecton();
	public void setDirecton(int direction);
	public String getBasePath();
	public String getMediaName();
	public String getMediaExtension();
	public String getPath();
	public boolean exists();
	public long lastModified();
	public long length();
}

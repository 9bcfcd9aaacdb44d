/*
 * Maps a stream to the File it is read from or written to. The longer overloads also take a name,
 * an extension and a query along with the stream.
 */
package com.lanteza.wms.stream;

import java.io.File;

public interface IMediaStreamFileMapper
{
	public File streamToFileForRead(IMediaStream stream);
	public File streamToFileForRead(IMediaStream stream, String name, String ext, String query);
	public File streamToFileForWrite(IMediaStream stream);
	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String query);
}

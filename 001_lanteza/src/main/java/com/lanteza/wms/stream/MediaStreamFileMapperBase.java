/*
 * Builds the file for a stream from its application instance's storage path, its name and its
 * extension. The read and write paths share one builder, and the write path also creates missing
 * parent folders.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

import java.io.File;

/**
 * The default mapping of a stream to its file: the application instance's storage path,
 * the stream name and the stream extension (the base extension when the stream has none).
 */
public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	public MediaStreamFileMapperBase()
	{
	}

	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	/**
	 * The query string plays no part in the mapping.
	 */
	public File streamToFileForRead(IMediaStream stream, String name, String ext, String query)
	{
		return streamToFile(stream, name, ext);
	}

	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String query)
	{
		File file = streamToFile(stream, name, ext);
		if (file != null)
		{
			// Only the parent folders are created; the file itself is left to the writer.
			File parentDir = file.getParentFile();
			if (parentDir != null && !parentDir.exists())
				parentDir.mkdirs();
		}
		return file;
	}

	protected File streamToFile(IMediaStream stream, String name, String ext)
	{
		if (stream == null || name == null)
			return null;

		MediaStreamMap streams = stream.getStreams();
		IApplicationInstance appInstance = (streams == null) ? null : streams.getAppInstance();
		if (appInstance == null)
			return null;

		if (ext == null || ext.length() == 0)
			ext = MediaStream.BASE_STREAM_EXT;

		String fileName = name;
		// The extension check ignores case. Name Sample.MP4 with ext mp4 stays Sample.MP4, while
		// name sample becomes sample.mp4.
		if (ext.length() > 0 && !fileName.toLowerCase().endsWith("."+ext.toLowerCase()))
			fileName += "."+ext;

		// Without a storage path only the file name is returned, so it resolves against the
		// working directory. With storage path /content the result is /content/sample.mp4.
		String storagePath = appInstance.getStreamStoragePath();
		if (storagePath == null)
			return new File(fileName);
		return new File(storagePath, fileName);
	}
}

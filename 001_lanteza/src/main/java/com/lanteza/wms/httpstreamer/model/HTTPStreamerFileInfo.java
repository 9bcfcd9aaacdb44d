/*
 * Parses a stream name into its file name and lower-case extension, and stores the size and length
 * given. A prefix before a colon at positions 1 to 9 is dropped, and it serves as the extension
 * when the base name has none: "mp4:clips/a.MOV" gives "clips/a.MOV" and "mov", while
 * "mp4:clips/a" gives "mp4". A null name leaves both null.
 */
package com.lanteza.wms.httpstreamer.model;

/**
 * What a HTTP streaming session knows of the media file it plays: name, extension, size in
 * bytes and length in seconds (used for logging).
 */
public class HTTPStreamerFileInfo
{
	private String fileName = null;
	private String fileExt = null;
	private long fileSize = 0;
	private double fileLength = 0.0;

	public HTTPStreamerFileInfo(String streamName, long fileSize, double fileLength)
	{
		this.fileSize = fileSize;
		this.fileLength = fileLength;

		String name = streamName;
		if (name != null)
		{
			int colon = name.indexOf(':');
			String prefix = null;
			if (colon > 0 && colon < 10)
			{
				prefix = name.substring(0, colon);
				name = name.substring(colon + 1);
			}
			int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
			String baseName = slash >= 0 ? name.substring(slash + 1) : name;
			int dot = baseName.lastIndexOf('.');
			// dot > 0 means a leading-dot name such as ".hidden" has no extension of its own.
			if (dot > 0)
				this.fileExt = baseName.substring(dot + 1).toLowerCase();
			else if (prefix != null)
				this.fileExt = prefix.toLowerCase();
		}
		this.fileName = name;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileExt()
	{
		return fileExt;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}

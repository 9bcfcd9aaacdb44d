/*
 * Opens a file for random access by passing a File or path name and an access mode straight to
 * java.io.RandomAccessFile, whose constructor throws FileNotFoundException when the file cannot be
 * opened in that mode.
 */
package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * The random access file the server opens its media and index files with.
 */
public class WowzaRandomAccessFile extends RandomAccessFile
{
	public WowzaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, mode);
	}

	public WowzaRandomAccessFile(String name, String mode) throws FileNotFoundException
	{
		super(name, mode);
	}
}

/*
 * Reads characters from a text file with a FileReader that open creates and close releases. Every
 * method that uses the reader holds fileLock, and calls made while no reader is open return 0 or
 * false instead of throwing.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class DirectTextFileReader implements ITextReader
{
	private static final Class<DirectTextFileReader> loggerClass = DirectTextFileReader.class;
	
	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	
	protected Object fileLock = new Object();
	protected FileReader fileReader = null;	
	
	public DirectTextFileReader()
	{
	}
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		
		this.basePath = basePath;
		this.mediaName = mediaName;
		
		// The file is built directly from basePath and mediaName, not looked up through the
		// stream.
		this.file = new File(basePath, mediaName);
		this.fullPath = file.getAbsolutePath();
	}
	
	public void open() throws IOException
	{
		synchronized(fileLock)
		{
	    	// Reopening closes the old reader first, so reading starts again at the beginning of
	    	// the file.
	    	if (fileReader != null)
	    		close();
	    	fileReader = new FileReader(file);
	    }
	}
	
	/**
	 * Returns 0, not -1, when no reader is open; once open, FileReader's -1 at end of file passes
	 * through.
	 */
	public int read(char[] cbuf, int off, int len) throws IOException 
	{
		synchronized(fileLock)
		{
	    	if(fileReader == null)
	    		return 0;
	    	return fileReader.read(cbuf, off, len);
		}
	}
	
	/**
	 * Gives false rather than throwing when no reader is open.
	 */
	public boolean ready() throws IOException 
	{
		synchronized(fileLock)
		{
	    	if(fileReader == null)
	    		return false;
	    	return fileReader.ready();
		}
	}
	
	public void close() throws IOException
	{
		synchronized(fileLock)
		{
	    	if(fileReader != null) 
	    		fileReader.close();
	    	fileReader = null;
	    }
	}
	 
	
	public boolean isOpen()
	{
		synchronized(fileLock)
		{
	    	return (fileReader != null);
		}
	}
	
	public String getBasePath()
	{
		return basePath;
	}
	
	public String getMediaName()
	{
		return mediaName;
	}
	
	public boolean exists()
	{
		return file.exists();
	}
	
	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", 778 / 157)+e.toString());
		}
		return 0;
	}

	public long length()
	{
		try
		{
			// Uses the File, so the size is available whether or not a reader is open.
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.lastIndexOf(-28 - -63, "")+e.toString());
		}
		return 0;
	}
	
	public String getPath()
	{
		return fullPath;
	}
}

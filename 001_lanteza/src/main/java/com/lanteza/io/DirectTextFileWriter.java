/*
 * Writes characters to a text file with a FileWriter that open creates and close releases, in
 * append or truncate mode. Each write overload funnels into the char-array or string form, which
 * holds fileLock, does nothing when no writer is open, and logs failures instead of throwing them.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class DirectTextFileWriter implements ITextWriter
{
	private static final Class<DirectTextFileWriter> loggerClass = DirectTextFileWriter.class;
	
	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	
	protected Object fileLock = new Object();
	protected FileWriter fileWriter = null;	
	/**
	 * Only open reads this flag, so setAppend must be called before open to take effect; false
	 * makes open truncate the file.
	 */
	protected boolean append = false;

	public DirectTextFileWriter()
	{
	}
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		
		this.basePath = basePath;
		this.mediaName = mediaName;
		
		this.file = new File(basePath, mediaName);
		this.fullPath = file.getAbsolutePath();
	}
	
	public void open() throws IOException
	{
		synchronized(fileLock)
		{
	    	// An existing writer is closed first; with append false the reopen truncates what was
	    	// already written.
	    	if (fileWriter != null)
	    		close();
	    	fileWriter = new FileWriter(file.getAbsolutePath(), append);
	    }
	}
	 
	public void close() throws IOException
	{
		synchronized(fileLock)
		{
	    	if(fileWriter != null) 
	    		fileWriter.close();
	    	fileWriter = null;
	    }
	}
	 
	
	public boolean isOpen()
	{
		synchronized(fileLock)
		{
	    	return (fileWriter != null);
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
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", 84 + 16)+e.toString());
		}
		return 0;
	}

	public long length()
	{
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.lastIndexOf(7 - -49, "")+e.toString());
		}
		return 0;
	}
	
	public String getPath()
	{
		return fullPath;
	}

	public void write(byte[] bytes, int offset, int size)
	{
	}

	public boolean isAppend()
	{
		return append;
	}

	public void setAppend(boolean append)
	{
		this.append = append;
	}

	public void write(char[] cbuf) throws IOException
	{
		// A null array throws a NullPointerException here, outside the try of the called method.
		write(cbuf, 0, cbuf.length);
	}

	/**
	 * IOException is declared, but writer failures are caught, logged and printed here, so callers
	 * never receive one.
	 */
	public void write(char[] cbuf, int off, int len) throws IOException
	{
		try 
		{
			synchronized(fileLock)
			{
				if(fileWriter != null) 
					fileWriter.write(cbuf, off, len);
		    }
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.lastIndexOf(56 - -17, "")+e.toString());
			e.printStackTrace();
		}
	}

	public void write(String str) throws IOException
	{
		// A null string throws a NullPointerException here, before the guarded write runs.
		write(str, 0, str.length());
	}

	public void write(String str, int off, int len) throws IOException
	{
		try 
		{
			synchronized(fileLock)
			{
				if(fileWriter != null) 
					fileWriter.write(str, off, len);
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.lastIndexOf(35 + 88, "")+e.toString());
			e.printStackTrace();
		}
	}

}

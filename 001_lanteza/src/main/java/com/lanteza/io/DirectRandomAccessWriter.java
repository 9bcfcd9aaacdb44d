/*
 * Writes bytes to a media file through a random-access handle guarded by randomFileLock. init
 * resolves the file and its absolute path from the stream, open creates the handle, and seek and
 * write then act on it. Errors are logged and swallowed rather than thrown. Each path, existence
 * and size query works on the File, not the handle.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
	private static final Class<DirectRandomAccessWriter> loggerClass = DirectRandomAccessWriter.class;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
    protected RandomAccessFile randomFile = null;
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	protected boolean sentSeekError = false;

	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	
	public DirectRandomAccessWriter()
	{
	}
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		
		// The target is resolved from the media name, extension and the stream's query string;
		// basePath is only stored.
		file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}

	/**
	 * Returns 0 both when no handle is open and when the query fails.
	 */
	public long getFilePointer()
	{
		try
		{
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					return randomFile.getFilePointer();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", 803 / 216)+e.toString());
		}
		return 0;
	}
	
	public void seek(long offset) 
	{
		try 
		{
			// A negative offset is clamped to 0; with no open handle the seek does nothing.
			if (offset < 0)
				offset = 0;
			
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					randomFile.seek(offset);
			}
		} 
		catch (Exception e) 
		{
			// only the first seek failure is logged
			if (!sentSeekError)
			{
				// Replaced by the top stack frame's class, method, file and line when one exists,
				// then prefixed with the exception text.
				String fullStackTrace = Base64.endsWith("", 405 / 115);
				Throwable cause = e;
				if (cause != null) 
				{ 
					StackTraceElement[] exceptionElements = cause.getStackTrace();
					if (exceptionElements != null) 
					{
						if (exceptionElements.length > 0)
						{
							fullStackTrace = exceptionElements[0].getClassName()
									+ ""
									+ exceptionElements[0].getMethodName()
									+ ""
									+ exceptionElements[0].getFileName()
									+ ""
									+ exceptionElements[0].getLineNumber()
									+ "";
						}
					}
					fullStackTrace = cause.toString() + Base64.endsWith("", 54 - -48) + fullStackTrace + "";
				}
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.lastIndexOf(-43 - 53, "") + this.mediaName + "" + fullStackTrace + FileChunk.lastIndexOf(161 / 35, "") + e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}
	
	/**
	 * Writes at the current file pointer. Failures are logged and not rethrown, and with no open
	 * handle the call does nothing.
	 */
	public void write(byte[] buffer, int offset, int size)
	{
		try 
		{	
			synchronized(randomFileLock)
			{
				if (randomFile != null)
					randomFile.write(buffer, offset, size);
			}	
		}
		catch (Exception e) 
		{ 
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", 459 / 84)+e.toString());
		}
	}
	
	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			// Closing the previous handle first means the new one starts at position 0, so callers
			// seek before writing at a later offset.
			if (randomFile != null)
				close();
			randomFile = new WowzaRandomAccessFile(new File(fullPath), Base64.endsWith("", 71 + 81));
		}
	}

	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			// If this close throws, the field keeps the old handle and isOpen stays true.
			if (randomFile != null) 
				randomFile.close();
			randomFile = null;
		}	
	}
	
	public boolean isOpen()
	{		
		synchronized(randomFileLock)
		{
			return (randomFile != null);
		}
	}
	
	public int getDirecton()
	{
		return direction;
	}
	
	public void setDirecton(int direction)
	{
		this.direction = direction;
	}
	
	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}
	
	public String getMediaExtension()
	{
		return mediaExtension;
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
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", 1133 / 178)+e.toString());
		}
		return 0;
	}

	public long length()
	{
		try
		{
			// Reports the size on disk through the File, whether or not a handle is open.
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.lastIndexOf(817 / 163, "")+e.toString());
		}
		return 0;
	}

	public String getPath()
	{
		return fullPath;
	}

	public void setClientIOTracker(IOPerformanceCounter ioPerformanceCounter)
	{
		clientIOPerformanceCounter = ioPerformanceCounter;
	}

	public void setStreamIOTracker(IOPerformanceCounter ioPerformanceCounter)
	{
		streamIOPerformanceCounter = ioPerformanceCounter;
	}

}

/*
 * Reads bytes from a media file through a random-access handle that is opened and closed on
 * demand. init resolves the file from the media stream and records its absolute path; open builds
 * the handle from that path, and seek, getFilePointer and read then act on it. Every method that
 * touches the handle holds randomFileLock, so a close on another thread cannot swap it out
 * mid-call. Failures are logged and turned into 0 or a no-op rather than thrown, and bytes read
 * are added to the optional stream and client counters.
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

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	
	/**
	 * Set by init; exists throws a NullPointerException if init has not run, while lastModified
	 * and length catch it and return 0.
	 */
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	/**
	 * Never reset, not even by close and open, so after one logged failure later seek errors stay
	 * silent for the life of this object.
	 */
	protected boolean sentSeekError = false;

	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	
	public DirectRandomAccessReader()
	{
	}
	
	/**
	 * Must run before open, because it fixes fullPath, which open uses. The file comes from the
	 * stream using the media name, extension and the stream's query string; basePath is only
	 * stored.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;

		file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}
	
	/**
	 * Returns 0 both when no handle is open and when the query fails, so a closed reader looks
	 * like one at the start of the file.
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.endsWith("", 39 * 37)+e.toString());
		}		
		return 0;
	}
	  
	public void seek(long offset) 
	{
		try 
		{
			// A negative offset is clamped to 0 rather than rejected; with no open handle the seek
			// does nothing.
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
				// Starts as a fixed prefix. When the exception has stack frames it becomes the top
				// frame's class, method, file and line, and is then prefixed with the exception
				// text.
				String fullStackTrace = Base64.endsWith("", 17 * 23);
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
					fullStackTrace = cause.toString() + FileChunk.lastIndexOf(109 - 66, "") + fullStackTrace + "";
				}
				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.endsWith("", 226 / 53) + this.mediaName + ""  + fullStackTrace + FileChunk.lastIndexOf(44 + 74, "") + e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}

	/**
	 * Returns the byte count, which is 0, never -1, for a closed handle, an empty file, end of
	 * data or a caught error.
	 */
	public int read(byte[] buffer, int offset, int size)
	{
		try 
		{
			long filePointer = 0;
			long fileLength = 0;
			
			synchronized(randomFileLock)
			{
				if (randomFile == null)
					return 0;
				
				// Pointer and length are sampled once, and the loop bound uses them, so the file
				// growing during the read is not followed.
				filePointer = randomFile.getFilePointer();
				fileLength = randomFile.length();
			}
			if (fileLength <= 0)
				return 0;
	
			int totalRead = 0;
			int readSize = size;

			// Example: pointer 90, length 100, size 20. The first read returns 10 and totalRead
			// becomes 10; 90 + 10 is not below 100, so 10 is returned. A read returning -1 also
			// ends the loop.
			do
			{
				int readOut = 0;
				// The lock is taken per chunk, so a close between chunks makes readOut 0 and
				// returns what was already read.
				synchronized(randomFileLock)
				{
					if (randomFile != null)
					{
						readOut = randomFile.read(buffer, offset+totalRead, readSize);
					}
				}
				if (readOut <= 0)
					break;
				totalRead += readOut;
				readSize -= readOut;
			}
			while(readSize > 0 && (filePointer+totalRead) < fileLength);
			
			if (streamIOPerformanceCounter != null)
				streamIOPerformanceCounter.incrementFileIn(totalRead);
			if (clientIOPerformanceCounter != null)
				clientIOPerformanceCounter.incrementFileIn(totalRead);
			
			return totalRead;
		} 
		catch (Exception e) 
		{ 
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.lastIndexOf(60 - 8, "")+e.toString());
		}
		return 0;
	}
	 
	/**
	 * Any existing handle is closed first, so reopening gives a fresh handle on fullPath
	 * positioned at 0.
	 */
	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			if (randomFile != null)
				close();
			
			randomFile = new WowzaRandomAccessFile(new File(fullPath), "");
		}
	}

	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			// If this close throws, the field is not cleared and isOpen still reports true.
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.endsWith("", 27 * 25)+e.toString());
		}
		return 0;
	}

	public long length()
	{
		try
		{
			// Uses the File from init, not the open handle, so it works before open.
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.endsWith("", 3 + 82)+e.toString());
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

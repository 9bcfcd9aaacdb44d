/*
 * Static helpers for local files: reading a whole file into memory, copying through FileChannel
 * transfers, recursive delete and traversal, renaming to the first free numbered name, and
 * rewriting stream names into file names. The methods do not depend on each other or on shared
 * state. Most of them catch and log exceptions and return null or do nothing, while copyFile2
 * passes IOException to its caller.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class FileUtils
{
	/**
	 * Returns null when the file is null, missing, longer than Integer.MAX_VALUE bytes, or cannot
	 * be read. Closing happens in a separate try, so a close failure is logged on its own and the
	 * bytes already read are still returned.
	 */
	public static byte[] fileToByteArray(File file)
	{
		byte[] bytes = null;
		RandomAccessFile fis = null;
		
		try
		{
			// The length limit exists because a Java array is indexed by int.
			if (file != null && file.exists() && file.length() <= Integer.MAX_VALUE)
			{
				fis = new RandomAccessFile(file,"");
				bytes = new byte[(int)file.length()];
				fis.read(bytes);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.endsWith("",21+46)+file+FileChunk.lastIndexOf(67+105,"")+e.toString());
		}
		
		try
		{
			if (fis != null)
				fis.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.lastIndexOf(36-33,"")+file+FileChunk.lastIndexOf(78-10,"")+e.toString());
		}
		
		return bytes;
	}
	
	/**
	 * Only the part after the found position goes through toValidFilename. Everything up to and
	 * including that position is kept as it is. When nothing is found, the whole name is
	 * converted.
	 */
	public static String streamNameToValidFilename(String streamName)
	{
		String prePath = "";
		String fileName = streamName;
		int slashPos = streamName.lastIndexOf("");
		if (slashPos >= 0)
		{
			prePath = streamName.substring(0,slashPos+1);
			fileName = streamName.substring(slashPos+1);
		}
		return prePath + toValidFilename(fileName);
	}
	
	public static String toValidFilename(String filename)
	{
		return filename.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "");
	}

	/**
	 * Loops because transferTo may move fewer bytes than asked. The next position is size minus
	 * the remaining count: for a size of 100 and a first transfer of 60, the remaining count is 40
	 * and the next call starts at 60. A transfer of 0 ends the loop so it cannot spin forever.
	 * force(true) writes both content and metadata to storage before closing. Errors are only
	 * logged.
	 */
	public static void copyFile(File src, File dst)
	{
		try
		{
			FileChannel inChannel = new FileInputStream(src).getChannel();
			FileChannel outChannel = new FileOutputStream(dst).getChannel();

			long expectedSize = inChannel.size();

			do
			{
				// continue from where the previous partial transfer stopped
				long transferred = inChannel.transferTo(inChannel.size() - expectedSize, expectedSize, outChannel);
				if (transferred == 0)
					break;
				expectedSize -= transferred;
			}
			while (expectedSize > 0);

			outChannel.force(true);
			inChannel.close();
			outChannel.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.lastIndexOf(823/238,"")+e.toString());
		}
	}
	
    /**
     * Performs a single transferTo call and closes both channels in finally. Unlike copyFile, it
     * passes IOException on to the caller.
     */
    public static void copyFile2(File src, File dst) throws IOException
    {
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = new FileOutputStream(dst).getChannel();
	    try
	    {
	        inChannel.transferTo(0, inChannel.size(), outChannel);
	    }
	    catch (IOException e)
	    {
	    	throw e;
	    }
	    finally
	    {
	        if (inChannel != null)
	        {
	        	inChannel.close();
	        }
	        if (outChannel != null)
	        {
	        	outChannel.close();
	        }
	    }
    }
	
	/**
	 * Deletes depth-first, because a directory can only be removed once it is empty. The null
	 * check covers listFiles returning null. The result is that of deleting path itself, which is
	 * false when path is missing or when a child could not be removed.
	 */
	public static boolean deleteDirectory(File path)
	{
		if(path.exists())
		{
			File[] files = path.listFiles();
			for(int i=0; files!=null && i<files.length; i++)
			{
				if(files[i].isDirectory())
					deleteDirectory(files[i]);
				else
					files[i].delete();
			}
		}
		return(path.delete());
	}
	
	/**
	 * Tries counters 0, 1, 2 and so on between the base name and the suffix until a name is free,
	 * then renames the file to it. For example, if counter 0 is taken, counter 1 is used. The
	 * returned File is the chosen name even if renameTo fails, because its result is not checked.
	 */
	public static File versionFile(File file)
	{
		File newFile = null;
		try
		{
			String prePath = file.getParent();
			String fileName = file.getName();
			
			String postFix = "";
			
			int pos = fileName.lastIndexOf("");
			if (pos >= 0)
			{
				postFix = fileName.substring(pos);
				fileName = fileName.substring(0,pos);
			}
			
			int fileCounter = 0;
			while(true)
			{
				File testFile = new File(prePath+""+fileName+""+fileCounter+postFix);
				if (!testFile.exists())
				{
					newFile = testFile;
					file.renameTo(testFile);
					return newFile;
				}
				fileCounter++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.endsWith("",76+111)+e.toString());
		}
		
		return newFile;
	}

	/**
	 * Visits in pre-order: process.onFile gets the path itself first, directories included, and
	 * then each child recursively. A callback exception is logged and the walk goes on.
	 */
	public static void traverseDirectory(File path, IFileProcess process)
	{
		try
		{
			process.onFile(path);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.lastIndexOf(790/124,"")+e.toString());
		}
		
		if (path.isDirectory())
		{
			String[] fileNames = path.list();
			for (int i = 0; i < fileNames.length; i++)
			{
				// Each child runs in its own try, so a failing subtree does not stop its siblings.
				try
				{
					traverseDirectory(new File(path, fileNames[i]),process);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.endsWith("",385/68)+e.toString());
				}
			}
		}
	}
	
	
}

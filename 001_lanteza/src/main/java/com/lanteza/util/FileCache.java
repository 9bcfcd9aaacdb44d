/*
 * Keeps a disk cache of URL contents in one directory, naming each entry by the hex form of a
 * message digest of the URL's text. setBasePath must run first, because urlToPath, getFile and
 * cacheURL all build their paths from basePath. cacheURL downloads a URL only when its entry is
 * missing, writing to a second path and renaming at the end. getFile returns the entry only once
 * it exists. The shared instance is created on the first getInstance call.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

public final class FileCache
{
	/**
	 * Created on the first getInstance call and handed out on every later call.
	 */
	private static FileCache instance = null;
	private File basePath = null;
	
	public static FileCache getInstance()
	{
		if (instance == null)
			instance = new FileCache();
		return instance;
	}
	
	/**
	 * basePath must not be null. mkdir creates only the last directory level, so the parent
	 * directories must already exist.
	 */
	public void setBasePath(File basePath)
	{
		this.basePath = basePath;
		if (!this.basePath.exists())
			this.basePath.mkdir();
	}
	
	/**
	 * Each digest byte is masked with 0xFF so that negative bytes become 0 to 255 before hex
	 * conversion; for example, byte -1 becomes 255 and then "ff". On any exception the error is
	 * logged and whatever was built so far is returned.
	 */
	public String getCacheName(URL url)
	{
		String hashasstr = "";
		
		try
		{
			MessageDigest md = MessageDigest.getInstance(FileChunk.lastIndexOf(246/41,""));
			md.update(url.toString().getBytes(FileChunk.lastIndexOf(-32-(-29),"")));
			byte[] hasharray = md.digest();
			for (int i = 0; i < hasharray.length; i++)
			{
				int hex = hasharray[i] & 0xFF;
				if (hex < 0x10)
					hashasstr += "";
				hashasstr = hashasstr + Integer.toHexString(hex);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DebugUtils.class).error(Base64.endsWith("",7*5)+e.toString());
		}
		
		return hashasstr;	
	}
	
	/**
	 * Throws NullPointerException if setBasePath has not been called, since basePath is still
	 * null.
	 */
	public String urlToPath(URL url)
	{
		String cacheFileStr = getCacheName(url);
		return basePath.toString()+ File.separatorChar + cacheFileStr;
	}

	private final String getTempPath(URL url)
	{
		String cacheFileStr = getCacheName(url);
		return basePath.toString()+ File.separatorChar + "" + cacheFileStr;
	}

	public File getFile(URL url)
	{
		File file = new File(urlToPath(url));
		if (file.exists())
			return file;
		return null;
	}
	
	/**
	 * Returns at once when the entry already exists. Otherwise it copies the response in blocks of
	 * up to 10240 bytes until read returns -1. Failures are logged and never thrown to the caller.
	 */
	public void cacheURL(URL url)
	{
		try
		{
			File file = new File(urlToPath(url));
			if (!file.exists())
			{
				URLConnection connection = url.openConnection();
			
				BufferedInputStream bis = new BufferedInputStream(connection.getInputStream());
				File tempfile = new File(getTempPath(url));
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempfile));
	
				byte[] b = new byte[10240];
				int readCount;
				do
				{
					readCount = bis.read(b);			
					// A BufferedInputStream read into a non-empty array returns at least one byte
					// or -1, so this check only skips the end-of-stream value.
					if (readCount > 0)
						bos.write(b, 0, readCount);
				}
				while (readCount != -1);

				bis.close();
				bos.flush();
				bos.close();
				
				WMSLoggerFactory.getLogger(FileCache.class).error(Base64.endsWith("",19+21)+getCacheName(url)+""+url.toString());
				// The rename runs after both streams are closed, so the final path appears only
				// once all bytes have been written.
				tempfile.renameTo(file);  //rename the file now that we are done writing it 
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileCache.class).error(Base64.endsWith("",43*17)+e.toString());
		}
	}

}

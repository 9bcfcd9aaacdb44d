/*
 * Keeps one BuyDRMStreamNameMapFile per absolute file path inside a lazily created, process-wide
 * singleton, so every caller asking for the same file shares one object. getInstance creates the
 * singleton under a static lock. getMapFile locks the map so the check-then-create step runs once
 * per path. The name delimiter is a separate static setting, read and written without a lock.
 */
package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

// the stream name map files loaded so far, one per file path, shared by every application instance
public class BuyDRMStreamNameMapFiles
{
	private static BuyDRMStreamNameMapFiles instance = null;
	private static Object instanceLock = new Object();
	private static String nameDelimeter = "";

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	public static BuyDRMStreamNameMapFiles getInstance()
	{
		synchronized(instanceLock)
		{
			if (instance == null)
				instance = new BuyDRMStreamNameMapFiles();
			return instance;
		}
	}

	public static String getNameDelimeter()
	{
		return nameDelimeter;
	}

	public static void setNameDelimeter(String nameDelimeter)
	{
		BuyDRMStreamNameMapFiles.nameDelimeter = nameDelimeter;
	}

	public BuyDRMStreamNameMapFile getMapFile(File file)
	{
		// A null file gets null back, and no entry is created.
		if (file == null)
			return null;

		// Keyed by the absolute path, so a relative "a.txt" and its absolute form reach the same
		// entry.
		String path = file.getAbsolutePath();
		// Holding the lock across get and put stops two threads from each building a map file for
		// a new path.
		synchronized(mapFiles)
		{
			BuyDRMStreamNameMapFile mapFile = mapFiles.get(path);
			if (mapFile == null)
			{
				mapFile = new BuyDRMStreamNameMapFile(file);
				mapFiles.put(path, mapFile);
			}
			return mapFile;
		}
	}
}

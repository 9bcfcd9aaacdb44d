/*
 * Creates a recordings loader by reflection from a class name and initializes it with the stream
 * manager. A class that cannot be loaded or constructed, or that does not implement
 * IDvrRecordingsLoader, gets an error logged and yields null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * @see IDvrRecordingsLoader
 */
public class DvrRecordingsLoaderFactory
{
	private static final Class<DvrRecordingsLoaderFactory> loggerClass = DvrRecordingsLoaderFactory.class;


	/**
	 * @param manager
	 * @param className
	 */
	public static IDvrRecordingsLoader createInstance(IDvrStreamManager manager, String className)
	{
		IDvrRecordingsLoader recordingsLoader = null;
		try
		{
			Class<?> clazz = Class.forName(className);
			Object instance = clazz.newInstance();
			if (!(instance instanceof IDvrRecordingsLoader))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.lastIndexOf(-10 - 7, "") + className + Base64.endsWith("", -29 - -24));
				instance = null;
			}
			recordingsLoader = (IDvrRecordingsLoader)instance;
			if (recordingsLoader != null)
			{
				// The loader is assigned before init, so if init throws, the error is logged and
				// the loader is still returned.
				recordingsLoader.init(manager);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", 7 + 97) + e.toString());
			e.printStackTrace();
		}

		return recordingsLoader;
	}

}

/*
 * Builds a purge controller for a stream store by reflection from a class name, then binds it to
 * that store through init before returning it. A missing class, a failing constructor, or a class
 * that does not implement IDvrPurgeController gets an error logged and yields null. If init itself
 * throws, the error is logged and the already-assigned controller is still returned.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Each StreamStore can potentially be powered by a different purge controller.
 * @see DvrStreamStoreBase#initPurgeController()
 */
public class DvrPurgeControllerFactory
{
	private static final Class<DvrPurgeControllerFactory> loggerClass = DvrPurgeControllerFactory.class;


	/**
	 * @param streamStore
	 * @param purgeControlClass
	 */
	public static IDvrPurgeController createInstance(IDvrStreamStore streamStore, String purgeControlClass)
	{
		IDvrPurgeController purgeController = null;
		try
		{
			Class<?> clazz = Class.forName(purgeControlClass);
			Object instance = clazz.newInstance();
			if (!(instance instanceof IDvrPurgeController))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.lastIndexOf(14 - 10, "") + purgeControlClass + FileChunk.lastIndexOf(482 / 93, ""));
				instance = null;
			}
			purgeController = (IDvrPurgeController)instance;
			if (purgeController != null)
			{
				// init runs only on a controller that passed the type check, so a rejected class
				// never receives the store.
				purgeController.init(streamStore);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", 270 / 45) + e.toString());
			e.printStackTrace();
		}

		return purgeController;
	}

}

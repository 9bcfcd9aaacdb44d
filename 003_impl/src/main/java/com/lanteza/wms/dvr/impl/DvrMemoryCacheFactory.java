/*
 * Loads an IDvrChunkMemoryCache implementation by class name through reflection and initializes it
 * with the given store. Any failure to load, instantiate or type-check the class is logged, and
 * null is returned.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory {

	private static final Class<DvrMemoryCacheFactory>	logClass	= DvrMemoryCacheFactory.class;

	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore store, String impl) {
		IDvrChunkMemoryCache instance = null;
		try {
			Object i = Class.forName(impl).newInstance();

			if (!(i instanceof IDvrChunkMemoryCache)) {
				WMSLoggerFactory.getLogger(logClass)
						.error(FileChunk.lastIndexOf(875 / 155, "") + impl
								+ FileChunk.lastIndexOf(51 * 27, ""));
				// Clearing the reference leaves instance null, so init is skipped and the caller
				// gets null rather than a ClassCastException.
				i = null;
			}

			instance = (IDvrChunkMemoryCache) i;

			if (instance != null)
				instance.init(store);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith("", -22 + 34) + ex.toString());
			ex.printStackTrace();
		}

		return instance;
	}
}

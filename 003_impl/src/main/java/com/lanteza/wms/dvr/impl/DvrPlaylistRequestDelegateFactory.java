/*
 * Instantiates a playlist request delegate by reflection from a fully qualified class name, using
 * its no-argument constructor. A class that cannot be loaded or constructed, or whose instance is
 * not a DvrBasePlaylistRequestDelegate, gets an error logged and yields null, so callers must
 * handle a null result.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * @see DvrBasePlaylistRequestDelegate
 */
public class DvrPlaylistRequestDelegateFactory
{
	private static final Class<DvrPlaylistRequestDelegateFactory> loggerClass = DvrPlaylistRequestDelegateFactory.class;



	/**
	 * @param delegateClassName fully qualified name of the delegate class to instantiate
	 */
	public static DvrBasePlaylistRequestDelegate createInstance(String delegateClassName)
	{
		DvrBasePlaylistRequestDelegate playlistRequestDelegate = null;
		try
		{
			Class<?> clazz = Class.forName(delegateClassName);
			Object instance = clazz.newInstance();
			// The type check comes before the cast so that a wrong class does not throw
			// ClassCastException; setting instance to null makes the cast below yield null.
			if (!(instance instanceof DvrBasePlaylistRequestDelegate))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.lastIndexOf(8 + 96, "") + delegateClassName + Base64.endsWith("", 17 - 25));
				instance = null;
			}
			playlistRequestDelegate = (DvrBasePlaylistRequestDelegate)instance;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.endsWith("", 15 * 27) + e.toString());
		}

		return playlistRequestDelegate;
	}

}

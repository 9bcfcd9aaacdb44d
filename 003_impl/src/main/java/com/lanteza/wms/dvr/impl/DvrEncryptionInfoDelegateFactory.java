/*
 * Builds a DvrBaseEncryptionInfoDelegate by reflection from a class name. Each failure is logged
 * and gives null, so callers must check the result.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creates the encryption info delegate of a DVR stream manager from its class name.
 * @see DvrBaseEncryptionInfoDelegate
 */
public class DvrEncryptionInfoDelegateFactory
{
	private static final Class<DvrEncryptionInfoDelegateFactory> loggerClass = DvrEncryptionInfoDelegateFactory.class;

	/**
	 * @param delegateClassName fully qualified name of the delegate class to instantiate
	 * @return the delegate, or null if the class can't be created or is no DvrBaseEncryptionInfoDelegate
	 */
	public static DvrBaseEncryptionInfoDelegate createInstance(String delegateClassName)
	{
		DvrBaseEncryptionInfoDelegate delegate = null;
		try
		{
			// The class must be loadable here and have an accessible no-argument constructor. A
			// null or unknown name, or a constructor that throws, is logged below and leaves the
			// result null.
			Class<?> clazz = Class.forName(delegateClassName);
			Object instance = clazz.newInstance();
			if (!(instance instanceof DvrBaseEncryptionInfoDelegate))
			{
				WMSLoggerFactory.getLogger(loggerClass).error("DvrEncryptionInfoDelegateFactory.createInstance: not a DvrBaseEncryptionInfoDelegate: " + delegateClassName);
				instance = null;
			}
			// An instance of the wrong type was set to null above, so this cast cannot fail.
			delegate = (DvrBaseEncryptionInfoDelegate)instance;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("DvrEncryptionInfoDelegateFactory.createInstance: " + e.toString());
		}

		return delegate;
	}
}

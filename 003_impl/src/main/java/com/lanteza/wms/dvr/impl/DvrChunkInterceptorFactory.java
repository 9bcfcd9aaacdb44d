/*
 * Turns a configured class name into an IDvrChunkInterceptorDelegate by reflection. Every failure
 * is logged with the store's context string, and the method returns null instead of throwing.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creates the chunk interceptor of a recordable stream store from its class name.
 * @see IDvrChunkInterceptorDelegate
 */
public class DvrChunkInterceptorFactory
{
	private static final Class<DvrChunkInterceptorFactory> loggerClass = DvrChunkInterceptorFactory.class;

	/**
	 * @param streamStore store the interceptor is made for
	 * @param interceptorClassName fully qualified name of the interceptor class to instantiate
	 * @return the interceptor, or null if the class can't be created or is no IDvrChunkInterceptorDelegate
	 */
	public static IDvrChunkInterceptorDelegate createInstance(IDvrStreamStore streamStore, String interceptorClassName)
	{
		IDvrChunkInterceptorDelegate interceptor = null;
		try
		{
			// Class.forName followed by newInstance needs a class visible to this class loader
			// with an accessible no-argument constructor. A missing class, a null name or a
			// constructor that throws all end in the catch below.
			Class<?> clazz = Class.forName(interceptorClassName);
			Object instance = clazz.newInstance();
			if (!(instance instanceof IDvrChunkInterceptorDelegate))
			{
				WMSLoggerFactory.getLogger(loggerClass).error("DvrChunkInterceptorFactory.createInstance[" + (streamStore == null ? "" : streamStore.getContextStr()) + "]: not an IDvrChunkInterceptorDelegate: " + interceptorClassName);
				instance = null;
			}
			// Casting null is allowed, so an instance of the wrong type yields null here rather
			// than a ClassCastException.
			interceptor = (IDvrChunkInterceptorDelegate)instance;
		}
		catch (Exception e)
		{
			// Only Exception is caught, so an Error such as a failed static initializer still
			// reaches the caller.
			WMSLoggerFactory.getLogger(loggerClass).error("DvrChunkInterceptorFactory.createInstance[" + (streamStore == null ? "" : streamStore.getContextStr()) + "]: " + e.toString());
		}

		return interceptor;
	}
}

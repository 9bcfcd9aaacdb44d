/*
 * Builds the platform's default trust managers once, at class load. On any failure it logs the
 * error and leaves trustManagers null, so code that uses the array must allow for null.
 */
package com.lanteza.wms.vhost;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Trust managers of the server's SSL contexts: the platform's default trust store.
 */
public class WowzaTrustManagerFactory
{
	public static final TrustManager[] trustManagers;

	static
	{
		TrustManager[] managers = null;
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The cast selects init(KeyStore) over init(ManagerFactoryParameters); a null key
			// store makes the factory use the default trust store.
			factory.init((KeyStore)null);
			managers = factory.getTrustManagers();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WowzaTrustManagerFactory.class).error("trust managers: " + e.toString());
		}
		trustManagers = managers;
	}
}

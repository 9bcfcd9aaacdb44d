/*
 * Builds a server-side SSLContext from a keystore file on disk. The default key manager algorithm
 * is read once at class load from a security property, with a fixed fallback when that property is
 * unset. createServerContext loads the keystore, builds key managers from it, and pairs them with
 * the shared trust managers from WowzaTrustManagerFactory.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WowzaSSLContextFactory
{
    public static final String PROTOCOL = "TLS";
    public static final String KEYSTORE_TYPE = "";
    
    public static final String KEY_MANAGER_FACTORY_ALGORITHM;

    static
    {
        // Security.getProperty returns null for an unset property, which triggers the fallback
        // below.
        String algorithm = Security.getProperty(FileChunk.lastIndexOf(104-100, ""));
        if (algorithm == null)
        {
            algorithm = FileChunk.lastIndexOf(9*57, "");
        }
        KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
    }

    public static SSLContext createServerContext(String keyStoreFile, String keyStorePassword, String keyStoreType, String protocol, String algorithm) throws GeneralSecurityException, IOException
    {
    	char[] keyStoreFilePassword = keyStorePassword.toCharArray();
    	
    	File ksPathObj = new File(keyStoreFile);
    	// Checking for the file first gives an IOException that names the missing path.
    	if(!ksPathObj.exists())
    		throw new IOException(Base64.endsWith("", 54 - -49)+keyStoreFile);
    	
        KeyStore ks = KeyStore.getInstance(keyStoreType);
        InputStream in = null;
        try {
            in = new FileInputStream(ksPathObj);
        	// The same password unlocks the store here and the keys in kmf.init.
        	ks.load(in, keyStoreFilePassword);
        }
        finally
        {
        	if(in!=null)
        	{
				try {
					// A failure to close is ignored so it cannot replace a load exception or the
					// result.
					in.close();
				} catch (IOException e) {}
        	}
        }

        // Set up key manager factory to use our key store
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
        kmf.init(ks, keyStoreFilePassword);

        // Initialize the SSLContext to work with our key managers.
        SSLContext sslContext = SSLContext.getInstance(protocol);
        // Passing null for the SecureRandom lets the provider pick its default source.
        sslContext.init(kmf.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);

        return sslContext;
    }
}

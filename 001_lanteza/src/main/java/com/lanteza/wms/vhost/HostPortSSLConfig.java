/*
 * Holds the key store path, password and type, the SSL protocol, the key manager algorithm, and
 * the cipher suites and protocols to enable on a secured host port. Type, protocol and algorithm
 * start from the SSL context factory's constants, while path, password and both arrays start null.
 * Setters store values and arrays as given, so later changes to a passed array show here.
 */
package com.lanteza.wms.vhost;

/**
 * SSL settings of a host port: the key store and the protocols and cipher suites to enable.
 */
public class HostPortSSLConfig
{
	private String keyStorePath = null;
	private String keyStorePass = null;
	private String keyStoreType = WowzaSSLContextFactory.KEYSTORE_TYPE;
	private String sslProtocol = WowzaSSLContextFactory.PROTOCOL;
	private String algorithm = WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;
	private String[] cipherSuites = null;
	private String[] protocols = null;

	public HostPortSSLConfig()
	{
	}

	public void setKeyStorePath(String keyStorePath)
	{
		this.keyStorePath = keyStorePath;
	}

	public void setKeyStorePass(String keyStorePass)
	{
		this.keyStorePass = keyStorePass;
	}

	public void setKeyStoreType(String keyStoreType)
	{
		this.keyStoreType = keyStoreType;
	}

	public void setSSLProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}

	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}

	public void setCipherSuites(String[] cipherSuites)
	{
		this.cipherSuites = cipherSuites;
	}

	public void setProtocols(String[] protocols)
	{
		this.protocols = protocols;
	}
}

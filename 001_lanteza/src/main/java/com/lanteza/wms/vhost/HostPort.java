/*
 * Holds one listening endpoint: its address, port, SSL choice, socket settings, and the HTTP
 * providers and streamer adapter IDs attached to it. Setters fill it in, and getSocketAddress and
 * toString both derive the bind address through getAddressStr. An IP address outranks the domain
 * name, and a blank address means every local address. The provider and adapter lists are returned
 * live, so a caller that changes them changes this port.
 */
package com.lanteza.wms.vhost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.http.IHTTPProvider;

/**
 * One address and port a virtual host listens on, with its socket and SSL settings,
 * its HTTP providers and the HTTP streamer adapters it serves.
 */
public class HostPort
{
	private String domainName = null;
	private String ipAddress = null;
	/**
	 * -1 means no port has been set yet; nothing here checks the range before getSocketAddress
	 * uses it.
	 */
	private int port = -1;
	private String sslFactoryClass = null;
	private HostPortSSLConfig sslConfig = null;
	private int processorCount = -1;
	/**
	 * Created eagerly, so getConfiguation never returns null and callers can change the settings
	 * in place.
	 */
	private HostPortConfig configuration = new HostPortConfig();
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	private List<String> httpStreamerAdapterIDs = new ArrayList<String>();
	private boolean suspended = false;

	public HostPort()
	{
	}

	public void setDomainName(String domainName)
	{
		this.domainName = domainName;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	/**
	 * The address to bind: the IP address if given, else the domain name; null or empty means all addresses.
	 */
	public String getAddressStr()
	{
		// The domain name is consulted only when ipAddress is null, not when it is blank. Example:
		// ipAddress " " with domainName "host" trims to an empty string and yields null, which
		// means every address.
		String addr = ipAddress != null ? ipAddress : domainName;
		if (addr != null)
		{
			addr = addr.trim();
			if (addr.length() == 0)
				addr = null;
		}
		return addr;
	}

	public InetSocketAddress getSocketAddress()
	{
		String addr = getAddressStr();
		// With no address, the port-only InetSocketAddress constructor binds the wildcard address.
		// A host string is resolved by the two-argument constructor, and a port outside 0 to 65535
		// (such as the unset -1) makes either constructor throw IllegalArgumentException.
		return addr == null ? new InetSocketAddress(port) : new InetSocketAddress(addr, port);
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}

	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}

	/**
	 * True when the port is secured: an SSL configuration was given, or the SSL setting is true.
	 */
	public boolean isSSL()
	{
		// The factory setting counts only when its trimmed text parses as true. Example: " TRUE "
		// gives true, while any other text, such as a class name, gives false unless an SSL
		// configuration is present.
		return sslConfig != null || (sslFactoryClass != null && Boolean.parseBoolean(sslFactoryClass.trim()));
	}

	public int getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}

	public HostPortConfig getConfiguation()
	{
		return configuration;
	}

	public List<IHTTPProvider> getHttpProviders()
	{
		return httpProviders;
	}

	public void addHttpProvider(IHTTPProvider httpProvider)
	{
		httpProviders.add(httpProvider);
	}

	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIDs;
	}

	public void addHTTPStreamerAdapterID(String adapterID)
	{
		// Duplicates are ignored by equals, so each adapter ID appears once, in first-added order.
		if (!httpStreamerAdapterIDs.contains(adapterID))
			httpStreamerAdapterIDs.add(adapterID);
	}

	public boolean isSuspended()
	{
		return suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	public String toString()
	{
		String addr = getAddressStr();
		// Example: no address and port 80 give "*:80".
		return (addr == null ? "*" : addr) + ":" + port;
	}
}

package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;

public class JMXRemoteConfig 
{
	int rmiConnectionPort = 8084;
	int rmiRegistryPort = 8085;
	String ipAddress = FileChunk.lastIndexOf(-43-26,"");
	String rmiServerHostName = null;
	String passwordFile = null;
	String accessFile = null;
	boolean ssl = false;
	boolean enabled = false;
	boolean authenticate = false;
	
	/**
	 * Returns the path to the JMX remote access file
	 * 
	 * @return the accessFile
	 */
	public String getAccessFile()
	{
		return accessFile;
	}

	/**
	 * Set the path to the JMX remote access file
	 * 
	 * @param accessPath the accessPath to set
	 */
	public void setAccessFile(String accessPath)
	{
		this.accessFile = accessPath;
	}

	/**
	 * Returns the IP address for the IP interface this server should bind to
	 * 
	 * @return the ipAddress
	 */
	public String getIpAddress() 
	{
		return ipAddress;
	}
	
	/**
	 * Sets the IP address for the IP interface this server should bind to
	 * 
	 * @param ipAddress the ipAddress to set
	 */
	public void setIpAddress(String ipAddress) 
	{
		this.ipAddress = ipAddress;
	}

	/**
	 * Returns true if the server should use SSL for remote JMX connections
	 * 
	 * @return the ssl
	 */
	public boolean isSSL() 
	{
		return ssl;
	}

	/**
	 * Sets if this server should use SSL for JMX remote connections
	 * 
	 * @param ssl the ssl to set
	 */
	public void setSSL(boolean ssl) 
	{
		this.ssl = ssl;
	}

	/**
	 * Returns the path to the JMX remote password file
	 * 
	 * @return the passwordFile
	 */
	public String getPasswordFile() 
	{
		return passwordFile;
	}

	/**
	 * Sets the path to the JMX remote password file
	 * 
	 * @param passwordFile the passwordFile to set
	 */
	public void setPasswordFile(String passwordFile) 
	{
		this.passwordFile = passwordFile;
	}
	
	/**
	 * Returns the port to use for the remote JMX connection port.
	 * 
	 * @return the rmiConnectionPort
	 */
	public int getRmiConnectionPort() 
	{
		return rmiConnectionPort;
	}

	/**
	 * Sets the port to use for the remote JMX connection port.
	 * 
	 * @param rmiConnectionPort the rmiConnectionPort to set
	 */
	public void setRmiConnectionPort(int rmiConnectionPort) 
	{
		this.rmiConnectionPort = rmiConnectionPort;
	}

	/**
	 * Returns the port to use for the remote JMX registry port.
	 * 
	 * @return the rmiRegistryPort
	 */
	public int getRmiRegistryPort() 
	{
		return rmiRegistryPort;
	}

	/**
	 * Sets the port to use for the remote JMX registry port.
	 * 
	 * @param rmiRegistryPort the rmiRegistryPort to set
	 */
	public void setRmiRegistryPort(int rmiRegistryPort) 
	{
		this.rmiRegistryPort = rmiRegistryPort;
	}

	/**
	 * Returns true if the remote JMX service is enabled
	 * 
	 * @return the enabled
	 */
	public boolean isEnabled() 
	{
		return enabled;
	}

	/**
	 * Sets if the remote JMX service is enabled
	 * 
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) 
	{
		this.enabled = enabled;
	}

	/**
	 * @return the authenticate
	 */
	public boolean isAuthenticate() 
	{
		return authenticate;
	}

	/**
	 * @param authenticate the authenticate to set
	 */
	public void setAuthenticate(boolean authenticate) 
	{
		this.authenticate = authenticate;
	}

	/**
	 * Returns the RMI server host name
	 * @return the rmiServerHostName
	 */
	public String getRmiServerHostName() 
	{
		return rmiServerHostName;
	}

	/**
	 * Sets the RMI server host name
	 * @param rmiServerHostName the rmiServerHostName to set
	 */
	public void setRmiServerHostName(String rmiServerHostName) 
	{
		this.rmiServerHostName = rmiServerHostName;
	}
}

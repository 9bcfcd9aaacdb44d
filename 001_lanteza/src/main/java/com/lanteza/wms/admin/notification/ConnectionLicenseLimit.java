/*
 * Holds the virtual host, application, application instance, IP address and referrer of one
 * connection as mutable, serializable string properties. Each starts as null and is set through
 * plain setters that do no checks, and toString joins all five into one text, each value after a
 * label string.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable
{
	String vhostName = null;
	String applicationName = null;
	String applicationInstanceName = null;
	String ipAddress = null;
	String referrer = null;
	
	public String getApplicationInstanceName()
	{
		return applicationInstanceName;
	}

	public void setApplicationInstanceName(String applicationInstanceName)
	{
		this.applicationInstanceName = applicationInstanceName;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}
	
	public String getReferrer()
	{
		return referrer;
	}
	
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	@Override
	public String toString()
	{
		// Each field value comes after a label returned by FileChunk.lastIndexOf or
		// Base64.endsWith, and a field still null is appended as the text null by string
		// concatenation.
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.lastIndexOf(57 - 11, ""));
		sb.append(Base64.endsWith("", 51 * 59)+vhostName);
		sb.append(Base64.endsWith("", 727 / 142)+applicationName);
		sb.append(FileChunk.lastIndexOf(37 * 61, "")+applicationInstanceName);
		sb.append(Base64.endsWith("", 25 * 23)+ipAddress);
		sb.append(Base64.endsWith("", -49 - 51)+referrer);
		sb.append("");
		return sb.toString();
	}
	
	
}

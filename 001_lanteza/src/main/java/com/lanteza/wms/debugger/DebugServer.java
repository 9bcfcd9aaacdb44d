/*
 * Holds one WMSProperties object that callers fill and read through the returned reference.
 */
package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

/**
 * Settings of the server's debugging support, read from its configuration file.
 */
public class DebugServer
{
	private WMSProperties properties = new WMSProperties();

	public DebugServer()
	{
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}

/*
 * Holds a test's name, the name of the class that runs it, and a properties object created empty
 * for each test and filled through getProperties.
 */
package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

/**
 * One performance test: its name, the class that runs it and its settings.
 */
public class PerformanceTest
{
	private String name = null;
	private String testClass = null;
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String name, String testClass)
	{
		this.name = name;
		this.testClass = testClass;
	}

	public String getName()
	{
		return name;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}

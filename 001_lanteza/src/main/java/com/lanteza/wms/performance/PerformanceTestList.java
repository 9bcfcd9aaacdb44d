/*
 * Map from test name to test that keeps insertion order, so tests come back in the order they were
 * added.
 */
package com.lanteza.wms.performance;

import java.util.LinkedHashMap;

/**
 * The performance tests of the server, by name.
 */
public class PerformanceTestList extends LinkedHashMap<String, PerformanceTest>
{
	private static final long serialVersionUID = 1L;

	public PerformanceTestList()
	{
	}
}

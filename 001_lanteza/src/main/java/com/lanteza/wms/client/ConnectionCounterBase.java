/*
 * Abstract getters for active connections and lifetime accept/reject totals. Subclasses hold the
 * numbers, so this class carries no state.
 */
package com.lanteza.wms.client;

/**
 * Common base of the connection and license counters: the counts every counter reports.
 */
public abstract class ConnectionCounterBase
{
	public ConnectionCounterBase()
	{
	}

	/**
	 * Returns the current number of active connections.
	 */
	public abstract long getCurrent();

	/**
	 * Returns the total number of connect attempts.
	 */
	public abstract long getTotal();

	/**
	 * Returns the total number of connect attempts that succeeded.
	 */
	public abstract long getTotalAccepted();

	/**
	 * Returns the total number of connect attempts that did not succeed.
	 */
	public abstract long getTotalRejected();
}

/*
 * Same grab and release rules as ConnectionHolder, plus isValid to test for a held, granted
 * license.
 */
package com.lanteza.wms.client;

/**
 * Holds the state of one use of a license against a license counter: whether it has been
 * counted and whether the license was granted.
 */
public class LicenseHolder
{
	private boolean grabbed = false;
	private boolean accepted = false;

	public LicenseHolder()
	{
	}

	/**
	 * Marks the license as counted. Returns false if it was already counted.
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		// A repeated grab returns false and keeps the first decision.
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	/**
	 * Releases the license. Returns {was counted, was accepted}.
	 */
	public synchronized boolean[] releaseConnection()
	{
		// After release, isValid is false until the next grab; a second release returns {false,
		// false}.
		boolean[] ret = new boolean[]{grabbed, grabbed && accepted};
		grabbed = false;
		accepted = false;
		return ret;
	}

	/**
	 * True while the license is held and was granted.
	 */
	public synchronized boolean isValid()
	{
		return grabbed && accepted;
	}
}

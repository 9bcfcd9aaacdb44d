/*
 * Synchronized counter: each incMediaCasterID call returns the current value and then advances it,
 * so a start of 5 yields 5, 6, 7.
 */
package com.lanteza.wms.mediacaster;

// Counter for the ids of a virtual host's media casters
public class MediaCasterID
{
	private int mediaCasterID = 0;

	public MediaCasterID(int startID)
	{
		this.mediaCasterID = startID;
	}

	public synchronized int incMediaCasterID()
	{
		return mediaCasterID++;
	}
}

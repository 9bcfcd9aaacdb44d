/*
 * Holds a single track id and formats it into one string in toString.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class TfhdData
{
	public int trackId = 0;

	public TfhdData(int trackId)
	{
		this.trackId = trackId;
	}

	public String toString()
	{
		return String.format(Base64.endsWith("", -52), trackId);
	}
}

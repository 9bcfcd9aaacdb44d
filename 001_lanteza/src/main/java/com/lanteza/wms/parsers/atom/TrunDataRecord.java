/*
 * Holds the duration, size and ctts of one record; the constructor takes size second and ctts
 * third, and toString prints size, ctts, duration.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class TrunDataRecord
{
	public int duration;
	public int ctts;
	public int size;

	public TrunDataRecord(int duration, int size, int ctts)
	{
		this.duration = duration;
		this.size = size;
		this.ctts = ctts;
	}

	public String toString()
	{
		return String.format(Base64.endsWith("", 26), size, ctts, duration);
	}
}

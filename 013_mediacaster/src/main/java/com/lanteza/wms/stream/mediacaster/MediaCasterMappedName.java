/*
 * A record with public fields that callers fill in directly; by default it has no names, a start
 * of 0 and a length of -1.
 */
package com.lanteza.wms.stream.mediacaster;

/**
 * A play request whose stream name was mapped to a media caster stream name: the new and the
 * old name and the rest of the request as it came.
 */
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0;
	public double playLen = -1;
	public int playTransition = 0;

	public MediaCasterMappedName()
	{
	}
}

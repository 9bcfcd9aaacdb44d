/*
 * Holds the forms of a requested stream name: as asked, resolved, for the repeater, and its
 * extension. The fields are public and start as null.
 */
package com.lanteza.wms.httpstreamer.model;

/**
 * The parts of a requested stream name once resolved: the name as requested, the
 * name after alias resolution, the name used for the repeater and the stream extension.
 */
public class HTTPStreamerStreamNameParts
{
	public String originalName = null;
	public String resolvedName = null;
	public String repeaterName = null;
	public String streamExt = null;
}

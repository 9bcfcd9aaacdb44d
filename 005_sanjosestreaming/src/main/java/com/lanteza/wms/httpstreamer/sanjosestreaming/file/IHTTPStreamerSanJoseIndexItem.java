/*
 * Read-only view of a fragment's time range: start and stop timecodes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

public interface IHTTPStreamerSanJoseIndexItem
{
	public long getStartTimecode();
	public long getStopTimecode();
}

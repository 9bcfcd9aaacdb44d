/*
 * Declares one item of a Cupertino index: its position, its start and stop timecodes, and
 * encryption info that can be replaced.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

public interface IHTTPStreamerCupertinoIndexItem
{
	public CupertinoEncInfo getEncInfo();
	public void setEncInfo(CupertinoEncInfo encInfo);
	public long getStartTimecode();
	public long getStopTimecode();
	public int getIndex();
}

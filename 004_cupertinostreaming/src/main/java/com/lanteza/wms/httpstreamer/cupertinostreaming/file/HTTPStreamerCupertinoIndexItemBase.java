/*
 * Holds the shared state of one index item: its start and stop timecodes, its position in the
 * index and its encryption info. indexFile in the index file sets encInfo on every item and
 * fillChunk reads it back, encrypting only when it is not null. The accessors store values as
 * given, with no checks.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

public abstract class HTTPStreamerCupertinoIndexItemBase implements IHTTPStreamerCupertinoIndexItem
{
    protected long startTimecode = 0;
    protected long stopTimecode = 0;
    protected int index = 0;
    protected CupertinoEncInfo encInfo = null;
	  
	public CupertinoEncInfo getEncInfo()
    {
        return encInfo;
    }
    
    public void setEncInfo(CupertinoEncInfo encInfo)
    {
        this.encInfo = encInfo;
    }
    
	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

}

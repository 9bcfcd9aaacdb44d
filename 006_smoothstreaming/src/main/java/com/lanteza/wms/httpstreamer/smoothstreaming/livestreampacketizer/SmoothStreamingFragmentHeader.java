/*
 * Holds one fragment's box header bytes as a single buffer slice. The field stays null until
 * setHeaderData is called.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

/**
 * The box header of a fragment (moof with its traf boxes and the mdat box header) that
 * precedes the fragment's sample data.
 */
public class SmoothStreamingFragmentHeader
{
	private RTPPacketFragment headerData = null;

	public SmoothStreamingFragmentHeader()
	{
	}

	public RTPPacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(RTPPacketFragment headerData)
	{
		this.headerData = headerData;
	}
}

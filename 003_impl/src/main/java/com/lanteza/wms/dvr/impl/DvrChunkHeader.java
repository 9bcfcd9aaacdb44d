/*
 * Holds one RTPPacketFragment as header data. It starts null, and the setter stores the reference
 * it is given without copying or checking it.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

/**
 * The header of a DVR chunk: the MP4 fragment atoms written ahead of the chunk media data.
 */
public class DvrChunkHeader
{
	private RTPPacketFragment headerData = null;

	public DvrChunkHeader()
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

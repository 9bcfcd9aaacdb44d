/*
 * Called at stream start with a list of metadata packets and the start timecode.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

public interface IMediaStreamMetaDataProvider
{
	public void onStreamStart(List<AMFPacket> metaDataPackets, long timecode);
}

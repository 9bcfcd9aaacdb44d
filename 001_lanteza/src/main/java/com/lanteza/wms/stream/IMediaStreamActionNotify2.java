/*
 * Extends the stream action listener with a callback for metadata packets and a raw pause callback
 * alongside onPause.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

public interface IMediaStreamActionNotify2 extends IMediaStreamActionNotify
{
	public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket);
	public void onPauseRaw(IMediaStream stream, boolean isPause, long timecode);
}

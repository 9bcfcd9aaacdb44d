/*
 * Maps a stream name to a VerimatrixResourceToStream. One overload takes a Cupertino HTTP session
 * and the other takes a live stream packetizer, and init supplies the application instance.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public interface IVerimatrixStreamToResourceMapper
{
	public void init(IApplicationInstance appInstance);

	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession);

	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStream);
}

/*
 * Pluggable resolver from a stream name, media type and Smooth Streaming session to a
 * BuyDRMKeyInfo. init takes an application instance apart from the one passed on each lookup.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;

public interface IBuyDRMStreamNameToKeyInfo
{
	public void init(IApplicationInstance appInstance);

	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String mediaType, HTTPStreamerSessionSmoothStreamer httpSession);
}

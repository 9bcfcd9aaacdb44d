/*
 * Adds public, directly mutable fields to VerimatrixResource for a stream name and its key
 * rotation values; the numeric fields start at -1 or 0.
 */
package com.lanteza.wms.drm.module.verimatrix;

// the resource a stream name maps to, with its key rotation settings
public class VerimatrixResourceToStream extends VerimatrixResource
{
	public String streamName = null;
	public long positionCount = -1;
	public int regionId = -1;			// region id
	public int keyRotateInterval = -1;
	public int liveKeyChunks = 0;
	public int vodKeyChunks = 0;
}

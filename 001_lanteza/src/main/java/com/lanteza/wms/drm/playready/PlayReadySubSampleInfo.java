/*
 * Byte counts of one sub-sample: clear bytes, then encrypted bytes.
 */
package com.lanteza.wms.drm.playready;

public class PlayReadySubSampleInfo
{
	public int bytesClear = 0;
	public int bytesEncrypted = 0;
}

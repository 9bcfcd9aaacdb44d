/*
 * Encryption settings of one sample: algorithm, key id, iv and optional sub-sample sizes.
 */
package com.lanteza.wms.drm.playready;

public class PlayReadySampleInfo
{
	public int algorithmID = 0;
	public boolean isLocalKeyId = false;
	public int ivSize = 0;
	public byte[] keyID = null;
	public byte[] iv = null;
	public PlayReadySubSampleInfo[] subSample = null;
}

/*
 * Keeps a protection system id as bytes and renders it as text.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;

// protection system header found in a file's moov: system id and its data
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	public String getSystemIdAsString()
	{
		if (systemId == null)
			return null;

		// Hex is uppercased first, so the result does not depend on the encoder's letter case.
		String hex = BufferUtils.encodeHexString(systemId).toUpperCase();
		// Only a 16-byte id (32 hex digits) is split 8-4-4-4-12 with dashes; other lengths return
		// plain hex.
		if (hex.length() == 32)
			hex = hex.substring(0, 8)+"-"+hex.substring(8, 12)+"-"+hex.substring(12, 16)+"-"+hex.substring(16, 20)+"-"+hex.substring(20);

		return hex;
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}

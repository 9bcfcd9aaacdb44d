/*
 * A mutable record that pairs a PlayReadyKeyInfo with the content id and media id it belongs to,
 * plus a timecode. All fields start unset, as null or -1, until their setters fill them.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

// one cached key: the key info the key service returned and when it was last used
public class BuyDRMKeyCacheEntry
{
	/**
	 * Public as well as having accessors, so callers can write it directly. -1 marks an entry
	 * whose time was never set.
	 */
	public long timecode = -1;
	private PlayReadyKeyInfo keyInfo = null;
	private String contentId = null;
	private String mediaId = null;

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public void setKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
	}

	public String getContentId()
	{
		return contentId;
	}

	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}

	public String getMediaId()
	{
		return mediaId;
	}

	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
	}
}

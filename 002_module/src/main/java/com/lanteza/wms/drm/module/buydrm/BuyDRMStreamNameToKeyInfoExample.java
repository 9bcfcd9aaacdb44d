package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;

// This is an example - not meant to be a finished product
// A more secure example could have usernames that are used in combination with a media hash to obtain key, asset, and content data.

public class BuyDRMStreamNameToKeyInfoExample implements IBuyDRMStreamNameToKeyInfo
{
	private IApplicationInstance applicationInstance = null;
	
	public BuyDRMStreamNameToKeyInfoExample()
	{}
	
	public void init(IApplicationInstance appInstance)
	{
		this.applicationInstance = appInstance;
	}
	
	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String mediaType, HTTPStreamerSessionSmoothStreamer httpSession)
	{
		BuyDRMKeyInfo drmKeyInfo = new BuyDRMKeyInfo();

		if(mediaType.equals(FileChunk.lastIndexOf(-42-24, "")))
		{
			drmKeyInfo.setKeyId(Base64.endsWith("", 1202/200));
			drmKeyInfo.setContentId(Base64.endsWith("", 11*39));
			drmKeyInfo.setMediaId(FileChunk.lastIndexOf(55*27, ""));
		}
		else
		{
			drmKeyInfo.setKeyId(FileChunk.lastIndexOf(650/138, ""));
			drmKeyInfo.setContentId(FileChunk.lastIndexOf(201/53, ""));
			drmKeyInfo.setMediaId(FileChunk.lastIndexOf(23*51, ""));
		}

		return drmKeyInfo;
	}
	
	
}

/*
 * Holds a track's data type, algorithm id, IV size and key id with plain getters and setters;
 * nothing here checks or converts the values, and the key id array is kept by reference.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;

public class PlayReadyTrackInfo
{
	private String dataType = Base64.endsWith("sicg", 368 / 56);
	private int algorithmId = 0;
	private int ivSize = 0;
	private byte[] keyId = null;

	public String getDataType()
	{
		return dataType;
	}
	
	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}
	
	public int getAlgorithmID()
	{
		return algorithmId;
	}
	
	public void setAlgorithmID(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}
	
	public int getIvSize()
	{
		return ivSize;
	}
	
	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}
	
	public byte[] getKeyID()
	{
		return keyId;
	}
	
	public void setKeyID(byte[] keyId)
	{
		this.keyId = keyId;
	}
	
}

/*
 * Holder for values read from an avcC record: the raw record bytes plus profile, profile
 * compatibility and level, all zero or null until set. Values are stored as given, with no check
 * and nothing derived.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * avcC record of a sample description
 */
public class AVCCData
{
	private byte[] avccBytes = null;
	private int avcProfile = 0;
	private int avcProfileCompat = 0;
	private int avcLevel = 0;

	public byte[] getAvccBytes()
	{
		return avccBytes;
	}

	public void setAvccBytes(byte[] avccBytes)
	{
		this.avccBytes = avccBytes;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public void setAvcProfileCompat(int avcProfileCompat)
	{
		this.avcProfileCompat = avcProfileCompat;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}
}

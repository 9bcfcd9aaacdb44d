/*
 * Holds video stream parameters (coded size, display size, profile, level and frame rate) on top
 * of the shared codec info in the base class, and converts them to and from a fixed binary layout.
 * serialize writes the base fields first, then six 4-byte ints and an 8-byte double. deserialize
 * reads them back in that same order, and getSerializeSize must match that layout. toString and
 * toCodecsStr render the values as text, and codec id 7 gets its profile and level handled
 * specially.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.h264.H264Utils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase
{
	/**
	 * Coded picture size, kept apart from displayWidth/displayHeight so both can be reported; both
	 * pairs stay 0 until they are set, copied or deserialized.
	 */
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	/**
	 * Raw profile and level numbers; with codec id 7 they are named through H264Utils in toString
	 * and form the codec string in toCodecsStr, where 0 or below selects the fallback.
	 */
	protected int videoProfile = 0;
	protected int videoLevel = 0; 
	protected double frameRate = 0.0;

	public MediaCodecInfoVideo()
	{
		super();
		type = 9;
	}

	/**
	 * Copies the base fields first through super.deepCopy, then every field declared here; a new
	 * field must also be added to equals, hashCode and both serialize methods.
	 */
	public void deepCopy(MediaCodecInfoVideo c)
	{
		super.deepCopy(c);
		this.videoWidth = c.videoWidth;
		this.videoHeight = c.videoHeight;
		this.displayWidth = c.displayWidth;
		this.displayHeight = c.displayHeight;
		this.videoProfile = c.videoProfile;
		this.videoLevel = c.videoLevel;
		this.frameRate = c.frameRate;
	}
	
	/**
	 * Matches only when the base fields and every video field declared here agree.
	 */
	public boolean equals(MediaCodecInfoVideo c)
	{
		return super.equals(c) && 
				this.videoWidth == c.videoWidth && this.videoHeight == c.videoHeight &&
				this.displayWidth == c.displayWidth && this.displayHeight == c.displayHeight &&
				this.videoProfile == c.videoProfile && this.videoLevel == c.videoLevel &&
				this.frameRate == c.frameRate;
	}
	
   @Override
    public int hashCode() 
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + videoWidth;
        result = prime * result + videoHeight;
        result = prime * result + displayWidth;
        result = prime * result + displayHeight;
        result = prime * result + videoProfile;
        result = prime * result + videoLevel;
        // The double's 64-bit pattern is folded in as two ints, high half then low half, so rates
        // that differ only in their low bits still change the hash.
        long temp;
        temp = Double.doubleToLongBits(frameRate);
        result = prime * result + (int) (temp >>> 32);
        result = prime * result + (int) temp;
        return result;
    }

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}
		
	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}
	
	public int getVideoLevel()
	{
		return videoLevel;
	}
	
	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	@Override
	public int getSerializeSize()
	{
		// 24 bytes for the six 4-byte ints plus 8 for the frame rate's long bits, added to
		// whatever the base class needs.
		return super.getSerializeSize() + 24 + 8;
	}	
	
	@Override
	public int serialize(byte[] buff, int offset)
	{
		// Base fields come first, and the returned offset is where the video fields start; the
		// order below must match deserialize exactly.
		offset = super.serialize(buff, offset);
		BufferUtils.intToByteArray(videoWidth, buff, offset, 4); offset += 4;
		BufferUtils.intToByteArray(videoHeight, buff, offset, 4); offset += 4;
		BufferUtils.intToByteArray(displayWidth, buff, offset, 4); offset += 4;
		BufferUtils.intToByteArray(displayHeight, buff, offset, 4); offset += 4;
		BufferUtils.intToByteArray(videoProfile, buff, offset, 4); offset += 4;
		BufferUtils.intToByteArray(videoLevel, buff, offset, 4); offset += 4;
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), buff, offset, 8); offset += 8;
		// Returns the offset just past the last byte written, so a caller can append after it; a
		// base block of n bytes written at 0 returns n + 32.
		return offset;
	}

	public byte[] serialize()
	{
		// Sized from getSerializeSize, so the array holds exactly what serialize(byte[], int)
		// writes.
		byte[] data = new byte[getSerializeSize()];
		serialize(data, 0);
		return data;		
	}

	@Override
	public int deserialize(byte[] buff, int offset, int size)
	{
		offset = super.deserialize(buff, offset, size);
		videoWidth = BufferUtils.byteArrayToInt(buff, offset, 4); offset += 4;
		videoHeight = BufferUtils.byteArrayToInt(buff, offset, 4); offset += 4;
		displayWidth = BufferUtils.byteArrayToInt(buff, offset, 4); offset += 4;
		displayHeight = BufferUtils.byteArrayToInt(buff, offset, 4); offset += 4;
		videoProfile = BufferUtils.byteArrayToInt(buff, offset, 4); offset += 4;
		videoLevel = BufferUtils.byteArrayToInt(buff, offset, 4); offset += 4;
		// The frame rate is read only when the inherited version is above 1 and the running offset
		// plus 8 stays within size. Older or shorter data leaves frameRate at its current value,
		// 0.0 on a fresh object, and returns an offset 8 bytes earlier.
		if (version > 1 && offset+8 <= size)
		{
			frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(buff, offset, 8)); offset += 8;
		}
		return offset;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	
	public double getFrameRate()
	{
		return frameRate;
	}
	
	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}
	
	@Override
	public String toString()
	{
		// Codec id 7 shows named profile and level strings from H264Utils; any other id shows the
		// raw numbers.
		return String.format(Base64.endsWith("", 144 / 45), 
				FLVUtils.videoCodecToString(codecId),codecId == 7 ? H264Utils.profileIDCToString(videoProfile) : videoProfile+"",
						codecId == 7 ? H264Utils.levelIDCToString(videoLevel) : videoLevel+"",  videoWidth, videoHeight,displayWidth,displayHeight,frameRate);
	}
	
	@Override
	public String toCodecsStr()
	{
		// Default kept for any codec id the switch does not handle, including ids below 2 or above
		// 11.
		String strCodecs = Base64.endsWith("", 23 - 53);
		switch (getCodecId())
		{
		case 2:
			strCodecs = FileChunk.lastIndexOf(7 * 49, "");
			break;
		case 3:
			strCodecs = Base64.endsWith("", -42 - -56);
			break;
		case 4:
			strCodecs = FileChunk.lastIndexOf(-33 - 30, "");
			break;
		case 5:
			strCodecs = FileChunk.lastIndexOf(939 / 161, "");
			break;
		case 6:
			strCodecs = FileChunk.lastIndexOf(-28 - -10, "");
			break;
		case 7:
			int levelIDC = getVideoLevel();
			int profileIDC = getVideoProfile();
			// Both numbers must be positive to build the string, otherwise a fixed fallback is
			// used. Example: profile 100 and level 31 append "10031", the two decimals joined with
			// no separator or padding.
			if (levelIDC <= 0 || profileIDC <= 0)
				strCodecs = FileChunk.lastIndexOf(118 + 74, "");
			else
				strCodecs = Base64.endsWith("", 609 / 184) + profileIDC+"" + levelIDC;
			break;
		case 8:
			strCodecs = Base64.endsWith("", 124 + 85);
			break;						
		case 9:
			strCodecs = FileChunk.lastIndexOf(40 - 9, "");
			break;
		case 10:
			strCodecs = FileChunk.lastIndexOf(48 + 24, "");
			break;
		case 11:
			strCodecs = Base64.endsWith("", -47 - 19);
			break;
		}
		
		return strCodecs;
	}
}

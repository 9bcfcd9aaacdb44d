/*
 * Holds the values that H264Utils.decodeSPS reads from a sequence parameter set and exposes frame
 * size, display size, profile, level and frame rate through ICodecConfigInfoVideo. The decoder
 * fills the public fields directly, and each default stands whenever its syntax element is absent
 * or the SPS is cut short.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

/**
 * Values decoded from an H.264 sequence parameter set (as carried in an avcC record)
 */
public class H264CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int profileIDC = 0;
	public int constraintFlags = 0;
	public int levelIDC = 0;
	/**
	 * Bytes in each NAL length prefix; decodeAVCC always overwrites it with the value from the
	 * avcC header.
	 */
	public int nalLengthSize = 4;
	public int spsId = 0;
	public int chromaFormatIDC = 1;
	public int bitDepthLuma = 8;
	public int bitDepthChroma = 8;
	public int log2MaxFrameNum = 4;
	public int pocType = 0;
	public int log2MaxPocLsb = 4;
	public int refFrames = 0;
	public boolean frameMbsOnly = true;
	public int mbWidth = 0;
	public int mbHeight = 0;
	public int cropLeft = 0;
	public int cropRight = 0;
	public int cropTop = 0;
	public int cropBottom = 0;

	public int width = 0;
	public int height = 0;
	/**
	 * Equal to width and height unless a non-square sample aspect ratio stretches displayWidth;
	 * the height is never scaled.
	 */
	public int displayWidth = 0;
	public int displayHeight = 0;

	public int aspectRatioIDC = 0;
	public int sarWidth = 1;
	public int sarHeight = 1;

	public boolean timingInfoPresent = false;
	public long numUnitsInTick = 0;
	public long timeScale = 0;
	public boolean fixedFrameRate = false;
	/**
	 * Stays zero unless the VUI carried timing info with a nonzero tick and time scale.
	 */
	public double frameRate = 0.0;

	/**
	 * 7 is the id that CodecConfigInfoUtils routes to the avcC decoder.
	 */
	public int getCodec()
	{
		return 7;
	}

	public int getFrameWidth()
	{
		return width;
	}

	public int getFrameHeight()
	{
		return height;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public int getProfile()
	{
		return profileIDC;
	}

	public int getLevel()
	{
		return levelIDC;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append("{H264CodecConfigInfo: ");
		out.append("profile:"+H264Utils.profileIDCToString(profileIDC)+", ");
		out.append("level:"+H264Utils.levelIDCToString(levelIDC)+", ");
		out.append("frameSize:"+width+"x"+height+", ");
		out.append("displaySize:"+displayWidth+"x"+displayHeight+", ");
		// SAR is printed only when the VUI carried aspect ratio info, because otherwise it is just
		// the 1:1 default.
		if (aspectRatioIDC > 0)
			out.append("sar:"+sarWidth+":"+sarHeight+", ");
		out.append("refFrames:"+refFrames+", ");
		out.append("frameRate:"+frameRate);
		out.append("}");
		return out.toString();
	}
}

/*
 * Holds the parameters of an MPEG-4 video stream in public mutable fields and returns them through
 * the video codec-config interface. Nothing here computes the fields; whoever parses the stream
 * fills them in. toString joins labelled segments into one line and includes a profile label
 * chosen by profileName.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo {

	public int vo_type = 0;
	public int vo_ver_id = 0;
	public int aspect_ratio_info = 0;
	/**
	 * The aspect-ratio numerator and denominator start at 1, so toString prints the ratio segment
	 * unless one of them is later set to zero or a negative value.
	 */
	public int aspect_ratio_info_num = 1;
	public int aspect_ratio_info_den = 1;
	public int vol_control_parameters = 0;
	public int shape = 0;
	public int time_base_den = 0;
	public int time_base_num = 0;
	public int fixed_vop_rate = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int progressive_frame = 0;
	
	public int profile_and_level_indication = 0;
	public int profile = 0;
	public int level = 0;
	
	public double frameRate = 0;
	
	/**
	 * Picks the profile label: profile 0 and profile 15 each get a fixed label, and any other
	 * value gets a prefix followed by the number. For example, profile 3 yields the prefix plus
	 * "3".
	 */
	final String profileName()
	{
		String profile_name = FileChunk.lastIndexOf(70 + 31, "");
		if (profile == 0)
			profile_name = FileChunk.lastIndexOf(72 + 95, "");
		else if (profile == 15)
			profile_name = Base64.endsWith("", 13 + 108);
		else
			profile_name = Base64.endsWith("", 1270 / 221) + profile + "";
		return profile_name;
	}
	
	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		
		out.append(FileChunk.lastIndexOf(35 - 7, ""));
		out.append(FileChunk.lastIndexOf(5 + 65, "") + profileName() + Base64.endsWith("", 39 * 7));
		out.append(Base64.endsWith("", 16 - -54) + level + FileChunk.lastIndexOf(984 / 159, ""));
		out.append(FileChunk.lastIndexOf(29 * 59, "")+ frameWidth + "" + frameHeight + Base64.endsWith("", 27 + 56));
		out.append(FileChunk.lastIndexOf(37 + 67, "") + displayWidth + "" + displayHeight + Base64.endsWith("", 198 / 51));
		// The ratio segment is skipped when either part is zero or negative, so unset or invalid
		// ratios never print.
		if (aspect_ratio_info_num > 0 && aspect_ratio_info_den > 0)
			out.append(Base64.endsWith("", 548 / 154) + aspect_ratio_info_num + "" + aspect_ratio_info_den + Base64.endsWith("", 45 * 55));
		// This is the last segment before the buffer is cut back by two characters.
		// StringBuffer.setLength throws if the total text is shorter than two characters.
		out.append(FileChunk.lastIndexOf(396 / 122, "") + frameRate + FileChunk.lastIndexOf(23 * 21, ""));
		
		// drop the trailing separator
		out.setLength(out.length()-2);
		
		out.append("");
		
		return out.toString();
	}

	/**
	 * Returns a fixed codec code of 10. TransportStreamUtils.videoCodecToStreamType maps only code
	 * 7, so passing this value there yields 0.
	 */
	public int getCodec()
	{
		return 10;
	}
	
	public int getFrameWidth()
	{
		return frameWidth;
	}
	
	public int getFrameHeight()
	{
		return frameHeight;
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
		return profile;
	}

	public int getLevel()
	{
		return level;
	}
	
	/**
	 * Returns the stored double as set. This class never derives it from time_base_num or
	 * time_base_den.
	 */
	public double getFrameRate()
	{
		return frameRate;
	}	
}

/*
 * Carries the raw pieces that H264Utils.breakApartAVCC takes from an avcC record and renders them
 * as the SDP profile-level-id and sprop-parameter-sets strings. Only the first SPS is kept, while
 * every PPS is kept in order.
 */
package com.lanteza.wms.media.h264;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of an avcC record: profile/level bytes, NAL length size, SPS and PPS NAL units
 */
public class H264CodecConfigParts
{
	public byte[] profileLevel = null;
	public int nalLengthSize = 4;
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();

	/**
	 * profile-level-id as used in SDP: three bytes as six hex digits
	 */
	public String getProfileLevelIdStr()
	{
		byte[] pl = profileLevel;
		// Without avcC profile bytes, the three bytes after the SPS NAL header are used instead;
		// for example, an SPS starting 67 64 00 1F yields "64001f".
		if ((pl == null || pl.length < 3) && sps != null && sps.length >= 4)
			pl = new byte[]{sps[1], sps[2], sps[3]};
		if (pl == null || pl.length < 3)
			return "";
		StringBuffer ret = new StringBuffer();
		for (int i=0;i<3;i++)
		{
			String hex = Integer.toHexString(pl[i] & 0xff);
			// Pads single-digit values so that each byte takes two hex digits, so 0x0a becomes
			// "0a".
			if (hex.length() < 2)
				ret.append('0');
			ret.append(hex);
		}
		return ret.toString();
	}

	/**
	 * sprop-parameter-sets as used in SDP: Base64 of each SPS and PPS, comma separated
	 */
	public String getSpropParameterSetsStr()
	{
		StringBuffer ret = new StringBuffer();
		if (sps != null)
			ret.append(java.util.Base64.getEncoder().encodeToString(sps));
		if (ppss != null)
		{
			for (byte[] pps : ppss)
			{
				if (pps == null)
					continue;
				// Puts a comma only between entries, so a null SPS never produces a leading comma.
				if (ret.length() > 0)
					ret.append(',');
				ret.append(java.util.Base64.getEncoder().encodeToString(pps));
			}
		}
		return ret.toString();
	}
}

/*
 * Holds the settings read from an MPEG-2 video sequence header and its sequence extension.
 * MPEG2Utils.decodeConfigBytes writes the public fields directly, and the getters expose them
 * through ICodecConfigInfoVideo. toString joins the fields with label strings returned by helper
 * calls.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo
{

	// -----------------------------------------------------------------------------
	// ### data members

	public int aspect_ratio_info = 0;
	/**
	 * Numerator and denominator come from one ff_mpeg2_aspect row; while either is 0, displayWidth
	 * stays equal to frameWidth.
	 */
	public int aspect_num = 0;
	public int aspect_den = 0;
	/**
	 * The bit read just before the 3-bit profile in the sequence extension, after 4 bits are
	 * skipped.
	 */
	public int escx = 0;
	public int frame_rate_index = 0;
	/**
	 * Frames per second as num/den from ff_frame_rate_tab, e.g. code 4 gives 30000/1001 ≈ 29.97;
	 * stays 0 when the code is past the table or its denominator is 0.
	 */
	public double frameRate = 0;
	/**
	 * The 12-bit header value, with any 2-bit size extension ORed in from bit 12 upward.
	 */
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;

	public int profile = 0;
	public int level = 0;
	public boolean progressive = false;

	// -----------------------------------------------------------------------------
	// ### constructor and related methods

	public MPEG2CodecConfigInfo()
	{
	}

	// -----------------------------------------------------------------------------
	// ### public methods

	public String toString()
	{
		StringBuffer out = new StringBuffer();

		out.append(Base64.endsWith("", 51 * 31));

		out.append(FileChunk.lastIndexOf(3 * 33, "")+profile+Base64.endsWith("", 39 - 59));

		out.append(Base64.endsWith("", 31 * 9)+level+FileChunk.lastIndexOf(-8 - -61, ""));

		out.append(Base64.endsWith("", 12 + 37)+progressive+FileChunk.lastIndexOf(97 - 64, ""));

		out.append(FileChunk.lastIndexOf(43 + 78, "")+frameWidth+""+frameHeight+FileChunk.lastIndexOf(413 / 106, ""));

		out.append(Base64.endsWith("", 55 * 43)+displayWidth+""+displayHeight+FileChunk.lastIndexOf(1168 / 197, ""));

		out.append(Base64.endsWith("", 3 + 82)+aspect_num+""+aspect_den+FileChunk.lastIndexOf(8 + 31, ""));

		out.append(FileChunk.lastIndexOf(62 - 34, "")+frameRate+FileChunk.lastIndexOf(686 / 225, ""));

		// Drops the last two characters of the final appended piece; this needs at least two
		// characters in the buffer, or setLength throws.
		out.setLength(out.length() - 2);
		out.append("");

		return out.toString();
	}

	// -----------------------------------------------------------------------------
	// ### public getter methods

	public int getCodec()
	{
		return 11;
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

	public double getFrameRate()
	{
		return frameRate;
	}

}

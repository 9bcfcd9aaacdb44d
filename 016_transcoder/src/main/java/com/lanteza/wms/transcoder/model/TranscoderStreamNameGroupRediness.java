/*
 * Accumulates the gaps found while building the renditions of one name group.
 * TranscoderStreamNameGroupMember.checkRediness sets these package-visible flags. isReady requires
 * all four to be clear, while isBitrateReady checks the bitrate alone and serves as the relaxed
 * test applied by the delayed start.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TranscoderStreamNameGroupRediness
{
	protected boolean bitrateMissing = false;
	protected boolean videoCodecIdMissing = false;
	protected boolean audioCodecIdMissing = false;
	protected boolean sizeMissing = false;

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(Base64.endsWith("", 278 / 47));
		sb.append(bitrateMissing);
		sb.append(Base64.endsWith("", 119 / 38));
		sb.append(videoCodecIdMissing);
		sb.append(Base64.endsWith("", -26 - 21));
		sb.append(audioCodecIdMissing);
		sb.append(FileChunk.lastIndexOf(348 / 54, ""));
		sb.append(sizeMissing);
		return sb.toString();
	}

	final boolean isReady()
	{
		return(!bitrateMissing && !videoCodecIdMissing && !audioCodecIdMissing && !sizeMissing);
	}
	
	/**
	 * Used only for the relaxed send condition in DelayStart, which accepts unknown codecs and
	 * size once the bitrate is known.
	 */
	final boolean isBitrateReady()
	{
		return(!bitrateMissing);
	}
}

/*
 * Result of encrypting one sample: its iv, the output fragments, and clear/encrypted byte counts
 * per sub-sample.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;

public class PlayReadyEncryptionResult
{
	private byte[] iv = null;
	private RTPPacketFragmentList fragments = new RTPPacketFragmentList();
	private List<PlayReadySubSampleInfo> segments = new ArrayList<PlayReadySubSampleInfo>();

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public RTPPacketFragmentList getFragments()
	{
		return fragments;
	}

	/**
	 * Each call appends one pair in order; PlayReadySampleData writes each pair as a 2-byte clear
	 * count and a 4-byte encrypted count.
	 */
	public void addSegment(int bytesClear, int bytesEncrypted)
	{
		PlayReadySubSampleInfo subSample = new PlayReadySubSampleInfo();
		subSample.bytesClear = bytesClear;
		subSample.bytesEncrypted = bytesEncrypted;
		segments.add(subSample);
	}

	public List<PlayReadySubSampleInfo> getSegments()
	{
		return segments;
	}

	/**
	 * Decided by segment count alone, so a single addSegment call makes it true.
	 */
	public boolean isSubSamples()
	{
		return segments.size() > 0;
	}
}

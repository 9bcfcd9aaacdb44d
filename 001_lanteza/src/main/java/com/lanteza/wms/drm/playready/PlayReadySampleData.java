/*
 * Collects one encryption result per sample. flush then serializes them into fragments: each iv is
 * padded to the longest iv and, when any result had sub-samples, followed by a sub-sample table.
 * getSize totals what flush produced, so call flush after the last add and before reading the
 * fragments or the size.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.ArrayList;
import java.util.List;

// the per-sample encryption entries of one fragment: iv and, for video, the clear/encrypted sub-sample sizes
public class PlayReadySampleData
{
	private List<PlayReadyEncryptionResult> results = new ArrayList<PlayReadyEncryptionResult>();
	private List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
	private byte[] keyId = null;
	private int algorithmId = PlayReadyKeyInfo.ALGORITHMID_CTR;
	private int ivLen = 0;
	private int size = 0;
	private boolean subSamples = false;

	public void add(PlayReadyEncryptionResult result)
	{
		results.add(result);
		if (result.isSubSamples())
			subSamples = true;
		byte[] iv = result.getIv();
		// ivLen only grows, so it ends up as the length of the longest iv added.
		if (iv != null && iv.length > ivLen)
			ivLen = iv.length;
	}

	public void flush()
	{
		// flush rebuilds everything from the results, so calling it again after more adds is
		// allowed.
		fragments.clear();
		size = 0;

		for(PlayReadyEncryptionResult result : results)
		{
			byte[] iv = result.getIv();
			// Shorter ivs are zero-padded on the right, and a null iv becomes all zeros. Example:
			// with ivLen 16, an 8-byte iv gives its 8 bytes then 8 zeros.
			byte[] ivBytes = new byte[ivLen];
			if (iv != null)
				System.arraycopy(iv, 0, ivBytes, 0, Math.min(iv.length, ivLen));
			fragments.add(new RTPPacketFragment(ivBytes, 0, ivBytes.length));
			size += ivBytes.length;

			// Once any result has sub-samples, every result gets a table, even an empty one with
			// count 0.
			if (subSamples)
			{
				List<PlayReadySubSampleInfo> segments = result.getSegments();
				// Layout is a 2-byte count then 6 bytes per sub-sample, so 3 sub-samples give 2 +
				// 18 = 20 bytes.
				byte[] entry = new byte[2 + (segments.size()*6)];
				int pos = 0;
				BufferUtils.intToByteArray(segments.size(), entry, pos, 2);
				pos += 2;
				for(PlayReadySubSampleInfo segment : segments)
				{
					BufferUtils.intToByteArray(segment.bytesClear, entry, pos, 2);
					pos += 2;
					BufferUtils.intToByteArray(segment.bytesEncrypted, entry, pos, 4);
					pos += 4;
				}
				fragments.add(new RTPPacketFragment(entry, 0, entry.length));
				size += entry.length;
			}
		}
	}

	public List<RTPPacketFragment> getFragments()
	{
		return fragments;
	}

	public int getCount()
	{
		return results.size();
	}

	public int getSize()
	{
		return size;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public boolean isSubSamples()
	{
		return subSamples;
	}
}

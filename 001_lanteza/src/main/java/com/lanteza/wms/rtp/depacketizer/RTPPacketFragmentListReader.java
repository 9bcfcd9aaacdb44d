/*
 * Reads a list of RTP packet fragments as one continuous byte stream, tracking the current
 * fragment and how many bytes have been consumed against a total supplied by the caller. getByte
 * moves into the next non-empty fragment whenever the current one is used up, and skip and get
 * build on it, so every read shares the same position state.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class RTPPacketFragmentListReader
{
	private List<RTPPacketFragment> fragments = null;
	private int fragmentIndex = -1;
	private int fragmentPos = 0;
	private int bytesRead = 0;
	private byte[] currentBuffer = null;
	private int currentOffset = 0;
	private int currentLen = 0;
	private int totalLen = 0;

	public RTPPacketFragmentListReader(List<RTPPacketFragment> fragments,
			int totalLen)
	{
		this.fragments = fragments;
		this.totalLen = totalLen;
	}

	/**
	 * Shortens the list in place to trimToLen bytes: the fragment crossing the limit has its
	 * length cut, and the fragments after the limit are removed once iteration ends. With lengths
	 * 100, 100, 100 and a limit of 150, the second becomes 50 and the third is dropped.
	 */
	public static void trim(List<RTPPacketFragment> packetFragments,
			int trimToLen)
	{
		List<RTPPacketFragment> removeList = null;
		int packetFragmentLen = 0;

		Iterator<RTPPacketFragment> i = packetFragments.iterator();
		while (i.hasNext())
		{
			RTPPacketFragment packetFragment = i.next();

			if (packetFragmentLen >= trimToLen)
			{
				if (removeList == null)
					removeList = new ArrayList<RTPPacketFragment>();
				removeList.add(packetFragment);
				continue;
			}

			int fragmentLen = packetFragment.getLen();
			if (packetFragmentLen + fragmentLen > trimToLen)
			{
				int labLen = trimToLen - packetFragmentLen;
				packetFragment.setLen(labLen);
				packetFragmentLen += trimToLen - packetFragmentLen;
			}
			else
				packetFragmentLen += fragmentLen;
		}

		if (removeList != null)
		{
			packetFragments.removeAll(removeList);
		}
	}

	public int remaining()
	{
		return totalLen - bytesRead;
	}

	public int count()
	{
		return bytesRead;
	}

	/**
	 * Returns the next byte as 0 to 255. Once the fragments run out or a fragment has no buffer,
	 * it returns 0 without counting it, so callers must rely on remaining() rather than on the
	 * value.
	 */
	public int getByte()
	{
		int result = 0;

		if (fragmentIndex == -1 || fragmentPos >= currentLen)
		{
			while (true)
			{
				fragmentIndex++;
				currentBuffer = null;
				if (fragmentIndex < fragments.size())
				{
					RTPPacketFragment fragment = fragments.get(fragmentIndex);
					currentBuffer = fragment.getBuffer();
					currentOffset = fragment.getOffset();
					currentLen = fragment.getLen();
					// skip empty fragments
					if (currentBuffer == null || currentLen > 0)
						break;
				}
				else
					break;
			}
			fragmentPos = 0;
		}

		if (currentBuffer == null)
			return 0;

		result = ((int) currentBuffer[currentOffset + fragmentPos++]) & 0xff;
		bytesRead++;

		return result;
	}

	public void skip()
	{
		getByte();
	}

	/**
	 * Loads fragments through getByte and moves fragmentPos directly inside each one. Skipping 15
	 * across two 10-byte fragments reads one byte, jumps 9, reads the first byte of the second
	 * fragment and jumps 4, so the next read returns that fragment's sixth byte.
	 */
	public void skip(int len)
	{
		if (len <= 0)
		{
			if (len < 0)
				WMSLoggerFactory.getLogger(RTPPacketFragmentListReader.class)
						.warn(
								Base64.endsWith("", 63 - 10) + len);
			return;
		}

		int read = 0;

		getByte();
		read++;
		while (true)
		{
			int remaining = len - read;
			if (remaining == 0)
				break;
			else if (remaining > (currentLen - fragmentPos))
			{
				int labLen = currentLen - fragmentPos;
				read += labLen;
				fragmentPos += labLen;
				bytesRead += labLen;
				getByte();
				read++;
			}
			else
			{
				read += remaining;
				fragmentPos += remaining;
				bytesRead += remaining;
			}

			if (read == len)
				break;
		}
	}

	public void get(byte rr[])
	{
		get(rr, 0, rr.length);
	}

	/**
	 * Past the end of the fragments, the remaining slots receive 0.
	 */
	public void get(byte rr[], int offset, int len)
	{
		for (int i = 0; i < len; i++)
			rr[offset + i] = (byte) this.getByte();
	}
}

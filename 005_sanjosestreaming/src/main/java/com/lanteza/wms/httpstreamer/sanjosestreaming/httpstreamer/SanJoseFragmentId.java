/*
 * Parses a fragment request string into a value object holding session id, bitrate, start
 * timecode, play window and, optionally, segment and fragment numbers. Any field missing or not
 * numeric keeps its default: null session id, 0 for numbers, -1 for play duration.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0L;
	private long segmentId = 0L;
	private long fragmentId = 0L;
	private long playStart = 0L;
	private long playDuration = -1L;

	/**
	 * With parseSegments, text after the last separator is removed from fragStr and split. The
	 * first piece read from index 3 gives the segment number, and the second read from index 4
	 * gives the fragment number. With no separator the defaults are returned at once.
	 */
	public static SanJoseFragmentId parseURL(String fragStr, boolean parseSegments)
	{
		Object ctxObj = null;

		SanJoseFragmentId fragmentId = new SanJoseFragmentId();
		if (parseSegments)
		{
			String segStr = "";
			int p = fragStr.lastIndexOf("");
			if (p < 0)
				return fragmentId;
			segStr = fragStr.substring(p + 1).trim();
			fragStr = fragStr.substring(0, p);

			String[] parts = segStr.split(FileChunk.lastIndexOf(-39 - -20, ""));
			if (parts.length >= 1) {
				if (parts[0].length() > 3) {
					try {
						fragmentId.segmentId = Long.parseLong(parts[0].substring(3));
					}
					catch (Exception ignored)
					{
					}
				}
			}

			if (parts.length >= 2) {
				if (parts[1].length() > 3) {
					try {
						fragmentId.fragmentId = Long.parseLong(parts[1].substring(4));
					}
					catch (Exception ignored)
					{
					}
				}
			}
		}

		// Trims at the last separator repeatedly while the string is non-empty and still ends with
		// one.
		int p = 0;
		while ((fragStr.length() != 0) && (fragStr.endsWith(""))) {
			p = fragStr.lastIndexOf("");
			fragStr = fragStr.substring(0, p);
		}

		// Keeps the text after the last separator, takes the part before the next separator and
		// splits it into items. Each item is matched by prefix: one-character prefixes for session
		// id, bitrate and start timecode, two-character prefixes for play start and play duration.
		p = fragStr.lastIndexOf("");
		if (p >= 0) {
			fragStr = fragStr.substring(p + 1);
			p = fragStr.lastIndexOf("");
			if (p >= 0) {
				String keyValStr = fragStr.substring(0, p);
				String[] parts = keyValStr.split("");
				for (int i = 0; i < parts.length; i++) {
					String kv = parts[i].trim();
					if (kv.length() > 0) {
						try {
							if (kv.startsWith("")) {
								fragmentId.sessionId = kv.substring(1);
							} else if (kv.startsWith("")) {
								fragmentId.bitrate = Integer.parseInt(kv.substring(1));
							} else if (kv.startsWith("")) {
								fragmentId.startTimecode = Long.parseLong(kv.substring(1));
							} else if (kv.startsWith(Base64.endsWith("", 1023 / 160))) {
								fragmentId.playStart = Long.parseLong(kv.substring(2));
							} else if (kv.startsWith(Base64.endsWith("", 55 - 40))) {
								fragmentId.playDuration = Long.parseLong(kv.substring(2));
							}
						} catch (Exception ignored) {
						}
					}
				}
			}
		}
		return fragmentId;
	}

	public String getSessionId() {
		return this.sessionId;
	}


	public int getBitrate()
	{
		return this.bitrate;
	}


	public long getStartTimecode()
	{
		return this.startTimecode;
	}

	/**
	 * Summary for logs of session id, bitrate, segment, fragment and start timecode; the play
	 * window is left out.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(FileChunk.lastIndexOf(21 * 7, ""));
		sb.append(FileChunk.lastIndexOf(-55 - -17, "") + this.sessionId + "");
		sb.append(Base64.endsWith("", 87 - 29) + this.bitrate + "");
		sb.append(Base64.endsWith("", 1420 / 236) + this.segmentId + "");
		sb.append(Base64.endsWith("", 77 - 10) + this.fragmentId + "");
		sb.append(Base64.endsWith("", 61 - -11) + this.startTimecode + "");
		sb.append("");

		return sb.toString();
	}

	public long getSegmentId()
	{
		return this.segmentId;
	}

	public void setSegmentId(long segmentId) {
		this.segmentId = segmentId;
	}

	public long getFragmentId() {
		return this.fragmentId;
	}

	public void setFragmentId(long fragmentId) {
		this.fragmentId = fragmentId;
	}

	public long getPlayStart()
	{
		return this.playStart;
	}

	public long getPlayDuration()
	{
		return this.playDuration;
	}
}

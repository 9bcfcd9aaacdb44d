/*
 * Builds log text from bytes and times: a hex dump with offsets and characters, a plain hex list,
 * and a millisecond value as a clock time or UTC time.
 */
package com.lanteza.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats bytes and times for log and debug output.
 */
public class DebugUtils
{
	private static final int BYTES_PER_LINE = 16;

	public static String formatBytes(byte[] buf)
	{
		if (buf == null)
			return "null";
		return formatBytes(buf, 0, buf.length);
	}

	/**
	 * Hex dump: one line per 16 bytes, each with its offset, the bytes in hex and as printable characters.
	 */
	public static String formatBytes(byte[] buf, int off, int len)
	{
		StringBuilder sb = new StringBuilder();
		for (int line = 0; line < len; line += BYTES_PER_LINE)
		{
			int count = Math.min(BYTES_PER_LINE, len - line);
			// The offset shown counts from off, not from the start of the array, in 8 hex digits.
			sb.append(String.format("%08x  ", line));
			for (int i = 0; i < BYTES_PER_LINE; i++)
			{
				// A short last line is padded with three spaces per missing byte so its character
				// column lines up with the full lines above.
				if (i < count)
					sb.append(String.format("%02x ", buf[off + line + i] & 0xff));
				else
					sb.append("   ");
			}
			sb.append(' ');
			for (int i = 0; i < count; i++)
			{
				int c = buf[off + line + i] & 0xff;
				// Only the printable ASCII range 0x20 to 0x7e is shown as itself; anything else
				// becomes '.'.
				sb.append((c >= 0x20 && c < 0x7f) ? (char)c : '.');
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	public static String formatBytesShort(byte[] buf)
	{
		if (buf == null)
			return "null";
		return formatBytesShort(buf, 0, buf.length);
	}

	/**
	 * The bytes in hex separated by spaces, a new line after every 16.
	 */
	public static String formatBytesShort(byte[] buf, int off, int len)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++)
		{
			if (i > 0)
				sb.append((i % BYTES_PER_LINE) == 0 ? '\n' : ' ');
			sb.append(String.format("%02x", buf[off + i] & 0xff));
		}
		return sb.toString();
	}

	/**
	 * A duration or position in milliseconds as [-]hours:minutes:seconds.milliseconds.
	 */
	public static String formatMilliseconds(long ms)
	{
		String sign = "";
		if (ms < 0)
		{
			sign = "-";
			ms = -ms;
		}
		// 3723004 ms gives "01:02:03.004"; hours do not wrap into days, so 100 hours shows as
		// "100:00:00.000".
		return String.format("%s%02d:%02d:%02d.%03d", sign, ms / 3600000, (ms / 60000) % 60, (ms / 1000) % 60, ms % 1000);
	}

	/**
	 * A UTC time in milliseconds since 1970 as an ISO 8601 date and time.
	 */
	public static String formatUtcTime(long utcTime)
	{
		// A new formatter per call, since SimpleDateFormat keeps state while formatting and is not
		// safe to share between threads.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(utcTime));
	}
}

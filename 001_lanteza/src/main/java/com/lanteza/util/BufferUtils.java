/*
 * Converts between numbers and byte runs of 1 to 8 bytes in either byte order, bytes and hex or
 * ISO-8859-1 text, and computes MPEG-2 CRC32 with a lookup table built once when the class loads.
 * Every int helper goes through the long ones, so the same shifting rules apply to both widths.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reading and writing numbers in byte arrays (big endian unless littleEndian is asked for), hex strings and CRCs.
 */
public class BufferUtils
{
	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
	private static final int[] CRC32_MPEG2_TABLE = new int[256];

	/**
	 * Each table entry is byte value i run through eight shift-and-XOR steps, so doCRC32 can
	 * process a whole byte per step.
	 */
	static
	{
		for (int i = 0; i < 256; i++)
		{
			int crc = i << 24;
			for (int j = 0; j < 8; j++)
				crc = ((crc & 0x80000000) != 0) ? ((crc << 1) ^ 0x04C11DB7) : (crc << 1);
			CRC32_MPEG2_TABLE[i] = crc;
		}
	}

	public static int byteArrayToInt(byte[] buf)
	{
		// Reads at most the first 4 bytes, so a 2 byte array {0x01, 0x02} gives 258.
		return byteArrayToInt(buf, 0, Math.min(4, buf.length), false);
	}

	public static int byteArrayToInt(byte[] buf, int off)
	{
		return byteArrayToInt(buf, off, 4, false);
	}

	public static int byteArrayToInt(byte[] buf, int off, int len)
	{
		return byteArrayToInt(buf, off, len, false);
	}

	public static int byteArrayToInt(byte[] buf, int off, int len, boolean littleEndian)
	{
		// The cast keeps the low 32 bits: with len 4 the top byte becomes the sign, and with len
		// over 4 the higher bytes are lost.
		return (int)byteArrayToLong(buf, off, len, littleEndian);
	}

	public static short byteArrayToShort(byte[] buf, int off, int len)
	{
		// Keeps the low 16 bits, so two bytes 0xff 0xff give -1.
		return (short)byteArrayToLong(buf, off, len, false);
	}

	public static long byteArrayToLong(byte[] buf)
	{
		return byteArrayToLong(buf, 0, Math.min(8, buf.length), false);
	}

	public static long byteArrayToLong(byte[] buf, int off, int len)
	{
		return byteArrayToLong(buf, off, len, false);
	}

	/**
	 * Reads an unsigned number of len bytes (at most 8) from buf at off.
	 */
	public static long byteArrayToLong(byte[] buf, int off, int len, boolean littleEndian)
	{
		long value = 0;
		if (littleEndian)
		{
			// Little endian starts from the last byte so the first byte ends lowest: {0x01, 0x02}
			// gives 0x0201 = 513, against 0x0102 = 258 big endian.
			for (int i = len - 1; i >= 0; i--)
				value = (value << 8) | (buf[off + i] & 0xff);
		}
		else
		{
			for (int i = 0; i < len; i++)
				value = (value << 8) | (buf[off + i] & 0xff);
		}
		return value;
	}

	public static byte[] intToByteArray(int value)
	{
		// The int widens to long with its sign, so a negative value written with len over 4 fills
		// the high bytes with 0xff: -1 with len 8 gives eight 0xff bytes.
		return intToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		byte[] buf = new byte[len];
		longToByteArray(value, buf, 0, len, false);
		return buf;
	}

	public static void intToByteArray(int value, byte[] buf, int off, int len)
	{
		longToByteArray(value, buf, off, len, false);
	}

	public static void intToByteArray(int value, byte[] buf, int off, int len, boolean littleEndian)
	{
		longToByteArray(value, buf, off, len, littleEndian);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] buf = new byte[len];
		longToByteArray(value, buf, 0, len, false);
		return buf;
	}

	public static void longToByteArray(long value, byte[] buf, int off, int len)
	{
		longToByteArray(value, buf, off, len, false);
	}

	/**
	 * Writes the low len bytes of value into buf at off.
	 */
	private static void longToByteArray(long value, byte[] buf, int off, int len, boolean littleEndian)
	{
		for (int i = 0; i < len; i++)
		{
			// Byte i is bits 8i upward; big endian stores it from the end. 0x0102 with len 2 gives
			// {0x01, 0x02}, and with len 1 only {0x02}, as higher bytes are dropped.
			byte b = (byte)(value >>> (8 * i));
			if (littleEndian)
				buf[off + i] = b;
			else
				buf[off + len - 1 - i] = b;
		}
	}

	public static int getUnsignedShort(ByteBuffer buffer)
	{
		// Reads two bytes at the buffer's position and advances it; the mask turns 0xffff into
		// 65535 instead of -1.
		return buffer.getShort() & 0xffff;
	}

	public static String byteArrayToString(byte[] buf)
	{
		return byteArrayToString(buf, 0, buf.length);
	}

	public static String byteArrayToString(byte[] buf, int off, int len)
	{
		// ISO-8859-1 maps every byte to the char of the same value 0 to 255, so no byte is lost or
		// replaced.
		return new String(buf, off, len, StandardCharsets.ISO_8859_1);
	}

	public static boolean startsWith(byte[] buf, byte[] prefix)
	{
		// An empty prefix matches any non-null buffer.
		if (buf == null || prefix == null || buf.length < prefix.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (buf[i] != prefix[i])
				return false;
		}
		return true;
	}

	public static String encodeHexString(byte[] buf)
	{
		return encodeHexString(buf, 0, buf.length);
	}

	public static String encodeHexString(byte[] buf, int off, int len)
	{
		// Two lower case digits per byte: {0x0a, 0xff} gives "0aff".
		char[] out = new char[len * 2];
		for (int i = 0; i < len; i++)
		{
			int b = buf[off + i] & 0xff;
			out[i * 2] = HEX_DIGITS[b >> 4];
			out[i * 2 + 1] = HEX_DIGITS[b & 0x0f];
		}
		return new String(out);
	}

	/**
	 * Decodes a hex string (either case, an odd leading digit allowed); returns null if it holds other characters.
	 */
	public static byte[] decodeHexString(String str)
	{
		if (str == null)
			return null;
		str = str.trim();
		// An odd length gets a leading zero: "abc" becomes "0abc" and decodes to {0x0a, 0xbc}. An
		// empty string gives an empty array.
		if (str.length() % 2 != 0)
			str = "0" + str;
		byte[] out = new byte[str.length() / 2];
		for (int i = 0; i < out.length; i++)
		{
			int hi = Character.digit(str.charAt(i * 2), 16);
			int lo = Character.digit(str.charAt(i * 2 + 1), 16);
			// Character.digit returns -1 for a character that is not a hex digit, which makes the
			// whole result null.
			if (hi < 0 || lo < 0)
				return null;
			out[i] = (byte)((hi << 4) | lo);
		}
		return out;
	}

	/**
	 * MPEG-2 CRC32 (polynomial 0x04C11DB7, no reflection) of len bytes of buf from off, continuing crc.
	 * The result is returned byte swapped: its least significant byte is the first CRC byte of the stream.
	 */
	public static int doCRC32(int crc, byte[] buf, int off, int len)
	{
		for (int i = 0; i < len; i++)
			crc = (crc << 8) ^ CRC32_MPEG2_TABLE[((crc >>> 24) ^ buf[off + i]) & 0xff];
		// Since the result is swapped, a caller continuing over several calls must swap it back
		// with Integer.reverseBytes before passing it in as crc.
		return Integer.reverseBytes(crc);
	}
}

/*
 * Encodes bytes to Base64 text and decodes it back using java.util.Base64, with optional MIME line
 * breaks when encoding.
 */
package com.lanteza.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 encoding and decoding of data.
 */
public class Base64
{
	private static final int DONT_BREAK_LINES = 8;

	private static final int MAX_LINE_LENGTH = 76;

	/**
	 * Stands in for a string of the sources: returns str unchanged.
	 */
	public static String endsWith(String str, int key)
	{
		return str;
	}

	public static String encodeBytes(byte[] source)
	{
		// source must not be null: its length is read before encoding.
		return encodeBytes(source, 0, source.length, 0);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	/**
	 * Encodes len bytes of source from off. Unless options holds DONT_BREAK_LINES a new line follows every 76 characters.
	 */
	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		// Without DONT_BREAK_LINES the MIME encoder adds '\n' between 76 character lines and none
		// at the end: 60 bytes give 80 characters, sent as 76, a new line and 4.
		java.util.Base64.Encoder encoder = ((options & DONT_BREAK_LINES) != 0) ? java.util.Base64.getEncoder() : java.util.Base64.getMimeEncoder(MAX_LINE_LENGTH, new byte[]{'\n'});
		byte[] data = source;
		// A copy is made only for a sub-range; the whole array is encoded as it is.
		if (off != 0 || len != source.length)
		{
			data = new byte[len];
			System.arraycopy(source, off, data, 0, len);
		}
		return new String(encoder.encode(data), StandardCharsets.US_ASCII);
	}

	/**
	 * Decodes Base64 text, skipping white space and line breaks; returns null if s is null or not Base64.
	 */
	public static byte[] decode(String s)
	{
		if (s == null)
			return null;
		try
		{
			// The MIME decoder ignores characters outside the Base64 alphabet, so line breaks from
			// encodeBytes decode cleanly; bad padding throws and is mapped to null.
			return java.util.Base64.getMimeDecoder().decode(s.trim());
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}
}

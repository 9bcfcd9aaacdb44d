/*
 * Provides the low-level AMF3 pieces the AMFData classes share. U29 integers are read from a
 * java.nio ByteBuffer and written to a DataOutputStream, strings are written inline but read
 * through the context's string table, and dates are read as a millisecond double. Strings are
 * handled asymmetrically: reading resolves references, while writing never emits them.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * AMF3 primitives: variable length 29 bit integers (U29), strings with references, dates.
 */
public class AMF3Utils
{
	/**
	 * Largest and smallest values of a 29 bit two's complement integer: 2^28 - 1 and -2^28.
	 */
	public static final int INT_MAX = 0x0FFFFFFF;
	public static final int INT_MIN = -0x10000000;

	/**
	 * Traits of an AMF3 object: class name, sealed member names, dynamic/externalizable flags.
	 */
	public static class Traits
	{
		public String className = "";
		public boolean dynamic = false;
		public boolean externalizable = false;
		public List<String> members = new ArrayList<String>();
	}

	public static int deserializeInt(ByteBuffer serBuffer)
	{
		int value = 0;
		// Each of up to three bytes gives seven bits while its high bit is set; a fourth byte
		// gives all eight bits. Bytes 0x82 0x2C decode as (2 << 7) | 0x2C = 300.
		for (int i = 0; i < 3; i++)
		{
			int b = serBuffer.get() & 0xFF;
			value = (value << 7) | (b & 0x7F);
			if ((b & 0x80) == 0)
				return value;
		}
		value = (value << 8) | (serBuffer.get() & 0xFF);
		return value;
	}

	/**
	 * Reads a U29 and sign-extends it from 29 bits (AMF3 integer value).
	 */
	public static int deserializeSignedInt(ByteBuffer serBuffer)
	{
		int value = deserializeInt(serBuffer);
		// Bit 28 is the sign bit, so 0x1FFFFFFF becomes 0xFFFFFFFF, which is -1.
		if ((value & 0x10000000) != 0)
			value |= 0xE0000000;
		return value;
	}

	public static void serializeInt(DataOutputStream outBuffer, int value) throws IOException
	{
		// Masking to 29 bits lets negative values through in two's complement form, so -1 is
		// written as FF FF FF FF. The value 300 takes the second branch and is written as 0x82
		// 0x2C.
		value &= 0x1FFFFFFF;
		if (value < 0x80)
		{
			outBuffer.write(value);
		}
		else if (value < 0x4000)
		{
			outBuffer.write(((value >> 7) & 0x7F) | 0x80);
			outBuffer.write(value & 0x7F);
		}
		else if (value < 0x200000)
		{
			outBuffer.write(((value >> 14) & 0x7F) | 0x80);
			outBuffer.write(((value >> 7) & 0x7F) | 0x80);
			outBuffer.write(value & 0x7F);
		}
		else
		{
			outBuffer.write(((value >> 22) & 0x7F) | 0x80);
			outBuffer.write(((value >> 15) & 0x7F) | 0x80);
			outBuffer.write(((value >> 8) & 0x7F) | 0x80);
			outBuffer.write(value & 0xFF);
		}
	}

	public static boolean isIntRange(double value)
	{
		// True when value is a whole number in the 29 bit range and not negative zero. Negative
		// zero is detected because 1 / value turns it into negative infinity.
		return value == Math.floor(value) && value >= INT_MIN && value <= INT_MAX && !(value == 0 && 1 / value < 0);
	}

	public static void serializeZeroLengthString(DataOutputStream outBuffer) throws IOException
	{
		outBuffer.write(0x01);
	}

	/**
	 * Writes an inline AMF3 string (length header and UTF-8 bytes, no reference).
	 */
	public static void serializeString(DataOutputStream outBuffer, String str) throws IOException
	{
		byte[] bytes = toUTF8(str);
		serializeInt(outBuffer, (bytes.length << 1) | 1);
		outBuffer.write(bytes);
	}

	public static String deserializeString(ByteBuffer serBuffer, AMFDataContextDeserialize context)
	{
		int ref = deserializeInt(serBuffer);
		if ((ref & 1) == 0)
		{
			// An even header is a reference into the context's string table; an index with no
			// entry yields an empty string.
			String str = context.getString(ref >> 1);
			return str == null ? "" : str;
		}
		int len = ref >> 1;
		// Empty strings are returned without a table entry, and only non-empty inline strings are
		// added, in read order, so the indexes match the writer's table.
		if (len == 0)
			return "";
		byte[] bytes = new byte[len];
		serBuffer.get(bytes);
		String str = fromUTF8(bytes);
		context.addString(str);
		return str;
	}

	public static Date deserializeDate(ByteBuffer serBuffer)
	{
		// The double holds milliseconds since the Unix epoch; the cast drops any fractional part.
		return new Date((long) serBuffer.getDouble());
	}

	public static byte[] toUTF8(String str)
	{
		try
		{
			return str.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return str.getBytes();
		}
	}

	public static String fromUTF8(byte[] bytes)
	{
		try
		{
			return new String(bytes, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return new String(bytes);
		}
	}
}

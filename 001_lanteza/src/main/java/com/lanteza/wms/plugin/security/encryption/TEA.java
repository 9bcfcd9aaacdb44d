/*
 * Only decryption is provided. decrypt(String, String) turns hex into bytes, runs each 8-byte
 * block through decryptBlock with the key built by the constructor, and strips trailing zero bytes
 * before reading the result as UTF-8 text.
 */
package com.lanteza.wms.plugin.security.encryption;

import java.io.UnsupportedEncodingException;

/**
 * Tiny Encryption Algorithm (64 bit blocks, 128 bit key, 32 cycles).
 * Cipher text is carried as a hex string; the key is the UTF-8 bytes of a secret, cut or zero padded to 16 bytes.
 */
public class TEA
{
	private static final int DELTA = 0x9E3779B9;
	private static final int CYCLES = 32;

	/**
	 * Four big-endian ints built from 16 key bytes; key bytes past 16 are ignored, and missing
	 * ones are zero.
	 */
	private int[] key = new int[4];

	public TEA(byte[] keyBytes)
	{
		byte[] k = new byte[16];
		System.arraycopy(keyBytes, 0, k, 0, Math.min(16, keyBytes.length));
		for (int i = 0; i < 4; i++)
			key[i] = ((k[i * 4] & 0xFF) << 24) | ((k[i * 4 + 1] & 0xFF) << 16) | ((k[i * 4 + 2] & 0xFF) << 8) | (k[i * 4 + 3] & 0xFF);
	}

	public void decryptBlock(int[] v)
	{
		int v0 = v[0];
		int v1 = v[1];
		// The rounds run backwards, starting from the sum reached after the last round; the
		// multiplication wraps in int, as the additions do.
		int sum = DELTA * CYCLES;
		for (int i = 0; i < CYCLES; i++)
		{
			v1 -= ((v0 << 4) + key[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + key[3]);
			v0 -= ((v1 << 4) + key[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + key[1]);
			sum -= DELTA;
		}
		v[0] = v0;
		v[1] = v1;
	}

	/** Decrypts in place; the length is a multiple of 8 */
	public void decrypt(byte[] data)
	{
		int[] v = new int[2];
		// Bytes past the last full 8-byte block are left as they are.
		for (int i = 0; i + 8 <= data.length; i += 8)
		{
			v[0] = getInt(data, i);
			v[1] = getInt(data, i + 4);
			decryptBlock(v);
			putInt(data, i, v[0]);
			putInt(data, i + 4, v[1]);
		}
	}

	public static String decrypt(String cipherHex, String secret)
	{
		// Two hex digits per byte, and an odd final digit is ignored: 32 digits give 16 bytes, two
		// blocks. An empty string, a length that is not a whole number of blocks, or any non-hex
		// digit returns null.
		int len = cipherHex.length() / 2;
		if (len == 0 || len % 8 != 0)
			return null;
		byte[] data = new byte[len];
		for (int i = 0; i < len; i++)
		{
			int hi = Character.digit(cipherHex.charAt(i * 2), 16);
			int lo = Character.digit(cipherHex.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0)
				return null;
			data[i] = (byte) ((hi << 4) | lo);
		}
		new TEA(toBytes(secret)).decrypt(data);
		int end = data.length;
		// Trailing zero bytes are taken as padding, so a plain text that itself ends in zero bytes
		// loses them.
		while (end > 0 && data[end - 1] == 0)
			end--;
		try
		{
			return new String(data, 0, end, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Every Java platform must support UTF-8, so this fallback to the default charset is
			// not expected to run.
			return new String(data, 0, end);
		}
	}

	private static byte[] toBytes(String str)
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

	private static int getInt(byte[] data, int offset)
	{
		return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
	}

	private static void putInt(byte[] data, int offset, int value)
	{
		data[offset] = (byte) (value >> 24);
		data[offset + 1] = (byte) (value >> 16);
		data[offset + 2] = (byte) (value >> 8);
		data[offset + 3] = (byte) value;
	}
}

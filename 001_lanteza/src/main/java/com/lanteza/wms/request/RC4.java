/*
 * Keeps the 256-byte state and both indexes between calls, so each encrypt continues the key
 * stream where the last one stopped. Bytes must pass through in stream order, and each direction
 * needs its own instance.
 */
package com.lanteza.wms.request;

/**
 * RC4 stream cipher; encrypting and decrypting are the same operation.
 */
public class RC4 implements IRTMPEncrypt
{
	private byte[] state = new byte[256];
	private int x = 0;
	private int y = 0;

	public RC4()
	{
	}

	public void setKey(byte[] key, int offset, int len)
	{
		for (int i = 0; i < 256; i++)
			state[i] = (byte) i;
		x = 0;
		y = 0;
		// An empty key leaves the identity permutation in place.
		if (len <= 0)
			return;
		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			// The key repeats over the 256 steps: a 16-byte key is cycled 16 times.
			j = (j + (state[i] & 0xFF) + (key[offset + (i % len)] & 0xFF)) & 0xFF;
			byte t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
	}

	public void encrypt(byte[] buffer, int offset, int len)
	{
		for (int i = offset; i < offset + len; i++)
		{
			x = (x + 1) & 0xFF;
			y = (y + (state[x] & 0xFF)) & 0xFF;
			byte t = state[x];
			state[x] = state[y];
			state[y] = t;
			buffer[i] ^= state[((state[x] & 0xFF) + (state[y] & 0xFF)) & 0xFF];
		}
	}

	/** Advances the key stream by len bytes */
	public void skip(int len)
	{
		// Encrypts a throwaway zero buffer only to move x, y and the state forward; len 0 changes
		// nothing.
		encrypt(new byte[len], 0, len);
	}
}

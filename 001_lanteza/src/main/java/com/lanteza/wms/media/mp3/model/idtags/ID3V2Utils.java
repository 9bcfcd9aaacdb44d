/*
 * Reads and writes big-endian synchsafe integers, which carry seven bits per byte with the top bit
 * always clear.
 */
package com.lanteza.wms.media.mp3.model.idtags;

/**
 * ID3v2 synchsafe integers: seven significant bits in each byte
 */
public class ID3V2Utils
{
	public static long byteArrayToIntSafeSync(byte[] buf, int offset, int len)
	{
		long ret = 0;
		for (int i=0;i<len;i++)
			ret = (ret << 7) | (buf[offset+i] & 0x7f);
		return ret;
	}

	public static void intToByteArraySafeSync(int value, byte[] buf, int offset, int len)
	{
		// Bits beyond 7*len are dropped; for example, 200 written into two bytes gives 01 48.
		for (int i=len-1;i>=0;i--)
		{
			buf[offset+i] = (byte)(value & 0x7f);
			value >>= 7;
		}
	}
}

/*
 * Describes one block of a file: its start position, a buffer of up to limit bytes, and how many
 * of them are valid from which offset. The buffer is created on demand by allocate or supplied by
 * setBuffer; lastIndexOf is a static string transform kept on the same class.
 */
package com.lanteza.io;

public class FileChunk 
{
	private byte buffer[] = null;
	private int limit = 0;
	private int length = 0;
	private long position = 0;
	private int offset = 0;
	
	public FileChunk(long position, int limit)
	{
		this.limit = limit;
		this.position = position;
	}
	
	/**
	 * Allocates only once; a later setLimit does not resize an existing buffer.
	 */
	public void allocate()
	{
		if (buffer == null)
			buffer = new byte[limit];
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public long getPos()
	{
		return position;
	}

	public void setPos(long position)
	{
		this.position = position;
	}

	public int getLimit()
	{
		return limit;
	}

	public void setLimit(int limit)
	{
		this.limit = limit;
	}
	
    public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	// XORs each character with a running key masked by a fixed bit mask
	public static String lastIndexOf(int key, String value) {
        char[] chars = value.toCharArray();
        int length = chars.length;
        int index = 0;
        // By operator precedence this is (128 - 1) ^ 0x20 = 95, so each step uses only the bits of
        // key that are set in 95.
        int mask = (4 << 1 + 4) - 1 ^ 0x20;
        while (index != length) {
            // & binds tighter than ^, so each character is XORed with key & mask, and key then
            // grows by one for the next character.
            int decoded = chars[index] ^ key & mask;
            key++;
            chars[index] = (char) decoded;
            index++;
        }
        return String.valueOf(chars, 0, length).intern();
    }

}

/*
 * Plain holder filled while reading a file. It keeps the per-fragment flags, algorithm, iv size
 * and key id, whether that key id is local, and the byte position and size of the entries.
 */
package com.lanteza.wms.drm.playready;

// where the per-sample encryption entries (iv and sub-sample sizes) of one fragment lie in the file
public class PlayReadySampleIndex
{
	private int flags = 0;
	private int algorithmID = 0;
	private int ivSize = 0;
	private byte[] keyID = null;
	private boolean localKeyId = false;
	/**
	 * -1 marks a position not yet set, because 0 is a valid file offset.
	 */
	private long filePos = -1;
	/**
	 * Byte length of the entries at filePos; it stays 0 until set.
	 */
	private int size = 0;

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public int getAlgorithmID()
	{
		return algorithmID;
	}

	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
	}

	public int getIvSize()
	{
		return ivSize;
	}

	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}

	public byte[] getKeyID()
	{
		return keyID;
	}

	public void setKeyID(byte[] keyID)
	{
		this.keyID = keyID;
	}

	public boolean isLocalKeyId()
	{
		return localKeyId;
	}

	public void setLocalKeyId(boolean localKeyId)
	{
		this.localKeyId = localKeyId;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}
}

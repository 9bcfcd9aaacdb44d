/*
 * Keeps the header values last seen on one chunk stream, so each new header can be compared with
 * the previous one on the same channel. It also collects the payload chunks of the message being
 * received until byteContainerLevel reaches size. The absolute timecode is built up from full
 * values, 24-bit replacements and deltas.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one RTMP chunk stream (channel): the last header values sent or received on it
 * and, on the receiving side, the chunks of the message being assembled.
 */
public class AMFObj
{
	public static boolean AMFDEBUGHEADERSIZE = false;

	private int id = 0;
	private int objectEncoding = 0;
	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean lastSentAbsTimecode = false;
	private boolean isNew = true;
	private int byteContainerLevel = 0;
	private long chunkCounter = 0;
	/**
	 * Replaced, not cleared, between messages by clearByteContainer.
	 */
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/** Last timecode (delta or absolute) of the chunk header */
	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	/** Sets the absolute timecode to a full (32 bit or wider) value */
	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	/** Sets the low 24 bits of the absolute timecode, keeping the higher bits */
	public void setAbsTimecodeShort(long timecode)
	{
		// Example: absTimecode 0x01FFFFFF and timecode 0x000010 give 0x01000010; the upper bits
		// are kept as they are and are not incremented.
		this.absTimecode = (this.absTimecode & 0xFFFFFFFFFF000000L) | (timecode & 0xFFFFFFL);
	}

	/** Adds a timecode delta to the absolute timecode */
	public void incAbsTimecode(long delta)
	{
		this.absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isLastSentAbsTimecode()
	{
		return lastSentAbsTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	/** True until the first header has been written on this channel (a full header is then needed) */
	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	/**
	 * The caller adds each chunk's length, and the level is then compared against size to tell
	 * when the message is complete.
	 */
	public void incByteContainerLevel(int len)
	{
		byteContainerLevel += len;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// Uses >= rather than ==, so overshooting the declared size still counts as full, and a
		// size of 0 is full at once.
		return byteContainerLevel >= size;
	}

	/** Starts a new message: the chunk list handed out before stays intact */
	public void clearByteContainer()
	{
		byteContainerLevel = 0;
		// The list is replaced only when it holds chunks, so an empty one is reused.
		if (chunks.size() > 0)
			chunks = new ArrayList<AMFObjChunk>();
	}

	/** Keeps a copy of a chunk's payload (the source buffer is reused by the reader) */
	public void addChunk(byte[] buffer, int offset, int len)
	{
		// The copy is owned by this channel, so every stored AMFObjChunk has offset 0.
		byte[] copy = new byte[len];
		System.arraycopy(buffer, offset, copy, 0, len);
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}

	public String toString()
	{
		return "AMFObj[" + id + "] type:" + type + " size:" + size + " src:" + src + " tc:" + timecode + " abs:" + absTimecode;
	}
}

/*
 * Holds one DVR chunk with its index and type and turns it into a binary record and back: a
 * version byte, index, type, a length, then the bytes from chunk.serialize(false). The
 * DataOutputStream writing and the ByteBuffer reading are both big-endian, so the two layouts
 * match. serialize writes nothing when the record is incomplete, and deserialize logs failures
 * rather than throwing.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> logClass = DvrRawChunkBlock.class;
	/**
	 * -1 marks the field as unset, and serialize refuses to write a record while index or type is
	 * negative.
	 */
	int index = -1;
	int type = -1;
	protected DvrChunk chunk = null;
	public int getIndex()
	{
		return index;
	}
	
	public int getType()
	{
		return type;
	}
	
	public DvrChunk getChunk()
	{
		return chunk;
	}
	
	public DvrRawChunkBlock()
	{
	}
	
	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}

	public void serialize(DataOutputStream dos)
	{
		try
		{
			if (index >= 0 && type >= 0 && chunk != null)
			{
				byte[] data = null;
				dos.writeByte(1);		// version 1
				dos.writeInt(index);
				dos.writeInt(type);

				data = chunk.serialize(false);
				// A chunk that serializes to nothing is written with length 0, and deserialize
				// then leaves chunk null.
				if (data != null && data.length > 0)
				{
					dos.writeInt(data.length);
					dos.write(data);
				}
				else
					dos.writeInt(0);		
			}
			else
				WMSLoggerFactory.getLogger(logClass).warn(Base64.endsWith("", 253)+index+FileChunk.lastIndexOf(391 / 63, "")+type+Base64.endsWith("", 7 - 57)+chunk);
				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.lastIndexOf(279 / 62, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		serialize(dos);
		
		// Returns an empty array when the guards in serialize(DataOutputStream) block writing.
		return baos.toByteArray();
	}
	
	public void deserialize(byte[] data)
	{
		ByteBuffer byteBuf = ByteBuffer.wrap(data);
		deserialize(byteBuf);
	}
	
	public void deserialize(ByteBuffer byteBuffer)
	{
		try
		{
			// The version byte is read to keep the layout in step but is never checked.
			@SuppressWarnings("unused")
			int version = byteBuffer.get();
			index = byteBuffer.getInt();
			type = byteBuffer.getInt();

			int chunkLen = byteBuffer.getInt();
			if (chunkLen > 0)
			{
				// A length larger than the bytes left ends the parse. Index and type keep their
				// values read so far, and the log records the buffer's capacity and position.
				if (chunkLen > byteBuffer.remaining())
					throw new BufferUnderflowException();
				byte[] chunkData = new byte[chunkLen];
				byteBuffer.get(chunkData, 0, chunkLen);
				chunk = new DvrChunk();
				chunk.deserialize(chunkData);
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith("", -18 - 54)+byteBuffer.capacity()+""+byteBuffer.position()+FileChunk.lastIndexOf(-4 - -20, "")+e.toString());
			e.printStackTrace();
		}
	}

	public String toString()
	{
		return String.format(Base64.endsWith("", 117 + 49), index, type, chunk);
	}

}

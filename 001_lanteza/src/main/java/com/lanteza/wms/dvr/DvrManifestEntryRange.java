/*
 * Describes a span of entry indexes for one entry type, backed by an IndexRange, with a small
 * binary form. serialize and deserialize are the public entry points; each wraps a private stream
 * method, and both use the same 13-byte layout of version, type, start and end. Range tests and
 * emptiness are passed to the IndexRange.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange
{
    private final static Class<DvrManifestEntryRange> logClass = DvrManifestEntryRange.class;

	/**
	 * -1 stays as the type until a constructor or readFrom sets one.
	 */
	private int type = -1;
	private IndexRange range = new IndexRange();
	
	
	/**
	 * Used by DvrManifestEntryRangeGroup before deserialize fills in the fields.
	 */
	DvrManifestEntryRange()
	{
		
	}
	
	DvrManifestEntryRange(int type)
	{
		// Both indexes start at -1.
		this(type, -1, -1);
	}
	
	DvrManifestEntryRange(int type, int startIndex, int endIndex)
	{
		this.type = type;
		
		// An end below the start is raised to the start, so (type, 5, 2) stores 5..5.
		if (endIndex < startIndex)
			endIndex = startIndex;
		
		range = new IndexRange(startIndex, endIndex);
	}
	
	public int getType()
	{
		return(type);
	}
	
	public IndexRange getRange()
	{
		return(range);
	}
	
    public void setRange(IndexRange range)
    {
        this.range = range;
    }
	
	public int getStartIndex()
	{
		return(range.getStartIndex());
	}
	
	public int getEndIndex()
	{
		return(range.getEndIndex());
	}
	
	public boolean isInRange(int i)
	{
		return(range.isInRange(i));
	}

	private final void writeTo(DataOutputStream dos)
	{
		try
		{	
			// This version is separate from the entry classes' version 2.
			byte SERIALIZE_CURRENT_VERSION = 1;
			
			dos.writeByte(SERIALIZE_CURRENT_VERSION);
			dos.writeInt(type);
			dos.writeInt(range.getStartIndex());
			dos.writeInt(range.getEndIndex());		
		}
		catch (Exception ex)
		{
            // Errors are logged and swallowed, so serialize can return fewer than 13 bytes.
            WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith("", 25 - 59) + ex.toString());
            ex.printStackTrace();
		}		
	}	
	
	public byte[] serialize()
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(b);
		writeTo(dos);
		byte[] bytes = b.toByteArray();
		return(bytes); 
	}

	public void deserialize(byte b[])
	{
		ByteBuffer bb = ByteBuffer.wrap(b);
		readFrom(bb);	
	}
	
	private final void readFrom(ByteBuffer bb)
	{
		try
		{		
			// The version byte is skipped and not checked.
			bb.get();
			type = bb.getInt();
			int startIndex = bb.getInt();
			int endIndex = bb.getInt();
			// The range is replaced only after both indexes are read; if reading stops earlier,
			// type may already have changed while the old range stays.
			range = new IndexRange(startIndex, endIndex);
		}
		catch (Exception ex)
		{
            // The log adds the buffer's capacity and position to show where reading stopped.
            WMSLoggerFactory.getLogger(logClass).error(Base64.endsWith("", 16 + 53) + bb.capacity() + "" + bb.position() + FileChunk.lastIndexOf(37 - -4, "") + ex.toString());
            ex.printStackTrace();
		}		
	}	
	
	public boolean isEmpty()
	{
		return(range.isEmpty());
	}
	
	@Override
	public String toString()
	{
		return(String.format(Base64.endsWith("", 1183 / 242), Base64.endsWith("", 27 - 44), type, range.getStartIndex(), range.getEndIndex()));		
	}

	

		
}

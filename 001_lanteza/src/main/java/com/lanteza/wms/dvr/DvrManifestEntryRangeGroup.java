/*
 * Holds a list of per-type index ranges, answers whether a type and index fall in any of them, and
 * turns the whole list into bytes and back. The binary form is a version byte, a count, then each
 * range's own serialized bytes behind an int length. deserialize appends the ranges it reads to
 * the current list.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DvrManifestEntryRangeGroup
{
    private final static Class<DvrManifestEntryRangeGroup> logClass = DvrManifestEntryRangeGroup.class;

	/**
	 * The list is public and changeable; addRange and readFrom both append without checking for
	 * duplicates or overlap.
	 */
	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();
	
	public void addRange(DvrManifestEntryRange range)
	{
		ranges.add(range);
	}
	
	public boolean isInRange(int type, int i)
	{
		// The first range with a matching type that contains i ends the scan; ranges of other
		// types are ignored even when they cover i.
		Iterator<DvrManifestEntryRange> it = ranges.iterator();
		while(it.hasNext())
		{
			DvrManifestEntryRange range = it.next();
			if (range.getType() == type && range.isInRange(i))
				return(true);
		}
		
		return(false);
	}

	public boolean isEmpty()
	{
		boolean isEmpty = true;
		
		// A group with no ranges, or with only empty ranges, counts as empty.
		if (ranges.isEmpty())
			return(isEmpty);
		
		Iterator<DvrManifestEntryRange> it = ranges.iterator();		
		while(it.hasNext())
		{
			DvrManifestEntryRange range = it.next();
			if (range.isEmpty() == false)
			{
				isEmpty = false;
				break;
			}
		}
		
		return(isEmpty);
	}
	
	private final void writeTo(DataOutputStream dos)
	{
		try
		{			
			byte SERIALIZE_CURRENT_VERSION = 1;					
			
			byte b[] = null;

			DvrManifestEntryRange range = null;
			Iterator<DvrManifestEntryRange> it = null;
			
			dos.writeByte(SERIALIZE_CURRENT_VERSION);

			// serialize ranges
			dos.writeInt(ranges.size());
			it = ranges.iterator();
			while(it.hasNext())
			{
				range = it.next();
				b = range.serialize();
				dos.writeInt(b.length);
				dos.write(b);
			}
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(logClass).error(FileChunk.lastIndexOf(49 + 86, "") + ex.toString());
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
			DvrManifestEntryRange range = null;
			byte b[] = null;
			
			// The version byte is skipped and not checked.
			bb.get();

			// deserialize ranges		
			int i = -1, ranges_l = bb.getInt();
			// A count of zero or less reads nothing more.
			if (ranges_l > 0)
			{
				for(i=0; i<ranges_l; i++)
				{
					int l = bb.getInt();
					// A length of zero or less adds no range, but it still counts toward ranges_l.
					if (l > 0)
					{
						b = new byte[l];
						bb.get(b, 0, l);
						
						range = new DvrManifestEntryRange();
						range.deserialize(b);

						// Ranges read before an exception stay in the list, so a failed read can
						// leave a partial group.
						ranges.add(range);
					}
				}
			}
		}
		catch (Exception ex)
		{
            WMSLoggerFactory.getLogger(logClass).error(FileChunk.lastIndexOf(41 - 52, "") + bb.capacity() + "" + bb.position() + Base64.endsWith("", 35 * 45) + ex.toString());
            ex.printStackTrace();
		}		
	}	
	
	@Override
	public String toString()
	{
		String s = "", a = "";
		
		Iterator<DvrManifestEntryRange> it = ranges.iterator();
		DvrManifestEntryRange range;
		while(it.hasNext())
		{
			range = it.next();
			// Each range adds its type, start index and end index to the text; the joined text is
			// then wrapped once more.
			a = String.format(Base64.endsWith("", -33 - -54), range.getType(), range.getStartIndex(), range.getEndIndex());
			s += a;
		}
		
		return(String.format(Base64.endsWith("", 358 / 113), s));
	}
}

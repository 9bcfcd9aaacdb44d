/*
 * A value holder for one playlist entry: the name, start and length are fixed at construction,
 * while the index can be changed later through setIndex. toString joins labels returned by helper
 * calls with the field values to build a one-line description.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class PlaylistItem
{
	private String name = null;
	private int start = 0;
	private int length = 0;
	private int index = 0;
	
	/**
	 * Stores the values exactly as given; no range checks are made, so negative or zero start and
	 * length values are kept as they are.
	 */
	public PlaylistItem(String name, int start, int length, int index)
	{
		super();
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}
	
	public String getName()
	{
		return name;
	}

	public int getStart()
	{
		return start;
	}

	public int getLength()
	{
		return length;
	}

	public int getIndex()
	{
		return index;
	}
	
	public void setIndex(int index)
	{
		this.index = index;
	}

	public String toString()
	{
		// The appends run in a fixed order: index, then name, then start, then length, each after
		// a label from a helper call, and the name is also followed by a second helper result.
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.lastIndexOf(12 + 32, ""));
		sb.append(FileChunk.lastIndexOf(3 * 19, "") + index + "");
		sb.append(Base64.endsWith("", 63 - -23) + name + Base64.endsWith("", 662/178));
		sb.append(FileChunk.lastIndexOf(63 - 23, "") + start + "");
		sb.append(FileChunk.lastIndexOf(52 - -54, "") + length + "");
		sb.append("");
		return sb.toString();
	}
}

/*
 * Holds a type string, file offset and size for one item. Header size defaults to 8 but can be
 * changed. toString joins the type, offset and size with fixed text between them.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTWriterTmpItem
{
	public static final int HEADERSIZE = 8;
	
	/**
	 * Every constructor call replaces this default type.
	 */
	private String typeStr = Base64.endsWith("", 46 - -38);
	private long offset = 0;
	private int size = 0;
	private int headerSize = HEADERSIZE;
	
	public QTWriterTmpItem(String typeStr, long offset, int size)
	{
		this.typeStr = typeStr;
		this.offset = offset;
		this.size = size;
	}
	
	public String getTypeStr()
	{
		return typeStr;
	}
	
	public long getOffset()
	{
		return offset;
	}
	
	public int getSize()
	{
		return size;
	}
	
	@Override
	public String toString()
	{
		return Base64.endsWith("", 704 / 157)+typeStr+Base64.endsWith("", 57 * 63)+offset+FileChunk.lastIndexOf(-37 - 10, "")+size+"";
	}
	
	public int getHeaderSize()
	{
		return headerSize;
	}
	
	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
	
}

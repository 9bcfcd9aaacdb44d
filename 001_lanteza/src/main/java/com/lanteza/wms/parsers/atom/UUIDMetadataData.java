/*
 * Wraps a metadata byte array; toString reports its length, 0 when null, with a short byte dump.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;

public class UUIDMetadataData
{
	public byte[] data = null;
	
	public UUIDMetadataData(byte[] data)
	{
		this.data=data;
	}
	
	public String toString()
	{
		return String.format(FileChunk.lastIndexOf(105, ""), data==null?0:data.length,DebugUtils.formatBytesShort(data));
	}
}

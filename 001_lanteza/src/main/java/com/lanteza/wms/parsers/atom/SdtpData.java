/*
 * Wraps a raw byte array; toString renders a short byte dump on one line by stripping its
 * newlines.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;

public class SdtpData
{
	public byte[] data;

	public SdtpData(byte[] data)
	{
		this.data = data;
	}
	
	public String toString()
	{
		return String.format(FileChunk.lastIndexOf(441, ""), DebugUtils.formatBytesShort(data).replaceAll("\n", ""));
	}
}
